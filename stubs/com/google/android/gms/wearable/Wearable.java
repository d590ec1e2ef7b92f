// Stand-in for Play Services' Wearable (play-services-wearable), which no registry serves: there is
// no watch. Messages and data items travel inside this one process, from the client that sends
// them to the listeners added through every other connected client and to the running
// WearableListenerServices, on the main thread. No node is connected until setNodeConnected is
// called (the hook a test uses to plug a watch in or out).
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Wearable {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Wearable.API",
            new Api.AbstractClientBuilder<WearableClient, Api.ApiOptions.NoOptions>() {
                @Override
                public WearableClient buildClient(Context context, Looper looper, ClientSettings settings,
                                                  Api.ApiOptions.NoOptions options,
                                                  GoogleApiClient.ConnectionCallbacks callbacks,
                                                  GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new WearableClient(looper, callbacks);
                }
            }, new Api.ClientKey<WearableClient>());

    public static final DataApi DataApi = new DataApi();
    public static final MessageApi MessageApi = new MessageApi();
    public static final NodeApi NodeApi = new NodeApi();

    static final Object lock = new Object();
    static final Map<String, Node> nodes = new LinkedHashMap<>();
    /** Each registration: {owner (a GoogleApiClient, or a service), listener}. */
    static final List<Object[]> listeners = new ArrayList<>();
    static final Map<String, DataItem> dataItems = new LinkedHashMap<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Wearable() {
    }

    /**
     * Plugs a node in or out; node listeners hear of it.
     */
    public static void setNodeConnected(String nodeId, boolean connected) {
        final Node node;
        synchronized (lock) {
            node = connected ? new Node(nodeId) : nodes.get(nodeId);
            if (node == null || connected == nodes.containsKey(nodeId)) {
                return;
            }
            if (connected) {
                nodes.put(nodeId, node);
            } else {
                nodes.remove(nodeId);
            }
        }
        for (final Object listener : receivers(null, NodeApi.NodeListener.class)) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (connected) {
                        ((NodeApi.NodeListener) listener).onPeerConnected(node);
                    } else {
                        ((NodeApi.NodeListener) listener).onPeerDisconnected(node);
                    }
                }
            });
        }
    }

    static void addListener(Object owner, Object listener) {
        synchronized (lock) {
            listeners.add(new Object[]{owner, listener});
        }
    }

    static void removeListener(Object owner, Object listener) {
        synchronized (lock) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                if (listeners.get(i)[0] == owner && listeners.get(i)[1] == listener) {
                    listeners.remove(i);
                }
            }
        }
    }

    /**
     * The listeners of the given type that hear what sender sends: those of the other connected
     * clients and the services.
     */
    static List<Object> receivers(GoogleApiClient sender, Class<?> type) {
        List<Object> result = new ArrayList<>();
        synchronized (lock) {
            for (Object[] entry : listeners) {
                boolean live = entry[0] instanceof GoogleApiClient ? ((GoogleApiClient) entry[0]).isConnected() : entry[0] != null;
                if (entry[0] != sender && live && type.isInstance(entry[1]) && !result.contains(entry[1])) {
                    result.add(entry[1]);
                }
            }
        }
        return result;
    }

    static void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * The client GoogleApiClient connects for this API; it connects at once, there being nothing
     * to bind to.
     */
    static final class WearableClient implements Api.Client {
        private final Handler handler;
        private final GoogleApiClient.ConnectionCallbacks connectionCallbacks;
        private volatile boolean connected;

        WearableClient(Looper looper, GoogleApiClient.ConnectionCallbacks connectionCallbacks) {
            handler = new Handler(looper);
            this.connectionCallbacks = connectionCallbacks;
        }

        @Override
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            connected = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
                    connectionCallbacks.onConnected(null);
                }
            });
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return false;
        }

        @Override
        public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
        }

        @Override
        public boolean requiresSignIn() {
            return false;
        }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
        }

        @Override
        public boolean requiresAccount() {
            return false;
        }

        @Override
        public boolean requiresGooglePlayServices() {
            return false;
        }

        @Override
        public boolean providesSignIn() {
            return false;
        }

        @Override
        public Intent getSignInIntent() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public IBinder getServiceBrokerBinder() {
            return null;
        }

        @Override
        public Feature[] getRequiredFeatures() {
            return new Feature[0];
        }

        @Override
        public String getEndpointPackageName() {
            return null;
        }

        @Override
        public int getMinApkVersion() {
            return 0;
        }

        @Override
        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }
    }
}
