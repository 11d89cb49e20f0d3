/*
 * Robolectric tests of MainActivity. They check that it starts from the stored levels and channel,
 * that a fixture button builds the Master slider and the channel sliders, and that dimmer channels
 * go out scaled by Master. They also check that a silent gateway leaves no send thread waiting,
 * how Enviar toggles between its two states, and how the full frame is built. The Cenas tests open
 * the scene screen through the menu with a request code and feed its result back to MainActivity,
 * covering creation, saving, renaming, selection and deletion of scenes.
 */
package br.com.valtelin.tudodmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

public class MainActivityTest extends TesteDMX {

    static String canal(MainActivity m) {
        // Reads the text of the channel field, which shows the stored or chosen start channel.
        return ((EditText) m.findViewById(R.id.canal)).getText().toString();
    }

    @Test
    public void iniciaComNiveisESelecaoGuardados() {
        Util.context = RuntimeEnvironment.getApplication();
        // Nine commas come before 77, so the stored level 77 belongs to channel 9.
        Util.setConfig("TudoDMX", ",,,,,,,,,77");
        Util.setConfig("canalSelecionado", "9");
        MainActivity m = iniciar(MainActivity.class).get();
        assertEquals("Sala Exemplo", m.toolbar.getSubtitle());
        assertEquals(Util.getSSID(m), ((TextView) m.findViewById(R.id.ssid)).getText().toString());
        assertEquals("[Palco 1, Palco 2, Moving 1, Moving E, Moving D]", nomes(m.findViewById(R.id.divBotao), R.id.nomeCanal).toString());
        assertEquals("9", canal(m));
        assertEquals(9, ((LinearLayout) m.findViewById(R.id.divCentral)).getChildCount());
        assertEquals(77, slider(m, 9).getProgress());
    }

    @Test
    public void tocarFixtureMontaMasterECanais() {
        ActivityController<MainActivity> c = iniciar(MainActivity.class);
        MainActivity m = c.get();
        botao(m, R.id.divBotao, "Moving 1").performClick();
        assertEquals("230", canal(m));
        LinearLayout central = m.findViewById(R.id.divCentral);
        // Moving 1 starts at 230. The Master slider plus the channels 230 to 246 (17 of them) make
        // eighteen children.
        assertEquals(18, central.getChildCount());
        assertEquals("Master", texto(central.getChildAt(0), R.id.nome));
        assertEquals("230", texto(central.getChildAt(1), R.id.nCanal));
        assertEquals("246", texto(central.getChildAt(17), R.id.nCanal));

        c.pause().stop().destroy();
        // A fresh activity rebuilds the same eighteen controls, so the chosen fixture survives a
        // restart.
        assertEquals(18, ((LinearLayout) iniciar(MainActivity.class).get().findViewById(R.id.divCentral)).getChildCount());
    }

    @Test
    public void dimmerSaiEscaladoPeloMaster() throws Exception {
        MainActivity m = iniciar(MainActivity.class).get();
        botao(m, R.id.divBotao, "Palco 1").performClick();
        slider(m, 0).setProgress(128);
        assertEquals("513,", pacote());
        // Clearing tempoUDP lifts the send throttle, so the next move goes out at once.
        m.tempoUDP = 0;
        slider(m, 9).setProgress(200);
        // With Master at 128, the stored 200 goes out as 200 × 128 / 255 ≈ 100.4, shown as 100,
        // while valordmx keeps the unscaled 200.
        assertEquals("9,100,0,0,0,0,0,0,0,", pacote());
        assertEquals(200, (int) MainActivity.valordmx[9]);
        m.tempoUDP = 0;
        ((View) slider(m, 10).getParent()).findViewById(R.id.bt_mais).performClick();
        // The plus button of channel 10 raises it from 0, and the packet shows 1 in that slot.
        assertEquals("9,100,1,0,0,0,0,0,0,", pacote());
    }

