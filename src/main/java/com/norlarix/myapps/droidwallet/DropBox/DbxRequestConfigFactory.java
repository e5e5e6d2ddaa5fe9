package com.norlarix.myapps.droidwallet.DropBox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The one request config the app hands the Dropbox SDK. When the system property
 * dropbox.base.url is set (e.g. http://127.0.0.1:8080), requests meant for the *.dropboxapi.com
 * hosts go to that base URL with their path and query kept; otherwise they go out unchanged.
 */
public class DbxRequestConfigFactory {

    private static final DbxRequestConfig sDbxRequestConfig = DbxRequestConfig.newBuilder("DroidWallet")
            .withHttpRequestor(new BaseUrlHttpRequestor())
            .build();

    public static DbxRequestConfig getRequestConfig() {
        return sDbxRequestConfig;
    }

    /**
     * Every request of StandardHttpRequestor (doGet, startPost, startPut and the streaming post)
     * opens its connection in prepRequest, so the URL is rewritten there. The property is read
     * on each request.
     */
    private static class BaseUrlHttpRequestor extends StandardHttpRequestor {

        BaseUrlHttpRequestor() {
            super(StandardHttpRequestor.Config.DEFAULT_INSTANCE);
        }

        @Override
        protected HttpURLConnection prepRequest(String url, Iterable<HttpRequestor.Header> headers,
                                                boolean streaming) throws IOException {
            String base = System.getProperty("dropbox.base.url");
            if (base != null && !base.isEmpty()) {
                URL u = new URL(url);
                if (u.getHost().endsWith(".dropboxapi.com")) {
                    if (base.endsWith("/"))
                        base = base.substring(0, base.length() - 1);
                    url = base + u.getFile();
                }
            }
            return super.prepRequest(url, headers, streaming);
        }
    }
}
