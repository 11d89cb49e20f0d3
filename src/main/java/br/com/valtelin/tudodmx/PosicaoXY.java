/*
 * Shows a square touch pad whose touch position is turned into pan and tilt values from 0 to 255
 * and sent through DMX.setXY for DMX.canalSelecionado. Each point of a stroke is also appended to
 * the static matriz. When the finger lifts with more than five points recorded, Automatico is
 * started, and Processo then walks matriz and moves the circle through the static dv. The seek bar
 * sets Automatico's step interval. On opening, the channel's stored position places the circle,
 * and pausing saves the DMX values.
 */
package br.com.valtelin.tudodmx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class PosicaoXY extends AppCompatActivity {


    /**
     * Static so the playback thread in Processo can call setCirculo on the visible view.
     */
    public static DrawingView dv;
    boolean automatico = true;
    SeekBar seekBar;
    private Paint mPaint;

    /**
     * Points of the latest stroke as maps with keys "x" and "y" in 0..255; Processo reads it by
     * index, so it must hold at least one entry before playback starts.
     */
    public static ArrayList<HashMap<String, Integer>> matriz;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        dv = new DrawingView(this);
        setContentView(dv);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.GREEN);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(6);

        seekBar = new SeekBar(this);
        // Same 0..255 range that Processo.setTempo maps to an interval: 255 gives 1000 ms, 0 gives
        // 30 ms, and 128 gives 128*970/255+30 = 516 ms.
        seekBar.setMax(255);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Raw pixels, not density-scaled.
        lp.height = 30;

        // Starts at the slowest playback step, 1000 ms.
        seekBar.setProgress(255);

        // Laid over the drawing view rather than beside it, so the bar covers the top of the pad.
        addContentView(seekBar, lp); // add to activity

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (automatico)
                    Automatico.processo.setTempo(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (automatico)
                    Automatico.processo.setTempo(seekBar.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (automatico)
                    Automatico.processo.setTempo(seekBar.getProgress());
            }
        });

        // Absent keys come back as null, hence the check before placing the circle.
        HashMap<String, Integer> posicao = DMX.getXY(DMX.canalSelecionado);


        if (posicao.get("pan") != null && posicao.get("tilt") != null) {
            dv.setCirculo(posicao.get("pan"), posicao.get("tilt"));
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Persists the values set while dragging or during playback.
        DMX.salvarValorDMX();
    }

    public class DrawingView extends View {

        /**
         * These defaults are replaced in the constructor.
         */
        int margem = 0;
        int xInicial = 20, xFinal = 680, yInicial = 20, yFinal = 680;

        public int width;
        public int height;
        Context context;
        private Bitmap mBitmap;
        private Canvas mCanvas;
        private Path mPath;
        private Paint mBitmapPaint;
        private Paint circlePaint;
        private Path circlePath;

        public DrawingView(Context c) {
            super(c);
            context = c;

            mPath = new Path();

            mBitmapPaint = new Paint(Paint.DITHER_FLAG);

            circlePaint = new Paint();
            circlePath = new Path();
            circlePaint.setAntiAlias(true);
            circlePaint.setColor(Color.BLUE);
            circlePaint.setStyle(Paint.Style.STROKE);
            circlePaint.setStrokeJoin(Paint.Join.MITER);
            circlePaint.setStrokeWidth(4f);

            // calculate for margem fix size
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int heightDisplay = metrics.heightPixels;
            margem = 30;
            xInicial = yInicial = margem;
            // The pad is square and sized only from the display height; with a height of 720, both
            // axes run from 30 to 660.
            xFinal = yFinal = heightDisplay - (margem * 2);

        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // The offscreen bitmap holds the border, grid and readout; it is rebuilt on every size
            // change, which erases earlier drawing, so quadrado repaints the grid.
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            mCanvas = new Canvas(mBitmap);

            // setXY draws into mCanvas, which exists only after this method has run.
            quadrado();

        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // The bitmap is drawn first so the stroke and the circle stay on top.
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);

            canvas.drawPath(mPath, mPaint);
            canvas.drawPath(circlePath, circlePaint);
        }

        private float mX, mY;
        /**
         * Moves smaller than 4 pixels on both axes are ignored, which limits how many points reach
         * matriz.
         */
        private static final float TOUCH_TOLERANCE = 4;

        private void touch_start(float x, float y) {
            mPath.reset();
            mPath.moveTo(x, y);
            mX = x;
            mY = y;

            // Playback is stopped before matriz is replaced, so the old list is not walked during
            // the swap.
            if (automatico) {
                Automatico.stop();
            }

            matriz = new ArrayList<HashMap<String, Integer>>();

            setXY(x, y);

            circlePath.reset();
            circlePath.addCircle(mX, mY, 30, Path.Direction.CW);
        }

        private void touch_move(float x, float y) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                // The previous point is the control point and the midpoint is the end, which
                // smooths the stroke.
                mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                mX = x;
                mY = y;

                circlePath.reset();
                circlePath.addCircle(mX, mY, 30, Path.Direction.CW);

                setXY(x, y);
            }
        }

        private void touch_up() {

            circlePath.reset();

            // The last point is recorded again, so even a tap leaves two entries.
            setXY(mX, mY);

            if (automatico) {
                // A tap (two entries) or a very short drag stops playback instead of looping over
                // a few points.
                if (matriz.size() > 5) {
                    Automatico.start();
                    Automatico.processo.setTempo(seekBar.getProgress());
                } else {
                    Automatico.stop();
                }
            }
        }

        private void touch_upDESATIVADO() {
            mPath.lineTo(mX, mY);

            // commit the path to our offscreen
            circlePath.reset();
            mCanvas.drawPath(mPath, mPaint);
            // kill this so we don't double draw
            mPath.reset();

        }

        private void setXY(float x, float y) {

            // The cast applies only to (x - xInicial), so the rest is integer math; with a 30..660
            // pad, x=345 gives 315*255/630 = 127, and x=10 gives -8, which is then clamped to 0.
            int xPan = (int) (x - xInicial) * 255 / (xFinal - xInicial);
            int yTilt = (int) (y - yInicial) * 255 / (yFinal - yInicial);

            if (xPan > 255) xPan = 255;
            else if (xPan < 0) xPan = 0;

            if (yTilt > 255) yTilt = 255;
            else if (yTilt < 0) yTilt = 0;

            // The device value is sent before recording and drawing, on every accepted move.
            DMX.setXY(xPan, yTilt, DMX.canalSelecionado);

            final int finalXPan = xPan;
            final int finalYTilt = yTilt;
            // The values are copied into finals because the anonymous map's initializer captures
            // them.
            matriz.add(new HashMap<String, Integer>() {{
                put("x", finalXPan);
                put("y", finalYTilt);
            }});

            // text xPan xTilt
            Paint mPaintF = new Paint();
            mPaintF.setAntiAlias(true);
            mPaintF.setDither(true);
            mPaintF.setStyle(Paint.Style.FILL);
            mPaintF.setStrokeJoin(Paint.Join.ROUND);
            mPaintF.setStrokeCap(Paint.Cap.ROUND);
            mPaintF.setStrokeWidth(6);
            mPaintF.setColor(Color.BLACK);

            // The black box wipes the previous readout to the right of the square before the new
            // text is drawn.
            mCanvas.drawRect(xFinal + 20, yInicial, xFinal + 400, yInicial + 100, mPaintF);

            Paint mPaintText = new Paint();
            mPaintText.setAntiAlias(true);
            mPaintText.setDither(true);
            mPaintText.setStyle(Paint.Style.FILL);
            mPaintText.setStrokeJoin(Paint.Join.ROUND);
            mPaintText.setStrokeCap(Paint.Cap.ROUND);
            mPaintText.setStrokeWidth(2);
            mPaintText.setColor(Color.GREEN);
            mPaintText.setTextSize(30);

            mCanvas.drawText("x " + xPan + " y " + yTilt, xFinal + 30, yInicial + 30, mPaintText);

            // canalSelecionado is drawn as text under the coordinates.
            mCanvas.drawText(DMX.canalSelecionado, xFinal + 30, yInicial + 70, mPaintText);


        }

        public void setCirculo(float xPan, float yTilt) {
            float maxEntrada = 255;
            // This is the inverse of setXY, in float so nothing is truncated; with a 30..660 pad,
            // 127 maps to 127/255*630+30 ≈ 343.8.
            float x = ((xPan / maxEntrada * (xFinal - xInicial) + xInicial));
            float y = ((yTilt / maxEntrada * (yFinal - yInicial) + yInicial));

            circlePath.reset();
            circlePath.addCircle(x, y, 30, Path.Direction.CW);

            // Schedules onDraw so the moved circle appears.
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touch_start(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up();
                    invalidate();
                    break;
            }
            // Returning true for all actions keeps the MOVE and UP events of the gesture coming to
            // this view.
            return true;
        }


        /**
         * Draws the red border and a gray crosshair through the middle into the offscreen bitmap.
         */
        private void quadrado() {
            // quadrado
            Paint mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setDither(true);
            mPaint.setColor(Color.RED);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeWidth(6);

            Path mPath = new Path();
            mPath.reset();          //return to origin

            mPath.moveTo(xInicial, yInicial);
            mPath.lineTo(xInicial, yFinal);
            mPath.lineTo(xFinal, yFinal);
            mPath.lineTo(xFinal, yInicial);
            mPath.lineTo(xInicial, yInicial);

            mCanvas.drawPath(mPath, mPaint);

            //linha cinza
            mPaint.setColor(Color.rgb(100, 100, 100));
            mPaint.setStrokeWidth(3);

            mPath.reset();          //return to origin

            // Vertical center line; with 30..660 it sits at x = 345.
            mPath.moveTo((((xFinal - xInicial) / 2) + xInicial), yInicial);
            mPath.lineTo((((xFinal - xInicial) / 2) + xInicial), yInicial);
            mPath.lineTo((((xFinal - xInicial) / 2) + xInicial), yFinal);

            // Horizontal center line at the vertical midpoint.
            mPath.moveTo(xInicial, (((yFinal - yInicial) / 2) + yInicial));
            mPath.lineTo(xInicial, (((yFinal - yInicial) / 2) + yInicial));
            mPath.lineTo(xFinal, (((yFinal - yInicial) / 2) + yInicial));

            mCanvas.drawPath(mPath, mPaint);

        }
    }
}
