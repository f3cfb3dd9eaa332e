/*
 * Builds Android notifications from fields that each subclass fills in its constructor through the
 * package-private setters and enable methods; a subclass adds only its channel id. build() copies
 * those fields into a NotificationCompat.Builder and, when asked, attaches the custom layout from
 * buildRemoteViews(). That layout shows or hides each action button and wires its PendingIntent.
 * Default title and content text colors are taken from a sample system notification and kept in
 * static fields shared by every instance. Action icons can come from URLs; an image that is not
 * available yet is downloaded in the background, and the main notification is refreshed when it
 * arrives.
 */
package com.quavinia.touchlock.lite.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.quavinia.touchlock.lite.AgentActivity;
import com.quavinia.touchlock.lite.DeviceUtils;
import com.quavinia.touchlock.lite.ErrorLogger;
import com.quavinia.touchlock.lite.MainApplication;
import com.quavinia.touchlock.lite.MainService;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.ad.RewardAdInfoDialogActivity;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Each setter or enable method can be called any number of times before build(). No method here
 * clears a flag once it is set, so every enable call is one-way for the life of the instance.
 */
abstract class BaseNotification {
    private PendingIntent contentIntent;
    private PendingIntent fullScreenIntent;
    private CharSequence title;
    private CharSequence contentText;
    private PendingIntent deleteIntent;
    private boolean ongoing;
    private int priority = NotificationCompat.PRIORITY_DEFAULT;
    /**
     * Despite the name, build() passes this value to setVisibility. 1 is
     * NotificationCompat.VISIBILITY_PUBLIC, and setLowImportance() changes it to -1,
     * VISIBILITY_SECRET.
     */
    private int importance = 1;
    /**
     * build() hides the time with setShowWhen(false), so this value only orders the notification
     * among others. setHighPriority() sets it to Long.MAX_VALUE and setLowPriority() sets it to 0.
     */
    private long createdAt = System.currentTimeMillis();
    private boolean sound;
    private boolean vibrate;
    private boolean silent;
    /**
     * -1 means "not set" for this field and the other resource ids below; build() and
     * buildRemoteViews() skip a value of -1.
     */
    private int subTextRes = -1;
    private int smallIconRes = R.drawable.notification_small_icon;
    private Bitmap largeIcon;
    private int defaultIconRes = R.drawable.notification_icon_default;
    private int iconMaskRes = -1;

    private boolean lockScreenEnabled;
    private boolean lockButtonEnabled;
    private boolean remoteActionEnabled;
    private boolean remoteActionRedPoint;
    private String remoteActionIconUrl;
    private boolean myVideosEnabled;
    private boolean rewardAdEnabled;
    private boolean rewardAdRedPoint;
    private boolean remoteMessageEnabled;
    private boolean remoteMessageRedPoint;
    private String remoteMessageIconUrl;

    /**
     * Both colors stay null until prepareTextColors() finds them. While a color is null, the
     * custom layout keeps the color from its own XML.
     */
    private static Integer titleTextColor;
    private static Integer contentTextColor;

    /**
     * This field initializer runs before any subclass constructor body, so subclasses can already
     * use context there, for example to load strings.
     */
    Context context = MainApplication.getInstance();

    /**
     * Every optional section is set to VISIBLE with a click intent, or to GONE together with its
     * divider. Because both branches set visibility, the layout's default visibility never
     * matters. Each button uses its own request code (1201, 1203, 2008, 2009, 2011, 2002), so
     * FLAG_UPDATE_CURRENT only updates that button's PendingIntent.
     */
    private RemoteViews buildRemoteViews() {
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification);
        // RemoteViews calls setText on the TextView by reflection; this has the same effect as
        // setTextViewText.
        remoteViews.setCharSequence(R.id.content_title, "setText", title);
        if (titleTextColor != null) {
            remoteViews.setTextColor(R.id.content_title, titleTextColor);
        }
        remoteViews.setCharSequence(R.id.content_text, "setText", contentText);
        if (contentTextColor != null) {
            remoteViews.setTextColor(R.id.content_text, contentTextColor);
        }
        if (lockScreenEnabled) {
            remoteViews.setViewVisibility(R.id.lock_screen, View.VISIBLE);
            remoteViews.setOnClickPendingIntent(R.id.lock_screen,
                    MainService.createServicePendingIntent(context, 1201,
                            "ACTION_LOCK_SCREEN_FROM_NOTIFICATION_ICON"));
        } else {
            remoteViews.setViewVisibility(R.id.lock_screen, View.GONE);
        }

