package ru.pelraro.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children

enum class RequestCode {
    SELECT_ADDRESS_FOR_TO_FIELD,
    SELECT_ADDRESS_FOR_CC_FIELD,
    SELECT_ADDRESS_FOR_BCC_FIELD,
    SELECT_ADDRESS_FOR_CC_BCC_FIELD,
    GET_ATTACH_FROM_FILE_BROWSER,
    GET_ATTACH_FROM_ANOTHER_APP,
    GET_ATTACH_FROM_GALLERY_BROWSER,
    SAVE_DRAFT,
    TAKE_PHOTO,
    GET_ATTACH_FROM_CLOUD,
    GET_ATTACH_FROM_MINI_CLOUD,
    ATTACH_MONEY,
    CANCEL_TRANSACTION,
    SELECT_SCALE,
    SELECT_DRAFT_SCALE,
    CANCEL_LOADING;

    /** The request code given to Android, within the 16 bits that fragments allow. */
    fun id() = 100 + ordinal

    companion object {
        @JvmStatic
        fun from(id: Int) = values().firstOrNull { it.id() == id }
    }
}

fun interface OnBackPressedCallback {
    fun onBackPressed(): Boolean
}

class CustomToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Toolbar(context, attrs) {
    /** The view that shows the title, once the toolbar has one. */
    fun getTitleView(): View? = children.firstOrNull { it is TextView && it.text == title }
}
