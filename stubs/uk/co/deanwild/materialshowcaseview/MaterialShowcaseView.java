/* Stand-in for MaterialShowcaseView (library not available here): a translucent dark overlay over
   the activity's content with a white tip text and a dismiss button just below the target (above
   it when there is no room; near the top when the target is missing or has no size), and the
   shape drawn as a white outline around the target. */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import uk.co.deanwild.materialshowcaseview.shape.Shape;

public class MaterialShowcaseView extends FrameLayout {
    private final LinearLayout box;
    private final TextView contentView;
    private final Button dismissButton;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] offset = new int[2];
    private View target;
    private Shape shape;
    private Runnable onDismiss;

    public MaterialShowcaseView(Context context) {
        super(context);
        float dp = getResources().getDisplayMetrics().density;
        setBackgroundColor(0xB3000000);
        setClickable(true); // the screen below is not touched while a tip shows
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3 * dp);
        box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding((int) (16 * dp), (int) (16 * dp), (int) (16 * dp), (int) (16 * dp));
        contentView = new TextView(context);
        contentView.setTextColor(Color.WHITE);
        contentView.setTextSize(18);
        dismissButton = new Button(context);
        dismissButton.setOnClickListener(v -> dismiss());
        box.addView(contentView);
        box.addView(dismissButton, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    void show(Activity activity, Runnable onDismiss) {
        this.onDismiss = onDismiss;
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The view is removed at once, whereas the real view fades out first.
     */
    private void dismiss() {
        ((ViewGroup) getParent()).removeView(this);
        if (onDismiss != null) {
            onDismiss.run();
        }
    }

    private boolean hasTarget() {
        return target != null && target.getWidth() > 0 && target.getHeight() > 0;
    }

    /** Puts the target's top-left corner, in this overlay's coordinates, into offset. */
    private void locateTarget() {
        int[] own = new int[2];
        getLocationInWindow(own);
        target.getLocationInWindow(offset);
        offset[0] -= own[0];
        offset[1] -= own[1];
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int y = 0;
        if (hasTarget()) {
            locateTarget();
            y = offset[1] + target.getHeight();
            if (y + box.getHeight() > getHeight()) {
                y = Math.max(0, offset[1] - box.getHeight());
            }
        }
        box.setTranslationY(y);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Without a shape nothing is drawn here, whereas the real view falls back to a circle. The
        // real overlay also cuts the shape out so the target shows through; here the outline sits
        // over the dimmed target.
        if (shape != null && hasTarget()) {
            locateTarget();
            shape.draw(canvas, paint, offset[0] + target.getWidth() / 2, offset[1] + target.getHeight() / 2);
        }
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

        public Builder setDismissText(String text) {
            view.dismissButton.setText(text);
            return this;
        }

        public Builder setContentText(String text) {
            view.contentView.setText(text);
            return this;
        }

        public Builder setShape(Shape shape) {
            view.shape = shape;
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }
    }
}
