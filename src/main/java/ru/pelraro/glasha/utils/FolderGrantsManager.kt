package ru.pelraro.glasha.utils

import ru.pelraro.logic.content.impl.CommonDataManager

/** The mailboxes whose folders are granted to the current account, from the account store. */
object FolderGrantsManager {
    @JvmStatic
    fun getGrantedEmails(): List<String> = CommonDataManager.current().getGrantedEmails()

    /**
     * This returns the same list as getGrantedEmails.
     */
    @JvmStatic
    fun getGrants(): List<String> = getGrantedEmails()
}
