package ru.pelraro.logic.content

import android.content.Context
import java.io.Serializable
import ru.pelraro.data.entities.AttachMoney
import ru.pelraro.ui.fragments.AttachMoneyViewModel
import ru.pelraro.ui.fragments.adapter.AttachableEntity
import ru.pelraro.utils.formatSize

enum class UploadType { DEFAULT, CLOUD }

/** An attached file, named by its URI; two entries of one URI are the same attachment. */
open class MailAttacheEntry(
    val uri: String,
    val name: String,
    val fileSizeInBytes: Long,
    val sourceType: SourceType
) : AttachableEntity, Serializable {
    /**
     * MINICLOUD starts as CLOUD and all others as DEFAULT. It can be changed later.
     */
    var uploadType = if (sourceType == SourceType.MINICLOUD) UploadType.CLOUD else UploadType.DEFAULT

    enum class SourceType { LOCAL, OTHER_APP, CLOUD, MINICLOUD }

    /**
     * Built from the URI's hash, so the URI text stays out of the id. Different URIs may share
     * one.
     */
    val logIdentifier get() = "attach#${uri.hashCode()}"

    val isImage get() = isImage(name)

    /** A file that stays in the cloud, known by its link alone. */
    val isCloudFile get() = sourceType == SourceType.CLOUD || sourceType == SourceType.MINICLOUD

    /** An image whose content is on the device, where it can be scaled. */
    val isScalable get() = isImage && !isCloudFile

    /**
     * Name, size and source are ignored: a set keeps one entry per URI.
     */
    override fun equals(other: Any?) = other is MailAttacheEntry && other.uri == uri

    override fun hashCode() = uri.hashCode()

    companion object {
        /** Whether a file of this name is an image that can be scaled. */
        fun isImage(name: String) = name.substringAfterLast('.').lowercase() in setOf("jpg", "jpeg", "png", "webp")
    }
}

/** An attachment read from a file on the device. */
class MailAttacheEntryLocalFile(uri: String, name: String, size: Long) : MailAttacheEntry(uri, name, size, SourceType.LOCAL)

class MailAttacheMoney(private val money: AttachMoney) : AttachMoneyViewModel, AttachableEntity {
    val id get() = money.transactionId

    override fun isInvalid() = money.invalid

    fun isCancelable() = money.cancelable

    val amount get() = money.amount
}

enum class MailItemTransactionCategory { NO_CATEGORIES }

object AttachmentHelper {
    @JvmStatic
    fun getAttachmentsDescription(context: Context, count: Int, entries: List<MailAttacheEntry>): String =
        context.resources.getQuantityString(
            com.my.mail.R.plurals.attachments_description, count, count, entries.sumOf { it.fileSizeInBytes }.formatSize()
        )
}

/** The message quoted under a reply or forward; empty for a new mail. */
class MessageContentEntityImpl(val bodyHtml: String) {
    companion object {
        @JvmStatic
        fun empty() = MessageContentEntityImpl("")
    }
}
