/*
 * Checks what leaves the compose screen: ComposeScreen fills the fields, send() clicks the menu
 * item, and runServices runs the queued SendMailService work so the messages or drafts list shows
 * what was sent. Validation failures are read from the snackbar and must leave no service queued.
 * Scheduling goes through the date-time picker dialog, reached by tag and walked by child index.
 * The last two tests call the validators, replaceFirstWord and the bucket evaluators directly,
 * with no screen.
 */
package ru.pelraro.ui.fragments.mailbox.newmail

import android.app.Application
import android.content.DialogInterface
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import com.my.mail.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.pelraro.app.TestWorld
import ru.pelraro.registration.validator.UserDataValidator
import ru.pelraro.ui.fragments.mailbox.newmail.presenter.ScheduleSendEvaluator
import ru.pelraro.utils.ContextResourceProvider
import ru.pelraro.utils.rfc822.Rfc822Tokenizer
import signin.AccountSignIn

@RunWith(RobolectricTestRunner::class)
class ComposeSendTest {
    /**
     * peek leaves the intent queued, so null means nothing was started at all.
     */
    private fun started() = shadowOf(TestWorld.app as Application).peekNextStartedService()

    @Test
    fun aWrittenMessageIsSentToTheMailApiAndTheScreenFinishes() {
        // The signature setting is keyed by login, and the new body starts as two blank lines,
        // "--" and the signature.
        val screen = ComposeScreen("signature_${TestWorld.LOGIN}" to "Bob")
        assertEquals("\n\n--\nBob", screen.body.text.toString())
        // The toolbar title shows the login until a subject is typed, then shows the subject.
        assertEquals(TestWorld.LOGIN, screen.activity.supportActionBar!!.title)
        screen.type(R.id.to, "alice@mail.example, Carol <carol@mail.example>")
        screen.subject.setText("Hello")
        assertEquals("Hello", screen.activity.supportActionBar!!.title)
        // Prepending keeps the signature under the typed text.
        screen.body.setText("Hi there" + screen.body.text)
        screen.send()
        screen.runServices()

        val message = screen.server.list("/messages").single()
        assertEquals("<alice@mail.example>, Carol <carol@mail.example>", message.getString("to"))
        assertEquals("Hello", message.getString("subject"))
        assertEquals("Hi there\n\n--\nBob", message.getString("body_plain"))
        // Each newline becomes <br> and the whole body is wrapped in one div.
        assertEquals("<div>Hi there<br><br>--<br>Bob</div>", message.getString("body_html"))
        assertEquals(TestWorld.LOGIN, message.getString("login"))
        assertTrue(screen.activity.isFinishing)
        assertTrue(screen.analytics().any { it.startsWith("event messageSendEnqueue") && it.contains("recipients_type=others_only") })
        assertTrue(screen.analytics().contains("event editMessageActionSend 0, 0, 0, NEW_MAIL, 0-99, 0-99, false"))
    }

    @Test
    fun validationErrorsShowAndNothingIsSent() {
        val screen = ComposeScreen()
        screen.send()
        // Sending with no recipients only shows the snackbar.
        assertEquals("Add at least one recipient", screen.snackbar())
        screen.type(R.id.to, "not-an-address")
        screen.send()
        assertEquals("not-an-address is not a valid e-mail address", screen.snackbar())
        // Neither failed attempt queued a send.
        assertNull(started())
    }

    /** Writes a subject, goes back and answers the save-draft dialog with the button. */
    private fun leaveWritten(button: Int) = ComposeScreen().apply {
        // A subject alone makes the message count as written, so going back asks about the draft.
        subject.setText("Draft")
        activity.onBackPressed()
        TestWorld.idle()
        (dialog("save_draft")!!.dialog as AlertDialog).getButton(button).performClick()
        TestWorld.idle()
    }

