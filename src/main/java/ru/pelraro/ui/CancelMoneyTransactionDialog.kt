/*
 * Confirmation dialog for cancelling a money transfer. newInstance packs the title, message and
 * button string ids, with the transaction id and send message type, into its arguments.
 */
package ru.pelraro.ui

import androidx.core.os.bundleOf
import com.my.mail.R
import ru.pelraro.logic.content.impl.CommonDataManager
import ru.pelraro.ui.dialogs.AlertResultReceiverDialog

/** Asks whether to cancel a money transfer; yes sends the cancel to the server and answers OK. */
class CancelMoneyTransactionDialog : AlertResultReceiverDialog() {
    override fun onPositive() {
        // The cancel request starts on its own thread, so the base handling below runs without
        // waiting for the server.
        CommonDataManager.from(requireContext()).cancelMoneyTransaction(requireArguments().getString("transaction_id")!!, null)
        super.onPositive()
    }

    companion object {
        @JvmStatic
        fun newInstance(transactionId: String, sendMessageType: String) = CancelMoneyTransactionDialog().apply {
            arguments = bundleOf(
                "title" to R.string.cancel_transaction_title, "message" to R.string.cancel_transaction_message,
                "positive" to R.string.yes, "negative" to R.string.no,
                "transaction_id" to transactionId, "send_message_type" to sendMessageType
            )
        }
    }
}
