// Small working replacement for the emojicon library (its obfuscated member names kept as the app
// calls them): a panel at the bottom of the root layout with a smiles tab and a stickers tab that
// inserts into the bound EditText and calls the listeners. Stickers come from the app's provider.
package github.ankushsachdeva.emojicon

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import java.util.regex.Pattern

enum class TabType { SMILES, STICKERS }

class Sticker(val pack: String, private val id: String) {
    fun b() = id
}

fun interface ImageLoader {
    fun a(view: ImageView, sticker: Sticker)
}

fun interface StickersProvider {
    fun a(): Map<String, List<Sticker>>
}

fun interface EmojiTabChangeListener {
    fun a(type: TabType)
}

fun interface OnStickerInsertedListener {
    fun a(sticker: Sticker)
}

object StickersReplacer {
    private val pattern = Pattern.compile("\\[sticker:[^\\]]+\\]")

    @JvmStatic
    fun k(): Pattern = pattern
}

/** The body field; sticker tokens stay as text in it, so it draws nothing with the loader. */
class EmojiEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {
    fun b(loader: ImageLoader) {}
}

class EmojiconsPopup {
    fun interface AdditionalPaddingListener {
        fun a(paddingBottom: Int)
    }

    interface OnSoftKeyboardOpenCloseListener {
        fun a(keyboardHeight: Int)
        fun b()
    }
}

class EmojiconPopupDelegate {
    interface PopupShownListener {
        fun a()
        fun b()
    }

    private var root: ViewGroup? = null
    private var editText: EditText? = null
    private var panel: LinearLayout? = null
    private var tab = TabType.SMILES
    private var packIndex = 0
    private var packs: Map<String, List<Sticker>> = emptyMap()
    private var loader: ImageLoader? = null
    private var shownListener: PopupShownListener? = null
    private var stickerListener: OnStickerInsertedListener? = null
    private var tabListener: EmojiTabChangeListener? = null
    private var keyboardListener: EmojiconsPopup.OnSoftKeyboardOpenCloseListener? = null

    /** The soft keyboard opens when the bound field takes focus and closes when it loses it. */
    fun d(root: ViewGroup) {
        this.root = root
        root.viewTreeObserver.addOnGlobalFocusChangeListener { old, new ->
            if (new != null && new === editText) keyboardListener?.a(0) else if (old != null && old === editText) keyboardListener?.b()
        }
        root.post { if (editText?.isFocused == true) keyboardListener?.a(0) }
    }
    fun q(editText: EditText) { this.editText = editText }
    fun w(loader: ImageLoader) { this.loader = loader }
    fun x(provider: StickersProvider) { packs = provider.a() }
    fun y(listener: EmojiTabChangeListener) { tabListener = listener }
    fun t(listener: OnStickerInsertedListener) { stickerListener = listener }
    fun s(listener: PopupShownListener?) { shownListener = listener }
    fun p(listener: EmojiconsPopup.AdditionalPaddingListener?) {}
    fun r(listener: EmojiconsPopup.OnSoftKeyboardOpenCloseListener) { keyboardListener = listener }

    fun i(): Collection<String> = packs.keys
    fun e(packName: String) = packName in packs
    fun l() = panel != null

    fun v(packName: String) = u(packs.keys.indexOf(packName))

    fun u(index: Int) {
        packIndex = index
        render()
    }

    fun o(type: TabType) {
        tab = type
        render()
        tabListener?.a(type)
    }

    fun B() = if (l()) j() else show()

    fun j() {
        val shown = panel ?: return
        root?.removeView(shown)
        panel = null
        shownListener?.a()
    }

    fun g() {
        j()
        root = null
        editText = null
        keyboardListener = null
    }

    private fun show() {
        val root = root ?: return
        val view = LinearLayout(root.context).apply { setBackgroundColor(0xFFEEEEEE.toInt()) }
        val height = (200 * root.resources.displayMetrics.density).toInt()
        root.addView(view, if (root is RelativeLayout) RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
            .apply { addRule(RelativeLayout.ALIGN_PARENT_BOTTOM) } else ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height))
        panel = view
        render()
        shownListener?.b()
    }

    private fun render() {
        val panel = panel ?: return
        panel.removeAllViews()
        val size = (48 * panel.resources.displayMetrics.density).toInt()
        if (tab == TabType.SMILES) {
            SMILES.forEach { smile ->
                panel.addView(TextView(panel.context).apply {
                    text = smile
                    textSize = 28f
                    setOnClickListener { insert(smile) }
                }, size, size)
            }
        } else {
            packs.values.elementAtOrNull(packIndex)?.forEach { sticker ->
                panel.addView(ImageView(panel.context).apply {
                    loader?.a(this, sticker)
                    setOnClickListener {
                        insert("[sticker:${sticker.pack}/${sticker.b()}]")
                        stickerListener?.a(sticker)
                    }
                }, size, size)
            }
        }
    }

    private fun insert(text: String) {
        val field = editText ?: return
        field.text?.insert(field.selectionStart.coerceAtLeast(0), text)
    }

    private companion object {
        val SMILES = listOf("\u263A", "\u2764", "\u2600", "\u2605")
    }
}
