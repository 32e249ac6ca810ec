/*
 * Drives the compose screen under Robolectric to check recipients bubbles, contact suggestions,
 * the emoji panel, the clipboard offer and state that must survive recreation. Contacts go in
 * through the contacts provider first, then ComposeScreen builds the activity, and each helper
 * works the views as a user would, idling the main looper after steps that post work.
 * chooseInAddressBook captures the intent the fragment starts, runs the address book on it and
 * feeds the result back through onActivityResult. The request code it passes must match the field
 * whose icon was clicked. Assertions read bubble tokens, adapter rows, view visibility and the
 * analytics log.
 */
package ru.pelraro.ui.fragments.mailbox.newmail

import android.Manifest
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.my.mail.R
import java.io.File
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import signin.AccountSignIn
import ru.pelraro.app.TestWorld
import ru.pelraro.data.provider.ContactsProvider
import ru.pelraro.logic.content.MailAttacheEntryLocalFile
import ru.pelraro.ui.RequestCode
import ru.pelraro.ui.addressbook.AddressBookActivity

@RunWith(RobolectricTestRunner::class)
class ComposeRecipientsTest {
    /**
     * Inserts one row with name and email columns, so both the address book and the suggestions
     * adapter have a contact to list.
     */
    private fun addContact(name: String, email: String) {
        TestWorld.app.contentResolver.insert(ContactsProvider.contentUri, ContentValues().apply { put("name", name); put("email", email) })
    }

    private fun addresses(screen: ComposeScreen, id: Int) = screen.field(id).getTokens().map { it.address }

    /** Taps the field's add icon and the address book's row, and hands the choice back. */
    private fun chooseInAddressBook(screen: ComposeScreen, field: Int, code: RequestCode, row: Int) {
        // The field's last child is taken as its add icon; clicking it makes the fragment start
        // the address book for a result.
        screen.field(field).let { it.getChildAt(it.childCount - 1).performClick() }
        // Takes the intent that click queued, so the address book below is built with exactly the
        // extras the fragment sent.
        val intent = shadowOf(screen.activity).nextStartedActivityForResult.intent
        val book = Robolectric.buildActivity(AddressBookActivity::class.java, intent).setup().get()
        // Clicking the row by index picks that contact, and the address book sets its result code
        // and intent on its shadow.
        book.findViewById<ListView>(android.R.id.list)!!.let { shadowOf(it).performItemClick(row) }
        // The result is handed back by hand. The request code tells the fragment which field
        // receives the address, so it has to name the field clicked above.
        screen.fragment.onActivityResult(code.id(), shadowOf(book).resultCode, shadowOf(book).resultIntent)
        TestWorld.idle()
    }

    private fun suggestions(screen: ComposeScreen, field: Int, text: String): List<String> {
        val textView = screen.field(field).getTextView()
        // Focus comes before the text so the field filters its suggestions for what is typed.
        textView.requestFocus()
        textView.setText(text)
        // Polls because suggestions arrive after filtering; on timeout it returns and the caller's
        // assertion reports whatever rows exist.
        screen.waitFor { textView.adapter.count > 0 }
        return (0 until textView.adapter.count).map { textView.adapter.getItem(it).toString() }
    }

    @Test
    fun aChosenContactBecomesABubbleAndLeavesTheSuggestionsAndMailToMyselfAddsTheSender() {
        addContact("Alice", "alice@mail.example")
        addContact("Alina", "alina@mail.example")
        // Granted before the screen is built, so the fragment may read contacts from the start.
        shadowOf(TestWorld.app as Application).grantPermissions(Manifest.permission.READ_CONTACTS)
        val screen = ComposeScreen()
        // Row 0 of the address book is the account's own address, as the TO choice below shows, so
        // row 1 is Alice.
        chooseInAddressBook(screen, R.id.copy, RequestCode.SELECT_ADDRESS_FOR_CC_FIELD, 1)
        assertEquals(listOf("alice@mail.example"), addresses(screen, R.id.copy))
        // Alice is already a CC bubble, so "ali" in BCC only suggests Alina, even though both
        // names match.
        assertEquals(listOf("Alina <alina@mail.example>"), suggestions(screen, R.id.blind_copy, "ali"))

        // Picking row 0 for TO adds the signed-in login as a plain address.
        chooseInAddressBook(screen, R.id.to, RequestCode.SELECT_ADDRESS_FOR_TO_FIELD, 0)
        assertEquals(listOf(TestWorld.LOGIN), addresses(screen, R.id.to))
    }

