/*
 * Wraps each AttachMoney in a MailAttacheMoney in the same order; empty input gives an empty list.
 */
package ru.pelraro.logic.converter

import ru.pelraro.data.entities.AttachMoney
import ru.pelraro.logic.content.MailAttacheMoney

object MoneyToViewModelConverter {
    @JvmStatic
    fun convert(money: List<AttachMoney>): Collection<MailAttacheMoney> = money.map(::MailAttacheMoney)
}
