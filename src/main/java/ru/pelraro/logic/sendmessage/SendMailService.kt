package ru.pelraro.logic.sendmessage

import android.app.IntentService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import com.my.mail.R
import ru.pelraro.data.entities.SendMessagePersistParamsImpl
import ru.pelraro.logic.cmd.attachments.ProgressData
import ru.pelraro.logic.content.UploadType
import ru.pelraro.ui.fragments.adapter.AttachmentsEditor
import ru.pelraro.util.background.BackgroundServiceStarter
import ru.pelraro.util.log.Log

/**
 * Sends a message, or saves a draft, through the mail API: the recipients, subject, plain and HTML
 * body, sender, attachments (the content of DEFAULT uploads, the link of CLOUD ones and of cloud
 * files), money and send date. Upload progress goes to the params' progress handler; the end is broadcast.
 */
@Suppress("DEPRECATION")
class SendMailService : IntentService("SendMailService") {
    override fun onCreate() {
        super.onCreate()
        // From O on, the service runs in the foreground under the "sending" channel, which must
        // exist before the notification uses it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java)!!
            manager.createNotificationChannel(NotificationChannel("sending", getString(R.string.sending_mail), NotificationManager.IMPORTANCE_LOW))
            startForeground(1, Notification.Builder(this, "sending").setSmallIcon(R.drawable.ic_send).setContentTitle(getString(R.string.sending_mail)).build())
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        // A missing intent or params extra throws here.
        val params = intent!!.getSerializableExtra(EXTRA_PARAMS) as SendMessagePersistParamsImpl
        try {
            // Drafts and messages go to different paths with the same body.
            MailApi.post(this, if (params.isDraft) "/drafts" else "/messages", toJson(params))
        } catch (e: Exception) {
            log.e("Sending failed", e)
        }
        BackgroundServiceStarter.notifyFinished(this, javaClass)
    }

    private fun toJson(params: SendMessagePersistParamsImpl): JSONObject {
        val files = JSONArray()
        // With no attachments state there are no files and no money.
        val attachments = params.attachmentsState?.let(::AttachmentsEditor)
        for (entry in attachments?.getAllAttachments().orEmpty()) {
            val json = JSONObject().put("name", entry.name).put("size", entry.fileSizeInBytes).put("upload_type", entry.uploadType.name)
            // Only DEFAULT uploads of non-cloud files are read and sent inline; all others travel
            // as their link.
            if (entry.uploadType == UploadType.DEFAULT && !entry.isCloudFile) {
                // The whole file is read into memory; a null stream throws.
                val content = contentResolver.openInputStream(Uri.parse(entry.uri))!!.use { it.readBytes() }
                // Reported once per file, after reading, with the bytes read and the declared
                // size.
                params.progressHandler?.updateProgress(ProgressData(entry.name, content.size.toLong(), entry.fileSizeInBytes))
                // NO_WRAP keeps line breaks out of the JSON string.
                json.put("content", Base64.encodeToString(content, Base64.NO_WRAP))
            } else {
                json.put("link", entry.uri)
            }
            files.put(json)
        }
        return JSONObject()
            .put("login", params.login).put("from", params.from ?: JSONObject.NULL)
            .put("to", params.to).put("cc", params.cc).put("bcc", params.bcc)
            .put("subject", params.subject).put("body_plain", params.messageBodyPlain).put("body_html", params.messageBodyHtml)
            .put("send_date", params.sendDate).put("type", params.sendMessageType?.name).put("html_body_factory", params.htmlBodyFactory)
            .put("money", JSONArray(attachments?.getMoneyAttachments().orEmpty().map { it.transactionId }))
            .put("attachments", files)
    }

    companion object {
        private const val EXTRA_PARAMS = "params"
        private val log = Log.getLog(SendMailService::class.java)

        @JvmStatic
        fun start(context: Context, params: SendMessagePersistParamsImpl) {
            context.startService(Intent(context, SendMailService::class.java).putExtra(EXTRA_PARAMS, params))
        }
    }
}
