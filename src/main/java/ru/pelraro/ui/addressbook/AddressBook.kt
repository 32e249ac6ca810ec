package ru.pelraro.ui.addressbook

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.my.mail.R
import ru.pelraro.data.provider.ContactsProvider
import ru.pelraro.logic.addressbook.ExcludableEmailAdapter
import ru.pelraro.logic.content.Permission
import ru.pelraro.logic.content.impl.CommonDataManager
import ru.pelraro.ui.fragments.ShowCounter
import ru.pelraro.utils.rfc822.Rfc822Token

/** Lists the contacts, with "mail to myself" first when asked for, and returns the choice. */
class AddressBookActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dataManager = CommonDataManager.from(this)
        dataManager.loadContacts(ContactsProvider.contentUri)
        val contacts = dataManager.contacts
        val self = intent.getStringExtra(EXTRA_SELF)
        val rows = listOfNotNull(self?.let { getString(R.string.mail_to_myself) }) + contacts.map { it.toString() }
        setContentView(ListView(this).apply {
            id = android.R.id.list
            adapter = ArrayAdapter(this@AddressBookActivity, android.R.layout.simple_list_item_1, rows)
            setOnItemClickListener { _, _, position, _ ->
                val result = if (self != null && position == 0) {
                    Intent().putExtra("user_action", "mail_to_myself_clicked")
                } else {
                    val contact = contacts[position - if (self != null) 1 else 0]
                    Intent().putExtra("user_action", "contact_chosen")
                        .putExtra("contact_email", contact.address).putExtra("contact_display_name", contact.name)
                }
                setResult(Activity.RESULT_OK, result)
                finish()
            }
        })
    }

    companion object {
        private const val EXTRA_SELF = "self"

        @JvmStatic
        fun createIntent(context: Context) = Intent(context, AddressBookActivity::class.java)

        @JvmStatic
        fun createIntentWithSelf(context: Context, login: String?) = createIntent(context).putExtra(EXTRA_SELF, login)
    }
}

/**
 * Suggests the contacts whose name or e-mail holds the typed text, less the excluded e-mails and
 * the sender; nothing while the contacts permission is not granted.
 */
class PermissionedAddressbookAutoCompleteAdapter private constructor(
    context: Context,
    private val showCounter: ShowCounter?,
    private val fromEmail: String?
) : ArrayAdapter<Rfc822Token>(context, android.R.layout.simple_dropdown_item_1line), ExcludableEmailAdapter {
    private val excluded = mutableSetOf<String>()

    override fun exclude(email: String) {
        excluded.add(email)
    }

    override fun getExcluded(): Collection<String> = excluded

    override fun getView(position: Int, convertView: View?, parent: ViewGroup) =
        (super.getView(position, convertView, parent) as TextView).apply { text = getItem(position).toString() }

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults = FilterResults().apply {
            val text = constraint?.toString()?.trim().orEmpty()
            values = if (text.isEmpty() || !Permission.READ_CONTACTS.isGranted(context)) emptyList<Rfc822Token>() else
                CommonDataManager.from(context).contacts.filter {
                    (it.name.orEmpty().contains(text, true) || it.address!!.contains(text, true)) && it.address !in excluded && it.address != fromEmail
                }
            count = (values as List<*>).size
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            clear()
            addAll(results.values as List<Rfc822Token>)
            if (results.count > 0) showCounter?.onShown()
            notifyDataSetChanged()
        }

        override fun convertResultToString(resultValue: Any?) = resultValue.toString()
    }

    companion object {
        @JvmStatic
        fun create(activity: Activity, showCounter: ShowCounter?, text: String, fromEmail: String?): ExcludableEmailAdapter =
            PermissionedAddressbookAutoCompleteAdapter(activity, showCounter, fromEmail).apply { if (text.isNotEmpty()) filter.filter(text) }
    }
}
