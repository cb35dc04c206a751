/*
 * Shows a list of image files as a swipeable pager inside a bottom sheet, one child fragment per
 * path, each loading its file with Picasso scaled to fit the screen. The sheet is meant to be
 * built through inst, which stores the paths both in the field and in the arguments. The sheet's
 * initView and each child's initView read their paths back from the arguments, so a fragment the
 * system recreates still has its data.
 */
package com.ixteria.agenda

import android.os.Bundle
import android.view.View
import com.squareup.picasso.Picasso
import java.io.File
import kotlinx.android.synthetic.main.my_gallery_child_fragment.view.*
import kotlinx.android.synthetic.main.my_gallery_dialog.*

class MyGallerySheetFragment : MyBottomSheetFragment() {
    // Set through inst; a sheet that the system recreates reads it back from its arguments.
    lateinit var filePaths: ArrayList<String>
    // Start page, set only by inst and not saved in the arguments, so a recreated sheet opens at
    // page 0.
    var defPos: Int = 0

    override fun getLayoutId() = R.layout.my_gallery_dialog
    override fun showKeyboardInitial() = false

    override fun initView(v: View) {
        arguments?.getStringArrayList("filePaths")?.let { filePaths = it }
        viewPager.offscreenPageLimit = 2
        viewPager.pageMargin = dpToPx(16)
        viewPager.adapter = MyGalleryAdapter()
        viewPager.setCurrentItem(defPos, true)
    }

    // Pages are children of the sheet's own fragment manager; activity!! throws if the sheet is
    // not attached when the adapter is built.
    inner class MyGalleryAdapter : MyFragmentPagerAdapter<MyGalleryChildFragment>(childFragmentManager, this@MyGallerySheetFragment.activity!!) {
        override fun getNewItem(position: Int): MyGalleryChildFragment {
            val fragment = MyGalleryChildFragment()
            fragment.filePath = filePaths[position]
            fragment.arguments = Bundle().apply { putString("filePath", filePaths[position]) }
            return fragment
        }

        override fun getCount(): Int {
            return filePaths.size
        }
    }

    class MyGalleryChildFragment : MyFragment() {
        override val layoutId get() = R.layout.my_gallery_child_fragment
        lateinit var filePath: String

        override fun initView(v: View) {
            arguments?.getString("filePath")?.let { filePath = it }
            val maxWidth = Device.screenWidth
            // The image may fill the full screen width and the height left under the status bar;
            // the returned array is used as target width at index 0 and height at index 1.
            val maxHeight = Device.screenHeight - Device.getStatusHeightPx(activity!!)
            val arr = activity!!.calculateBitmapWidthAndHeight(filePath, maxWidth, maxHeight)
            when {
                // A blank path is reported and leaves the image view empty.
                filePath.isBlank() -> processCaughtError(Exception("path is blank"))
                else -> {
                    Picasso.with(activity!!)
                            .load(File(filePath))
                            .resize(arr[0], arr[1])
                            .centerInside()
                            .into(v.imageView)
                }
            }
        }
    }

    companion object {
        fun inst(filePaths: ArrayList<String>, defPos: Int): MyGallerySheetFragment {
            val fragment = MyGallerySheetFragment()
            fragment.filePaths = filePaths
            fragment.defPos = defPos
            fragment.arguments = Bundle().apply { putStringArrayList("filePaths", filePaths) }
            return fragment
        }
    }
}
