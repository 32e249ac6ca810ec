/*
 * Base for interactors: state channels replay the last value, and event channels deliver each
 * value once.
 */
package ru.pelraro.march.interactor

import ru.pelraro.march.channel.DataChannel

open class Interactor {
    protected fun <T> createStateChannel(): DataChannel<T> = DataChannel(true)

    protected fun <T> createEventChannel(): DataChannel<T> = DataChannel(false)

    open fun onAttach() {}

    open fun onDetach() {}
}
