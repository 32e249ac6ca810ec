package ru.pelraro.ui.fragments.adapter

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.my.mail.R
import ru.pelraro.logic.content.MailAttacheEntry
import ru.pelraro.logic.content.MailAttacheMoney
import ru.pelraro.utils.formatSize

/** Something shown in the attachments list: a file or money. */
interface AttachableEntity

enum class AttachLocation { MAIL_WRITE }

abstract class BaseAttachmentsAdapter(protected val items: ArrayList<AttachableEntity>) :
    RecyclerView.Adapter<BaseAttachmentsAdapter.Holder>() {

    fun interface DeleteAttachmentCallback {
        fun onDeleteAttachment(position: Int)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    fun getAttachment(position: Int) = items[position]

    fun setItems(items: List<AttachableEntity>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size
}

/** Each attachment as its name and size with a delete button. */
class AttachmentsEditAdapter(
    private val context: Context,
    items: ArrayList<AttachableEntity>,
    private val login: String,
    private val deleteCallback: DeleteAttachmentCallback,
    private val location: AttachLocation
) : BaseAttachmentsAdapter(items) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundResource(R.color.attachment_bg)
        addView(TextView(context).apply { setPadding(16, 8, 8, 8) })
        addView(ImageButton(context).apply {
            setImageResource(R.drawable.ic_delete)
            contentDescription = context.getString(R.string.delete_attachment)
        })
    })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val row = holder.itemView as LinearLayout
        (row.getChildAt(0) as TextView).text = when (val item = items[position]) {
            is MailAttacheEntry -> "${item.name}\n${item.fileSizeInBytes.formatSize()}"
            is MailAttacheMoney -> context.getString(R.string.money_attachment, item.amount)
            else -> item.toString()
        }
        row.getChildAt(1).setOnClickListener { deleteCallback.onDeleteAttachment(holder.bindingAdapterPosition) }
    }
}

class AttachmentsInReadMailDecorator(context: Context) : RecyclerView.ItemDecoration() {
    private val space = (8 * context.resources.displayMetrics.density).toInt()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(space, space, 0, space)
    }
}

/** The senders offered in the title: the login, its aliases and the mailboxes granted to it. */
class AccountChooserSpinnerAdapter(context: Context, itemLayout: Int) : ArrayAdapter<AccountChooserSpinnerAdapter.Item>(context, itemLayout) {
    private var accountsCount = 0
    private var selectedPosition = 0

    class Item(val label: String) {
        override fun toString() = label
    }

    fun setAccounts(accounts: List<String>) {
        clear()
        addAll(accounts.map(::Item))
        accountsCount = accounts.size
    }

    fun getAccountsCount() = accountsCount

    fun getLoginPosition(login: String?) = (0 until count).firstOrNull { getItem(it)!!.label == login } ?: 0

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
    }
}
