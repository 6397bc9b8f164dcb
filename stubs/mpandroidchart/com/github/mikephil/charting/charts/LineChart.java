// Stand-in for MPAndroidChart (com.github.mikephil.charting): the line chart view.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * Draws each data set of its LineData as a line through its points, in the data set's colour,
 * with a circle on each point. The X axis labels come from the X axis's ValueFormatter, the
 * left Y axis labels are evenly spaced values (the right axis is not drawn), and the legend shows each data set's colour and
 * label under the chart. The Y range runs from the lowest value to the highest plus the left
 * axis's space on top; the X range ends at the X axis's maximum when one is set.
 *
 * The touch, drag, scale and zoom setters only keep their values: this chart does not scroll,
 * zoom or select values, and animateX redraws at once.
 */
public class LineChart extends View {
    private LineData data;
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private OnChartValueSelectedListener selectionListener;
    private boolean touchEnabled = true;
    private float dragDecelerationFrictionCoef = 0.9f;
    private boolean dragEnabled = true;
    private boolean scaleXEnabled = true;
    private boolean scaleYEnabled = true;
    private boolean drawGridBackground;
    private int gridBackgroundColor = Color.rgb(240, 240, 240);
    private boolean highlightPerDragEnabled = true;
    private boolean pinchZoom;
    private boolean doubleTapToZoomEnabled = true;
    private int animationDuration;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint();

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getLineData() {
        return data;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.selectionListener = listener;
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public void setDragDecelerationFrictionCoef(float coef) {
        this.dragDecelerationFrictionCoef = coef;
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        this.scaleXEnabled = enabled;
        this.scaleYEnabled = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        this.scaleXEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
        invalidate();
    }

    public void setGridBackgroundColor(int color) {
        this.gridBackgroundColor = color;
        invalidate();
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        this.highlightPerDragEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        this.pinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        this.doubleTapToZoomEnabled = enabled;
    }

    /**
     * Keeps the duration and redraws the chart with its current data.
     */
    public void animateX(int durationMillis) {
        this.animationDuration = durationMillis;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.isEmpty()) {
            return;
        }
        float dp = getResources().getDisplayMetrics().density;
        float gap = 4f * dp;
        float left = getPaddingLeft() + gap;
        float right = getWidth() - getPaddingRight() - gap;
        float top = getPaddingTop() + gap;
        float bottom = getHeight() - getPaddingBottom() - gap;

        // The legend takes a row at the bottom.
        float legendRow = 0f;
        if (legend.isEnabled()) {
            legendRow = Math.max(legend.getFormSize(), legend.getTextSize()) * dp + gap;
            bottom -= legendRow;
        }

        // The X labels take a row above or below the plot.
        textPaint.setTypeface(xAxis.getTypeface());
        textPaint.setTextSize(xAxis.getTextSize() * dp);
        float xLabelRow = xAxis.isEnabled() ? textPaint.getTextSize() + gap : 0f;
        float xLabelBaseline;
        if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
            bottom -= xLabelRow;
            xLabelBaseline = bottom + xLabelRow - gap / 2f - textPaint.descent();
        } else {
            top += xLabelRow;
            xLabelBaseline = top - gap / 2f - textPaint.descent();
        }

        // Y range: lowest value to highest value plus the space on top.
        float yMin = data.getYMin();
        float yMax = data.getYMax();
        float yRange = yMax - yMin;
        if (yRange == 0f) {
            yRange = yMax != 0f ? Math.abs(yMax) : 1f;
            yMin -= yRange / 2f;
            yMax += yRange / 2f;
        }
        yMax += yRange * axisLeft.getSpaceTop() / 100f;

        // Y labels, evenly spaced from yMin to yMax.
        int yCount = Math.max(axisLeft.getLabelCount(), 2);
        String[] yLabels = new String[yCount];
        float[] yValues = new float[yCount];
        textPaint.setTypeface(axisLeft.getTypeface());
        textPaint.setTextSize(axisLeft.getTextSize() * dp);
        float yLabelWidth = 0f;
        for (int i = 0; i < yCount; i++) {
            yValues[i] = yMin + (yMax - yMin) * i / (yCount - 1);
            yLabels[i] = axisLeft.getValueFormatter().getAxisLabel(yValues[i], axisLeft);
            yLabelWidth = Math.max(yLabelWidth, textPaint.measureText(yLabels[i]));
        }
        if (axisLeft.isEnabled()) {
            left += yLabelWidth + gap;
        }
        if (right <= left || bottom <= top) {
            return;
        }

