/*
 * Robolectric tests of the PosicaoXY pad, opened over a moving head chosen on Principal. Touches
 * are placed from pan and tilt values, and the packets sent are read from the gateway. They check
 * that drawing moves the fixture at once, that the recorded gesture is played back, how a closed
 * or open gesture repeats, and how the pad's and MainActivity's sliders set the playback step.
 * Playback timing is checked through the packets that arrive on the gateway queue, and the step
 * length is read by reflection from Processo.
 */
package br.com.valtelin.tudodmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PosicaoXYTest extends TesteDMX {

    PosicaoXY.DrawingView pad;

    /** Principal with fixture nome selected, then the pad opened over it. */
    PosicaoXY abrir(String nome) {
        ActivityController<Principal> principal = iniciar(Principal.class);
        botao(principal.get(), R.id.fixture, nome).performClick();
        principal.pause();
        PosicaoXY posicao = Robolectric.buildActivity(PosicaoXY.class, new Intent(principal.get(), PosicaoXY.class)).setup().get();
        // Keeps the pad's drawing view, created by the activity, so tocar can place touches inside
        // its bounds.
        pad = PosicaoXY.dv;
        return posicao;
    }

    /** Touches the pad where pan and tilt give x and y; tempoUDP is cleared so each one is sent. */
    void tocar(int acao, int pan, int tilt) {
        DMX.tempoUDP = 0;
        // Maps 0–255 onto the pad's span, rounding up. If the span were 510 pixels, pan 50 would
        // give 100 pixels after xInicial.
        float x = pad.xInicial + (float) Math.ceil(pan * (pad.xFinal - pad.xInicial) / 255.0);
        float y = pad.yInicial + (float) Math.ceil(tilt * (pad.yFinal - pad.yInicial) / 255.0);
        // A single event with both times 0 is enough, because the pad reads only the action and
        // the position.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, acao, x, y, 0));
    }

    /**
     * The nine points of the playback from inicio on. A step right after a send falls within the
     * 100 ms throttle and may be lost, so the first points are left out.
     */
    List<String> reproduzidos(String inicio) throws InterruptedException {
        List<String> pontos = recebidos(2);
        // If inicio never arrives, indexOf gives -1 and subList throws, which fails the test.
        return pontos.subList(pontos.indexOf(inicio), pontos.indexOf(inicio) + 9);
    }

    /** Pan and tilt of the packets that arrive within segundos. */
    List<String> recebidos(double segundos) throws InterruptedException {
        List<String> pontos = new ArrayList<>();
        long fim = System.currentTimeMillis() + (long) (segundos * 1000);
        String pacote;
        // The wait shrinks as time passes, and once it reaches zero, poll returns null unless a
        // packet is already waiting, which ends the loop.
        while ((pacote = gateway.recebidos.poll(fim - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            String[] campos = pacote.split(",");
            // Fields 1 and 2 are the first two levels after the start channel, which are pan and
            // tilt here.
            pontos.add(campos[1] + "/" + campos[2]);
        }
        return pontos;
    }

    @Test
    public void desenharMoveOMovingERepeteOGesto() throws Exception {
        PosicaoXY posicao = abrir("Moving E");
        // Slider value 26 gives the 128 ms step named below.
        posicao.seekBar.setProgress(26);
        tocar(MotionEvent.ACTION_DOWN, 0, 50);
        assertEquals("20,0,50,", pacote());
        for (int pan = 20; pan <= 120; pan += 20) {
            tocar(MotionEvent.ACTION_MOVE, pan, 50);
            assertEquals("20," + pan + ",50,", pacote());
        }
        assertEquals(120, (int) DMX.getXY("20").get("pan"));
        assertEquals(50, (int) DMX.getXY("20").get("tilt"));
        tocar(MotionEvent.ACTION_UP, 120, 50);
        assertEquals("20,120,50,", pacote());

        // Played back in order at 128 ms a step, then swept back.
        assertEquals("[40/50, 60/50, 80/50, 100/50, 120/50, 120/50, 120/50, 100/50, 80/50]", reproduzidos("40/50").toString());

        tocar(MotionEvent.ACTION_DOWN, 255, 255);
        recebidos(0.5);
        semPacote();
        // A new touch ends the playback: once half a second of packets is drained, no more arrive,
        // and tilt has followed the touch to 255.
        assertEquals(255, (int) DMX.getXY("20").get("tilt"));
    }

    @Test
    public void movingEDMoveOsDoisGrupos() throws Exception {
        abrir("Moving ED");
        tocar(MotionEvent.ACTION_DOWN, 255, 0);
        String[] quadro = pacote().split(",", -1);
        assertEquals("20", quadro[0]);
        assertEquals("255", quadro[1]);
        assertEquals("0", quadro[2]);
        // Moving ED starts at 20, so channel 40 is at index 40 − 20 + 1 = 21, and its pan and tilt
        // match the first group.
        assertEquals("255", quadro[40 - 20 + 1]);
        assertEquals("0", quadro[41 - 20 + 1]);
    }

    @Test
    public void gestoFechadoRecomecaEAbertoVaiEVolta() throws Exception {
        abrir("Moving E");
        PosicaoXY.matriz = new ArrayList<>();
        int[][] pontos = {{0, 0}, {40, 0}, {80, 0}, {80, 40}, {80, 80}, {40, 40}, {5, 5}};
        for (int[] p : pontos) {
            PosicaoXY.matriz.add(new HashMap<String, Integer>() {{ put("x", p[0]); put("y", p[1]); }});
        }
        Automatico.start();
        Automatico.processo.setTempo(26);
        // With the last point at 5/5, the gesture starts again from 0/0.
        assertEquals("[80/0, 80/40, 80/80, 40/40, 5/5, 0/0, 40/0, 80/0, 80/40]", reproduzidos("80/0").toString());
        Automatico.stop();
        recebidos(0.3);
        // Reads the worker thread of the stopped Processo, and the join below checks that stop
        // ends it.
        Thread worker = (Thread) campo(Automatico.processo, "worker");
        worker.join(1000);
        assertFalse(worker.isAlive());

        PosicaoXY.matriz.get(6).put("x", 11);
        Automatico.start();
        Automatico.processo.setTempo(26);
        // With the last point moved to 11/5, playback turns back through the points instead of
        // starting again.
        assertEquals("[80/0, 80/40, 80/80, 40/40, 11/5, 40/40, 80/80, 80/40, 80/0]", reproduzidos("80/0").toString());
    }

    @Test
    public void enviarVerdeDoMainActivityRetomaNoPassoDaVelocidade() throws Exception {
        abrir("Moving E");
        PosicaoXY.matriz = new ArrayList<>();
        PosicaoXY.matriz.add(new HashMap<String, Integer>() {{ put("x", 0); put("y", 0); }});
        MainActivity m = iniciar(MainActivity.class).get();
        botao(m, R.id.divBotao, "Moving E").performClick();
        // A value of 128 on MainActivity's slider 266 gives the same 516 ms step as the pad's
        // slider at 128.
        slider(m, 266).setProgress(128);
        m.findViewById(R.id.enviar).performClick();
        m.tempoUDP = 0;
        m.findViewById(R.id.enviar).performClick();
        assertEquals(516, intervalo(Automatico.processo));
    }

    static Object campo(Processo processo, String nome) throws Exception {
        // The field is read by its name, so renaming it in Processo breaks these tests.
        java.lang.reflect.Field campo = Processo.class.getDeclaredField(nome);
        campo.setAccessible(true);
        return campo.get(processo);
    }

    static long intervalo(Processo processo) throws Exception {
        // The cast to long requires the field to be a long.
        return (long) campo(processo, "interval");
    }

    @Test
    public void sliderDoPadDaOTempoDe30A1000ms() throws Exception {
        PosicaoXY posicao = abrir("Moving E");
        posicao.seekBar.setProgress(128);
        // 128 × 970 / 255 ≈ 486.9 and 30 + 486 = 516; the three values checked here lie on a line
        // from 30 to 1000 ms.
        assertEquals(516, intervalo(Automatico.processo));
        posicao.seekBar.setProgress(0);
        assertEquals(30, intervalo(Automatico.processo));
        posicao.seekBar.setProgress(255);
        assertEquals(1000, intervalo(Automatico.processo));
    }
}
