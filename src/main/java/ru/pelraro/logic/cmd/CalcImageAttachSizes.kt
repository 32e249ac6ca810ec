/*
 * Estimates and produces smaller copies of image attachments. calculate sums, for each scale in
 * enum order, the entries' sizes, with scalable images re-encoded in memory; scaled writes one
 * re-encoded image to the cache folder and returns an entry for the copy. Both go through encode,
 * which decodes the whole image, resizes it, and compresses it as JPEG at quality 85.
 */
package ru.pelraro.logic.cmd

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.Serializable
import ru.pelraro.logic.content.MailAttacheEntry
import ru.pelraro.logic.content.MailAttacheEntryLocalFile

/** Measures what the attachments weigh with their images scaled down by each scale. */
class CalcImageAttachSizes(private val context: Context) {
    enum class Scale(val factor: Float) { ORIGINAL(1f), LARGE(0.75f), MEDIUM(0.5f), SMALL(0.25f) }

    /** The attachments and their total size at each scale. */
    class AttachScalesData(val entries: ArrayList<MailAttacheEntry>, val sizes: LinkedHashMap<Scale, Long>) : Serializable

    fun calculate(entries: List<MailAttacheEntry>): AttachScalesData {
        val sizes = LinkedHashMap<Scale, Long>()
        for (scale in Scale.values()) {
            // At ORIGINAL, and for entries that are not scalable, the stated size is counted;
            // otherwise the bytes of a fresh encode count, so each scalable image is decoded once
            // for each of the three smaller scales.
            sizes[scale] = entries.sumOf { if (it.isScalable && scale != Scale.ORIGINAL) encode(it, scale).size.toLong() else it.fileSizeInBytes }
        }
        return AttachScalesData(ArrayList(entries), sizes)
    }

    /** Writes a copy of the entry with its image scaled, or returns the entry itself. */
    fun scaled(entry: MailAttacheEntry, scale: Scale): MailAttacheEntry {
        if (!entry.isScalable || scale == Scale.ORIGINAL) return entry
        // One file for each scale and name: a later entry with the same name overwrites the
        // earlier copy.
        val file = File(context.cacheDir, "scaled_${scale.name.lowercase()}_${entry.name}")
        file.writeBytes(encode(entry, scale))
        return MailAttacheEntryLocalFile(Uri.fromFile(file).toString(), entry.name, file.length())
    }

    private fun encode(entry: MailAttacheEntry, scale: Scale): ByteArray {
        val bitmap = context.contentResolver.openInputStream(Uri.parse(entry.uri)).use { BitmapFactory.decodeStream(it) }
        // Each side is scaled and rounded down, but kept at least 1 pixel: a 3x2 image at SMALL
        // gives 0.75 and 0.5, and both are raised to 1.
        val scaled = Bitmap.createScaledBitmap(
            bitmap, (bitmap.width * scale.factor).toInt().coerceAtLeast(1), (bitmap.height * scale.factor).toInt().coerceAtLeast(1), true
        )
        return ByteArrayOutputStream().also { scaled.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
    }
}