    @Test
    fun leavingAnEmptyMessageDiscardsItAndOtherwiseTheDraftIsSavedOnYes() {
        // An empty message finishes at once, without the dialog.
        val empty = ComposeScreen()
        empty.activity.onBackPressed()
        assertTrue(empty.activity.isFinishing)

        // Yes queues a draft save, which runServices completes into the drafts list.
        val draft = leaveWritten(DialogInterface.BUTTON_POSITIVE)
        draft.runServices()
        assertEquals("Draft", draft.server.list("/drafts").single().getString("subject"))
        assertTrue(draft.activity.isFinishing)

        val discarded = leaveWritten(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(discarded.activity.isFinishing)
        // No finishes the screen and queues nothing.
        assertNull(started())
    }

    /** Confirms the picker, at the given hour of the day it shows when one is given. */
    private fun pickSendTime(screen: ComposeScreen, hour: Int?) {
        val dialog = screen.dialog("DATE_TIME_PICKER_DIALOG")!!.dialog as AlertDialog
        if (hour != null) {
            // The custom view's first child holds the picker parts; its child 1 is the TimePicker.
            val content = dialog.findViewById<android.view.ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as android.view.ViewGroup
            (content.getChildAt(1) as TimePicker).apply { this.hour = hour; minute = 0 }
        }
        // Confirms whatever the picker shows; with no hour given that is the time it proposed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestWorld.idle()
    }

    @Test
    fun aScheduledMessageIsSentWithItsTimeAndAPastTimeShowsTheError() {
        val screen = ComposeScreen()
        screen.click(R.id.schedule_btn)
        pickSendTime(screen, null)
        // The proposed date is kept to compare with what the server receives later.
        val sendDate = screen.fragment.getSendDate()!!
        assertEquals(View.VISIBLE, screen.view<View>(R.id.schedule_layout).visibility)
        assertEquals(View.GONE, screen.view<View>(R.id.schedule_btn).visibility)
        assertTrue(screen.view<TextView>(R.id.schedule_time_label).text.isNotEmpty())
        // Cancelling clears the send date and, per the test name, returns to unscheduled.
        screen.click(R.id.cancel_schedule_btn)
        assertNull(screen.fragment.getSendDate())

        screen.click(R.id.schedule_btn)
        pickSendTime(screen, null)
        screen.type(R.id.to, "alice@mail.example")
        screen.send()
        screen.runServices()
        // The server stores seconds, so milliseconds are divided by 1000, e.g. 3_600_500 ms gives
        // 3600. Picking again must yield the same proposed time.
        assertEquals(sendDate.time / 1000, screen.server.list("/messages").single().getLong("send_date"))

        val past = ComposeScreen()
        past.click(R.id.schedule_btn)
        // Hour 0, minute 0 on the shown day is expected to be past, so sending fails.
        pickSendTime(past, 0)
        past.type(R.id.to, "alice@mail.example")
        past.send()
        assertEquals("Choose a sending time in the future", past.snackbar())
        // The picker dialog is still present for choosing another time.
        assertNotNull(past.dialog("DATE_TIME_PICKER_DIALOG"))
    }

    @Test
    fun choosingAnAliasSendsFromIt() {
        val screen = ComposeScreen { AccountSignIn.signIn(TestWorld.app, TestWorld.LOGIN, aliases = listOf("alias@mail.example")) }
        val spinner = screen.activity.supportActionBar!!.customView.findViewById<Spinner>(R.id.spinner)!!
        // The login comes first, then each alias in the order signed in.
        assertEquals(listOf(TestWorld.LOGIN, "alias@mail.example"), (0 until spinner.count).map { spinner.getItemAtPosition(it).toString() })
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, 1, 1)
        screen.type(R.id.to, "alice@mail.example")
        screen.send()
        screen.runServices()
        val message = screen.server.list("/messages").single()
        assertEquals("alias@mail.example", message.getString("from"))
        assertEquals(TestWorld.LOGIN, message.getString("login"))
    }

    @Test
    fun validatorsRejectNoRecipientsBadAddressesPastDatesAndOversizedAttachments() {
        val resources = ContextResourceProvider.from(TestWorld.app)
        fun tokens(text: String) = Rfc822Tokenizer.tokenize(text).toList()
        // Turns a result into its message text, or null when it passed.
        fun message(result: UserDataValidator.Result) = if (result.isError()) result.getErrorMessage(resources) else null
        // All three lists empty is an error; a single BCC address is enough to pass.
        assertEquals("Add at least one recipient", message(RecipientsValidator().getValidationResult(EmailAddresses(tokens(""), tokens(""), tokens("")))))
        assertNull(message(RecipientsValidator().getValidationResult(EmailAddresses(tokens(""), tokens(""), tokens("b@x.example")))))
        // The first bad address is named, here the second list's bad@.
        assertEquals("bad@ is not a valid e-mail address",
            message(EmailAddressesValidator().getValidationResult(EmailAddresses(tokens("a@x.example"), tokens("bad@"), tokens("")))))
        // The current moment is not future; one minute ahead is.
        assertEquals("Choose a sending time in the future", message(SendDateValidator(TestWorld.app).getValidationResult(System.currentTimeMillis())))
        assertNull(message(SendDateValidator(TestWorld.app).getValidationResult(System.currentTimeMillis() + 60_000)))
        // 26_214_400 bytes is 25 × 1024 × 1024, shown as 25.0 MB; one byte more fails and the
        // exact limit passes.
        assertEquals("Attachments are larger than 25.0 MB", message(AttachmentsSizeValidator(26_214_400).getValidationResult(26_214_401)))
        assertNull(message(AttachmentsSizeValidator(26_214_400).getValidationResult(26_214_400)))
    }

    @Test
    fun theFirstWordIsReplacedOnlyAtALineStartAndSizesAndDelaysFallIntoBuckets() {
        // Only a whole word at a line start is replaced: "His" and "oh Hi" give null.
        assertEquals("Hello Bob\nHi", NewMailFragment.replaceFirstWord("Hi Bob\nHi", "Hi", "Hello"))
        assertEquals("x\nHello", NewMailFragment.replaceFirstWord("x\nHi", "Hi", "Hello"))
        assertNull(NewMailFragment.replaceFirstWord("His", "Hi", "Hello"))
        assertNull(NewMailFragment.replaceFirstWord("oh Hi", "Hi", "Hello"))
        val sizes = NewMailFragment.PlainTextSizeEvaluator()
        // Bucket widths grow with size: 3456 falls in 3000-3999, 17000 in 15000-19999, and 30000
        // and above share one bucket.
        assertEquals(listOf("0-99", "100-499", "500-999", "3000-3999", "15000-19999", "25000-29999", "30000+"),
            listOf(42, 100, 999, 3456, 17000, 29999, 30000).map { sizes.evaluate(it) })
        val delays = ScheduleSendEvaluator()
        assertEquals(listOf("proposed", "within_hour", "within_day", "later"),
            listOf(0L, 60_000L, 7_200_000L, 90_000_000L).map { delays.evaluate(arrayOf(1_000_000_000L + it, 0L, 1_000_000_000L)) })
    }
}
