// Stand-in for Play Services' Node (play-services-wearable), which no registry serves: a connected
// device, by id.
package com.google.android.gms.wearable;

public class Node {
    private final String id;

    Node(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
