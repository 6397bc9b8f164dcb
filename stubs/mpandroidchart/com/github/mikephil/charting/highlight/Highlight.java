// Stand-in for MPAndroidChart (com.github.mikephil.charting): a highlighted value.
package com.github.mikephil.charting.highlight;

/**
 * The type of OnChartValueSelectedListener's second argument. This stand-in's chart does not
 * select values, so it never creates one.
 */
public class Highlight {
}
