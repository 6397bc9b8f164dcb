// Stand-in for MaterialShowcaseView (uk.co.deanwild.materialshowcaseview): one showcase item, an overlay view.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A full-size overlay in the item's mask colour with a clear hole over the target (a circle,
 * or a rectangle after withRectangleShape(), grown by the shape padding in pixels), the content
 * text and a dismiss button showing the dismiss text. The box with the text and the button sits
 * at the gravity set, or else in the half of the screen away from the target. The button, or
 * with dismiss-on-touch any touch, removes the overlay. The overlay takes every touch while
 * shown. It is added after the item's delay, or the config's delay when the item sets none.
 */
public class MaterialShowcaseView extends FrameLayout {
    private View target;
    private CharSequence contentText;
    private CharSequence dismissText;
    private int shapePadding = 10;
    private boolean dismissOnTouch;
    private int gravity = Gravity.NO_GRAVITY;
    private int maskColour = 0xDD000000;
    private long delay = -1;
    private boolean rectangleShape;

    private final Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Runnable onDismissed;
    private boolean shown;

    private MaterialShowcaseView(Context context) {
        super(context);
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /**
     * Adds this overlay to the activity after the delay; onDismissed runs once it is removed.
     */
    void show(final Activity activity, final ShowcaseConfig config, Runnable onDismissed) {
        this.onDismissed = onDismissed;
        long wait = delay >= 0 ? delay : config.getDelay();
        // The library fades the showcase in by default, but this stub adds it at once, fully
        // opaque, when the delay ends.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                ViewGroup parent = config.getRenderOverNavigationBar()
                        ? (ViewGroup) activity.getWindow().getDecorView()
                        : (ViewGroup) activity.findViewById(android.R.id.content);
                addContent(config, parent);
                parent.addView(MaterialShowcaseView.this,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                shown = true;
            }
        }, Math.max(wait, 0));
    }

    private void addContent(ShowcaseConfig config, ViewGroup parent) {
        removeAllViews();
        float dp = getResources().getDisplayMetrics().density;
        int margin = (int) (24 * dp);

        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(margin, margin, margin, margin);

        TextView content = new TextView(getContext());
        content.setText(contentText);
        content.setTextColor(config.getContentTextColor());
        content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        box.addView(content);

        Button dismiss = new Button(getContext());
        dismiss.setText(dismissText);
        dismiss.setTextColor(config.getContentTextColor());
        dismiss.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        dismiss.setBackgroundColor(Color.TRANSPARENT);
        if (config.getDismissTextStyle() != null) {
            dismiss.setTypeface(config.getDismissTextStyle());
        }
        dismiss.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = (int) (8 * dp);
        box.addView(dismiss, buttonParams);

        int boxGravity = gravity;
        if (boxGravity == Gravity.NO_GRAVITY) {
            boxGravity = Gravity.BOTTOM;
            if (target != null) {
                int[] where = new int[2];
                int[] parentWhere = new int[2];
                target.getLocationInWindow(where);
                parent.getLocationInWindow(parentWhere);
                float centreY = where[1] - parentWhere[1] + target.getHeight() / 2f;
                if (centreY > parent.getHeight() / 2f) {
                    boxGravity = Gravity.TOP;
                }
            }
        }
        addView(box, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, boxGravity));
    }

    private void dismiss() {
        if (!shown) {
            return;
        }
        shown = false;
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            // The overlay is removed at once, with no fade-out, unlike the library, which fades it
            // out by default before removing it.
            parent.removeView(this);
        }
        if (onDismissed != null) {
            onDismissed.run();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(maskColour);
        if (target != null) {
            int[] where = new int[2];
            int[] mine = new int[2];
            target.getLocationInWindow(where);
            getLocationInWindow(mine);
            float left = where[0] - mine[0];
            float top = where[1] - mine[1];
            float width = target.getWidth();
            float height = target.getHeight();
            if (rectangleShape) {
                canvas.drawRect(left - shapePadding, top - shapePadding,
                        left + width + shapePadding, top + height + shapePadding, erasePaint);
            } else {
                canvas.drawCircle(left + width / 2f, top + height / 2f,
                        Math.max(width, height) / 2f + shapePadding, erasePaint);
            }
        }
        canvas.restoreToCount(layer);
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dismissOnTouch && event.getAction() == MotionEvent.ACTION_UP) {
            dismiss();
        }
        return true;
    }

    public static class Builder {
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            view.contentText = text;
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            view.dismissText = text;
            return this;
        }

        public Builder setShapePadding(int padding) {
            view.shapePadding = padding;
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder setGravity(int gravity) {
            view.gravity = gravity;
            return this;
        }

        public Builder setMaskColour(int colour) {
            view.maskColour = colour;
            return this;
        }

        public Builder setDelay(long delayMillis) {
            view.delay = delayMillis;
            return this;
        }

        public Builder withRectangleShape() {
            view.rectangleShape = true;
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }
    }
}
