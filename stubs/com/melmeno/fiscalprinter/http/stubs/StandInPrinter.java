/*
 * Stand-in for the Bulgarian fiscal printer, a device that can't be had here. It speaks the frames
 * that FiscalPrinter builds and reads, keeps plain state for each Bluetooth address, writes each
 * command it receives to standard output and keeps them for tests to read.
 */
package com.melmeno.fiscalprinter.http.stubs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StandInPrinter {

    private static final Charset CP1251 = Charset.forName("Cp1251");
    private static final Map<String, StandInPrinter> PRINTERS = new HashMap<>();

    private final String mAddress;
    private final List<String> mReceived = Collections.synchronizedList(new ArrayList<>());
    private boolean mReceiptOpen;
    private boolean mInvoiceOpen;
    private int mLastDocNumber;
    private long mInvFrom = 1;
    private long mInvTo = 1000;
    private long mInvCurrent;
    private long mDueCents;

    private StandInPrinter(String address) {
        mAddress = address;
    }

    public static synchronized StandInPrinter forAddress(String address) {
        return PRINTERS.computeIfAbsent(address, StandInPrinter::new);
    }

    /** Each command received, as "number data" (the data decoded as Cp1251). */
    public List<String> getReceived() {
        return mReceived;
    }

    public String getSerial() {
        return "ST" + mAddress.replace(":", "").substring(6);
    }

    public String getFiscalMemory() {
        return "50" + mAddress.replace(":", "").substring(6);
    }

    public String getEIK() {
        return "204123456";
    }

    /** A new Bluetooth connection to this printer. */
    public Link connect() {
        return new Link();
    }

    private synchronized byte[] answer(int cmd, String data) {
        mReceived.add(data.isEmpty() ? String.valueOf(cmd) : cmd + " " + data);
        System.out.println("[printer " + mAddress + "] " + cmd + " "
                + data.replace("\n", "\\n").replace("\t", "\\t"));
        // Any command not listed below is still recorded and answered with empty data and the
        // current status, without checking that it is valid or allowed in the present state.
        switch (cmd) {
            case 74:
                return status();
            case 38:
                mReceiptOpen = true;
                break;
            case 144:
                if (data.endsWith(",I")) {
                    mInvoiceOpen = true;
                    mInvCurrent++;
                } else {
                    mReceiptOpen = true;
                }
                mDueCents = 0;
                break;
            case 39:
            case 56:
                mReceiptOpen = false;
                mInvoiceOpen = false;
                mLastDocNumber++;
                break;
            case 113:
                return String.valueOf(mLastDocNumber).getBytes(CP1251);
            case 66:
                if (!data.isEmpty()) {
                    String[] range = data.split(",");
                    mInvFrom = Long.parseLong(range[0]);
                    mInvTo = Long.parseLong(range[1]);
                    mInvCurrent = mInvFrom - 1;
                    break;
                }
                return (mInvFrom + "," + mInvTo + "," + mInvCurrent).getBytes(CP1251);
            case 90:
                // Apart from the serial and fiscal memory numbers, which come from the address,
                // this diagnostic reply is a fixed string.
                return ("StandIn,FP,1.00,01Dec26,1200," + getSerial() + "," + getFiscalMemory())
                        .getBytes(CP1251);
            case 99:
                return getEIK().getBytes(CP1251);
            case 49:
                // "code\nname\t" + tax group letter + "price*quantity"
                String[] sale = data.substring(data.lastIndexOf('\t') + 2).split("\\*");
                mDueCents += Math.round(Double.parseDouble(sale[0]) * Double.parseDouble(sale[1]) * 100);
                break;
            case 53:
                // "name\n\t" + payment letter + signed amount
                mDueCents -= Math.round(Double.parseDouble(data.substring(data.lastIndexOf('\t') + 2)) * 100);
                return String.format(Locale.US, "%s%.2f", mDueCents > 0 ? "D" : "R",
                        Math.abs(mDueCents) / 100.0).getBytes(CP1251);
            default:
                break;
        }
        return new byte[0];
    }

    /** Six status bytes: byte 2 bit 5 while a receipt is open, bit 3 while an invoice is. */
    private synchronized byte[] status() {
        byte[] status = new byte[6];
        // Only the open-receipt and open-invoice bits ever change here, so no error or paper flag
        // is ever set, unlike a real printer, whose status bytes can report such faults.
        Arrays.fill(status, (byte) 0x80);
        status[2] |= (mReceiptOpen ? 0x20 : 0) | (mInvoiceOpen ? 0x08 : 0);
        return status;
    }

    private static void writeChecksum(ByteArrayOutputStream frame) {
        byte[] bytes = frame.toByteArray();
        int sum = 0;
        for (int i = 1; i < bytes.length; i++) {
            sum += bytes[i] & 0xFF;
        }
        for (int shift = 12; shift >= 0; shift -= 4) {
            frame.write(0x30 + ((sum >> shift) & 0x0F));
        }
    }

    /** One connection: request frames are written to {@link #out}, replies read from {@link #in}. */
    public class Link {
        private final ByteArrayOutputStream mRequest = new ByteArrayOutputStream();
        private final ArrayDeque<Byte> mReplies = new ArrayDeque<>();

        public final InputStream in = new InputStream() {
            @Override
            public int available() {
                synchronized (mReplies) {
                    return mReplies.size();
                }
            }

            @Override
            public int read() {
                synchronized (mReplies) {
                    Byte b = mReplies.poll();
                    return b == null ? -1 : b & 0xFF;
                }
            }
        };

        public final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) {
                receive((byte) b);
            }
        };

        private synchronized void receive(byte b) {
            if (mRequest.size() == 0 && b != 1) {
                return;
            }
            mRequest.write(b);
            byte[] frame = mRequest.toByteArray();
            // A request is its length byte - 26 bytes long, and never shorter than 10.
            if (frame.length < 2 || frame.length < Math.max(10, (frame[1] & 0xFF) - 26)) {
                return;
            }
            mRequest.reset();
            byte[] reply = reply(frame);
            synchronized (mReplies) {
                for (byte r : reply) {
                    mReplies.add(r);
                }
            }
        }

        private byte[] reply(byte[] request) {
            int end = request.length - 6;
            ByteArrayOutputStream check = new ByteArrayOutputStream();
            check.write(request, 0, end + 1);
            writeChecksum(check);
            check.write(3);
            if (request[end] != 5 || !Arrays.equals(check.toByteArray(), request)) {
                return new byte[] {0x15}; // NAK
            }
            int cmd = request[3] & 0xFF;
            byte[] data = answer(cmd, new String(request, 4, end - 4, CP1251));
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(1);
            frame.write(32 + 11 + data.length);
            frame.write(request[2]);
            frame.write(cmd);
            frame.write(data, 0, data.length);
            frame.write(4);
            byte[] status = status();
            frame.write(status, 0, status.length);
            frame.write(5);
            writeChecksum(frame);
            frame.write(3);
            return frame.toByteArray();
        }
    }
}
