/*
 * Reads values from the "settings" shared preferences and starts the camera for a photo. The
 * camera flow hands the file path to the PhotoActionInterface before starting the camera, so the
 * receiver of the TAKE_PHOTO result knows where the picture goes.
 */
package ru.pelraro.ui.fragments.settings

import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import java.io.File
import ru.pelraro.ui.RequestCode
import ru.pelraro.ui.fragments.BaseFragment

interface PhotoActionInterface {
    fun onPhotoTaken()
    fun setPhotoFilePath(filePath: String)
}

/** The settings screens' stored values: signatures and copy-to-self. */
abstract class BaseSettingsActivity : AppCompatActivity() {
    companion object {
        private fun settings(context: Context) = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

        @JvmStatic
        fun getSignature(context: Context): String = settings(context).getString("signature", "")!!

        @JvmStatic
        fun getSignature(context: Context, email: String): String? = settings(context).getString("signature_$email", null)

        @JvmStatic
        fun isCopyToSelfEnabled(context: Context) = settings(context).getBoolean("copy_to_self", false)
    }
}

abstract class AccountAvatarAndNameFragment : Fragment() {
    companion object {
        @JvmStatic
        fun isPhotoCropEnabled(context: Context) =
            context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("photo_crop", false)
    }
}

/** Asks the camera for a photo written into a new file whose path it hands back first. */
class GetPhotoFromCamera(private val cropEnabled: Boolean) {
    fun getPhoto(fragment: Fragment, photoAction: PhotoActionInterface) {
        val context = fragment.requireContext()
        // The folder is created when missing, and the file name carries the current time in
        // milliseconds.
        val file = File(File(context.filesDir, "photos").apply { mkdirs() }, "photo_${System.currentTimeMillis()}.jpg")
        photoAction.setPhotoFilePath(file.absolutePath)
        // The FileProvider authority must be the package name plus ".files".
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        (fragment as BaseFragment).startActivityForResult(intent, RequestCode.TAKE_PHOTO)
    }
}