    @Test
    public void gatewayQueNaoRespondeNaoPrendeOEnvio() throws Exception {
        try (DatagramSocket mudo = new DatagramSocket()) {
            // The socket reads but never replies. The timeout makes receive fail after three
            // seconds if no packet comes at all.
            mudo.setSoTimeout(3000);
            // Points the app's gateway at this silent socket, so every send goes unanswered.
            System.setProperty("tudodmx.gateway.porta", String.valueOf(mudo.getLocalPort()));
            MainActivity m = iniciar(MainActivity.class).get();
            botao(m, R.id.divBotao, "Palco 1").performClick();
            slider(m, 9).setProgress(200);
            mudo.receive(new DatagramPacket(new byte[1000], 1000));
            Thread.sleep(1500);
        }
        // No live thread may still have UDPClient on its stack, which shows that the sends ended
        // without waiting for a reply.
        for (StackTraceElement[] pilha : Thread.getAllStackTraces().values()) {
            assertFalse(Arrays.toString(pilha).contains("sistema.UDPClient"));
        }
    }

    @Test
    public void enviarParaEVoltaSemGestoGravado() throws Exception {
        MainActivity m = iniciar(MainActivity.class).get();
        botao(m, R.id.divBotao, "Palco 2").performClick();
        Button enviar = m.findViewById(R.id.enviar);
        enviar.performClick();
        // The first click turns Enviar red, and in that state slider moves send nothing.
        assertEquals(Color.parseColor("#ff0000"), enviar.getCurrentTextColor());
        slider(m, 3).setProgress(30);
        semPacote();
        enviar.performClick();
        assertEquals(Color.parseColor("#008800"), enviar.getCurrentTextColor());
        // The second click turns it green and sends the whole fixture at once, starting at channel
        // 1 with 30 on channel 3.
        assertEquals("1,0,0,30,0,0,0,0,0,", pacote());
        // No gesture was recorded, so the playback Processo is not started.
        assertFalse(Automatico.processo.isRunning());
    }

    @Test
    public void campoCanalSemUmSoCanalEnviaOQuadroCompleto() throws Exception {
        Util.context = RuntimeEnvironment.getApplication();
        Util.setConfig("TudoDMX", ",,,,,,,,,,77");
        // "20,40" is not a single channel, so the frame is taken from the stored levels. Ten
        // commas put 77 on channel 10, which is then the only set channel.
        Util.setConfig("canalSelecionado", "20,40");
        MainActivity m = iniciar(MainActivity.class).get();
        assertEquals("20,40", canal(m));
        Button enviar = m.findViewById(R.id.enviar);
        enviar.performClick();
        enviar.performClick();
        assertEquals("10,77,", pacote());
    }

    @Test
    public void quadroCompletoVaiAteOUltimoCanal() throws Exception {
        MainActivity m = iniciar(MainActivity.class).get();
        MainActivity.valordmx[10] = 5;
        MainActivity.valordmx[12] = 40;
        m.montarEnviarUDP();
        // Unset master counts as 0 on the dimmer channels only, unset channels stay unset.
        assertEquals("10,5,,40,", pacote());
        MainActivity.valordmx[0] = 255;
        MainActivity.valordmx[9] = 90;
        MainActivity.valordmx[256] = 7;
        m.montarEnviarUDP();
        String quadro = pacote();
        assertTrue(quadro, quadro.startsWith("9,90,5,,40,"));
        assertTrue(quadro, quadro.endsWith(",7,"));
        // 1 start field, the channels 9 to 256 (248 of them), and the empty field after the last
        // comma, which split keeps because of its -1 limit, give 256 − 9 + 3 = 250 fields.
        assertEquals(256 - 9 + 3, quadro.split(",", -1).length);
    }

    /** Opens Cenas from MainActivity's menu, as the app does. */
    ActivityController<Cenas> abrirCenas(MainActivity m) {
        menu(m, R.id.cenas);
        ShadowActivity.IntentForResult pedido = shadowOf(m).getNextStartedActivityForResult();
        // Cenas is started for a result with request code 1, which is how its result is delivered
        // at the end of the test.
        assertEquals(1, pedido.requestCode);
        return Robolectric.buildActivity(Cenas.class, pedido.intent).setup();
    }

    static View linha(Cenas cenas, int posicao) {
        ListView lista = cenas.findViewById(R.id.list);
        // populateItems makes the ListView create its rows, so getChildAt can return them.
        shadowOf(lista).populateItems();
        return lista.getChildAt(posicao);
    }

