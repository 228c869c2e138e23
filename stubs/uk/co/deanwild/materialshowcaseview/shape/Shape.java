/* Stand-in for MaterialShowcaseView's Shape (library not available here): the highlight drawn
   around a showcase target. */
package uk.co.deanwild.materialshowcaseview.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

public interface Shape {
    /** Draws the highlight centred on (x, y). */
    void draw(Canvas canvas, Paint paint, int x, int y);
}
