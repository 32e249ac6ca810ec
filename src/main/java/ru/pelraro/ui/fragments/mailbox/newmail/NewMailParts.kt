package ru.pelraro.ui.fragments.mailbox.newmail

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import androidx.core.view.ViewCompat
import com.my.mail.R
import java.util.Locale
import ru.pelraro.data.entities.AttachMoney
import ru.pelraro.glasha.utils.FolderGrantsManager
import ru.pelraro.logic.content.MailAttacheEntry
import ru.pelraro.logic.content.MessageContentEntityImpl
import ru.pelraro.logic.content.Permission
import ru.pelraro.logic.content.UploadType
import ru.pelraro.logic.mailboxquotas.SharedPrefMailQuotasStorage
import ru.pelraro.registration.validator.UserDataValidator
import ru.pelraro.ui.fragments.adapter.AttachmentsEditor
import ru.pelraro.utils.formatSize
import ru.pelraro.utils.rfc822.Rfc822Token

enum class WayToOpenNewEmail(val analyticsName: String) {
    OTHER("other"),
    NEW_EMAIL_POPUP_EMAIL_TO_MYSELF("new_email_popup_email_to_myself");

    companion object {
        /**
         * Matches the constant's name, not analyticsName. An unknown name gives null.
         */
        @JvmStatic
        fun from(name: String) = values().firstOrNull { it.name == name }
    }
}

/** Builds a message's HTML body from its plain text. */
enum class HtmlBodyFactory {
    NEW_MAIL_FRAGMENT;

    class BodyPlain(val text: String) {
        companion object {
            @JvmStatic
            fun from(text: String) = BodyPlain(text)
        }
    }

    /** The plain text escaped, with line breaks, above the quoted message. */
    fun getBodyHtml(
        context: Context, body: BodyPlain, login: String?, locale: Locale,
        quoted: MessageContentEntityImpl, attachMetadata: List<MailAttacheEntry>, withQuote: Boolean
    ): String {
        // Escaping comes before the <br> insertion, so the inserted tags stay markup. For example,
        // "a<b\nc" becomes "a&lt;b<br>c".
        val html = TextUtils.htmlEncode(body.text).replace("\n", "<br>")
        // An empty quoted body adds no blockquote, even with withQuote set.
        return "<div>$html</div>" + if (withQuote && quoted.bodyHtml.isNotEmpty()) "<blockquote>${quoted.bodyHtml}</blockquote>" else ""
    }

    companion object {
        @JvmStatic
        fun emptyAttachMetadata(context: Context) = emptyList<MailAttacheEntry>()
    }
}

/** The sender of the mail: the account's login, and the alias or delegated mailbox chosen as From. */
class NewMailSenderDelegate(private val fragment: NewMailFragment, private var login: String?) {
    private var sender: String? = null

    fun getLogin() = login

    /** Another login clears the chosen sender; the same login keeps it. */
    fun setLogin(login: String?) {
        // This compares against the old login before overwriting it. Setting the same login again
        // keeps the chosen sender.
        if (login != this.login) sender = null
        this.login = login
    }

    fun getFromEmail(): String? = sender ?: login

    fun setSender(sender: String) {
        // Choosing the login itself stores null, so getFromEmail falls back to whatever the login
        // is later.
        this.sender = sender.takeIf { it != login }
    }

    fun isAliasSelected() = fragment.aliases.any { it.alias == sender }

    fun isDelegateSelected() = sender != null && sender in FolderGrantsManager.getGrantedEmails()

    /**
     * Rebuilds the sender list and keeps the spinner on the chosen sender; a chosen sender that is
     * no longer offered falls back to the login.
     */
    fun refreshSender(): Boolean {
        fragment.updateAccountsList()
        // The spinner is placed on the sender as it was before the check below.
        fragment.accountSpinner?.setSelection(fragment.accountChooserAdapter.getLoginPosition(getFromEmail()))
        // Returns true only when a chosen sender was dropped.
        if (sender != null && !isAliasSelected() && !isDelegateSelected()) {
            sender = null
            return true
        }
        return false
    }

    fun saveState(outState: Bundle) {
        outState.putString("sender_login", login)
        outState.putString("sender_from", sender)
    }

    fun restoreState(savedState: Bundle) {
        // If no login was saved, the current login is kept.
        login = savedState.getString("sender_login", login)
        sender = savedState.getString("sender_from")
    }
}

class NewMailConfiguration(val headerLayout: Int)

class NewMailConfigurationFactory {
    fun create() = NewMailConfiguration(R.layout.new_mail_header)
}

