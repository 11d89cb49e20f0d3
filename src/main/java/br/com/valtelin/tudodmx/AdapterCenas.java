/*
 * Builds the rows of the Cenas scene list from dados, a list of maps with a name and levels, and
 * passes each gesture on a row to the Cenas activity that owns the list. getView inflates a new
 * row on every call and ties that row's position into three listeners: a tap selects the scene, a
 * long press saves into it, and a tap on the name opens the editarCena dialog. In the dialog,
 * Salvar and Deletar call back into Cenas with the same position and then close it, while Cancelar
 * only closes it. The adapter keeps the caller's list rather than a copy, so positions are right
 * only until the list is redrawn after Cenas changes it.
 */
package br.com.valtelin.tudodmx;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One botao_cenas row per scene of the Cenas screen. A tap selects the scene, a long press stores
 * the current levels into it, and a tap on its name opens editar_cena to rename or delete it.
 */
public class AdapterCenas extends BaseAdapter {

    /**
     * Every entry must hold a "nome" value, because getView and editarCena call toString on it,
     * and a missing name throws a NullPointerException there.
     */
    private final ArrayList<HashMap<String, Object>> dados;
    private final Cenas cenas;

    public AdapterCenas(ArrayList<HashMap<String, Object>> dados, Cenas cenas) {
        this.dados = dados;
        this.cenas = cenas;
    }

    @Override
    public int getCount() {
        return dados.size();
    }

    @Override
    public Object getItem(int position) {
        return dados.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so the ids of later rows shift down by one when a scene
        // above them is deleted.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is never reused, so every row gets its own listeners and none of them keeps
        // the position of an earlier row.
        View layout = cenas.getLayoutInflater().inflate(R.layout.botao_cenas, parent, false);
        ((TextView) layout.findViewById(R.id.nome)).setText(dados.get(position).get("nome").toString());
        ((TextView) layout.findViewById(R.id.index)).setText(String.valueOf(position));

        layout.findViewById(R.id.botaoCena).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cenas.selecionarCena(position);
            }
        });
        layout.findViewById(R.id.botaoCena).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                cenas.salvarCena(position);
                // Returning true consumes the long press, so the tap listener on the same view
                // does not also fire and select the scene.
                return true;
            }
        });
        layout.findViewById(R.id.nome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editarCena(position);
            }
        });
        return layout;
    }

    private void editarCena(final int position) {
        // Inflated with a null parent because the AlertDialog, not a list, hosts this view and
        // sets its layout.
        final View view = cenas.getLayoutInflater().inflate(R.layout.editar_cena, null);
        // The dialog is created before the buttons are wired, so each listener can close it
        // through the final alerta.
        final AlertDialog alerta = new AlertDialog.Builder(cenas).setTitle("Cena").setView(view).create();
        final EditText nome = (EditText) view.findViewById(R.id.nome);
        nome.setText(dados.get(position).get("nome").toString());

        view.findViewById(R.id.btSalvar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cenas.editarCena(position, nome.getText().toString());
                alerta.dismiss();
            }
        });
        view.findViewById(R.id.btDeletar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cenas.deleteCena(position);
                alerta.dismiss();
            }
        });
        view.findViewById(R.id.btCancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alerta.dismiss();
            }
        });
        alerta.show();
    }
}