    @Test
    public void cenasCriaSelecionaGuardaRenomeiaEApaga() throws Exception {
        MainActivity m = iniciar(MainActivity.class).get();
        botao(m, R.id.divBotao, "Palco 1").performClick();
        slider(m, 0).setProgress(255);
        pacote();
        m.tempoUDP = 0;
        slider(m, 9).setProgress(60);
        // With Master at 255 the level 60 goes out unchanged.
        assertEquals("9,60,0,0,0,0,0,0,0,", pacote());

        Cenas cenas = abrirCenas(m).get();
        cenas.findViewById(R.id.novaCena).performClick();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText nome = (EditText) ((android.widget.FrameLayout) dialogo.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        nome.setText("Abertura");
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted to the main looper, after which the first new scene closes Cenas.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cenas.isFinishing());
        // The scene stores unscaled levels: Master 255 at index 0 and 60 on channel 9.
        assertTrue(Util.getConfig("cenasDMX").startsWith("Abertura|255,,,,,,,,,60,0,"));

        m.tempoUDP = 0;
        slider(m, 9).setProgress(10);
        pacote();
        cenas = abrirCenas(m).get();
        assertEquals("Abertura", texto(linha(cenas, 0), R.id.nome));
        // A long press writes the current levels (10 on channel 9) into the existing scene
        // Abertura.
        linha(cenas, 0).findViewById(R.id.botaoCena).performLongClick();
        assertTrue(Util.getConfig("cenasDMX").startsWith("Abertura|255,,,,,,,,,10,0,"));

        cenas = abrirCenas(m).get();
        Button voltar = cenas.findViewById(R.id.voltar);
        voltar.performClick();
        // After Voltar turns red, saving a new scene keeps Cenas open and adds the scene as a
        // second row with a toast.
        assertEquals(Color.RED, ((ColorDrawable) voltar.getBackground()).getColor());
        cenas.findViewById(R.id.novaCena).performClick();
        dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((android.widget.FrameLayout) dialogo.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("Bis");
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cena Bis Salva", ShadowToast.getTextOfLatestToast());
        assertEquals("Bis", texto(((ListView) cenas.findViewById(R.id.list)).getChildAt(1), R.id.nome));
        linha(cenas, 0).findViewById(R.id.nome).performClick();
        View editar = ShadowDialog.getLatestDialog().findViewById(R.id.btSalvar).getRootView();
        ((EditText) editar.findViewById(R.id.nome)).setText("Final");
        editar.findViewById(R.id.btSalvar).performClick();
        assertTrue(Util.getConfig("cenasDMX").startsWith("Final|"));

        linha(cenas, 0).findViewById(R.id.botaoCena).performClick();
        assertEquals("9,10,0,0,0,0,0,0,0,", pacote());
        assertEquals("Final", m.toolbar.getSubtitle());
        assertEquals("Cena Final Selecionada", ShadowToast.getTextOfLatestToast());
        // Selecting a scene sends its levels and sets the subtitle but leaves Cenas open, and its
        // result reaches MainActivity only through receiveResult.
        assertFalse(cenas.isFinishing());
        shadowOf(m).receiveResult(new Intent(m, Cenas.class), Activity.RESULT_OK, shadowOf(cenas).getResultIntent());
        assertEquals("Final", ShadowToast.getTextOfLatestToast());

        linha(cenas, 0).findViewById(R.id.nome).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btDeletar).performClick();
        assertTrue(Util.getConfig("cenasDMX").startsWith("Bis|"));
        assertEquals("Bis", texto(linha(cenas, 0), R.id.nome));
    }

    @Test
    public void cenasSemNiveisNaoCriaCena() {
        Util.context = RuntimeEnvironment.getApplication();
        Util.setConfig("cenasDMX", "A|1,2ENTER");
        // Cenas is started by itself, so no levels come with it.
        Cenas cenas = Robolectric.buildActivity(Cenas.class).setup().get();
        cenas.findViewById(R.id.novaCena).performClick();
        assertEquals("Você não clicou em salvar cena", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        linha(cenas, 0).findViewById(R.id.botaoCena).performLongClick();
        assertEquals("Você não clicou em salvar cena", ShadowToast.getTextOfLatestToast());
        // Neither the new-scene button nor a long press changes the stored scenes, and each only
        // shows the toast.
        assertEquals("A|1,2ENTER", Util.getConfig("cenasDMX"));
    }
}
