// Stand-in for Play Services' Asset (play-services-wearable), which no registry serves: a blob sent
// with a data item, kept as its bytes.
package com.google.android.gms.wearable;

public class Asset {
    private final byte[] data;

    private Asset(byte[] data) {
        this.data = data;
    }

    public static Asset createFromBytes(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("Asset data cannot be null");
        }
        return new Asset(data);
    }

    public byte[] getData() {
        return data;
    }
}
