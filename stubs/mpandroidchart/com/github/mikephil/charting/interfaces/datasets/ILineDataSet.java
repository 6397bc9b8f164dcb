// Stand-in for MPAndroidChart (com.github.mikephil.charting): what the line chart draws of a data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

/**
 * A data set as the line chart reads it: its points and how its line, circles and legend
 * entry look. Widths and radii are in dp.
 */
public interface ILineDataSet {
    String getLabel();

    int getEntryCount();

    Entry getEntryForIndex(int index);

    float getYMin();

    float getYMax();

    float getXMin();

    float getXMax();

    int getColor();

    float getLineWidth();

    int getCircleColor();

    float getCircleRadius();
}
