package com.galmerio.kfs.client.api;

import okhttp3.Interceptor;
import okhttp3.Response;

import android.content.Context;
import android.util.Log;

import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.log.AccessLogger;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Network interceptor that saves every Set-Cookie header from each response into the app's stored
 * cookie set.
 */
public class CookieInterceptor2 implements Interceptor
{
    private Context context;

    public CookieInterceptor2(Context context) {
        this.context = context;
    }

    /**
     * The request goes on unmodified; only the response is inspected, and that same response
     * object is returned.
     */
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        final Response originalResponse = chain.proceed(chain.request());
        // Skipping the preference read and write when there is no Set-Cookie header avoids a
        // storage write on every response.
        if (!originalResponse.headers("Set-Cookie").isEmpty()) {
            // Headers are added as whole strings to a set. A cookie sent again with a new value or
            // attributes replaces any stored entry with the same name.
            synchronized (CookieInterceptor2.class) {
                final HashSet<String> cookies = new HashSet<String>(AppPreferences.getKfsCookies(this.context));
                for (final String header : originalResponse.headers("Set-Cookie")) {
                    final String cookieName = cookieName(header);
                    removeCookieNamed(cookies, cookieName);
                    cookies.add(header);
                    // log the cookie name only, never its value
                    Log.d("RecvCookie", cookieName);
                    AccessLogger.getInstance().logServer("Adding cookie: " + cookieName, "DEBUG: ");
                }
                // The set is written back only after every header is added. Responses are handled
                // one at a time here, so one write does not overwrite another's cookies.
                AppPreferences.setKfsCookies(this.context, cookies);
            }
        }
        return originalResponse;
    }

    /**
     * With no '=' the whole header is treated as the name. For example, "SID=abc; Path=/" gives
     * "SID".
     */
    private static String cookieName(String header) {
        final int separator = header.indexOf('=');
        return separator >= 0 ? header.substring(0, separator) : header;
    }

    private static void removeCookieNamed(HashSet<String> cookies, String name) {
        final Iterator<String> it = cookies.iterator();
        while (it.hasNext()) {
            if (cookieName(it.next()).equals(name)) {
                it.remove();
            }
        }
    }
}
