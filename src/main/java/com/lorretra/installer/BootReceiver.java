/*
 * On every broadcast it receives, reads the lorretra.gms_error system property (default "0") and
 * shows a long GMS error toast only when the value is exactly "1".
 */
package com.lorretra.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.lorretra.installer.util.Property;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String errorStr = Property.getprop("lorretra.gms_error", "0");
        if (errorStr.equals("1")) {
            Toast.makeText(context, context.getResources().getString(R.string.xy_gms_error), Toast.LENGTH_LONG).show();
        }
    }
}
