package com.tellaza.lassu.behavior;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Helper class used to open another app on a user's device.
 * If a requested app doesn't exist, open the dialog to download it
 */
public class StartActivityBehavior {
    protected String mPackageName;

    public StartActivityBehavior(String packageName){
        mPackageName = packageName;
    }

    public void doStartActivity(Context context) throws ActivityNotFoundException {
        Intent intent;
        PackageManager manager = context.getPackageManager();
        try {
            intent = manager.getLaunchIntentForPackage(mPackageName);
            if (intent == null) {
                // A null launch intent is handled like a missing package, so both cases take the
                // store route.
                throw new PackageManager.NameNotFoundException();
            }
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        } catch (PackageManager.NameNotFoundException e){
            intent = new Intent();
            intent.setData(Uri.parse("market://details?id=" + mPackageName));
        }
        // Throws ActivityNotFoundException when nothing can handle the intent.
        context.startActivity(intent);
    }
}
