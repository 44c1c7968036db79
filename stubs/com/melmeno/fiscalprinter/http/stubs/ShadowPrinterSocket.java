/*
 * Stand-in for the Bluetooth link to the fiscal printer: Robolectric gives BluetoothSocket pipes
 * that nothing answers on, and a pipe refuses writes once the thread that last read it has ended,
 * as FiscalPrinter's short-lived ToutRunner threads do. This shadow wires each socket that
 * connects to the StandInPrinter for its device's address instead.
 */
package com.melmeno.fiscalprinter.http.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Implements(BluetoothSocket.class)
public class ShadowPrinterSocket extends ShadowBluetoothSocket {

    @RealObject
    private BluetoothSocket mRealSocket;
    private StandInPrinter.Link mLink;

    @Implementation
    @Override
    protected void connect() throws IOException {
        super.connect();
        mLink = StandInPrinter.forAddress(mRealSocket.getRemoteDevice().getAddress()).connect();
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return mLink.in;
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return mLink.out;
    }
}
