/*
 * Fetches the visible text of a web page by loading it into an off-screen WebView with JavaScript
 * on. Once loading finishes, it asks the page for its body innerText through a bridge object. Each
 * instance serves one request: the first text that comes back goes to the listener and the WebView
 * is then destroyed. If building the WebView throws, the listener gets an empty string instead.
 */
package com.ixnovio.rokatshomar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewBodyUtils {
    /**
     * Set by the first getTextFromURL call; any later call on the same instance does nothing and
     * never calls its listener.
     */
    private boolean used = false;
    /**
     * Set by the first processContent call, so the listener is given page text at most once.
     */
    private boolean delivered = false;
    public WebView webView;
    public Activity activity;
    public Listener onTextReceived;

    public interface Listener {
        public void onTextReceived(String text);
    }

    public void getTextFromURL(final String url, final Activity activity, final Listener onTextReceived) {
        try {
            if (used == false) {
                used = true;
                // WebView creation and use belong on the UI thread, so all setup is posted there
                // and the calling thread returns at once.
                activity.runOnUiThread(new Runnable() {
                    @SuppressLint("SetJavaScriptEnabled")
                    public void run() {
                        try {

                            // Kept in fields because the bridge object reads them later, after
                            // this method has returned.
                            WebViewBodyUtils.this.activity = activity;
                            WebViewBodyUtils.this.onTextReceived = onTextReceived;

                            webView = new WebView(activity);
                            webView.getSettings().setAllowContentAccess(true);
                            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                webView.getSettings().setSafeBrowsingEnabled(false);
                            }

                            webView.getSettings().setJavaScriptEnabled(true);

                            // Exposes processContent to page scripts as window.androidInterface;
                            // the injected call in onPageFinished needs JavaScript enabled to
                            // reach it.
                            webView.addJavascriptInterface(new JavaScriptInterface(), "androidInterface");


                            webView.setWebViewClient(new WebViewClient(){
                                public void onPageFinished(WebView webview, String url) {

                                    try {
                                        super.onPageFinished(webview, url);
                                    }catch(Throwable t){
                                        t.printStackTrace();
                                    }
                                    // Hand the page's body text to the JavaScript interface
                                    try {
                                        // Runs after every finished load and passes the innerText
                                        // of the first body element to processContent, which
                                        // takes only the first.
                                        webview.loadUrl("javascript:window.androidInterface.processContent(document.getElementsByTagName('body')[0].innerText);");
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                }
                            });


                            // Only starts the load; the text arrives later through onPageFinished
                            // and processContent.
                            webView.loadUrl(url);

                        } catch (Throwable t) {
                            t.printStackTrace();
                            // No page will come, so the listener is told now, with no text.
                            try{onTextReceived.onTextReceived("");}catch(Throwable t1){
                                t1.printStackTrace();
                            }
                        }
                    }
                });
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private class JavaScriptInterface {
        /**
         * Bridge methods run on a WebView background thread rather than the UI thread, so destroy
         * is posted to the UI thread while the listener is called directly on this thread.
         */
        @JavascriptInterface
        public void processContent(final String content)
        {
            try {
                // A redirect or a second load finishes the page again: only the first text is
                // handed on, and the WebView is destroyed once.
                if (delivered) return;
                delivered = true;
                try {

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                webView.destroy();
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    });

                }catch(Throwable t){
                    t.printStackTrace();
                }

                // Pass the page text to the listener
                try{onTextReceived.onTextReceived(content);}catch(Throwable t1){
                    t1.printStackTrace();
                }
            }catch(Throwable t){
                t.printStackTrace();
            }
        }
    }
}
