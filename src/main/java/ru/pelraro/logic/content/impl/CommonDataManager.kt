/*
 * Implements DataManager over two private preference files: 'accounts' holds logins, the current
 * login and per-login aliases, transport and grants, and 'settings' holds feature flags. Listeners
 * hear only about changes to the 'current' key, and each gets a freshly read MailboxContext. from
 * keeps one instance per application context, and current returns it to callers that have no
 * context.
 */
package ru.pelraro.logic.content.impl

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Deferred
import org.json.JSONObject
import ru.pelraro.data.entities.Alias
import ru.pelraro.data.entities.MailboxProfile
import ru.pelraro.logic.content.DataManager
import ru.pelraro.logic.content.MailFeature
import ru.pelraro.logic.content.MailboxContext
import ru.pelraro.logic.sendmessage.MailApi
import ru.pelraro.mailbox.cmd.CommandResult
import ru.pelraro.mailbox.cmd.ExecutorSelector
import ru.pelraro.util.background.StartServiceWorker
import ru.pelraro.utils.rfc822.Rfc822Token

/**
 * The app's one DataManager. Accounts come from the account store ("accounts" preferences: the
 * comma-separated logins, the current login, and per login its aliases, transport type and
 * folder grants); feature flags come from the settings.
 */
class CommonDataManager private constructor(private val context: Context) : DataManager {
    private val accounts: SharedPreferences = context.getSharedPreferences("accounts", Context.MODE_PRIVATE)
    private val settings: SharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val listeners = CopyOnWriteArrayList<DataManager.ContextChangedListener>()
    private val executorSelector = ExecutorSelector()
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, so an
     * inline lambda could be collected and stop firing.
     */
    private val accountListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "current") listeners.forEach { it.onContextChanged(getMailboxContext()) }
    }

    @Volatile
    var contacts: List<Rfc822Token> = emptyList()
        private set

    init {
        accounts.registerOnSharedPreferenceChangeListener(accountListener)
    }

    fun getAccounts(): List<String> = list(accounts.getString("logins", null))

    fun getAliases(login: String): List<Alias> = list(accounts.getString("$login:aliases", null)).map { Alias(login, it) }

    /**
     * With no current login the key becomes ':grants'.
     */
    fun getGrantedEmails(): List<String> = list(accounts.getString("${accounts.getString("current", "")}:grants", null))

    override fun getMailboxContext(): MailboxContext {
        val login = checkNotNull(accounts.getString("current", null)) { "No account is signed in" }
        // A login without a stored transport uses HTTP; a stored name that isn't a TransportType
        // constant makes valueOf throw IllegalArgumentException.
        val transport = MailboxProfile.TransportType.valueOf(accounts.getString("$login:transport", "HTTP")!!)
        return MailboxContext(MailboxProfile(login, transport))
    }

    override fun addContextChangedListener(listener: DataManager.ContextChangedListener) {
        listeners.add(listener)
    }

    override fun removeContextChangedListener(listener: DataManager.ContextChangedListener) {
        listeners.remove(listener)
    }

    /**
     * Reads 'feature_<NAME>' and falls back to the enum default: with nothing stored, MARUSIA is
     * off and SCHEDULE_SEND is on.
     */
    fun isFeatureEnabled(login: String?, feature: MailFeature, vararg contexts: Context): Boolean =
        settings.getBoolean("feature_${feature.name}", feature.enabledByDefault)

    /**
     * The checker ignores its Context argument.
     */
    override fun getFeatureChecker() = DataManager.FeatureChecker { feature, _ -> isFeatureEnabled(null, feature) }

    override fun getApplicationContext(): Context = context

    /**
     * Runs StartServiceWorker's command with this manager's single ExecutorSelector.
     */
    override fun startService(intent: Intent): Deferred<CommandResult> =
        StartServiceWorker.StartServiceCommand(context, intent).execute(executorSelector)

    /** Reads the contacts that the suggestions and the address book offer. */
    fun loadContacts(uri: Uri) {
        // Queries on the calling thread. A null cursor gives an empty list; otherwise rows become
        // tokens in 'name' order until moveToNext returns false.
        contacts = context.contentResolver.query(uri, arrayOf("name", "email"), null, null, "name")?.use { cursor ->
            generateSequence { if (cursor.moveToNext()) Rfc822Token(cursor.getString(0), cursor.getString(1), null) else null }.toList()
        } ?: emptyList()
    }

    fun cancelMoneyTransaction(transactionId: String, listener: Any?) {
        // Fire-and-forget: the request runs on a new thread, and the caller gets no result.
        Thread { MailApi.post(context, "/money/cancel", JSONObject().put("transaction_id", transactionId)) }.start()
    }

    /**
     * Splits on commas and drops empty pieces: 'a,,b,' gives [a, b], and a missing key gives an
     * empty list.
     */
    private fun list(value: String?) = value?.split(',')?.filter { it.isNotEmpty() } ?: emptyList()

    companion object {
        @Volatile
        private var instance: CommonDataManager? = null

        /** The data manager of the context's application. */
        @JvmStatic
        fun from(context: Context): CommonDataManager {
            val application = context.applicationContext
            // Double-checked: the lock is taken only when no instance exists for this application
            // context, and an instance built for another context is replaced.
            return instance?.takeIf { it.context === application } ?: synchronized(this) {
                instance?.takeIf { it.context === application } ?: CommonDataManager(application).also { instance = it }
            }
        }

        /** The data manager that the app has already created, for callers without a context. */
        @JvmStatic
        fun current(): CommonDataManager = checkNotNull(instance)
    }
}

class DataManagerChecker(private val dataManager: DataManager) {
    /** Fails early when the data manager has no application to work in. */
    fun check() {
        // Throws IllegalStateException if getApplicationContext returns null.
        checkNotNull(dataManager.getApplicationContext())
    }
}
