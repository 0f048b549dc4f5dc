/*
 * Covers two pieces: the Widget1 app widget, whose image opens MainActivity, and WebViewBodyUtils.
 * WebViewBodyUtils loads a URL in a WebView and, when the page finishes, injects a script that
 * hands the body text to a JavaScript interface. It then passes that text to the listener and
 * destroys the WebView. The test drives the page load, the script call and the destroy by hand
 * through ShadowWebView, in the order a real load takes.
 */
package com.ixnovio.rokatshomar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetAndPageTextTest {

    @Test
    public void eachWidgetGetsItsLayoutAndATapOnItsImageOpensTheApp() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(Host.app()));
        int[] ids = widgets.createWidgets(Widget1.class, R.layout.widget1, 2);
        for (int id : ids) {
            // getNextStartedActivity removes the intent it returns, so each pass of the loop
            // checks the intent from its own click.
            widgets.getViewFor(id).findViewById(R.id.img1).performClick();
            Intent opened = shadowOf(Host.app()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        }
    }

    @Test
    public void thePageBodyTextReachesTheListenerOnceAndTheWebViewIsDestroyed() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebViewBodyUtils utils = new WebViewBodyUtils();
        List<String> received = new ArrayList<>();
        utils.getTextFromURL("http://example.org/page", activity, received::add);
        WebView page = utils.webView;
        ShadowWebView shadow = shadowOf(page);
        assertEquals("http://example.org/page", shadow.getLastLoadedUrl());

        // Finishing the page is what makes the utility load the javascript: URL that calls
        // processContent.
        shadow.getWebViewClient().onPageFinished(page, "http://example.org/page");
        assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:window.androidInterface.processContent("));
        Object script = shadow.getJavascriptInterface("androidInterface");
        // The interface object's class is not visible to the test, so the method is found by
        // reflection and made accessible before it is invoked.
        Method processContent = script.getClass().getMethod("processContent", String.class);
        processContent.setAccessible(true);
        processContent.invoke(script, "Body text");
        // By the time the WebView is destroyed, the single text must already have reached the
        // listener.
        Host.waitUntil(shadow::wasDestroyCalled);
        assertEquals(List.of("Body text"), received);
        // A second call after delivery is ignored, so the listener gets the text only once.
        processContent.invoke(script, "Text of a second load");
        assertEquals(List.of("Body text"), received);

        // A second request on the same utils leaves the field on the destroyed WebView and
        // delivers nothing new.
        utils.getTextFromURL("http://example.org/other", activity, received::add);
        assertTrue(utils.webView == page);
        assertEquals(1, received.size());
    }

    @Test
    @Config(shadows = NoWebView.class)
    public void withoutAWebViewTheListenerIsToldThereIsNoText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> received = new ArrayList<>();
        new WebViewBodyUtils().getTextFromURL("http://example.org/page", activity, received::add);
        Host.waitUntil(() -> !received.isEmpty());
        // When the WebView cannot be set up, the listener gets a single empty string.
        assertEquals(List.of(""), received);
    }

    /** A phone whose WebView provider can't be loaded. */
    @Implements(WebView.class)
    public static class NoWebView extends ShadowWebView {
        @Implementation
        @Override
        protected WebSettings getSettings() {
            // Throwing here stands for a missing WebView provider; getTextFromURL must get past it
            // and answer with an empty string.
            throw new IllegalStateException("no WebView provider");
        }
    }
}
