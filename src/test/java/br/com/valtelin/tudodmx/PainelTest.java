/*
 * Tests of the setDMX and getDMX menu items, which send three files (valorDMX, cenasDMX and
 * fixtures) to the panel and fetch them back. The painel held by the base class records each
 * upload under its key and serves stored values when they are fetched. Each transfer shows one
 * toast per file, and a fetch counts the files it finishes in contGetDMX, which the tests wait on.
 * Fixture names containing a slash and quotes must come back exactly as they were sent.
 */
package br.com.valtelin.tudodmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

public class PainelTest extends TesteDMX {

    /**
     * Prefix of every key the panel stores, followed by the file name.
     */
    static final String CONTA = "YOUR_ACCOUNT_ID/";

    @Test
    public void setDMXEnviaOsTresArquivosAoPainel() throws Exception {
        Principal p = iniciar(Principal.class).get();
        botao(p, R.id.fixture, "Palco 2").performClick();
        slider(p, 2).setProgress(42);
        DMX.fixture.get(0).put("nome", "Par E/D");
        DMX.fixture.get(1).put("nome", "Par \"A\"");
        menu(p, R.id.setDMX);
        // One toast per file, so three mark the end of the upload.
        esperar(() -> ShadowToast.shownToastCount() == 3);
        assertEquals(3, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Arquivo "));
        assertEquals(Util.dmxToString(DMX.valordmx), painel.valores.get(CONTA + "valorDMX"));
        assertTrue(painel.valores.get(CONTA + "valorDMX").startsWith(",0,42,0,"));
        // No scenes exist in this test, so the cenasDMX file is empty.
        assertEquals("", painel.valores.get(CONTA + "cenasDMX"));
        assertTrue(painel.valores.get(CONTA + "fixtures").contains("\"nome\":\"Moving ED\""));

        // Downloaded back, the names are as they went.
        DMX.fixture.get(0).put("nome", "Outro");
        menu(p, R.id.getDMX);
        esperar(() -> p.contGetDMX == 3);
        assertEquals("[Par E/D, Par \"A\"]", nomes(p.findViewById(R.id.fixture), R.id.nomeCanal).subList(0, 2).toString());
    }

    @Test
    public void getDMXGuardaOsArquivosERefazATela() throws Exception {
        String fixtures = "[{\"nome\":\"Moving X\",\"canalInicial\":\"60\",\"fixture\":\"1\"}]";
        painel.valores.put(CONTA + "fixtures", fixtures);
        painel.valores.put(CONTA + "cenasDMX", "Show|,,5ENTER");
        painel.valores.put(CONTA + "valorDMX", ",,,3");
        Principal p = iniciar(Principal.class).get();
        menu(p, R.id.getDMX);
        esperar(() -> p.contGetDMX == 3);
        // Each file fetched is stored in the config unchanged, and the screen is rebuilt from it.
        assertEquals(fixtures, Util.getConfig("fixtures"));
        assertEquals("Show|,,5ENTER", Util.getConfig("cenasDMX"));
        assertEquals(",,,3", Util.getConfig("valorDMX"));
        assertEquals("[Moving X, Ligar, Desligar, Teto 1, Teto 2, Teto 3, Teto 4, Teto 5]",
                nomes(p.findViewById(R.id.fixture), R.id.nomeCanal).toString());
        assertEquals("[Show, Nova]", nomes(p.findViewById(R.id.listaCenas), R.id.nome).toString());
        // ",,,3" sets only channel 3.
        assertEquals(3, (int) DMX.valordmx[3]);

        botao(p, R.id.fixture, "Moving X").performClick();
        assertEquals("60", texto(((LinearLayout) p.findViewById(R.id.divCentral)).getChildAt(0), R.id.nCanal));
    }

    @Test
    public void painelForaDoArMostraOStatusCode() throws Exception {
        // Port 0 gets a free port, which is closed at once, so nothing listens on it when the app
        // connects.
        ServerSocket livre = new ServerSocket(0);
        System.setProperty("tudodmx.painel", "http://127.0.0.1:" + livre.getLocalPort() + "/");
        livre.close();
        Principal p = iniciar(Principal.class).get();
        menu(p, R.id.getDMX);
        esperar(() -> ShadowToast.shownToastCount() == 3);
        assertEquals(3, ShadowToast.shownToastCount());
        // Each of the three files fails and shows a toast that starts with "statusCode ".
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("statusCode "));
    }
}
