/*
 * Drives MainActivity under Robolectric as a user would. The tests click its buttons, type in its
 * fields and reopen it, then check the saved AppSettings, the started or stopped WebService, the
 * toasts and the commands the StandInPrinter received.
 */
package com.melmeno.fiscalprinter.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.melmeno.fiscalprinter.http.stubs.StandInPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Shared with TestHost and AppSettings, so settings saved by one launch are read back by the
     * next launch within a test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsViewsFilled() {
        // This value must come back in tvDevId.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-42");
        // With one paired printer and nothing saved, opening the activity must show it first and
        // save its MAC as the chosen printer.
        String mac = TestHost.pairPrinters(1)[0];

        MainActivity activity = TestHost.launch();

        assertEquals(Helper.getIPAddress(true), text(activity, R.id.tvIP));
        assertEquals("dev-42", text(activity, R.id.tvDevId));
        // With no saved settings, the port shows 8080 and the copy box starts checked.
        assertEquals("8080", text(activity, R.id.etPort));
        assertTrue(((CheckBox) activity.findViewById(R.id.cbCopyLast)).isChecked());
        Spinner spinner = activity.findViewById(R.id.spBtDevices);
        // Builds the first spinner row to read its name and MAC; TestHost names devices "Printer "
        // plus their index.
        View item = spinner.getAdapter().getView(0, null, spinner);
        assertEquals("Printer 0", ((TextView) item.findViewById(R.id.tvDeviceName)).getText());
        assertEquals(mac, ((TextView) item.findViewById(R.id.tvDeviceMac)).getText());
        assertEquals(mac, AppSettings.getPrinterMac(app));
    }

    @Test
    public void typingInThePortFieldSavesThePortWithinRange() {
        MainActivity activity = TestHost.launch();
        EditText port = activity.findViewById(R.id.etPort);
        // Each row holds the typed text, the port that must be saved and the text left in the
        // field. For example "70000" saves 65535 and the field is rewritten to it, "0" becomes 1,
        // and an empty field saves 8080 but stays empty.
        for (String[] typed : new String[][] {
                {"9100", "9100", "9100"}, {"70000", "65535", "65535"}, {"0", "1", "1"}, {"", "8080", ""}}) {
            port.setText(typed[0]);
            assertEquals(Integer.parseInt(typed[1]), AppSettings.getServerPort(app));
            assertEquals(typed[2], port.getText().toString());
        }
    }

    @Test
    public void startAndStopRunTheServiceAndSetAutoStart() {
        MainActivity activity = TestHost.launch();
        // Nothing may start before a button is clicked.
        assertNull(shadowOf(app).getNextStartedService());

        activity.findViewById(R.id.btnServiceStart).performClick();
        assertEquals(WebService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(AppSettings.shouldStartService(app));

        activity.findViewById(R.id.btnServiceStop).performClick();
        assertEquals(WebService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(AppSettings.shouldStartService(app));
    }

    @Test
    public void autoStartOnOpeningAndOnBootOnlyWhenSet() {
        // The boot broadcast is only delivered when the main looper is idled; with the auto-start
        // flag unset, it starts nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // Once the flag is set, both the boot broadcast and opening the activity start WebService.
        AppSettings.setShouldStartService(app, true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WebService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        TestHost.launch();
        assertEquals(WebService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void chosenPrinterIsSavedAndSelectedAgain() {
        String[] macs = TestHost.pairPrinters(2);
        Spinner spinner = TestHost.launch().findViewById(R.id.spBtDevices);
        // Picks whichever row is not selected, so the selection always changes. Idling then lets
        // the listener save it; because HashSet order is not fixed, only membership of the MAC is
        // checked.
        int other = spinner.getSelectedItemPosition() == 0 ? 1 : 0;
        spinner.setSelection(other);
        shadowOf(Looper.getMainLooper()).idle();
        String chosen = AppSettings.getPrinterMac(app);
        assertTrue(Arrays.asList(macs).contains(chosen));

        // A fresh activity must select the saved row again and leave the setting unchanged.
        Spinner reopened = TestHost.launch().findViewById(R.id.spBtDevices);
        assertEquals(other, reopened.getSelectedItemPosition());
        assertEquals(chosen, AppSettings.getPrinterMac(app));
    }

    @Test
    public void printButtonsDriveThePrinter() throws Exception {
        // The printer is chosen before launch so that the activity reads its MAC. received is the
        // printer's own list, which the test clears and keeps reading.
        StandInPrinter printer = TestHost.choosePrinter();
        MainActivity activity = TestHost.launch();
        List<String> received = printer.getReceived();

        activity.findViewById(R.id.btnTest).performClick();
        // The commands arrive later, so the test polls until "39", the last expected one, has
        // come.
        TestHost.waitFor(() -> received.contains("39"));
        assertEquals(Arrays.asList("74 W", "38", "42 Тестово съобщение", "39"), received);

        received.clear();
        // Waiting between the two clicks keeps their commands in a fixed order; each click sends
        // "74 W" first.
        activity.findViewById(R.id.btnZnoReset).performClick();
        TestHost.waitFor(() -> received.contains("69 2"));
        activity.findViewById(R.id.btnZReset).performClick();
        TestHost.waitFor(() -> received.contains("69 0"));
        assertEquals(Arrays.asList("74 W", "69 2", "74 W", "69 0"), received);
    }

    @Test
    public void noPrinterChosenShowsTheConnectionError() throws Exception {
        // No printer is saved here, so the test button must end in the connection error toast.
        MainActivity activity = TestHost.launch();
        activity.findViewById(R.id.btnTest).performClick();
        TestHost.waitFor(() -> "Няма връзка с касовия апарат. Моля, рестартирайте го."
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void wrongLicenceKeyIsSavedAndRefused() {
        MainActivity activity = TestHost.launch();
        ((EditText) activity.findViewById(R.id.etKey)).setText("AAAAAAAAAAAAAAAAAAAAAA==");
        activity.findViewById(R.id.btnKeyApply).performClick();
        assertEquals("Грешен ключ!.", ShadowToast.getTextOfLatestToast());
        assertEquals("AAAAAAAAAAAAAAAAAAAAAA==", AppSettings.getAppLicense(app));
    }

    @Test
    public void copyCheckboxSavesItsSetting() {
        ((CheckBox) TestHost.launch().findViewById(R.id.cbCopyLast)).performClick();
        assertFalse(AppSettings.getPrintCopy(app));
        assertFalse(((CheckBox) TestHost.launch().findViewById(R.id.cbCopyLast)).isChecked());
    }
}
