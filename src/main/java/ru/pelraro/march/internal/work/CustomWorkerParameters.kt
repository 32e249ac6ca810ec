/*
 * Moves worker parameters through WorkManager input data by Java-serializing each property into a
 * byte array under the property's name. Subclasses declare properties 'by serializable()', and all
 * of these share the values map. toInputData encodes that map, and getParams decodes every input
 * key into the given instance.
 */
package ru.pelraro.march.internal.work

import androidx.work.Data
import androidx.work.WorkerParameters
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Worker params whose properties travel in WorkManager's input data, serialized by name. */
open class CustomWorkerParameters {
    internal val values = mutableMapOf<String, Any?>()

    protected fun <T> serializable() = object : ReadWriteProperty<CustomWorkerParameters, T?> {
        // A property never set reads as null. The cast is unchecked, so a wrong type fails only
        // where the value is used.
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: CustomWorkerParameters, property: KProperty<*>) = values[property.name] as T?

        override fun setValue(thisRef: CustomWorkerParameters, property: KProperty<*>, value: T?) {
            values[property.name] = value
        }
    }
}

object WorkerParametersExtension {
    @JvmStatic
    fun <T : CustomWorkerParameters> getParams(params: WorkerParameters, instance: T): T {
        params.inputData.keyValueMap.keys.forEach { key ->
            instance.values[key] = ObjectInputStream(ByteArrayInputStream(params.inputData.getByteArray(key))).readObject()
        }
        return instance
    }

    @JvmStatic
    fun toInputData(params: CustomWorkerParameters): Data = Data.Builder().apply {
        // A value that isn't Serializable fails the cast with ClassCastException; null is written
        // as a null object.
        params.values.forEach { (key, value) ->
            putByteArray(key, ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(value as Serializable?) } }.toByteArray())
        }
    }.build()
}
