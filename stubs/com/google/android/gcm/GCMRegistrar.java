// Stand-in for the GCM client library's GCMRegistrar: plain registration only. There is no GCM
// service: register makes up a registration id ("gcm-" + a random UUID), keeps it in the app's
// shared preferences (getRegistrationId returns it from then on, "" before) and delivers it, as the
// real service would, to the app's GCMBaseIntentService subclass declared in the manifest.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import java.util.UUID;

public class GCMRegistrar {

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    // Nothing to check: the stand-in needs no Google services on the device.
    public static void checkDevice(Context context) {
    }

    // Nothing to check: the stand-in needs no GCM permissions or receiver in the manifest.
    public static void checkManifest(Context context) {
    }

    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        String registrationId = "gcm-" + UUID.randomUUID();
        getPreferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.setClassName(context, getIntentServiceClassName(context));
        intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, registrationId);
        context.startService(intent);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    // The first service in the manifest that is a GCMBaseIntentService.
    private static String getIntentServiceClassName(Context context) {
        try {
            ServiceInfo[] services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            for (ServiceInfo service : services) {
                if (GCMBaseIntentService.class.isAssignableFrom(Class.forName(service.name))) {
                    return service.name;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new IllegalStateException("No GCMBaseIntentService in the manifest");
    }
}
