/*
 * Optional hook that gives the selected-files tag of a picker result intent, or null.
 */
package ru.pelraro.portal.features

import android.content.Intent

fun interface CloudPickerFeature {
    fun getSelectedFilesTag(intent: Intent): String?
}
