/*
 * Drives a fiscal printer over a Bluetooth RFCOMM serial socket. It frames each command with a
 * sequence number and checksum, resends on NAK or silence, turns device status bits into
 * exceptions and returns the reply's data bytes. getInstance keeps one shared instance per printer
 * MAC address, and connect must succeed before any sendCommand, since every command goes through
 * the static socket. The public print methods (test receipt, bon, Z report, fiscal-memory reports,
 * cash in/out) each run a command sequence inside a ToutRunner with a timeout, most of them first
 * closing any receipt or invoice left open. Device details such as serial, MFM and EIK are parsed
 * from comma-separated replies and can be cached in fields.
 */
package com.melmeno.fiscalprinter.http;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.melmeno.fiscalprinter.http.entity.Bon;
import com.melmeno.fiscalprinter.http.entity.Discount;
import com.melmeno.fiscalprinter.http.entity.FreeText;
import com.melmeno.fiscalprinter.http.entity.Payment;
import com.melmeno.fiscalprinter.http.entity.Plu;
import com.melmeno.fiscalprinter.http.entity.PrinterConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class FiscalPrinter {
    private static final String TAG = "FiscalPrinter";

    /**
     * Shared instance handed out by getInstance; it is replaced when the configured MAC address
     * changes.
     */
    private static FiscalPrinter mInstance;

    /**
     * Frame sequence number, shared by all instances. sendCommand uses it, increments it, and
     * resets it to 32 once it passes 0x7F, so frames carry 32 to 127; replies are matched to
     * requests by this byte.
     */
    private static int mCmdSeq = 32;
    /**
     * The one socket every command uses; it is static so the static close() can reach it without
     * an instance.
     */
    private static BluetoothSocket mSocket;

    /**
     * Configuration of the current printer; getInstance overwrites it on every call, and connect
     * and printPluAsComment read it.
     */
    private static PrinterConfig mPrinterConfig;

    private int errCode = 0;
    private boolean isBusy = false;
    /**
     * Set by printBon after a bon is closed and reset to 0 at the start of each printBon, so 0
     * means no number was read.
     */
    private int lastBonNumber = 0;
    private long lastInvNumber = 0;
    /**
     * devName, devFwRev, devSerial and devMFM are filled by updateDeviceInfo and stay null until a
     * reply with enough fields arrives.
     */
    private String devName;
    private String devFwRev;
    private String devFwDate;
    private String devFwTime;
    private String devSerial;
    private String devMFM;
    /**
     * ownerEIK is set from the first field of command 99's reply by getEIK.
     */
    private String ownerEIK;
    private String ownerName;
    private String ownerAddress;
    private String ownerWAT;

    /**
     * This class is Singleton.
     *
     * @return FiscalPrinter
     */
    public static FiscalPrinter getInstance(PrinterConfig printerConfig) {
        // Switching to a different MAC address closes the old socket and drops the instance, so
        // the next connect targets the new device; a call with the same address keeps the instance
        // but still stores the new config.
        if (mPrinterConfig != null && !mPrinterConfig.getPrintMacAddress().equals(printerConfig.getPrintMacAddress())) {
            close();
            mInstance = null;
        }
        mPrinterConfig = printerConfig;

        if (mInstance == null) {
            mInstance = new FiscalPrinter();
        }
        return mInstance;
    }

    /**
     * Connect to printer via Bluetooth socket.
     *
     * @throws Exception if no connection could be made after three attempts
     */
    public void connect() throws Exception {
        // Each of the three attempts builds a fresh socket, and a failed one is closed before the
        // next try. Success returns at once; only after the third failure is the exception thrown
        // ("no connection with the cash register, please restart it").
        for (int i = 0; i < 3; i++) {
            try {
                mSocket = getBluetoothSocket(mPrinterConfig.getPrintMacAddress());
                mSocket.connect();
                return;
            } catch (Exception e) {
                e.printStackTrace();
                close();
            }
        }
        throw new Exception("Няма връзка с касовия апарат. Моля, рестартирайте го.");
    }

    /**
     * Check connection with printer.
     *
     * @return true if connected, false otherwise
     */
    public boolean isConnected() throws Exception {
        // True only once connect has produced a socket that BluetoothSocket.isConnected reports as
        // connected; close() does not null the field, so a closed socket reports false here.
        return (mSocket != null && mSocket.isConnected());
    }

    public int getErrCode() {
        return errCode;
    }

    public boolean isBusy() throws Exception {
        return isBusy;
    }

    /**
     * Close connection with printer if connected
     */
    public static void close() {
        // Errors from closing are printed and swallowed, so close() never throws; the field keeps
        // the closed socket until the next connect.
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Return paired BT devices for interlace with printer
     *
     * @return Only paired BT devices
     */
    public static ArrayList<BluetoothDevice> getBluetoothDeviceList() {
        // Lists devices already bonded to the default adapter without starting discovery; an empty
        // list comes back when there are none.
        ArrayList<BluetoothDevice> mDevices = new ArrayList<>();
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            return new ArrayList<>(pairedDevices);
        }
        return mDevices;
    }

    /**
     * Return Bluetooth socket for interlace with printer
     *
     * @param mPrintMacAddress Unique ID of printer device
     * @return BT socket
     * @throws Exception if error occurs during socket creation
     */
    private static BluetoothSocket getBluetoothSocket(String mPrintMacAddress) throws Exception {
        // Spec. UUID for Serial Communication -> 00001101-0000-1000-8000-00805F9B34FB
        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
        // Discovery is cancelled first because an ongoing scan slows a new RFCOMM connection; the
        // insecure variant connects without requiring an authenticated link key.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(mPrintMacAddress);
        mBluetoothAdapter.cancelDiscovery();
        return mBluetoothDevice.createInsecureRfcommSocketToServiceRecord(uuid);
    }

    /**
     * Text payloads are encoded as Windows-1251 so Cyrillic text reaches the device as single
     * bytes.
     */
    public byte[] sendCommand(int cmd, String msg) throws Exception {
        return sendCommand(cmd, msg.getBytes("Cp1251"));
    }

    /**
     * A null payload becomes an empty data field in getMelmenoPacket.
     */
    public byte[] sendCommand(int cmd) throws Exception {
        return sendCommand(cmd, (byte[]) null);
    }

    /**
     * Sends one framed command and waits for its reply, for up to five attempts. Returns the data
     * bytes from getMelmenoResponseData (null when the reply carries none), or throws on device
     * error bits or after five failed attempts.
     */
    public byte[] sendCommand(int cmd, byte[] data) throws Exception {
        // The sequence byte is taken before the increment; e.g. when mCmdSeq is 127 the frame uses
        // 127 and the counter wraps to 32 for the next command.
        byte[] txPacket = getMelmenoPacket(mCmdSeq++, cmd, data);
        if (mCmdSeq > 0x00007F) {
            mCmdSeq = 32;
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        OutputStream wrt = mSocket.getOutputStream();
        InputStream rdr = mSocket.getInputStream();
        // Each pass resends the same frame with the same sequence byte, whether the previous pass
        // got a NAK or nothing at all.
        int errRetry = 5;
        long ts = System.nanoTime();
        while (errRetry-- != 0) {
            wrt.write(txPacket);
            wrt.flush();
            ts = System.nanoTime();
            // response timeout in nanoseconds
            while (System.nanoTime() - ts < 705032704) {
                // Polls instead of blocking on read, sleeping 100 ms between checks so the timeout
                // above can be enforced.
                if (rdr.available() <= 0) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored and the exception rethrown, which ends
                        // the command without further attempts and lets callers still see the
                        // interrupt.
                        Thread.currentThread().interrupt();
                        throw e;
                    }
                    continue;
                }

                int recBt = rdr.read();
                if (recBt == -1) {
                    continue;
                }

                // Before a frame starts, only NAK (which ends this attempt) and SOH (which starts
                // the frame) are kept; any other byte, SYN included, is dropped.
                if (os.size() == 0) {
                    if (recBt == 21) { // NAK
                        os.write(recBt);
                        break;
                    } else if (recBt == 22) { // SYN: device is still working, restart the timeout
                        ts = System.nanoTime();
                    } else if (recBt == 1) { // SOH: start of response
                        os.write(recBt);
                    }
                } else {
                    os.write(recBt);
                }

                // Beyond 16 bytes a minimal frame may be complete. A frame whose sequence byte
                // differs from the request, such as a late reply to an earlier command, is
                // discarded and collection starts over.
                if (os.size() > 16) {
                    byte[] tmpBuffer = os.toByteArray();
                    if (tmpBuffer[0] != 1) {
                        os.reset();
                        continue;
                    }
                    if (tmpBuffer[2] != txPacket[2]) {
                        os.reset();
                        continue;
                    }
                    // Completion test: ETX as the last byte and the 0x05 postamble five bytes
                    // before it, which leaves room for the four checksum digits between them.
                    if (tmpBuffer[tmpBuffer.length - 1] == 3 &&
                            tmpBuffer[tmpBuffer.length - 6] == 5) {
                        break;
                    }
                }
            }
            // An empty buffer means the window timed out, and the loop retries. A NAK clears the
            // buffer for a resend. Anything else, even a partial frame, goes to the parser.
            if (os.size() > 0) {
                byte[] buf = os.toByteArray();
                if (buf[0] == 21) {
                    os.reset();
                } else {
                    return getMelmenoResponseData(buf);
                }
            }
        }
        throw new IOException("Грешка при комуникация с фискалното устройство след пет неуспешни опита.");
    }

    /**
     * Builds an outgoing frame of data length + 10 bytes: SOH, length byte, sequence, command,
     * data, 0x05, four checksum digits and ETX.
     */
    public static byte[] getMelmenoPacket(int cmdSeq, int cmdNum, byte[] datMsg) throws IOException {
        if (datMsg == null) {
            datMsg = new byte[0];
        }
        byte[] buf = new byte[datMsg.length + 10];
        int clb = 0, ind = 0;
        // Data longer than 218 bytes is refused, which keeps the length byte 36 + n at most 254.
        if (datMsg.length > 218) {
            throw new IOException("Length of the packet exceeds the 218 limits!");
        }

        buf[ind] = 1;
        // The length byte counts from itself through the 0x05 postamble (4 + n bytes) plus an
        // offset of 32, hence 36 + n.
        buf[++ind] = (byte) (36 + datMsg.length);
        buf[++ind] = (byte) cmdSeq;
        buf[++ind] = (byte) cmdNum;
        System.arraycopy(datMsg, 0, buf, ++ind, datMsg.length);
        ind += datMsg.length - 1;
        buf[++ind] = 5;

        // checksum covers everything from the length byte up to and including the 0x05 separator
        for (int i = 1; i <= ind; i++) {
            clb += (0x000000FF & buf[i]);
        }
        // The sum is written as four nibbles, most significant first, each added to 0x30. Worked
        // example: command 38, sequence 32 and no data give 36 + 32 + 38 + 5 = 111 = 0x006F, so
        // the digits are 0x30, 0x30, 0x36, 0x3F.
        buf[++ind] = (byte) (0x30 + ((clb >> 12) & 0x0000000F));
        buf[++ind] = (byte) (0x30 + ((clb >> 8) & 0x0000000F));
        buf[++ind] = (byte) (0x30 + ((clb >> 4) & 0x0000000F));
        buf[++ind] = (byte) (0x30 + ((clb >> 0) & 0x0000000F));
        buf[++ind] = 3;
        return buf;
    }

    /**
     * Extracts the data field from a received frame after checking its status bits. Returns null
     * for null input, for frames of 16 bytes or fewer, for frames not starting with SOH, and for
     * frames without data.
     */
    public static byte[] getMelmenoResponseData(byte[] buf) throws IOException {
        if (buf == null) {
            return null;
        }
        if (buf.length > 16 && buf[0] == 1) {
            // The six status bytes sit just before the 0x05 postamble, 12 to 7 bytes from the end,
            // counting back past ETX and the four checksum digits.
            byte st0 = buf[buf.length - 12];
            byte st1 = buf[buf.length - 11];
            byte st2 = buf[buf.length - 10];
            byte st3 = buf[buf.length - 9];
            byte st4 = buf[buf.length - 8];
            byte st5 = buf[buf.length - 7];
            // Error bits are tested in a fixed order, and only the first one set is reported, as
            // an IOException with a Bulgarian message: syntax error, invalid command code, clock
            // not set, sum field overflow, command not allowed in the current fiscal mode, RAM
            // corrupted after power-on, tax terminal not responding, out of paper, fiscal memory
            // write error, fiscal memory full, last fiscal memory record failed.
            if ((st0 & 1) == 1) {
                throw new IOException("Получените данни имат синктактична грешка.");
            } else if (((st0 >> 1) & 1) == 1) {
                throw new IOException("Кодът на получената команда е невалиден.");
            } else if (((st0 >> 2) & 1) == 1) {
                throw new IOException("Часовникът не е установен.");
            } else if ((st1 & 1) == 1) {
                throw new IOException("При изпълнение на командата се е полуило препълване на някои полета от сумите.");
            } else if (((st1 >> 1) & 1) == 1) {
                throw new IOException("Изпълнението на командата не е позволено в текущия фискален режим.");
            } else if (((st1 >> 4) & 1) == 1) {
                throw new IOException("Установено е разрушаване на съдържанието на оперативната памет (RAM) след включване.");
            } else if (((st1 >> 6) & 1) == 1) {
                throw new IOException("Вграденият данъчен терминал не отговаря.");
            } else if ((st2 & 1) == 1) {
                throw new IOException("Свършила е хартията.");
            } else if ((st4 & 1) == 1) {
                throw new IOException("Има грешка при запис във фискалната памет.");
            } else if (((st4 >> 4) & 1) == 1) {
                throw new IOException("Фискалната памет е пълна.");
            } else if (((st5 >> 2) & 1) == 1) {
                throw new IOException("Последният запис във фискалната памет не е успешен.");
            } else {
                // The reply length byte covers length, sequence, command, data, separator, six
                // status bytes and 0x05, i.e. n + 11, plus the offset of 32. Example: a length
                // byte of 46 gives 46 - 32 - 11 = 3 data bytes, copied from index 4 through 6.
                int datLen = (buf[1] & 0xFF) - 32 - 11;

                if (datLen > 0 && buf.length > datLen + 5) {
                    try {
                        return Arrays.copyOfRange(buf, 4, 4 + datLen);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Status command 74 with "W" must return exactly six bytes. Bit 5 of byte 2 marks an open
     * receipt, closed with 39. Otherwise bit 3 marks an open invoice: 60 and 57 with fixed client
     * fields are tried with errors ignored, then 56 is sent, and its failure does propagate.
     */
    private void checkStatusAndCloseBon() throws Exception {
        byte[] dataStatus = sendCommand(74, "W"); //Get current status
        if (dataStatus == null || dataStatus.length != 6) {
            throw new IOException("Неопределен статус.");
        } else {
            if (((dataStatus[2] >> 5) & 1) == 1) { //If a receipt is open then close it
                sendCommand(39);
            } else if (((dataStatus[2] >> 3) & 1) == 1) { //If an invoice is open then close it
                try {
                    sendCommand(60);
                } catch (Exception ignored) {}
                String mDocInfo = String.format(Locale.US,
                        "%s\t%s\t%s\t%s\t%s\t%s\n%s",
                        "123123123", "", "", "", "", "", "");
                try {
                    sendCommand(57, mDocInfo);
                } catch (Exception ignored) {}
                sendCommand(56);
            }
        }
    }

    /**
     * Print test message on default printer device.
     *
     * @throws Exception
     */
    public void printTest(int timeoutSeconds) throws Exception {
        // Runs the sequence through ToutRunner with the given timeout; checked exceptions are
        // wrapped in RuntimeException because Runnable.run cannot throw them.
        new ToutRunner().run(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any leftover document is closed first; then the line "Тестово съобщение"
                    // (test message) is printed with 42, between 38 and 39.
                    checkStatusAndCloseBon();
                    sendCommand(38);
                    sendCommand(42, "Тестово съобщение");
                    sendCommand(39);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }, timeoutSeconds);
    }

    private void updateDeviceInfo() throws Exception {
        // Command 90's reply is decoded as Windows-1251 and split on commas. At least seven fields
        // are needed; otherwise the fields keep their earlier values.
        byte[] buf = sendCommand(90);
        String[] tmpBuf = null;
        if (buf != null) {
            tmpBuf = new String(buf, "Cp1251").split(",");
        }
        if (tmpBuf != null && tmpBuf.length > 6) {
            // The device name is fields 0 and 1 joined without a separator.
            devName = tmpBuf[0] + tmpBuf[1];
            devFwRev = tmpBuf[2];
            devSerial = tmpBuf[5];
            devMFM = tmpBuf[6];
        }
    }

    public String getDevSerial() throws Exception {
        // Always queries the device, and also refreshes devMFM as a side effect.
        updateDeviceInfo();
        return devSerial;
    }

    public String getSerialCached() throws Exception {
        // Queries only while no serial is known. Because updateDeviceInfo also fills devMFM, a
        // later getMFMCached may need no query. A reply too short to parse leaves null, so the
        // next call asks again.
        if (devSerial == null) {
            devSerial = getDevSerial();
        }
        return devSerial;
    }

    public String getMFM() throws Exception {
        updateDeviceInfo();
        return devMFM;
    }

    public String getMFMCached() throws Exception {
        // Same caching as getSerialCached; a successful query here also fills devSerial.
        if (devMFM == null) {
            devMFM = getMFM();
        }
        return devMFM;
    }

    public String getEIK() throws Exception {
        // Returns the first comma-separated field of command 99's reply, or an empty string when
        // there is no data. That empty string is not null, so getEIKCached keeps it and does not
        // ask again.
        byte[] rBuf = sendCommand(99);
        if (rBuf == null || rBuf.length == 0) {
            return "";
        }
        String[] tmpBuf = new String(rBuf, "CP1251").split(",");
        if (tmpBuf != null && tmpBuf.length > 0) {
            ownerEIK = tmpBuf[0];
        }
        return ownerEIK;
    }

    public String getEIKCached() throws Exception {
        if (ownerEIK == null) {
            ownerEIK = getEIK();
        }
        return ownerEIK;
    }

    public int getLastBonNumber() {
        return lastBonNumber;
    }

    public long getLastInvNumber() {
        return lastInvNumber;
    }

    /**
     * Print Bon on default printer.
     *
     * @param bon       Bon object
     * @param timeoutSeconds passed on to the runner
     * @param isLicence if false, a warning about unlicensed software is printed on the bon
     * @throws Exception
     */
    public void printBon(Bon bon, int timeoutSeconds, boolean isLicence) throws Exception {
        new ToutRunner().run(new Runnable() {
            @Override
            public void run() {
                // Both result numbers are cleared first, so after an interrupted or failed bon the
                // getters return 0 instead of the previous bon's numbers.
                FiscalPrinter.this.lastInvNumber = 0;
                FiscalPrinter.this.lastBonNumber = 0;
                try {
                    // Registers the operator with command 102 (fields "1", "1" and the name cut to
                    // 24 characters); a failure here is printed and the bon continues.
                    sendCommand(102, String.format(Locale.US, "%.16s,%s,%.24s", "1", "1", bon.getOpName()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Between stages, an interrupt makes the job return quietly;
                    // Thread.interrupted also clears the flag. A document already opened stays
                    // open until a later status check closes it.
                    if (Thread.interrupted()) return;

                    // Same open-document check as checkStatusAndCloseBon, inlined, with a
                    // different message when the status reply is not six bytes.
                    byte[] dataStatus = sendCommand(74, "W"); //Get current status
                    if (dataStatus == null || dataStatus.length != 6) {
                        throw new IOException("Неопределен статус на фискалното устройство.");
                    } else {
                        if (((dataStatus[2] >> 5) & 1) == 1) { //If a receipt is open then close it
                            sendCommand(39);
                        } else if (((dataStatus[2] >> 3) & 1) == 1) { //If an invoice is open then close it
                            try {
                                sendCommand(60);
                            } catch (Exception ignored) {}
                            String mDocInfo = String.format(Locale.US,
                                    "%s\t%s\t%s\t%s\t%s\t%s\n%s",
                                    "123123123", "", "", "", "", "", "");
                            try {
                                sendCommand(57, mDocInfo);
                            } catch (Exception ignored) {}
                            sendCommand(56);
                        }
                    }

                    if (Thread.interrupted()) return;

                    // Bon type selects how the document opens. Type 1 uses command 38 as printTest
                    // does. Type 2 uses 144 with the operator name and the getUnp value. Type 3
                    // uses 144 with the "I" flag, after narrowing the invoice range to invNum and
                    // invNum + 1. Any other type throws.
                    switch (bon.getBonType()) {
                        default:
                            throw new RuntimeException("Непознат тип бон. От команда #*");
                        case 1:
                            sendCommand(38);
                            break;
                        case 2:
                            sendCommand(144, String.format(Locale.US,
                                    "%s,%s",
                                    bon.getOpName(), bon.getUnp()));
                            break;
                        case 3:
                            // Example: invNum 1005 sets the range 1005 to 1006; setInvoiceRange
                            // skips the write when the device already holds that range.
                            setInvoiceRange(bon.getInvNum(), bon.getInvNum() + 1);
                            sendCommand(144, String.format(Locale.US,
                                    "%s,%s,I",
                                    bon.getOpName(), bon.getUnp()));
                            break;
                    }

                    if (Thread.interrupted()) return;

                    // Without a licence, a five-line warning framed by separators (this receipt
                    // was printed through UNLICENSED software) goes before the rows, using 42 for
                    // type 1 and 54 for the other types.
                    if (!isLicence) {
                        if (bon.getBonType() == 1) {
                            FreeText mLine = new FreeText("SEPARATOR", "-");
                            printCommentText(mLine, false);

                            mLine = new FreeText(null, "ВНИМАНИЕ!");
                            printCommentText(mLine, false);

                            mLine = new FreeText(null, "Тази бележка е разпечатана");
                            printCommentText(mLine, false);

                            mLine = new FreeText(null, "през НЕЛИЦЕНЗИРАН софтуер!");
                            printCommentText(mLine, false);

                            mLine = new FreeText("SEPARATOR", "-");
                            printCommentText(mLine, false);
                        } else {
                            FreeText mLine = new FreeText("SEPARATOR", "-");
                            printCommentText(mLine, true);

                            mLine = new FreeText(null, "ВНИМАНИЕ!");
                            printCommentText(mLine, true);

                            mLine = new FreeText(null, "Тази бележка е разпечатана");
                            printCommentText(mLine, true);

                            mLine = new FreeText(null, "през НЕЛИЦЕНЗИРАН софтуер!");
                            printCommentText(mLine, true);

                            mLine = new FreeText("SEPARATOR", "-");
                            printCommentText(mLine, true);
                        }
                    }

                    if (Thread.interrupted()) return;

                    // Rows print in order. Text rows become comments. PLU rows become formatted
                    // text on type 1 and sales (command 49) otherwise. A Discount row aborts the
                    // bon with the document still open, and rows of any other class are skipped.
                    for (Object row : bon.getRows()) {
                        if (row instanceof FreeText) {
                            FreeText mLine = (FreeText) row;
                            if (bon.getBonType() == 1) {
                                printCommentText(mLine, false);
                            } else {
                                printCommentText(mLine, true);
                            }
                        } else if (row instanceof Plu) {
                            Plu mLine = (Plu) row;
                            if (bon.getBonType() == 1) {
                                printPluAsComment(mLine);
                            } else {
                                printPlu(mLine);
                            }
                        } else if (row instanceof Discount) {
                            throw new Exception("Sorry. Not implemented yet.");
                        }
                    }

                    printPayments(bon);

                    // Closing follows the payments. The bon number is then read with command 113;
                    // a failure there leaves it at 0 without failing the bon.
                    endBon(bon);

                    try {
                        FiscalPrinter.this.lastBonNumber = getLastDocNumber();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // For invoices the number comes from the range query (command 66). A copy is
                    // then printed with 109 when requested, and a failed copy is only printed as a
                    // stack trace.
                    if (bon.getBonType() == 3) {
                        FiscalPrinter.this.lastInvNumber = getCurrentInvoiceNumber();
                    }

                    if (bon.getBonType() == 3 && bon.getCopyLastBon()) {
                        try {
                            copyLastBon();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }, timeoutSeconds);
    }

    public void copyLastBon() throws Exception {
        // Command 109 with argument "1"; printBon calls it after an invoice when getCopyLastBon is
        // set.
        sendCommand(109, "1");
    }

    private void checkPrinterStatus() {
    }
    
    /**
     * Text is cut to 46 characters by %.46s. Command 54 is used inside type 2 and 3 documents, and
     * 42 inside type 1 receipts.
     */
    private void printCommentText(FreeText commentText, boolean isInvoice) throws Exception {
        if (isInvoice) {
            sendCommand(54, String.format(Locale.US, "%.46s", commentText.getTextToPrint()));
        } else {
            sendCommand(42, String.format(Locale.US, "%.46s", commentText.getTextToPrint()));
        }
        checkPrinterStatus();
    }

    private void printPluAsComment(Plu plu) throws Exception {
        // Formats a PLU as plain text lines for type 1 bons; the amount is quantity times price
        // passed through Helper.round with 2.
        double pluSum = Helper.round(plu.getPluQty() * plu.getPluPrice(), 2);

        if (mPrinterConfig.isPrintPluCodeEnabled() && plu.getPluNum() != null && !plu.getPluNum().isEmpty()) {
            printCommentText(new FreeText(null, plu.getPluNum()), false);
        }
        // A quantity line appears only when the quantity is not 1, centred in the configured line
        // length; e.g. quantity 2.5 at price 1.2 gives "2.500 x 1.20".
        if (plu.getPluQty() != 1) {
            printCommentText(new FreeText(null, StringUtils.center(String.format(Locale.US, "%.3f x %.2f", plu.getPluQty(), plu.getPluPrice()), mPrinterConfig.getPrinterLineLen())), false);
        }
        // The name is right-padded so the amount and the getPluWatGroup value end at the line
        // edge; e.g. with line length 32 and a 7-character amount part, the name is padded to 25.
        // Longer names are cut only by the 46-character limit in printCommentText. A zero price
        // prints no amount line.
        if (plu.getPluPrice() > 0) {
            String number = String.format(Locale.US, " %.2f %s", pluSum, plu.getPluWatGroup());
            printCommentText(new FreeText(null, StringUtils.rightPad(plu.getPluName(), mPrinterConfig.getPrinterLineLen() - number.length()) + number), false);
        }
        // A negative price prints a "Връщане" (return) line carrying the negative amount instead.
        if (plu.getPluPrice() < 0) {
            double discount = pluSum;
            String number = String.format(Locale.US, " %.2f", discount);
            printCommentText(new FreeText(null, StringUtils.rightPad("Връщане", mPrinterConfig.getPrinterLineLen() - number.length()) + number), false);
        }
    }

    private void printPlu(Plu plu) throws Exception {
        // The sale payload is code, newline, name, tab and group, followed by price "*"
        // |quantity|. A negative quantity moves the sign onto the price; e.g. quantity -2 at 3.5
        // gives "-3.50*2.000".
        String pluInfo = plu.getPluNum() + "\n" +
                plu.getPluName() + "\t" +
                plu.getPluWatGroup();
        double pluPrice = plu.getPluPrice();
        if (plu.getPluQty() < 0) { pluPrice *= -1; }
        sendCommand(49, pluInfo + String.format(Locale.US, "%.2f", pluPrice) + "*" + String.format(Locale.US, "%.3f", Math.abs(plu.getPluQty())));
        checkPrinterStatus();
    }

    private void printPayments(Bon bon) throws Exception {
        byte[] mResponse;
        // Payment types 1 to 11 map to these letters by index type - 1, so type 1 sends "P"; a
        // type outside 1 to 11 throws ArrayIndexOutOfBoundsException.
        String[] mPayTypes = new String[] {"P", "N", "C", "D", "I", "J", "K", "L", "M", "Q", "R"};
        // Type 1 bons send no payments; endBon closes them with 39 directly.
        if (bon.getBonType() == 1) return;

        for (Payment pm : bon.getPayments()) {
            // The amount is course times sum, with an explicit "+" for positive values; negatives
            // carry their own "-", and zero has no sign. Example: sum 10 with course 1.95583 gives
            // "+19.56".
            mResponse = sendCommand(53, String.format(Locale.US,
                    "%s\n\t%s%s%.2f",
                    pm.getTypeName(), mPayTypes[pm.getType()-1], pm.getSum() > 0 ? "+" : "", pm.getCourse() * pm.getSum()));
            if (mResponse != null && mResponse.length > 0) {
                StringBuilder mSum = new StringBuilder();
                for (int i = 1; i < mResponse.length; i++) {
                    mSum.append((char) mResponse[i]);
                }
                Double.valueOf(mSum.toString());
            }
        }
    }

    /**
     * Reads the invoice range record with command 66 and an empty argument and returns its third
     * comma-separated field. Any failure, including a null reply, is printed and yields 0.
     */
    public long getCurrentInvoiceNumber() throws Exception {
        String[] mRep;
        long dif = 0;
        try {
            mRep = new String(sendCommand(66, ""), "CP1251").split(",");
            if (mRep.length > 2) {
                dif = Long.valueOf(mRep[2]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dif;
    }

    public void setInvoiceRange(long from, long to) throws Exception {
        String[] mRep;
        // Both ends must fit 0 to 9999999999 (ten digits), else IOException. Device errors inside
        // are printed and swallowed, so callers are not told when the range was not set.
        if (from < 0 || from > 9999999999L || to < 0 || to > 9999999999L) {
            throw new IOException("Out of Invoice Range.");
        } else {
            try {
                mRep = new String(sendCommand(66, ""), "CP1251").split(",");
                // The first two fields of the current record are compared, and an identical range
                // is not rewritten.
                if (mRep.length > 2) {
                    long mOldFrom = Long.valueOf(mRep[0]);
                    long mOldTo = Long.valueOf(mRep[1]);
                    if (mOldFrom == from && mOldTo == to) {
                        return;
                    }
                }
                sendCommand(66, String.format(Locale.US, "%d,%d", from, to));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public int getLastDocNumber() throws Exception {
        byte[] buf = sendCommand(113);
        if (buf == null) throw new Exception("Неопределен последен номер на бон.");
        // The reply text must be a plain integer; otherwise NumberFormatException propagates.
        return Integer.valueOf(new String(buf, "CP1251"));
    }

    private void endBon(Bon bon) throws Exception{
        // Type 1 closes with 39. Other types send client data with 57, fields cut to 14, 26, 26,
        // 26, 14 and 36 characters, with city and address joined by a newline, and then close with
        // 56 even if 57 failed.
        if (bon.getBonType() == 1) {
            sendCommand(39);
        } else {
            try {
                sendCommand(57, String.format(Locale.US,
                        "%.14s\t%.26s\t%.26s\t%.26s\t%.14s\t%.36s",
                        bon.getInvEIK(), bon.getOpName(), bon.getInvCompanyName(),
                        bon.getInvReceiverName(), bon.getInvZDDS(), bon.getInvCompanyCity() + "\n" + bon.getInvCompanyAddress()
                ));
            } catch (Exception e) {
                e.printStackTrace();
            }
            sendCommand(56);
        }
    }

    public void printZreport(int timeoutSeconds, final boolean isNull) throws Exception {
        new ToutRunner().run(new Runnable() {
            @Override
            public void run() {
                try {
                    checkStatusAndCloseBon();
                    // After any open document is closed, command 69 gets "0" when isNull is set
                    // and "2" otherwise.
                    sendCommand(69, isNull ? "0" : "2");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }, timeoutSeconds);
    }

    public void printFMNreport(int timeoutSeconds, final int start, final int end, final int reportType) throws Exception {
        new ToutRunner().run(new Runnable() {
            @Override
            public void run() {
                try {
                    checkStatusAndCloseBon();
                    // Sends the start and end numbers as "start,end" with command 73.
                    sendCommand(73, String.valueOf(start) + "," + String.valueOf(end));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }, timeoutSeconds);
    }

    public void printFMDreport(int timeoutSeconds, final String start, final String end, final int reportType) throws Exception {
        new ToutRunner().run(new Runnable() {
            @Override
            public void run() {
                try {
                    checkStatusAndCloseBon();
                    // start and end are passed to command 94 unchanged, so they must already be in
                    // the form the device accepts.
                    sendCommand(94, start + "," + end);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }, timeoutSeconds);
    }

    public void inOutMoney(int timeoutSeconds, final float sumToSend, final int opNum, final String opPass, final String opName) throws Exception {
        new ToutRunner().run(new Runnable() {
            @Override
            public void run() {
                try {
                    // After open documents are closed, the given operator is registered with 102
                    // (number and password cut to 2 and 8 characters, name to 24). A failure there
                    // is printed, and the cash operation still runs.
                    checkStatusAndCloseBon();
                    try {
                        sendCommand(102, String.format(Locale.US, "%.2s,%.8s,%.24s", opNum, opPass, opName));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Command 70 gets the float's Java text form; e.g. 12.5f becomes "12.5" and
                    // -5f becomes "-5.0".
                    sendCommand(70, String.valueOf(sumToSend));

                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }, timeoutSeconds);
    }

    /**
     * These getters return fixed values that do not depend on PrinterConfig; printPluAsComment
     * uses the config's line length, not these.
     */
    public int getCommentLineLen() {
        return 30;
    }

    public int getPluLineLen() {
        return 20;
    }

    public String getPrinterName() {
        return "Printer 1";
    }

    public int getPrinterNumber() {
        return 1;
    }

    /**
     * Always reports licensed; printBon takes its licence flag as a parameter instead of calling
     * this.
     */
    public boolean isLicensed() {
        return true;
    }
}
