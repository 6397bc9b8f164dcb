// Stand-in for MPAndroidChart (com.github.mikephil.charting): the chart's X axis.
package com.github.mikephil.charting.components;

/**
 * The X axis; its labels come from its ValueFormatter's getAxisLabel.
 */
public class XAxis extends AxisBase {
    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}
