// Stand-in for MPAndroidChart (com.github.mikephil.charting): turns values into label text.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/**
 * Subclasses override getAxisLabel for axis labels or getFormattedValue for value text. By
 * default an axis label is the formatted value, and a formatted value is the number rounded to
 * one decimal, without the decimal when it is whole.
 */
public class ValueFormatter {
    public String getFormattedValue(float value) {
        float rounded = Math.round(value * 10f) / 10f;
        if (rounded == (int) rounded) {
            return String.valueOf((int) rounded);
        }
        return String.valueOf(rounded);
    }

    public String getAxisLabel(float value, AxisBase axis) {
        return getFormattedValue(value);
    }
}
