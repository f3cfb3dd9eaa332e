/*
 * Creates Retrofit calls against the endpoints declared in PurchaseService and builds a fresh
 * Retrofit instance for every call. Each method uses the scalars converter, so responses arrive as
 * raw strings. Each returns a Call that has not run yet, and the caller must execute or enqueue
 * it. The purchase methods serialize their arguments into a JSON body.
 */
package com.quavinia.touchlock.lite.tracking;

import com.quavinia.touchlock.lite.MainApplication;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to setup API calls
 */

public class ApiClient {
    public static Call<String> createLiteApi() {
        Retrofit.Builder builder = new Retrofit.Builder();

        builder.baseUrl("https://cert-files.example/");
        builder.addConverterFactory(ScalarsConverterFactory.create());

        // With "lite-api" as host, the templated GET requests the relative path cert_lite-api.
        return builder.build().create(PurchaseService.class).fetchCertificate("lite-api");
    }

    public static Call<String> requestPurchase(String purchaseToken, String fcmToken, String productId) {
        Retrofit.Builder builder = new Retrofit.Builder();

        builder.baseUrl("https://purchase-backend.example/");
        builder.addConverterFactory(ScalarsConverterFactory.create());

        PurchaseService service = builder.build().create(PurchaseService.class);

        JSONObject payload = new JSONObject();

        try {
            payload.put("purchase_token", purchaseToken);
            payload.put("fcm_token", fcmToken);
            payload.put("product_id", productId);
        } catch (JSONException e) {
            e.printStackTrace();
            // On a JSON error the method returns null instead of a Call, so callers must check the
            // result before executing it.
            return null;
        }

        return service.submitPurchase(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), payload.toString()));
    }

    public static Call<String> requestPurchaseStatus(String purchaseToken) {
        Retrofit.Builder builder = new Retrofit.Builder();

        builder.baseUrl("https://purchase-backend.example/");
        builder.addConverterFactory(ScalarsConverterFactory.create());

        PurchaseService service = builder.build().create(PurchaseService.class);

        JSONObject payload = new JSONObject();

        try {
            payload.put("purchase_token", purchaseToken);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return service.checkPurchaseStatus(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), payload.toString()));
    }

    /**
     * Only this method sets its own TLS socket factory and trust manager on the HTTP client; the
     * others use Retrofit's default client. The caller's payload is sent as given, and the path is
     * built from method, version and type, so "a", "v1", "b" becomes a/v1/b under the base URL.
     */
    public static Call<String> sendLiteRequest(SSLSocketFactory socketFactory, X509TrustManager trustManager, String method, String version, String type, String payload) {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.sslSocketFactory(socketFactory, trustManager);

        Retrofit.Builder builder = new Retrofit.Builder();

        builder.baseUrl("https://service-gateway.example/");
        builder.client(clientBuilder.build());
        builder.addConverterFactory(ScalarsConverterFactory.create());

        PurchaseService service = builder.build().create(PurchaseService.class);

        // The application's default key goes into a request header on every call.
        return service.callEndpoint(MainApplication.getInstance().getDefaultKey(), method, version, type, RequestBody.create(MediaType.parse("application/json; charset=utf-8"), payload));
    }
}
