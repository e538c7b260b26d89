/*
 * Application class that publishes shared state as static fields (the instance, preferences, a UTC
 * date format and a database slot) that other classes read. onCreate fills them, applies the
 * chosen language, initialises AppUtils, schedules a daily WidgetReset broadcast to AlarmReceiver
 * and starts the keep-alive service. Two getters pick and cache the databases and files
 * directories, on external storage when it is mounted, else internal storage.
 */
package com.cyrinex.wikileitner;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.fensara.dev.widget.KeepAliveAppService;
import com.cyrinex.AppUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class App extends Application {

    private static String databasesDirPath = null;

    /**
     * Uses Android/data/<package>/databases on mounted external storage, creating it if needed; if
     * it still does not exist the result is null and the next call tries again. Unmounted storage
     * gives the internal files directory.
     */
    public static String getDatabasesDirPath() {
        if (databasesDirPath == null) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                final String packageName = instance.getPackageName();
                File externalDataDir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + packageName + "/databases");
                if (!externalDataDir.exists())
                    externalDataDir.mkdirs();
                if (externalDataDir.exists()) {
                    databasesDirPath = externalDataDir.toString();
                }
            } else databasesDirPath = instance.getFilesDir().toString();
        }

        return databasesDirPath;
    }

    /**
     * Set in onCreate; the directory getters and applyLocale need them assigned before they run.
     */
    public static App instance;
    public static SQLiteDatabase database;
    public static SharedPreferences preferences;
    public static SimpleDateFormat dateFormat;

    public static void applyLocale(Context context) {
        // Value 1 selects English; any other value, including the default 0, selects Persian.
        String lang = preferences.getInt("selectedLanguage", 0) == 1 ? "en" : "fa" ;
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration conf = new Configuration();
        conf.locale = locale;
        context.getResources().updateConfiguration(conf, context.getResources().getDisplayMetrics());
    }

    private static String filesDirPath = null;

    /**
     * Same rule as getDatabasesDirPath for the files directory; with storage unmounted both return
     * the same internal path.
     */
    public static String getFilesDirPath() {
        if (filesDirPath == null) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                final String packageName = instance.getPackageName();
                File externalFilesDir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + packageName + "/files");
                if (!externalFilesDir.exists())
                    externalFilesDir.mkdirs();
                if (externalFilesDir.exists()) {
                    filesDirPath = externalFilesDir.toString();
                }
            } else filesDirPath = instance.getFilesDir().toString();
        }

        return filesDirPath;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance and preferences are assigned before applyLocale and AppUtils.init, which read
        // them.
        instance = this;
        preferences = getSharedPreferences("MyAppSettings", Context.MODE_PRIVATE);
        // Apply the selected language.
        applyLocale(this);

        AppUtils.init(this, preferences);

        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        //Set the alarm here.
        final Calendar now = Calendar.getInstance();
        // The first run is tomorrow at 00:01, then once a day.
        now.add(Calendar.DATE, 1);
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 1);
        final Intent alarmIntent = new Intent(this, AlarmReceiver.class);
        alarmIntent.setAction("com.fensara.dev.widget.WidgetReset");
        // Request code 1 keeps this alarm apart from the boot-time reminder alarm that
        // AlarmReceiver creates with code 0.
        final PendingIntent pi = PendingIntent.getBroadcast(this, 1, alarmIntent, 0);
        final AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmMgr.setRepeating(AlarmManager.RTC, now.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);

        startService(new Intent(this, KeepAliveAppService.class));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
