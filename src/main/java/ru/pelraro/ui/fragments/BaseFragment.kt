package ru.pelraro.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import ru.pelraro.attachments.AddAttachmentsPresenter
import ru.pelraro.attachments.AddAttachmentsPresenterImpl
import ru.pelraro.ui.RequestCode
import ru.pelraro.ui.fragments.mailbox.newmail.presenter.NewMailPresenter
import ru.pelraro.ui.fragments.mailbox.newmail.presenter.NewMailPresenterImpl
import ru.pelraro.ui.fragments.mailbox.newmail.presenter.SendingMessageStrategy

/** The app's fragments: results come back as RequestCodes, presenters from the factory. */
abstract class BaseFragment : Fragment() {
    abstract fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        createView(inflater, container, savedInstanceState)

    open fun onResult(requestCode: RequestCode, resultCode: Int, data: Intent?) {}

    fun startActivityForResult(intent: Intent, requestCode: RequestCode) = startActivityForResult(intent, requestCode.id())

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        RequestCode.from(requestCode)?.let { onResult(it, resultCode, data) } ?: super.onActivityResult(requestCode, resultCode, data)
    }

    fun getPresenterFactory() = PresenterFactory()

    inner class PresenterFactory {
        fun createAddAttachmentsPresenter(view: AddAttachmentsPresenter.View): AddAttachmentsPresenter =
            AddAttachmentsPresenterImpl(requireContext(), view)

        fun createNewMailPresenter(view: NewMailPresenter.View, strategy: SendingMessageStrategy): NewMailPresenter =
            NewMailPresenterImpl(this@BaseFragment, view, strategy)
    }
}
