/*
 * Drives a DMX lighting control screen. A fixed table of fixtures, each with a start channel and a
 * channel layout, becomes a row of fixture buttons, and picking one fills the central area with a
 * Master slider plus one slider per channel. Slider levels live in the static array valordmx,
 * where index 0 is the Master and indexes 1 to 512 are channels. Before each send, updateMaster
 * recomputes the fixtures' channels in valordmxEnviar from those levels, scaling dimmer channels
 * by the Master and passing any Velocidade level to Automatico.processo. montarEnviarUDP then
 * turns valordmxEnviar into comma-separated text (a start index followed by values), and udp hands
 * it to a new UDPClient while output is on. Sends pass a 100 ms throttle, and the levels and
 * chosen fixture are saved through Util on pause and restored on resume.
 */
package br.com.valtelin.tudodmx;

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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;

import sistema.UDPClient;

/**
 * Keeps its DMX state in static arrays and a static self-reference, so the values outlive any
 * single instance of the screen.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Unscaled levels as the sliders set them. Index 0 is the Master, indexes 1 to 512 are DMX
     * channels, and null marks a channel never set.
     */
    static Integer[] valordmx = new Integer[513];
    /**
     * Levels actually sent, indexed like valordmx; updateMaster rebuilds the fixtures' channels
     * here from valordmx before every frame.
     */
    static Integer[] valordmxEnviar = new Integer[513];
    /**
     * Set in onCreate and used here as the Context for the Cenas intent, toasts and the SSID
     * lookup.
     */
    public static MainActivity mainActivity;
    /**
     * Channel layouts. A fixture's layout index picks one list, and an entry's position in that
     * list is its offset from the fixture's start channel; entries carry nome, tipo (slide or
     * botao) and optional flags.
     */
    ArrayList<ArrayList<HashMap<String, Object>>> layout;
    /**
     * Fixtures: display name, start channel as text, and an Integer index into layout.
     */
    ArrayList<HashMap<String, Object>> dados;
    Button enviar;
    Toolbar toolbar;
    /**
     * Output switch toggled by the enviar button; udp sends nothing while it is false.
     */
    boolean bEnviar = true;
    /**
     * Epoch milliseconds of the last send the throttle accepted; starting at 0 lets the first call
     * through.
     */
    long tempoUDP = 0;
    /**
     * Start-channel text of the last fixture picked, saved on pause and matched against
     * canalInicial on resume.
     */
    String canalSelecionado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setSubtitle("Sala Exemplo");
        toolbar.inflateMenu(R.menu.main_menu);
        mainActivity = MainActivity.this;
        Util.context = this;
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.cenas) {
                    Intent intent = new Intent(MainActivity.mainActivity, Cenas.class);
                    // Hands Cenas the current unscaled levels as text; request code 1 is what
                    // onActivityResult checks for.
                    intent.putExtra("valordmx", Util.dmxToString(valordmx));
                    MainActivity.this.startActivityForResult(intent, 1);
                }
                return false;
            }
        });

        // Order matters: layoutBotao iterates dados, and the restore in onResume calls layout(),
        // which needs both tables loaded.
        carregaLayout();
        carregaDados();
        layoutBotao();
        setStatus();
    }

    /**
     * Shows the network SSID reported by Util.getSSID.
     */
    private void setStatus() {
        ((TextView) findViewById(R.id.ssid)).setText(Util.getSSID(mainActivity));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Cenas launch uses request code 1; on RESULT_OK its tag extra is shown as a
        // toast.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String resposta = data.getStringExtra("tag");
                Toast.makeText(mainActivity, resposta, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds the three fixed layouts with double-brace initialisation. Layout 0 has 8 entries and
     * layouts 1 and 2 have 17 each, so a fixture spans its start channel through start plus size
     * minus one.
     */
    private void carregaLayout() {
        layout = new ArrayList<ArrayList<HashMap<String, Object>>>() {{
            add(new ArrayList<HashMap<String, Object>>() {{
                add(new HashMap<String, Object>() {{
                    put("nome", "Dimmer");
                    put("tipo", "slide");
                    // A dimmer value of 1 makes updateMaster scale this channel by the Master
                    // level.
                    put("dimmer", "1");
                }});
                add(new HashMap<String, Object>() {{
                    put("nome", "Vermelho");
                    put("tipo", "slide");

                }});
                add(new HashMap<String, Object>() {{
                    put("nome", "Verde");
                    put("tipo", "slide");

                }});
                add(new HashMap<String, Object>() {{
                    put("nome", "Azul");
                    put("tipo", "slide");

                }});
                add(new HashMap<String, Object>() {{
                    put("nome", "Branco");
                    put("tipo", "slide");

                }});
                add(new HashMap<String, Object>() {{
                    put("nome", "Amarelo");
                    put("tipo", "slide");

                }});
                add(new HashMap<String, Object>() {{
                    put("nome", "OP1");
                    put("tipo", "slide");

                }});
                add(new HashMap<String, Object>() {{
                    put("nome", "Strobo");
                    put("tipo", "slide");

                }});
            }});

            add(new ArrayList<HashMap<String, Object>>() {{

                add(new HashMap<String, Object>() {{
                    put("nome", "Pan");
                    put("tipo", "slide");

                }});

                add(new HashMap<String, Object>() {{
                    put("nome", "Tilt");
                    put("tipo", "slide");

                }});

                add(new HashMap<String, Object>() {{
                    put("nome", "Pan F");
                    put("tipo", "slide");

                }});

                add(new HashMap<String, Object>() {{
                    put("nome", "Tilt F");
                    put("tipo", "slide");

                }});

                add(new HashMap<String, Object>() {{
                    put("nome", "V.P/T");
                    put("tipo", "slide");
                    put("vpt", "1");
                }});

                add(new HashMap<String, Object>() {{
                    put("nome", "Frost");
                    put("tipo", "slide");

                }});

                add(new HashMap<String, Object>() {{
                    put("nome", "Strobo");
                    put("tipo", "slide");

                }});
                add(new HashMap<String, Object>() {{
                    put("nome", "Dimmer");
                    put("tipo", "slide");
                    put("dimmer", "1");
                }});
                add(new HashMap<String, Object>() {{
                    put("nome", "Cor");
                    put("tipo", "slide");

                }});
                add(new HashMap<String, Object>() {{
                    put("nome", "V.Cor");
                    put("tipo", "slide");

                }});

                add(new HashMap<String, Object>() {{
                    put("nome", "Prisma");
                    put("tipo", "slide");

                }});
                add(new HashMap<String, Object>() {{
                    put("nome", "Mexer");
                    put("tipo", "slide");

                }});
                add(new HashMap<String, Object>() {{
                    put("nome", "Foco");
                    put("tipo", "slide");

                }});
                add(new HashMap<String, Object>() {{
                    put("nome", "*Prisma");
                    put("tipo", "slide");

                }});
                add(new HashMap<String, Object>() {{
                    put("nome", "R.Prisma");
                    put("tipo", "slide");

                }});
                add(new HashMap<String, Object>() {{
                    put("nome", "Reset");
                    put("tipo", "slide");

                }});
                add(new HashMap<String, Object>() {{
                    put("nome", "Velocidade");
                    put("tipo", "slide");
                    // A velocidade key makes updateMaster pass this channel's level to
                    // Automatico.processo.setTempo.
                    put("velocidade", "1");

                }});
            }});

            add(new ArrayList<HashMap<String, Object>>() {{

                add(new HashMap<String, Object>() {{
                    put("nome", "Pan");
                    put("tipo", "slide");

                }});

                add(new HashMap<String, Object>() {{
                    put("nome", "Tilt");
                    put("tipo", "slide");

                }});

                add(new HashMap<String, Object>() {{
                    put("nome", "Pan F");
                    put("tipo", "slide");

                }});

                add(new HashMap<String, Object>() {{
                    put("nome", "Tilt F");
                    put("tipo", "slide");

                }});

                add(new HashMap<String, Object>() {{
                    put("nome", "V.P/T");
                    put("tipo", "slide");
                    put("vpt", "1");
                }});

                add(new HashMap<String, Object>() {{
                    put("nome", "Frost");
                    put("tipo", "slide");

                }});

                add(new HashMap<String, Object>() {{
                    put("nome", "Dimmer");
                    put("tipo", "slide");
                    put("dimmer", "1");
                }});
                add(new HashMap<String, Object>() {{
                    put("nome", "Strobo");
                    put("tipo", "slide");

                }});
                add(new HashMap<String, Object>() {{
                    put("nome", "Cor");
                    put("tipo", "slide");

                }});
                add(new HashMap<String, Object>() {{
                    put("nome", "V.Cor");
                    put("tipo", "slide");

                }});

                add(new HashMap<String, Object>() {{
                    put("nome", "Prisma");
                    put("tipo", "slide");

                }});
                add(new HashMap<String, Object>() {{
                    put("nome", "Mexer");
                    put("tipo", "slide");

                }});
                add(new HashMap<String, Object>() {{
                    put("nome", "Foco");
                    put("tipo", "slide");

                }});
                add(new HashMap<String, Object>() {{
                    put("nome", "*Prisma");
                    put("tipo", "slide");

                }});
                add(new HashMap<String, Object>() {{
                    put("nome", "R.Prisma");
                    put("tipo", "slide");

                }});
                add(new HashMap<String, Object>() {{
                    put("nome", "");
                    put("tipo", "slide");

                }});
                add(new HashMap<String, Object>() {{
                    put("nome", "Reset");
                    put("tipo", "slide");

                }});
            }});
        }};
    }

    /**
     * With the layout sizes above, the fixtures span these channels: Palco 2 covers 1 to 8, Palco
     * 1 covers 9 to 16, Moving 1 covers 230 to 246, Moving E covers 250 to 266, and Moving D
     * covers 300 to 316. No two fixtures overlap, and all stay below index 513.
     */
    private void carregaDados() {


        dados = new ArrayList<HashMap<String, Object>>();

        dados.add(new HashMap<String, Object>() {{
            put("nome", "Palco 1");
            put("canalInicial", "9");
            put("layout", 0);
        }});

        dados.add(new HashMap<String, Object>() {{
            put("nome", "Palco 2");
            put("canalInicial", "1");
            put("layout", 0);
        }});

        dados.add(new HashMap<String, Object>() {{
            put("nome", "Moving 1");
            put("canalInicial", "230");
            put("layout", 2);
        }});

        dados.add(new HashMap<String, Object>() {{
            put("nome", "Moving E");
            put("canalInicial", "250");
            put("layout", 1);
        }});

        dados.add(new HashMap<String, Object>() {{
            put("nome", "Moving D");
            put("canalInicial", "300");
            put("layout", 1);
        }});
    }

    /**
     * Adds one inflated botao_canal row per fixture, writing name, start channel and the fixture's
     * position in dados into text fields that clickBotao reads back.
     */
    private void layoutBotao() {
        LinearLayout divBotao = (LinearLayout) findViewById(R.id.divBotao);

        for (int i = 0; i < dados.size(); i++) {
            // layoutId holds the index into dados, not the layout index; layout() looks the latter
            // up itself.
            View layout = getLayoutInflater().inflate(R.layout.botao_canal, divBotao, false);
            ((TextView) layout.findViewById(R.id.nomeCanal)).setText(dados.get(i).get("nome").toString());
            ((TextView) layout.findViewById(R.id.canalInicial)).setText(dados.get(i).get("canalInicial").toString());
            ((TextView) layout.findViewById(R.id.layoutId)).setText(String.valueOf(i));

            divBotao.addView(layout);
        }
        // Kept so clickBotao can recolour the output switch.
        enviar = (Button) findViewById(R.id.enviar);
    }

    /**
     * Rebuilds the central area for the fixture at position index in dados: a Master row, then one
     * row per layout entry showing its position within the fixture (idCanal) and its absolute
     * channel (nCanal). enviarUDP later reads nCanal back from the views, so that field is what
     * ties a slider to a DMX channel.
     */
    private void layout(int index) {
        LinearLayout divCentral = (LinearLayout) findViewById(R.id.divCentral);
        // Clearing first leaves only the chosen fixture's rows, so enviarUDP scans just their
        // sliders plus the Master.
        divCentral.removeAllViews();
        ArrayList<HashMap<String, Object>> canais = layout.get(Integer.parseInt(dados.get(index).get("layout").toString()));
        int canalInicial = Integer.parseInt(dados.get(index).get("canalInicial").toString());
        LayoutInflater inflater = getLayoutInflater();

        // The Master row is given channel 0, so when enviarUDP scans it the value lands in
        // valordmx[0].
        View layoutMaster = inflater.inflate(R.layout.slide, divCentral, false);
        ((TextView) layoutMaster.findViewById(R.id.nome)).setText("Master");
        ((TextView) layoutMaster.findViewById(R.id.idCanal)).setText("0");
        ((TextView) layoutMaster.findViewById(R.id.nCanal)).setText("0");
        // Restores a previously set Master level; a null one leaves the slider at its inflated
        // default.
        if (valordmx[0] != null) {
            ((SeekBar) layoutMaster.findViewById(R.id.slideBar)).setProgress(valordmx[0]);
            ((TextView) layoutMaster.findViewById(R.id.nSinal)).setText(String.valueOf(valordmx[0]));
        }

        divCentral.addView(layoutMaster);

        ((SeekBar) layoutMaster.findViewById(R.id.slideBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                ((TextView) ((ViewGroup) seekBar.getParent().getParent()).findViewById(R.id.nSinal)).setText(String.valueOf(i));
                // Stored before sending because updateMaster reads valordmx[0] to scale dimmer
                // channels.
                valordmx[0] = seekBar.getProgress();
                // Throttled full frame, since the start index is -1.
                montarEnviarUDPTempo();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                ((TextView) ((ViewGroup) seekBar.getParent().getParent()).findViewById(R.id.nSinal)).setText(String.valueOf(seekBar.getProgress()));
                valordmx[0] = seekBar.getProgress();
                montarEnviarUDPTempo();
            }
        });

        ((Button) layoutMaster.findViewById(R.id.bt_mais)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Relies on the plus and minus buttons sharing a parent with slideBar.
                SeekBar slide = (SeekBar) (((ViewGroup) view.getParent()).findViewById(R.id.slideBar));
                int val = slide.getProgress();
                // Clamps to the DMX range 0 to 255: 254 becomes 255, 255 stays 255.
                if (val < 255) val++;
                // setProgress runs onProgressChanged when the value changes, which already sends,
                // so the send below usually falls inside the 100 ms window and returns false.
                slide.setProgress(val);
                valordmx[0] = val;
                montarEnviarUDPTempo();
            }
        });
        ((Button) layoutMaster.findViewById(R.id.bt_menos)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SeekBar slide = (SeekBar) (((ViewGroup) view.getParent()).findViewById(R.id.slideBar));
                int val = slide.getProgress();
                if (val > 0) val--;
                slide.setProgress(val);
                valordmx[0] = val;
                montarEnviarUDPTempo();
            }
        });

        // Only entries with tipo slide or botao get a row; any other entry is skipped, but i still
        // advances, so later channels keep their offsets.
        for (int i = 0; i < canais.size(); i++) {
            if (canais.get(i).get("tipo").equals("slide")) {
                View layout = inflater.inflate(R.layout.slide, divCentral, false);
                ((TextView) layout.findViewById(R.id.nome)).setText(canais.get(i).get("nome").toString());
                // Moving 1 starts at 230, so the entry at i = 4 shows idCanal 5 and nCanal 234.
                final int canalAtual = canalInicial + i;
                ((TextView) layout.findViewById(R.id.idCanal)).setText(String.valueOf(i + 1));
                ((TextView) layout.findViewById(R.id.nCanal)).setText(String.valueOf(canalAtual));
                // A channel never set keeps the slider default rather than a stored level.
                if (valordmx[canalAtual] != null) {
                    ((SeekBar) layout.findViewById(R.id.slideBar)).setProgress(valordmx[canalAtual]);
                    ((TextView) layout.findViewById(R.id.nSinal)).setText(String.valueOf(valordmx[canalAtual]));
                }

                divCentral.addView(layout);

                ((SeekBar) layout.findViewById(R.id.slideBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        ((TextView) ((ViewGroup) seekBar.getParent().getParent()).findViewById(R.id.nSinal)).setText(String.valueOf(i));
                        // Unlike the Master listener, this writes no level itself; enviarUDP
                        // rescans every slider on screen and stores them all before sending.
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

                ((Button) layout.findViewById(R.id.bt_mais)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SeekBar slide = (SeekBar) (((ViewGroup) view.getParent()).findViewById(R.id.slideBar));
                        int val = slide.getProgress();
                        if (val < 255) val++;
                        slide.setProgress(val);
                        enviarUDP();
                    }
                });
                ((Button) layout.findViewById(R.id.bt_menos)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SeekBar slide = (SeekBar) (((ViewGroup) view.getParent()).findViewById(R.id.slideBar));
                        int val = slide.getProgress();
                        if (val > 0) val--;
                        slide.setProgress(val);
                        enviarUDP();
                    }
                });
            } else if (canais.get(i).get("tipo").equals("botao")) {
                // Button rows read a botoes list from the entry and create one button per element.
                View layout = inflater.inflate(R.layout.slide_botao, divCentral, false);
                ((TextView) layout.findViewById(R.id.nome)).setText(canais.get(i).get("nome").toString());
                int canalAtual = canalInicial + i;
                ((TextView) layout.findViewById(R.id.idCanal)).setText(String.valueOf(i + 1));
                ((TextView) layout.findViewById(R.id.nCanal)).setText(String.valueOf(canalAtual));

                ArrayList botoes = (ArrayList) canais.get(i).get("botoes");
                LinearLayout slideBotao = (LinearLayout) layout.findViewById(R.id.slideBotao);
                for (int j = 0; j < botoes.size(); j++) {

                    Button b = new Button(getBaseContext());

                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1.0f
                    );
                    b.setLayoutParams(param);
                    slideBotao.addView(b);
                    // Unselected buttons are drawn at alpha 100 of 255.
                    b.getBackground().setAlpha(100);

                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Dims every button in the same row, then raises the clicked one to
                            // full alpha, leaving one highlighted choice per row; no frame is
                            // sent.
                            desligarBotoes(view);
                            view.getBackground().setAlpha(255);
                        }
                    });
                }

                divCentral.addView(layout);
            }
        }
    }

    /**
     * Collects every Button below root by recursing into child groups; the set keeps no order.
     */
    private HashSet<Button> getButtonView(ViewGroup root) {
        final HashSet<Button> views = new HashSet<Button>();
        for (int i = 0; i < root.getChildCount(); ++i) {
            final View v = root.getChildAt(i);

            if (v instanceof Button) {
                views.add((Button) v);
            } else if (v instanceof ViewGroup) {
                views.addAll(getButtonView(((ViewGroup) v)));
            }
        }
        return views;
    }

    private void desligarBotoes(View view) {
        // The clicked button's parent is slideBotao, so only that row's buttons are dimmed.
        HashSet<Button> buttons = getButtonView(((ViewGroup) view.getParent()));
        Iterator<Button> interator = buttons.iterator();
        while (interator.hasNext()) {
            Button button = interator.next();
            button.getBackground().setAlpha(100);
        }
    }

    /**
     * Dumps an array to standard output, with null entries printed as null.
     */
    private void printDMX(Integer[] a) {
        System.out.println("-");
        System.out.println("-");
        System.out.println("valordmx >>>>>>>>>>>>");
        for (int i = 0; i < a.length; i++) {
            System.out.print(a[i]);
            System.out.print(",");
        }
        System.out.println("");
        System.out.println("<<<<<<<<<<");
        System.out.println("-");
        System.out.println("-");
    }

    /**
     * Same recursive walk as getButtonView, but collecting SeekBars.
     */
    private HashSet<SeekBar> getSeekBars(ViewGroup root) {
        final HashSet<SeekBar> views = new HashSet<SeekBar>();
        for (int i = 0; i < root.getChildCount(); ++i) {
            final View v = root.getChildAt(i);

            if (v instanceof SeekBar) {
                views.add((SeekBar) v);
            } else if (v instanceof ViewGroup) {
                views.addAll(getSeekBars(((ViewGroup) v)));
            }
        }
        return views;
    }

    /**
     * Copies every on-screen slider level into both arrays at the channel shown in its own row,
     * then sends.
     */
    private void enviarUDP() {
        HashSet<SeekBar> seekBars = getSeekBars((ViewGroup) findViewById(R.id.root));
        Iterator<SeekBar> interator = seekBars.iterator();
        while (interator.hasNext()) {
            SeekBar seekBar = interator.next();

            int valor = seekBar.getProgress();
            // getValorParent climbs to the nearest ancestor holding nCanal, and the Master row
            // yields 0; the text must parse to an int below 513.
            String canal = getValorParent((ViewGroup) seekBar.getParent(), R.id.nCanal);
            valordmx[Integer.parseInt(canal)] = valor;
            // For fixture channels, updateMaster replaces this direct write before the frame is
            // built.
            valordmxEnviar[Integer.parseInt(canal)] = valor;
        }
        // Sending starts at the channel in the canal field and runs while consecutive channels
        // are set. A field that holds no single channel ("" or "20,40") sends a full frame.
        String canal = ((EditText) findViewById(R.id.canal)).getText().toString();
        montarEnviarUDPTempo(canal.matches("\\d+") ? Integer.parseInt(canal) : -1);
    }

    /**
     * Walks every fixture's layout, not only the one on screen, so other fixtures' channels are
     * still scaled and sent from their stored levels.
     */
    private void updateMaster() {
        for (int i = 0; i < dados.size(); i++) {
            // canalAtual starts at the fixture's first channel and advances once per layout entry,
            // matching layout()'s canalInicial + i.
            int canalAtual = Integer.parseInt(dados.get(i).get("canalInicial").toString());
            for (int j = 0; j < layout.get(Integer.parseInt(dados.get(i).get("layout").toString())).size(); j++) {
                // Needs a running Processo and a set level; for Moving E this is channel 266, the
                // seventeenth entry of layout 1.
                if (Automatico.processo != null && valordmx[canalAtual] != null && layout.get(Integer.parseInt(dados.get(i).get("layout").toString())).get(j).get("velocidade") != null) {
                    Automatico.processo.setTempo(valordmx[canalAtual]);
                }
                if (layout.get(Integer.parseInt(dados.get(i).get("layout").toString())).get(j).get("dimmer") != null && layout.get(Integer.parseInt(dados.get(i).get("layout").toString())).get(j).get("dimmer").equals("1")) {
                    // Integer scaling: level 200 with master 128 gives 200 * 128 / 255 = 100.
                    // An unset channel stays unset, and an unset master counts as 0.
                    valordmxEnviar[canalAtual] = valordmx[canalAtual] == null ? null : valordmx[canalAtual] * Util.parseInt(Objects.toString(valordmx[0], null)) / 255;
                } else {
                    // Channels not flagged as dimmer are sent at their stored level, null
                    // included.
                    valordmxEnviar[canalAtual] = valordmx[canalAtual];
                }
                canalAtual++;
            }
        }
    }

    /**
     * Returns the text of the view with the given id from the nearest ancestor of v, v included,
     * that contains one. findViewById searches a group and its descendants, so the climb stops at
     * the row that owns the field. Some ancestor must hold the id.
     */
    private String getValorParent(ViewGroup v, final int id) {
        while (true) {
            if (v.findViewById(id) != null) {
                break;
            }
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
     * Throttled full frame.
     */
    public boolean montarEnviarUDPTempo() {
        return montarEnviarUDPTempo(-1);
    }

    /**
     * Sends only when strictly more than 100 ms have passed: with tempoUDP at 1000, a call at 1100
     * returns false and one at 1101 sends. A dropped call is not queued, so its change goes out
     * only with a later send.
     */
    public boolean montarEnviarUDPTempo(int indexInicial) {
        long tempoAtual = new Date().getTime();
        if (tempoUDP + 100 < tempoAtual) {
            tempoUDP = tempoAtual;
            return montarEnviarUDP(indexInicial);
        } else {
            return false;
        }
    }

    public boolean montarEnviarUDP() {
        return montarEnviarUDP(-1);
    }

    private boolean montarEnviarUDP(int indexInicial) {
        // Recomputes valordmxEnviar first, so the frame reflects the current Master and levels.
        updateMaster();

        String req = "";

        // Partial frame: the start index, then values from it up to the first null. With channels
        // 9 and 10 at 200 and 50 and channel 11 unset, start 9 gives "9,200,50,". An unset start
        // channel sends just "9,", and a start of 513 or more sends only the index.
        if (indexInicial > -1) {
            req += indexInicial + ",";
            for (int i = indexInicial; i < valordmxEnviar.length; i++) {
                if (valordmxEnviar[i] != null)
                    req += valordmxEnviar[i] + ",";
                else
                    break;
            }
            udp(req);
            return true;
        }

        // Full frame over the span of set channels among 1 to 512, leaving out the Master. Unset
        // channels inside the span become empty fields, so channel 3 at 50 and channel 5 at 70
        // give "3,50,,70,". With nothing set, indexMin stays 513 and only "513," goes out.
        int indexMin = 513;
        int indexMax = -1;
        for (int i = 1; i < valordmxEnviar.length; i++) {
            if (valordmxEnviar[i] != null) {
                if (i < indexMin)
                    indexMin = i;
                if (i > indexMax)
                    indexMax = i;
            }
        }
        req += indexMin + ",";
        for (int i = indexMin; i <= indexMax; i++) {
            if (valordmxEnviar[i] != null)
                req += valordmxEnviar[i] + ",";
            else
                req += ",";
        }

        udp(req);

        return true;

    }

    /**
     * Both frame builders prefix the start index, so a req coming from them is never empty; a new
     * UDPClient is made for each frame.
     */
    private void udp(String req) {
        if (bEnviar && !req.equals("")) {
            UDPClient udpClient = new UDPClient();
            udpClient.sendMessage(req);
        }
    }

    /**
     * Click handler for the fixture buttons (btCanal) and the output switch (enviar).
     */
    public void clickBotao(View view) {
        if (view.getId() == R.id.btCanal) {
            // Putting the fixture's start channel in the canal field makes enviarUDP's later
            // frames start there, and the field is kept for onPause.
            canalSelecionado = ((TextView) ((View) view.getParent()).findViewById(R.id.canalInicial)).getText().toString();
            ((EditText) findViewById(R.id.canal)).setText(canalSelecionado);

            // layoutId is the fixture's index in dados, written by layoutBotao.
            layout(Integer.parseInt(((TextView) ((View) view.getParent()).findViewById(R.id.layoutId)).getText().toString()));
        } else if (view.getId() == R.id.enviar) {
            // Turning output on starts Automatico, then pushes the current slider values, which
            // also gives its new Processo the Velocidade step. Turning it off stops Automatico.
            bEnviar = !bEnviar;
            if (bEnviar) {
                enviar.setTextColor(Color.parseColor("#008800"));
                Automatico.start();
                enviarUDP();
            } else {
                enviar.setTextColor(Color.parseColor("#ff0000"));
                Automatico.stop();
            }

        }
    }

    /**
     * Saves the unscaled levels, valordmxEnviar being rebuilt from them on the next send, and the
     * selection that recuperarValorDMX restores.
     */
    @Override
    protected void onPause() {
        super.onPause();
        salvarValorDMX();
        Util.setConfig("canalSelecionado", canalSelecionado);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first start this runs after onCreate, so dados and layout are loaded before the
        // restore redraws a fixture.
        recuperarValorDMX();
    }

    /**
     * Saves only the unscaled levels, under the key TudoDMX.
     */
    public void salvarValorDMX() {
        String string = Util.dmxToString(valordmx);
        Util.setConfig("TudoDMX", string);
    }

    private void recuperarValorDMX() {
        System.out.println("Cache Dir " + getCacheDir());

        String string = Util.getConfig("TudoDMX");
        // Replaces the static array before any slider is drawn, so layout() below shows the
        // restored levels.
        valordmx = Util.stringToDmx(string);
        canalSelecionado = Util.getConfig("canalSelecionado");
        // Only a saved selection restores the canal field and the fixture view.
        if (!canalSelecionado.equals("")) {
            ((EditText) findViewById(R.id.canal)).setText(canalSelecionado);
            for (int i = 0; i < dados.size(); i++) {
                // Matched by start-channel text, because that is what clickBotao saved; each match
                // redraws divCentral, so the last match is the one left on screen.
                if (dados.get(i).get("canalInicial").toString().equals(canalSelecionado)) {
                    layout(i);
                }
            }
        }
    }
}
