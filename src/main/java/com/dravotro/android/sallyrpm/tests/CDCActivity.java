/*
 * Shows the page at API.URL_CDC_COVID in a WebView, adds a language query parameter, and can
 * announce the screen by text-to-speech. onCreate builds the URL and loads it. Once a page
 * finishes, the progress bar is hidden. A load error shows a toast, and the retry button reloads
 * the same address. onInit is the speech-engine callback: it speaks only when the engine started,
 * the state is not being restored, and the "sally" preference is "always".
 */
package com.dravotro.android.sallyrpm.tests;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dravotro.android.sallyrpm.R;
import com.dravotro.android.sallyrpm.SallyActivity;
import com.dravotro.android.sallyrpm.utils.API;

import java.util.Locale;

public class CDCActivity extends SallyActivity{


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cdc);

        pageTitle("Covid-19 Checker");
        setBackButton(findViewById(R.id.img_back));

        final ProgressBar progressBar = findViewById(R.id.progressBar);
        final Button  retry = findViewById(R.id.retry);

        final WebView webView = findViewById(R.id.webview);


        // Scripts are enabled for the loaded page; the matching lint warning is suppressed on
        // onCreate.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT); //<-----------transparent background

        String l;
        // "default" means follow the device locale. Either way "-us" is appended below, so a
        // device set to English yields "en-us" and a stored "es" yields "es-us".
        if(this.language.equals("default")){
            l = Locale.getDefault().getLanguage();
        }else{
            l = this.language;
        }

        l = l + "-us";
        // This final copy lets the retry lambda capture the value, since l itself is reassigned.
        final String lang = l;


        webView.loadUrl(API.URL_CDC_COVID+"?language="+l);
        webView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                Toast.makeText(CDCActivity.this,"Could not load page! \nPlease make sure you have internet.",Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.retry).setOnClickListener(view -> webView.loadUrl(API.URL_CDC_COVID+"?language="+lang));
    }

    @Override
    public void onInit(int i) {

        if (this.savedState) {
            return;
        } else {
            // The preference read and the speakOut call run on a background thread through
            // AsyncTask.execute.
            AsyncTask.execute(() -> {
                if (i == TextToSpeech.SUCCESS) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    String is_sally = sp.getString("sally", "always");
                    if (is_sally.equals("always")) {
                        speakOut("CDC Coronavirus Self Checker", "covid");
                    }
                }
            });

        }

    }


}
