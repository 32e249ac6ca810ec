// Small working replacement for the emojicon library: a panel at the bottom of the root layout
// with a smiles tab and a stickers tab that inserts into the bound EditText and calls the
// listeners. Stickers come from the app's provider.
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

class Sticker(val pack: String, val id: String)

fun interface ImageLoader {
    fun load(view: ImageView, sticker: Sticker)
}

fun interface StickersProvider {
    fun getStickers(): Map<String, List<Sticker>>
}

fun interface EmojiTabChangeListener {
    fun onTabChanged(type: TabType)
}

fun interface OnStickerInsertedListener {
    fun onStickerInserted(sticker: Sticker)
}

object StickersReplacer {
    private val pattern = Pattern.compile("\\[sticker:[^\\]]+\\]")

    @JvmStatic
    fun getPattern(): Pattern = pattern
}

/** The body field; sticker tokens stay as text in it, so it draws nothing with the loader. */
class EmojiEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {
    fun setImageLoader(loader: ImageLoader) {}
}

class EmojiconsPopup {
    fun interface AdditionalPaddingListener {
        fun onAdditionalPaddingChanged(paddingBottom: Int)
    }

    interface OnSoftKeyboardOpenCloseListener {
        fun onKeyboardOpen(keyboardHeight: Int)
        fun onKeyboardClose()
    }
}

class EmojiconPopupDelegate {
    interface PopupShownListener {
        fun onPopupDismissed()
        fun onPopupShown()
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
    fun attachTo(root: ViewGroup) {
        this.root = root
        root.viewTreeObserver.addOnGlobalFocusChangeListener { old, new ->
            if (new != null && new === editText) keyboardListener?.onKeyboardOpen(0) else if (old != null && old === editText) keyboardListener?.onKeyboardClose()
        }
        root.post { if (editText?.isFocused == true) keyboardListener?.onKeyboardOpen(0) }
    }
    fun setEditText(editText: EditText) { this.editText = editText }
    fun setImageLoader(loader: ImageLoader) { this.loader = loader }
    fun setStickersProvider(provider: StickersProvider) { packs = provider.getStickers() }
    fun setTabChangeListener(listener: EmojiTabChangeListener) { tabListener = listener }
    fun setOnStickerInsertedListener(listener: OnStickerInsertedListener) { stickerListener = listener }
    fun setPopupShownListener(listener: PopupShownListener?) { shownListener = listener }
    fun setAdditionalPaddingListener(listener: EmojiconsPopup.AdditionalPaddingListener?) {}
    fun setOnSoftKeyboardOpenCloseListener(listener: EmojiconsPopup.OnSoftKeyboardOpenCloseListener) { keyboardListener = listener }

    fun getStickerPackNames(): Collection<String> = packs.keys
    fun hasStickerPack(packName: String) = packName in packs
    fun isShowing() = panel != null

    fun selectStickerPack(packName: String) = selectStickerPack(packs.keys.indexOf(packName))

    fun selectStickerPack(index: Int) {
        packIndex = index
        render()
    }

    fun selectTab(type: TabType) {
        tab = type
        render()
        tabListener?.onTabChanged(type)
    }

    fun toggle() = if (isShowing()) dismiss() else show()

    fun dismiss() {
        val shown = panel ?: return
        root?.removeView(shown)
        panel = null
        shownListener?.onPopupDismissed()
    }

    fun release() {
        dismiss()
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
        shownListener?.onPopupShown()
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
                    loader?.load(this, sticker)
                    setOnClickListener {
                        insert("[sticker:${sticker.pack}/${sticker.id}]")
                        stickerListener?.onStickerInserted(sticker)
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
