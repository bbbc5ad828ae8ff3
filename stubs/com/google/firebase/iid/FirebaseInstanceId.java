// Stand-in for Firebase Instance ID (firebase-iid, not served in a support-library form).
// getToken() gives this install's push token: made once, kept in the app's preferences, and
// addressable by the push stand-in (stubs/server). Making it starts the app's
// FirebaseInstanceIdService with the token-refresh action, as the real library does.
package com.google.firebase.iid;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFS = "com.google.firebase.iid";
    private static FirebaseInstanceId instance;
    private final Context ctx;

    private FirebaseInstanceId(Context ctx) {
        this.ctx = ctx;
    }

    // One per running application.
    public static synchronized FirebaseInstanceId getInstance() {
        Context app = currentApplication();
        if (instance == null || instance.ctx != app) {
            instance = new FirebaseInstanceId(app);
        }
        return instance;
    }

    public synchronized String getToken() {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = sp.getString("token", null);
        if (token == null) {
            token = "tok-" + UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("token", token).commit();
            Intent i = new Intent(FirebaseInstanceIdService.ACTION_TOKEN_REFRESH).setPackage(ctx.getPackageName());
            List<ResolveInfo> services = ctx.getPackageManager().queryIntentServices(i, PackageManager.GET_META_DATA);
            if (services != null && !services.isEmpty()) {
                ctx.startService(i);
            }
        }
        return token;
    }

    // The real library takes the application from its init provider; the framework's
    // ActivityThread hands out the same object.
    private static Context currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no application", e);
        }
    }
}
