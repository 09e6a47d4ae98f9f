/*
 * Wraps a WebView with a progress bar and an error panel, and reports each page load to handlers
 * the caller sets. A load goes through onLoadStarted, which resets the load state and starts a
 * background hang watcher, then through progress callbacks, and ends in onPageLoadComplete or
 * showError. The fields hasError, lastProgressTime, lastProgress and loadCounter are written by
 * the WebView callbacks and read by the watcher thread. setUrls supplies homeUrl, whose host link
 * routing compares against, and fallbackUrl, which goBack and reloadFallbackUrl load. Links to
 * hosts outside the allowed set are handed to other apps.
 */
package com.zenrorel.ealibrary.util;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.function.Consumer;

import app.diagnostics.DiagnosticsConfig;
import app.diagnostics.Logger;
import app.diagnostics.Throttle;
import app.diagnostics.DeviceUtils;

import resources.Ids;
import resources.Layouts;
import resources.Strings;

public class EAWebView extends ConstraintLayout {
    /**
     * Static, so all instances share it. A watcher starts only when tryAcquire grants it. If it is
     * refused, loadCounter does not change, so the watcher from an earlier load keeps watching,
     * with its clock just reset by onLoadStarted.
     */
    static Throttle hangCheckThrottle = new Throttle(500L);
    private WebView webView;
    private ProgressBar progressBar;
    private ConstraintLayout errorLayout;
    private Button retryButton;
    private TextView detailsToggleButton;
    private TextView errorDetailsText;
    private String homeUrl;
    /**
     * Set by showError and cleared by onLoadStarted. While it is true, onPageLoadComplete skips
     * the success handler and the watcher exits.
     */
    private volatile boolean hasError = false;
    /**
     * Together with currentUrl, decides in handleNonFatalError whether an error ends the page or
     * is only logged.
     */
    private String fallbackUrl = null;
    /**
     * Assigned only in shouldOverrideUrlLoading, so pages opened through loadUrl alone leave it
     * null or unchanged.
     */
    private String currentUrl = null;
    /**
     * 0 means no load is in progress; onPageLoadComplete sets it back to 0 so the watcher exits.
     * Volatile, like the fields below, because the watcher thread reads them.
     */
    private volatile long lastProgressTime = 0;
    /**
     * -1 until the first progress report of a load; 100 marks the load as done, and
     * onPageLoadComplete acts only while this is below 100.
     */
    private volatile int lastProgress = -1;
    /**
     * Each started watcher takes a new value. An older watcher sees the mismatch on its next wake
     * and exits.
     */
    private volatile int loadCounter = 0;
    private Runnable onPageStartedHandler = null;
    private Runnable onPageSuccessHandler = null;
    private Runnable onPageErrorHandler = null;
    private Consumer<Integer> onPageProgressHandler = null;

    public EAWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Shows the error panel with the details text collapsed; in debug mode the details toggle can
     * expand it. Setting hasError stops the watcher and blocks the success path.
     */
    private void showError(String badUrl, String details, String source) {
        String errorMsg = "source: " + source + "\n\n" +
                            "url: " + badUrl + "\n\n" +
                            "details: " + details;
        errorDetailsText.setText(errorMsg);
        Logger.logError("EAWEBVIEW", "Error loading page: " + errorMsg);

        errorLayout.setVisibility(View.VISIBLE);
        errorDetailsText.setVisibility(View.GONE);
        hasError = true;
        if (onPageErrorHandler != null) {
            onPageErrorHandler.run();
        }
    }

    private void handleNonFatalError(String failingUrl, String details) {
        // An error for the fallback page or the page being navigated to counts as a page failure.
        // Any other URL, such as a subresource, is only logged.
        if (failingUrl.equals(fallbackUrl) || failingUrl.equals(currentUrl)) {
            showError(failingUrl, details, "startPageHangWatcherThread");
        } else {
            Logger.logWarn("EAWEBVIEW", "non-fatal error in page: " + failingUrl + " " + details);
        }
    }