/** Describes each recipient field to accessibility services and gives it an add-recipient action. */
class NewMailAccessibilityDelegate {
    /**
     * Each string serves both as the field's description and as its action label.
     */
    enum class LetterViewType(val description: Int) { TO(R.string.acs_add_to), CC(R.string.acs_add_copy), BCC(R.string.acs_add_blind_copy) }

    fun bindDescription(view: CompoundLetterView, type: LetterViewType) {
        view.contentDescription = view.context.getString(type.description)
    }

    fun bindActions(view: CompoundLetterView, type: LetterViewType) {
        ViewCompat.addAccessibilityAction(view, view.context.getString(type.description)) { _, _ ->
            view.getChildAt(view.childCount - 1).performClick()
        }
    }
}

/** Asks the fragment to request a permission when a recipients field needs it. */
class FragmentPermissionListener(private val fragment: androidx.fragment.app.Fragment) : CompoundLetterView.PermissionListener {
    override fun onPermissionRequired(permission: Permission) {
        val activity = fragment.activity ?: return
        // The permission is requested only when it is needed and can still be requested. With no
        // activity, nothing happens.
        if (permission.shouldBeRequested(activity) && !permission.cannotBeRequested(activity)) permission.request(fragment)
    }
}

class EmailAddresses(val to: List<Rfc822Token>, val cc: List<Rfc822Token>, val bcc: List<Rfc822Token>) {
    /**
     * The order is To, then Cc, then Bcc. EmailAddressesValidator reports the first bad address in
     * that order.
     */
    val all get() = to + cc + bcc
}

class RecipientsValidator : UserDataValidator<EmailAddresses> {
    /** No recipient in To, Cc or Bcc is an error. */
    override fun getValidationResult(value: EmailAddresses): UserDataValidator.Result =
        if (value.all.none { !it.address.isNullOrEmpty() }) UserDataValidator.ErrorResult(R.string.no_recipients)
        else UserDataValidator.OkResult()
}

class EmailAddressesValidator : UserDataValidator<EmailAddresses> {
    /** The first address that is not an e-mail address is an error naming it. */
    override fun getValidationResult(value: EmailAddresses): UserDataValidator.Result {
        val bad = value.all.firstOrNull { !EMAIL.matches(it.address.orEmpty()) }
        return if (bad != null) UserDataValidator.ErrorResult(R.string.invalid_email, bad.address.orEmpty().ifEmpty { bad.toString() })
        else UserDataValidator.OkResult()
    }

    private companion object {
        val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
    }
}

class SendDateValidator(private val context: Context) : UserDataValidator<Long> {
    /** A send time that is not in the future is an error. */
    override fun getValidationResult(value: Long): UserDataValidator.Result =
        if (value <= System.currentTimeMillis()) UserDataValidator.ErrorResult(R.string.schedule_date_in_past)
        else UserDataValidator.OkResult()
}

class AttachmentsSizeValidator(private val maxSize: Long) : UserDataValidator<Long> {
    /** A size over the limit is an error naming the limit. */
    override fun getValidationResult(value: Long): UserDataValidator.Result =
        if (value > maxSize) UserDataValidator.ErrorResult(R.string.attachments_too_big, maxSize.formatSize())
        else UserDataValidator.OkResult()
}

/**
 * With quotas on, attachments go as DEFAULT uploads while they fit the mail quota, smallest first;
 * the rest go to the cloud when cloud attachments are on. Mini cloud files always go to the cloud.
 */
class AttachmentUploadTypeSetter(private val editor: AttachmentsEditor, private val quotas: SharedPrefMailQuotasStorage) {
    fun apply(cloudEnabled: Boolean) {
        // The count starts from attachments already on the message. Ascending order lets the most
        // files fit the quota. For example, with a quota of 10, existing 4 and new files of 3 and
        // 5: the 3 makes 7 and goes DEFAULT; the 5 makes 12 and goes to the cloud.
        var total = editor.getAttachmentsSize(editor.getExistingAttachments())
        for (entry in editor.getAllAttachments().sortedBy { it.fileSizeInBytes }) {
            // Mini cloud files still add to the total.
            total += entry.fileSizeInBytes
            entry.uploadType = when {
                entry.sourceType == MailAttacheEntry.SourceType.MINICLOUD -> UploadType.CLOUD
                // With cloud off, every non-mini-cloud file stays DEFAULT, whatever the total.
                cloudEnabled && total > quotas.getMailQuota() -> UploadType.CLOUD
                else -> UploadType.DEFAULT
            }
        }
    }
}
