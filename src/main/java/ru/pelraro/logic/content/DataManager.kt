/*
 * Declares how screens reach the signed-in mailbox, feature flags, the application context and
 * background service starts. Listeners added through addContextChangedListener are told of mailbox
 * changes until they are removed.
 */
package ru.pelraro.logic.content

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.Deferred
import ru.pelraro.data.entities.MailboxProfile
import ru.pelraro.mailbox.cmd.CommandResult

interface DataManager {
    /**
     * Takes a nullable context, so implementations must handle null.
     */
    fun interface ContextChangedListener {
        fun onContextChanged(context: MailboxContext?)
    }

    fun interface FeatureChecker {
        fun isEnabled(feature: MailFeature, context: Context): Boolean
    }

    fun getMailboxContext(): MailboxContext

    fun addContextChangedListener(listener: ContextChangedListener)

    fun removeContextChangedListener(listener: ContextChangedListener)

    fun getFeatureChecker(): FeatureChecker

    fun getApplicationContext(): Context

    fun startService(intent: Intent): Deferred<CommandResult>
}

/** The signed-in account that the mailbox screens work on. */
class MailboxContext(private val profile: MailboxProfile) {
    fun getProfile(): MailboxProfile = profile
}

/**
 * enabledByDefault is the value CommonDataManager uses when the settings store nothing for the
 * feature.
 */
enum class MailFeature(val enabledByDefault: Boolean) {
    MARUSIA(false),
    CLOUD_ATTACHMENTS(true),
    SCHEDULE_SEND(true)
}
