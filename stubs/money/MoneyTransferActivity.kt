// Stand-in for the money transfer service (billing, not rebuilt). It answers unpaid: no money is
// attached unless a test's own call sets the next answer.
package money

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import ru.pelraro.data.entities.AttachMoney

class MoneyTransferActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val money = nextMoney
        when {
            money != null -> setResult(RESULT_OK, Intent().putExtra("money_result", money as android.os.Parcelable))
            else -> setResult(nextResultCode)
        }
        nextMoney = null
        nextResultCode = RESULT_CANCELED
        finish()
    }

    companion object {
        var nextMoney: AttachMoney? = null
        var nextResultCode = RESULT_CANCELED
    }
}
