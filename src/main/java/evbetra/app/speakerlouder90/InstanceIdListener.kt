package evbetra.app.speakerlouder90

import android.util.Log

import com.google.firebase.iid.s

import e.c.b.b.h.d_2
import e.c.b.b.h.i_2

object InstanceIdListener : d_2<s> {
    /**
     * Only logs. A result that fails the check is warned about, and nothing else is done.
     */
    override fun a(task: i_2<s>) {
        if (!task.n()) {
            Log.w("TAG", "getInstanceId failed", task.i())
        }
    }
}
