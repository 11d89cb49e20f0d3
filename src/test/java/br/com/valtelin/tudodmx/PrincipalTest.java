package br.com.valtelin.tudodmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

public class PrincipalTest extends TesteDMX {

    @Test
    public void iniciaComFixturesPadraoBotoesECenas() {
        Principal p = iniciar(Principal.class).get();
        assertEquals("[Palco 1, Palco 2, Moving E, Moving D, Moving ED, Palco 1,2, Ligar, Desligar, Teto 1, Teto 2, Teto 3, Teto 4, Teto 5]",
                nomes(p.findViewById(R.id.fixture), R.id.nomeCanal).toString());
        assertEquals("[Nova]", nomes(p.findViewById(R.id.listaCenas), R.id.nome).toString());
        assertEquals(Util.getSSID(p), ((TextView) p.findViewById(R.id.ssid)).getText().toString());
    }

    @Test
    public void tocarFixtureMontaCanaisDaBiblioteca() {
        Principal p = iniciar(Principal.class).get();
        botao(p, R.id.fixture, "Palco 1").performClick();
        LinearLayout central = p.findViewById(R.id.divCentral);
        assertEquals(8, central.getChildCount());
        assertEquals("Dimmer", texto(central.getChildAt(0), R.id.nome));
        assertEquals("9", texto(central.getChildAt(0), R.id.nCanal));
        assertEquals("16", texto(central.getChildAt(7), R.id.nCanal));
        assertEquals(Color.YELLOW, ((TextView) botao(p, R.id.fixture, "Palco 1").findViewById(R.id.nomeCanal)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) botao(p, R.id.fixture, "Palco 2").findViewById(R.id.nomeCanal)).getCurrentTextColor());

