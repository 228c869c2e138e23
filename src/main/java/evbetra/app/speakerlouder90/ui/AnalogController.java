/*
 * Draws a grey arc for the full range and a coloured arc over it whose length follows progress,
 * and turns touches into progress. Each down or move event becomes an angle around the view
 * centre, then a step clamped to the range; the listener set by addKnobListener hears only real
 * changes, tagged with its knobId.
 */
package evbetra.app.speakerlouder90.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Rotary knob. Progress runs 1..51 on the knob art's angle scale: -150 degrees from the top plus
 * 5.8 degrees a step. Dragging round the centre turns it and tells the listener; setProgress
 * does not.
 */
public class AnalogController extends View {
    private static final int MIN = 1;
    private static final int MAX = 51;
    private static final float START_DEGREES = -150f;
    private static final float STEP_DEGREES = 5.8f;

    public interface OnKnobChangeListener {
        void onKnobValueChanged(int value, int knobId);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private OnKnobChangeListener listener;
    private int knobId;
    private int selectedColor = Color.BLUE;
    private int progress = MIN;

    public AnalogController(Context context) {
        super(context);
    }

    public AnalogController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addKnobListener(OnKnobChangeListener listener, int knobId) {
        this.listener = listener;
        this.knobId = knobId;
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // Clamps: setProgress(0) stores 1 and setProgress(70) stores 51.
        this.progress = Math.max(MIN, Math.min(MAX, progress));
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Up is consumed; cancel and all other actions return false.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
            return action == MotionEvent.ACTION_UP;
        }
        // Stops a scrolling parent from taking over the gesture while the knob is being turned.
        getParent().requestDisallowInterceptTouchEvent(true);
        // Clockwise angle from the top of the knob, -180..180.
        double degrees = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
        // Finger straight above the centre: 0 degrees, (0 + 150) / 5.8 = 25.9, rounded to 26. At
        // three o'clock: 90 degrees, 240 / 5.8 = 41.4, so 41. Past about 149 degrees the value
        // rounds above 51 and is clamped.
        int value = Math.round((float) (degrees - START_DEGREES) / STEP_DEGREES);
        value = Math.max(MIN, Math.min(MAX, value));
        if (value != progress) {
            setProgress(value);
            if (listener != null) {
                listener.onKnobValueChanged(value, knobId);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the smaller side, and the arc is inset by that much so the
        // centred stroke stays inside the view: a 200 px view gives 20 px.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        arc.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        // Canvas angles start at three o'clock, so the top is -90.
        canvas.drawArc(arc, -90 + START_DEGREES, MAX * STEP_DEGREES, false, paint);
        paint.setColor(selectedColor);
        // Progress 1 still draws one 5.8-degree step; 51 covers the whole grey track.
        canvas.drawArc(arc, -90 + START_DEGREES, progress * STEP_DEGREES, false, paint);
    }
}
