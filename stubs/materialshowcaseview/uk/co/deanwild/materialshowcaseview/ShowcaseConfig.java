// Stand-in for MaterialShowcaseView (uk.co.deanwild.materialshowcaseview): settings shared by a sequence's items.
package uk.co.deanwild.materialshowcaseview;

import android.graphics.Color;
import android.graphics.Typeface;

/**
 * The delay before each item that sets none, the dismiss button's typeface, the content text
 * colour, and whether the overlay also covers the navigation bar (it is then added to the
 * window's decor view instead of the activity's content view).
 */
public class ShowcaseConfig {
    private long delay;
    private Typeface dismissTextStyle;
    private int contentTextColor = Color.WHITE;
    private boolean renderOverNavigationBar;

    public void setDelay(long delay) {
        this.delay = delay;
    }

    long getDelay() {
        return delay;
    }

    public void setDismissTextStyle(Typeface typeface) {
        this.dismissTextStyle = typeface;
    }

    Typeface getDismissTextStyle() {
        return dismissTextStyle;
    }

    public void setContentTextColor(int color) {
        this.contentTextColor = color;
    }

    int getContentTextColor() {
        return contentTextColor;
    }

    public void setRenderOverNavigationBar(boolean renderOverNavigationBar) {
        this.renderOverNavigationBar = renderOverNavigationBar;
    }

    boolean getRenderOverNavigationBar() {
        return renderOverNavigationBar;
    }
}