    @Test
    fun grantingTheContactsPermissionReloadsTheSuggestions() {
        // The screen is built before the permission exists, so the later result has to trigger the
        // reload.
        val screen = ComposeScreen()
        addContact("Bob", "bob@mail.example")
        shadowOf(TestWorld.app as Application).grantPermissions(Manifest.permission.READ_CONTACTS)
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED.
        screen.fragment.onRequestPermissionsResult(0, arrayOf(Manifest.permission.READ_CONTACTS), intArrayOf(0))
        assertEquals(listOf("Bob <bob@mail.example>"), suggestions(screen, R.id.to, "bo"))
    }

    /**
     * The last child of the fragment's root view is taken as the panel's item container; child 0
     * is its first smile or sticker.
     */
    private fun panel(screen: ComposeScreen) = (screen.fragment.view as ViewGroup).let { it.getChildAt(it.childCount - 1) as ViewGroup }

    @Test
    fun theEmojiPanelInsertsSmilesAndStickersAndOpensTheIntentsStickerPackOnce() {
        val screen = ComposeScreen()
        // The body is focused first so the inserted smile lands at its cursor, the start of the
        // empty body.
        screen.body.requestFocus()
        screen.click(R.id.toggle_btn)
        assertEquals(View.VISIBLE, screen.view<View>(R.id.emoji_panel).visibility)
        panel(screen).getChildAt(0).performClick()
        assertTrue(screen.body.text.startsWith("\u263A"))
        screen.click(R.id.panel_btn_stickers)
        assertTrue(screen.view<View>(R.id.panel_btn_stickers).isActivated)
        panel(screen).getChildAt(0).performClick()
        // A sticker is inserted as tag text naming pack and sticker; the body text is the
        // assertion message so a failure shows it.
        assertTrue(screen.body.text.toString(), screen.body.text.contains("[sticker:classic/smile]"))
        screen.click(R.id.panel_btn_close)
        assertEquals(View.VISIBLE, screen.view<View>(R.id.toggle_btn).visibility)
        // containsAll ignores order and any other analytics lines.
        assertTrue(screen.analytics().containsAll(listOf("event smileInsert", "event emojiTabSelected STICKERS", "event stickerInsert default, smile")))

        // This action plus a pack name makes the screen open the stickers tab already active; its
        // inserts are logged as promo instead of default.
        val intent = Intent(TestWorld.app, ru.pelraro.app.NewMailActivity::class.java)
            .setAction("com.my.mail.action.NEW_MAIL_WITH_STICKER").putExtra("sticker-pack-name", "classic")
        val promo = ComposeScreen(intent = intent)
        assertTrue(promo.view<View>(R.id.panel_btn_stickers).isActivated)
        panel(promo).getChildAt(1).performClick()
        assertTrue(promo.analytics().contains("event stickerInsert promo, wink"))
    }

