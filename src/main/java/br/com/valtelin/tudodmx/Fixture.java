/*
 * Shows each DMX.fixture entry as a row with a hidden position label, editable nome, fixture and
 * canalInicial fields, and a delete button, followed by an add button. Adding or deleting changes
 * DMX.fixture and then rebuilds every row. salvar reads each row back into the entry whose index
 * its position label holds.
 */
package br.com.valtelin.tudodmx;

import android.os.Bundle;
import android.util.Log;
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

import java.util.HashMap;

/**
 * Editor for DMX.fixture. Edits are copied into the list on each key release and in onPause, and
 * written to storage only in onPause.
 */
public class Fixture extends AppCompatActivity {
    /**
     * Points at the most recently created instance, which is used as the context for the add
     * button.
     */
    public static Fixture fixture;
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fixture);
        fixture = this;
        start();
    }

    private void start(){
        // Reloads from storage, so the rows show what onPause last saved.
        DMX.carregaFixtures();
        listaFixture();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // salvar runs first so that the stored string includes the latest typed values.
        salvar();
        salvarFixture();
    }


    private void salvarFixture(){
        Util.setConfig(DMX.filenameFixtureDMX,Util.arrayListToString(DMX.fixture));
    }

    private void listaFixture(){
        LinearLayout listFixture = (LinearLayout) findViewById(R.id.listFixture);
        if(DMX.fixture != null ) {
            LayoutInflater inflater = getLayoutInflater();
            // Clearing first lets add and delete rebuild the list without duplicating rows.
            listFixture.removeAllViews();
            for (int i = 0; i < DMX.fixture.size(); i++) {
                Log.e("teste",DMX.fixture.get(i).toString());
                final View div = inflater.inflate(R.layout.fixture, listFixture, false);
                ((TextView) div.findViewWithTag("position")).setText(String.valueOf(i));
                ((EditText) div.findViewWithTag("nome")).setText(DMX.fixture.get(i).get("nome").toString());
                ((EditText) div.findViewWithTag("fixture")).setText(DMX.fixture.get(i).get("fixture").toString());
                ((EditText) div.findViewWithTag("canalInicial")).setText(DMX.fixture.get(i).get("canalInicial").toString());
                ((Button) div.findViewWithTag("excluir")).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the index from the row's label, which stays correct because every
                        // change rebuilds all rows.
                        excluirFixture(Integer.parseInt( ((TextView) div.findViewWithTag("position")).getText().toString() ));
                    }
                });

                ((EditText) div.findViewWithTag("nome")).setOnKeyListener(new EditText.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Example: typing one letter in nome copies every row's fields into
                        // DMX.fixture once, on release.
                        if(event.getAction() == KeyEvent.ACTION_UP ){ salvar(); }
                        // Returning false lets the field take the key. Saving runs only on key up.
                        return  false;
                    }
                });

                ((EditText) div.findViewWithTag("fixture")).setOnKeyListener(new EditText.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if(event.getAction() == KeyEvent.ACTION_UP ){ salvar(); }
                        return  false;
                    }
                });

                ((EditText) div.findViewWithTag("canalInicial")).setOnKeyListener(new EditText.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if(event.getAction() == KeyEvent.ACTION_UP ){ salvar(); }
                        return  false;
                    }
                });


                listFixture.addView(div);
            }
        }

        ViewGroup.LayoutParams params = listFixture.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // The add button is a child of the same container, so salvar reaches it too.
        Button novoCanal = new Button(fixture);
        novoCanal.setText("NOVO FIXTURE");
        novoCanal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                novoFixture();
            }
        });
        listFixture.addView(novoCanal);

    }

    private void novoFixture(){
        // New entries start with empty fields until the user fills them.
        DMX.fixture.add(new HashMap<String,Object>(){{ put("nome",""); put("fixture",""); put("canalInicial",""); }});
        listaFixture();
    }


    private void excluirFixture(int position){
        // Removing shifts later entries down by one, and the rebuild relabels their rows to match.
        DMX.fixture.remove(position);
        listaFixture();
    }

    private void salvar(){
        LinearLayout listFixture = (LinearLayout) findViewById(R.id.listFixture);
        for(int i = 0; i < listFixture.getChildCount(); i++){
            // A child that is not a row, such as the add button, or a row whose position is not a
            // number, throws here and is skipped.
            try{
                LinearLayout fixture = (LinearLayout)listFixture.getChildAt(i);
                int position = Integer.parseInt(((TextView) fixture.findViewWithTag("position")).getText().toString());
                String nome = ((EditText) fixture.findViewWithTag("nome")).getText().toString();
                String strFixture = ((EditText) fixture.findViewWithTag("fixture")).getText().toString();
                String canalInicial = ((EditText) fixture.findViewWithTag("canalInicial")).getText().toString();
                DMX.fixture.get(position).put("nome",nome);
                DMX.fixture.get(position).put("fixture",strFixture);
                DMX.fixture.get(position).put("canalInicial",canalInicial);
            }catch(Exception e){}
        }

    }
}
