/*
 * Acts for the Android system, the user and an HTTP client in the tests. It pairs printers through
 * Robolectric shadows and saves the chosen MAC. It launches the activity, starts WebService on a
 * free port and sends raw HTTP/1.1 requests to it.
 */
package com.melmeno.fiscalprinter.http;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.melmeno.fiscalprinter.http.stubs.StandInPrinter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** What the tests do as the Android system, the user and an HTTP client. */
class TestHost {

    /**
     * Only ever grows, so each MAC handed out by this class differs from the earlier ones.
     */
    private static int sNextPrinter = 1;

    /** Switches Bluetooth on with the given printers paired, each a fresh stand-in. */
    static String[] pairPrinters(int count) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> devices = new HashSet<>();
        String[] macs = new String[count];
        for (int i = 0; i < count; i++) {
            // The counter fills the last two bytes: 1 gives 00:11:22:33:00:01 and 258 gives
            // 00:11:22:33:01:02.
            macs[i] = String.format("00:11:22:33:%02X:%02X", sNextPrinter / 256, sNextPrinter % 256);
            sNextPrinter++;
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(macs[i]);
            shadowOf(device).setName("Printer " + i);
            devices.add(device);
        }
        // Replaces the whole bonded set, so printers paired by earlier calls are no longer listed.
        shadowOf(adapter).setBondedDevices(devices);
        return macs;
    }

    static StandInPrinter choosePrinter() {
        String mac = pairPrinters(1)[0];
        AppSettings.setPrinterMac(RuntimeEnvironment.getApplication(), mac);
        return StandInPrinter.forAddress(mac);
    }

    /**
     * setup takes the activity through create, start and resume, as a launch from the home screen
     * does.
     */
    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClass(RuntimeEnvironment.getApplication(), MainActivity.class))
                .setup().get();
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Runs up to 200 rounds of 50 ms, about 10 seconds. Each round idles the main looper so
        // posted work can run; the final assert fails if the condition is still false.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Starts WebService as the system does, on a free port. */
    static ServiceController<WebService> startService() throws Exception {
        // Port 0 asks for a free port. The socket closes before the service starts so the service
        // can bind to it.
        try (ServerSocket free = new ServerSocket(0)) {
            AppSettings.setServerPort(RuntimeEnvironment.getApplication(), free.getLocalPort());
        }
        return Robolectric.buildService(WebService.class).create().startCommand(0, 1);
    }

    /** Sends one request to the running service and returns the whole response. */
    static String http(String path, String body) throws Exception {
        int port = AppSettings.getServerPort(RuntimeEnvironment.getApplication());
        // The service may not be listening yet, so a refused connection is retried every 50 ms;
        // the 51st failure is thrown.
        for (int attempt = 0; ; attempt++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                byte[] content = body.getBytes(StandardCharsets.UTF_8);
                OutputStream out = socket.getOutputStream();
                out.write(("POST " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: "
                        + content.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(content);
                out.flush();
                // readAllBytes returns only when the server closes the connection.
                return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            } catch (java.net.ConnectException e) {
                if (attempt == 50) throw e;
                Thread.sleep(50);
            }
        }
    }
}
