/*
 * Saves the compose screen's attachments state to one fixed cache file and reads it back,
 * reporting each step to the attached view through two channels. save writes on the caller's
 * thread and stores the state marked SAVED. load reads on the IO dispatcher and relabels what it
 * finds as LOADED. clear deletes the file, and after that load reports null.
 */
package ru.pelraro.ui.fragments.mailbox.newmail.bundlestorage

import android.content.Context
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.pelraro.march.channel.DataChannel
import ru.pelraro.march.viewmodel.ViewModel
import ru.pelraro.march.viewmodel.ViewModelWithData
import ru.pelraro.ui.fragments.adapter.AttachmentsEditor

enum class LoadState { SAVING, SAVED, LOADED }

class BundleLoadData(val loadState: LoadState, val state: AttachmentsEditor.State) : Serializable

/** Keeps the compose screen's attachments state in a file of the app's cache when it is too big for the bundle. */
@HiltViewModel
class BundleStorageViewModel @Inject constructor(@ApplicationContext context: Context) :
    ViewModelWithData<BundleStorageViewModel.View, Unit>() {

    interface View {
        fun onBundleSaved(data: BundleLoadData?)
        fun onBundleLoaded(data: BundleLoadData?)
    }

    private val file = File(context.cacheDir, "new_mail_bundle.bin")
    private val saved = DataChannel<BundleLoadData?>(false)
    private val loaded = DataChannel<BundleLoadData?>(false)

    override fun onAttached(consumer: ViewModel.FlowConsumer<View>) {
        consumer.observe(saved) { onBundleSaved(it) }
        consumer.observe(loaded) { onBundleLoaded(it) }
    }

    override fun onInitialized(data: Unit) {}

    /** Written at once, since the process may be gone right after the state is saved. */
    fun save(data: BundleLoadData, size: Int) {
        // The state must be serializable for writeObject to succeed, and size, the buffer length,
        // must be positive.
        ObjectOutputStream(file.outputStream().buffered(size)).use { it.writeObject(BundleLoadData(LoadState.SAVED, data.state)) }
        // The view gets the caller's own object, not the SAVED copy written to the file.
        saved.post(data)
    }

    fun load() = launch {
        val data = withContext(Dispatchers.IO) {
            if (file.exists()) ObjectInputStream(file.inputStream().buffered()).use { it.readObject() as BundleLoadData } else null
        }
        // Only the state is kept: whatever loadState was stored becomes LOADED.
        loaded.post(data?.let { BundleLoadData(LoadState.LOADED, it.state) })
    }

    fun clear() {
        file.delete()
    }
}
