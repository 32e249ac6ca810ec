package ru.pelraro.logic.addressbook

import android.widget.Filterable
import android.widget.ListAdapter

/** Address suggestions that leave out the e-mails already chosen. */
interface ExcludableEmailAdapter : ListAdapter, Filterable {
    /**
     * Leaves this address out of the suggestions that filtering produces.
     */
    fun exclude(email: String)
    fun getExcluded(): Collection<String>
}
