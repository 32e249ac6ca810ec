package ru.pelraro.utils.serialization

import android.content.Intent
import android.os.Parcel
import java.io.Serializable

/** An intent with all its extras, kept as its parcel bytes so that it can be serialized. */
class SerializableIntent(intent: Intent) : Serializable {
    private val bytes: ByteArray = Parcel.obtain().run {
        // Parcel bytes are a snapshot for the running platform, not a format meant to be stored
        // across versions.
        intent.writeToParcel(this, 0)
        marshall().also { recycle() }
    }

    fun value(): Intent = Parcel.obtain().run {
        unmarshall(bytes, 0, bytes.size)
        // unmarshall leaves the position at the end, so it is reset before reading.
        setDataPosition(0)
        Intent.CREATOR.createFromParcel(this).also {
            recycle()
            // Custom Parcelable extras then load with the app's class loader when read.
            it.setExtrasClassLoader(SerializableIntent::class.java.classLoader)
        }
    }
}
