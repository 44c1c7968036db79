/*
 * Runs a small HTTP server on its own thread that answers one connection at a time on the given
 * port. Each accepted socket is parsed into an HttpRequest and handed to the listener, and the
 * HttpResponse it returns is written with a status line, Date, Content-Length and "Connection:
 * close" headers before the socket is closed. Any failure while parsing or answering is reported
 * to the client as a 500 carrying the exception message. The constructor starts listening at once,
 * and close() stops it by closing the server socket and interrupting the thread. Both of these
 * touch mServerSocket under the lock on this server.
 */
package com.melmeno.fiscalprinter.http;

import com.melmeno.fiscalprinter.http.entity.HttpRequest;
import com.melmeno.fiscalprinter.http.entity.HttpResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class HttpServer {

    /**
     * Called on the server thread for each parsed request; sendResponse sends any status code
     * other than 200 as a 500.
     */
    public interface OnReceiveListener {
        HttpResponse OnRequestReceived(HttpRequest request);
    }

    private int mPort;
    /**
     * Created on the server thread inside the synchronized block and closed by close() under the
     * same lock, so close() either sees the socket or leaves the interrupt flag for the thread to
     * find.
     */
    private ServerSocket mServerSocket;
    private Thread mServerThread;
    private OnReceiveListener mListener;

    /**
     * HTTP server for control of fiscal printers
     *
     * @param port     server port
     * @param listener request listener
     */
    public HttpServer(int port, OnReceiveListener listener) {
        mPort = port;
        mListener = listener;
        // No separate start call exists: constructing the server starts listening.
        mServerThread = new Thread(new HttpServerRunnable());
        mServerThread.start();
    }

    /**
     * Closing the socket makes a blocked accept() throw a SocketException, which reaches the outer
     * IOException catch and ends the thread. The interrupt covers the case where the socket has
     * not been created yet.
     */
    public synchronized void close() {
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mServerThread != null) {
            mServerThread.interrupt();
        }
    }

    class HttpServerRunnable implements Runnable {

        @Override
        public void run() {
            try {
                synchronized (HttpServer.this) {
                    // close() may have come before the socket was made
                    if (Thread.currentThread().isInterrupted()) return;
                    // If the port cannot be bound, the IOException lands in the outer catch and
                    // the thread ends after printing the trace; the caller is not told.
                    mServerSocket = new ServerSocket(mPort);
                }
                while (true) {
                    // Connections are served one after another, so a slow listener delays every
                    // waiting client until this one is answered and closed.
                    Socket conn = mServerSocket.accept();
                    try {
                        // Reads on this socket give up after 2000 ms, so a client that stops
                        // sending cannot hold the loop forever.
                        conn.setSoTimeout(2000);
                        try {
                            HttpRequest request = new HttpRequest(conn.getInputStream());
                            if (mListener != null) {
                                sendResponse(conn.getOutputStream(), mListener.OnRequestReceived(request));
                            } else {
                                // With no listener every request is answered as a failure, with
                                // this message as the 500 body.
                                throw new Exception("err: 485");
                            }
                        } catch (Exception e) {
                            Helper.readAvailable(conn.getInputStream());
                            // The message may be null; sendRes500 then sends the text "null".
                            sendRes500(conn.getOutputStream(), e.getMessage());
                            e.printStackTrace();
                        } finally {
                            try {
                                conn.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The socket was already closed in the inner finally; this second close
                        // covers failures thrown before that block is reached, and closing an
                        // already closed socket has no effect.
                        if (conn != null) {
                            try {
                                conn.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Headers go through the writer and are flushed before the body bytes are written straight to
     * out, which keeps them in order. Closing the writer also closes out, which the other two
     * senders do not do.
     */
    public void sendRes200OK(OutputStream out, String msg) throws Exception {
        PrintWriter writer = new PrintWriter(out);
        byte[] content = msg.getBytes("UTF-8");
        writer.print("HTTP/1.1 200 OK\r\n");
        writer.printf("Date: %s\r\n", getServerTime());
        writer.print("Server: Melmeno HTTP\r\n");
        writer.print("Content-Type: text/plain; charset=UTF-8\r\n");
        // Counts UTF-8 bytes rather than characters: a six-letter Cyrillic word gives 12.
        writer.printf("Content-Length: %d\r\n", content.length);
        writer.print("Connection: close\r\n");
        writer.print("\r\n");
        writer.flush();
        out.write(content);
        out.flush();
        writer.close();
    }

    public void sendRes500(OutputStream out, String msg) throws Exception {
        PrintWriter writer = new PrintWriter(out);
        // String.valueOf turns a null message into the text "null" instead of throwing.
        byte[] content = String.valueOf(msg).getBytes("UTF-8");
        writer.print("HTTP/1.1 500 Internal Server Error\r\n");
        writer.printf("Date: %s\r\n", getServerTime());
        writer.print("Server: Melmeno HTTP\r\n");
        writer.print("Content-Type: text/plain; charset=UTF-8\r\n");
        writer.printf("Content-Length: %d\r\n", content.length);
        writer.print("Connection: close\r\n");
        writer.print("\r\n");
        writer.flush();
        out.write(content);
        out.flush();
    }

    public void sendResponse(OutputStream out, HttpResponse response) throws Exception {
        PrintWriter writer = new PrintWriter(out);
        byte[] content = response.getBody().getBytes("UTF-8");
        if (response.getStatusCode() != 200) {
            writer.print("HTTP/1.1 500 Internal Server Error\r\n");
        } else {
            writer.print("HTTP/1.1 200 OK\r\n");
        }
        writer.printf("Date: %s\r\n", getServerTime());
        writer.print("Server: Melmeno HTTP\r\n");
        writer.print("Content-Type: text/plain; charset=Utf-8\r\n");
        writer.printf("Content-Length: %d\r\n", content.length);
        writer.print("Connection: close\r\n");
        writer.print("\r\n");
        writer.flush();
        out.write(content);
        out.flush();
    }

    /**
     * Formats the current time in the HTTP date style, in GMT and with US names so day and month
     * names stay in English whatever the device locale is.
     */
    private String getServerTime() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(calendar.getTime());
    }
}
