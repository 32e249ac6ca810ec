/*
 * Actions the mini app authorization screen offers: showing states and errors, closing, and hiding
 * progress.
 */
package ru.pelraro.miniapp.presentation

interface VkMiniappsAuthView {
    fun showUnauthorizedState()
    fun showError(messageRes: Int)
    fun close()
    fun hideProgress()
}
