/*
 * Adapts a list to spinner and drop-down rows, each showing one text view and a divider, with the
 * same view used for both. A Holder stored in each view's tag binds the row, showing a
 * SearchResult's text or otherwise the item's toString. Divider height and colour are applied only
 * when a row is first inflated, while divider visibility is recomputed on every bind.
 */
package com.ixteria.agenda

import android.os.Build
import android.support.v7.widget.AppCompatTextView
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

open class MySpinnerAdapter<T>(
        private var activity: android.support.v4.app.FragmentActivity,
        var items: ArrayList<T>
) : ArrayAdapter<T>(activity, 0) {

    constructor(
            activity: android.support.v4.app.FragmentActivity,
            items: Array<T>
    ) : this(activity, items.map { it }.toArrayList())

    inner class Holder(var itemView: View) {
        // Padding is captured once at creation and set again on each bind, undoing any change made
        // to a reused view.
        val padding = itemView.getPadding()
        fun onBind(pos: Int) {
            itemView.setPadding(padding)
            val item = items[pos]
            itemView.findViewById<AppCompatTextView>(R.id.textView).text = (item as? SearchResult)?.text ?: item.toString()

        }
    }

    override fun getCount() = items.size

    fun getActivity() = activity

    var dividerHeight = 1.dpToPx()
    var dividerColor: Int = if (Build.VERSION.SDK_INT >= 23) app.getColor(R.color.colorDivider) else app.resources.getColor(R.color.colorDivider)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: Holder
        if (convertView == null) {
            view = activity.inflate(R.layout.my_spinner_adapter, parent)
            holder = Holder(view)
            view.tag = holder
            view.findViewById<View>(R.id.divider).heightPx = dividerHeight
            view.findViewById<View>(R.id.divider).setBackgroundColor(dividerColor)
        } else {
            view = convertView
            holder = view.tag as MySpinnerAdapter<T>.Holder
        }
        // The divider is hidden on the last row or when dividerHeight is 0.
        view.findViewById<View>(R.id.divider).visibility = if (dividerHeight == 0 || position == count - 1) View.GONE else View.VISIBLE
        holder.onBind(position)
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getView(position, convertView, parent)
    }
}
