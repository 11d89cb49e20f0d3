package br.com.valtelin.tudodmx;

import android.os.Looper;
import android.util.Log;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Steps through PosicaoXY.matriz on a worker thread, one point per interval, writing each point to
 * the DMX arrays and moving the on-screen marker.
 */
class Processo implements Runnable {

    private final AtomicBoolean running = new AtomicBoolean(false);

    private Thread worker;

    private volatile long interval = 1000;
    private int increment = 1;
    private int minimo = 0;
    private int maximo = 255;

    /**
     * running is set inside run, so isRunning stays false until the thread has actually begun.
     */
    public void start() {
        worker = new Thread(this);
        worker.start();
    }

    /**
     * This only clears the flag, so the loop ends after the current wait.
     */
    public void stop() {
        running.set(false);
    }

    public void interrupt() {
        running.set(false);
        worker.interrupt();
    }

    boolean isRunning() {
        return running.get();
    }

    public void setTempo(int valor) {
        Log.e("TESTE", "value " + valor);
        // Maps 0..255 linearly onto intervaloMinimo..1000 ms. Example: 128 gives 128 * 970 / 255 +
        // 30 = 516 ms.
        interval = valor * (1000 - intervaloMinimo) / 255 + intervaloMinimo;
        Log.e("TESTE", "interval " + interval);
    }

    long novoTime = 0;
    int intervaloMinimo = 30;

    @Override
    public void run() {
        Looper.prepare();
        running.set(true);

        // Starting at -1 makes the first step land on index 0.
        int i = -1;
        // If the first and last points differ by less than 10 on both axes, the gesture counts as
        // closed and replays from index 0. Otherwise the direction reverses at each end, sweeping
        // back and forth. Example: a first x of 100 and a last x of 105 count as closed.
        int tolerancia = 10;

        while (running.get()) {

            // se estiver no começo ou no fim da matriz, muda o sentido do andamento
            if ((increment + i) > PosicaoXY.matriz.size() - 1 || (increment + i) < 0) {

                // se comeco e fim juntos, apenas reinicia a matriz, se não vai IDA e VOLTA
                if ( Util.parseInt(PosicaoXY.matriz.get(0).get("x").toString()) + tolerancia > Util.parseInt(PosicaoXY.matriz.get(PosicaoXY.matriz.size()-1).get("x").toString()) &&
                        Util.parseInt(PosicaoXY.matriz.get(0).get("x").toString()) - tolerancia < Util.parseInt(PosicaoXY.matriz.get(PosicaoXY.matriz.size()-1).get("x").toString()) &&
                        Util.parseInt(PosicaoXY.matriz.get(0).get("y").toString()) + tolerancia > Util.parseInt(PosicaoXY.matriz.get(PosicaoXY.matriz.size()-1).get("y").toString()) &&
                        Util.parseInt(PosicaoXY.matriz.get(0).get("y").toString()) - tolerancia < Util.parseInt(PosicaoXY.matriz.get(PosicaoXY.matriz.size()-1).get("y").toString()))

                    i = -1;
                else
                    if (increment == 1)
                    increment = -1;
                else
                    increment = 1;
            }

            i = i + increment;

            // Pan and tilt of each selected group take the point, as a touch on the pad does.
            DMX.setXY(Util.parseInt(PosicaoXY.matriz.get(i).get("x").toString()), Util.parseInt(PosicaoXY.matriz.get(i).get("y").toString()), DMX.canalSelecionado);

            PosicaoXY.dv.setCirculo(Float.parseFloat(PosicaoXY.matriz.get(i).get("x").toString()), Float.parseFloat(PosicaoXY.matriz.get(i).get("y").toString()));

            try {
                // Waits in 30 ms slices until interval has passed since the last step. interval is
                // reread on each slice, so slider changes apply within one slice. novoTime starts
                // at 0, so the first step goes out at once.
                while (new Date().getTime() < novoTime + interval) {
                    Thread.sleep(intervaloMinimo);
                }
                novoTime = new Date().getTime();
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set on the thread.
                Thread.currentThread().interrupt();
                System.out.println("Thread was interrupted, Failed to complete operation");
            }
        }

        // The loop has ended: quitting first lets Looper.loop hand out what is queued and return,
        // so the thread ends.
        Looper.myLooper().quitSafely();
        Looper.loop();

    }

}
