package com.dalsaria.flames.ui.util;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.FileReader;

public class Tool {

    /**
     * The wired MAC, or null when eth0 is missing.
     */
    public static String getMacAddress(Context context) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/sys/class/net/eth0/address"));
            try {
                return reader.readLine();
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The Wi-Fi MAC, or null when it cannot be read.
     */
    public static String getWifiMacAddress(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifiManager.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            return null;
        }
    }
}
