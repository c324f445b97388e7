/*
 * Robolectric tests that start MainActivity and check four behaviours: the WebView set-up, the
 * split of a downloaded filter file, which requests the WebView client fetches itself, and
 * back-key handling. The helpers start activities, serve local HTTP or HTTPS responses, and poll
 * for work done off the main thread. The tests share the static InAppBrowser.ads_filters field, so
 * each test that reads it resets it to null first.
 */
package com.norretra.bedtvv3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.*;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.cordova.inappbrowser.InAppBrowser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Expected user agent, checked both in the WebView settings and in the User-Agent header the
     * local server receives.
     */
    static final String DESKTOP_AGENT = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/ 56.0.2924.87 Safari/537.36";

    /**
     * setup() drives the activity through create, start and resume. The extra is the only input
     * that differs between calls: start(true) is expected to leave the task moved to the back.
     */
    static MainActivity start(boolean inBackground)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("cdvStartInBackground", inBackground);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * A null type sends no Content-Type header, which the /bare case relies on. The length is
     * counted in UTF-8 bytes, not chars, and close() ends the exchange.
     */
    static void respond(HttpExchange exchange, String type, String body) throws IOException
    {
        if (type != null)
            exchange.getResponseHeaders().set("Content-Type", type);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * Polls up to 500 times at 20 ms, about 10 seconds. The final assert makes a timeout fail the
     * test instead of passing silently.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
            Thread.sleep(20);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void startLoadsLaunchPageWithDesktopAgentAndProxyClient()
    {
        MainActivity activity = start(false);
        WebView view = activity.findViewById(100);
        assertEquals("file:///android_asset/www/index.html", shadowOf(view).getLastLoadedUrl());
        assertEquals(DESKTOP_AGENT, view.getSettings().getUserAgentString());
        // The client is an anonymous class, so it is identified by the method that creates it, not
        // by a class name.
        assertEquals("getWebViewClientWithCustomHeader", view.getWebViewClient().getClass().getEnclosingMethod().getName());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        assertTrue(shadowOf(start(true)).isTaskMovedToBack());
    }

    @Test
    public void filterDownloadSplitsFiltersFromDomains() throws Exception
    {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(getClass().getResourceAsStream("/appvendor.p12"), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Serves TLS with the key from the PKCS12 resource. The SSLContext gets no trust managers,
        // so the server only presents its own key.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Held in a one-element array so the handler picks up the replacement made later in the
        // test. Text before "===" is expected in ads_filters and text after it in domains, keeping
        // its leading newline.
        String[] file = {"||ads.test^\n||track.test^\n===\ncdn.test\nvideo.test\n"};
        server.createContext("/filters/bedtv.txt", exchange -> respond(exchange, "text/plain", file[0]));
        server.start();
        try
        {
            // Reset so that a non-null value can only come from the activity started next.
            InAppBrowser.ads_filters = null;
            MainActivity activity = start(false);
            // The split finishes off the main thread, so the test polls instead of asserting
            // straight away.
            waitFor(() -> activity.domains != null);
            assertEquals("||ads.test^\n||track.test^\n", InAppBrowser.ads_filters);
            assertEquals("\ncdn.test\nvideo.test\n", activity.domains);

            // With no separator, the whole file becomes the filters and domains stays null.
            file[0] = "||ads.test^\n";
            InAppBrowser.ads_filters = null;
            MainActivity withoutDomains = start(false);
            waitFor(() -> InAppBrowser.ads_filters != null);
            assertEquals("||ads.test^\n", InAppBrowser.ads_filters);
            assertNull(withoutDomains.domains);
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void proxyFetchesMatchingHostsThroughOkHttp() throws Exception
    {
        Headers[] seen = new Headers[1];
        // Port 0 picks a free port, which is then appended to every host the test requests.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seen[0] = exchange.getRequestHeaders();
            exchange.getResponseHeaders().add("Set-Cookie", "token=7");
            respond(exchange, exchange.getRequestURI().getPath().equals("/bare") ? null : "text/html", "page");
        });
        server.start();
        String port = ":" + server.getAddress().getPort();
        try
        {
            MainActivity activity = start(false);
            WebView view = activity.findViewById(100);
            WebViewClient client = view.getWebViewClient();
            // Before any domains are set nothing is intercepted; null lets the WebView load the
            // URL itself.
            assertNull(client.shouldInterceptRequest(view, "http://proxied.test" + port + "/"));

            activity.domains = "\nproxied.test\n";
            CookieManager.getInstance().setCookie("http://proxied.test", "session=42");
            String[] verb = {"GET"};
            // Dynamic proxy standing in for a request: getMethod returns verb[0] and any other
            // method returns the URL.
            WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                    (proxy, method, args) -> method.getName().equals("getMethod") ? verb[0] : Uri.parse("http://proxied.test" + port + "/"));
            assertEquals("page", new String(client.shouldInterceptRequest(view, request).getData().readAllBytes(), StandardCharsets.UTF_8));
            assertEquals(DESKTOP_AGENT, seen[0].getFirst("User-Agent"));
            assertEquals("session=42", seen[0].getFirst("Cookie"));
            // The Set-Cookie from the response is merged with the stored cookie, giving
            // "session=42; token=7".
            assertEquals("session=42; token=7", CookieManager.getInstance().getCookie("proxied.test"));
            verb[0] = "POST";
            // The same URL sent with POST is not fetched by the client.
            assertNull(client.shouldInterceptRequest(view, request));

            for (String fetched : new String[] {"proxied.test" + port + "/", "www.proxied.test" + port + "/", "appvendor.example" + port + "/app.js", "192.168.test" + port + "/"})
                assertEquals(fetched, "text/html", client.shouldInterceptRequest(view, "http://" + fetched).getMimeType());
            // An unlisted host, the appvendor.example root, and a response without a Content-Type
            // all fall back to the WebView.
            for (String loadedByWebView : new String[] {"unlisted.test" + port + "/", "appvendor.example" + port + "/", "proxied.test" + port + "/bare"})
                assertNull(loadedByWebView, client.shouldInterceptRequest(view, "http://" + loadedByWebView));
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void backKeyWithoutWebViewFocusGoesToWebView()
    {
        MainActivity activity = start(false);
        assertFalse(activity.findViewById(100).isFocused());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // A back-key down/up pair while the WebView lacks focus must not finish the activity.
        assertFalse(activity.isFinishing());
    }
}
