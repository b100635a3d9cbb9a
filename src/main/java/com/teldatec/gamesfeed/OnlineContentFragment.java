/*
 * Inflates the web layout, registers an analytics screen and loads into its WebView the address
 * passed in the fragment arguments under "URL".
 */
package com.teldatec.gamesfeed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class OnlineContentFragment extends GamesFeedFragment {

    //sort of custom fragment, load url in webview

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.onlinecontentfragment, container,
                false);

        analyticsRegisterScreen("Online content");

        // Arguments must have been set with this key before the view is created, as OnlineContent
        // does.
        String seeURL = getArguments().getString("URL");

        //Load URL in Webview
        WebView wV = (WebView) view.findViewById(R.id.webView);

        wV.loadUrl(seeURL);

        return view;
    }

}
