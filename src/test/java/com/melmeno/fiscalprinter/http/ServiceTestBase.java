/*
 * Runs every service test against a running WebService and a freshly paired printer saved as the
 * chosen one; the service is destroyed after each test. The two assert helpers check the raw HTTP
 * text.
 */
package com.melmeno.fiscalprinter.http;

import static org.junit.Assert.assertTrue;

import com.melmeno.fiscalprinter.http.stubs.StandInPrinter;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

/** WebService running on a free port with a fresh stand-in printer chosen. */
abstract class ServiceTestBase {

    StandInPrinter printer;
    List<String> received;
    ServiceController<WebService> service;

    @Before
    public void startService() throws Exception {
        // The printer is chosen before the service starts, so the service finds its MAC.
        printer = TestHost.choosePrinter();
        received = printer.getReceived();
        service = TestHost.startService();
    }

    @After
    public void stopService() {
        service.destroy();
    }

    static void assertAnswers(String response, String... lines) {
        // Answer lines are split by CRLF, so each expected line must have a CRLF on both sides; a
        // final line without a trailing CRLF would not match.
        assertTrue(response, response.startsWith("HTTP/1.1 200 OK\r\n"));
        for (String line : lines) {
            assertTrue(response, response.contains("\r\n" + line + "\r\n"));
        }
    }

    static void assertFails(String response, String message) {
        assertTrue(response, response.startsWith("HTTP/1.1 500 Internal Server Error\r\n"));
        assertTrue(response, response.contains(message));
    }
}
