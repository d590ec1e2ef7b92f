// Stand-in for Play Services' NodeApi (play-services-wearable), which no registry serves: see
// Wearable. The connected nodes are those plugged in through Wearable.setNodeConnected.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public class NodeApi {
    NodeApi() {
    }

    public interface NodeListener {
        void onPeerConnected(Node peer);

        void onPeerDisconnected(Node peer);
    }

    public interface GetConnectedNodesResult extends com.google.android.gms.common.api.Result {
        List<Node> getNodes();
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        final List<Node> nodes;
        synchronized (Wearable.lock) {
            nodes = new ArrayList<>(Wearable.nodes.values());
        }
        return PendingResults.immediatePendingResult((GetConnectedNodesResult) new GetConnectedNodesResult() {
            @Override
            public List<Node> getNodes() {
                return nodes;
            }

            @Override
            public Status getStatus() {
                return Status.RESULT_SUCCESS;
            }
        });
    }

    public PendingResult<Status> addListener(GoogleApiClient client, NodeListener listener) {
        Wearable.addListener(client, listener);
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> removeListener(GoogleApiClient client, NodeListener listener) {
        Wearable.removeListener(client, listener);
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }
}
