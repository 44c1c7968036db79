/*
 * Runs a task on a new thread and waits up to a number of seconds for it. An exception the task
 * throws is rethrown wrapped, and a task still running when the time runs out is interrupted and
 * reported as a TimeoutException.
 */
package com.melmeno.fiscalprinter.http;

import java.util.concurrent.TimeoutException;

public class ToutRunner {
    /**
     * Written by the worker thread's handler and read by the caller after join returns.
     */
    private Throwable uncaughtException = null;
    public void run(Runnable r, int timeoutSeconds)
            throws Exception {

        Thread t = new Thread(r);
        t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                uncaughtException = ex;
            }
        });
        t.start();
        // Multiplied as int before widening: 180 gives 180000 ms. A value of 0 makes join wait
        // with no limit.
        long timeoutMillis = timeoutSeconds * 1000;
        try {
            t.join(timeoutMillis);
        } catch (InterruptedException e) {
            //left blank
        }
        if (uncaughtException != null) {
            throw new Exception(uncaughtException);
        } else {
            if (t.isAlive()) {
                // Interrupting only asks the task to stop; it keeps running unless it checks the
                // flag or is blocked in an interruptible call.
                t.interrupt();
                throw new TimeoutException("Operation Timed Out");
            }
        }
    }
}
