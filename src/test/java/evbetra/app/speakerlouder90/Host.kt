/*
 * Acts as the Android system for one test. It owns the started services, keyed by component in
 * start order, and mirrors them into the shadow ActivityManager after every start or stop.
 * HostContext routes the app's own service starts and stops here through the static current, which
 * each new Host sets when built, so a Host must exist before the app starts anything. Activities
 * are launched and idled here, and texts and show read back what the screen and its open dialog
 * display.
 */
package evbetra.app.speakerlouder90

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.Dialog
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.vending.billing.LocalBillingStore
import evbetra.app.speakerlouder90.audio.BoostController
import evbetra.app.speakerlouder90.audio.EqualizerManager
import evbetra.app.speakerlouder90.audio.VolumeController
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Android's part of running the app under Robolectric, and no more: it creates and starts the
 * services the app starts and hands their binder to the app's bindService, destroys those it
 * stops, lists the running ones for ActivityManager.getRunningServices, binds the store's billing
 * stand-in to the billing intent, and opens the activities the app starts.
 */
class Host {
    /**
     * Robolectric gives each test a new Application, so every Host works against its own.
     */
    val app: Application = RuntimeEnvironment.getApplication()
    val store = LocalBillingStore(app)
    /**
     * A linked map, so the running-service list keeps start order.
     */
    val services = linkedMapOf<ComponentName, ServiceController<out Service>>()
    private var startId = 0

    init {
        // The newest Host replaces any earlier one, so HostContext always routes to the test now
        // running.
        current = this
        // The app's shared objects live for the process; each run starts a new one.
        EqualizerManager.setInstance(null)
        VolumeController.setInstance(null)
        BoostController.setInstance(null)
        // Robolectric otherwise calls onServiceDisconnected on each unbind, which Android does not
        // do.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        // Any bindService with this intent is answered with store as its binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
            ComponentName("com.android.vending", "LocalBillingStore"), store)
    }

    /** Runs the main looper's tasks that are due within [millis]. */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * The service is created at once (its binder must be there for the bind that follows) and
     * counts as running until it is stopped.
     */
    fun startService(intent: Intent): ComponentName {
        // own() routes only intents that carry a component, so the !! holds on that path.
        val cn = intent.component!!
        @Suppress("UNCHECKED_CAST")
        val controller = services.getOrPut(cn) {
            Robolectric.buildService(Class.forName(cn.className) as Class<Service>, intent).create().also {
                // The binder from onBind is registered for this intent, so the bindService that
                // follows receives it.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, cn, it.get().onBind(intent))
            }
        }
        // Start ids count up across all services, so every start gets a new one.
        controller.startCommand(0, ++startId)
        listRunning()
        return cn
    }

    fun stopService(intent: Intent): Boolean {
        // Stopping a service that is not running returns false and destroys nothing.
        val controller = services.remove(intent.component!!) ?: return false
        controller.destroy()
        listRunning()
        return true
    }

    private fun listRunning() {
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Each start or stop rewrites the whole list, so getRunningServices reports exactly the
        // keys now held.
        shadowOf(am).setServices(services.keys.map { ActivityManager.RunningServiceInfo().apply { service = it } })
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T {
        // setup takes the activity through create, start, resume and visible, and idle then runs
        // what those steps posted.
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        idle()
        return activity
    }

    /** Opens the activity that [from] started last, as Android would. */
    fun follow(from: Activity): Activity {
        // Reading the next started activity removes it from the shadow's queue, so each started
        // activity is followed only once.
        val intent = shadowOf(from).nextStartedActivity
            ?: shadowOf(from).nextStartedActivityForResult?.intent
            ?: error("${from.javaClass.simpleName} started no activity")
        @Suppress("UNCHECKED_CAST")
        return launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    companion object {
        var current: Host? = null
    }

    /** The texts on the activity's screen and its open dialog. */
    fun texts(activity: Activity): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            // A view that is not VISIBLE ends the walk there, so nothing under a hidden or gone
            // parent is listed.
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        // The dialog is walked after the screen, so its texts come last.
        openDialog()?.window?.decorView?.let { walk(it) }
        return out
    }

    /**
     * Only the most recent dialog counts, and only while it is still showing.
     */
    private fun openDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Prints the screen's texts and writes target/screens/[name].png. */
    fun show(activity: Activity, name: String) {
        println("== $name (${activity.javaClass.simpleName}) ==")
        texts(activity).forEach { println("  $it") }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        openDialog()?.window?.decorView?.let { d ->
            canvas.translate((root.width - d.width) / 2f, (root.height - d.height) / 2f)
            d.draw(canvas)
        }
        // The path is relative to the working directory, and mkdirs creates target/screens when it
        // is missing.
        val file = File("target/screens/$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  -> $file")
    }
}

/** Hands the app's own service starts and stops to the running [Host]. */
@Implements(className = "android.app.ContextImpl")
class HostContext : ShadowContextImpl() {
    /**
     * Routing compares the intent's component package with the current Host's application package.
     */
    private fun own(intent: Intent) = intent.component?.packageName == Host.current?.app?.packageName

    @Implementation
    override fun startService(service: Intent): ComponentName? =
        if (own(service)) Host.current!!.startService(service) else super.startService(service)

    @Implementation
    override fun startForegroundService(service: Intent): ComponentName? =
        if (own(service)) Host.current!!.startService(service) else super.startForegroundService(service)

    @Implementation
    override fun stopService(name: Intent): Boolean =
        if (own(name)) Host.current!!.stopService(name) else super.stopService(name)
}
