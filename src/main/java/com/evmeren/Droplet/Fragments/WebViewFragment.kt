package com.evmeren.Droplet.Fragments

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.navigation.findNavController
import com.evmeren.Droplet.R

/**
 * Shows the page of the "urlToLoad" argument (terms, privacy), with a back button.
 */
class WebViewFragment : AnimatedFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_web_view, container, false)

        view.findViewById<WebView>(R.id.webView).apply {
            webViewClient = WebViewClient()
            arguments?.getString("urlToLoad")?.let { loadUrl(it) }
        }

        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            view?.findNavController()?.popBackStack()
        }

        return view
    }
}
