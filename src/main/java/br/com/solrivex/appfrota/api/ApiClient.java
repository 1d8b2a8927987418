package br.com.solrivex.appfrota.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import br.com.solrivex.appfrota.security.SessionManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class ApiClient {
    /**
     * Java system property holding the one base address of the backend (login, refresh and every
     * data call).
     */
    private static final String BASE_URL_PROPERTY = "appfrota.api.url";
    private static final String DEFAULT_BASE_URL = "https://auth.fleet.example/";

    private ApiClient() {}

    /**
     * Always ends with "/", as Retrofit requires and the paths of ApiService assume.
     */
    public static String baseUrl() {
        String base = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
        return base.endsWith("/") ? base : base + "/";
    }

    /**
     * For the signed-in calls.
     */
    public static ApiService create(Context context) {
        return create(baseUrl(), new SessionManager(context));
    }

    /**
     * A null sessionManager sends requests without Authorization, as the login does.
     */
    public static ApiService create(String baseUrl, SessionManager sessionManager) {
        OkHttpClient.Builder http = new OkHttpClient.Builder();
        if (sessionManager != null) {
            http.addInterceptor(chain -> {
                Request request = chain.request();
                String token = sessionManager.validAccessToken();
                Response response = chain.proceed(authorized(request, token));
                if (response.code() != 401) return response;
                // One refresh and one retry; without a new token the 401 is handed on.
                String renewed = sessionManager.refreshAfterUnauthorized(token);
                if (renewed == null) return response;
                response.close();
                return chain.proceed(authorized(request, renewed));
            });
        }
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(http.build())
                .addConverterFactory(GsonConverterFactory.create())
                // Callbacks touch views, so they run on the main thread on every runtime.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build()
                .create(ApiService.class);
    }

    private static Request authorized(Request request, String token) {
        if (token == null) return request;
        return request.newBuilder().header("Authorization", "Bearer " + token).build();
    }
}