    private void initView(Context context) {
        View v = inflate(context, Layouts.ea_web_view, this);
        errorLayout = v.findViewById(Ids.error_layout);
        retryButton = v.findViewById(Ids.retry_button);
        progressBar = v.findViewById(Ids.progress_bar);

        errorLayout.setVisibility(View.GONE);
        detailsToggleButton = v.findViewById(Ids.details_toggle);
        errorDetailsText = v.findViewById(Ids.error_details);

        webView = v.findViewById(Ids.web_view);
        configureWebView();

        retryButton.setOnClickListener(this::onRetryClick);

        // The toggle is hidden outside debug mode, so there the details text stays collapsed.
        detailsToggleButton.setVisibility(DiagnosticsConfig.isDebugMode() ? VISIBLE : GONE);
        detailsToggleButton.setOnClickListener(this::onDetailsClick);
    }

    private void onRetryClick(View view) {
        reload();
    }

    private void onDetailsClick(View view) {
        errorDetailsText.setVisibility(errorDetailsText.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * Runs on the main thread, posted by watchForHang. Example: if the last progress came at time
     * t and this runs at t+7.5 s, the details report about 7500 ms.
     */
    private void showHangError() {
        errorLayout.setVisibility(View.VISIBLE);
        String details = "";
        details = details + "startPageHangWatcherThread detected page hang" + "\n";
        details = details + "time since last progress (ms) = " + (System.currentTimeMillis() - lastProgressTime);
        details = details + "\n" + "Progress: " + webView.getProgress();
        showError(webView.getUrl(), details, "startPageHangWatcherThread");
    }

    // This runs in another thread
    private void watchForHang(int thisLoadCycle) {
        // Wakes every 500 ms. Example: with progress last seen at 0 ms, the check fails at 7000
        // ms, because the test is strictly greater, and passes at 7500 ms. So a silent load shows
        // the error after 7 to about 7.5 s.
        while (true) {
            // If no progress in a certain amount of time, then display an error
            DeviceUtils.sleepQuietly(500L);

            // Only on the most recent load request should this hang watcher be active
            if (thisLoadCycle != loadCounter) {
                return;
            }

            if (lastProgressTime == 0 || hasError) {
                // Page finished loading or an error is already shown
                return;
            }

            if (lastProgress == 100) {
                // Progress has already been complete
                return;
            }

            if (System.currentTimeMillis() - lastProgressTime > 7 * 1000) {
                // No progress has been reported for too long
                break;
            }
        }
        // Views may only be changed on the main thread, so the error display is handed over
        // instead of run here.
        postToMainThread(this::showHangError);
    }

    private void runJavascript(String json) {
        // A "javascript:" URL runs the script in the current page. It bypasses onLoadStarted, so
        // no spinner or watcher starts.
        webView.loadUrl("javascript:" + json);
    }

    private void onLoadStarted() {
        hasError = false;
        errorLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // The page ignores input while loading; onPageLoadComplete enables it again.
        webView.setClickable(false);
        webView.setEnabled(false);

        // Must be set before the watcher starts, because the watcher exits right away when this is
        // 0, or when lastProgress is still 100 from the previous load.
        lastProgressTime = System.currentTimeMillis();
        lastProgress = -1;
        startHangWatcher();

        if (onPageStartedHandler != null) {
            onPageStartedHandler.run();
        }
    }

    private Context getApplicationContext() {
        // Used for the connectivity check and for starting outside apps, which is why the intent
        // needs FLAG_ACTIVITY_NEW_TASK.
        return webView.getContext().getApplicationContext();
    }

    private void postToMainThread(Runnable runnable) {
        // Posts to the main looper, so the runnable runs later on the UI thread whatever thread
        // calls this.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for executeJavascript and for bridges added with
        // addJavascriptBridge to work.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Get progress in the progress bar
        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Every report refreshes lastProgressTime, which keeps the watcher from firing. At
                // 100, onPageLoadComplete runs before lastProgress is updated, because it acts
                // only while lastProgress is still below 100.
                progressBar.setProgress(newProgress);
                lastProgressTime = System.currentTimeMillis();
                if (onPageProgressHandler != null) {
                    onPageProgressHandler.accept(newProgress);
                }
                if (newProgress >= 100) {
                    onPageLoadComplete();
                }
                lastProgress = newProgress;
            }
        };
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(new WebViewClient() {

            // Left empty: the load state is reset by loadUrl, goBack and shouldOverrideUrlLoading
            // instead.
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            public void onPageFinished(WebView view, String url) {
                // Both this and a progress report of 100 end here; the lastProgress guard makes
                // the second call do nothing.
                onPageLoadComplete();
            }

            @Override
            public void onReceivedError(
                    WebView view,
                    int errorCode,
                    String description,
                    String failingUrl) {
                // This older callback always treats the failure as fatal, with no URL check.
                showError(failingUrl, description, "onReceivedError");
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Only main-frame HTTP errors are shown; error statuses for images, scripts and
                // other subresources are ignored.
                if (request.isForMainFrame()) {
                    showError(request.getUrl().toString(), String.valueOf(errorResponse.getStatusCode()),
                            "onReceivedHttpError");
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler sslErrorHandler, SslError sslError) {
                // The load is cancelled, so the request does not stay pending.
                sslErrorHandler.cancel();
                handleNonFatalError(sslError.getUrl(), "onReceivedSslError(): " + sslError.toString());
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null url skips all checks, and the method still sets currentUrl to null and
                // lets the WebView continue.
                if (url != null) {
                    // Load state resets only for navigations kept in the WebView, not for ones
                    // handed to an outside app, whose spinner and watcher no page load would finish.
                    if (!DeviceUtils.isNetworkConnected(getApplicationContext())) {
                        // The load state is reset first, then showError sets hasError, so the new
                        // watcher exits on its next wake.
                        onLoadStarted();
                        showError(webView.getUrl(), getContext().getString(Strings.network_not_available), "network not available");
                        return true;  // return true, to indicate that the url load should be cancelled
                    }

                    // Check if this link is on a recognized domain of the webapp. If not, a web browser or whatever would better be able to handle it.
                    Uri uri = Uri.parse(url);
                    String domain = uri.getHost();
                    if (domain != null) {
                        // Comes from the homeUrl given to setUrls.
                        String homeDomain = Uri.parse(homeUrl).getHost();

                        // Any URL containing "open_in_separate_browser" always goes outside, even
                        // on an allowed domain. Hosts are matched exactly or as subdomains, so a
                        // host such as "evileveraccountable.com" does not match
                        // ".zenrorel.com".
                        if (url.contains("open_in_separate_browser") || !(domain.equals(homeDomain)
                                || domain.equals("zenrorel.com") || domain.endsWith(".zenrorel.com")
                                || domain.equals("familysearch.org") || domain.endsWith(".familysearch.org")
                                || domain.equals("accounts.google.com")
                                || domain.equals("accounts.youtube.com")
                                )) {
                            // Other URLs are opened in a separate browser.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            try {
                                getApplicationContext().startActivity(intent);

                            } catch (ActivityNotFoundException e) {
                                Logger.logErrorWithCause("EAWEBVIEW", "Could not find an activity to load this url: " + url, e);

                            } catch (SecurityException e) {
                                Logger.logErrorWithCause("EAWEBVIEW", "SecurityException when trying to find an activity to load this url: " + url, e);
                            }
                            // Returns true even when no app could take the intent, so an outside
                            // URL is never loaded in this WebView.
                            return true;
                        }
                    }
                    onLoadStarted();
                }

                // Returning false lets the WebView load the URL itself.
                currentUrl = url;
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                String url = "";
                String details = "";

                // From API M the failing request's own URL is used, so a subresource failure is
                // matched on its URL. Below that, the page URL is used, which handleNonFatalError
                // can match as the page.
                if (DeviceUtils.isApiAtLeast(Build.VERSION_CODES.M)) {
                    url = request.getUrl().toString();
                    details = "onReceivedError()" + "\n" + "errorDescription: " + error.getDescription().toString();
                } else {
                    url = view.getUrl();
                    details = "onReceivedError()" + "\n" + "error.toString: " + error.toString();
                }

                handleNonFatalError(url, details);
            }
        });
    }

