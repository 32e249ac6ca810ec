package ru.pelraro.logic.mailboxquotas

import android.content.Context

/** The mailbox quotas of a login: off by default, with a 25 MiB mail quota. */
class SharedPrefMailQuotasStorage(context: Context, login: String?) {
    /**
     * One file per login; a null login gives "quotas_null".
     */
    private val prefs = context.getSharedPreferences("quotas_$login", Context.MODE_PRIVATE)

    fun isQuotasEnabled() = prefs.getBoolean("enabled", false)

    /**
     * 26,214,400 = 25 × 1024 × 1024.
     */
    fun getMailQuota() = prefs.getLong("mail_quota", 26_214_400L)

    /**
     * 2,147,483,648 = 2 GiB, beyond Int, hence Long.
     */
    fun getCloudQuota() = prefs.getLong("cloud_quota", 2_147_483_648L)

    fun isCloudQuotaShared() = prefs.getBoolean("cloud_quota_shared", false)
}
