package br.com.valtelin.tudodmx;

/**
 * Plays back the gesture recorded in PosicaoXY.matriz through a Processo. Each start begins a new
 * Processo, so the caller sets its tempo again afterwards.
 */
class Automatico {

    static Processo processo = new Processo();

    /**
     * Stops any playback, then plays the recorded gesture; with no gesture recorded it only stops.
     */
    static void start() {
        stop();
        if (PosicaoXY.matriz != null && PosicaoXY.matriz.size() > 0) {
            processo = new Processo();
            processo.start();
        }
    }

    static void stop() {
        processo.stop();
    }
}
