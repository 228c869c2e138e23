/*
 * Follows the remove-ads sheet to its two outcomes: the premium row granting the time-limited
 * pass, and the lifetime row sending a purchase request whose result is refused. popup opens the
 * sheet from the advance fragment's button and returns the latest dialog, which must be a
 * BottomSheetDialog or the cast throws.
 */
package evbetra.app.speakerlouder90

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class PremiumTest : AppTest() {
    private fun popup(main: MainActivity): BottomSheetDialog {
        main.advanceFragment.removeAdsButton!!.performClick()
        host.idle()
        return ShadowDialog.getLatestDialog() as BottomSheetDialog
    }

    @Test
    fun `a watched rewarded ad gives the time-limited pass and hides the ads`() {
        // A stored price replaces the default shown in the sheet's label.
        session.putString("passPrice", "1.99")
        val main = main()
        val sheet = popup(main)
        assertEquals("for 1.99", sheet.findViewById<TextView>(R.id.lifetime_price)!!.text.toString())

        // The start time stored by this click is what the 24-hour check reads later.
        sheet.findViewById<View>(R.id.ll_premium)!!.performClick()
        host.idle()
        assertTrue(session.getBoolean("premiumpass") && session.getBoolean("pass_type"))
        assertTrue(session.getString("currentTime").isNotEmpty())
        assertEquals(View.GONE, main.adView!!.visibility)
        // All three ad places hide together, across the activity and both fragments.
        assertEquals(View.GONE, main.basicFragment.removeAdsButton!!.visibility)
        assertEquals(View.GONE, main.advanceFragment.removeAdsButton!!.visibility)
    }

    @Test
    fun `the lifetime button reaches the store, whose unpaid answer makes nothing premium`() {
        val main = main()
        val sheet = popup(main)
        // $0 stays literal in Kotlin, since a template name cannot begin with a digit.
        assertEquals("for $0.99", sheet.findViewById<TextView>(R.id.lifetime_price)!!.text.toString())

        sheet.findViewById<View>(R.id.ll_lifetime)!!.performClick()
        host.idle()
        // The purchase goes out as an intent-sender request, and its requestCode routes the result
        // back below.
        val request = shadowOf(main).lastIntentSenderRequest
        assertNotNull(request)
        // A purchase result the store did not sign for the app's key is refused.
        val result = Intent().putExtra("RESPONSE_CODE", 0)
            .putExtra("INAPP_PURCHASE_DATA", """{"productId":"com.smoothmobile.loudvolumeboost.lifetimepass"}""")
            .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl")
        // RESPONSE_CODE 0 with well-formed purchase data still grants nothing, so the refusal
        // rests on the signature.
        shadowOf(main).callOnActivityResult(request.requestCode, Activity.RESULT_OK, result)
        host.idle()
        assertFalse(session.getBoolean("premiumpass"))
        assertEquals(View.VISIBLE, main.advanceFragment.removeAdsButton!!.visibility)
    }
}
