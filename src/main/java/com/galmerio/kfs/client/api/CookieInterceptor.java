package com.galmerio.kfs.client.api;

import android.content.Context;

import com.galmerio.kfs.util.AppPreferences;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A CookieInterceptor is used to make sure the session cookies are included in
 * each API call's HTTP header.
 */
public class CookieInterceptor implements Interceptor {

    private Context context;

    /**
     * The context is held for the life of the interceptor and is read again on every request.
     */
    public CookieInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        // Add the stored Kfs cookies to the header of the request being sent.
        Request.Builder builder = chain.request().newBuilder();
        // Each stored cookie gets its own Cookie header; an empty list sends the request with no
        // Cookie header at all.
        for (String each : AppPreferences.getKfsCookies(context)) {
            // addHeader appends rather than replaces, so Cookie headers already on the request are
            // kept alongside these.
            builder.addHeader("Cookie", each);
        }

        // Perform the actual call.
        return chain.proceed(builder.build());

    }
}