        if (lockButtonEnabled) {
            remoteViews.setViewVisibility(R.id.lock_button, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.lock_button_divider, View.VISIBLE);
            remoteViews.setOnClickPendingIntent(R.id.lock_button,
                    MainService.createServicePendingIntent(context, 1203,
                            "ACTION_LOCK_KEY_FROM_NOTIFICATION_ICON"));
        } else {
            remoteViews.setViewVisibility(R.id.lock_button, View.GONE);
            remoteViews.setViewVisibility(R.id.lock_button_divider, View.GONE);
        }

        if (remoteActionEnabled) {
            Intent intent = new Intent("ACTION_PROCESS_NOTIFICATION_REMOTE_ACTION", null, context, AgentActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 2008, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setViewVisibility(R.id.remote_action, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.remote_action_divider, View.VISIBLE);
            // The red dot appears only when setRemoteAction() was given redPoint true; otherwise
            // it is removed from the layout.
            remoteViews.setViewVisibility(R.id.remote_action_red_point, remoteActionRedPoint ? View.VISIBLE : View.GONE);
            setIconImage(remoteViews, R.id.remote_action_icon, R.drawable.notification_action_remote_message, remoteActionIconUrl);
            remoteViews.setOnClickPendingIntent(R.id.remote_action, pendingIntent);
        } else {
            remoteViews.setViewVisibility(R.id.remote_action, View.GONE);
            remoteViews.setViewVisibility(R.id.remote_action_divider, View.GONE);
        }

        if (myVideosEnabled) {
            Intent intent = new Intent("ACTION_PROCESS_NOTIFICATION_MY_VIDEOS", null, context, AgentActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 2009, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setViewVisibility(R.id.my_videos, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.my_videos_divider, View.VISIBLE);
            remoteViews.setOnClickPendingIntent(R.id.my_videos, pendingIntent);
        } else {
            remoteViews.setViewVisibility(R.id.my_videos, View.GONE);
            remoteViews.setViewVisibility(R.id.my_videos_divider, View.GONE);
        }

        if (rewardAdEnabled) {
            // This intent has no action and uses "action_notification" as its data. NEW_TASK
            // combined with CLEAR_TASK clears the activity's task before the activity starts. The
            // extra passes the red-dot state on to the activity.
            Intent intent = new Intent(null, Uri.parse("action_notification"),
                    context, RewardAdInfoDialogActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("extra_from_notification_with_red_point", rewardAdRedPoint);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 2011, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setViewVisibility(R.id.reward_ad, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.reward_ad_divider, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.reward_ad_red_point, rewardAdRedPoint ? View.VISIBLE : View.GONE);
            // Unlike the other buttons, the reward-ad icon URL is read from remote config on every
            // build and is not stored in a field.
            setIconImage(remoteViews, R.id.reward_ad_icon,
                    R.drawable.notification_action_reward_ad, RemoteConfigManager.getInstance().getRemoteConfig().getString("rewardAdIcon"));
            remoteViews.setOnClickPendingIntent(R.id.reward_ad, pendingIntent);
        } else {
            remoteViews.setViewVisibility(R.id.reward_ad, View.GONE);
            remoteViews.setViewVisibility(R.id.reward_ad_divider, View.GONE);
        }

        if (remoteMessageEnabled) {
            Intent intent = new Intent("ACTION_PROCESS_NOTIFICATION_REMOTE_MESSAGE", null, context, AgentActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 2002, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setViewVisibility(R.id.remote_message, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.remote_message_divider, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.remote_message_red_point, remoteMessageRedPoint ? View.VISIBLE : View.GONE);
            setIconImage(remoteViews, R.id.remote_message_icon, R.drawable.notification_action_remote_message, remoteMessageIconUrl);
            remoteViews.setOnClickPendingIntent(R.id.remote_message, pendingIntent);
        } else {
            remoteViews.setViewVisibility(R.id.remote_message, View.GONE);
            remoteViews.setViewVisibility(R.id.remote_message_divider, View.GONE);
        }

        // Below Android N the custom layout fills the whole notification, so it draws its own
        // large icon. From N on, build() adds DecoratedCustomViewStyle and the system draws the
        // header, so these views are left unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (largeIcon != null) {
                remoteViews.setImageViewBitmap(R.id.icon, largeIcon);
            } else if (defaultIconRes != -1){
                remoteViews.setImageViewResource(R.id.icon, defaultIconRes);
            }
            if (iconMaskRes != -1) {
                remoteViews.setImageViewResource(R.id.icon_mask, iconMaskRes);
                remoteViews.setViewVisibility(R.id.icon_mask, View.VISIBLE);
            }
            // The extra icon padding is shown only on devices that DeviceUtils reports as MIUI or
            // Huawei.
            remoteViews.setViewVisibility(R.id.icon_padding, DeviceUtils.isMiui(context) || DeviceUtils.isHuawei() ? View.VISIBLE : View.GONE);
        }
        return remoteViews;
    }

    // Reads the system's default title and content text colors from a sample notification.
    private void prepareTextColors() {
        // The method returns early only when both colors are cached. If only one was found, it
        // tries again on every build.
        if (titleTextColor != null && contentTextColor != null) {
            return;
        }
        try {
            // This sample notification is never posted; it is only used to inflate the platform's
            // standard layout.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentTitle("title");
            builder.setContentText("content");
            Notification notification = builder.build();
            LinearLayout linearLayout = new LinearLayout(context);
            // Any failure is swallowed by the catch below and leaves the colors null; a null
            // contentView, for example, causes a NullPointerException here.
            ViewGroup viewGroup = (ViewGroup) notification.contentView.apply(MainApplication.getInstance(), linearLayout);
            collectTextColors(viewGroup);
            linearLayout.removeAllViews();
        } catch (Throwable e) {
            // Do nothing
        }
    }

    /**
     * Walks the tree depth-first and matches TextViews by the sample texts "title" and "content".
     * A later match overwrites an earlier one.
     */
    private void collectTextColors(ViewGroup viewGroup) {
        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            if (viewGroup.getChildAt(i) instanceof TextView) {
                TextView textView = (TextView) viewGroup.getChildAt(i);
                if (TextUtils.equals("title", textView.getText().toString())) {
                    titleTextColor = textView.getTextColors().getDefaultColor();
                } else if (TextUtils.equals("content", textView.getText().toString())) {
                    contentTextColor = textView.getTextColors().getDefaultColor();
                }
            } else if (viewGroup.getChildAt(i) instanceof ViewGroup){
                collectTextColors((ViewGroup) viewGroup.getChildAt(i));
            }
        }
    }

