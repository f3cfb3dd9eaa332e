/*
 * Shows a guide page in a WebView, and its action button can send a lock action back to
 * MainService. newIntent puts that action in the intent data and the page URL in EXTRA_LINK.
 * onCreate loads the URL with locale parameters, or finishes at once if it is empty. The loading
 * view follows page progress, and while it is visible the button does nothing.
 */
package com.quavinia.touchlock.lite;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavinia.touchlock.lite.base.BaseActivity;

public class UserGuideActivity extends BaseActivity {
    private TextView actionButton;
    private FrameLayout webContainer;
    private WebView webView;
    private RelativeLayout loadingView;
    private String link;

    /**
     * link becomes the intent data, later used as the MainService action when the button is
     * pressed, and extraLink is the page to load. The activity opens in a new, cleared task.
     */
    public static Intent newIntent(Context context, String link, String extraLink) {
        Intent intent = new Intent(null, Uri.parse(link), context, UserGuideActivity.class);
        intent.putExtra("EXTRA_LINK", extraLink);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    private void hideLoading() {
        if (this.loadingView != null) {
            this.loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * False when the loading view was not found, so the button then always responds.
     */
    private boolean isLoading() {
        return this.loadingView != null && this.loadingView.getVisibility() == View.VISIBLE;
    }

    private void showLoading() {
        if (this.loadingView != null) {
            this.loadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guide);
        this.loadingView = findViewById(R.id.loading);
        this.actionButton = findViewById(R.id.btn);
        this.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When not loading, the button finishes the activity at once. If the intent
                // carries data, it first schedules MainService to start 1500 ms later with that
                // data string as its action.
                if (!UserGuideActivity.this.isLoading()) {
                    final String dataLink = UserGuideActivity.this.getIntent().getDataString();
                    if (!TextUtils.isEmpty(dataLink)) {
                        UserGuideActivity.this.actionButton.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent i = new Intent(dataLink, null, UserGuideActivity.this, MainService.class);
                                androidx.core.content.ContextCompat.startForegroundService(UserGuideActivity.this, i);
                            }
                        }, 1500);
                    }
                    UserGuideActivity.this.finish();
                }
            }
        });
        this.webView = new WebView(this);
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Progress of 100 hides the loading view, and anything lower shows it again, for
                // example when a new page starts loading.
                if (progress >= 100) {
                    UserGuideActivity.this.hideLoading();
                } else {
                    UserGuideActivity.this.showLoading();
                }
            }
        });
        this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        this.webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        this.webView.setWebViewClient(new WebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webContainer = findViewById(R.id.container);
        this.webContainer.addView(this.webView);
        // A restored state takes the link from the bundle that onSaveInstanceState fills, so
        // recreation reloads the same page.
        if (savedInstanceState != null) {
            this.link = savedInstanceState.getString("EXTRA_LINK");
        } else {
            this.link = getIntent().getStringExtra("EXTRA_LINK");
        }
        if (TextUtils.isEmpty(this.link)) {
            finish();
        } else {
            this.webView.loadUrl(TouchLockCommons.appendLocaleParams(Uri.parse(this.link)).toString());
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is detached from its container before it is paused and destroyed, and the
        // field is cleared afterwards.
        if (this.webView != null) {
            this.webContainer.removeAllViews();
            this.webView.clearHistory();
            this.webView.onPause();
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.webView.onPause();
    }

    @Override
    public void onResume() {
        this.webView.onResume();
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("EXTRA_LINK", this.link);
    }
}
