/*
 * Lists saved lighting scenes and lets the user add, overwrite, rename, delete and select them.
 * Each scene is a map of "nome" and "valordmx", an Integer array of channel values. Scenes are
 * read from the config text under "cenasDMX", split on "ENTER" separators and parsed by
 * Util.stringToCena. They are shown through AdapterCenas, and every change is saved through
 * DMX.salvarCenas. Selecting a scene pushes its values into MainActivity's static state and sends
 * them. The voltar button sets whether a save or a selection also closes the screen.
 */
package br.com.valtelin.tudodmx;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.HashMap;

public class Cenas extends AppCompatActivity  {

    /**
     * Set in onCreate. The dialog and action code uses it as the Context for Toasts.
     */
    public static Cenas cenas;
    /**
     * The config key carregarCenas reads the scene text from.
     */
    static String cenasDMX = "cenasDMX";
    ArrayList<HashMap<String, Object>> dados;
    /**
     * The values the launching screen sent. Saves store this same array object in the scene map.
     */
    Integer[] valordmx=null;
    private String m_Text = "";
    /**
     * When true, which is the default and shown green, a save or a selection finishes the
     * activity. When false, shown red, it shows a Toast and stays open.
     */
    boolean voltarAutomatico = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cenas);
        cenas = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setSubtitle("Cenas");
        carregarDados();
        lista();

        // Stays null unless the launching intent carries a "valordmx" extra. Without it novaCena
        // and salvarCena refuse to save.
        valordmx = null;
        String v = getIntent().getStringExtra("valordmx");
        if (v != null){
            valordmx = Util.stringToDmx(v);
        }

        ((Button) findViewById(R.id.voltar)).setBackgroundColor(Color.rgb(0, 100, 0));
        ((Button) findViewById(R.id.voltar)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                voltarAutomatico = !voltarAutomatico;
                if (voltarAutomatico) {
                    view.setBackgroundColor(Color.rgb(0, 100, 0));
                }else {
                    view.setBackgroundColor(Color.RED);
                }
            }
        });


    }


    private void carregarDados () {
        carregarCenas();
    }

    private void lista(){
        ListView lista = findViewById(R.id.list);
        AdapterCenas adapter = new AdapterCenas(this.dados,this);
        lista.setAdapter(adapter);
    }

    private void salvarCenas(){
        // The scenes shown here become DMX's, which it saves to the same file.
        DMX.cenas = dados;
        DMX.salvarCenas();
    }

    private void carregarCenas(){
        String cenas = Util.getConfig(cenasDMX);
        dados = new ArrayList<>();
        // An empty config string leaves dados as an empty list. A part that Util.stringToCena
        // turns into an empty map is dropped, not added as a nameless scene.
        if (cenas.length() > 0) {
            String[] partes = cenas.split("ENTER");
            for (int i = 0; i < partes.length; i++) {
                HashMap<String, Object> cena = Util.stringToCena(partes[i]);
                if (!cena.isEmpty()) {
                    dados.add(cena);
                }
            }
        }
    }

    /**
     * Opens a name dialog and, on "Salvar", appends a new scene that pairs the typed name with the
     * incoming valordmx. It saves the list and rebuilds it before finishing or showing a Toast.
     */
    public void novaCena(final View view){

        if (valordmx == null){
            Toast.makeText(this, "Você não clicou em salvar cena", Toast.LENGTH_SHORT).show();
        }else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Nome da Cena");

// Set up the input
            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            builder.setView(input);

// Set up the buttons
            builder.setPositiveButton("Salvar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    m_Text = input.getText().toString();
                    HashMap<String, Object> novaCena = new HashMap<String, Object>() {{
                        put("nome", m_Text);
                        put("valordmx", valordmx);
                    }};
                    if (dados == null) {
                        dados = new ArrayList<>();
                    }
                    dados.add(novaCena);
                    salvarCenas();
                    // A new adapter is built over dados so the added scene appears in the list.
                    lista();
                    if (voltarAutomatico){
                        finish();
                    }else {
                        Toast.makeText(cenas, "Cena " + m_Text + " Salva", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();

        }

    }

    /**
     * Makes the scene live: MainActivity.valordmx is set to the scene's array itself, not a copy,
     * and then saved and sent over UDP. The scene's name goes back as the "tag" result and becomes
     * MainActivity's toolbar subtitle. MainActivity.mainActivity must already be set.
     */
    public void selecionarCena(int position){
        MainActivity.valordmx = (Integer[]) dados.get(position).get("valordmx");
        MainActivity.mainActivity.salvarValorDMX();
        MainActivity.mainActivity.montarEnviarUDP();
        Intent returnIntent = new Intent();
        returnIntent.putExtra("tag",dados.get(position).get("nome").toString());
        this.setResult(RESULT_OK,returnIntent);
        salvarCenas();
        MainActivity.mainActivity.toolbar.setSubtitle(dados.get(position).get("nome").toString());
        if (voltarAutomatico){
            finish();
        }else {
            Toast.makeText(cenas, "Cena " + dados.get(position).get("nome") + " Selecionada", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Keeps the scene's name but replaces its values with the incoming array. Without an incoming
     * array it only shows a Toast and changes nothing.
     */
    public void salvarCena(int position){
        if (valordmx == null){
            Toast.makeText(this, "Você não clicou em salvar cena", Toast.LENGTH_SHORT).show();
            return;
        }
        dados.get(position).put("valordmx", valordmx);
        MainActivity.mainActivity.salvarValorDMX();
        Intent returnIntent = new Intent();
        returnIntent.putExtra("tag",dados.get(position).get("nome").toString());
        this.setResult(RESULT_OK,returnIntent);
        salvarCenas();
        if (voltarAutomatico){
            finish();
        }else {
            Toast.makeText(cenas, "Cena " + dados.get(position).get("nome") + " Salva", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Builds a new list without the item at position. A position out of range removes nothing, but
     * the list is still saved and redrawn.
     */
    public void deleteCena(int position){
        ArrayList<HashMap<String, Object>> novoDados= new ArrayList<>();
        for (int i=0; i < dados.size(); i++){
            if (i != position){
                novoDados.add(dados.get(i));
            }
        }
        dados = novoDados;
        salvarCenas();
        lista();
    }


    /**
     * Renames only the scene at position. A position out of range changes nothing, though the list
     * is still saved.
     */
    public void editarCena(int position, String nome){
        for (int i=0; i < dados.size(); i++){
            if (i == position){
                dados.get(i).put("nome", nome );
            }
        }
        salvarCenas();
        lista();
    }

}
