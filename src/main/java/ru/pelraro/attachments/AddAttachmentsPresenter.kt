/*
 * Turns attachment sources (file paths, gallery items, shared intents, cloud tags) into attachment
 * entries and passes each request's entries to the view in one addAttachments call. Paths, gallery
 * items and shared URIs all go through AttachEntryFactory.createFromUris with the context's
 * content resolver.
 */
package ru.pelraro.attachments

import android.content.Context
import android.content.Intent
import ru.pelraro.logic.content.MailAttacheEntry
import ru.pelraro.logic.share.impl.AttachEntryFactory

interface AddAttachmentsPresenter {
    interface View {
        fun addAttachments(entries: List<MailAttacheEntry>)
    }

    fun addFiles(paths: List<String>)
    fun addFromAnotherApp(intent: Intent)
    fun addFromGallery(paths: List<*>)
    fun addFromCloud(tag: String?)
}

class AddAttachmentsPresenterImpl(private val context: Context, private val view: AddAttachmentsPresenter.View) : AddAttachmentsPresenter {
    override fun addFiles(paths: List<String>) = add(paths)

    /**
     * Gallery items may be of any type; their toString is used as the URI.
     */
    override fun addFromGallery(paths: List<*>) = add(paths.map { it.toString() })

    /** Takes every URI of a multi-select, else the single one. */
    override fun addFromAnotherApp(intent: Intent) {
        val clip = intent.clipData
        // A share with no clip data and no data URI gives an empty list, which is still passed to
        // the view.
        add(if (clip != null) (0 until clip.itemCount).map { clip.getItemAt(it).uri.toString() } else listOfNotNull(intent.dataString))
    }

    override fun addFromCloud(tag: String?) {
        // A null tag adds nothing, and the view is not called.
        if (tag != null) view.addAttachments(AttachEntryFactory.createFromCloudTag(context, tag))
    }

    private fun add(uris: List<String>) {
        view.addAttachments(AttachEntryFactory.createFromUris(context.contentResolver, uris, ArrayList()))
    }
}
