/*
 * Checks WebService over real sockets: its foreground notification, the default answer, /status
 * and /info, each /command name with the commands it sends, and the error answers. It also checks
 * a body sent in slow pieces with a percent-encoded query. ServiceTestBase supplies the running
 * service and the printer's received list.
 */
package com.melmeno.fiscalprinter.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest extends ServiceTestBase {

    @Test
    public void runsInTheForegroundWithANotificationIcon() {
        // The service must be in the foreground, and its notification must carry a small icon.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification().getSmallIcon());
    }

    @Test
    public void anyOtherPathAnswersNameAndVersion() throws Exception {
        // Any path that is not handled gives the name and version as the body.
        assertTrue(TestHost.http("/", "").endsWith("\r\n\r\nMELMENO Http PrintServer v6.0.0.0"));
    }

    @Test
    public void statusAndInfoAnswerFromThePrinter() throws Exception {
        // This ID must come back as PcName in the /info answer.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "dev-42");
        String serial = "PrnSerial=" + printer.getSerial();
        String fm = "PrnMFM=" + printer.getFiscalMemory();

        assertAnswers(TestHost.http("/status", ""), "ErrCode=0", serial, fm, "PrnOnline=1");
        assertAnswers(TestHost.http("/info", ""), serial, fm, "OwnrEIK=" + printer.getEIK(), "PcName=dev-42");
        // /status must send only "90" and /info only "99", in that order.
        assertEquals(Arrays.asList("90", "99"), received);
    }

    @Test
    public void commandsDriveThePrinter() throws Exception {
        // Each case holds the command name, the body and the expected commands. For example
        // "12,50" with a comma is sent as "70 12.5", and the dates 01.12.2026 and 16.12.2026 go
        // out as 011226 and 161226.
        String[][] cases = {
                {"copybon", "", "109 1"},
                {"suminout", "1;Б;0;12,50", "74 W|102 1,1,Б|70 12.5"},
                {"zreport", "", "74 W|69 0"},
                {"xreport", "", "74 W|69 2"},
                {"fmreportn", "5;9;0", "74 W|73 5,9"},
                {"fmreportd", "01.12.2026;16.12.2026;0", "74 W|94 011226,161226"},
        };
        for (String[] c : cases) {
            received.clear();
            assertAnswers(TestHost.http("/command?name=" + c[0], c[1]), "ErrCode=0",
                    "PrnSerial=" + printer.getSerial(), "PrnMFM=" + printer.getFiscalMemory());
            // Every answer carries the serial and fiscal memory lines; the first "90" is removed
            // before comparing.
            received.remove("90");
            assertEquals(c[2], String.join("|", received));
        }
    }

    @Test
    public void timeoutIsPassedOnToTheRunner() throws Exception {
        // The timeout parameter reaches code that rejects -1, and that message comes back in the
        // 500 answer.
        assertFails(TestHost.http("/command?name=zreport&timeout=-1", ""), "timeout value is negative");
    }

    @Test
    public void errorsAnswer500WithTheMessage() throws Exception {
        // The cases cover a missing name, an empty name and too few body fields: suminout needs
        // four and fmreportn three. A date without a year is also refused.
        assertFails(TestHost.http("/command", ""), "Липсва параметър \"name\"");
        assertFails(TestHost.http("/command?name=", ""), "Липсва команда.");
        assertFails(TestHost.http("/command?name=suminout", "1;Б;0"), "Липсват параметри в бодито към командата.");
        assertFails(TestHost.http("/command?name=fmreportn", "5;9"), "Липсват параметри в бодито към командата.");
        assertFails(TestHost.http("/command?name=fmreportd", "1.12;16.12.2026;0"),
                "Грешен формат на дата. Очакван формат DD.MM.YYYY");
        // Clearing the MAC leaves no printer to reach, so /status must fail.
        AppSettings.setPrinterMac(RuntimeEnvironment.getApplication(), "");
        assertFails(TestHost.http("/status", ""), "Няма връзка с касовия апарат. Моля, рестартирайте го.");
    }

    @Test
    public void requestBodyInPiecesAndCyrillicQueryAreReadWhole() throws Exception {
        // 100 text rows make the body longer than 4000 bytes, as checked below.
        StringBuilder bon = new StringBuilder("#*;1;Оператор;UNP\n");
        for (int i = 0; i < 100; i++) {
            bon.append("T;Ред ").append(i).append(" с малко текст за дължина\n");
        }
        byte[] body = bon.toString().getBytes(StandardCharsets.UTF_8);
        int port = AppSettings.getServerPort(RuntimeEnvironment.getApplication());
        String response;
        TestHost.http("/", ""); // waits until the server listens
        try (Socket socket = new Socket("127.0.0.1", port)) {
            OutputStream out = socket.getOutputStream();
            out.write(("POST /print?name=%D0%A2%D0%B5%D1%81%D1%82 HTTP/1.1\r\nContent-Length: " + body.length
                    + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            // Sends 1000 bytes at a time, 100 ms apart, so the server gets the body in pieces and
            // must keep reading up to Content-Length.
            for (int i = 0; i < body.length; i += 1000) {
                out.write(body, i, Math.min(1000, body.length - i));
                out.flush();
                Thread.sleep(100);
            }
            response = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(body.length > 4000);
        // The percent-encoded name must come back decoded in the Name line.
        assertAnswers(response, "Name=Тест");
        // The last row only arrives if the whole body was read.
        assertTrue(received.contains("42 Ред 99 с малко текст за дължина"));
    }
}
