/*
 * Draws the pulse wave as a line in the top three quarters of the view and the perfusion index
 * values as bars in the bottom quarter. Nothing is drawn until startDraw is called. Each setter
 * swaps in a new vector and asks for a redraw with postInvalidate, which can be called from a
 * background thread.
 */
package com.dravotro.android.sallyrpm.tests.blue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Vector;

/**
 * Draws the oximeter's pulse wave it is given, and the perfusion index values as bars beneath
 * it, once startDraw has been called. Each series is scaled to its own largest value.
 */
public class SPO2WaveView extends View {
    private Vector<Integer> values = new Vector<>();
    private Vector<Integer> piValues = new Vector<>();
    /**
     * Only startDraw changes this flag, and only to true.
     */
    private boolean drawing = false;
    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint piPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SPO2WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        wavePaint.setColor(Color.parseColor("#00bf00"));
        wavePaint.setStyle(Paint.Style.STROKE);
        wavePaint.setStrokeWidth(3f);
        piPaint.setColor(Color.parseColor("#0287C7"));
    }

    public void setValues(Vector<Integer> values) {
        this.values = values;
        postInvalidate();
    }

    public void setPIValues(Vector<Integer> piValues) {
        this.piValues = piValues;
        postInvalidate();
    }

    public boolean getDrawing() {
        return drawing;
    }

    public void startDraw() {
        drawing = true;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!drawing) {
            return;
        }
        float width = getWidth();
        float waveHeight = getHeight() * 0.75f;
        float piHeight = getHeight() - waveHeight;

        // toArray takes a snapshot, so the vector can change during drawing without changing the
        // loop's length.
        Integer[] wave = values.toArray(new Integer[0]);
        int waveMax = max(wave);
        // A line needs at least two points and a positive maximum. For a 400 px view, waveHeight
        // is 300; a value of 100 with a maximum of 200 is drawn at y = 300 - 300*100/200 = 150.
        if (wave.length > 1 && waveMax > 0) {
            // The first point sits at x 0 and the last at the right edge: 4 points on a 300 px
            // width are 100 px apart.
            float step = width / (wave.length - 1);
            for (int i = 1; i < wave.length; i++) {
                canvas.drawLine((i - 1) * step, waveHeight - waveHeight * wave[i - 1] / waveMax,
                        i * step, waveHeight - waveHeight * wave[i] / waveMax, wavePaint);
            }
        }

        Integer[] pi = piValues.toArray(new Integer[0]);
        int piMax = max(pi);
        if (pi.length > 0 && piMax > 0) {
            // The bars share the width equally, and each one ends 1 px early to leave a gap. A
            // bar's height is piHeight times its value over the maximum.
            float barWidth = width / pi.length;
            for (int i = 0; i < pi.length; i++) {
                canvas.drawRect(i * barWidth, getHeight() - piHeight * pi[i] / piMax,
                        (i + 1) * barWidth - 1, getHeight(), piPaint);
            }
        }
    }

    /**
     * Null entries are skipped and the result starts at 0, so a series with no positive value
     * returns 0 and is not drawn.
     */
    private static int max(Integer[] series) {
        int max = 0;
        for (Integer value : series) {
            if (value != null && value > max) {
                max = value;
            }
        }
        return max;
    }
}
