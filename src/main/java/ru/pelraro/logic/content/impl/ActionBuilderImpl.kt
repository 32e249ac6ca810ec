/*
 * Implements the member-less ActionBuilder, keeping the context and CommonDataManager it is built
 * with.
 */
package ru.pelraro.logic.content.impl

import android.content.Context
import ru.pelraro.logic.content.ActionBuilder

class ActionBuilderImpl<T>(private val context: Context, private val dataManager: CommonDataManager) : ActionBuilder<T>
