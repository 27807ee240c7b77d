/*
 * Builds Retrofit clients that share one OkHttpClient, so every API created from them gets the
 * same timeouts and the same query-parameter interceptor. Callers pick the base URL through
 * getRetrofitBuilder, which passes it through createEndpoint to append the version path segment.
 * The caller still has to call build() and create() on each builder.
 */
package com.tellerix.networking;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * shared Retrofit and HTTP client setup
 */
final class Common {

    private static final int TIMEOUT = 60; // seconds
    private static final int CONNECT_TIMEOUT = 10; // seconds

    private static String createEndpoint(String customHost) {
        String host = "https://fallback-host.example";
        if (customHost != null && customHost.length() >= 6) {
            host = customHost;
        }

        return String.format("%s/%s/", host, "v1");
    }

    private static Interceptor KEY_INTERCEPTOR = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request original = chain.request();
            // Params values are read on every request, so later changes to them show up on the
            // next call.
            HttpUrl url = original.url().newBuilder()
                    .addQueryParameter("pkg", Params.PACKAGE_NAME)
                    .addQueryParameter("uid", Params.DEVICE_UID)
                    .addQueryParameter("av", Params.ANDROID_VERSION)
                    .addQueryParameter("sv", Params.SDK_VERSION)
                    .addQueryParameter("s", Params.STORE_STATE)
                    .build();
            Request.Builder builder = original.newBuilder().url(url).header("User-Agent", Params.USER_AGENT);
            return chain.proceed(builder.build());
        }
    };

    /**
     * Connects and writes time out after 10 seconds, reads after 60.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT, TimeUnit.SECONDS)
            .addInterceptor(KEY_INTERCEPTOR)
            .writeTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .build();

    public static Retrofit.Builder getRetrofitBuilder() {
        return new Retrofit.Builder()
                .baseUrl(createEndpoint("https://events.backend.example"))
                .client(CLIENT)
                .addConverterFactory(GsonConverterFactory.create());
    }

    public static Retrofit.Builder getRetrofitBuilder(String eventsEndpoint) {
        return new Retrofit.Builder()
                .baseUrl(createEndpoint(eventsEndpoint))
                .client(CLIENT)
                .addConverterFactory(GsonConverterFactory.create());
    }

}
