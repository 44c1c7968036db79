/*
 * Static helpers used around the print server: runtime permission requests, forcing the app
 * locale, starting and stopping WebService, device and network identity, hex and rounding
 * formatters, byte-level line reading from socket streams, and the license check. The license
 * check is the only helper that reads stored settings, through AppSettings.
 */
package com.melmeno.fiscalprinter.http;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.app.ActivityCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Helper {

    static final int PERMISSION_ALL = 1;

    static public void checkPermissions(Activity activity) {
        String[] permissions = {
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.SYSTEM_ALERT_WINDOW,
                Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.FOREGROUND_SERVICE
        };

        // Stops at the first missing permission and asks for the whole list at once under
        // PERMISSION_ALL, so one call starts at most one request.
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, PERMISSION_ALL);
                break;
            }
        }
    }

    static public void setLocale(Context context) {
        // Sets both the JVM default locale and the resources configuration, so string resources
        // and default formatting follow the same locale.
        Locale myLocale = new Locale("us");
        Locale.setDefault(myLocale);
        Configuration config = context.getResources().getConfiguration();
        config.locale = myLocale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());

    }

    static public String stringEscape(String string) {
        if (string != null) {
            string = string.replaceAll("\t", "");
        }
        return string;
    }

    static public void startAppService(Context context, Intent intent) {
        // From Android O on, the start goes through startForegroundService, after which the
        // service must call startForeground promptly; older versions use startService. Both paths
        // build an explicit intent for WebService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, WebService.class));
        } else {
            context.startService(new Intent(context, WebService.class));
        }
    }

    static public void stopAppService(Context context, Intent intent) {
        context.stopService(intent);
    }

    static public String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the first non-loopback address of the requested family, telling families apart by a
     * colon in the text. IPv6 results lose any %zone suffix and are upper-cased. No match or any
     * exception gives an empty string.
     */
    static public String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } // errors yield an empty result
        return "";
    }

    static public String hexToString(byte[] input) {
        if (input != null) {
            char[] hexArray = "0123456789ABCDEF".toCharArray();
            StringBuilder sbHEX = new StringBuilder(2 * input.length);
            // Each byte becomes 0x, two upper-case hex digits and a space, e.g. a byte of -1 gives
            // 0xFF followed by a space.
            for (int i = 0; i <= input.length - 1; i++) {
                byte b = input[i];
                sbHEX.append("0x");
                sbHEX.append(hexArray[(b & 0xf0) >> 4]);
                sbHEX.append(hexArray[b & 0x0f]);
                sbHEX.append(" ");
            }
            return sbHEX.toString();
        }
        return null;
    }


    //Start round number for double
    static public double round(double value, int places) {

        // Adds a small bias before Math.round so values stored just under a half still round up.
        // For 2 places the factor is 100 and the bias 0.0001, so 2.675, held as 2.67499...,
        // becomes 2.6751, then 267.51, which rounds to 268 and returns 2.68.
        long factor = (long) Math.pow(10, places);
        value = value + (1.0 / (100 * factor));
        value = value * factor;
        return (double) Math.round(value) / factor;
    }
    //End round number

    //functions for reading socket InputStream
    static public String readLine(InputStream inputStream, String codePage) throws Exception {
        int currentByte;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // A CR ends the line only when the next byte is LF or end of stream; otherwise the CR
            // is kept and the following byte is stored as read, even if it is another CR. A bare
            // LF does not end a line, and end of stream returns whatever was collected.
            while ((currentByte = inputStream.read()) != -1) {
                if (currentByte == 0xD) {// 0x0D (CR - '\r')
                    currentByte = inputStream.read();
                    if (currentByte == 0xA || currentByte == -1) // 0x0A (LF - '\n') or End of stream
                        break;
                    baos.write(0xD);
                }
                baos.write((byte) currentByte);
            }
            return new String(baos.toByteArray(), codePage);
        } finally {
            baos.close();
        }
    }

    static public byte[] readAvailable(InputStream inputStream) throws Exception {
        // Returns null when available reports zero bytes; otherwise it reads up to that count in
        // one call.
        int bytesAvail = inputStream.available();
        if (bytesAvail == 0) {
            return null;
        }
        byte[] bytesData = new byte[bytesAvail];
        inputStream.read(bytesData, 0, bytesAvail);
        return bytesData;
    }

    /**
     * Decrypts the stored Base64 license with AES in CFB8 mode under a fixed key and IV. It
     * returns true only if the plaintext equals this device's ANDROID_ID; decode or cipher
     * failures are logged and yield false.
     */
    static public boolean isLicensed(Context context) {
        try {
            byte[] keyBytes = "LICENSE_KEY_16CH".getBytes("UTF-8");
            byte[] ivBytes = "Error purchasing".getBytes("UTF-8");

            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            String licence = AppSettings.getAppLicense(context);
            SecretKey key;

            Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
            key = new SecretKeySpec(keyBytes, "AES");
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
            String test = new String(cipher.doFinal(Base64.decode(licence, Base64.DEFAULT)), "UTF8");
            if (test.equals(getDeviceId(context))) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }
}
