/* Stand-in for MaterialShowcaseView's RectangleShape (library not available here): a rectangle
   of a fixed size around the target. */
package uk.co.deanwild.materialshowcaseview.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

public class RectangleShape implements Shape {
    private final int width;
    private final int height;

    public RectangleShape(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void draw(Canvas canvas, Paint paint, int x, int y) {
        canvas.drawRect(x - width / 2f, y - height / 2f, x + width / 2f, y + height / 2f, paint);
    }
}
