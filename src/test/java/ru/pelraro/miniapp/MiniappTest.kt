/*
 * Checks VK sign-in for mini apps: the auth interactor's status for each outcome of the bind
 * check, the mini apps catalog screen, and the mini app screen. Each test works against its own
 * mail API server, and tearDown stops it and clears the static VK session. open starts a screen
 * with init data and waits until the screen shows its message or closes.
 */
package ru.pelraro.miniapp

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.vk.auth.main.VkClientAuthLib
import kotlinx.coroutines.runBlocking
import mailapi.MailApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import ru.pelraro.app.MiniAppsCatalogActivity
import ru.pelraro.app.MiniappActivity
import ru.pelraro.app.MiniappScreen
import ru.pelraro.app.TestWorld
import ru.pelraro.credentialsexchanger.core.CredentialsExchanger
import ru.pelraro.logic.content.impl.CommonDataManager
import ru.pelraro.miniapp.interaction.VkAuthInteractor.AuthStatus
import ru.pelraro.miniapp.interaction.VkAuthInteractorImpl
import ru.pelraro.miniapp.repo.BindInfoRepository

@RunWith(RobolectricTestRunner::class)
class MiniappTest {
    /**
     * lateinit: every test must assign it, or stop() in tearDown throws.
     */
    private lateinit var server: MailApiServer

    @After
    fun tearDown() {
        // Clears the static session so that one test's sign-in does not carry over into the next.
        VkClientAuthLib.session = null
        server.stop()
    }

    private fun <T : MiniappScreen> open(cls: Class<T>, data: String): T {
        val activity = Robolectric.buildActivity(cls, Intent(TestWorld.app, cls).putExtra(MiniappScreen.EXTRA_INIT_DATA, data)).setup().get()
        // Polls for up to five seconds, idling the main looper each round, until the screen is
        // closing or its message view is visible. This lets results from background threads reach
        // the views.
        val deadline = System.currentTimeMillis() + 5000
        while (!activity.isFinishing && findMessage(activity).visibility != View.VISIBLE && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            TestWorld.idle()
        }
        return activity
    }

    private fun findMessage(activity: MiniappScreen) =
        ((activity.findViewById<View>(android.R.id.content) as android.view.ViewGroup).getChildAt(0) as android.view.ViewGroup).getChildAt(0) as TextView

    /**
     * Events are the debug lines MailAnalytics writes under its tag, which ShadowLog captures.
     */
    private fun analytics() = ShadowLog.getLogsForTag("MailAnalytics").map { it.msg }

    @Test
    fun eachBindCheckOutcomeSetsTheStatusAndALinkedAccountIsSaved() = runBlocking {
        server = TestWorld.start()
        val repository = BindInfoRepository(TestWorld.app)
        val interactor = VkAuthInteractorImpl(CommonDataManager.from(TestWorld.app), CredentialsExchanger(TestWorld.app), repository)
        // With no binding on the server, the status is UNAUTHORIZED.
        interactor.authorize("1")
        assertEquals(AuthStatus.UNAUTHORIZED, interactor.authStatus().value)

        // A binding alone is not enough: the status stays UNAUTHORIZED until a VK session exists,
        // and only then becomes AUTHORIZED.
        server.bindVk(TestWorld.LOGIN, "1001", "vk-token")
        interactor.authorize("1")
        assertEquals(AuthStatus.UNAUTHORIZED, interactor.authStatus().value)
        VkClientAuthLib.session = "vk-session"
        interactor.authorize("1")
        assertEquals(AuthStatus.AUTHORIZED, interactor.authStatus().value)
        val deadline = System.currentTimeMillis() + 5000
        // The bind info is saved asynchronously, so the test polls for up to five seconds before
        // reading the VK id.
        while (repository.get(TestWorld.LOGIN) == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals("1001", repository.get(TestWorld.LOGIN)!!.vkId)

        // With the server stopped, the check fails and the status becomes DENIED rather than
        // UNAUTHORIZED.
        server.stop()
        interactor.authorize("1")
        assertEquals(AuthStatus.DENIED, interactor.authStatus().value)
    }

    @Test
    fun theCatalogShowsTheAuthorizedOrUnauthorizedStateAndClosesWhenDenied() {
        server = TestWorld.start()
        // Without a session, the catalog shows the vk_unauthorized text. With a session and a
        // binding, it lists the app names one per line.
        assertEquals(TestWorld.app.getString(R.string.vk_unauthorized), findMessage(open(MiniAppsCatalogActivity::class.java, "")).text.toString())

        VkClientAuthLib.session = "vk-session"
        server.bindVk(TestWorld.LOGIN, "1001", "vk-token")
        assertEquals("Weather\nGames", findMessage(open(MiniAppsCatalogActivity::class.java, "")).text.toString())

        // A failed check closes the catalog and shows the auth_error toast.
        server.stop()
        assertTrue(open(MiniAppsCatalogActivity::class.java, "").isFinishing)
        assertEquals(TestWorld.app.getString(R.string.auth_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anAuthorizedMiniappScreenShowsTheAppAndClosesOnAnError() {
        server = TestWorld.start()
        VkClientAuthLib.session = "vk-session"
        server.bindVk(TestWorld.LOGIN, "1001", "vk-token")
        val shown = open(MiniappActivity::class.java, "1")
        // App id 1 shows its name and link on two lines, and opening it logs the miniappShown
        // event.
        assertEquals("Weather\nhttps://vk.example/app1", findMessage(shown).text.toString())
        assertTrue(analytics().contains("event miniappShown"))

        val page = open(MiniappActivity::class.java, "https://vk.example/page")
        // A URL as init data opens that page with an empty name line.
        assertEquals("\nhttps://vk.example/page", findMessage(page).text.toString())

        // Id 404 ends in an error, and the screen closes.
        assertTrue(open(MiniappActivity::class.java, "404").isFinishing)
    }
}
