/*
 * Starts a Cordova app whose WebView hands some requests to OkHttp instead of loading them itself.
 * During onCreate, a background thread downloads a text list and splits it at "===". The first
 * part goes to InAppBrowser as ad filters, and the second is kept as a string of domain names. The
 * client built here reads that string on each request, so requests made before the download
 * finishes match only the local-network and script rules. Cookies are copied from CookieManager
 * into a shared map keyed by host and sent with each proxied request, and cookies the server sets
 * are written back to CookieManager.
 */
package com.norretra.bedtvv3;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.apache.cordova.inappbrowser.InAppBrowser;

public class MainActivity extends CordovaActivity
{
    /**
     * Last cookie string read for each host; it is written by the request thread and by helper
     * threads, hence the synchronized wrapper.
     */
    Map<String, String> cookies;
    /**
     * Raw text after the first "===" of the downloaded list. It stays null until the download
     * thread sets it, or for good if the list has no separator, and it is searched as one string
     * rather than split into entries.
     */
    String domains;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Created before the WebView client is installed, since the client reads and writes it.
        cookies = Collections.synchronizedMap(new HashMap<String, String>());
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        // The download runs off the main thread and setup continues without waiting for it.
        new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL url = new URL("https://appvendor.example/filters/bedtv.txt");
                        StringBuilder json = new StringBuilder();
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(url.openStream()));

                        String line = null;
                        while ((line = in.readLine()) != null)
                        {
                            json.append(line + "\n");
                        }
                        // The file holds the ad filters and the proxied domains, separated by "==="
                        String [] spited = json.toString().split("===");
                        InAppBrowser.set_ads_filters(spited[0]);
                        if(spited.length > 1 && spited[1] != null)
                            domains = spited[1];
                        in.close();
                    }
                    catch(Exception ex)
                    {
                        // Any failure leaves domains null, and leaves the filters unset if it
                        // happens before they are passed on.
                        Log.e("console", ";;;");
                        ex.printStackTrace();
                    }
                }
            }).start();
        
        // init creates appView, so the engine and its view can only be reached after this call.
        this.init();
        WebView webView = (WebView) this.appView.getEngine().getView();
        // From API 19 up, the page sees a desktop Chrome user agent, the same one proxied requests
        // send.
        if (Build.VERSION.SDK_INT >= 19) {
            webView.getSettings().setUserAgentString("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/ 56.0.2924.87 Safari/537.36");
        }
        
        
        // The client is replaced before loadUrl so that the first page load is intercepted too.
        webView.setWebViewClient(getWebViewClientWithCustomHeader((SystemWebViewEngine)this.appView.getEngine()));
    
        this.loadUrl(this.launchUrl);
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) { 
        boolean handled = false;
        View webview = this.appView.getView();
        // Back is routed into the WebView only when the WebView lacks focus; focus is then pulled
        // back to it. Every other key, and Back while the WebView has focus, goes to Cordova's
        // normal handling.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && !webview.isFocused()) 
        { 
            if (this.appView != null)
            {
                if (webview != null) {   
                        handled = webview.dispatchKeyEvent(event); 
                         webview.requestFocus();
                } else {
                    handled = true;
                }
            }
        } else { 
            handled = super.dispatchKeyEvent(event); 
        }
        return handled;
    }
    public static String getDomainName(String url) throws URISyntaxException {
    URI uri = new URI(url);
    String domain = uri.getHost();
    if (domain.startsWith("www."))
        domain = domain.substring(4);
    return domain;
}
    public SystemWebViewClient getWebViewClientWithCustomHeader(final SystemWebViewEngine engine) {
        return new SystemWebViewClient(engine) {
        // Requests to matching domains are fetched through OkHttp with the stored cookies
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse res = null;
            try
            {
                // Rules are checked in order: a host containing "192.168", script URLs on the
                // list's own host, then a host found anywhere in the domain text. Because this is
                // a substring search, "b.com" also matches a listed "ab.com".
                String domain = MainActivity.getDomainName(url);
                boolean proxied = false;
                if(domain.indexOf("192.168") != -1)
                    proxied = true;
                else if(domain.equals("appvendor.example") && url.indexOf(".js") != -1)
                    proxied = true;
                if(!proxied)
                {
                    if(MainActivity.this.domains != null)
                    {
                        if (MainActivity.this.domains.indexOf(domain) != -1)
                        {
                            proxied = true;
                        }
                    
                    }
                }
                if(proxied)
                {
                    // On API 18 and below, and on 21 and up, the cookie is read before the
                    // request. On 19 and 20 it is read on a helper thread afterwards, so the
                    // header carries the value stored by an earlier request.
                    if (Build.VERSION.SDK_INT <= 18 || Build.VERSION.SDK_INT >= 21)
                    {
                        cookies.put(domain, CookieManager.getInstance().getCookie(domain));
                    }
                    String cookies_str = cookies.get(domain);
                    // A host with no stored value sends an empty Cookie header.
                    if(cookies_str == null)
                        cookies_str = "";
                    
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder()
                    .url(url.trim())
                    .addHeader("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/ 56.0.2924.87 Safari/537.36")
                    .addHeader("Cookie", cookies_str)
                    .build();
                    // execute blocks the WebView's request thread until the response headers
                    // arrive.
                    Response response = client.newCall(request).execute();
                    // Cookies set by the response are stored under the full URL, so later reads
                    // for this host see them.
                    for (String cookie : response.headers("Set-Cookie"))
                        CookieManager.getInstance().setCookie(url, cookie);
                
                    if (Build.VERSION.SDK_INT > 18 && Build.VERSION.SDK_INT < 21)
                    {
                        new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    cookies.put(domain, CookieManager.getInstance().getCookie(domain));
                                }
                            }).start();
                    }
                    // The charset is always given as "utf-8". A body with no content type is closed
                    // and left to a normal load.
                    if(response.body().contentType() == null)
                    {
                        response.body().close();
                        return null;
                    }
                    // The body stream is passed on unread, with a MIME type such as "text/html"
                    // built from the content type.
                    res =  new WebResourceResponse(response.body().contentType().type() + "/" + response.body().contentType().subtype(), "utf-8", response.body().byteStream());
                }
            }
            catch(Exception e)
            {
                // Any error, from URI parsing to the network call, leaves res null, so the WebView
                // loads the URL itself.
                e.printStackTrace();
            }
            return res;
        
        }
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
        {
            // The newer overload delegates GET requests here so both API paths share one rule set.
            // Other methods carry a body that can't be read here, so the WebView loads them.
            if (!request.getMethod().equals("GET"))
                return null;
            return shouldInterceptRequest(view, request.getUrl().toString());
        }
    };
}
}
