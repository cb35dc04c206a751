package com.ixteria.agenda

import android.support.v7.widget.AppCompatImageButton
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

class MyWebSheetFragment : MyBottomSheetFragment() {
    // Must be set through inst before initView runs.
    lateinit var url: String

    override fun getLayoutId() = R.layout.my_web_dialog
    override fun showKeyboardInitial() = false

    override fun initView(v: View) {
        val webView = v.findViewById<WebView>(R.id.webView)
        // pages and their redirects stay in the sheet instead of opening a browser
        webView.webViewClient = WebViewClient()
        webView.loadUrl(url)

        v.findViewById<AppCompatImageButton>(R.id.close).setOnClickBorderless {
            dismiss()
        }
    }

    companion object {
        fun inst(url: String): MyWebSheetFragment {
            val fragment = MyWebSheetFragment()
            fragment.url = url
            return fragment
        }
    }
}
