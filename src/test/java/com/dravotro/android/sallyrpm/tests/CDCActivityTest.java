/*
 * Checks that the CDC screen's WebView loads the server's Covid page in the language stored in
 * shared preferences. It also checks that the retry button loads that same address again after a
 * main-frame load fails. The language is written before the activity is built. The load error is
 * fed straight into the WebView's client through the Robolectric shadow, with MainFrame as the
 * request that failed.
 */
package com.dravotro.android.sallyrpm.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.dravotro.android.sallyrpm.Jobs;
import com.dravotro.android.sallyrpm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CDCActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Jobs.fresh();
        Jobs.login(Jobs.PATIENT, Jobs.PIN);
    }

    @Test
    public void pageLoadsInTheAppLanguageAndRetryReloadsIt() {
        // commit writes synchronously, so "es" is already stored when setup() builds the screen
        // and chooses the page language.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("language", "es").commit();
        Intent intent = new Intent(app, CDCActivity.class).putExtra("Name", "Covid-19").putExtra("device", "");
        CDCActivity screen = Robolectric.buildActivity(CDCActivity.class, intent).setup().get();
        WebView page = screen.findViewById(R.id.webview);
        // Expected address: "es" in preferences becomes the query "?language=es-us" on the
        // server's Covid URL.
        String url = Jobs.server().covidUrl() + "?language=es-us";
        assertEquals(url, shadowOf(page).getLastLoadedUrl());

        // The error code and description are fixed values that only give the client something to
        // report; the test checks just that the toast starts with the failure text.
        shadowOf(page).getWebViewClient().onReceivedError(page, new MainFrame(url), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return -2;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not load page!"));

        // The page is moved elsewhere first, so the last loaded URL can only match again if retry
        // really reloads it.
        page.loadUrl("about:blank"); // what the failed load left showing
        screen.findViewById(R.id.retry).performClick();
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
    }

    /**
     * Minimal WebResourceRequest for the failed load: it is for the main frame rather than a
     * sub-resource, is a GET, and has no headers and no gesture.
     */
    private static class MainFrame implements WebResourceRequest {
        private final String url;

        MainFrame(String url) {
            this.url = url;
        }

        /**
         * Parsed from the stored string on each call.
         */
        public Uri getUrl() {
            return Uri.parse(url);
        }

        public boolean isForMainFrame() {
            return true;
        }

        public boolean isRedirect() {
            return false;
        }

        public boolean hasGesture() {
            return false;
        }

        public String getMethod() {
            return "GET";
        }

        public Map<String, String> getRequestHeaders() {
            return Collections.emptyMap();
        }
    }
}
