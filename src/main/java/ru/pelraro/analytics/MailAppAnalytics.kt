/*
 * Declares the app's analytics events and an evaluator contract, and lets code that Hilt does not
 * inject reach the singleton analytics. MailAppDependencies looks up its entry point on the
 * application context, so a context from any activity or service works.
 */
package ru.pelraro.analytics

import android.content.Context
import android.os.Bundle
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

interface LogEvaluator<T> {
    fun evaluate(data: T): String

    fun abort(): Boolean
}

/**
 * The interface fixes only event names and their parameters; each call records one user or worker
 * event.
 */
interface MailAppAnalytics {
    fun editMessageAction(action: String)
    fun stickerInsertEvent(type: String, sticker: String)
    fun smileInsertEvent()
    fun choseSenderEmailActionList()
    fun newEmailPopupEmailToMyselfFunnelEvent()
    fun messageSendEnqueue(params: Map<String, String>)
    fun newMailBundleAnalyze(bundle: Bundle, isSave: Boolean, tag: String?)
    fun editMessageError(message: String)
    fun scheduleSendAction(action: String)
    fun editMessageAttachView()
    fun editMessageActionSend(
        attachCount: Int, stickersCount: Int, moneyCount: Int, sendType: String,
        bodySize: String, subjectSize: String, scheduled: Boolean
    )
    fun editMessageAttachActionCamera()
    fun editMessageActionAddAttach(count: Int)
    fun scheduleSendActionOk(evaluation: String, sendingType: String)
    fun scheduleSendActionCancel(action: String)
    fun emojiTabSelected(tab: String)
    fun workerStarted(name: String)
    fun workerSuccess(name: String)
    fun workerError(name: String, message: String?)
}

object MailAppDependencies {
    /**
     * Hilt generates the accessor in the singleton component, so analytics() returns what that
     * component binds to MailAppAnalytics; in AppModule that is the shared MailAnalytics instance.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface Dependencies {
        fun analytics(): MailAppAnalytics
    }

    /**
     * Any Context may be passed, because only its application context is used for the lookup.
     */
    @JvmStatic
    fun analytics(context: Context): MailAppAnalytics =
        EntryPointAccessors.fromApplication(context.applicationContext, Dependencies::class.java).analytics()
}
