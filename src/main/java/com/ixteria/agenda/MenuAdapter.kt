/*
 * Binds a menu whose rows come from two maps keyed by position, one holding titles and one holding
 * icon resources. A click on a row passes that row's position to onItemClick.
 */
package com.ixteria.agenda

import android.os.Build
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.AppCompatImageButton
import android.support.v7.widget.AppCompatTextView

import java.util.HashMap

class MenuAdapter(activity: FragmentActivity, var titles: HashMap<Int, String>,
                  var icons: HashMap<Int, Int>,
                  var onItemClick: (position: Int) -> Unit,
                  initialPos: Int = -1
)
    : MyAdapter<Any>(activity) {
    init {
        // The maps must match in size, otherwise construction fails: the row count comes from
        // titles and each row reads its icon with !!.
        if (titles.size != icons.size)
            error("")
    }


    var selectedPos = initialPos

    /**
     * Rows are bound as positions 0 until size, so both maps need those keys.
     */
    override fun getActualCount(): Int {
        return titles.size
    }

    override fun onBind(h: MyHolder, pos: Int, payloads: MutableList<Any>) {
        val v = h.itemView
        v.findViewById<AppCompatTextView>(R.id.title2).text = titles[pos]
        v.setOnClick({ onItemClick(pos) })
        // Context.getColor needs API 23, so older versions use the Resources call.
        v.setSelectableBackground(
                if (Build.VERSION.SDK_INT >= 23) app.getColor(R.color.colorMenu)
                else app.resources.getColor(R.color.colorMenu),
                if (Build.VERSION.SDK_INT >= 23) app.getColor(R.color.colorRippleDark)
                else app.resources.getColor(R.color.colorRippleDark))
        val iconV = v.findViewById<AppCompatImageButton>(R.id.icon)
        // This throws if icons lacks the position, even when the sizes match but the keys differ.
        iconV.setImageResource(icons[pos]!!)
    }

    override fun getLayoutId(): Int {
        return R.layout.my_menu_adapter
    }
}
