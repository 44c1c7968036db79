package com.melmeno.fiscalprinter.http.entity;

import com.melmeno.fiscalprinter.http.Helper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest {

    private String mRequestUrl;
    private Map<String, String> mRequestParams = new HashMap<>();
    private String mBody = "";

    /**
     * Reads one HTTP/1.1 request: the request line, the headers and a body of Content-Length
     * bytes.
     *
     * @param inputStream socket input stream
     * @throws Exception if the request can not be read
     */
    public HttpRequest(InputStream inputStream) throws Exception {
        String[] requestLine = Helper.readLine(inputStream, "UTF-8").split(" ");
        String[] urlParts = requestLine[1].split("\\?", 2);
        mRequestUrl = urlParts[0];
        if (urlParts.length > 1) {
            for (String param : urlParts[1].split("&")) {
                String[] pair = param.split("=", 2);
                mRequestParams.put(URLDecoder.decode(pair[0], "UTF-8"),
                        pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
            }
        }

        int contentLength = 0;
        String header;
        while (!(header = Helper.readLine(inputStream, "UTF-8")).isEmpty()) {
            String[] headerParts = header.split(":", 2);
            if (headerParts.length > 1 && headerParts[0].trim().equalsIgnoreCase("Content-Length")) {
                contentLength = Integer.valueOf(headerParts[1].trim());
            }
        }

        // The body may arrive in pieces, so read until all of it has come.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (body.size() < contentLength) {
            int read = inputStream.read(buf, 0, Math.min(buf.length, contentLength - body.size()));
            if (read == -1) {
                break;
            }
            body.write(buf, 0, read);
        }
        mBody = new String(body.toByteArray(), "UTF-8");
    }

    public String getRequestUrl() {
        return mRequestUrl;
    }

    public Map<String, String> getRequestParams() {
        return mRequestParams;
    }

    public String getBody() {
        return mBody;
    }
}
