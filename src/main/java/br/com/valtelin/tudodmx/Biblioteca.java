/*
 * Edits the shared library of fixture types in DMX.bibliotecas. Each entry is a map holding "nome"
 * and a "canaisFixture" list of channel maps with "ch", "nome" and "tipo" plus optional role
 * flags. onCreate loads the list and builds one row per entry in listFixture, and a row's edit
 * button fills listCanais with that entry's channels. Every row keeps its list indices in hidden
 * labels, which salvar reads back to copy typed text into the maps. Adds and deletes change
 * DMX.bibliotecas first and then rebuild the rows, so the labels and the list indices stay in
 * step.
 */
package br.com.valtelin.tudodmx;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class Biblioteca extends AppCompatActivity {

    /**
     * Set to the current instance in onCreate. listaFixture and listaCanais use it as the Context
     * for the add buttons they create in code.
     */
    public static Biblioteca biblioteca;
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biblioteca);
        biblioteca = this;
        start();
    }

    private void start(){
        // DMX.bibliotecas must be loaded before listaFixture reads it. If it is still null,
        // listaFixture shows only the add button.
        DMX.carregarBiblioteca();
        listaFixture();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // The rows are copied into the data, for edits that sent no key event (soft keyboard), and
        // the whole library list is written each time the screen is left.
        salvar();
        salvarFixture();
    }


    /**
     * Replaces DMX.bibliotecas with four built-in entries, built with double-brace initialisation.
     * Channel numbers are stored as strings counting up from "1", and a channel takes a role
     * through a key such as "dimmer", "pan", "tilt" or "vpt" set to "1".
     */
    private void carregarFixture2(){

        DMX.bibliotecas = new ArrayList<>();

        DMX.bibliotecas.add(new HashMap<String, Object>() {{
            put( "nome", "Parled" );
            put( "canaisFixture", new ArrayList<HashMap<String, Object>>() {{
                add( new HashMap<String, Object>() {{ put( "ch", "1" );
                put( "nome", "Dimmer" ); put( "tipo", "slide" ); put( "dimmer", "1" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "2" ); put( "nome", "Vermelho" ); put( "tipo", "slide" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "3" ); put( "nome", "Verde" ); put( "tipo", "slide" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "4" ); put( "nome", "Azul" ); put( "tipo", "slide" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "5" ); put( "nome", "Branco" ); put( "tipo", "slide" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "6" ); put( "nome", "Amarelo" ); put( "tipo", "slide" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "7" ); put( "nome", "Strobo" ); put( "tipo", "slide" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "8" ); put( "nome", "OP1" ); put( "tipo", "slide" );}} );
            }} );
        }} );

        DMX.bibliotecas.add(new HashMap<String, Object>() {{
            put( "nome", "Moving Beam Star Light" );
            put( "canaisFixture", new ArrayList<HashMap<String, Object>>() {{
                add( new HashMap<String, Object>() {{ put( "ch", "1" ); put( "nome", "Pan" ); put( "tipo", "slide" ); put( "pan", "1" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "2" ); put( "nome", "Tilt" ); put( "tipo", "slide" ); put( "tilt", "1" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "3" ); put( "nome", "Pan F" ); put( "tipo", "slide" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "4" ); put( "nome", "Tilt F" ); put( "tipo", "slide" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "5" ); put( "nome", "V.P/T" ); put( "tipo", "slide" ); put( "vpt", "1" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "6" ); put( "nome", "Frost" ); put( "tipo", "slide" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "7" ); put( "nome", "Strobo" ); put( "tipo", "slide" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "8" ); put( "nome", "Dimmer" ); put( "tipo", "slide" ); put( "dimmer", "1" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "9" ); put( "nome", "Cor" ); put( "tipo", "slide" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "10" ); put( "nome", "V.Cor" ); put( "tipo", "slide" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "11" ); put( "nome", "Prisma" ); put( "tipo", "slide" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "12" ); put( "nome", "Mexer" ); put( "tipo", "slide" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "13" ); put( "nome", "Foco" ); put( "tipo", "slide" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "14" ); put( "nome", "*Prisma" ); put( "tipo", "slide" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "15" ); put( "nome", "R.Prisma" ); put( "tipo", "slide" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "16" ); put( "nome", "Reset" ); put( "tipo", "slide" );}} );
            }} );
        }} );

        DMX.bibliotecas.add(new HashMap<String, Object>() {{
            put( "nome", "Moving Head Sharpy Version DC06" );
            put( "canaisFixture", new ArrayList<HashMap<String, Object>>() {{
                add( new HashMap<String, Object>() {{ put( "ch", "1" ); put( "nome", "Pan" ); put( "tipo", "slide" ); put( "pan", "1" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "2" ); put( "nome", "Tilt" ); put( "tipo", "slide" ); put( "tilt", "1" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "3" ); put( "nome", "Pan F" ); put( "tipo", "slide" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "4" ); put( "nome", "Tilt F" ); put( "tipo", "slide" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "5" ); put( "nome", "V.P/T" ); put( "tipo", "slide" ); put( "vpt", "1" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "6" ); put( "nome", "Frost" ); put( "tipo", "slide" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "7" ); put( "nome", "Dimmer" ); put( "tipo", "slide" ); put( "dimmer", "1" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "8" ); put( "nome", "Strobo" ); put( "tipo", "slide" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "9" ); put( "nome", "Cor" ); put( "tipo", "slide" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "10" ); put( "nome", "V.Cor" ); put( "tipo", "slide" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "11" ); put( "nome", "Prisma" ); put( "tipo", "slide" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "12" ); put( "nome", "Mexer" ); put( "tipo", "slide" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "13" ); put( "nome", "Foco" ); put( "tipo", "slide" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "14" ); put( "nome", "*Prisma" ); put( "tipo", "slide" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "15" ); put( "nome", "R.Prisma" ); put( "tipo", "slide" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "16" ); put( "nome", "" ); put( "tipo", "slide" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "17" ); put( "nome", "Reset" ); put( "tipo", "slide" );}} );
            }} );
        }} );

        DMX.bibliotecas.add(new HashMap<String, Object>() {{
            put( "nome", "Fumaça" );
            put( "canaisFixture", new ArrayList<HashMap<String, Object>>() {{
                add( new HashMap<String, Object>() {{ put( "ch", "1" ); put( "nome", "Fumaça" ); put( "tipo", "slide" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "2" ); put( "nome", "Cor1" ); put( "tipo", "slide" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "3" ); put( "nome", "Cor2" ); put( "tipo", "slide" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "4" ); put( "nome", "Cor3" ); put( "tipo", "slide" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "5" ); put( "nome", "Cor4" ); put( "tipo", "slide" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "6" ); put( "nome", "Cor5" ); put( "tipo", "slide" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "7" ); put( "nome", "Cor6" ); put( "tipo", "slide" );}} );
                add( new HashMap<String, Object>() {{ put( "ch", "8" ); put( "nome", "Cor7" ); put( "tipo", "slide" );}} );

            }} );
        }} );

    }

    /**
     * Serialises the whole list with Util.arrayListToString and overwrites the stored text under
     * DMX.filenameBibliotecaDMX. Edits live only in memory until this runs from onPause.
     */
    private void salvarFixture() {
        Util.setConfig(DMX.filenameBibliotecaDMX,Util.arrayListToString(DMX.bibliotecas));
    }


    /**
     * Rebuilds listFixture from scratch: one inflated R.layout.biblioteca row per entry, followed
     * by an add button. It runs again after every add or delete, so each row's position label
     * always matches its entry's current index.
     */
    private void listaFixture(){

        LinearLayout listFixture = findViewById(R.id.listFixture);

        if (DMX.bibliotecas != null){
            LayoutInflater inflater = getLayoutInflater();
            // Without clearing, each rebuild would stack a second copy of every row and a second
            // add button under the old ones.
            listFixture.removeAllViews();
            for (int i = 0; i < DMX.bibliotecas.size(); i++) {
                // Passing the parent with attachToRoot false gives the row the parent's layout
                // params, but the row is only attached by the addView call further down.
                final View div = inflater.inflate(R.layout.biblioteca, listFixture, false);
                ((TextView) div.findViewWithTag("position")).setText(String.valueOf(i));
                ((EditText) div.findViewWithTag("nome")).setText(DMX.bibliotecas.get(i).get("nome").toString());
                // The row shows the number of channels, such as "8" for an entry with eight
                // channel maps. For an entry with no "canaisFixture" key, the "ch" label keeps its
                // inflated text.
                if (DMX.bibliotecas.get(i).get("canaisFixture") != null){
                    String nCanais = String.valueOf(((ArrayList<HashMap<String, Object>>) DMX.bibliotecas.get(i).get("canaisFixture")).size());
                    ((TextView) div.findViewWithTag("ch")).setText(nCanais);
                }
                ((Button) div.findViewWithTag("excluir")).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The loop counter is not final, so the listener cannot capture it. The
                        // index travels in the row's position label instead and is parsed when the
                        // button is clicked.
                        excluirFixture(Integer.parseInt(((TextView) div.findViewWithTag("position")).getText().toString()));
                    }
                });
                ((Button) div.findViewWithTag("editarCanais")).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shows this entry's channels in listCanais, replacing any channels shown
                        // before.
                        listaCanais(Integer.parseInt(((TextView) div.findViewWithTag("position")).getText().toString()));
                    }
                });
                ((EditText) div.findViewWithTag("nome")).setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int i, KeyEvent keyEvent) {
                        // The listener gets both the DOWN and the UP event of each key. Saving
                        // only on UP copies the text once per key press, after the DOWN event has
                        // already changed the field. Returning false leaves the key for the
                        // EditText to handle as usual.
                        if (keyEvent.getAction() == KeyEvent.ACTION_UP){
                            salvar();
                        }
                        return false;
                    }
                });
                listFixture.addView(div);
            }
        }

        ViewGroup.LayoutParams params = listFixture.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // The button is added after the rows, so it is always the last child of listFixture.
        // salvar depends on this: its cast to LinearLayout fails for the button, and the catch
        // skips it.
        Button novoCanal = new Button(biblioteca);
        novoCanal.setText("NOVA BIBLIOTECA");
        novoCanal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                novoFixture();
            }
        });
        listFixture.addView(novoCanal);
    }

    /**
     * Appends a blank entry with an empty, non-null channel list, so that listaCanais and
     * novoCanal can work on it at once. The new row's index equals the list size before the add.
     */
    private void novoFixture() {
        DMX.bibliotecas.add(new HashMap<String, Object>() {{
            put( "nome", "" );
            put( "canaisFixture", new ArrayList<HashMap<String, Object>>() );
        }} );
        listaFixture();

    }


    /**
     * Fills listCanais with one R.layout.canais_fixture row per channel of entry position. Each
     * row stores two indices, the entry's in "position" and the channel's in "i", so that salvar
     * and the delete button know which map to change. Only one entry's channels are on screen at a
     * time.
     */
    private void listaCanais(final int position){

        // The cast is unchecked. If the entry has no "canaisFixture" key, canais is null and only
        // the add button is shown.
        final ArrayList<HashMap<String, Object>> canais = (ArrayList<HashMap<String, Object>>) DMX.bibliotecas.get(position).get("canaisFixture");

        LayoutInflater inflater = getLayoutInflater();
        LinearLayout listFixture = findViewById(R.id.listCanais);
        listFixture.removeAllViews();
        if (canais != null){
            for (int i = 0; i < canais.size(); i++) {
                final View div = inflater.inflate(R.layout.canais_fixture, listFixture, false);
                ((EditText) div.findViewWithTag("nome")).setText(canais.get(i).get("nome").toString());
                ((EditText) div.findViewWithTag("ch")).setText(canais.get(i).get("ch").toString());
                ((TextView) div.findViewWithTag("position")).setText(String.valueOf(position));
                ((TextView) div.findViewWithTag("i")).setText(String.valueOf(i));
                ((Button) div.findViewWithTag("excluir")).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both indices are parsed from this row's labels when the button is
                        // clicked, so they follow the numbering of the last rebuild.
                        excluirCanalFixture(Integer.parseInt(((TextView) div.findViewWithTag("position")).getText().toString()), Integer.parseInt(((TextView) div.findViewWithTag("i")).getText().toString()));
                    }
                });

                ((EditText) div.findViewWithTag("nome")).setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int i, KeyEvent keyEvent) {
                        if (keyEvent.getAction() == KeyEvent.ACTION_UP){
                            salvar();
                        }
                        return false;
                    }
                });


                ((EditText) div.findViewWithTag("ch")).setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int i, KeyEvent keyEvent) {
                        if (keyEvent.getAction() == KeyEvent.ACTION_UP){
                            salvar();
                        }
                        return false;
                    }
                });
                listFixture.addView(div);
            }
        }



        ViewGroup.LayoutParams params = listFixture.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        Button novoCanal = new Button(biblioteca);
        novoCanal.setText("NOVO CANAL");
        novoCanal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is a final parameter, so the listener can capture it directly, unlike
                // the loop counters above.
                novoCanal(position);
            }
        });
        listFixture.addView(novoCanal);
    }

    /**
     * Removes the entry and rebuilds the library rows. listCanais is cleared because its rows hold
     * the old entry index, which after the removal could point to a different entry or to none.
     */
    private void excluirFixture(int position){
        DMX.bibliotecas.remove(position);
        listaFixture();
        ((LinearLayout) findViewById(R.id.listCanais)).removeAllViews();
    }

    /**
     * After the removal, listaCanais renumbers the "i" labels. For example, deleting i=2 of eight
     * channels leaves seven rows labelled 0..6. listaFixture then updates the channel count shown
     * on the entry's row.
     */
    private void excluirCanalFixture(int indexFixture, int indexCanalFixture){
        ((ArrayList<HashMap<String, Object>>) DMX.bibliotecas.get(indexFixture).get("canaisFixture")).remove(indexCanalFixture);
        listaCanais(indexFixture);
        listaFixture();
    }

    /**
     * Appends a blank channel with tipo "slide" and the "dimmer" flag set, then rebuilds both
     * lists so the new row and the new count appear. The entry must have a non-null channel list.
     */
    private void novoCanal(int position) {
        ((ArrayList<HashMap<String, Object>>) DMX.bibliotecas.get(position).get("canaisFixture")).add(new HashMap<String, Object>() {{
            put( "ch", "" );
            put( "nome", "" );
            put( "tipo", "slide" );
            put( "dimmer", "1" );
        }} );
        listaCanais(position);
        listaFixture();
    }

    /**
     * Copies what is typed in every visible row back into DMX.bibliotecas. The target map is found
     * through each row's index labels, not through the row's place in the layout. Only memory
     * changes here; the file is written by salvarFixture.
     */
    private void salvar(){

        LinearLayout listFixture = findViewById(R.id.listFixture);
        for (int i=0; i<listFixture.getChildCount(); i++) {

            // A child that is not a LinearLayout, such as the trailing Button, throws here, as
            // does a label that fails to parse. The empty catch skips that child, so the remaining
            // rows are still copied.
            try {
                LinearLayout fixture = (LinearLayout) listFixture.getChildAt(i);
                int position = Integer.parseInt(((TextView) fixture.findViewWithTag("position")).getText().toString());
                String nome = ((EditText) fixture.findViewWithTag("nome")).getText().toString();
                DMX.bibliotecas.get(position).put("nome", nome );
            }catch (Exception ignored){

            }

        }

        // Channel rows write both "nome" and "ch" into the map at [position][i] of the entry
        // currently shown in listCanais.
        LinearLayout listCanais = findViewById(R.id.listCanais);
        for (int i=0; i<listCanais.getChildCount(); i++) {
            try {
                LinearLayout canal = (LinearLayout) listCanais.getChildAt(i);
                int position = Integer.parseInt(((TextView) canal.findViewWithTag("position")).getText().toString());
                int id = Integer.parseInt(((TextView) canal.findViewWithTag("i")).getText().toString());
                String nome = ((EditText) canal.findViewWithTag("nome")).getText().toString();
                String ch = ((EditText) canal.findViewWithTag("ch")).getText().toString();
                ((ArrayList<HashMap<String, Object>>) DMX.bibliotecas.get(position).get("canaisFixture")).get(id).put("nome", nome);
                ((ArrayList<HashMap<String, Object>>) DMX.bibliotecas.get(position).get("canaisFixture")).get(id).put("ch", ch);
            }catch (Exception ignored){

            }
        }

    }
}
