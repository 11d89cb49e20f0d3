/*
 * Robolectric tests of the Fixture and Biblioteca editors, each opened from Principal's menu the
 * way the app opens it. Edits on the rows change DMX.fixture or DMX.bibliotecas. Closing the
 * editor writes them to the config, and resuming Principal rebuilds its fixture buttons and
 * channel controls from them. The third test calls the load methods directly to check how stored
 * text of each shape is read back. An edit is committed by an Enter key-up (digitar), by typed key
 * events (teclar), or simply by leaving the screen.
 */
package br.com.valtelin.tudodmx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;

public class EditoresTest extends TesteDMX {

    /** Types texto into the field of the row and releases Enter there. */
    static void digitar(View linha, String tag, String texto) {
        // The row tells its fields apart by view tag, not by id.
        EditText campo = linha.findViewWithTag(tag);
        campo.setText(texto);
        // setText alone sends no key event, so the Enter key-up is what makes the editor commit
        // the field.
        campo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** Types texto key by key into the field of the row, as a hardware keyboard does. */
    static void teclar(View linha, String tag, String texto) {
        EditText campo = linha.findViewWithTag(tag);
        // getEvents turns each character into the key-down and key-up events that a hardware
        // keyboard would send.
        for (KeyEvent tecla : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(texto.toCharArray())) {
            campo.dispatchKeyEvent(tecla);
        }
    }

    static String campo(View linha, String tag) {
        return ((TextView) linha.findViewWithTag(tag)).getText().toString();
    }

    /** Opens the screen from Principal's menu item, as Principal pauses. */
    static <T extends Activity> ActivityController<T> abrir(ActivityController<Principal> principal, int item, Class<T> classe) {
        // menu selects the item on Principal, and the activity it starts is read back below.
        menu(principal.get(), item);
        // Pausing Principal first matches the real order, in which the caller pauses before the
        // new screen starts.
        principal.pause();
        // setup runs create, start and resume on the started activity, using the intent that
        // Principal sent.
        return Robolectric.buildActivity(classe, shadowOf(principal.get()).getNextStartedActivity()).setup();
    }

    @Test
    public void editorDeFixturesMudaOsBotoesDoPrincipal() {
        ActivityController<Principal> principal = iniciar(Principal.class);
        ActivityController<Fixture> tela = abrir(principal, R.id.fixture, Fixture.class);
        LinearLayout lista = tela.get().findViewById(R.id.listFixture);
        // Six fixture rows followed by the add button make seven children.
        assertEquals(7, lista.getChildCount());
        assertEquals("20,40", campo(lista.getChildAt(4), "canalInicial"));

        digitar(lista.getChildAt(0), "nome", "Palco A");
        assertEquals("Palco A", DMX.fixture.get(0).get("nome"));
        // After row 5 is deleted the add button moves to index 5, and clicking it adds a new row
        // there, so the count is back to seven.
        lista.getChildAt(5).findViewWithTag("excluir").performClick();
        ((Button) lista.getChildAt(5)).performClick();
        assertEquals(7, lista.getChildCount());
        teclar(lista.getChildAt(5), "canalInicial", "60");
        assertEquals("60", DMX.fixture.get(5).get("canalInicial"));
        // A soft keyboard sends no key events: leaving the screen keeps its text too.
        ((EditText) lista.getChildAt(5).findViewWithTag("nome")).setText("Moving X");
        ((EditText) lista.getChildAt(5).findViewWithTag("fixture")).setText("1");
        // Destroying the editor without any Enter shows that the text typed in the last fields is
        // saved anyway.
        tela.pause().stop().destroy();
        assertEquals(Util.arrayListToString(DMX.fixture), Util.getConfig("fixtures"));

        principal.resume();
        Principal p = principal.get();
        // The six edited fixtures come first, followed by the other buttons of Principal's list.
        assertEquals("[Palco A, Palco 2, Moving E, Moving D, Moving ED, Moving X, Ligar, Desligar, Teto 1, Teto 2, Teto 3, Teto 4, Teto 5]",
                nomes(p.findViewById(R.id.fixture), R.id.nomeCanal).toString());
        botao(p, R.id.fixture, "Moving X").performClick();
        LinearLayout central = p.findViewById(R.id.divCentral);
        // Fixture "1" with start channel 60 gives sixteen controls, the first being Pan on channel
        // 60.
        assertEquals(16, central.getChildCount());
        assertEquals("Pan", texto(central.getChildAt(0), R.id.nome));
        assertEquals("60", texto(central.getChildAt(0), R.id.nCanal));
    }

    @Test
    public void editorDeBibliotecasMudaOsCanaisDoPrincipal() {
        ActivityController<Principal> principal = iniciar(Principal.class);
        ActivityController<Biblioteca> tela = abrir(principal, R.id.biblioteca, Biblioteca.class);
        LinearLayout lista = tela.get().findViewById(R.id.listFixture);
        LinearLayout canais = tela.get().findViewById(R.id.listCanais);
        // Four libraries followed by the add button make five children.
        assertEquals(5, lista.getChildCount());
        assertEquals("Moving Head Sharpy Version DC06", campo(lista.getChildAt(2), "nome"));
        assertEquals("17", campo(lista.getChildAt(2), "ch"));

        lista.getChildAt(0).findViewWithTag("editarCanais").performClick();
        // Library 0 has eight channel rows followed by the add button.
        assertEquals(9, canais.getChildCount());
        assertEquals("Vermelho", campo(canais.getChildAt(1), "nome"));
        digitar(canais.getChildAt(1), "nome", "Red");
        canais.getChildAt(7).findViewWithTag("excluir").performClick();
        // The library's "ch" field follows its channel count: 8 minus the deleted row gives 7, and
        // adding a row brings it back to 8.
        assertEquals("7", campo(lista.getChildAt(0), "ch"));
        ((Button) canais.getChildAt(7)).performClick();
        assertEquals("8", campo(lista.getChildAt(0), "ch"));
        teclar(canais.getChildAt(7), "ch", "8");

        ((Button) lista.getChildAt(4)).performClick();
        // A new library starts with no channels, so its "ch" is "0".
        assertEquals("0", campo(lista.getChildAt(4), "ch"));
        teclar(lista.getChildAt(4), "nome", "Laser");
        // Deleting library 3 moves Laser up to index 3 and clears the channel list, which showed
        // the channels of the library that was open.
        lista.getChildAt(3).findViewWithTag("excluir").performClick();
        assertEquals("Laser", campo(lista.getChildAt(3), "nome"));
        assertEquals(0, canais.getChildCount());
        lista.getChildAt(0).findViewWithTag("editarCanais").performClick();
        ((EditText) canais.getChildAt(7).findViewWithTag("nome")).setText("UV");
        tela.pause().stop().destroy();
        assertEquals(Util.arrayListToString(DMX.bibliotecas), Util.getConfig("bibliotecas"));

        principal.resume();
        Principal p = principal.get();
        botao(p, R.id.fixture, "Palco 1").performClick();
        LinearLayout central = p.findViewById(R.id.divCentral);
        // Palco 1 uses library 0 and starts at channel 9, so its eight channels run from 9 to 16,
        // and row 7 (UV) is on 9 + 7 = 16.
        assertEquals(8, central.getChildCount());
        assertEquals("Red", texto(central.getChildAt(1), R.id.nome));
        assertEquals("UV", texto(central.getChildAt(7), R.id.nome));
        assertEquals("16", texto(central.getChildAt(7), R.id.nCanal));
        assertEquals("Laser", DMX.bibliotecas.get(3).get("nome"));
    }

    @Test
    public void textoDasBibliotecasIdaEVoltaERegrasDeTamanho() {
        Util.context = RuntimeEnvironment.getApplication();
        // Loads the built-in libraries straight into DMX.bibliotecas, without reading the stored
        // config.
        DMX.carregarBibliotecaDESATIVADO();
        DMX.bibliotecas.add(new HashMap<String, Object>() {{
            put("nome", "Vazia");
            put("canaisFixture", new ArrayList<HashMap<String, Object>>());
        }});
        String texto = Util.arrayListToString(DMX.bibliotecas);
        Object lidas = Util.stringToArrayList(texto);
        // The text format must round-trip, including a library whose channel list is empty.
        assertEquals(DMX.bibliotecas, lidas);
        assertEquals(texto, Util.arrayListToString(lidas));

        Util.setConfig("bibliotecas", texto);
        DMX.carregarBiblioteca();
        assertEquals(5, DMX.bibliotecas.size());
        Util.setConfig("bibliotecas", "[]");
        DMX.carregarBiblioteca();
        // "[]" brings back the four built-in libraries, while "[{}] " keeps its one empty entry as
        // zero libraries.
        assertEquals(4, DMX.bibliotecas.size());
        Util.setConfig("bibliotecas", "[{}] ");
        DMX.carregarBiblioteca();
        assertEquals(0, DMX.bibliotecas.size());

        Util.setConfig("fixtures", "");
        DMX.carregaFixtures();
        // Empty text gives the six built-in fixtures, a one-entry list gives exactly that entry,
        // and text that is not a list ("12345") gives none.
        assertEquals(6, DMX.fixture.size());
        Util.setConfig("fixtures", "[{\"nome\":\"Só\",\"canalInicial\":\"1\",\"fixture\":\"0\"}]");
        DMX.carregaFixtures();
        assertEquals(1, DMX.fixture.size());
        assertEquals("Só", DMX.fixture.get(0).get("nome"));
        Util.setConfig("fixtures", "12345");
        DMX.carregaFixtures();
        assertEquals(0, DMX.fixture.size());
    }
}
