/*
 * Turns incoming push payloads and scheduled local notifications into Android status-bar
 * notifications, and hands them to native code when the app is running. handlePushNotification and
 * handleIntentNotification pick a channel type and choose between native delivery and a
 * notification whose tap intent reopens App; both end in showNotificationOfType, which builds the
 * notification, manages channels and trims old entries. addLocalNotification schedules alarms
 * whose request codes come from a "lastid" counter in the "notifications" preferences, and
 * cancelLocalNotifications later walks that range to cancel them. The same preferences file holds
 * the cached device token, the channel migration version and the ECS sound and vibration switches
 * written by setECSSetting. The "data" and "base" extras stored on each notification let the
 * cancel methods find it after it is shown.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Calendar;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationService {

    /**
     * Each constant maps to a channel id made of "1c_mobile_channel_" plus its lowercased name,
     * for example EcsCalls gives "1c_mobile_channel_ecscalls"; renaming a constant changes the id
     * and leaves the existing channel behind.
     */
    enum ChannelType {
        Default,
        EcsMessages,
        EcsCalls,
    }

    /**
     * Produces both the notification id and the PendingIntent request code for one notification;
     * nextFloat lies in [0, 1), so after scaling and adding 1 the result is at least 1.
     */
    static int generateRunId() {
        // Unseeded, so two notifications in the same millisecond get different ids.
        Random rand = new Random();
        return (int) (rand.nextFloat() * Integer.MAX_VALUE) + 1;
    }

    public static native void NativeProcessNotification(String base, String text, String title,
            String data, boolean local, boolean background);

    public static native void NativeStoreNotification(String base, String text, String title,
            String data, boolean local);

    public static native boolean NativeCheckNotification(String api, String data);

    /**
     * Used only as a probe: callers treat any Throwable from it as native code being unavailable,
     * mark the app as not initialised and in the background, and show a system notification
     * instead.
     */
    public static native void NativeFake();

    @SuppressLint("InlinedApi")
    private static void migrateChannels(@NonNull Context context,
            @NonNull NotificationManager notificationManager) {
        // Channels exist only from API 26, so earlier versions have nothing to migrate.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        SharedPreferences sp = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        float ver = sp.getFloat("notificationchannelversion", 0.0f);
        // Runs only while the stored version is below 18; afterwards the stored value is 18, so
        // later calls return at once.
        if (ver < 18.0) {
            for (ChannelType ct : ChannelType.values()) {
                String channelId = "1c_mobile_channel_" + ct.toString().toLowerCase();
                NotificationChannel notificationChannel =
                        notificationManager.getNotificationChannel(channelId);
                // Only channels that already exist are rebuilt; missing ones are created on demand
                // by showNotificationOfType. A channel's settings are fixed at creation, so it is
                // deleted and recreated through buildChannel, which carries over its old name,
                // sound and vibration.
                if (notificationChannel != null) {
                    notificationManager.deleteNotificationChannel(channelId);
                    notificationManager.createNotificationChannel(
                            buildChannel(context, notificationChannel, ct));
                }
            }
            SharedPreferences.Editor edit = sp.edit();
            edit.putFloat("notificationchannelversion", 18.0f);
            // commit writes synchronously, so the new version is stored before the next
            // notification checks it.
            edit.commit();
        }
    }

    @SuppressLint("InlinedApi")
    private static NotificationChannel buildChannel(@NonNull Context context,
            @Nullable NotificationChannel old, ChannelType type) {
        CharSequence name =
                context.getString(R.string.NOTIFICATION_CHANNEL_NAME_DEFAULT);
        Uri sound = null;
        AudioAttributes audioAttributes = null;
        String soundName = null;
        long[] vibrationPattern = null;
        // Values from an existing channel replace the defaults, so a rebuilt channel keeps its
        // sound and vibration; the ECS branches below still replace the name and, for calls, the
        // vibration pattern.
        if (old != null) {
            name = old.getName().toString();
            sound = old.getSound();
            audioAttributes = old.getAudioAttributes();
            vibrationPattern = old.getVibrationPattern();
        }

        if (type == ChannelType.EcsMessages) {
            name = context.getString(R.string.NOTIFICATION_CHANNEL_NAME_MESSAGES);
            soundName = "newMessage.wav.mp3";
        } else if (type == ChannelType.EcsCalls) {
            name = context.getString(R.string.NOTIFICATION_CHANNEL_NAME_CALLS);
            soundName = "ringin.wav.mp3";
            // Android reads the array as alternating off and on durations in milliseconds,
            // starting with a wait: here a 500 ms pause and then 1000 ms of vibration, five times
            // over.
            vibrationPattern = new long[] {500, 1000, 500, 1000, 500, 1000, 500, 1000, 500, 1000};
        }
        NotificationChannel channel = new NotificationChannel(
                "1c_mobile_channel_" + type.toString().toLowerCase(),
                name,
                NotificationManager.IMPORTANCE_HIGH);
        // The bundled sound is used only when no sound was carried over; its content URI is served
        // under the package's ".soundasset" authority from the platform_sounds folder.
        if (sound == null && soundName != null) {
            sound = Uri.parse("content://" + context.getPackageName()
                    + ".soundasset/platform_sounds/" + soundName);
            audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
        }

        if (sound != null) {
            channel.setSound(sound, audioAttributes);
        }
        if (vibrationPattern != null) {
            channel.setVibrationPattern(vibrationPattern);
        }
        // Vibration is enabled for every channel, including Default, which has no explicit
        // pattern.
        channel.enableVibration(true);

        return channel;
    }

    @SuppressLint("InlinedApi")
    static void showNotification(@NonNull Context context, String text, String title, String sound,
            int badge, String base, PendingIntent pending, PendingIntent delete, int runid) {
        // Uses the Default channel with no data extras and vibration on.
        showNotificationOfType(context, text, title, sound, badge, base, pending, delete, runid,
                ChannelType.Default, null, true);
    }

    static void applyIcons(@NonNull Context context, Notification.Builder notification) {
        int icon;
        // Icons are looked up by resource name at runtime, so a build can supply drawables named
        // pushlargeicon and pushsmallicon; getIdentifier returns 0 when the name is absent.
        icon = context.getResources().getIdentifier("pushlargeicon", "drawable",
                context.getPackageName());
        if (icon != 0) {
            Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), icon);
            notification.setLargeIcon(bmp);
        }

        icon = context.getResources().getIdentifier("pushsmallicon", "drawable",
                context.getPackageName());
        if (icon != 0) {
            notification.setSmallIcon(icon);
        } else {
            // A notification needs a small icon to be posted, so the app icon is the fallback.
            notification.setSmallIcon(R.drawable.icon);
        }
    }

    @SuppressLint("InlinedApi")
    static void showNotificationOfType(@NonNull Context context, String text, String title,
            String sound, int badge, String base, PendingIntent pending, PendingIntent delete,
            int runid, ChannelType type, String data, boolean vibrate) {
        NotificationManager mgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assert mgr != null;
        Notification.Builder notification;
        // From API 26 the channel controls sound, vibration and priority, so the sound and vibrate
        // arguments only take effect in the pre-26 branch below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            migrateChannels(context, mgr);
            final String channelId = "1c_mobile_channel_" + type.toString().toLowerCase();
            // A channel is created only when absent; an existing one, including any changes the
            // user made to it, is reused as is.
            if (mgr.getNotificationChannel(channelId) == null) {
                mgr.createNotificationChannel(buildChannel(context, null, type));
            }

            notification = new Notification.Builder(context, channelId);
        } else {
            notification = new Notification.Builder(context);

            if (sound != null && !sound.isEmpty()) {
                // The word "default" selects the system defaults; any other name is resolved as a
                // path under the package's ".soundasset" content authority.
                if (sound.compareTo("default") == 0) {
                    notification.setDefaults(Notification.DEFAULT_ALL);
                } else {
                    notification.setSound(Uri
                            .parse("content://" + context.getPackageName() + ".soundasset/"
                                    + sound));
                }
                // High priority is set only when a sound is requested.
                notification.setPriority(Notification.PRIORITY_HIGH);
            }

            // Each call replaces the defaults, so the default sound asked for above is kept here.
            int defaultSound = "default".equals(sound) ? Notification.DEFAULT_SOUND : 0;
            if (vibrate) {
                notification.setDefaults(defaultSound | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
            } else {
                notification.setDefaults(defaultSound | Notification.DEFAULT_LIGHTS);
            }
        }

        final Notification.BigTextStyle style = new Notification.BigTextStyle();
        applyIcons(context, notification);

        // A null title leaves the builder's title unset instead of setting an empty one.
        if (title != null) {
            style.setBigContentTitle(title);
            notification.setContentTitle(title);
        }

        style.bigText(text);
        notification.setContentText(text);
        if (pending != null) {
            notification.setContentIntent(pending);
        }
        if (delete != null) {
            notification.setDeleteIntent(delete);
        }

        if (badge > 0) {
            notification.setNumber(badge);
        }

        notification.setStyle(style);
        // Tapping the notification removes it once the content intent fires.
        notification.setAutoCancel(true);
        notification.setTicker(text);
        notification.setShowWhen(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // These extras are what cancelNotifications and cancelNotificationsWithCheck read back
            // from active notifications, so a notification shown with empty data is never matched
            // by them.
            Bundle bundle = new Bundle();
            if (data != null && !data.isEmpty()) {
                bundle.putString("data", data);
            }
            if (base != null) {
                bundle.putString("base", base);
            }
            notification.setExtras(bundle);

            // Cancel the oldest notifications so that only the last 48 remain
            //noinspection TryWithIdenticalCatches
            try {
                StatusBarNotification[] activeNotifications = mgr.getActiveNotifications();
                // Example: with 50 active notifications lowerLimit is 2 and entries 0 and 1 are
                // cancelled; with 48 or fewer it is zero or negative and the loop does nothing.
                // The count is taken before the new notification is posted.
                int lowerLimit =
                        activeNotifications
                                .length - 48;
                for (int i = 0; i < lowerLimit; i++) {
                    StatusBarNotification status = activeNotifications[i];
                    mgr.cancel(status.getTag(), status.getId());
                }
            } catch (NullPointerException e) {
            } catch (RuntimeException e) {
            }
        }
        // runid is both the notification id and the tag-less key that cancelNotifications later
        // passes to cancel.
        mgr.notify(runid, notification.build());

        //noinspection TryWithIdenticalCatches
        try {
            PowerManager powerManager =
                    (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "MyApp::MyWakelockTag");
            // The timed acquire releases the lock by itself after 5000 ms, keeping the device
            // awake briefly after posting; failures to get the service or the lock are ignored.
            wakeLock.acquire(5000);
        } catch (NullPointerException e) {
        } catch (RuntimeException e) {
        }
    }

    /**
     * Accepts only intents carrying a non-empty "text" and a "local" key, the keys put on the App
     * intents by handlePushNotification, handleIntentNotification and addLocalNotification; a
     * missing title, base or data becomes an empty string.
     */
    static void storeNotificationFromIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null || extras.isEmpty()) {
            return;
        }
        String text = extras.getString("text");
        if (text == null || text.isEmpty()) {
            return;
        }
        String title = extras.getString("title", "");
        String base = extras.getString("base", "");
        String data = extras.getString("data", "");
        // Presence is checked separately because getBoolean returns false for a missing key, which
        // would look the same as a push marked local false.
        if (extras.get("local") == null) {
            return;
        }

        boolean local = extras.getBoolean("local");
        NativeStoreNotification(base, text, title, data, local);
    }

    /**
     * Same checks as storeNotificationFromIntent, except an empty bundle is not rejected up front;
     * it still fails the text check. The background flag passed to native code is always true
     * here.
     */
    static void processNotificationIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        String text = extras.getString("text");
        if (text == null || text.isEmpty()) {
            return;
        }
        String title = extras.getString("title", "");
        String base = extras.getString("base", "");
        String data = extras.getString("data", "");
        if (extras.get("local") == null) {
            return;
        }

        boolean local = extras.getBoolean("local");
        NativeProcessNotification(base, text, title, data, local, true);
    }

    /**
     * Turns a push message map into a native call, a status-bar notification or both. An empty
     * map, or text that is still null or empty after localisation, drops the message.
     */
    static void handlePushNotification(@NonNull Context context, Map<String, String> extras) {
        if (extras.keySet().isEmpty()) {
            return;
        }

        String text = extras.get("text");
        // A "localText" key names a string resource; when it resolves, its translation replaces
        // the raw "text".
        String localText = getLocalizedString(context, extras.get("localText"));
        if (localText != null) {
            text = localText;
        }
        if (text == null || text.isEmpty()) {
            return;
        }

        String base = extras.get("base");
        if (base == null) {
            base = "";
        }

        String title = extras.get("title");
        String localTitle = getLocalizedString(context, extras.get("localTitle"));
        if (localTitle != null) {
            title = localTitle;
        }

        // Only a missing title falls back to the app name; an empty title is kept.
        if (title == null) {
            title = Utils.getAppName(context);
        }

        String data = extras.get("data");
        if (data == null) {
            data = "";
        }

        String sound = extras.get("sound");

        String badgeString = extras.get("badge");
        int badge = 0;
        // A badge that isn't a valid integer stays 0, which showNotificationOfType treats as no
        // badge.
        if (badgeString != null) {
            try {
                badge = Integer.parseInt(badgeString);
            } catch (NumberFormatException e) {
            }
        }
        int runid = generateRunId();

        ChannelType type = ChannelType.Default;
        // The type is read from the start of the JSON data: for data beginning {"conferenceId",
        // characters 2 to 13 spell conferenceId and the call channel is chosen. The length guards
        // keep substring from throwing on short strings, and the messages check runs second, so
        // its result wins.
        if (data.length() > 52) {
            if (data.substring(2, 14).equals("conferenceId")) {
                type = ChannelType.EcsCalls;
            }
        }
        if (data.length() > 54) {
            if (data.substring(2, 16).equals(
                    "conversationId")) {
                type = ChannelType.EcsMessages;
            }
        }

        // The ECS switches written by setECSSetting default to true; turning sound off clears it,
        // which changes the notification only before API 26 because channels own the sound
        // afterwards.
        boolean vibrate = true;
        if (type == ChannelType.EcsCalls) {
            SharedPreferences sp =
                    context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
            if (!sp.getBoolean("ecsvideosound", true)) {
                sound = null;
            }
            vibrate = sp.getBoolean("ecsvideovibro", true);
        } else if (type == ChannelType.EcsMessages) {
            SharedPreferences sp =
                    context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
            if (!sp.getBoolean("ecsntfsound", true)) {
                sound = null;
            }
            vibrate = sp.getBoolean("ecsntfvibro", true);
        }

        // App.sActivity is read once so every check below sees the same instance.
        App app = App.sActivity;
        Intent intentActivity;
        int flag = 0;
        // FLAG_IMMUTABLE exists only from API 23, so older versions create the PendingIntent with
        // no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }

        if (app != null) {
            boolean background = !app.isForeground;

            boolean initialized = true;
            try {
                NativeFake();
            } catch (Throwable throwable) {
                initialized = false;
                background = true;
            }

            // For ECS messages and calls, a foreground, initialised app receives the push natively
            // and no notification is shown; otherwise a notification is shown whose tap intent
            // carries the payload keys read by processNotificationIntent and
            // storeNotificationFromIntent.
            if (type == ChannelType.EcsMessages || type == ChannelType.EcsCalls) {
                if (!background && initialized) {
                    NativeProcessNotification(base, text, title, data, false, false);
                    return;
                }

                Utils.log("PushNotificationService.handlePushNotification - App minimized + ECS Push Showed");
                intentActivity = new Intent(context, App.class);
                intentActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intentActivity.putExtra("text", text);
                intentActivity.putExtra("title", title);
                intentActivity.putExtra("base", base);
                intentActivity.putExtra("data", data);
                intentActivity.putExtra("local", false);
                intentActivity.putExtra("runid", runid);
            } else {
                // For other pushes native code is told about the message even in the background,
                // and the tap intent then carries no payload; in the foreground the native call is
                // the only delivery.
                if (initialized) {
                    NativeProcessNotification(base, text, title, data, false, background);
                }
                if (!background) {
                    return;
                }
                intentActivity = new Intent(context, App.class);
                intentActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
        } else {
            // With no App instance the payload travels only in the tap intent, with local set to
            // false and the runid.
            intentActivity = new Intent(context, App.class);
            intentActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intentActivity.putExtra("text", text);
            intentActivity.putExtra("title", title);
            intentActivity.putExtra("base", base);
            intentActivity.putExtra("data", data);
            intentActivity.putExtra("local", false);
            intentActivity.putExtra("runid", runid);
        }

        // Using runid as the request code keeps each notification's PendingIntent separate, so
        // FLAG_UPDATE_CURRENT doesn't overwrite another notification's extras.
        PendingIntent pending =
                PendingIntent.getActivity(context, runid, intentActivity, flag);

        showNotificationOfType(context, text, title, sound, badge, base, pending, null, runid,
                type, data, vibrate);
    }

    /**
     * Shows a local notification from an intent whose extras use the keys put by
     * addLocalNotification; the flow matches handlePushNotification on the Default channel, but
     * the message is marked local and the tap intent also gets CLEAR_TOP.
     */
    static void handleIntentNotification(@NonNull Context context, @NonNull Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null || extras.isEmpty()) {
            return;
        }

        String text = extras.getString("text");
        if (text == null || text.isEmpty()) {
            return;
        }

        String base = extras.getString("base", "");
        // getString with a default returns the app name only when the key is missing, and
        // addLocalNotification omits the title when it is empty.
        String title = extras.getString("title", Utils.getAppName(context));
        String data = extras.getString("data", "");
        String sound = extras.getString("sound");
        int badge = extras.getInt("badge", 0);
        int runid = generateRunId();

        Intent intentActivity;
        int flag = 0;
        App app;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag |= PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }
        if ((app = App.sActivity) != null) {
            boolean background = !app.isForeground;
            boolean initialized = true;
            try {
                NativeFake();
            } catch (Throwable throwable) {
                background = true;
                initialized = false;
            }
            // When native code is up it always receives the message; a foreground app then shows
            // nothing.
            if (initialized) {
                NativeProcessNotification(base, text, title, data, true, background);
            }
            if (!background) {
                return;
            }

            intentActivity = new Intent(context, App.class);
            intentActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intentActivity = new Intent(context, App.class);
            intentActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentActivity.putExtra("text", text);
            intentActivity.putExtra("title", title);
            intentActivity.putExtra("base", base);
            intentActivity.putExtra("data", data);
            intentActivity.putExtra("local", true);
        }

        PendingIntent pending =
                PendingIntent.getActivity(context, runid, intentActivity, flag);
        showNotificationOfType(context, text, title, sound, badge, base, pending, null, runid,
                ChannelType.Default, data, true);
    }

    @SuppressLint({"ApplySharedPref", "MissingPermission"})
    @Keep
    public static String getDeviceID(@Nullable Context context, String pushService) {
        String deviceId = "";
        SharedPreferences sp;
        if (context != null) {
            sp = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
            if (pushService.contentEquals("FCM")) {
                useFcm = true;
                try {
                    // Any failure while getting the token is swallowed, leaving deviceId empty so
                    // the cached value is used.
                    deviceId = FirebaseInstanceId.getInstance().getToken();
                } catch (Throwable throwable) {
                }
            } else {
                useFcm = false;
            }

            // A fresh non-empty token overwrites the cache; otherwise the last stored token, or an
            // empty string, is returned. A non-FCM call never fetches, so it always returns the
            // stored token.
            if (deviceId == null || deviceId.isEmpty()) {
                deviceId = sp.getString("deviceid", "");
            } else {
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("deviceid", deviceId);
                editor.commit();
            }
        }
        return deviceId;
    }

    @Keep
    public static void setECSSetting(int code, boolean value) {
        Context ctx = App.sActivity.getApplicationContext();
        SharedPreferences sp =
                ctx.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        switch (code) {
            case 3:
                editor.putBoolean("ecsvideovibro", value);
                break;
            case 2:
                editor.putBoolean("ecsvideosound", value);
                break;
            case 1:
                editor.putBoolean("ecsntfvibro", value);
                break;
            case 0:
                editor.putBoolean("ecsntfsound", value);
                break;
            default:
        }
        editor.commit();
    }

    @Keep
    public static boolean isUseFCM() {
        return useFcm;
    }

    @SuppressLint("ApplySharedPref")
    @Keep
    public static String addLocalNotification(@Nullable Context context, String message,
            String title, String data, String base, long date, long interval, String sound,
            int badge) {
        if (context == null || message == null || message.isEmpty()) {
            return null;
        }

        if (base == null || base.isEmpty()) {
            return null;
        }

        try {
            int runid = generateRunId();
            long current = Calendar.getInstance().getTimeInMillis();
            SharedPreferences sp =
                    context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
            // Every accepted call advances "lastid", even for immediate notifications, because
            // cancelLocalNotifications walks request codes 0 through lastid to find scheduled
            // alarms. Example: after three calls lastid is 3 and the third alarm used request code
            // 3.
            int id = sp.getInt("lastid", 0);
            ++id;
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("lastid", id);
            editor.commit();
            // date is in epoch milliseconds; only a time after now schedules an alarm, and
            // anything else is delivered at once.
            if (date > current) {
                Intent intent = new Intent(context, LocalNotificationReceiver.class);
                intent.putExtra("text", message);
                intent.putExtra("base", base);
                if (data != null && !data.isEmpty()) {
                    intent.putExtra("data", data);
                }
                if (title != null && !title.isEmpty()) {
                    intent.putExtra("title", title);
                }
                intent.putExtra("sound", sound);
                intent.putExtra("badge", badge);
                int flags = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                }
                PendingIntent pending =
                        PendingIntent.getBroadcast(context, id, intent, flags);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                assert am != null;
                // interval is in seconds, so 60 becomes a 60000 ms repeat; zero or negative
                // schedules a single alarm. RTC_WAKEUP fires on wall-clock time and wakes the
                // device.
                if (interval > 0) {
                    am.setRepeating(AlarmManager.RTC_WAKEUP, date, interval * 1000, pending);
                } else {
                    am.set(AlarmManager.RTC_WAKEUP, date, pending);
                }
            } else {
                Intent intent;
                // App.sActivity must be set here; a null one throws NullPointerException, which
                // the catch below turns into the returned message.
                if (App.sActivity.isForeground) {
                    NativeProcessNotification(base, message, title, data, true, false);
                } else {
                    intent = new Intent(context, App.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("local", true);

                    intent.putExtra("text", message);
                    intent.putExtra("base", base);
                    if (data != null && !data.isEmpty()) {
                        intent.putExtra("data", data);
                    }
                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("title", title);
                    }
                    intent.putExtra("sound", sound);
                    intent.putExtra("badge", badge);
                    int flags = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                    }
                    PendingIntent pending =
                            PendingIntent.getActivity(context, id, intent, flags);
                    showNotificationOfType(context, message, title, sound, badge, base, pending, null,
                            runid, ChannelType.Default, data, true);
                }
            }
        } catch (Exception e) {
            return e.getLocalizedMessage();
        }
        return null;
    }

    @SuppressLint("ApplySharedPref")
    @Keep
    public static void cancelLocalNotifications(@Nullable Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        // Removing "lastid" restarts numbering at 1 for the next addLocalNotification.
        int last = sp.getInt("lastid", 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("lastid");
        editor.commit();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assert am != null;
        // PendingIntent matching ignores extras, so a bare intent for the receiver with the same
        // request code finds each scheduled alarm; for codes with nothing scheduled, getBroadcast
        // creates a PendingIntent that is cancelled straight away.
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        PendingIntent pending;
        for (int i = 0; i <= last; i++) {
            int flags = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            }
            pending = PendingIntent.getBroadcast(context, i, intent, flags);
            am.cancel(pending);
            // Cancelling both the alarm and the PendingIntent stops it from firing and from being
            // reused.
            pending.cancel();
        }
    }

    @SuppressLint("ApplySharedPref")
    @Keep
    public static void cancelNotifications(@Nullable Context context, String what, String id) {
        if (context == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(
                            Context.NOTIFICATION_SERVICE);
            StatusBarNotification[] activeNotifications =
                    notificationManager.getActiveNotifications();
            for (StatusBarNotification notification : activeNotifications) {
                String data = notification.getNotification().extras.getString("data");
                if (data == null) {
                    continue;
                }
                JSONObject obj;
                try {
                    obj = new JSONObject(data);
                    if (obj.has(what) && obj.getString(what).equals(id)) {
                        // cancel without a tag matches notifications posted by notify(runid, ...)
                        // in showNotificationOfType, which uses no tag.
                        notificationManager.cancel(notification.getId());
                    }
                } catch (JSONException e) {
                }
            }
        }
    }

    @SuppressLint("ApplySharedPref")
    @Keep
    public static void cancelNotificationsWithCheck(@Nullable Context context, String what) {
        if (context == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(
                            Context.NOTIFICATION_SERVICE);
            StatusBarNotification[] activeNotifications =
                    notificationManager.getActiveNotifications();
            for (StatusBarNotification notification : activeNotifications) {
                Bundle extras = notification.getNotification().extras;
                String data = extras.getString("data");
                String base = extras.getString("base", "");
                if (data == null) {
                    continue;
                }
                JSONObject obj;
                try {
                    obj = new JSONObject(data);
                    if (obj.has(what)) {
                        String token = obj.getString(what);
                        if (NativeCheckNotification(token, base)) {
                            notificationManager.cancel(notification.getId());
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }
    }

    @SuppressLint("ApplySharedPref")
    @Keep
    public static boolean isNewPushSettings() {
        // True from API 26, where notification sound and vibration are set per channel instead of
        // per notification.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    @Keep
    private static @Nullable String getLocalizedString(Context context, @Nullable String name) {
        if (context == null || name == null) {
            return null;
        }
        int id = context.getResources().getIdentifier(name, "string",
                context.getPackageName());
        if (id == 0) {
            return null;
        } else {
            return context.getString(id);
        }
    }

    /**
     * Starts true and is set by getDeviceID on each call with a non-null context; isUseFCM reports
     * it.
     */
    private static boolean useFcm = true;
}
