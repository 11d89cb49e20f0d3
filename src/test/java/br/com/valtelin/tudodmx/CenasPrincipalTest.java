/*
 * Robolectric tests of the scene list on Principal, of the Util text format for scenes and levels,
 * and of the DMX scene methods. The first test goes through the whole scene lifecycle on screen,
 * then restarts the activity with the in-memory scenes cleared, so that they must come back from
 * storage. The other two call Util and DMX directly. Together they check the order of the list,
 * the marking of the selected scene, and the fact that the selected scene's array is the live
 * level array.
 */
package br.com.valtelin.tudodmx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class CenasPrincipalTest extends TesteDMX {

    static View cena(Principal p, String nome) {
        // Finds the row of listaCenas whose nome text equals nome, so the tests can reach rows by
        // name instead of by position.
        return item(p, R.id.listaCenas, R.id.nome, nome);
    }

    @Test
    public void novaSelecionarRenomearDeletarEReiniciar() throws Exception {
        ActivityController<Principal> c = iniciar(Principal.class);
        Principal p = c.get();
        botao(p, R.id.fixture, "Palco 1").performClick();
        slider(p, 9).setProgress(100);
        // Drains the packet sent by the slider move, so the next assertion sees only what the
        // scene click sends.
        pacote();

        // Tapping Nova creates Cena 1 and selects it, which turns its name yellow.
        cena(p, "Nova").findViewById(R.id.botaoCena).performClick();
        assertEquals(Color.YELLOW, ((TextView) cena(p, "Cena 1").findViewById(R.id.nome)).getCurrentTextColor());
        assertEquals("9,100,0,0,0,0,0,0,0,", pacote());
        cena(p, "Nova").findViewById(R.id.botaoCena).performClick();
        assertEquals("9,100,0,0,0,0,0,0,0,", pacote());
        // Clearing tempoUDP lifts the send throttle, so the next slider move goes out at once.
        DMX.tempoUDP = 0;
        // Cena 2 is selected at this point, so this move to 150 is stored in Cena 2's levels.
        slider(p, 9).setProgress(150);
        pacote();

        // Cena 1 comes back live: the slider moves, and one full frame goes out.
        cena(p, "Cena 1").findViewById(R.id.botaoCena).performClick();
        assertEquals(100, slider(p, 9).getProgress());
        assertEquals("9,100,0,0,0,0,0,0,0,", pacote());
        semPacote();
        assertEquals(Color.WHITE, ((TextView) cena(p, "Cena 2").findViewById(R.id.nome)).getCurrentTextColor());

        cena(p, "Cena 2").findViewById(R.id.nome).performClick();
        View dialogo = ShadowDialog.getLatestDialog().findViewById(R.id.btSalvar).getRootView();
        ((EditText) dialogo.findViewById(R.id.nome)).setText("Final");
        dialogo.findViewById(R.id.btSalvar).performClick();
        cena(p, "Cena 1").findViewById(R.id.nome).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btCancelar).performClick();
        // Cancelar leaves Cena 1 unchanged, and Nova stays at the end of the list after the
        // rename.
        assertEquals("[Cena 1, Final, Nova]", nomes(p.findViewById(R.id.listaCenas), R.id.nome).toString());
        cena(p, "Cena 1").findViewById(R.id.nome).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btDeletar).performClick();
        assertEquals("[Final, Nova]", nomes(p.findViewById(R.id.listaCenas), R.id.nome).toString());
        // The selected scene is gone, so none is marked.
        assertEquals(Color.WHITE, ((TextView) cena(p, "Final").findViewById(R.id.nome)).getCurrentTextColor());
        // Once Cena 1 is deleted, Final moves up to position 0 and its index text shows "0".
        assertEquals("0", texto(cena(p, "Final"), R.id.index));

        cena(p, "Final").findViewById(R.id.botaoCena).performClick();
        // Final brings back 150, the level set while it was the selected scene.
        assertEquals(150, slider(p, 9).getProgress());
        c.pause().stop().destroy();
        // Clearing the in-memory scenes and the selection means the next start can only get them
        // back from storage, so the assertions below show that both the scenes and the selection
        // persist.
        DMX.cenas = null;
        DMX.indexCenaSelecionada = -1;
        p = iniciar(Principal.class).get();
        assertEquals("[Final, Nova]", nomes(p.findViewById(R.id.listaCenas), R.id.nome).toString());
        assertEquals(Color.YELLOW, ((TextView) cena(p, "Final").findViewById(R.id.nome)).getCurrentTextColor());
        assertEquals(0, DMX.indexCenaSelecionada);
    }

    @Test
    public void textoDasCenasEDosNiveisIdaEVolta() {
        // Index 0 is left null, so the text starts with an empty field. Levels 10 and 255 sit at
        // indexes 1 and 3, with an empty field for index 2.
        Integer[] valores = new Integer[513];
        valores[1] = 10;
        valores[3] = 255;
        String texto = Util.dmxToString(valores);
        assertTrue(texto.startsWith(",10,,255,"));
        assertArrayEquals(valores, Util.stringToDmx(texto));
        // Empty text gives 513 null levels, and a null array gives empty text.
        assertArrayEquals(new Integer[513], Util.stringToDmx(""));
        assertEquals("", Util.dmxToString(null));

        ArrayList<HashMap<String, Object>> cenas = new ArrayList<>();
        cenas.add(Util.stringToCena("A|" + texto));
        cenas.add(Util.stringToCena("B|,,7"));
        // Scenes are separated by "ENTER". The trailing "lixo" has no "|", so it yields an empty
        // map, and the list still holds only the two real scenes.
        ArrayList<HashMap<String, Object>> lidas = Util.stringToCenas(Util.cenasToString(cenas) + "lixoENTER");
        assertEquals(2, lidas.size());
        assertEquals("A", lidas.get(0).get("nome"));
        assertArrayEquals(valores, (Integer[]) lidas.get(0).get("valordmx"));
        assertEquals(7, (int) ((Integer[]) lidas.get(1).get("valordmx"))[2]);
        // "B|,,7" sets only index 2, so index 0 stays null.
        assertNull(((Integer[]) lidas.get(1).get("valordmx"))[0]);
        assertTrue(Util.stringToCena("sem barra").isEmpty());
    }

    @Test
    public void deletarForaDaListaESelecionarTornaOArrayVivo() throws Exception {
        DMX.cenas = Util.stringToCenas("A|,1,2ENTERB|,3,4ENTER");
        // Deleting at 5 or -1 is outside the two scenes and removes nothing.
        DMX.deletarCena(5);
        DMX.deletarCena(-1);
        assertEquals(2, DMX.getNCenas());
        DMX.selecionarCena(1);
        // After selection, DMX.valordmx is the very array stored in the scene, not a copy, so a
        // write to one shows in the other, as the next lines check.
        assertSame(DMX.cenas.get(1).get("valordmx"), DMX.valordmx);
        // The packet starts at channel 1 and then carries the levels 3 and 4 of scene B.
        assertEquals("1,3,4,", pacote());
        DMX.valordmx[2] = 9;
        assertEquals(9, (int) ((Integer[]) DMX.cenas.get(1).get("valordmx"))[2]);
        // Deleting the scene above the selected one moves the selected index down from 1 to 0, so
        // it still points at B.
        DMX.deletarCena(0);
        assertEquals("B", DMX.cenas.get(0).get("nome"));
        assertEquals(0, DMX.indexCenaSelecionada);
    }
}
