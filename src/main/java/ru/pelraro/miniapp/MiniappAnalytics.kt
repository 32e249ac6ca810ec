/*
 * Analytics hooks for mini app catalog authorization and for a mini app being shown.
 */
package ru.pelraro.miniapp

interface MiniappAnalytics {
    fun miniAppsCatalogUserAuthorizeInVkConnect()
    fun miniAppsCatalogCancelledAuth()
    fun miniappShown()
}
