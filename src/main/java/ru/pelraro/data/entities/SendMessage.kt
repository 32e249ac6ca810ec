/*
 * Carries what a send or a draft save needs, and the money transfers attached to a mail.
 * SendMessagePersistParamsImpl is filled field by field before it is handed on. AttachMoney is
 * written to a Parcel and read back in one fixed field order. The mapper turns aliases into
 * spinner items.
 */
package ru.pelraro.data.entities

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable
import ru.pelraro.logic.cmd.attachments.ProgressData
import ru.pelraro.logic.cmd.sendmessage.SendMessageType
import ru.pelraro.logic.content.MailItemTransactionCategory
import ru.pelraro.logic.content.ProgressDetachable
import ru.pelraro.logic.content.SendMessageParams
import ru.pelraro.ui.fragments.adapter.AccountChooserSpinnerAdapter
import ru.pelraro.ui.fragments.adapter.AttachmentsEditor

enum class DraftType { REPLY, FORWARD }

/** What a send or a draft save hands to SendMailService. */
class SendMessagePersistParamsImpl : SendMessageParams, Serializable {
    override var to = ""
    override var login = ""
    var subject = ""
    var messageBodyPlain = ""
    var messageBodyHtml = ""
    var cc = ""
    var bcc = ""
    var from: String? = null
    var attachmentsState: AttachmentsEditor.State? = null
        private set
    var sendMessageType: SendMessageType? = null
    var sendingModeMessageId: String? = null
    var draftType: DraftType? = null
    var forwardMessageId: String? = null
    var replyMessageId: String? = null
    var sendDate = 0L
    var htmlBodyFactory: String? = null
    var transactionCategory: MailItemTransactionCategory? = null
    var isDraft = false
    var progressHandler: ProgressDetachable<*, ProgressData>? = null

    /**
     * maxCount is not read; only the state is kept, and it replaces any earlier one.
     */
    fun saveAttachmentsEditorState(state: AttachmentsEditor.State, maxCount: Int) {
        attachmentsState = state
    }
}

/** A money transfer attached to a mail, as the money transfer service returns it. */
class AttachMoney(
    val transactionId: String,
    val amount: Long,
    val invalid: Boolean,
    val cancelable: Boolean
) : Parcelable, Serializable {
    /**
     * The booleans are written as the ints 1 and 0; createFromParcel must read the fields in
     * exactly this order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(transactionId)
        dest.writeLong(amount)
        dest.writeInt(if (invalid) 1 else 0)
        dest.writeInt(if (cancelable) 1 else 0)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<AttachMoney> {
            // Reads the fields in write order; a null transaction id fails at the !!, and any int
            // other than 1 reads as false.
            override fun createFromParcel(source: Parcel) =
                AttachMoney(source.readString()!!, source.readLong(), source.readInt() == 1, source.readInt() == 1)

            override fun newArray(size: Int) = arrayOfNulls<AttachMoney>(size)
        }
    }
}

object ArrayAdapterEntityMapper {
    /**
     * Keeps only each alias text, in the same order; the account is dropped.
     */
    @JvmStatic
    fun mapAliases(aliases: List<Alias>) = aliases.map { AccountChooserSpinnerAdapter.Item(it.alias) }
}
