/*
 * Shows the monthly subscription screen. onCreate wires the layout, registers with EventBus and
 * calls refreshPurchaseState, which either shows the purchased/VIP state or loads the monthly SKU
 * price from the billing client. onResume asks PurchaseManager to query purchases again and, when
 * a purchase token is stored, starts a background thread that asks the server for the status and
 * stores the reply. Purchase state comes from two places: PurchaseManager's in-memory map (through
 * getMonthlyStatus) and the server status string in the preference store, which updateButtons
 * checks for "PAID". Tapping the price button opens a second billing client for the purchase flow,
 * and its result is recorded through PurchaseManager.
 */
package com.quavinia.touchlock.lite.billing;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.base.BaseActivity;
import com.quavinia.touchlock.lite.billing.client.BillingClientWrapper;
import com.quavinia.touchlock.lite.billing.client.BillingListener;
import com.quavinia.touchlock.lite.billing.event.PurchaseEvent;
import com.quavinia.touchlock.lite.dialog.BasicDialogActivity;
import com.quavinia.touchlock.lite.tracking.ApiClient;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import retrofit2.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class PurchaseActivity extends BaseActivity {
    /**
     * The monthly price button is hidden, relabelled as purchased, or given a purchase handler,
     * depending on the two status sources.
     */
    private TextView purchaseMonthButton;
    /**
     * The VIP button is only made visible on the PAID path of updateButtons.
     */
    private TextView vipButton;
    private TextView titleView;
    private TextView descriptionView;

    @Override
    public void finish() {
        super.finish();
        // Removing the exit animation here covers every finish, including the silent restart in
        // onSkuDetailsLoaded.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        purchaseMonthButton= findViewById(R.id.btn_purchase_m);
        titleView = findViewById(R.id.activity_purchase_title);
        vipButton = findViewById(R.id.btn_vip);
        descriptionView = findViewById(R.id.expain_subsciption);
        titleView.setText(R.string.billing_menu_item);
        // Html.fromHtml renders the description's markup, and the LinkMovementMethod set next
        // makes its links respond to taps; without it they would only be drawn as links.
        descriptionView.setText(Html.fromHtml(getString(R.string.billing_subscription_description, getString(R.string.app_name))));
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(R.id.btn_helper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("action_subscription");
                intent.setClass(v.getContext(), BasicDialogActivity.class);
                TouchLockCommons.startActivitySafely(v.getContext(), intent);
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Registration happens before the first refresh and is undone in onDestroy, so
        // PurchaseEvents posted by recordPurchase reach this activity only while it exists.
        EventBus.getDefault().register(this);
        refreshPurchaseState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume so purchases made or cancelled while away update PurchaseManager's
        // map; the query is started here but its result is not awaited.
        PurchaseManager.getInstance().refreshPurchases();
        // Only a non-empty stored purchase token leads to the server check.
        if(!RemoteConfigManager.getInstance()
                .getPreferenceStore()
                .getPurchaseToken().equals("")){
          startPurchaseCheck();

        }
    }

    /**
     * Must run off the main thread, because Retrofit's execute() blocks on the network. It sends
     * the purchase token, the remote message token and the monthly product id. On a successful
     * reply whose purchase_status is non-empty, it stores vip_channel_url and purchase_status,
     * then re-runs refreshPurchaseState. Any exception, including a missing JSON key, is printed
     * and leaves the stored values unchanged.
     */
    private void queryPurchaseStatus() {
        try {
            Response<String> response = ApiClient.requestPurchase(RemoteConfigManager.getInstance()
                    .getPreferenceStore()
                    .getPurchaseToken(), RemoteConfigManager.getInstance().getPreferenceStore().getRemoteMessageToken(), "com.quavinia.touchlock.lite.premium.monthly").execute();
            if (response.isSuccessful()) {
                JSONObject object = new JSONObject(response.body());
                // An empty purchase_status leaves both stored values and the screen untouched.
                if (TextUtils.isEmpty(object.getString("purchase_status"))) {
                    return;
                }
                RemoteConfigManager.getInstance().getPreferenceStore().setFetchSubscriptionStatusLastTime(object.getString("vip_channel_url"));
                RemoteConfigManager.getInstance().getPreferenceStore().setSubscriptionStatus(object.getString("purchase_status"));
                refreshPurchaseState();

            }
        }catch (Exception e){
            e.printStackTrace();
        }


    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PurchaseEvent event) {
    }

    /**
     * Branches on PurchaseManager's code. 1 (recorded purchase) goes to updateButtons. 0 (never
     * recorded) hides the button and re-queries purchases through onPurchaseHandled. -1 (recorded
     * without purchase) loads the SKU price, first re-querying purchases when the server status is
     * empty or PAID. For example, -1 with server status "PAID" calls refreshPurchases and then
     * queryMonthlySku.
     */
    private void refreshPurchaseState() {
        RemoteConfigManager.getInstance().getPreferenceStore().getFetchSubscriptionStatusLastTimeValue();
        String subscriptionStatus= RemoteConfigManager
                .getInstance()
                .getPreferenceStore()
                .getSubscriptionStatus();
        int monthlyStatus = PurchaseManager.getMonthlyStatus();
        if (monthlyStatus != -1) {
            if (monthlyStatus != 1) {
                hideMonthButton();
                SubscriptionHelper.onPurchaseHandled("purchase_page_state_unknown");
                return;
            }

            updateButtons();
            return;
        }

        // Any other server value, such as "UNPAID", goes straight to loading the price.
        if (subscriptionStatus.equals("")|| subscriptionStatus.equals("PAID")) {
            PurchaseManager.getInstance().refreshPurchases();
        }

        queryMonthlySku();
    }

    /**
     * Each call starts a new plain thread, so repeated resumes can run several server checks at
     * the same time.
     */
    private void startPurchaseCheck() {
        if(!TextUtils.isEmpty(RemoteConfigManager.getInstance().getPreferenceStore().getPurchaseToken())){
            new Thread(()->{

                queryPurchaseStatus();


            }).start();

        }
    }

    /**
     * Opens a billing connection and queries subscription ("subs") details for the single monthly
     * product; the anonymous listener fills in the button, and each of its callbacks ends its own
     * connection.
     */
    private void queryMonthlySku() {
        BillingListener billingListener = new BillingListener() {
            // setViews is chained onto construction, so viewsRef is set before querySkuDetails can
            // call back.
            private WeakReference<List<TextView>> viewsRef;

            BillingListener setViews(List<TextView> views) {
                viewsRef = new WeakReference<>(views);
                return this;
            }

            @Override
            public void onError(BillingClientWrapper wrapper, int responseCode, String debugMessage) {
                super.onError(wrapper, responseCode, debugMessage);
                // Hides every button still reachable, so no price or handler from an earlier state
                // stays visible after a failed query.
                List<TextView> views = viewsRef.get();
                if (views != null) {
                    for (TextView view: views) {
                        view.setVisibility(View.INVISIBLE);
                    }
                }
                wrapper.endConnection();
            }

            @Override
            public void onSkuDetailsLoaded(BillingClientWrapper wrapper, List<SkuDetails> skuDetailsList) {
                super.onSkuDetailsLoaded(wrapper, skuDetailsList);
                List<TextView> views = viewsRef.get();
                // Only details whose SKU equals the monthly product id configure the button; other
                // entries are skipped.
                if (views != null && views.size() > 0) {
                    for (SkuDetails details: skuDetailsList) {
                        if (TextUtils.equals(details.getSku(), "com.quavinia.touchlock.lite.premium.monthly")) {
                            showPurchaseButton(purchaseMonthButton, details, "com.quavinia.touchlock.lite.premium.monthly", details);
                        }
                    }

                } else {
                    // The views are gone, so restart this activity without animation.
                    final Intent intent = getIntent();
                    overridePendingTransition(0, 0);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                    overridePendingTransition(0, 0);
                    startActivity(intent);
                }
                wrapper.endConnection();
            }

            // Turns the button into a green, clickable price label built from the SKU's formatted
            // price; for a price of "$2.99" it reads "$2.99 / " followed by the
            // billing_charged_monthly text. The handler launches the purchase flow with
            // monthlySkudetails.
            private void showPurchaseButton(TextView button, SkuDetails skuDetails, final String productId, final SkuDetails monthlySkudetails) {
                button.setText(R.string.billing_purchase_button_processing);
                String unit = getResources().getString(R.string.billing_charged_monthly);
                button.setText(skuDetails.getPrice() + " / " + unit);
                button.setBackgroundResource(R.drawable.dialog_activity_button_color_green);
                button.setClickable(true);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap builds a fresh listener and BillingClientWrapper, so repeated
                        // taps open separate connections, and each one ends its own connection.
                        BillingListener listener = new BillingListener() {
                            @Override
                            public void onError(BillingClientWrapper wrapper, int responseCode, String debugMessage) {
                                super.onError(wrapper, responseCode, debugMessage);
                                wrapper.endConnection();
                            }

                            @Override
                            public void onPurchasesUpdated(BillingClientWrapper wrapper, List<Purchase> purchaseList) {
                                super.onPurchasesUpdated(wrapper, purchaseList);
                                // Persistence, analytics and checkRemote are all on, so
                                // PurchaseManager also sets key_hide_unlock_pages when the status
                                // becomes 1. When the list lacks the product, findPurchase returns
                                // null and a not-purchased record (-1) is stored.
                                PurchaseManager.getInstance().recordPurchase(productId, SubscriptionHelper.findPurchase(productId, purchaseList), true, true, true);

                                purchaseMonthButton.setText(R.string.billing_purchase_button_processing);
                                // The flag is set true here whatever outcome was recorded above.
                                RemoteConfigManager.getInstance().getPreferenceStore().putBoolean("key_hide_unlock_pages", true);
                                wrapper.endConnection();
                            }
                        };
                        BillingClientWrapper billingClientWrapper = new BillingClientWrapper(listener);
                        billingClientWrapper.launchPurchaseFlow(PurchaseActivity.this, monthlySkudetails);
                    }
                });
                button.setVisibility(View.VISIBLE);
            }
        }.setViews(Arrays.asList(purchaseMonthButton));
        BillingClientWrapper billingClientWrapper = new BillingClientWrapper(billingListener);
        billingClientWrapper.querySkuDetails("subs",
                Arrays.asList("com.quavinia.touchlock.lite.premium.monthly"));
    }

    /**
     * Reached when the local map says purchased, but it still shows the purchased state only when
     * the server status is exactly "PAID"; otherwise it falls back to loading the price button.
     */
    private void updateButtons() {

        String subscriptionStatus= RemoteConfigManager
                .getInstance()
                .getPreferenceStore()
                .getSubscriptionStatus();

        if (subscriptionStatus.equals("PAID")) {

            purchaseMonthButton.setText(R.string.billing_page_purchased);
            // With a grey background and no listener, the month button becomes a passive
            // "purchased" label.
            purchaseMonthButton.setBackgroundColor(ContextCompat.getColor(this, R.color.color_gray));
            purchaseMonthButton.setClickable(false);
            purchaseMonthButton.setOnClickListener(null);
            purchaseMonthButton.setVisibility(View.VISIBLE);
            vipButton.setText(R.string.billing_vip_services);
            vipButton.setBackgroundColor(ContextCompat.getColor(this, R.color.color_orange));
            vipButton.setVisibility(View.VISIBLE);
            vipButton.setClickable(false);
            // setOnClickListener makes the view clickable again, so the preceding
            // setClickable(false) does not block taps. The click opens the stored vip_channel_url,
            // saved through the FetchSubscriptionStatusLastTime setter, with ACTION_VIEW, and does
            // nothing while that value is empty.
            vipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!RemoteConfigManager
                            .getInstance()
                            .getPreferenceStore()
                            .getFetchSubscriptionStatusLastTime()
                            .equals("")) {

                        android.net.Uri uri =
                                android.net.Uri.parse(
                                        RemoteConfigManager
                                                .getInstance()
                                                .getPreferenceStore()
                                                .getFetchSubscriptionStatusLastTime()
                                );
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);

                    }
                }
            });
        } else {
            queryMonthlySku();
        }


    }

    private void hideMonthButton() {
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        purchaseMonthButton.setVisibility(View.INVISIBLE);
    }
}
