package ru.pelraro.ui.fragments.adapter

import java.io.Serializable
import ru.pelraro.data.entities.AttachMoney
import ru.pelraro.logic.content.MailAttacheEntry
import ru.pelraro.logic.content.UploadType

/** The attachments of the mail being written: the initial ones, the added ones and money. */
class AttachmentsEditor @JvmOverloads constructor(private val state: State = State()) {
    private var listener: OnAttachChangedListener? = null

    class State : Serializable {
        val initialAttacheEntries = ArrayList<MailAttacheEntry>()
        val addedAttachments = ArrayList<MailAttacheEntry>()
        internal val removedAttachments = ArrayList<MailAttacheEntry>()
        internal val money = ArrayList<AttachMoney>()
        internal var moneyChanged = false
    }

    fun interface OnAttachChangedListener {
        fun onAttachChanged(entry: MailAttacheEntry?)
    }

    fun setOnAttachChangedListener(listener: OnAttachChangedListener) {
        this.listener = listener
    }

    fun getState() = state

    fun hasChanges() = state.addedAttachments.isNotEmpty() || state.removedAttachments.isNotEmpty() || state.moneyChanged

    fun getAttachments(): List<MailAttacheEntry> = getAllAttachments()

    fun getAllAttachments() = ArrayList(state.initialAttacheEntries - state.removedAttachments.toSet() + state.addedAttachments)

    /** Attachments that the server already holds: the initial ones of a forwarded or edited mail. */
    fun getExistingAttachments(): List<MailAttacheEntry> = state.initialAttacheEntries - state.removedAttachments.toSet()

    fun getAttachmentsByUploadType(type: UploadType) = getAllAttachments().filter { it.uploadType == type }

    fun getAttachmentsSize(entries: Collection<MailAttacheEntry>) = entries.sumOf { it.fileSizeInBytes }

    fun getMoneyAttachments(): List<AttachMoney> = state.money

    fun hasMoney() = state.money.isNotEmpty()

    fun addAttachments(entries: List<MailAttacheEntry>) {
        state.addedAttachments.addAll(entries)
        listener?.onAttachChanged(entries.lastOrNull())
    }

    fun removeAttachment(entry: MailAttacheEntry) {
        if (!state.addedAttachments.remove(entry)) state.removedAttachments.add(entry)
        listener?.onAttachChanged(entry)
    }

    /** Puts each entry in place of the attachment of the same name, as scaling returns them. */
    fun replaceAttachments(entries: List<MailAttacheEntry>) {
        val byName = entries.associateBy { it.name }
        state.addedAttachments.replaceAll { byName[it.name] ?: it }
        state.initialAttacheEntries.filter { it.name in byName }.forEach {
            state.removedAttachments.add(it)
            state.addedAttachments.add(byName.getValue(it.name))
        }
        listener?.onAttachChanged(null)
    }

    fun addMoney(money: AttachMoney) {
        state.money.add(money)
        state.moneyChanged = true
        listener?.onAttachChanged(null)
    }

    fun removeMoney() {
        state.money.clear()
        state.moneyChanged = true
        listener?.onAttachChanged(null)
    }
}
