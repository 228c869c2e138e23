/*
 * Logs a warning when a Firebase instance ID request fails and does nothing on success;
 * MainActivity registers it as the task's completion listener.
 */
package evbetra.app.speakerlouder90

import android.util.Log

import com.google.firebase.iid.InstanceIdResult

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

object InstanceIdListener : OnCompleteListener<InstanceIdResult> {
    override fun onComplete(task: Task<InstanceIdResult>) {
        if (!task.isSuccessful) {
            Log.w("TAG", "getInstanceId failed", task.exception)
        }
    }
}
