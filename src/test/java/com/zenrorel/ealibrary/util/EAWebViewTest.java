package com.zenrorel.ealibrary.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zenrorel.R;
import com.zenrorel.main.ZenroRelActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class EAWebViewTest {
    private static final String HOME = "http://127.0.0.1:8080/";
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final EAWebView view = new EAWebView(activity, null);
    private final WebView webView = view.findViewById(R.id.web_view);
    private final ShadowWebView shadow = shadowOf(webView);
    private final WebViewClient client = shadow.getWebViewClient();

    private int visibility(int id) {
        return view.findViewById(id).getVisibility();
    }

    @Test
    public void loadsWithProgressAndHidesItAtTheEnd() {
        boolean[] succeeded = {false};
        view.setOnPageSuccessHandler(() -> succeeded[0] = true);
        view.setUrls(HOME, HOME, true);
        assertEquals(HOME, shadow.getLastLoadedUrl());
        assertEquals(View.VISIBLE, visibility(R.id.progress_bar));
        shadow.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, ((ProgressBar) view.findViewById(R.id.progress_bar)).getProgress());
        shadow.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.INVISIBLE, visibility(R.id.progress_bar));
        assertTrue(succeeded[0] && webView.isEnabled());
    }

    @Test
    public void mainPageErrorShowsThePanelAndRetryLoadsAgain() {
        int[] starts = {0};
        view.setOnPageStartedEventHandler(() -> starts[0]++);
        view.loadUrl(HOME);
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", HOME);
        assertTrue(view.getHasWebviewError());
        assertEquals(View.VISIBLE, visibility(R.id.error_layout));
        assertEquals(View.GONE, visibility(R.id.details_toggle));
        view.findViewById(R.id.retry_button).performClick();
        assertEquals(2, starts[0]);
        assertEquals(HOME, shadow.getLastLoadedUrl());
        assertEquals(View.GONE, visibility(R.id.error_layout));
        assertFalse(view.getHasWebviewError());

        boolean[] cancelled = {false};
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("a", "b", "c", "d"), HOME));
        assertTrue(cancelled[0]);
    }

    @Test
    public void sevenSecondsWithoutProgressShowsTheHangError() throws Exception {
        view.loadUrl(HOME);
        shadow.getWebChromeClient().onProgressChanged(webView, 100);
        EAWebView.hangCheckThrottle.expire();
        view.loadUrl(HOME);
        for (int i = 0; i < 100 && !view.getHasWebviewError(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(view.getHasWebviewError());
    }

    @Test
    public void outsideLinksOpenInABrowser() {
        view.setUrls(HOME, HOME, false);
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/page"));
        assertEquals("https://example.org/page", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
        assertTrue(webView.isEnabled());
        assertTrue(client.shouldOverrideUrlLoading(webView, HOME + "open_in_separate_browser"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.zenrorel.com/help"));
        assertFalse(client.shouldOverrideUrlLoading(webView, HOME + "settings"));
    }

    @Test
    public void runsScriptsAndTheScreensBackKeyGoesBack() {
        view.executeJavascript("show()");
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:show()", shadow.getLastLoadedUrl());

        ZenroRelActivity screen = Robolectric.buildActivity(ZenroRelActivity.class).setup().get();
        WebView screenView = screen.findViewById(R.id.web_view);
        ShadowWebView screenShadow = shadowOf(screenView);
        screenView.loadUrl(HOME + "other");
        screen.onBackPressed();
        assertEquals(HOME, screenShadow.getLastLoadedUrl());
        screenShadow.pushEntryToHistory(HOME);
        screenShadow.pushEntryToHistory(HOME + "next");
        screen.onBackPressed();
        assertEquals(1, screenShadow.getGoBackInvocations());
    }
}
