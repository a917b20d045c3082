/*
 * Shows a bundled HTML help page in a WebView, picking the German or French asset when the default
 * locale's language starts with de or fr, and the English page otherwise.
 */
package com.lorvetec.chirp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorvetec.audiolink.ei_us.R;

import java.util.Locale;

public class HelpActivity extends AppCompatActivity {

    private String localizedHelpUrl() {
        if (Locale.getDefault().getLanguage().startsWith("de"))
            return "file:///android_asset/help.de.html";
        if (Locale.getDefault().getLanguage().startsWith("fr"))
            return "file:///android_asset/help.fr.html";
        return "file:///android_asset/help.html";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);        
        setSupportActionBar(toolbar);

        WebView webView = (WebView) findViewById(R.id.webview);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {                 
                // Loading the link here and returning true keeps every clicked link inside this
                // WebView instead of handing it to another app.
                view.loadUrl(url);      
                return true;   
            }
            
        });

        webView.loadUrl(localizedHelpUrl());
    }

}
