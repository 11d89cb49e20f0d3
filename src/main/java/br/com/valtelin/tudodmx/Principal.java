/*
 * Runs the main lighting console screen. It builds rows of fixture buttons, scene buttons and
 * per-channel sliders from the shared static state in DMX, and turns slider and button actions
 * into DMX channel values that DMX sends over UDP. onResume rebuilds everything in a fixed order,
 * ending with the selected fixture's sliders, and onPause saves through DMX.salvar. Tapping a
 * fixture sets DMX.canalSelecionado and calls layout, whose sliders feed enviarUDP. Tapping a
 * scene loads its values and pushes them back into the sliders. The toolbar uploads or downloads
 * three stored data sets, and a completed download re-runs onResume to rebuild the screen.
 */
package br.com.valtelin.tudodmx;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONException;

public class Principal extends AppCompatActivity {
    /**
     * Static reference to the running activity, set in onCreate; onActivityResult uses it as the
     * context for its toast.
     */
    public static Principal principal;
    /**
     * The send toggle button, looked up at the end of layoutBotao and recolored by clickBotao when
     * DMX.bEnviar flips.
     */
    Button enviar;
    /**
     * While false, slide-type slider listeners only update their value label and skip enviarUDP. A
     * scene tap clears it while atualizaLevels moves every slider, so those programmatic
     * setProgress calls do not each send a frame. The flag is set back to true afterwards.
     */
    Boolean bEnviarUDP = true;
    /**
     * When true, onCreate opens the Fixture screen directly, and onPause and onResume skip all DMX
     * saving, loading and screen building.
     */
    private boolean teste = false;
    /**
     * Count of successful download answers in the current getDMX round. It is reset at the start
     * of getDMX and incremented first thing in each of the three success callbacks, whatever the
     * body holds.
     */
    public int contGetDMX = 0;
    /**
     * Threshold for contGetDMX. Because the test is "greater than", the screen is rebuilt only
     * when the third success answer arrives (count 3), and only if that answer reports a true
     * status.
     */
    private int nContGetDMX = 2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_principal);
        // Both static references are set before anything else, so dialogs and toasts created
        // later, including those from network callbacks, have this activity as their context.
        principal = this;
        Util.context = this;

        // In test mode the toolbar and its menu are never set up.
        if (teste) {
            // -- Teste --
            Intent intent = new Intent(this, Fixture.class);
            startActivity(intent);
        } else {
            // -- Menu Android --
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // Inflate a menu to be displayed in the toolbar
            toolbar.inflateMenu(R.menu.menu_principal);
            // Each known menu id maps to one public action on this class; unknown ids fall through
            // and nothing happens.
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.setDMX) {
                        setDMX();
                    } else if (item.getItemId() == R.id.getDMX) {
                        getDMX();
                    } else if (item.getItemId() == R.id.posicaoXY) {
                        posicaoXY();
                    } else if (item.getItemId() == R.id.fixture) {
                        fixture();
                    } else if (item.getItemId() == R.id.biblioteca) {
                        biblioteca();
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_principal, menu);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only answers to request code 1 that finished with RESULT_OK are handled. They are shown
        // as a toast of the "tag" string extra.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String resposta = data.getStringExtra("tag");
                Toast.makeText(principal, resposta, Toast.LENGTH_SHORT).show();

            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists the DMX state whenever the screen leaves the foreground, mirroring the loading
        // done in onResume.
        if (!teste) {
            DMX.salvar();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Order matters here. The fixture and scene rows must exist before exibirLayout and its
        // marcaFixture look them up. exibirLayout reads DMX.canalSelecionado only after
        // DMX.carregar has run.
        if (!teste) {
            DMX.construir();
            layoutBotao();
            setStatus();
            listarCenas();
            DMX.carregar();
            exibirLayout();
        }
    }

    /**
     * Fills the fixture strip with one button per DMX.fixture entry, then a "Ligar" and a
     * "Desligar" button, then five "Teto" buttons. Each fixture row keeps its data in hidden text
     * views (canalInicial and layoutId) that the click handlers and marcaFixture read back.
     */
    private void layoutBotao() {
        LinearLayout fixture = (LinearLayout) findViewById(R.id.fixture);
        // The strip is cleared first because onResume calls this on every return to the screen;
        // without it the rows would pile up.
        fixture.removeAllViews();
        View layout;

        for (int i = 0; i < DMX.fixture.size(); i++) {
            LayoutInflater inflater = getLayoutInflater();
            layout = inflater.inflate(R.layout.botao_canal, fixture, false);
            ((TextView) layout.findViewById(R.id.nomeCanal)).setText(DMX.fixture.get(i).get("nome").toString());
            ((LinearLayout) layout.findViewById(R.id.btCanal)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tapped row's canalInicial text becomes the selection, for example
                    // "1,17,33" for three groups, and layoutId holds the fixture's list position,
                    // which is passed to layout. marcaFixture then recolors the strip to match.
                    DMX.canalSelecionado = ((TextView) view.findViewById(R.id.canalInicial)).getText().toString();
                    layout(Integer.parseInt(((TextView) view.findViewById(R.id.layoutId)).getText().toString()));
                    marcaFixture();
                }
            });

            // A fixture with no "canalInicial" keeps the layout's default text. Its row then sets
            // whatever that text is as the selection.
            if (DMX.fixture.get(i).get("canalInicial") != null) {
                ((TextView) layout.findViewById(R.id.canalInicial)).setText(DMX.fixture.get(i).get("canalInicial").toString());
            }
            ((TextView) layout.findViewById(R.id.layoutId)).setText(String.valueOf(i));
            fixture.addView(layout);
        }

        // The "Ligar" row has empty canalInicial and layoutId. clickBotao therefore ignores it,
        // and marcaFixture highlights it only while the selection is an empty string.
        layout = getLayoutInflater().inflate(R.layout.botao_canal, fixture, false);
        ((TextView) layout.findViewById(R.id.nomeCanal)).setText("Ligar");
        ((TextView) layout.findViewById(R.id.canalInicial)).setText("");
        ((TextView) layout.findViewById(R.id.layoutId)).setText("");
        ((LinearLayout) layout.findViewById(R.id.btCanal)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Util.context); //Reutiliza o contexto da tela principal
                builder.setTitle("Ligar tudo"); //define o titulo
                builder.setMessage("Ligar todo teto?"); //define a mensagem

                // Confirming sends the "luz,ligar," command through DMX.udp twice in a row and
                // then shows a toast. Declining only shows a toast.
                builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        // -- Ligar tudo --
                        DMX.udp("luz,ligar,");
                        DMX.udp("luz,ligar,");
                        Toast.makeText(Principal.this, "Ligando", Toast.LENGTH_SHORT).show();
                    }
                });

                builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        Toast.makeText(Principal.this, "Cancelado", Toast.LENGTH_SHORT).show();
                    }
                });

                AlertDialog alerta = builder.create();
                alerta.show();
            }
        });

        fixture.addView(layout);

        // Same pattern as "Ligar": empty data fields and a confirmation dialog. Confirming sends
        // "luz,desligar," twice.
        layout = getLayoutInflater().inflate(R.layout.botao_canal, fixture, false);
        ((TextView) layout.findViewById(R.id.nomeCanal)).setText("Desligar");
        ((TextView) layout.findViewById(R.id.canalInicial)).setText("");
        ((TextView) layout.findViewById(R.id.layoutId)).setText("");
        ((LinearLayout) layout.findViewById(R.id.btCanal)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Util.context); //Reutiliza o contexto da tela principal
                builder.setTitle("Desligar tudo"); //define o titulo
                builder.setMessage("Desligar todo teto?"); //define a mensagem

                builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        // -- Desligar tudo --
                        DMX.udp("luz,desligar,");
                        DMX.udp("luz,desligar,");
                        Toast.makeText(Principal.this, "Desligando", Toast.LENGTH_SHORT).show();
                    }
                });

                builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        Toast.makeText(Principal.this, "Cancelado", Toast.LENGTH_SHORT).show();
                    }
                });

                AlertDialog alerta = builder.create();
                alerta.show();
            }
        });
        fixture.addView(layout);

        // The labels count from 1, but the command index counts from 0. "Teto 1" sends "luz,0,"
        // and "Teto 5" sends "luz,4,".
        for (int i = 0; i < 5; i++) {
            layout = getLayoutInflater().inflate(R.layout.botao_canal, fixture, false);
            ((TextView) layout.findViewById(R.id.nomeCanal)).setText("Teto " + String.valueOf(i + 1));
            ((TextView) layout.findViewById(R.id.canalInicial)).setText("");
            ((TextView) layout.findViewById(R.id.layoutId)).setText("");
            // A final copy of the loop index is needed because the anonymous listener can only
            // capture effectively final locals.
            final int finalI = i;
            ((LinearLayout) layout.findViewById(R.id.btCanal)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DMX.udp("luz," + String.valueOf(finalI) + ",");
                }
            });
            fixture.addView(layout);
        }
        // This lookup sits here, not in onCreate, so it runs on every onResume before clickBotao
        // can recolor the button.
        enviar = (Button) findViewById(R.id.enviar);
    }

    /**
     * Rebuilds the scene list: one row per DMX.cenas entry, with its position stored in a hidden
     * index text view, followed by a "Nova" row. Tapping a row applies the scene, and tapping its
     * name opens the edit dialog.
     */
    private void listarCenas() {
        // -- Listar cenas --
        View layout;
        LinearLayout listaCenas = (LinearLayout) findViewById(R.id.listaCenas);
        listaCenas.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < DMX.cenas.size(); i++) {
            layout = inflater.inflate(R.layout.botao_cenas, listaCenas, false);

            ((TextView) layout.findViewById(R.id.nome)).setText(DMX.cenas.get(i).get("nome").toString());
            ((TextView) layout.findViewById(R.id.index)).setText(String.valueOf(i));

            listaCenas.addView(layout);

            ((LinearLayout) layout.findViewById(R.id.botaoCena)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row's position is read back from the nearest index text view at or above
                    // the tapped view, so the handler does not rely on the loop variable.
                    int index = Integer.parseInt(Util.getValorParent((ViewGroup) view, R.id.index));

                    // Sending is paused while the selected scene's values are loaded and pushed
                    // into the sliders. marcaCena recolors the list in between.
                    bEnviarUDP = false;
                    DMX.selecionarCena(index);
                    marcaCena();
                    atualizaLevels();
                    bEnviarUDP = true;
                }
            });

            ((TextView) layout.findViewById(R.id.nome)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The name view is a child of the row, so the lookup starts from its parent to
                    // reach the row's index field.
                    int index = Integer.parseInt(Util.getValorParent((ViewGroup) view.getParent(), R.id.index));
                    editarCena(index);
                }
            });
        }

        // -- Criando a mais botão nova  --
        layout = inflater.inflate(R.layout.botao_cenas, listaCenas, false);
        ((TextView) layout.findViewById(R.id.nome)).setText("Nova");
        ((TextView) layout.findViewById(R.id.index)).setText("-1");
        // The "Nova" row carries index "-1", which no real scene position can have. Tapping it
        // creates a scene instead of selecting one. A DMX.indexCenaSelecionada of -1 would make
        // marcaCena highlight this row.
        listaCenas.addView(layout);

        ((LinearLayout) layout.findViewById(R.id.botaoCena)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                novaCena();
            }
        });

        // Highlighting is reapplied after every rebuild, because fresh rows start with their
        // layout's default look.
        marcaCena();
    }

    private void novaCena() {
        // The new scene stores a name and the serialized current channel values, separated by "|".
        // With 3 scenes the name is "Cena 4".
        String novaCena = "Cena " + (DMX.getNCenas() + 1) + "|" + Util.dmxToString(DMX.valordmx);
        // The list is rebuilt before selecting the returned index, so that marcaCena finds the new
        // row when it highlights.
        int index = DMX.addCena(novaCena);
        listarCenas();
        DMX.selecionarCena(index);
        marcaCena();
    }

    /**
     * Fills the central area with one control per channel of the fixture at position index. The
     * channel list comes from the fixture's library entry in DMX.bibliotecas. Slide channels get a
     * slider with +/- buttons, and button channels get a row of buttons plus a slider.
     */
    private void layout(int index) {
        LinearLayout divCentral = (LinearLayout) findViewById(R.id.divCentral);
        divCentral.removeAllViews();
        // The fixture's "fixture" value is a position in DMX.bibliotecas, and that entry's
        // "canaisFixture" is the list of channel descriptions.
        ArrayList<HashMap<String, Object>> canais = (ArrayList<HashMap<String, Object>>) DMX.bibliotecas.get(Integer.parseInt(DMX.fixture.get(index).get("fixture").toString())).get("canaisFixture");

        // The base channel is the first number of DMX.canalSelecionado: "17,33" gives 17 and "5"
        // gives 5. An empty selection keeps 1.
        int canalInicial = 1;
        if (DMX.canalSelecionado.indexOf(",") > -1) {
            canalInicial = Integer.parseInt(DMX.canalSelecionado.substring(0, DMX.canalSelecionado.indexOf(",")));
        } else if (!DMX.canalSelecionado.equals("")) {
            canalInicial = Integer.parseInt(DMX.canalSelecionado);
        }

        LayoutInflater inflater = getLayoutInflater();
        View layout;

        for (int i = 0; i < canais.size(); i++) {
            if (canais.get(i).get("tipo").equals("slide")) {
                layout = inflater.inflate(R.layout.slide_com_canal, divCentral, false);

                ((TextView) layout.findViewById(R.id.nome)).setText(canais.get(i).get("nome").toString());
                // The absolute channel is the fixture-relative "ch" shifted by the base. "ch" 3 on
                // base 17 gives 3 + 17 - 1 = 19.
                int canalAtual = Integer.parseInt(canais.get(i).get("ch").toString()) + canalInicial - 1;
                ((TextView) layout.findViewById(R.id.nCanal)).setText(String.valueOf(canalAtual));

                // A channel with no stored value leaves the slider at its layout default and the
                // value label untouched.
                if (DMX.valordmx[canalAtual] != null) {
                    ((SeekBar) layout.findViewById(R.id.slideBar)).setProgress(DMX.valordmx[canalAtual]);
                    ((TextView) layout.findViewById(R.id.nSinal)).setText(String.valueOf(DMX.valordmx[canalAtual]));
                }

                divCentral.addView(layout);

                ((SeekBar) layout.findViewById(R.id.slideBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        ((TextView) Util.getObject(seekBar, R.id.nSinal)).setText(String.valueOf(i));
                        // The label always follows the bar, but a frame is sent only while
                        // bEnviarUDP is true.
                        if (bEnviarUDP) {
                            enviarUDP();
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        ((TextView) Util.getObject(seekBar, R.id.nSinal)).setText(String.valueOf(seekBar.getProgress()));
                        if (bEnviarUDP) {
                            enviarUDP();
                        }
                    }
                });

                ((Button) layout.findViewById(R.id.bt_mais)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SeekBar slide = ((SeekBar) ((ViewGroup) view.getParent()).findViewById(R.id.slideBar));
                        int val = slide.getProgress();
                        // The +/- buttons keep the value within 0..255 and then always call
                        // enviarUDP, whatever the state of bEnviarUDP.
                        if (val < 255) {
                            val++;
                        }

                        slide.setProgress(val);
                        enviarUDP();
                    }
                });

                ((Button) layout.findViewById(R.id.bt_menos)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SeekBar slide = ((SeekBar) ((ViewGroup) view.getParent()).findViewById(R.id.slideBar));
                        int val = slide.getProgress();
                        if (val > 0) {
                            val--;
                        }

                        slide.setProgress(val);
                        enviarUDP();
                    }
                });
            } else if (canais.get(i).get("tipo").equals("botao")) {
                // Button-type channels take their number from their position in the channel list,
                // not from "ch". Position 2 on base 17 gives channel 19.
                layout = inflater.inflate(R.layout.slide_botao, divCentral, false);

                ((TextView) layout.findViewById(R.id.nome)).setText(canais.get(i).get("nome").toString());
                int canalAtual = canalInicial + i;
                ((TextView) layout.findViewById(R.id.nCanal)).setText(String.valueOf(canalAtual));
                ArrayList<HashMap<String, Object>> botoes = (ArrayList<HashMap<String, Object>>) canais.get(i).get("botoes");

                LinearLayout slideBotao = ((LinearLayout) layout.findViewById(R.id.slideBotao));
                // One untitled button per "botoes" entry, each taking an equal share of the row
                // width.
                for (int j = 0; j < botoes.size(); j++) {
                    Button b = new Button(getBaseContext());

                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT,
                            ViewGroup.LayoutParams.FILL_PARENT, 1);
                    b.setLayoutParams(param);
                    slideBotao.addView(b);
                    // A dim alpha of 100 marks an unselected button. A tap dims all of its
                    // siblings and then raises the tapped one to 255, so exactly one appears
                    // selected.
                    b.getBackground().setAlpha(100);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            desligarBotoes(view);
                            view.getBackground().setAlpha(255);
                        }
                    });
                }
                divCentral.addView(layout);

                ((SeekBar) layout.findViewById(R.id.slideBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        ((TextView) ((ViewGroup) seekBar.getParent().getParent()).findViewById(R.id.nSinal)).setText(String.valueOf(i));
                        enviarUDP();
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        ((TextView) ((ViewGroup) seekBar.getParent().getParent()).findViewById(R.id.nSinal)).setText(String.valueOf(seekBar.getProgress()));
                        enviarUDP();
                    }
                });

            }
        }
    }

    /**
     * Collects every Button in the subtree under root, descending into nested groups. Any view
     * that is a Button is taken as is, without looking inside it.
     */
    private HashSet<Button> getButtonView(ViewGroup root) {
        final HashSet<Button> views = new HashSet<Button>();
        for (int i = 0; i < root.getChildCount(); ++i) {
            final View v = root.getChildAt(i);
            if (v instanceof Button) {
                views.add((Button) v);
            } else if (v instanceof ViewGroup) {
                views.addAll(getButtonView((ViewGroup) v));
            }
        }
        return views;
    }

    /**
     * Dims every button found under the clicked button's parent, which includes the clicked one.
     * The caller then re-highlights the clicked button.
     */
    private void desligarBotoes(View view) {
        HashSet<Button> buttons = getButtonView((ViewGroup) view.getParent());
        Iterator<Button> interator = buttons.iterator();
        while (interator.hasNext()) {
            Button button = interator.next();
            button.getBackground().setAlpha(100);
        }
    }

    /**
     * Collects every SeekBar under root at any depth. enviarUDP and atualizaLevels use it to reach
     * all sliders currently on screen.
     */
    private HashSet<SeekBar> getSeekBars(ViewGroup root) {
        final HashSet<SeekBar> views = new HashSet<SeekBar>();
        for (int i = 0; i < root.getChildCount(); ++i) {
            final View v = root.getChildAt(i);
            if (v instanceof SeekBar) {
                views.add((SeekBar) v);
            } else if (v instanceof ViewGroup) {
                views.addAll(getSeekBars((ViewGroup) v));
            }
        }
        return views;
    }

    /**
     * Copies the position of every on-screen slider into both DMX.valordmx and DMX.valordmxEnviar,
     * at the channel number shown in its row. It then hands the frame to DMX for sending. The set
     * holds no order, so each slider is written independently.
     */
    private void enviarUDP() {
        HashSet<SeekBar> seekBars = getSeekBars((ViewGroup) findViewById(R.id.root));
        Iterator<SeekBar> interator = seekBars.iterator();
        while (interator.hasNext()) {
            SeekBar seekBar = interator.next();
            int valor = seekBar.getProgress();
            // The channel number is read from the nearest nCanal label found by walking up from
            // the slider's parent.
            String canal = getValorParent((ViewGroup) seekBar.getParent(), R.id.nCanal);
            DMX.valordmx[Integer.parseInt(canal)] = valor;
            DMX.valordmxEnviar[Integer.parseInt(canal)] = valor;

            // Copia o valor para os demais grupos de canais selecionados, com o mesmo deslocamento
            if (DMX.canalSelecionado.indexOf(",") > -1) {
                // With canalSelecionado "1,17,33" and a slider on channel 3, diferenca is 2, so
                // channels 19 and 35 get the same value.
                String[] canais = DMX.canalSelecionado.split(",");
                int diferenca = Integer.parseInt(canal) - Integer.parseInt(canais[0]);
                for (int i = 1; i < canais.length; i++) {
                    DMX.valordmx[Integer.parseInt(canais[i]) + diferenca] = valor;
                    DMX.valordmxEnviar[Integer.parseInt(canais[i]) + diferenca] = valor;
                }
            }
        }
        // A comma means several groups are selected, and an empty one none, so the no-argument
        // form sends a full frame. Otherwise canalSelecionado holds a single number.
        if (DMX.canalSelecionado.indexOf(",") > -1 || DMX.canalSelecionado.equals("")) {
            // Sends the whole frame.
            DMX.montarEnviarUDPTempo();
        } else {
            // Passes the single selected base channel to DMX.
            DMX.montarEnviarUDPTempo(Integer.parseInt(DMX.canalSelecionado));
        }
    }

    /**
     * Walks up from v until a parent whose subtree contains a view with the given id. It returns
     * that view's text, or "" when the final checks find nothing.
     */
    private String getValorParent(ViewGroup v, int id) {
        while (v.findViewById(id) == null) {
            v = (ViewGroup) v.getParent();
        }
        if (v != null) {
            if (v.findViewById(id) != null) {
                return ((TextView) v.findViewById(id)).getText().toString();
            }
        }
        return "";
    }

    /**
     * Handles two ids. For a fixture row, a non-empty canalInicial replaces the selection and a
     * non-empty layoutId draws that fixture. The fixed rows carry empty strings, so they leave
     * both unchanged. For the send button, it toggles sending.
     */
    public void clickBotao(View view) {
        if (view.getId() == R.id.btCanal) {
            String canalInicial = ((TextView) ((View) view.getParent()).findViewById(R.id.canalInicial)).getText().toString();
            if (!canalInicial.equals("")) {
                DMX.canalSelecionado = canalInicial;
            }
            String layoutId = ((TextView) ((View) view.getParent()).findViewById(R.id.layoutId)).getText().toString();
            if (!layoutId.equals("")) {
                layout(Integer.parseInt(layoutId));
            }
        } else if (view.getId() == R.id.enviar) {
            // XOR with true flips DMX.bEnviar. Switching on turns the button green and sends the
            // current slider values at once. Switching off turns it red and sends nothing.
            DMX.bEnviar = DMX.bEnviar ^ true;
            if (DMX.bEnviar) {
                enviar.setTextColor(Color.parseColor("#008800"));
                enviarUDP();
            } else {
                enviar.setTextColor(Color.parseColor("#ff0000"));
            }
        }
    }

    /**
     * Redraws the sliders of the fixture whose canalInicial equals the current selection, then
     * recolors the fixture strip. An empty selection draws nothing.
     */
    private void exibirLayout() {
        // Exibir o layout atual
        if (!DMX.canalSelecionado.equals("")) {
            for (int i = 0; i < DMX.fixture.size(); i++) {
                if (DMX.fixture.get(i).get("canalInicial") != null) {
                    // The match is on the exact text. Every fixture whose canalInicial equals the
                    // selection, such as "1,17,33", is drawn in turn, and each call clears the
                    // central area first.
                    if (DMX.fixture.get(i).get("canalInicial").toString().equals(DMX.canalSelecionado)) {
                        layout(i);
                    }
                }
            }
        }

        marcaFixture();
    }

    /**
     * Shows the network name that Util.getSSID reports for this activity.
     */
    private void setStatus() {
        ((TextView) findViewById(R.id.ssid)).setText(Util.getSSID(this));
    }

    /**
     * Moves every on-screen slider to the value stored for its channel, using 0 where nothing is
     * stored. The listarCenas caller clears bEnviarUDP first, so slide-type sliders do not send
     * while they move.
     */
    private void atualizaLevels() {
        HashSet<SeekBar> seekBars = getSeekBars((ViewGroup) findViewById(R.id.root));
        Iterator<SeekBar> interator = seekBars.iterator();
        int canal, progress;
        while (interator.hasNext()) {
            SeekBar seekBar = interator.next();
            // The channel label is looked up in the slider's grandparent, the row that holds both
            // the bar and its nCanal label.
            String nCanal = ((TextView) ((ViewGroup) seekBar.getParent().getParent()).findViewById(R.id.nCanal)).getText().toString();
            canal = Integer.parseInt(nCanal);

            if (DMX.valordmx[canal] != null) {
                progress = DMX.valordmx[canal];
                seekBar.setProgress(progress);
            } else {
                progress = 0;
                seekBar.setProgress(progress);
            }
        }
    }

    /**
     * Opens a dialog to rename or delete the scene at position. Save and delete both call DMX,
     * rebuild the scene list so the row names and indexes match DMX.cenas again, and close the
     * dialog.
     */
    private void editarCena(final int position) {
        final HashMap<String, Object> cena = DMX.cenas.get(position);
        final View view = getLayoutInflater().inflate(R.layout.editar_cena, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Cena");
        builder.setView(view);
        final AlertDialog alerta = builder.create();
        final EditText nome = (EditText) view.findViewById(R.id.nome);
        nome.setText(cena.get("nome").toString());

        view.findViewById(R.id.btSalvar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DMX.editarCena(position, nome.getText().toString());
                listarCenas();
                alerta.dismiss();
            }
        });
        view.findViewById(R.id.btDeletar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DMX.deletarCena(position);
                listarCenas();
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

    /**
     * Collects scene rows, the LinearLayouts with id divCena, anywhere under root. A matching row
     * is not searched further, while other layouts are descended into.
     */
    private HashSet<LinearLayout> getButtonCena(ViewGroup root) {
        final HashSet<LinearLayout> views = new HashSet<LinearLayout>();
        for (int i = 0; i < root.getChildCount(); ++i) {
            final View v = root.getChildAt(i);
            if (v instanceof LinearLayout) {
                if (((LinearLayout) v).getId() == R.id.divCena) {
                    views.add((LinearLayout) v);
                } else {
                    views.addAll(getButtonCena((ViewGroup) v));
                }
            } else if (v instanceof ViewGroup) {
                views.addAll(getButtonCena((ViewGroup) v));
            }
        }
        return views;
    }

    /**
     * Highlights the scene row whose index text equals DMX.indexCenaSelecionada, with a full alpha
     * of 255 and yellow text. All other rows get alpha 150 and white text.
     */
    private void marcaCena() {
        HashSet<LinearLayout> buttons = getButtonCena((ViewGroup) findViewById(R.id.root));
        Iterator<LinearLayout> interator = buttons.iterator();
        while (interator.hasNext()) {
            LinearLayout button = interator.next();
            if (((TextView) button.findViewById(R.id.index)).getText().toString().equals(String.valueOf(DMX.indexCenaSelecionada))) {
                ((LinearLayout) button.findViewById(R.id.botaoCena)).getBackground().setAlpha(255);
                ((TextView) button.findViewById(R.id.nome)).setTextColor(Color.YELLOW);
            } else {
                ((LinearLayout) button.findViewById(R.id.botaoCena)).getBackground().setAlpha(150);
                ((TextView) button.findViewById(R.id.nome)).setTextColor(Color.WHITE);
            }
        }
    }

    /**
     * Same search as getButtonCena, but for fixture rows with id divCanal.
     */
    private HashSet<LinearLayout> getButtonFixture(ViewGroup root) {
        final HashSet<LinearLayout> views = new HashSet<LinearLayout>();
        for (int i = 0; i < root.getChildCount(); ++i) {
            final View v = root.getChildAt(i);
            if (v instanceof LinearLayout) {
                if (((LinearLayout) v).getId() == R.id.divCanal) {
                    views.add((LinearLayout) v);
                } else {
                    views.addAll(getButtonFixture((ViewGroup) v));
                }
            } else if (v instanceof ViewGroup) {
                views.addAll(getButtonFixture((ViewGroup) v));
            }
        }
        return views;
    }

    /**
     * Colors yellow each fixture row whose canalInicial text equals DMX.canalSelecionado, and the
     * others white. An empty selection therefore highlights the fixed rows, whose canalInicial is
     * "".
     */
    private void marcaFixture() {
        HashSet<LinearLayout> buttons = getButtonFixture((ViewGroup) findViewById(R.id.root));
        Iterator<LinearLayout> interator = buttons.iterator();
        while (interator.hasNext()) {
            LinearLayout button = interator.next();
            if (((TextView) button.findViewById(R.id.canalInicial)).getText().toString().equals(String.valueOf(DMX.canalSelecionado))) {
                ((TextView) button.findViewById(R.id.nomeCanal)).setTextColor(Color.YELLOW);
            } else {
                ((TextView) button.findViewById(R.id.nomeCanal)).setTextColor(Color.WHITE);
            }
        }
    }

    /**
     * Uploads three data sets through DMX.setDMX, each under its own file name: channel values,
     * scenes and fixtures, serialized by Util.
     */
    public void setDMX() {
        DMX.setDMX(DMX.filenameValorDMX, Util.dmxToString(DMX.valordmx));
        DMX.setDMX(DMX.filenameCenasDMX, Util.cenasToString(DMX.cenas));
        DMX.setDMX(DMX.filenameFixtureDMX, Util.arrayListToString(DMX.fixture));
    }

    /**
     * Starts three downloads, one per file name, all sharing one callback structure. Each success
     * reads a JSON answer with "msg", "status" and "dados". A non-empty msg is shown as a toast.
     * On a true status, the first "dados" entry's "valor" is stored with Util.setConfig. The three
     * answers may arrive in any order.
     */
    public void getDMX() {
        // Each download counts its own three answers.
        contGetDMX = 0;
        AsyncHttpResponseHandler callbackValorDMX = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                contGetDMX++;
                if (responseBody != null) {
                    try {
                        HashMap<String, Object> data = Util.stringToHashmap(Util.byteToString(responseBody));

                        if (!data.get("msg").equals("")) {
                            Toast.makeText(Util.context, data.get("msg").toString(), Toast.LENGTH_SHORT).show();
                        }

                        if (Util.parseBoolean(data.get("status").toString())) {
                            ArrayList<HashMap<String, Object>> dados = (ArrayList<HashMap<String, Object>>) data.get("dados");

                            // A value that starts with a quote has its first and last characters
                            // removed before storing, so "\"abc\"" is stored as abc. Any other
                            // value is stored as it came.
                            if (dados.get(0).get("valor").toString().substring(0, 1).equals("\"")) {
                                Util.setConfig(DMX.filenameValorDMX, dados.get(0).get("valor").toString().substring(1, dados.get(0).get("valor").toString().length() - 1));
                            } else {
                                Util.setConfig(DMX.filenameValorDMX, dados.get(0).get("valor").toString());
                            }

                            // Whichever success arrives third, if its status is true, re-runs
                            // onResume so the screen is rebuilt from the stored data.
                            if (contGetDMX > nContGetDMX) {
                                onResume();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(Util.context, "Não houve resposta do servidor", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Failures only show the status code and body. They do not count toward
                // contGetDMX, so after any failure this round never rebuilds the screen.
                Toast.makeText(Util.context, "statusCode " + statusCode + " " + Util.byteToString(responseBody), Toast.LENGTH_LONG).show();
            }
        };

        DMX.getDMX(DMX.filenameValorDMX, callbackValorDMX);

        AsyncHttpResponseHandler callbackCenasDMX = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                contGetDMX++;
                if (responseBody != null) {
                    try {
                        HashMap<String, Object> data = Util.stringToHashmap(Util.byteToString(responseBody));

                        if (!data.get("msg").equals("")) {
                            Toast.makeText(Util.context, data.get("msg").toString(), Toast.LENGTH_SHORT).show();
                        }

                        if (Util.parseBoolean(data.get("status").toString())) {
                            ArrayList<HashMap<String, Object>> dados = (ArrayList<HashMap<String, Object>>) data.get("dados");

                            // Scenes are stored only when the value starts with a quote. An
                            // unquoted value is ignored, but it still counts toward the rebuild.
                            if (dados.get(0).get("valor").toString().substring(0, 1).equals("\"")) {
                                String str = dados.get(0).get("valor").toString().substring(1, dados.get(0).get("valor").toString().length() - 1);
                                Util.setConfig(DMX.filenameCenasDMX, str);
                            }

                            if (contGetDMX > nContGetDMX) {
                                onResume();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(Util.context, "Não houve resposta do servidor", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(Util.context, "statusCode " + statusCode + " " + Util.byteToString(responseBody), Toast.LENGTH_LONG).show();
            }
        };

        DMX.getDMX(DMX.filenameCenasDMX, callbackCenasDMX);

        AsyncHttpResponseHandler callbackFilenameFixtureDMX = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                contGetDMX++;
                if (responseBody != null) {
                    try {
                        HashMap<String, Object> data = Util.stringToHashmap(Util.byteToString(responseBody));

                        if (!data.get("msg").equals("")) {
                            Toast.makeText(Util.context, data.get("msg").toString(), Toast.LENGTH_SHORT).show();
                        }

                        if (Util.parseBoolean(data.get("status").toString())) {
                            ArrayList<HashMap<String, Object>> dados = (ArrayList<HashMap<String, Object>>) data.get("dados");

                            if (dados.get(0).get("valor").toString().substring(0, 1).equals("\"")) {
                                // After the outer quotes are stripped, each backslash-quote pair
                                // becomes a plain quote, so \"nome\" is stored as "nome".
                                String str = dados.get(0).get("valor").toString().substring(1, dados.get(0).get("valor").toString().length() - 1).replaceAll("\\\\\"", "\"");
                                Util.setConfig(DMX.filenameFixtureDMX, str);
                            }

                            if (contGetDMX > nContGetDMX) {
                                onResume();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(Util.context, "Não houve resposta do servidor", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(Util.context, "statusCode " + statusCode + " " + Util.byteToString(responseBody), Toast.LENGTH_LONG).show();
            }
        };

        DMX.getDMX(DMX.filenameFixtureDMX, callbackFilenameFixtureDMX);
    }

    /**
     * Shows only a "temporarily disabled" toast.
     */
    public void posicaoXY() {
        Toast.makeText(Util.context, "Função temporariamente desativada", Toast.LENGTH_LONG).show();
    }

    /**
     * Saves the DMX state on demand, the same call onPause makes.
     */
    public void salvar(View view) {
        DMX.salvar();
    }

    /**
     * Opens the Fixture screen. When the user returns, onResume rebuilds this screen with any
     * changes.
     */
    public void fixture() {
        Intent intent = new Intent(this, Fixture.class);
        startActivity(intent);
    }

    /**
     * Opens the Biblioteca screen. onResume rebuilds this screen on return.
     */
    public void biblioteca() {
        Intent intent = new Intent(this, Biblioteca.class);
        startActivity(intent);
    }
}
