/*
 * Checks attachments on the compose screen end to end. This covers picking files from Downloads,
 * the count label and its error color, cloud links, upload types, the 100-attachment limit, image
 * scaling, attached money, and saving a draft with upload progress. OtherAppDocuments acts as
 * another app's document provider. Sent messages and drafts are read back from the screen's mail
 * API server after runServices.
 */
package ru.pelraro.ui.fragments.mailbox.newmail

import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.my.mail.R
import java.io.File
import money.MoneyTransferActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.pelraro.app.TestWorld
import ru.pelraro.data.entities.AttachMoney
import ru.pelraro.logic.content.MailAttacheEntry
import ru.pelraro.logic.content.MailAttacheEntryLocalFile
import ru.pelraro.logic.content.UploadType
import ru.pelraro.ui.RequestCode
import ru.pelraro.ui.dialogs.ProgressDialogFragment

/** Another app's documents: content://other.documents/document/<name> serves files/photos/<name>. */
class OtherAppDocuments : ContentProvider() {
    /**
     * Maps a document URI to files/photos/<last path segment> in this app's files directory.
     */
    private fun file(uri: Uri) = File(context!!.filesDir, "photos/" + uri.lastPathSegment)
    override fun onCreate() = true
    /**
     * Ignores the selection and answers one row holding the name and then the length.
     * MatrixCursor.addRow throws unless the projection has exactly two columns, so callers must
     * ask for those two in that order.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(projection).apply { addRow(arrayOf(file(uri).name, file(uri).length())) }
    /**
     * Opens the file read-only whatever mode is asked for.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri) = "text/plain"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ComposeAttachmentsTest {
    /**
     * Writes into public Downloads, creating the folder first.
     */
    private fun file(name: String, content: ByteArray) =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }, name).apply { writeBytes(content) }

    /** Opens the picker and taps its rows, then Attach when files were checked. */
    private fun pick(screen: ComposeScreen, vararg rows: Int) {
        screen.click(R.id.add_attach_btn)
        val dialog = screen.dialog("PICKER_DIALOG")!!.dialog as AlertDialog
        rows.forEach { shadowOf(dialog.listView).performItemClick(it) }
        // The picker may already be gone after a tap, for example when a row starts the camera, so
        // Attach is pressed only while it still shows.
        if (dialog.isShowing) dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestWorld.idle()
    }

    private fun deleteAttachment(screen: ComposeScreen, position: Int) {
        val recycler = screen.view<RecyclerView>(R.id.attachments_gallery)
        // Measures and lays out the gallery by hand at 1000 by 200 so that its view holders exist,
        // because findViewHolderForAdapterPosition returns null for a list that was never laid
        // out.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        // Clicking the item's second child removes that attachment, as the label asserts that
        // follow confirm.
        recycler.layout(0, 0, 1000, 200)
        (recycler.findViewHolderForAdapterPosition(position)!!.itemView as ViewGroup).getChildAt(1).performClick()
        TestWorld.idle()
    }

    /**
     * The getter returns a lambda, so label(screen) looks the label up anew on every call.
     */
    private val label get() = { screen: ComposeScreen -> screen.view<TextView>(R.id.mailbox_attach_count_label) }

    @Test
    fun pickedFilesAreListedDeletedAndSentAndAnOversizedOneShowsTheError() {
        file("notes.txt", "notes".toByteArray())
        file("report.txt", "report".toByteArray())
        val screen = ComposeScreen("feature_CLOUD_ATTACHMENTS" to false)
        pick(screen, 0, 1)
        // The 5 bytes of notes.txt plus the 6 of report.txt give 11 B.
        assertEquals("2 attachments, 11 B", label(screen).text.toString())
        // Deleting position 1 removes report.txt, leaving one attachment of 5 B in the secondary
        // color.
        deleteAttachment(screen, 1)
        assertEquals("1 attachment, 5 B", label(screen).text.toString())
        assertEquals(ContextCompat.getColor(TestWorld.app, R.color.secondary_text), label(screen).currentTextColor)

        // With cloud attachments off, adding a 30,000,000-byte file turns the label to the error
        // color.
        screen.fragment.addAttachments(listOf(MailAttacheEntryLocalFile("file:///big.bin", "big.bin", 30_000_000)))
        assertEquals(ContextCompat.getColor(TestWorld.app, R.color.error_text), label(screen).currentTextColor)
        // This removes big.bin again, at position 1 after notes.txt, so that it is not sent.
        deleteAttachment(screen, 1)
        val links = arrayOf("https://cloud.example/a", "https://cloud.example/b")
        // Cloud picks come back as parallel arrays of names, sizes and links, and each entry
        // becomes a link attachment.
        screen.fragment.onActivityResult(RequestCode.GET_ATTACH_FROM_CLOUD.id(), Activity.RESULT_OK, Intent()
            .putExtra("names", arrayOf("a.pdf", "b.jpg")).putExtra("sizes", longArrayOf(10, 20)).putExtra("links", links))

        screen.type(R.id.to, "alice@mail.example")
        screen.send()
        screen.runServices()
        // The sent message holds notes.txt first with its content in Base64, followed by the two
        // cloud files as links in pick order.
        val attachments = screen.server.list("/messages").single().getJSONArray("attachments")
        assertEquals("notes.txt", attachments.getJSONObject(0).getString("name"))
        assertEquals("notes", String(Base64.decode(attachments.getJSONObject(0).getString("content"), Base64.DEFAULT)))
        assertEquals(links.toList(), (1..2).map { attachments.getJSONObject(it).getString("link") })
    }

    @Test
    fun uploadTypesFollowTheCloudRulesAndMoreThanAHundredAttachmentsAreRefused() {
        // Entries default to a LOCAL source.
        fun entry(name: String, size: Long, source: MailAttacheEntry.SourceType = MailAttacheEntry.SourceType.LOCAL) =
            MailAttacheEntry("file:///$name", name, size, source)
        val cloud = ComposeScreen()
        val entries = listOf(entry("small", 10), entry("first", 20_000_000), entry("second", 10_000_000),
            entry("mini", 30, MailAttacheEntry.SourceType.MINICLOUD))
        cloud.fragment.addAttachments(entries)
        // With the cloud feature on, the 10-byte and 20,000,000-byte files stay DEFAULT, while the
        // 10,000,000-byte file after them becomes CLOUD, so a file's own size does not decide
        // alone. The MINICLOUD entry also becomes CLOUD.
        assertEquals(listOf(UploadType.DEFAULT, UploadType.DEFAULT, UploadType.CLOUD, UploadType.CLOUD), entries.map { it.uploadType })

        val noCloud = ComposeScreen("feature_CLOUD_ATTACHMENTS" to false)
        val others = listOf(entry("first", 20_000_000), entry("second", 10_000_000))
        noCloud.fragment.addAttachments(others)
        // With the feature off, the same sizes all stay DEFAULT.
        assertEquals(listOf(UploadType.DEFAULT, UploadType.DEFAULT), others.map { it.uploadType })

        // 100 more one-byte files on top of the two above make 102, and sending then shows the
        // limit dialog instead of sending.
        noCloud.fragment.addAttachments((1..100).map { entry("file$it", 1) })
        noCloud.send()
        assertEquals("More than 100 attachments can not be sent in a message", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun anImageOffersTheScaleDialogAndTheScaledFileIsSent() {
        // A solid 400 by 300 PNG in Downloads, which the picker lists as row 0.
        val image = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
        val photo = file("photo.png", java.io.ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())
        val screen = ComposeScreen()
        pick(screen, 0)
        screen.type(R.id.to, "alice@mail.example")
        screen.send()
        // The scale offer appears only after send and may come from background work, so the test
        // waits for the dialog.
        screen.waitFor { screen.dialog("compress_dialog") != null }
        val dialog = screen.dialog("compress_dialog")!!.dialog as AlertDialog
        // Four scale choices are offered. Choosing the last one sends a file under the same name
        // that is smaller than the original PNG.
        assertEquals(4, dialog.listView.count)
        shadowOf(dialog.listView).performItemClick(3)
        TestWorld.idle()
        screen.runServices()
        val sent = screen.server.list("/messages").single().getJSONArray("attachments").getJSONObject(0)
        assertEquals("photo.png", sent.getString("name"))
        assertTrue(sent.getLong("size") < photo.length())
    }

    /**
     * Sets what the transfer screen will return, picks the money row and checks the intent it
     * starts. It then runs that screen with the same intent and passes its result to the fragment
     * explicitly, which is the only way the result reaches it here.
     */
    private fun attachMoney(screen: ComposeScreen, money: AttachMoney?, resultCode: Int = android.app.Activity.RESULT_CANCELED) {
        MoneyTransferActivity.nextMoney = money
        MoneyTransferActivity.nextResultCode = resultCode
        pick(screen, 2)
        val started = shadowOf(screen.activity).nextStartedActivityForResult.intent
        assertEquals("com.my.mail.action.ATTACH_MONEY", started.action)
        val transfer = Robolectric.buildActivity(MoneyTransferActivity::class.java, started).setup().get()
        screen.fragment.onActivityResult(RequestCode.ATTACH_MONEY.id(), shadowOf(transfer).resultCode, shadowOf(transfer).resultIntent)
        TestWorld.idle()
    }

    @Test
    fun attachedMoneyWarnsCancelsOnTheServerAndInvalidMoneyIsLeftOut() {
        val screen = ComposeScreen()
        // With money attached, the warning shows and the schedule button is hidden.
        attachMoney(screen, AttachMoney("tx-1", 500, false, true))
        assertEquals(View.VISIBLE, screen.view<View>(R.id.money_warning).visibility)
        assertEquals(View.GONE, screen.view<View>(R.id.schedule_btn).visibility)
        // Deleting the money asks whether to cancel the transaction. Confirming sends tx-1 to
        // /money/cancel and hides the warning again.
        deleteAttachment(screen, 0)
        (screen.dialog("transaction_cancel_dlg")!!.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestWorld.idle()
        // The cancel request runs in the background, so the test waits until the server records
        // it.
        screen.waitFor { screen.server.list("/money/cancel").isNotEmpty() }
        assertEquals("tx-1", screen.server.list("/money/cancel").single().getString("transaction_id"))
        assertEquals(View.GONE, screen.view<View>(R.id.money_warning).visibility)

        // No money and result code -2 make the screen show the no-network toast.
        attachMoney(screen, null, -2)
        assertEquals("No connection to the network", ShadowToast.getTextOfLatestToast())

        // tx-2 gets attached, but sending first shows a dialog. Going on sends the message with an
        // empty money array.
        attachMoney(screen, AttachMoney("tx-2", 100, true, false))
        screen.type(R.id.to, "alice@mail.example")
        screen.send()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestWorld.idle()
        screen.runServices()
        assertEquals(0, screen.server.list("/messages").single().getJSONArray("money").length())
    }

    @Test
    fun savingADraftOfACameraPhotoAndAnotherAppsFileShowsEachUploadsProgressUntilItIsDone() {
        val screen = ComposeScreen()
        pick(screen, 0)
        // Picking row 0 with no Downloads files starts the camera, and the URI it passes as
        // EXTRA_OUTPUT is where the photo has to be written.
        val output = shadowOf(screen.activity).nextStartedActivityForResult.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val photo = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        TestWorld.app.contentResolver.openOutputStream(output)!!.use { it.write(photo) }
        // The camera result carries no intent, so the fragment must read the photo from the output
        // URI it chose.
        screen.fragment.onActivityResult(RequestCode.TAKE_PHOTO.id(), Activity.RESULT_OK, null)
        // "notes " repeated 1000 times is 6000 bytes, the total the progress bar must reach later.
        val notes = File(TestWorld.app.filesDir, "photos/notes.txt").apply { writeText("notes ".repeat(1000)) }
        // Registers OtherAppDocuments under the other.documents authority and with the documents
        // provider filter, so the returned URI resolves and is treated as a document URI.
        Robolectric.setupContentProvider(OtherAppDocuments::class.java, "other.documents")
        shadowOf(TestWorld.app.packageManager).addOrUpdateProvider(ProviderInfo().apply {
            authority = "other.documents"; packageName = TestWorld.app.packageName; name = OtherAppDocuments::class.java.name })
        shadowOf(TestWorld.app.packageManager).addIntentFilterForProvider(ComponentName(TestWorld.app, OtherAppDocuments::class.java),
            IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
        // The other app grants reading alone; only that grant is kept.
        screen.fragment.onActivityResult(RequestCode.GET_ATTACH_FROM_ANOTHER_APP.id(), Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://other.documents/document/notes.txt"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION))
        // Exactly one grant is persisted, and it allows reading without writing.
        assertEquals(listOf(true to false), TestWorld.app.contentResolver.persistedUriPermissions.map { it.isReadPermission to it.isWritePermission })
        // Backing out of a message with a subject asks whether to save a draft, and yes starts the
        // save.
        screen.subject.setText("Draft")
        screen.activity.onBackPressed()
        TestWorld.idle()
        (screen.dialog("save_draft")!!.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Saving offers the scale dialog for the photo; choice 0 keeps the photo's bytes as they
        // are, as the draft check at the end shows.
        screen.waitFor { screen.dialog("compress_dialog") != null }
        shadowOf((screen.dialog("compress_dialog")!!.dialog as AlertDialog).listView).performItemClick(0)
        TestWorld.idle()
        // While the uploads wait to run, a progress dialog shows and the screen stays open.
        val progress = screen.dialog("progress_dialog") as ProgressDialogFragment
        assertTrue(progress.isShowing())
        assertFalse(screen.activity.isFinishing)

        // After the services run, the bar shows 6000 of 6000, the bytes of notes.txt, the last
        // upload. The dialog is then closed and the screen is finishing.
        screen.runServices()
        val bar = (progress.getMessageView().parent as ViewGroup).getChildAt(1) as ProgressBar
        assertEquals("6000 of 6000", "${bar.progress} of ${bar.max}")
        assertEquals("Uploading attachment\nnotes.txt", progress.getMessageView().text.toString())
        assertFalse(progress.isShowing())
        assertTrue(screen.activity.isFinishing)
        // The draft keeps the subject and both attachments in pick order: the photo's bytes
        // unchanged and the notes text intact.
        val draft = screen.server.list("/drafts").single()
        assertEquals("Draft", draft.getString("subject"))
        val contents = (0..1).map { Base64.decode(draft.getJSONArray("attachments").getJSONObject(it).getString("content"), Base64.DEFAULT) }
        assertTrue(photo.contentEquals(contents[0]))
        assertEquals(notes.readText(), String(contents[1]))
    }
}
