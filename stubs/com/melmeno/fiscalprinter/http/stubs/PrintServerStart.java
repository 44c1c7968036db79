/*
 * Start of the app on Robolectric, the Android host here: it does the Android system's part and
 * the user's first steps, then keeps the main looper turning until the process is stopped.
 * Run it with: mvn -B test -Dtest=PrintServerStart
 */
package com.melmeno.fiscalprinter.http.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.melmeno.fiscalprinter.http.AppSettings;
import com.melmeno.fiscalprinter.http.MainActivity;
import com.melmeno.fiscalprinter.http.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PrintServerStart {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID, where a real device supplies its own.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Stand-in fiscal printer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClass(app, MainActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btnServiceStart).performClick();

        Intent intent;
        // Robolectric only records started-service intents, whereas Android creates the service
        // and calls onStartCommand itself; this loop does both, with startId 1 every time rather
        // than Android's count per start.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class), intent).create().startCommand(0, 1);
        }
        System.out.println("HTTP server on 127.0.0.1:" + AppSettings.getServerPort(app));
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
