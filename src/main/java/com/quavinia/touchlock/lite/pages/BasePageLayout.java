/*
 * Abstract base for the app's page views: a RelativeLayout that gives default toolbar values
 * through ToolbarProvider and leaves the page number and the shown, started and stopped hooks to
 * subclasses. The intent, page-event and navigation hooks do nothing by default, so a subclass
 * overrides only the ones it handles.
 */
package com.quavinia.touchlock.lite.pages;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.quavinia.touchlock.lite.MainActivity;
import com.quavinia.touchlock.lite.MainApplication;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.lock.event.LockInfo;
import com.quavinia.touchlock.lite.pages.event.PageEvent;
import com.quavinia.touchlock.lite.widget.toolbar.ToolbarProvider;

public abstract class BasePageLayout extends RelativeLayout implements ToolbarProvider {
    public abstract int getPage();

    public abstract void onPageShown();

    public abstract void onPageStarted();

    public abstract void onPageStopped();

    public BasePageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Follows the ContextWrapper chain from the view's context, one base context at a time, until
     * it reaches MainActivity. It returns null if the chain ends first, for example when the view
     * was inflated with a context that is not an activity.
     */
    protected MainActivity getMainActivity() {
        for (Context context = getContext(); context instanceof ContextWrapper; context = ((ContextWrapper) context).getBaseContext()) {
            if (context instanceof MainActivity) {
                return (MainActivity) context;
            }
        }
        return null;
    }

    public void onNewIntent(Intent intent) {
    }

    @Override
    public CharSequence getTitle() {
        return MainApplication.getInstance().getText(R.string.app_name);
    }

    @Override
    public int getBgColorResId() {
        return R.color.primary_color_blue;
    }

    @Override
    public int getIcon() {
        return R.drawable.toolbar_logo;
    }

    @Override
    public String getIconUrl() {
        return null;
    }

    @Override
    public OnClickListener getOnClickBackIconListener() {
        return null;
    }

    public void onPageEvent(PageEvent event) {
    }

    public void onNavigation(LockInfo info) {
    }
}
