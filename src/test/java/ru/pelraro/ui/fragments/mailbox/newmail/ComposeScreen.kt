/*
 * Wraps one run of NewMailActivity with the actions tests perform on it. The constructor starts
 * TestWorld with the given settings, runs signIn, builds and sets up the activity with an optional
 * intent, then idles. That order means sign-in state exists before the activity is created.
 * activity, fragment and the views are getters, so they follow the controller across recreate.
 * Most actions idle the main looper so posted work finishes before a test asserts.
 */
package ru.pelraro.ui.fragments.mailbox.newmail

import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.my.mail.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import ru.pelraro.app.NewMailActivity
import ru.pelraro.app.TestWorld
import ru.pelraro.logic.sendmessage.SendMailService

/** The launcher's compose screen as a user works it, with the mail API stand-in behind it. */
class ComposeScreen(vararg settings: Pair<String, Any>, intent: Intent? = null, signIn: () -> Unit = {}) {
    // The value TestWorld.start returns; tests read sent data from it with list.
    val server = TestWorld.start(*settings).also { signIn() }
    val controller = Robolectric.buildActivity(NewMailActivity::class.java, intent).setup()
    val activity get() = controller.get()
    val fragment get() = activity.supportFragmentManager.findFragmentById(R.id.container) as NewMailFragment
    val subject get() = view<EditText>(R.id.subject)
    val body get() = view<EditText>(R.id.mailbox_create_new_body)

    init {
        TestWorld.idle()
    }

    // Fails with a null-pointer error when the id is not in the current layout.
    fun <T : View> view(id: Int): T = activity.findViewById(id)!!

    fun field(id: Int) = view<CompoundLetterView>(id)

    /** Types into a recipients field and leaves it, which commits the addresses. */
    fun type(id: Int, text: String) {
        field(id).getTextView().apply { requestFocus(); setText(text) }
        // Moving focus to the subject is what commits the typed addresses as bubbles.
        subject.requestFocus()
    }

    fun click(id: Int) {
        view<View>(id).performClick()
        TestWorld.idle()
    }

    fun send() {
        shadowOf(activity).clickMenuItem(R.id.toolbar_action_send)
        TestWorld.idle()
    }

    /** Runs the services the app started, as Android would. */
    fun runServices() {
        // Runs each queued service intent through a fresh SendMailService, including any queued
        // while handling an earlier one, until none is left.
        while (true) {
            val intent = shadowOf(TestWorld.app as Application).nextStartedService ?: break
            Robolectric.buildIntentService(SendMailService::class.java, intent).create().handleIntent()
            TestWorld.idle()
        }
    }

    fun dialog(tag: String) = activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    fun snackbar() = view<ViewGroup>(R.id.coordinator_layout).let { if (it.childCount == 0) null else (it.getChildAt(0) as TextView).text.toString() }

    // Each line logged under the MailAnalytics tag, in order.
    fun analytics() = ShadowLog.getLogsForTag("MailAnalytics").map { it.msg }

    fun waitFor(condition: () -> Boolean) {
        // Gives up silently after ten seconds, leaving failure to the caller's assertions.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            TestWorld.idle()
        }
    }
}
