package br.com.valtelin.tudodmx;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.GatewayDMX;
import stubs.PainelDMX;

/** Starts the gateway and panel stand-ins on free ports and points the app at them. */
@RunWith(RobolectricTestRunner.class)
public abstract class TesteDMX {

    GatewayDMX gateway;
    PainelDMX painel;

    @Before
    public void iniciarStandIns() throws Exception {
        gateway = new GatewayDMX(0).iniciar();
        painel = new PainelDMX(0).iniciar();
        System.setProperty("tudodmx.gateway.porta", String.valueOf(gateway.getPorta()));
        System.setProperty("tudodmx.painel", "http://127.0.0.1:" + painel.getPorta() + "/dmx.controller.php");
        // DMX and MainActivity keep their state in statics, which outlive a test.
        DMX.bEnviar = true;
        DMX.tempoUDP = 0;
        DMX.indexCenaSelecionada = -1;
        MainActivity.valordmx = new Integer[513];
        MainActivity.valordmxEnviar = new Integer[513];
        PosicaoXY.matriz = null;
    }

    @After
    public void pararStandIns() {
        Automatico.stop();
        gateway.parar();
        painel.parar();
    }

    /** The launcher entry of the manifest whose activity is classe, started and resumed. */
    <T extends Activity> ActivityController<T> iniciar(Class<T> classe) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), classe);
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        return Robolectric.buildActivity(classe, intent).setup();
    }

    String pacote() throws InterruptedException {
        String pacote = gateway.recebidos.poll(3, TimeUnit.SECONDS);
        assertNotNull("no packet reached the gateway", pacote);
        return pacote;
    }

    void semPacote() throws InterruptedException {
        assertNull(gateway.recebidos.poll(400, TimeUnit.MILLISECONDS));
    }

    /** Runs the main looper until condicao holds, for the answers of the panel. */
    void esperar(BooleanSupplier condicao) throws InterruptedException {
        for (int i = 0; i < 500 && !condicao.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void menu(Activity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The slider of the row whose nCanal is canal. */
    static SeekBar slider(Activity activity, int canal) {
        ViewGroup central = activity.findViewById(R.id.divCentral);
        for (int i = 0; i < central.getChildCount(); i++) {
            View linha = central.getChildAt(i);
            if (((TextView) linha.findViewById(R.id.nCanal)).getText().toString().equals(String.valueOf(canal))) {
                return linha.findViewById(R.id.slideBar);
            }
        }
        throw new AssertionError("no row for channel " + canal);
    }

    /** The texts of the view idTexto in each child of lista, in order. */
    static List<String> nomes(ViewGroup lista, int idTexto) {
        List<String> nomes = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++) {
            nomes.add(texto(lista.getChildAt(i), idTexto));
        }
        return nomes;
    }

    /** The child of the layout lista whose view idTexto reads nome. */
    static View item(Activity activity, int lista, int idTexto, String nome) {
        ViewGroup itens = activity.findViewById(lista);
        return itens.getChildAt(nomes(itens, idTexto).indexOf(nome));
    }

    /** The btCanal of the fixture button named nome, inside the layout lista. */
    static View botao(Activity activity, int lista, String nome) {
        return item(activity, lista, R.id.nomeCanal, nome).findViewById(R.id.btCanal);
    }

    static String texto(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
