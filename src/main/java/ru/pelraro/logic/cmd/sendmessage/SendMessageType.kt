/*
 * Lists the kinds of sent message with the name each reports to analytics; only a new mail is
 * defined.
 */
package ru.pelraro.logic.cmd.sendmessage

enum class SendMessageType(val analyticsName: String) {
    NEW_MAIL("new_mail")
}
