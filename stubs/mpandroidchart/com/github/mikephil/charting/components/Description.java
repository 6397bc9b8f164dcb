// Stand-in for MPAndroidChart (com.github.mikephil.charting): the chart's description label.
package com.github.mikephil.charting.components;

/**
 * Holds only whether the description is shown; this stand-in draws no description text.
 */
public class Description extends ComponentBase {
}
