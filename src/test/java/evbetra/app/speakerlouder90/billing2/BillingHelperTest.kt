/*
 * Checks that BillingHelper accepts a purchase only when its signature verifies against the public
 * key the helper was built with. Two items go into the host's store: one signed with that key pair
 * and one signed with a fresh pair. After setup and an inventory query, only the first SKU may
 * come back. Each async step is finished by host.idle() before its result is read.
 */
package evbetra.app.speakerlouder90.billing2

import android.util.Base64
import evbetra.app.speakerlouder90.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature

class BillingHelperTest : AppTest() {
    private fun keys(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.genKeyPair()

    private fun sign(keys: KeyPair, data: String): String =
        Signature.getInstance("SHA1withRSA").run {
            initSign(keys.private)
            update(data.toByteArray())
            Base64.encodeToString(sign(), Base64.NO_WRAP)
        }

    @Test
    fun `only purchases signed with the helper's key are owned`() {
        val mine = keys()
        val good = """{"productId":"pass.good"}"""
        val forged = """{"productId":"pass.forged"}"""
        host.store.addOwnedItem(good, sign(mine, good))
        // keys() makes a new pair on every call, so this signature matches no key the helper
        // knows.
        host.store.addOwnedItem(forged, sign(keys(), forged))

        val helper = BillingHelper(host.app, Base64.encodeToString(mine.public.encoded, Base64.NO_WRAP))
        var setup: IabResult? = null
        helper.startSetup { setup = it }
        host.idle()
        // setup!! throws if the callback never ran during idle.
        assertTrue(setup!!.isSuccess)

        var owned: List<String>? = null
        // owned is set only on success, so a failed query leaves it null and the assertion below
        // fails.
        helper.queryInventoryAsync { result, inventory -> if (result.isSuccess) owned = inventory.allPurchases.map { it.sku } }
        host.idle()
        // The store returns both items, so the missing forged SKU shows that the helper dropped
        // it.
        assertEquals(listOf("pass.good"), owned)
    }
}