        // X range: first point to the axis maximum, or to the last point.
        float xMin = data.getXMin();
        float xMax = xAxis.isAxisMaxCustom() ? xAxis.getAxisMaximum() : data.getXMax();
        if (xMax <= xMin) {
            xMax = xMin + 1f;
        }

        if (drawGridBackground) {
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(gridBackgroundColor);
            canvas.drawRect(left, top, right, bottom, fillPaint);
        }

        // Y grid lines and labels.
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(1f * dp);
        linePaint.setColor(Color.GRAY);
        for (int i = 0; i < yCount; i++) {
            float y = toY(yValues[i], yMin, yMax, top, bottom);
            if (axisLeft.isDrawGridLinesEnabled()) {
                canvas.drawLine(left, y, right, y, linePaint);
            }
            if (axisLeft.isEnabled()) {
                textPaint.setColor(Color.DKGRAY);
                textPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(yLabels[i], left - gap, y + textPaint.getTextSize() / 3f, textPaint);
            }
        }

        // X labels (and grid lines), one per step from xMin to xMax.
        float step = (xMax - xMin) / Math.max(xAxis.getLabelCount(), 1);
        if (xAxis.isGranularityEnabled() && xAxis.getGranularity() > 0f) {
            float granularity = xAxis.getGranularity();
            step = Math.max(granularity, (float) Math.ceil(step / granularity) * granularity);
        }
        textPaint.setTypeface(xAxis.getTypeface());
        textPaint.setTextSize(xAxis.getTextSize() * dp);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.DKGRAY);
        for (float x = xMin; x <= xMax + step / 1000f; x += step) {
            float px = toX(x, xMin, xMax, left, right);
            if (xAxis.isDrawGridLinesEnabled()) {
                canvas.drawLine(px, top, px, bottom, linePaint);
            }
            if (xAxis.isEnabled()) {
                canvas.drawText(xAxis.getValueFormatter().getAxisLabel(x, xAxis), px, xLabelBaseline, textPaint);
            }
        }

        // The lines and their points.
        canvas.save();
        canvas.clipRect(left - gap, top - gap, right + gap, bottom + gap);
        for (ILineDataSet set : data.getDataSets()) {
            int count = set.getEntryCount();
            if (count == 0) {
                continue;
            }
            Path path = new Path();
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                float px = toX(e.getX(), xMin, xMax, left, right);
                float py = toY(e.getY(), yMin, yMax, top, bottom);
                if (i == 0) {
                    path.moveTo(px, py);
                } else {
                    path.lineTo(px, py);
                }
            }
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(set.getLineWidth() * dp);
            canvas.drawPath(path, linePaint);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(set.getCircleColor());
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                canvas.drawCircle(toX(e.getX(), xMin, xMax, left, right), toY(e.getY(), yMin, yMax, top, bottom),
                        set.getCircleRadius() * dp, fillPaint);
            }
        }
        canvas.restore();

        // The legend: a form in the data set's colour, then its label.
        if (legend.isEnabled()) {
            textPaint.setTypeface(legend.getTypeface());
            textPaint.setTextSize(legend.getTextSize() * dp);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setColor(Color.DKGRAY);
            float formSize = legend.getFormSize() * dp;
            float centreY = getHeight() - getPaddingBottom() - gap - legendRow / 2f;
            float x = getPaddingLeft() + gap;
            for (ILineDataSet set : data.getDataSets()) {
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setColor(set.getColor());
                if (legend.getForm() == Legend.LegendForm.CIRCLE) {
                    canvas.drawCircle(x + formSize / 2f, centreY, formSize / 2f, fillPaint);
                } else {
                    canvas.drawRect(x, centreY - formSize / 2f, x + formSize, centreY + formSize / 2f, fillPaint);
                }
                x += formSize + gap;
                String label = set.getLabel() == null ? "" : set.getLabel();
                canvas.drawText(label, x, centreY + textPaint.getTextSize() / 3f, textPaint);
                x += textPaint.measureText(label) + 3f * gap;
            }
        }
    }

    private static float toX(float x, float xMin, float xMax, float left, float right) {
        return left + (x - xMin) / (xMax - xMin) * (right - left);
    }

    private static float toY(float y, float yMin, float yMax, float top, float bottom) {
        return bottom - (y - yMin) / (yMax - yMin) * (bottom - top);
    }
}
