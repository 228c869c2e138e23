/* Stand-in for an outside library known here only by its shrunk name m.a.a.a: its purpose is not
   known from its one call (b(activity) from MainActivity), so this stand-in does nothing. */
package m.a.a;

import android.app.Activity;

public final class a {
    private a() {
    }

    public static void b(Activity activity) {
    }
}
