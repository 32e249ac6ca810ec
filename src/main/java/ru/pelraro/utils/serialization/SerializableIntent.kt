package ru.pelraro.utils.serialization

import android.content.Intent
import java.io.Serializable

/** An intent kept as its URI form, so it can be serialized. */
class SerializableIntent(intent: Intent) : Serializable {
    private val uri = intent.toUri(Intent.URI_INTENT_SCHEME)

    fun value(): Intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME)
}
