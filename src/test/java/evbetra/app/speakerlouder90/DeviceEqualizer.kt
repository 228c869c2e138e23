/*
 * Answers Equalizer's default-parameter queries from two fixed five-band tables and hands every
 * other query to Robolectric's ShadowEqualizer. The request id and the request length pick the
 * answer.
 */
package evbetra.app.speakerlouder90

import android.media.audiofx.Equalizer
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEqualizer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Optional

/**
 * The device's equalizer, part of the host: Robolectric's own knows only its five bands. This one
 * has levels of -1500..1500 mB at the usual centre frequencies (in mHz), set to the usual
 * "Normal" preset.
 */
@Implements(Equalizer::class)
class DeviceEqualizer : ShadowEqualizer() {
    override fun getDefaultParameter(param: ByteBuffer): Optional<ByteBuffer> {
        // Reads a copy in native byte order, so the caller's buffer keeps its position and order.
        val p = param.duplicate().order(ByteOrder.nativeOrder())
        val id = p.getInt(0)
        val value = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder())
        return when {
            // The length tells the requests apart: 4 bytes hold the id alone, and 8 add a band
            // index at offset 4, which must be 0 to 4 or the table lookup throws.
            id == 1 && p.limit() == 4 -> Optional.of(value.putShort(0, -1500).putShort(2, 1500))
            // The level is a single short, so the answer is cut to 2 bytes.
            id == 2 && p.limit() == 8 -> Optional.of(value.putShort(0, NORMAL[p.getInt(4)]).limit(2))
            id == 3 && p.limit() == 8 -> Optional.of(value.putInt(0, CENTRES[p.getInt(4)]))
            else -> super.getDefaultParameter(param)
        }
    }

    companion object {
        val CENTRES = intArrayOf(60000, 230000, 910000, 3600000, 14000000)
        val NORMAL = shortArrayOf(300, 0, 0, 0, 300)
    }
}
