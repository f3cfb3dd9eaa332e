/*
 * Gathers subscription helpers: the monthly product id list used by PurchaseManager, DES
 * decryption of a bundled asset, and checks that combine the enableSubscription remote flag with
 * PurchaseManager's status. It also provides a purchase lookup by product id and server
 * synchronisation of the subscription status. syncPurchase and syncPurchaseAsync run blocking
 * Retrofit calls on new threads and write the reply's purchase_status and vip_channel_url into the
 * preference store, where PurchaseActivity reads them. Instance methods go through the
 * holder-based singleton; the rest are static.
 */
package com.quavinia.touchlock.lite.billing;

import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.quavinia.touchlock.lite.ErrorLogger;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.tracking.ApiClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import retrofit2.Response;

import org.json.JSONObject;

public class SubscriptionHelper {
    /**
     * refreshPurchases iterates this array, so every product listed here gets a map entry on each
     * purchase refresh.
     */
    public static final String[] monthlySkus = new String[] {"com.quavinia.touchlock.lite.premium.monthly"};

    // Decrypts the bundled "touch.lock" asset with DES, keyed by a string resource.
    public static String decryptAsset(Context context) {
        String decryptedString = null;
        ByteArrayOutputStream outputStream = null;
        byte[] encryptBuff;
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open("touch.lock");
            // The whole asset is buffered in 1024-byte chunks, because doFinal decrypts the
            // complete ciphertext in one call.
            outputStream = new ByteArrayOutputStream();
            byte[] buff = new byte[1024];
            int readLength = -1;
            while ((readLength = inputStream.read(buff)) > 0) {
                outputStream.write(buff, 0, readLength);
            }
            encryptBuff = outputStream.toByteArray();
            SecureRandom random = new SecureRandom();
            // DESKeySpec takes the first 8 bytes of the resource string in the platform default
            // encoding and throws when there are fewer.
            DESKeySpec desKeySpec = new DESKeySpec(context.getString(R.string.allosaurus).getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("des");
            SecretKey key = keyFactory.generateSecret(desKeySpec);
            Cipher cipher = Cipher.getInstance("des");
            cipher.init(Cipher.DECRYPT_MODE, key, random);
            byte[] decryptBuff = cipher.doFinal(encryptBuff);
            decryptedString = new String(decryptBuff);
        } catch(Throwable e) {
            // Any failure, such as a short key, a wrong key or a corrupt asset, is reported here,
            // and the method returns null.
            ErrorLogger.reportError("KingLogBilling", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    ErrorLogger.reportError("KingLogBilling", e);
                }
            }
        }
        return decryptedString;
    }

    /**
     * True only when the remote flag is on and the monthly product has been recorded at all,
     * whether purchased (1) or not (-1); before the first record (0) it is false.
     */
    public static boolean isSubscriptionEnabled() {
        return RemoteConfigManager.getInstance().getRemoteConfig().getBoolean("enableSubscription")
                && PurchaseManager.getMonthlyStatus() != 0;
    }

    /**
     * "Pending" here means the product was recorded without a purchase (-1) while the remote flag
     * is on.
     */
    public static boolean isSubscriptionPending() {
        return RemoteConfigManager.getInstance().getRemoteConfig().getBoolean("enableSubscription") &&
                PurchaseManager.getMonthlyStatus() == -1;
    }

    /**
     * A blocking call made on syncPurchaseAsync's thread. A successful reply with a non-empty
     * purchase_status hands off to syncPurchase, which sends the fuller request on its own thread.
     */
    private void checkRemoteStatus(){
        try{
            Response<String> response = ApiClient.requestPurchaseStatus(RemoteConfigManager.getInstance().getPreferenceStore().getPurchaseToken()).execute();
            if (response.isSuccessful()) {
                JSONObject object = new JSONObject(response.body());
                if (object.getString("purchase_status").equals("")) {
                    return;
                }
                syncPurchase();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public static SubscriptionHelper getInstance() {
        return Holder.instance;
    }
    /**
     * Returns the first purchase whose getSkus() contains productId. Returns null for a null list or
     * when nothing matches.
     */
    public static Purchase findPurchase(String productId, List<Purchase> purchases) {
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                // getSkus() can list several products for one purchase, so such a purchase matches
                // any of them.
                if (purchase.getSkus().contains(productId)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    /**
     * PurchaseActivity calls this while the monthly status is still 0; it resets the skipped
     * external controllers and re-queries purchases.
     */
    public static void onPurchaseHandled(String label) {
        TouchLockCommons.resetSkipExternalControllers();
        PurchaseManager.getInstance().refreshPurchases();
    }

    /**
     * Starts only when a purchase token is stored. The thread sends the token, the remote message
     * token and the monthly product id. On success with a non-empty purchase_status, it stores the
     * current time in milliseconds, the vip_channel_url and the status, in that order.
     */
    public void syncPurchase(){


        if(!TextUtils
                .isEmpty(RemoteConfigManager
                        .getInstance()
                        .getPreferenceStore()
                        .getPurchaseToken())){

            new Thread(()->{
                try{
                    Response<String> response = ApiClient.requestPurchase(RemoteConfigManager.getInstance()
                            .getPreferenceStore()
                            .getPurchaseToken(), RemoteConfigManager.getInstance().getPreferenceStore().getRemoteMessageToken(), "com.quavinia.touchlock.lite.premium.monthly").execute();
                    if (response.isSuccessful()) {
                        JSONObject object = new JSONObject(response.body());
                        if (!TextUtils.isEmpty(object.getString("purchase_status"))) {

                            RemoteConfigManager
                                    .getInstance()
                                    .getPreferenceStore()
                                    .setFetchSubscriptionStatusLastTime2(String.valueOf(System.currentTimeMillis()));

                            RemoteConfigManager
                                    .getInstance()
                                    .getPreferenceStore()
                                    .setFetchSubscriptionStatusLastTime(object.getString("vip_channel_url"));

                            RemoteConfigManager
                                    .getInstance()
                                    .getPreferenceStore()
                                    .setSubscriptionStatus(object.getString("purchase_status"));
                        }
                    }else{
                        // When response.isSuccessful() is false, the status becomes UNPAID. An exception
                        // leaves every stored value unchanged.
                        RemoteConfigManager
                                .getInstance()
                                .getPreferenceStore()
                                .setSubscriptionStatus("UNPAID");
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }

            }).start();

        }

    }

    /**
     * checkRemoteStatus may itself start syncPurchase's thread, so a full sync uses two threads
     * and two requests: first the status request, then the purchase request.
     */
    public void syncPurchaseAsync(){
        if(!TextUtils
                .isEmpty(RemoteConfigManager
                        .getInstance()
                        .getPreferenceStore()
                        .getPurchaseToken())) {

            new Thread(() -> {


                checkRemoteStatus();

            }).start();
        }
    }

    private static class Holder {
        private static final SubscriptionHelper instance = new SubscriptionHelper();
    }
}