    private void startHangWatcher() {
        if (hangCheckThrottle.tryAcquire()) {
            // Incrementing retires every earlier watcher, which then stops at its next check.
            final int thisLoadCycle = ++loadCounter;

            // Run the hang check in another thread
            Runnable thread = () -> watchForHang(thisLoadCycle);
            new Thread(thread).start();
        }
    }

    private void onPageLoadComplete() {
        // This method can be called more than once for a page - thus this check
        if (lastProgress < 100) {
            // Setting lastProgressTime to 0 tells the watcher the load is finished.
            lastProgress = 100;
            lastProgressTime = 0;
            progressBar.setVisibility(View.INVISIBLE);

            webView.setClickable(true);
            webView.setEnabled(true);

            // If an error is already shown, the panel stays up and the success handler is not
            // called.
            if (!hasError) {
                errorLayout.setVisibility(View.GONE);

                webView.setVisibility(View.VISIBLE);
                if (onPageSuccessHandler != null) {
                    onPageSuccessHandler.run();
                }
            }
        }
    }



    // Public APIs

    public void addJavascriptBridge(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public void clearHistory() {
        if (webView != null) {
            webView.clearHistory();
        }
    }

    public void goBack() {
        if (webView != null) {
            if (webView.canGoBack()) {
                try {
                    // Don't show the loading progress for recovery URLs; currentUrl is null while
                    // only loadUrl has loaded pages.
                    if (currentUrl == null || !currentUrl.substring(currentUrl.indexOf("/") + 2, currentUrl.indexOf(".")).contains("recovery")) {
                        onLoadStarted();
                    }
                } catch (StringIndexOutOfBoundsException e) {
                    // If the first dot comes before the host, substring throws. Only onLoadStarted
                    // is skipped; the back navigation below still runs.
                    DeviceUtils.reportErrorWithCause("StringIndexOutOfBoundsException in goBack(). currentUrl: '" + currentUrl + "'", e);
                }
                webView.goBack();

            } else {
                // With no history, loads fallbackUrl, or does nothing if none is set.
                reloadFallbackUrl();
            }
        }
    }

    public boolean hasLoadedUrl() {
        String url = webView.getUrl();
        // True once the WebView has loaded or started any URL.
        return (url != null);
    }

    public void loadUrl(String url) {
        // onLoadStarted comes first so the spinner and watcher cover the load from its start.
        onLoadStarted();
        webView.loadUrl(url);
    }

    public void reload() {
        if (webView != null) {
            // Reloads through loadUrl so the reload gets the same state reset and hang watch as a
            // new load.
            loadUrl(webView.getUrl());
        }
    }

    /**
     * Returns true if the webview has an error e.g. is not able to establish an internet connection.
     */
    public boolean getHasWebviewError() {
        return hasError;
    }

    public void reloadFallbackUrl() {
        if (webView != null && fallbackUrl != null) {
            loadUrl(fallbackUrl);
        }
    }

    /**
     * Routing reads homeUrl on every link, so the URLs should be set before pages are shown. With
     * reloadImmediately, the fallback page is loaded at once.
     */
    public void setUrls(String homeUrl, String fallbackUrl, boolean reloadImmediately) {
        this.homeUrl = homeUrl;
        this.fallbackUrl = fallbackUrl;

        if (reloadImmediately) {
            reloadFallbackUrl();
        }
    }

    public void stopLoading() {
        webView.stopLoading();
    }


    public void executeJavascript(String script) {
        // Posted to the main thread because WebView calls belong on the UI thread, so this may be
        // called from any thread.
        postToMainThread( () -> runJavascript(script));
    }

    /**
     * Each event has one handler slot. Setting a new one replaces the last, and null turns it off.
     */
    public void setOnPageErrorEventHandler(Runnable handler) {
        onPageErrorHandler = handler;
    }
    public void setOnPageProgressEventHandler(Consumer<Integer> handler) {
        onPageProgressHandler = handler;
    }
    public void setOnPageStartedEventHandler(Runnable handler) {
        onPageStartedHandler = handler;
    }
    public void setOnPageSuccessHandler(Runnable handler) {
        onPageSuccessHandler = handler;
    }

}
