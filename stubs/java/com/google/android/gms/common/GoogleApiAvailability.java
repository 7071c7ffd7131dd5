package com.google.android.gms.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for Google Play Services' availability check, which isn't served here: Play Services
 * is available when its package is installed, as the device's package manager says.
 */
public class GoogleApiAvailability {

    private static final String PACKAGE = "com.google.android.gms";
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance () { return instance; }

    /**
     * Only checks that the package is installed; Play Services also reports an outdated, disabled
     * or invalid install.
     */
    public int isGooglePlayServicesAvailable (Context context) {
        try {
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException ex) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    /** A missing Play Services is resolved by the user installing it */
    public boolean isUserResolvableError (int errorCode) { return errorCode == ConnectionResult.SERVICE_MISSING; }

    public void showErrorNotification (Context context, int errorCode) {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(PACKAGE, "Google Play services", NotificationManager.IMPORTANCE_DEFAULT));
        manager.notify(errorCode, new Notification.Builder(context, PACKAGE)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle("Get Google Play services")
            .setContentText("This app won't run without Google Play services, which are missing from your device.")
            .build());
    }
}
