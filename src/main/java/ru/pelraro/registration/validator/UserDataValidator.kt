/*
 * Validator contract whose results either pass with an empty message or fail with a string
 * resource resolved through ContextResourceProvider.
 */
package ru.pelraro.registration.validator

import ru.pelraro.utils.ContextResourceProvider

interface UserDataValidator<T> {
    fun getValidationResult(value: T): Result

    abstract class Result {
        abstract fun isError(): Boolean
        abstract fun getErrorMessage(resources: ContextResourceProvider): String
    }

    class OkResult : Result() {
        override fun isError() = false
        /**
         * The message is empty here, so callers check isError before showing it.
         */
        override fun getErrorMessage(resources: ContextResourceProvider) = ""
    }

    /** An error whose message is a string resource formatted with the arguments. */
    class ErrorResult(private val messageRes: Int, private vararg val args: Any) : Result() {
        override fun isError() = true
        /**
         * The args are spread as varargs into getString.
         */
        override fun getErrorMessage(resources: ContextResourceProvider) = resources.getString(messageRes, *args)
    }
}
