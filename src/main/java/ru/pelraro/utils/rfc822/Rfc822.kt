package ru.pelraro.utils.rfc822

/** An address with its display name, in RFC 822 form. */
class Rfc822Token(name: String?, address: String?, comment: String?) : android.text.util.Rfc822Token(name, address, comment)

object Rfc822Tokenizer {
    /**
     * Each platform token is copied with the same name, address and comment, in the same order.
     */
    @JvmStatic
    fun tokenize(text: CharSequence): Array<Rfc822Token> =
        android.text.util.Rfc822Tokenizer.tokenize(text).map { Rfc822Token(it.name, it.address, it.comment) }.toTypedArray()
}
