/*
 * Declares the Retrofit endpoints that ApiClient calls; each endpoint returns its response body as
 * a String Call.
 */
package com.quavinia.touchlock.lite.tracking;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Retrofit service for the purchase and lite API endpoints.
 */

interface PurchaseService {
    @Headers("Content-Type: application/json")
    @POST("TouchLockPurchaseStatus")
    Call<String> checkPurchaseStatus(@Body RequestBody body);

    @Headers("Content-Type: application/json")
    @POST("TouchLockPurchase")
    Call<String> submitPurchase(@Body RequestBody body);

    /**
     * The three path parameters fill the URL template in order, and the key argument becomes a
     * request header; the content-type header matches the JSON body ApiClient sends.
     */
    @Headers("Content-Type: application/json")
    @POST("{method}/{version}/{type}")
    Call<String> callEndpoint(@Header("X-ThaKhoKey") String key, @Path("method") String method, @Path("version") String version, @Path("type") String type, @Body RequestBody body);

    @GET("cert_{host}")
    Call<String> fetchCertificate(@Path("host") String host);
}
