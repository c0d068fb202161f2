package com.galmerio.kfs.client.api;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The ApiClient provides access to the KFS Server APIs.
 *
 * This class includes the core interface between the Kfs Mobile app and
 * the KFS Server. Most of the details of making API calls are abstracted away
 * by using the retrofit and okhttp libraries.
 */
public class ApiClient {
    /**
     * Built once and reused; later calls to getInstance keep the first baseUrl and context until
     * clearInstance runs.
     */
    private static ApiClient instance;

    public static ApiClient getInstance(String baseUrl, Context context){
        // The baseUrl and context passed here are used only when no instance exists yet.
        if(instance == null){
            instance = new ApiClient(baseUrl, context);
        }
        return instance;
    }

    /**
     * Call this before getInstance when the base URL or session must change, so a new client is
     * built.
     */
    public static void clearInstance() {
        instance = null;
    }

    private ApiService service;
    private Context context;
    private Retrofit retrofit;

    public ApiClient(String baseUrl, Context context){
        try {
            this.context = context;
            // Retrofit throws IllegalArgumentException for a malformed base URL or one not ending
            // in "/".
            retrofit = new Retrofit.Builder().baseUrl(baseUrl)
                                  .addConverterFactory(GsonConverterFactory.create())
                                  .client(createHttpClient(this.context))
                                  .build();

           service = retrofit.create(ApiService.class);
        } catch (IllegalArgumentException e) {
            // After that exception the service stays null, so getService returns null instead of
            // failing here.
            e.printStackTrace();
        }
    }

    /**
     * May return null when construction failed on the base URL.
     */
    public ApiService getService() {
        return service;
    }

    /************* Various API calls are implemented in the ApiService interface. *******************/

    private static OkHttpClient createHttpClient(final Context context) {
        try {
            // Logs only the request and response lines, without headers or bodies.
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

            OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
            // Connect, read and write each time out after 30 seconds, separately.
            httpBuilder.connectTimeout(30, TimeUnit.SECONDS);
            httpBuilder.readTimeout(30, TimeUnit.SECONDS);
            httpBuilder.writeTimeout(30, TimeUnit.SECONDS);
            // Application interceptors run in the order added, so the logger runs before either
            // cookie interceptor.
            httpBuilder.addInterceptor(loggingInterceptor);
            httpBuilder.addInterceptor(new CookieInterceptor(context));
            httpBuilder.addInterceptor(new CookieInterceptor2(context));

            return httpBuilder.build();

        } catch (Exception e) {
            // Any failure while building the client becomes unchecked; the constructor's
            // IllegalArgumentException catch does not cover a RuntimeException.
            throw new RuntimeException(e);
        }
    }
}
