// Small working replacement for the outside MailMessageContainer: a scroll container holding a
// header view above a WebView.
package com.nobu_games.android.view.web

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ScrollView

class MailMessageContainer(context: Context, attrs: AttributeSet?) : ScrollView(context, attrs) {
    private val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val webView = WebView(context)

    init {
        isFillViewport = true
        content.addView(webView)
        addView(content)
    }

    fun setHeader(header: View) = content.addView(header, 0)

    fun getWebView(): View = webView

    fun getScrollContainerY() = scrollY
}
