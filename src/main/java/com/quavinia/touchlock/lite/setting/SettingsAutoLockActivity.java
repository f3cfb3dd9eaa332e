/*
 * Shows the launcher apps installed on the device as a toggleable list under a header row and
 * keeps the selection in the preference store as the auto-lock package set. onCreate starts a
 * background thread that reads the stored set, queries the package manager and posts an
 * AppListLoadedEvent. The EventBus subscriber receives that event on the main thread, fills the
 * adapter and hides the loading view. Taps flip the enabled flag of app rows, and onPause writes
 * the enabled rows back, so the store changes only on pause after the list has loaded.
 */
package com.quavinia.touchlock.lite.setting;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.base.BaseAppCompatActivity;
import com.quavinia.touchlock.lite.setting.event.AppListLoadedEvent;
import com.quavinia.touchlock.lite.widget.DividerDecoration;
import com.quavinia.touchlock.lite.widget.toolbar.DefaultToolbarConfig;
import com.quavinia.touchlock.lite.widget.toolbar.ToolbarLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsAutoLockActivity extends BaseAppCompatActivity implements BaseQuickAdapter.OnItemClickListener {
    private SettingsAutoLockAdapter adapter;
    private View loadingView;

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_auto_lock);
        ToolbarLayout.attach(this, (ViewGroup) findViewById(R.id.toolbar_container), new DefaultToolbarConfig() {
            @Override
            public CharSequence getTitle() {
                return getText(R.string.settings_auto_lock);
            }
        });
        loadingView = findViewById(R.id.loading);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        final RecyclerView recyclerView = findViewById(R.id.recycle_view);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new DividerDecoration(getResources().getDrawable(R.drawable.recycler_view_divider_gray)));
        adapter = new SettingsAutoLockAdapter(this);
        adapter.setOnItemClickListener(this);
        adapter.bindToRecyclerView(recyclerView);
        // Registration happens before the loader thread starts, so the posted event cannot arrive
        // while no subscriber exists.
        EventBus.getDefault().register(this);
        loadInstalledApps();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AppListLoadedEvent event) {
        // Replaces the adapter contents with the loaded rows, header included.
        adapter.setNewData(event.items);
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        ListItem listItem = (ListItem) adapter.getData().get(position);
        // Id 2 marks app rows; the header row, built with id 1, ignores taps.
        if (listItem.id == 2) {
            listItem.enabled = !listItem.enabled;
            adapter.notifyItemChanged(position);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adapter.getData().isEmpty()) {
            // The app list has not loaded yet, so the saved selection is left as it is.
            return;
        }
        // The set holds only rows that are enabled now. The header row is created disabled and can
        // never be toggled, so it never lands in the set.
        Set<String> packages = new HashSet<>();
        for (ListItem item : adapter.getData()) {
            if (item.enabled) {
                packages.add(item.title);
            }
        }
        RemoteConfigManager.getInstance().getPreferenceStore().setAutoLockPackages(packages);
    }

    private void loadInstalledApps() {
        // Package queries and icon loading run off the main thread; results reach the UI only
        // through the posted event.
        new Thread() {
            @Override
            public void run() {
                Set<String> packages = RemoteConfigManager.getInstance().getPreferenceStore().getAutoLockPackages();
                final List<ListItem> listItems = new ArrayList<>();
                final PackageManager pm = getPackageManager();
                // An app with several launcher activities resolves once per activity, so this set
                // keeps only the first resolution of each package as a row.
                final Set<String> seenPackages = new HashSet<>();

                final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // Only activities that answer a MAIN intent with the LAUNCHER category are listed,
                // so apps without a launcher entry never appear.
                final List<ResolveInfo> newApps = pm.queryIntentActivities(mainIntent, 0);
                for (ResolveInfo ri : newApps) {
                    if (ri.activityInfo == null) {
                        continue;
                    }
                    final String packageName = ri.activityInfo.packageName;
                    if (seenPackages.contains(packageName)) {
                        continue;
                    }
                    seenPackages.add(packageName);
                    PackageInfo packageInfo = null;
                    try {
                        packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                    } catch (PackageManager.NameNotFoundException e) {
                        // skipped by the null check below
                    }
                    // A package that disappears between the query and this lookup throws
                    // NameNotFoundException, which leaves packageInfo null, so the package is
                    // skipped.
                    if (packageInfo == null) {
                        continue;
                    }

                    final ApplicationInfo ai = packageInfo.applicationInfo;
                    if (ai == null) {
                        continue;
                    }
                    final String title = ai.loadLabel(pm).toString();
                    Drawable icon = ai.loadIcon(pm);
                    // A row starts enabled when its package name is in the stored set read at the
                    // top of the thread.
                    listItems.add(new ListItem(2, packageName, icon, title, packages.contains(packageName)));
                }
                // Enabled rows sort ahead of disabled ones, and rows in the same state sort by
                // subtitle ignoring case. For example, enabled "Maps" comes before disabled
                // "Alarm", while disabled "alarm" comes before disabled "Browser".
                Collections.sort(listItems, new Comparator<ListItem>() {
                    @Override
                    public int compare(ListItem o1, ListItem o2) {
                        if (o1.enabled == o2.enabled) {
                            return o1.subtitle.compareToIgnoreCase(o2.subtitle);
                        } else {
                            return o1.enabled ? -1 : 1;
                        }
                    }
                });
                // The header is inserted after sorting so it stays at position 0, and its null
                // fields never reach the comparator.
                listItems.add(0, new ListItem(1, null, null, null, false));
                EventBus.getDefault().post(new AppListLoadedEvent(listItems));
            }
        }.start();
    }
}
