/*
 * Hosts the compose screen under the shared toolbar and two mini app screens built on a view-only
 * base. NewMailActivity places the compose fragment once and lets it handle back first.
 * MiniappScreen builds its layout in code and offers showText and showPage. Each subclass creates
 * its view model after super.onCreate and passes it the launching intent's init data, so the views
 * exist before any view model callback draws into them.
 */
package ru.pelraro.app

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.my.mail.R
import com.vk.superapp.api.dto.app.WebApiApplication
import dagger.hilt.android.AndroidEntryPoint
import ru.pelraro.auth.BaseToolbarActivity
import ru.pelraro.march.viewmodel.obtainViewModel
import ru.pelraro.miniapp.presentation.MiniAppsCatalogViewModel
import ru.pelraro.miniapp.presentation.MiniappViewModel
import ru.pelraro.miniapp.presentation.VkMiniappsAuthView
import ru.pelraro.ui.OnBackPressedCallback
import ru.pelraro.ui.fragments.mailbox.newmail.NewMailFragment
import ru.pelraro.ui.fragments.mailbox.newmail.WayToOpenNewEmail
import ru.pelraro.ui.fragments.view.toolbar.base.ToolbarManager
import ru.pelraro.ui.fragments.view.toolbar.base.ToolbarManagerResolver

/** The launcher: the compose screen under the toolbar; back goes to the screen first. */
@AndroidEntryPoint(BaseToolbarActivity::class)
class NewMailActivity : Hilt_NewMailActivity(), ToolbarManagerResolver {
    /**
     * Created on first use and then kept, so getToolbarManager returns one instance for the life
     * of the activity.
     */
    private val manager by lazy { ToolbarManager(this) }

    override fun getToolbarManager() = manager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a fresh start: after recreation the fragment manager restores the fragment, and
        // adding it again would stack a second compose screen in the container.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.container, NewMailFragment.newInstance(WayToOpenNewEmail.OTHER, null)).commit()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back reaches the activity only when the container has no fragment, the fragment is not
        // an OnBackPressedCallback, or its onBackPressed returns false.
        if ((supportFragmentManager.findFragmentById(R.id.container) as? OnBackPressedCallback)?.onBackPressed() != true) {
            super.onBackPressed()
        }
    }
}

/** A mini app screen started with its init data: a page, a message, or progress while authorizing. */
abstract class MiniappScreen : AppCompatActivity(), VkMiniappsAuthView {
    protected lateinit var webView: WebView
    protected lateinit var message: TextView
    private lateinit var progress: ProgressBar

    /**
     * An empty string when the intent carries no init data, never null.
     */
    protected val initData get() = intent.getStringExtra(EXTRA_INIT_DATA).orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The page and the message start hidden, so only the progress bar shows until a view
        // callback changes that.
        webView = WebView(this).apply { visibility = View.GONE }
        message = TextView(this).apply { visibility = View.GONE; gravity = Gravity.CENTER; textSize = 18f }
        progress = ProgressBar(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(message)
            addView(progress)
            // Zero height with weight 1 gives the web view all the space left below the message
            // and the progress bar.
            addView(webView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
    }

    /**
     * Hides the progress first, so every text result also ends the loading state.
     */
    protected fun showText(text: CharSequence) {
        hideProgress()
        message.text = text
        message.visibility = View.VISIBLE
    }

    /**
     * Shows the title and the URL as text above the page; with an empty title the text starts with
     * a newline.
     */
    protected fun showPage(title: String, url: String) {
        showText("$title\n$url")
        webView.visibility = View.VISIBLE
        webView.loadUrl(url)
    }

    override fun showUnauthorizedState() = showText(getString(R.string.vk_unauthorized))

    /**
     * Only a toast: the current views stay as they are, and the progress bar keeps showing.
     */
    override fun showError(messageRes: Int) = Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show()

    override fun close() = finish()

    override fun hideProgress() {
        progress.visibility = View.GONE
    }

    companion object {
        const val EXTRA_INIT_DATA = "init_data"
    }
}

@AndroidEntryPoint(MiniappScreen::class)
class MiniappActivity : Hilt_MiniappActivity(), MiniappViewModel.View {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must follow super.onCreate, because the view model's callbacks draw into the views the
        // base creates there.
        obtainViewModel(this, MiniappViewModel::class.java, this).init(initData)
    }

    override fun showApp(app: WebApiApplication, url: String) {
        showPage(app.title, url)
    }

    /**
     * No app title is known here, so the text above the page is a blank line followed by the URL.
     */
    override fun showUrl(url: String) = showPage("", url)
}

@AndroidEntryPoint(MiniappScreen::class)
class MiniAppsCatalogActivity : Hilt_MiniAppsCatalogActivity(), MiniAppsCatalogViewModel.View {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        obtainViewModel(this, MiniAppsCatalogViewModel::class.java, this).init(initData)
    }

    /**
     * Lists the titles from WebApiApplication.list() one per line; an empty list gives an empty
     * message.
     */
    override fun showAuthorizedState() = showText(WebApiApplication.list().joinToString("\n") { it.title })
}
