/*
 * Lists the feature comparison in three sections: Free, Premium and Soon. The init block passes
 * three string lists to addSections. onBind maps a flat index to a section and a position through
 * getGroupAndPosRel, then fills in the section header, text and tinted icon. The first row also
 * carries the list header and the buy button, which calls tryPurchase.
 */
package com.ixteria.agenda

import android.graphics.PorterDuff
import android.os.Build
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.AppCompatImageButton
import android.view.View
import android.widget.Button
import android.widget.TextView

class PremiumAdapter(activity : FragmentActivity) : MySectionedAdapter<String>(activity){

    /**
     * Indexed by section number in the same order as the lists passed to addSections, so a new
     * section needs an entry here.
     */
    val headers = arrayListOf("Free", "Premium", "Soon")

    override fun getLayoutId(): Int = R.layout.premium_adapter

    /**
     * The "max 10" figures are display text only. The enforced thresholds live in the limit checks
     * in Premium.kt, so change both together.
     */
    init {
        addSections(
            arrayListOf("Unlimited realtime syncing between devices",
            "Cross-platform: Windows 10 & Android",
            "Offline access",
            "Planner",
            "Checklists",
            "Change priority of a list item",
            "List indentation",
            "Group notes into folders (max 10 groups)",
            "Highlight and other formatting tools (max 10 formatting for each note)",
            "Bullet lists (max 10 bullet items for each note)",
            "Number lists (max 10 number items for each note)",
            "Change notes and groups color (max 10 colored notes)",
            "Pin notes (max 10 pinned notes)"),

            arrayListOf("Remove ads",
            "Unlimited groups",
            "Unlimited notes of any type",
            "Unlimited formatting",
            "Unlimited bullet items",
            "Unlimited number items",
            "Unlimited colored notes",
            "Unlimited pinned notes"),

            arrayListOf("iOS version (very soon)",
            "MacOS version",
            "Web version",
            "Web clipper",
            "Collaborative editing",
            "More formatting tools",
            "Tags",
            "Tables",
            "Columns",
            "Equations",
            "Image and file support",
            "Ability to export notes to other format",
            "Drawing and handwriting",
            "Films and video games release date planner",
            "Passcode lock"
        ))

    }

    override fun onBind(h: MyHolder, index: Int, payloads: MutableList<Any>) {
        val v = h.itemView
        // first is the section index and second is the position within that section. Both are used
        // below to index sections and headers.
        val groupAndPos = getGroupAndPosRel(index)

        // Rows are recycled, so both branches set visibility explicitly. Otherwise a reused row
        // would keep the header and buy button.
        if(index != 0){
            v.findViewById<TextView>(R.id.listHeader).gone()
            v.findViewById<Button>(R.id.buy).gone()
        }else{
            v.findViewById<TextView>(R.id.listHeader).visibility = View.VISIBLE
            v.findViewById<Button>(R.id.buy).visibility = View.VISIBLE
            v.findViewById<Button>(R.id.buy).setOnClick {
                activity.tryPurchase()
            }
            // Context.getColor needs API 23, so older versions use Resources.getColor.
            v.findViewById<Button>(R.id.buy).setSelectableBackground(
                if (Build.VERSION.SDK_INT >= 23) app.getColor(R.color.blue)
                else app.resources.getColor(R.color.blue))
        }

        // The section header and divider appear only at position 0 of each section.
        if(groupAndPos.second != 0){
            v.findViewById<TextView>(R.id.header).gone()
            v.findViewById<View>(R.id.divider).gone()
        }else{
            v.findViewById<TextView>(R.id.header).visibility = View.VISIBLE
            v.findViewById<View>(R.id.divider).visibility = View.VISIBLE
            v.findViewById<TextView>(R.id.header).text = headers[groupAndPos.first]
        }
        v.findViewById<TextView>(R.id.content).text = sections[groupAndPos.first][groupAndPos.second]

        // Check icon for Free, star for Premium, and the more icon for every other section.
        v.findViewById<AppCompatImageButton>(R.id.icon).setImageResource(when(groupAndPos.first){
            0 -> R.drawable.ic_check
            1 -> R.drawable.ic_star
            else -> R.drawable.ic_more
        })

        // SRC_ATOP tints the icon's pixels with the color while keeping their transparency.
        v.findViewById<AppCompatImageButton>(R.id.icon).setColorFilter(when(groupAndPos.first){
            0 -> if (Build.VERSION.SDK_INT >= 23) app.getColor(R.color.green)
                 else app.resources.getColor(R.color.green)
            1 -> if (Build.VERSION.SDK_INT >= 23) app.getColor(R.color.blue)
                 else app.resources.getColor(R.color.blue)
            else -> if (Build.VERSION.SDK_INT >= 23) app.getColor(R.color.colorTextHint)
                    else app.resources.getColor(R.color.colorTextHint)
        }, PorterDuff.Mode.SRC_ATOP)

    }
}
