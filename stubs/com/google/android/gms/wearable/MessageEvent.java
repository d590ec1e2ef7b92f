// Stand-in for Play Services' MessageEvent (play-services-wearable), which no registry serves: a
// received message.
package com.google.android.gms.wearable;

public class MessageEvent {
    private final int requestId;
    private final String path;
    private final byte[] data;

    MessageEvent(int requestId, String path, byte[] data) {
        this.requestId = requestId;
        this.path = path;
        this.data = data;
    }

    public int getRequestId() {
        return requestId;
    }

    public String getPath() {
        return path;
    }

    public byte[] getData() {
        return data;
    }
}
