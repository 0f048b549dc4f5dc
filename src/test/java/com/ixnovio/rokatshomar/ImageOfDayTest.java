/*
 * Serves a day's image and text from a temporary folder through a local HTTP server set as the
 * JVM's http proxy, then starts the main screen and checks what its image view shows, what a tap
 * on it says and which cookie its poll sends. Each test writes only the files it needs under
 * today's date before the screen starts, and the proxy settings are cleared again after each test.
 */
package com.ixnovio.rokatshomar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import imgofday.ImgOfDayServer;

/** Image of the day through MainActivity, served by the imgofday stand-in as the app's proxy. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FinishingWebView.class)
public class ImageOfDayTest {
    @Rule
    public TemporaryFolder days = new TemporaryFolder();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = ImgOfDayServer.start(days.getRoot().toPath(), 0);
        // With these properties, plain http requests made through java.net go to the local server
        // instead of their named host.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        // Cleared so that a later test in the same JVM does not send its requests to a stopped
        // server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private File today(String extension) {
        // LocalDate's text form is yyyy-MM-dd, so a file is named with that date followed by the
        // extension, such as .png or .txt.
        return new File(days.getRoot(), LocalDate.now() + extension);
    }

    @Test
    public void aDayWithAnImageShowsTheDownloadedImage() throws Exception {
        // An empty 7 by 5 PNG; finding that exact size in the view shows that the bitmap came from
        // this file.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_ARGB), "png", today(".png"));
        MainActivity main = Host.startMainReady();
        Host.waitUntil(() -> main.img_imageofday.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) main.img_imageofday.getDrawable()).getBitmap() != null);
        assertEquals(7, ((BitmapDrawable) main.img_imageofday.getDrawable()).getBitmap().getWidth());
        assertEquals(5, ((BitmapDrawable) main.img_imageofday.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void aDayWithoutAnImageShowsTheEmptyDrawable() {
        MainActivity main = Host.startMainReady();
        Host.waitUntil(() -> main.img_imageofday.getDrawable() != null);
        Drawable shown = main.img_imageofday.getDrawable();
        // With no file for today, the view falls back to the empty drawable resource.
        assertEquals(R.drawable.empty, shadowOf(shown).getCreatedFromResId());
    }

    @Test
    public void aTapShowsTheTitleAndUpToFiveTextLinesWithoutBlankOnes() throws Exception {
        Files.write(today(".txt").toPath(), "Eid\nfirst\n\nthird\nfourth\nfifth\nsixth\n".getBytes(StandardCharsets.UTF_8));
        MainActivity main = Host.startMainReady();
        main.img_imageofday.performClick();
        AlertDialog dialog = Host.nextDialog(null);
        assertEquals("Eid", Host.title(dialog));
        // The title line is followed by five text lines, first, a blank, third, fourth and fifth;
        // the blank one is dropped and sixth lies past the limit, which leaves four lines.
        assertEquals(String.join(System.lineSeparator(), "first", "third", "fourth", "fifth"), Host.message(dialog));
    }

    @Test
    public void thePollSendsTheStoredCookieAsItIs() {
        CookieManager.getInstance().setCookie("http://app-images.example/com.ixnovio.rokatshomar/imgofday.php?req=hasimg", "day=1");
        AtomicReference<String> sent = new AtomicReference<>();
        server.createContext("/com.ixnovio.rokatshomar/", exchange -> {
            // Keeps only the first request's Cookie header, which must match the stored cookie
            // unchanged.
            sent.compareAndSet(null, exchange.getRequestHeaders().getFirst("Cookie"));
            exchange.sendResponseHeaders(200, 0);
            exchange.close();
        });
        Host.startMainReady();
        Host.waitUntil(() -> sent.get() != null);
        assertEquals("day=1", sent.get());
    }
}
