/*
 * Handles three kinds of broadcast. The daily WidgetReset alarm set in App writes an automatic
 * backup when that setting is on, then tells both widget providers to reset. Boot completion
 * schedules a daily reminder alarm at the user's chosen time. Any other intent, including that
 * reminder alarm, posts a review notification, switches the widgets to Leitner mode and plays a
 * sound. Every branch reads App.preferences, and the other shared state App sets up in onCreate.
 */
package com.cyrinex.wikileitner;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.fensara.dev.widget.Leitner_WidgetProvider;
import com.fensara.dev.widget.Leitner_WidgetProvider1;
import com.fensara.dev.widget.ViewMode;
import com.cyrinex.AppUtils;

import ir.pmpdevs.widget504.R;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.fensara.dev.widget.WidgetReset".equals(intent.getAction())) {
            if (App.preferences.getBoolean("autoBackup", true)) {
                // With no open database, DatabaseInitTask opens it first and AutoBackupRunnable
                // writes the backup afterwards; otherwise the backup is written at once.
                if (App.database == null)
                    new DatabaseInitTask(App.instance, new AutoBackupRunnable(this), false).execute();
                else SettingsActivity.writeBackup("auto");
            }

            // Both widget providers get the same reset action, each through its own explicit
            // intent.
            final Intent widgetIntent = new Intent(context, Leitner_WidgetProvider.class);
            widgetIntent.setAction("com.fensara.dev.widget.WidgetReset");
            context.sendBroadcast(widgetIntent);

            final Intent widget1Intent = new Intent(context, Leitner_WidgetProvider1.class);
            widget1Intent.setAction("com.fensara.dev.widget.WidgetReset");
            context.sendBroadcast(widget1Intent);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // The reminder is scheduled only on boot here; notifications count as enabled when the
            // preference is absent.
            if (App.preferences.getBoolean("notificationEnabled", true)) {
                // Set the alarm here.
                Calendar now = Calendar.getInstance();
                int digit1 = App.preferences.getInt("firstDigit", 1);
                int digit2 = App.preferences.getInt("secondDigit", 2);
                int digit3 = App.preferences.getInt("thirdDigit", 0);
                int digit4 = App.preferences.getInt("forthDigit", 0);
                // The time is stored as four separate digits; the defaults 1, 2, 0, 0 give hour 12
                // and minute 0.
                int hour = digit1 * 10 + digit2;
                int minute = digit3 * 10 + digit4;
                // A time at or before the current minute moves to the next day: with 12:00 stored
                // and the clock at 12:00 or 15:30, the first alarm fires tomorrow at 12:00.
                if (hour < now.get(Calendar.HOUR_OF_DAY) || ((hour == now.get(Calendar.HOUR_OF_DAY)) && (minute <= now.get(Calendar.MINUTE))))
                    now.add(Calendar.DAY_OF_MONTH, 1);
                now.set(Calendar.HOUR_OF_DAY, hour);
                now.set(Calendar.MINUTE, minute);

                // This intent has no action, so when it fires it reaches the final branch and
                // shows the reminder; request code 0 keeps it apart from App's WidgetReset alarm,
                // which uses 1.
                final PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);
                final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmMgr.setRepeating(AlarmManager.RTC, now.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
            }
        } else {
            // The reminder is skipped if Leitner activity was recorded within the last five
            // minutes.
            if (App.preferences.contains("lastLeitnerActivityDate")) {
                try {
                    final Calendar backThen = Calendar.getInstance();
                    backThen.add(Calendar.MINUTE, -5);
                    // The stored date is parsed with App.dateFormat, the UTC pattern set in
                    // App.onCreate.
                    Date date = App.dateFormat.parse(App.preferences.getString("lastLeitnerActivityDate", ""));
                    Calendar lastLeitnerActivityDate = Calendar.getInstance();
                    lastLeitnerActivityDate.setTime(date);

                    if (lastLeitnerActivityDate.after(backThen)) return;
                } catch (ParseException e) {
                    // A date that fails to parse shows a toast, and the notification still goes
                    // out.
                    AppUtils.showToast(context, "خطا: " + e.getMessage());
                }
            }

            // The empty Intent opens no activity.
            final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);

            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            final Notification notification = new Notification(R.drawable.notification_icon, "یادآوری مرور کارتها", System.currentTimeMillis());
            notification.setLatestEventInfo(context, "ویجت 504", "مرور کارتهای امروز فراموش نشود!", contentIntent);
            notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
            notification.ledARGB = 0xFFFF00FF;
            notification.ledOnMS = 500; //Set led blink
            notification.ledOffMS = 2000; //Set led blink

            // The fixed id 1234 makes each reminder replace the previous one instead of stacking.
            notificationManager.notify(1234, notification);

            // viewMode is stored before the reset broadcasts so the widgets redraw in Leitner
            // mode.
            App.preferences.edit().putInt("viewMode", ViewMode.Leitner.getValue()).commit();
            final Intent widgetIntent = new Intent(App.instance, Leitner_WidgetProvider.class);
            widgetIntent.setAction("com.fensara.dev.widget.WidgetReset");
            App.instance.sendBroadcast(widgetIntent);

            final Intent widget1Intent = new Intent(App.instance, Leitner_WidgetProvider1.class);
            widget1Intent.setAction("com.fensara.dev.widget.WidgetReset");
            App.instance.sendBroadcast(widget1Intent);

            MediaPlayer player = null;
            try {
                AudioManager audioManager = (AudioManager) App.instance.getSystemService(Context.AUDIO_SERVICE);
                // Sound only plays in normal ringer mode. The player releases itself when the sound
                // ends, or here when it fails.
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    player = new MediaPlayer();
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    final AssetFileDescriptor afd = App.instance.getAssets().openFd("notice1.mp3");
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    // prepare() runs synchronously, so start() can follow directly; a missing
                    // asset or a prepare error lands in the catch.
                    player.prepare();
                    player.setVolume(1f, 1f);
                    player.start();
                }

            } catch (Exception e) {
                e.printStackTrace();
                if (player != null)
                    player.release();
            }
        }
    }
}