        botao(p, R.id.fixture, "Moving ED").performClick();
        assertEquals(16, central.getChildCount());
        assertEquals("Pan", texto(central.getChildAt(0), R.id.nome));
        assertEquals("20", texto(central.getChildAt(0), R.id.nCanal));
    }

    @Test
    public void sliderEBotoesEnviamOsNiveis() throws Exception {
        Principal p = iniciar(Principal.class).get();
        botao(p, R.id.fixture, "Palco 1").performClick();
        slider(p, 10).setProgress(200);
        assertEquals("200", texto((ViewGroup) slider(p, 10).getParent().getParent(), R.id.nSinal));
        assertEquals(200, (int) DMX.valordmx[10]);
        assertEquals("9,0,200,0,0,0,0,0,0,", pacote());

        DMX.tempoUDP = 0;
        ((ViewGroup) slider(p, 10).getParent()).findViewById(R.id.bt_mais).performClick();
        assertEquals("9,0,201,0,0,0,0,0,0,", pacote());
        DMX.tempoUDP = 0;
        ((ViewGroup) slider(p, 9).getParent()).findViewById(R.id.bt_menos).performClick();
        assertEquals(0, (int) DMX.valordmx[9]);
        pacote();

        // Moving ED ("20,40") mirrors to the 40 group and sends a full frame from 9 to 55.
        botao(p, R.id.fixture, "Moving ED").performClick();
        DMX.tempoUDP = 0;
        slider(p, 27).setProgress(77);
        assertEquals(77, (int) DMX.valordmx[47]);
        String quadro = pacote();
        assertTrue(quadro, quadro.startsWith("9,0,201,"));
        String[] campos = quadro.split(",", -1);
        assertEquals("77", campos[27 - 9 + 1]);
        assertEquals("77", campos[47 - 9 + 1]);
        assertEquals("", campos[17 - 9 + 1]);
        assertEquals(55 - 9 + 3, campos.length);
    }

    @Test
    public void enviarLigaEDesligaOsPacotes() throws Exception {
        Util.context = RuntimeEnvironment.getApplication();
        Util.setConfig("valorDMX", ",,,,,,,,,7");
        Principal p = iniciar(Principal.class).get();
        Button enviar = p.findViewById(R.id.enviar);
        // With no fixture selected, green sends the held levels as a full frame.
        enviar.performClick();
        enviar.performClick();
        assertEquals("9,7,", pacote());
        botao(p, R.id.fixture, "Palco 1").performClick();
        enviar.performClick();
        assertEquals(Color.parseColor("#ff0000"), enviar.getCurrentTextColor());
        slider(p, 9).setProgress(50);
        semPacote();

        enviar.performClick();
        assertEquals(Color.parseColor("#008800"), enviar.getCurrentTextColor());
        assertEquals("9,50,0,0,0,0,0,0,0,", pacote());
    }

    private void responder(Principal p, String nome, int resposta) {
        botao(p, R.id.fixture, nome).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(resposta).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ligarDesligarPedemConfirmacaoETetoEnviaOIndice() throws Exception {
        Principal p = iniciar(Principal.class).get();
        responder(p, "Ligar", DialogInterface.BUTTON_POSITIVE);
        assertEquals("luz,ligar,", pacote());
        assertEquals("luz,ligar,", pacote());
        assertEquals("Ligando", ShadowToast.getTextOfLatestToast());

        responder(p, "Desligar", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Cancelado", ShadowToast.getTextOfLatestToast());
        semPacote();
        responder(p, "Desligar", DialogInterface.BUTTON_POSITIVE);
        assertEquals("luz,desligar,", pacote());
        assertEquals("luz,desligar,", pacote());
        assertEquals("Desligando", ShadowToast.getTextOfLatestToast());

        botao(p, R.id.fixture, "Teto 3").performClick();
        assertEquals("luz,2,", pacote());
    }

    @Test
    public void salvarESairGuardamEONovoInicioRestaura() throws Exception {
        ActivityController<Principal> c = iniciar(Principal.class);
        Principal p = c.get();
        botao(p, R.id.fixture, "Moving E").performClick();
        slider(p, 21).setProgress(99);
        p.findViewById(R.id.salvar).performClick();
        assertEquals("20", Util.getConfig("canalSelecionado"));
        assertTrue(Util.getConfig("valorDMX").contains(",99,"));
        ((LinearLayout) p.findViewById(R.id.listaCenas)).getChildAt(0).findViewById(R.id.botaoCena).performClick();
        c.pause().stop().destroy();
        assertTrue(Util.getConfig("cenasDMX").startsWith("Cena 1|"));

        DMX.valordmx = new Integer[513];
        DMX.cenas = null;
        p = iniciar(Principal.class).get();
        assertEquals("[Cena 1, Nova]", nomes(p.findViewById(R.id.listaCenas), R.id.nome).toString());
        assertEquals(99, slider(p, 21).getProgress());
        assertEquals(Color.YELLOW, ((TextView) botao(p, R.id.fixture, "Moving E").findViewById(R.id.nomeCanal)).getCurrentTextColor());
    }

    @Test
    public void menuPosicaoXYAvisaEFixtureEBibliotecaAbremAsTelas() {
        Principal p = iniciar(Principal.class).get();
        menu(p, R.id.posicaoXY);
        assertEquals("Função temporariamente desativada", ShadowToast.getTextOfLatestToast());
        menu(p, R.id.fixture);
        assertEquals(Fixture.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        menu(p, R.id.biblioteca);
        assertEquals(Biblioteca.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pacotesDeInicioEQuadroCompletoComLacunas() throws Exception {
        DMX.valordmx = new Integer[513];
        DMX.cenas = new ArrayList<>();
        DMX.valordmx[3] = 10;
        DMX.valordmx[5] = 20;
        DMX.valordmx[6] = 30;
        DMX.montarEnviarUDP();
        assertEquals("3,10,,20,30,", pacote());
        DMX.montarEnviarUDPTempo(5);
        assertEquals("5,20,30,", pacote());
        // Within 100 ms of the last send nothing goes out.
        assertEquals(false, DMX.montarEnviarUDPTempo(5));
        semPacote();
        DMX.valordmx = new Integer[513];
        DMX.montarEnviarUDP();
        assertEquals("513,", pacote());
    }
}
