// Stand-in for the device id SDK (com.dalsaria.edeviceid): the device's ANDROID_ID.
package com.dalsaria.edeviceid;

import android.content.Context;
import android.provider.Settings;

public class DeviceIdHelper {
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
