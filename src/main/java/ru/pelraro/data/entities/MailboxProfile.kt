/*
 * Holds plain account data: a mailbox login with its transport, a sender alias, and message
 * content with its cache origin.
 */
package ru.pelraro.data.entities

class MailboxProfile(val login: String, val transportType: TransportType) {
    enum class TransportType { HTTP, IMAP }
}

class Alias(val account: String, val alias: String)

class MailMessageContent(val id: String, val formattedBodyHtml: String, val isFromCache: Boolean)
