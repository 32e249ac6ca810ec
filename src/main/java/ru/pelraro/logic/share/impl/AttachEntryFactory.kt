package ru.pelraro.logic.share.impl

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import ru.pelraro.logic.content.MailAttacheEntry
import ru.pelraro.logic.content.MailAttacheEntryLocalFile

object AttachEntryFactory {
    /** File paths and file or content URIs, less those already attached; content names and sizes come from the resolver. */
    @JvmStatic
    fun createFromUris(resolver: ContentResolver, uris: List<String>, attached: List<MailAttacheEntry>): List<MailAttacheEntry> =
        uris.map { if (it.startsWith("/")) Uri.fromFile(File(it)) else Uri.parse(it) }
            .filter { uri -> attached.none { it.uri == uri.toString() } }
            .map { uri ->
                if (uri.scheme == ContentResolver.SCHEME_FILE) {
                    // Name and size come from the file itself; a file that does not exist has
                    // length 0.
                    File(uri.path!!).let { MailAttacheEntryLocalFile(uri.toString(), it.name, it.length()) }
                } else {
                    // A null cursor throws, and so does reading a row that is not there.
                    resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)!!.use {
                        it.moveToFirst()
                        // Columns follow the projection: 0 is the name, 1 the size.
                        MailAttacheEntry(uri.toString(), it.getString(0), it.getLong(1), MailAttacheEntry.SourceType.OTHER_APP)
                    }
                }
            }

    /** The files that the cloud app returns: their names, sizes and links. */
    @JvmStatic
    fun createFromCloud(context: Context, intent: Intent): List<MailAttacheEntry> {
        // Missing names give no entries. Sizes and links must be present and at least as long as
        // names.
        val names = intent.getStringArrayExtra("names").orEmpty()
        val sizes = intent.getLongArrayExtra("sizes")!!
        val links = intent.getStringArrayExtra("links")!!
        return names.indices.map { MailAttacheEntry(links[it], names[it], sizes[it], MailAttacheEntry.SourceType.CLOUD) }
    }

    /** The mini cloud's files selected under a tag, kept as "name|size|link" lines. */
    fun createFromCloudTag(context: Context, tag: String): List<MailAttacheEntry> =
        context.getSharedPreferences("cloud_files", Context.MODE_PRIVATE).getString(tag, "")!!.lines().filter { it.isNotEmpty() }.map {
            // limit = 3 keeps any '|' inside the link: "doc.pdf|2048|l|m" gives link "l|m". Fewer
            // than three fields or a non-numeric size throws.
            val (name, size, link) = it.split('|', limit = 3)
            MailAttacheEntry(link, name, size.toLong(), MailAttacheEntry.SourceType.MINICLOUD)
        }
}
