/*
 * Drives the settings screen, reached through the options icon on the main screen, and checks what
 * each row stores in session, shows or returns. open() must run first in every test, because it
 * sets the settings activity that click() uses. click() and choose() both idle the host
 * afterwards, so each assertion sees the effects of the click. Stored values are read back by key
 * as a string, an int or a boolean, so the type a key is stored with is part of what is checked.
 * The support test also relies on Intercom's client, a single static instance whose counts are
 * shared by everything in the same process that reaches it.
 */
package evbetra.app.speakerlouder90

import android.app.Activity
import android.view.View
import android.widget.Switch
import android.widget.TextView
import io.intercom.android.sdk.Intercom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class SettingsTest : AppTest() {
    /**
     * Set only by open(); if click() runs before open(), reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var settings: Activity

    private fun open(): Activity {
        val main = main()
        // settings is the screen that host.follow returns after the options icon is clicked on
        // main. main is returned so that a caller can still act on the main screen.
        main.findViewById<View>(R.id.iv_options).performClick()
        settings = host.follow(main)
        return main
    }

    private fun click(id: Int) {
        settings.findViewById<View>(id).performClick()
        host.idle()
    }

    private fun choose(item: Int) {
        // Clicks an item by its position in the most recent AlertDialog, so the positions the
        // tests use depend on the order of the dialog's list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
        host.idle()
    }

    @Test
    fun `settings store the notification mode and the soft boost, and back returns on_back`() {
        open()
        click(R.id.rl_notification)
        choose(0)
        // Position 0 is stored as the string "0", not as an int, so getString is the read that
        // matches it.
        assertEquals("0", session.getString("notification"))

        click(R.id.rl_soft_boost)
        assertFalse(settings.findViewById<Switch>(R.id.switch_soft_boost).isChecked)
        // With true as the default, this passes only when false was actually written under
        // "shape", and not when the key is simply missing.
        assertFalse(session.getBoolean("shape", true))

        click(R.id.iv_back)
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        // The default false likewise makes this fail when the extra is absent.
        assertTrue(shadowOf(settings).resultIntent.getBooleanExtra("on_back", false))
    }

    @Test
    fun `a lower maximum boost caps the stored boost at half of it`() {
        open()
        session.putInt("boostVAlue", 45)
        click(R.id.rl_max_boost)
        choose(5)
        assertEquals("60", session.getString("maximumBoost2"))
        // Worked case: the new maximum of 60 halves to 30, and 45 is more than 30, so the stored
        // boost drops to 30.
        assertEquals(30, session.getInt("boostVAlue"))
        assertEquals("60 %", settings.findViewById<TextView>(R.id.tv_max_volume).text.toString())

        click(R.id.rl_max_boost)
        choose(9)
        assertEquals("100", session.getString("maximumBoost2"))
        // A maximum of 100 moves the cap to 50. The stored 30 is already below that and is not
        // raised back, so the cap lowers the boost but does not restore it.
        assertEquals(30, session.getInt("boostVAlue"))
    }

    @Test
    fun `restore purchase asks the store and reports no purchases, or no store`() {
        open()
        click(R.id.rl_restore_purchase)
        // Nothing has been added to the store, so the restore reports no purchases.
        assertEquals("No previous purchases found.", ShadowToast.getTextOfLatestToast())

        // Robolectric's declareActionUnbindable makes bindService fail for this action, so the
        // second restore takes the no-store branch and shows its toast.
        shadowOf(host.app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND")
        click(R.id.rl_restore_purchase)
        assertEquals("Doesn't have google account sign-in?", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun `the support row shows the unread count and opens the conversations`() {
        open()
        val count = settings.findViewById<TextView>(R.id.tv_msg_count)
        // addConversation raises the unread count and calls the listeners at once, so the count
        // view can be checked without an idle in between.
        Intercom.client().addConversation()
        assertEquals(View.VISIBLE, count.visibility)
        assertEquals("1", count.text.toString())

        click(R.id.rl_contact_support)
        // The expected 1 holds only while no earlier addConversation call has reached the same
        // static Intercom instance.
        assertEquals("Support conversations: 1 (1 unread)", ShadowToast.getTextOfLatestToast())
        // Opening the list resets unread to 0 through the listeners. The row then hides the count
        // as INVISIBLE, which keeps the space it takes in the layout.
        assertEquals(View.INVISIBLE, count.visibility)
    }
}
