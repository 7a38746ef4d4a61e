/*
 * Shows one of four fixed server pages in a WebView, chosen by a "dataurl" argument. The
 * newInstance factory stores param1 and param2 under their own keys, which onCreate reads back.
 * The page choice reads a separate key that callers must put into the arguments themselves.
 */
package com.meldetra.livetracker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.fragment.app.Fragment

import kotlin.jvm.JvmStatic

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [WebFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class WebFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are absent when the fragment is built without newInstance, and both fields
        // then stay null.
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    /**
     * Loading happens here rather than in onCreateView because the WebView must be inflated before
     * it can be found.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (arguments != null ){

            val dataurl= arguments!!.getString("dataurl")

            // A missing key yields null, which matches no branch, as does any unknown value, so
            // the WebView stays blank.
            if (dataurl == "aboutus"){

                requireView().findViewById<WebView>(R.id.webView).loadUrl("http://server.example/public/about")
            }
            else if (dataurl == "policy"){

                requireView().findViewById<WebView>(R.id.webView).loadUrl("http://server.example/public/policy")
            }
            else if (dataurl == "conditions"){

                requireView().findViewById<WebView>(R.id.webView).loadUrl("http://server.example/public/conditions")
            }
            else if (dataurl == "donation"){

                requireView().findViewById<WebView>(R.id.webView).loadUrl("http://server.example/public/donation")
            }

        }
    }

    /**
     * Inflates the layout that holds the WebView looked up in onViewCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_web, container, false)
    }

    companion object {
        /**
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment WebFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            WebFragment().apply {
                // Stores both values under the ARG_PARAM keys so onCreate can restore them; no
                // "dataurl" entry is set here.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
