/*
 * Implements both the mail app's and the mini apps' analytics interfaces by turning every event
 * into one debug log line rather than sending it anywhere. Each override passes a fixed event name
 * and its arguments to a single private helper. Because of @LogConfig, the logger it obtains
 * writes under the MailAnalytics tag at debug level, and tests read events back from that tag.
 */
package ru.pelraro.util.analytics

import android.os.Bundle
import ru.pelraro.analytics.MailAppAnalytics
import ru.pelraro.miniapp.MiniappAnalytics
import ru.pelraro.util.log.Level
import ru.pelraro.util.log.Log
import ru.pelraro.util.log.LogConfig

/** The app's analytics: each event goes to the app's log under the MailAnalytics tag. */
@LogConfig(logLevel = Level.D, logTag = "MailAnalytics")
class MailAnalytics : MailAppAnalytics, MiniappAnalytics {
    private val log = Log.getLog(this)

    /**
     * Joins parameters with ", " after the name, and trim() drops the trailing space left when
     * there are none. For example, smileInsertEvent() logs "event smileInsert" and
     * workerError("sync", null) logs "event workerError sync, null".
     */
    private fun event(name: String, vararg params: Any?) = log.d("event $name ${params.joinToString(", ")}".trim())

    override fun editMessageAction(action: String) = event("editMessageAction", action)
    override fun stickerInsertEvent(type: String, sticker: String) = event("stickerInsert", type, sticker)
    override fun smileInsertEvent() = event("smileInsert")
    override fun choseSenderEmailActionList() = event("choseSenderEmailActionList")
    override fun newEmailPopupEmailToMyselfFunnelEvent() = event("newEmailPopupEmailToMyselfFunnel")
    /**
     * The map prints in its toString form, such as {type=reply}.
     */
    override fun messageSendEnqueue(params: Map<String, String>) = event("messageSendEnqueue", params)
    /**
     * Only the bundle's keys are logged, sorted so the line does not depend on the bundle's
     * iteration order; the values are never written.
     */
    override fun newMailBundleAnalyze(bundle: Bundle, isSave: Boolean, tag: String?) =
        event("newMailBundleAnalyze", bundle.keySet().sorted(), isSave, tag)
    override fun editMessageError(message: String) = event("editMessageError", message)
    override fun scheduleSendAction(action: String) = event("scheduleSendAction", action)
    override fun editMessageAttachView() = event("editMessageAttachView")
    /**
     * All seven values go out in parameter order without names, so a reader of the log must know
     * this order to tell them apart.
     */
    override fun editMessageActionSend(
        attachCount: Int, stickersCount: Int, moneyCount: Int, sendType: String,
        bodySize: String, subjectSize: String, scheduled: Boolean
    ) = event("editMessageActionSend", attachCount, stickersCount, moneyCount, sendType, bodySize, subjectSize, scheduled)
    override fun editMessageAttachActionCamera() = event("editMessageAttachActionCamera")
    override fun editMessageActionAddAttach(count: Int) = event("editMessageActionAddAttach", count)
    override fun scheduleSendActionOk(evaluation: String, sendingType: String) = event("scheduleSendActionOk", evaluation, sendingType)
    override fun scheduleSendActionCancel(action: String) = event("scheduleSendActionCancel", action)
    override fun emojiTabSelected(tab: String) = event("emojiTabSelected", tab)
    override fun workerStarted(name: String) = event("workerStarted", name)
    override fun workerSuccess(name: String) = event("workerSuccess", name)
    override fun workerError(name: String, message: String?) = event("workerError", name, message)
    override fun miniAppsCatalogUserAuthorizeInVkConnect() = event("miniAppsCatalogUserAuthorizeInVkConnect")
    override fun miniAppsCatalogCancelledAuth() = event("miniAppsCatalogCancelledAuth")
    /**
     * This logs exactly "event miniappShown", the line the mini app screen test looks for.
     */
    override fun miniappShown() = event("miniappShown")
}
