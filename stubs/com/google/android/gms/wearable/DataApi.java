// Stand-in for Play Services' DataApi (play-services-wearable), which no registry serves: see
// Wearable. Data items are kept by URI; while a node is connected, a put item reaches the data
// listeners of the other clients and the running WearableListenerServices. Assets are read back
// from the bytes they were made of.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;

public class DataApi {
    DataApi() {
    }

    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    public interface DataItemResult extends com.google.android.gms.common.api.Result {
        DataItem getDataItem();
    }

    public interface GetFdForAssetResult extends com.google.android.gms.common.api.Result {
        InputStream getInputStream();
    }

    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        final DataItem item = new DataItem(request.getUri(), request.getDataMap());
        final Status status = client.isConnected() ? Status.RESULT_SUCCESS : new Status(CommonStatusCodes.API_NOT_CONNECTED);
        if (status.isSuccess()) {
            boolean nodeConnected;
            synchronized (Wearable.lock) {
                Wearable.dataItems.put(item.getUri().toString(), item);
                nodeConnected = !Wearable.nodes.isEmpty();
            }
            if (nodeConnected) {
                for (final Object listener : Wearable.receivers(client, DataListener.class)) {
                    Wearable.post(new Runnable() {
                        @Override
                        public void run() {
                            ((DataListener) listener).onDataChanged(new DataEventBuffer(
                                    Collections.singletonList(new DataEvent(DataEvent.TYPE_CHANGED, item))));
                        }
                    });
                }
            }
        }
        return PendingResults.immediatePendingResult((DataItemResult) new DataItemResult() {
            @Override
            public DataItem getDataItem() {
                return status.isSuccess() ? item : null;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, final Asset asset) {
        final Status status = asset.getData() == null ? new Status(CommonStatusCodes.ERROR) : Status.RESULT_SUCCESS;
        return PendingResults.immediatePendingResult((GetFdForAssetResult) new GetFdForAssetResult() {
            @Override
            public InputStream getInputStream() {
                return status.isSuccess() ? new ByteArrayInputStream(asset.getData()) : null;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    public PendingResult<Status> addListener(GoogleApiClient client, DataListener listener) {
        Wearable.addListener(client, listener);
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> removeListener(GoogleApiClient client, DataListener listener) {
        Wearable.removeListener(client, listener);
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }
}
