// Stand-in for Play Services' MessageApi (play-services-wearable), which no registry serves: see
// Wearable. A message to a connected node goes to the message listeners of the other clients and
// to the running WearableListenerServices.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

public class MessageApi {
    /** The status of a message to a node that is not connected. */
    public static final int TARGET_NODE_NOT_CONNECTED = 4000;

    private static int nextRequestId = 1;

    MessageApi() {
    }

    public interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    public interface SendMessageResult extends com.google.android.gms.common.api.Result {
        int getRequestId();
    }

    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        final Status status;
        final int requestId;
        synchronized (Wearable.lock) {
            requestId = nextRequestId++;
            status = !client.isConnected() ? new Status(CommonStatusCodes.API_NOT_CONNECTED)
                    : !Wearable.nodes.containsKey(nodeId) ? new Status(TARGET_NODE_NOT_CONNECTED)
                    : Status.RESULT_SUCCESS;
        }
        if (status.isSuccess()) {
            final MessageEvent event = new MessageEvent(requestId, path, data);
            for (final Object listener : Wearable.receivers(client, MessageListener.class)) {
                Wearable.post(new Runnable() {
                    @Override
                    public void run() {
                        ((MessageListener) listener).onMessageReceived(event);
                    }
                });
            }
        }
        return PendingResults.immediatePendingResult((SendMessageResult) new SendMessageResult() {
            @Override
            public int getRequestId() {
                return requestId;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    public PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener) {
        Wearable.addListener(client, listener);
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> removeListener(GoogleApiClient client, MessageListener listener) {
        Wearable.removeListener(client, listener);
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }
}
