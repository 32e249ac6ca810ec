/*
 * Gives the emoji keyboard library its stickers: each one is shown as a single placeholder
 * drawable, with its id as the content description, and the packs come from the app configuration.
 */
package ru.pelraro.ui.fragments.mailbox.newmail

import android.content.Context
import android.widget.ImageView
import com.my.mail.R
import github.ankushsachdeva.emojicon.ImageLoader
import github.ankushsachdeva.emojicon.Sticker
import github.ankushsachdeva.emojicon.StickersProvider
import ru.pelraro.config.ConfigurationRepository

/** Shows stickers with the app's sticker placeholder. */
class EmojiImageLoaderAdapter(private val context: Context) : ImageLoader {
    override fun load(view: ImageView, sticker: Sticker) {
        view.setImageResource(R.drawable.ic_sticker)
        view.contentDescription = sticker.id
    }
}

/** The sticker packs of the app's configuration. */
class ConfigurationStickersProvider(private val context: Context) : StickersProvider {
    /**
     * The first colon splits the pack from its ids, so "cats:1,2" gives cats two stickers, 1 and
     * 2. A repeated pack name keeps its last entry.
     */
    override fun getStickers(): Map<String, List<Sticker>> =
        ConfigurationRepository.from(context).getConfiguration().getStickerPacks().associate { entry ->
            val (pack, stickers) = entry.split(':', limit = 2)
            pack to stickers.split(',').map { Sticker(pack, it) }
        }
}