    @Test
    fun copiedTextIsOfferedWhileAFieldHasFocusAndInsertedAtItsCursor() {
        (TestWorld.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", "copied"))
        // The clip is set before the screen exists, so the offer is built from it as soon as a
        // field takes focus.
        val screen = ComposeScreen()
        screen.subject.setText("Re: ")
        screen.subject.requestFocus()
        // Cursor at 4 sits after "Re: ", so the paste is appended there rather than replacing the
        // text.
        screen.subject.setSelection(4)
        val root = screen.fragment.view as ViewGroup
        // The offer is the root's last child while the subject has focus.
        val offer = root.getChildAt(root.childCount - 1) as TextView
        assertEquals("Paste: copied", offer.text.toString())
        // The shadow activity is told the subject has focus, so the click finds the field to paste
        // into.
        shadowOf(screen.activity).setCurrentFocus(screen.subject)
        offer.performClick()
        assertEquals("Re: copied", screen.subject.text.toString())
        screen.body.requestFocus()
        // After focus moves to the body, no child of the root still shows the offer.
        assertTrue((0 until root.childCount).none { (root.getChildAt(it) as? TextView)?.text == "Paste: copied" })
    }

    @Test
    fun recipientsCcBccAttachmentsTheSendTimeAndTheSenderSurviveResumeAndRecreationAlsoThroughTheFile() {
        // signIn runs after TestWorld.start and before the activity is built, so the alias is
        // there when the sender spinner fills.
        val screen = ComposeScreen { AccountSignIn.signIn(TestWorld.app, TestWorld.LOGIN, aliases = listOf("alias@mail.example")) }
        val spinner = { screen.activity.supportActionBar!!.customView.findViewById<Spinner>(R.id.spinner)!! }
        // Position 1 is the alias; the listener is called directly, as no user tap is simulated.
        spinner().onItemSelectedListener!!.onItemSelected(spinner(), null, 1, 1)
        // Starts the address book from TO, then the lifecycle round trip below returns to the
        // screen with no result delivered.
        screen.field(R.id.to).let { it.getChildAt(it.childCount - 1).performClick() }
        screen.controller.pause().stop().restart().start().resume()
        TestWorld.idle()
        screen.type(R.id.to, "alice@mail.example")
        // Focusing the combined CC/BCC field opens the separate CC field, whose visibility check()
        // asserts.
        screen.field(R.id.copy_blind_copy).getTextView().requestFocus()
        screen.type(R.id.copy, "carol@mail.example")
        val file = File(TestWorld.app.filesDir, "notes.txt").apply { writeText("notes") }
        // A 5-byte file, hence the "1 attachment, 5 B" label.
        screen.fragment.addAttachments(listOf(MailAttacheEntryLocalFile(file.toURI().toString(), "notes.txt", 5)))
        // One hour ahead, so the send date counts as future.
        val sendDate = Date(System.currentTimeMillis() + 3_600_000)
        screen.fragment.onDateTimeSelected(sendDate, sendDate, "date")

        // check() reads through ComposeScreen's getters, so after each recreate it sees the new
        // activity and fragment.
        fun check() {
            assertEquals(listOf("alice@mail.example"), addresses(screen, R.id.to))
            assertEquals(listOf("carol@mail.example"), addresses(screen, R.id.copy))
            assertEquals(View.VISIBLE, screen.view<View>(R.id.copy).visibility)
            assertEquals("1 attachment, 5 B", screen.view<TextView>(R.id.mailbox_attach_count_label).text.toString())
            assertEquals(sendDate, screen.fragment.getSendDate())
            assertEquals("alias@mail.example", spinner().selectedItem.toString())
        }
        // The lowered big_bundle_max_size value is committed before either recreation.
        TestWorld.app.getSharedPreferences("settings", 0).edit().putInt("big_bundle_max_size", 10).commit()
        screen.controller.recreate()
        TestWorld.idle()
        check()

        screen.controller.recreate()
        // The second recreate waits for the attachment label, and the log checked below shows
        // those attachments were restored from a file.
        screen.waitFor { screen.view<TextView>(R.id.mailbox_attach_count_label).text.isNotEmpty() }
        check()
        assertTrue(ShadowLog.getLogsForTag("NewMailFragment").any { it.msg == "Restore attachments from file" })
        // Sending after both recreations still goes from the alias while the login stays the
        // account.
        screen.send()
        screen.runServices()
        val message = screen.server.list("/messages").single()
        assertEquals("alias@mail.example", message.getString("from"))
        assertEquals(TestWorld.LOGIN, message.getString("login"))
    }
}
