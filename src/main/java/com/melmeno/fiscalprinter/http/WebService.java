/*
 * Foreground Android service that hosts the app's single HttpServer and maps URL paths to
 * CmdController actions. Every onStartCommand closes any earlier server and starts a new one on
 * the port saved in AppSettings, and onDestroy closes it. /status and /info return printer data,
 * /print sends the request body with an optional "name" parameter, and /command picks an action
 * from its "name" parameter. Any other path returns the app name and version. Errors are turned
 * into a 500 response whose body holds the message followed by the stack trace.
 */
package com.melmeno.fiscalprinter.http;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.melmeno.fiscalprinter.http.entity.HttpRequest;
import com.melmeno.fiscalprinter.http.entity.HttpResponse;

import java.io.PrintWriter;
import java.io.StringWriter;

public class WebService extends Service {

    /**
     * Notification id passed to startForeground.
     */
    private static final int SERVICE_ID = 111222333;
    private static final String TAG = "WebService";
    private static final String CHANNEL_ID = "channel_http_driver";
    /**
     * Static so that one server is shared across service instances; each new start closes the old
     * one before replacing it.
     */
    private static HttpServer mHttpServer = null;

    private NotificationManager mNotificationManager;

    public WebService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
        mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A blank Notification serves before Android O; from O onward the notification must belong
        // to a channel, so one is created first.
        Notification notification = new Notification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.app_name);
            NotificationChannel chan = new NotificationChannel(CHANNEL_ID,
                    channelName,
                    NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(chan);

            Notification.Builder notificationBuilder =
                    new Notification.Builder(getApplicationContext(), CHANNEL_ID);
            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_data_bluetooth);
            notificationBuilder.setContentTitle("Title");
            notificationBuilder.setContentText("Text");

            notification = notificationBuilder.build();
        }
        // onCreate runs once per service instance, so the service goes to the foreground before
        // its first onStartCommand.
        startForeground(SERVICE_ID, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()");
        // Each start request restarts the server, so a port changed in MainActivity takes effect
        // when start is pressed again.
        if (mHttpServer != null) {
            mHttpServer.close();
        }
        mHttpServer = new HttpServer(AppSettings.getServerPort(getApplicationContext()),
                new HttpServer.OnReceiveListener() {
                    @Override
                    public HttpResponse OnRequestReceived(HttpRequest request) {
                        HttpResponse response = new HttpResponse();
                        try {
                            response.setStatusCode(200);
                            String requestUrl = request.getRequestUrl();
                            // Defaults to 180 and is passed to every printing action. A value that
                            // is not a number, such as timeout=abc, is logged and the default is
                            // kept.
                            int timeout = 180;
                            if (request.getRequestParams().containsKey("timeout")) {
                                try {
                                    timeout = Integer.valueOf(request.getRequestParams().get("timeout"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (requestUrl.equals("/status")) {
                                response.setBody(
                                        CmdController.processStatus(getApplicationContext()));
                            } else if (requestUrl.equals("/info")) {
                                response.setBody(
                                        CmdController.processInfo(getApplicationContext()));
                            } else if (requestUrl.equals("/print")) {
                                // A missing "name" parameter sends an empty string to processPrint
                                // instead of failing.
                                String openBonStr = (request.getRequestParams().containsKey("name"))
                                        ? request.getRequestParams().get("name") : "";
                                response.setBody(CmdController.processPrint(getApplicationContext(),
                                        openBonStr,
                                        request.getBody(),
                                        timeout));

                            } else if (requestUrl.equals("/command")) {
                                // A missing or empty name raises an exception, which the catch
                                // below turns into a 500 carrying that message.
                                if (!request.getRequestParams().containsKey("name")) {
                                    throw new Exception("Липсва параметър \"name\"");
                                }
                                String action = request.getRequestParams().get("name");
                                if (action == null || action.isEmpty()) {
                                    throw new Exception("Липсва команда.");
                                }

                                if (action.equals("copybon")) {
                                    response.setBody(CmdController.processCopyLastBon(getApplicationContext(),
                                            timeout));
                                } else if (action.equals("suminout")) {
                                    response.setBody(CmdController.processSumInOut(getApplicationContext(),
                                            request.getBody(), timeout));

                                } else if (action.equals("zreport")) {
                                    response.setBody(CmdController.processZreport(getApplicationContext(),
                                            timeout));
                                } else if (action.equals("xreport")) {
                                    response.setBody(CmdController.processXreport(getApplicationContext(),
                                            timeout));

                                } else if (action.equals("fmreportn")) {
                                    response.setBody(CmdController.processFMNreport(
                                            getApplicationContext(), request.getBody(), timeout));

                                } else if (action.equals("fmreportd")) {
                                    response.setBody(CmdController.processFMDreport(getApplicationContext(),
                                            request.getBody(), timeout));
                                } else {
                                    throw new Exception("Непозната команда.");
                                }

                            } else {
                                // Any other path, including "/", answers 200 with the app name and
                                // version.
                                response.setBody(AppSettings.getAppName() + " v" + AppSettings.getAppVer());
                            }
                        } catch (Exception e) {
                            // The body holds the message, a CRLF and the full stack trace;
                            // HttpServer sends this 500 code as "500 Internal Server Error".
                            StringWriter stringWriter = new StringWriter();
                            e.printStackTrace(new PrintWriter(stringWriter));
                            response.setStatusCode(500);
                            response.setBody(e.getMessage() + "\r\n" + stringWriter.toString());
                            e.printStackTrace();
                        }
                        return response;
                    }
                });
        // START_STICKY makes the system recreate the service after killing it and call
        // onStartCommand again, which starts a new server.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // The static field still refers to the closed server afterwards, and the next
        // onStartCommand closes it again before replacing it.
        if (mHttpServer != null) {
            mHttpServer.close();
        }
        super.onDestroy();
    }
}