    /**
     * There are three outcomes. An available image is loaded synchronously and used, and the
     * method returns. An image that is not available starts an async download, and the default
     * drawable is shown for now. An empty URL, a null bitmap or a load error also falls back to
     * the default drawable.
     */
    private void setIconImage(RemoteViews views, int viewId, int defaultIconResId, String iconUrl) {
        if (!TextUtils.isEmpty(iconUrl)) {
            if (TouchLockCommons.isImageAvailable(context, iconUrl)) {
                try {
                    // loadImageSync blocks the calling thread until the image is decoded. A null
                    // result falls through to the default icon.
                    Bitmap bitmap = TouchLockCommons.initImageLoader(context).loadImageSync(iconUrl);
                    if (bitmap != null) {
                        views.setImageViewBitmap(viewId, bitmap);
                        return;
                    }
                } catch (Throwable e) {
                    // The error is reported and not rethrown, so the default icon is still set
                    // below.
                    ErrorLogger.reportError("KingLogCommons", e);
                }
            } else {
                // Refresh the main notification once the icon has been downloaded
                TouchLockCommons.initImageLoader(context).loadImage(iconUrl, new ImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        NotificationHelper.refreshMainNotification();
                    }

                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    // Failures and cancellations trigger no refresh, so the default icon set below
                    // stays in place.
                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });
            }
        }
        // This is reached whenever no bitmap was set above: an empty URL, an image not yet
        // downloaded, a null bitmap, or an exception.
        views.setImageViewResource(viewId, defaultIconResId);
    }

    void enableLockButton() {
        this.lockButtonEnabled = true;
    }

    void enableLockScreen() {
        this.lockScreenEnabled = true;
    }

    void enableMyVideos() {
        this.myVideosEnabled = true;
    }

    /**
     * Turns on the remote-action button; buildRemoteViews() later uses the red-dot flag and icon
     * URL recorded here.
     */
    void setRemoteAction(boolean redPoint, String iconUrl) {
        this.remoteActionEnabled = true;
        this.remoteActionRedPoint = redPoint;
        this.remoteActionIconUrl = iconUrl;
    }

    void setRemoteMessage(boolean redPoint, String iconUrl) {
        this.remoteMessageEnabled = true;
        this.remoteMessageRedPoint = redPoint;
        this.remoteMessageIconUrl = iconUrl;
    }

    void enableRewardAd(boolean redPoint) {
        this.rewardAdEnabled = true;
        this.rewardAdRedPoint = redPoint;
    }

    /**
     * Sets up the builder from the fields, then optionally adds the custom layout. After building,
     * it resets the defaults bits. If enableCustomRemoteView is false, the system standard layout
     * shows the title and text. getChannelId() is called on every build, so a subclass can choose
     * the channel at that moment.
     */
    final Notification build(boolean enableCustomRemoteView) {
        // Runs before buildRemoteViews(), so the colors are cached in time for this same build.
        prepareTextColors();
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, getChannelId());
        mBuilder.setOngoing(ongoing);
        mBuilder.setSilent(silent);
        mBuilder.setPriority(priority);
        mBuilder.setVisibility(importance);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(contentText);
        mBuilder.setWhen(createdAt);
        mBuilder.setShowWhen(false);

        // The vibrate flag adds DEFAULT_LIGHTS (4) and the sound flag adds DEFAULT_SOUND (1). With
        // both set, setDefaults receives 5; with only sound set, it receives 1.
        int defaults = vibrate ? Notification.DEFAULT_LIGHTS : 0;
        mBuilder.setDefaults(sound ? defaults | Notification.DEFAULT_SOUND : defaults);
        // The accent color is applied only from Android N on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mBuilder.setColor(ContextCompat.getColor(context, R.color.primary_color_blue));
        }
        if (fullScreenIntent != null) {
            mBuilder.setFullScreenIntent(fullScreenIntent, true);
        }
        if (subTextRes != -1) {
            mBuilder.setSubText(context.getText(subTextRes));
        }

        if (smallIconRes != -1) {
            mBuilder.setSmallIcon(smallIconRes);
        }
        if (deleteIntent != null) {
            mBuilder.setDeleteIntent(deleteIntent);
        }

        // The custom layout is attached only when the caller asks for it and
        // DeviceUtils.isAo5510() returns false; otherwise the notification uses the standard title
        // and text.
        if (enableCustomRemoteView && !DeviceUtils.isAo5510()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // setCustomContentView with DecoratedCustomViewStyle keeps the system header and
                // icon around the custom content. Below N, setContent replaces the whole view,
                // which is why buildRemoteViews() fills the icon slot itself.
                mBuilder.setCustomContentView(buildRemoteViews());
                mBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            } else {
                mBuilder.setContent(buildRemoteViews());
            }
        }

        Notification notification = mBuilder.build();
        // Whatever defaults the compat builder put on the Notification are discarded. The result
        // then carries exactly the bits chosen by the vibrate and sound flags, using the same
        // mapping as the setDefaults call above.
        notification.defaults = 0;
        if (vibrate) {
            notification.defaults |= Notification.DEFAULT_LIGHTS;
        }
        if (sound) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        return notification;
    }

    void setSilent() {
        this.silent = true;
    }

    void setContentIntent(PendingIntent contentIntent) {
        this.contentIntent = contentIntent;
    }

    void setContentText(CharSequence contentText) {
        this.contentText = contentText;
    }

    void setTitle(CharSequence title) {
        this.title = title;
    }

    void setDeleteIntent(PendingIntent deleteIntent) {
        this.deleteIntent = deleteIntent;
    }

    void setLargeIcon(Bitmap largeIcon) {
        this.largeIcon = largeIcon;
    }

    void setIconMask(int iconMaskRes) {
        this.iconMaskRes = iconMaskRes;
    }

    void enableVibrate() {
        this.vibrate = true;
    }

    void enableOngoing() {
        this.ongoing = true;
    }

    /**
     * Combines PRIORITY_MAX with the largest possible timestamp. If setLowPriority() is called
     * afterwards, both values are overwritten, because the last call wins.
     */
    void setHighPriority() {
        this.priority = NotificationCompat.PRIORITY_MAX;
        this.createdAt = Long.MAX_VALUE;
    }

    void setLowPriority() {
        this.priority = NotificationCompat.PRIORITY_MIN;
        this.createdAt = 0;
    }

    void enableSound() {
        this.sound = true;
    }

    void setSubText(int subTextRes) {
        this.subTextRes = subTextRes;
    }

    /**
     * build() passes -1 to setVisibility, which is VISIBILITY_SECRET.
     */
    void setLowImportance() {
        importance = -1;
    }

    /**
     * build() calls this for each notification it creates. From Android 8 on, the channel's
     * settings take precedence over the priority and sound set on the builder.
     */
    abstract String getChannelId();
}
