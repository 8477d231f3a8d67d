// Stand-in for Android Upload Service's ServerResponse (net.gotev); only version 3.3 is served, whose API differs from the one the app calls.
package net.gotev.uploadservice;

import java.nio.charset.Charset;

/**
 * The server's answer to an upload: its HTTP status code and body.
 */
public final class ServerResponse {

    private final int httpCode;
    private final byte[] body;

    ServerResponse(int httpCode, byte[] body) {
        this.httpCode = httpCode;
        this.body = body;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public byte[] getBody() {
        return body;
    }

    public String getBodyAsString() {
        return new String(body, Charset.forName("UTF-8"));
    }
}
