// Stand-in for the Merlin network library (com.novoda.merlin): watches Android's ConnectivityManager.
package com.novoda.merlin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * bind() registers a receiver for ConnectivityManager.CONNECTIVITY_ACTION
 * ("android.net.conn.CONNECTIVITY_CHANGE"); unbind() unregisters it. Each broadcast received
 * while bound calls onConnect() of every registered Connectable when the active network is
 * connected. The sticky copy delivered at registration is skipped, so bind() itself does not
 * call onConnect(). Needs the ACCESS_NETWORK_STATE permission.
 *
 * A Robolectric test triggers onConnect like this, after the screen's onResume has bound:
 *   ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
 *   shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
 *           ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
 *   context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
 *   shadowOf(Looper.getMainLooper()).idle();
 */
public class Merlin {
    private final Context context;
    private final boolean connectableCallbacks;
    private final List<Connectable> connectables = new ArrayList<>();
    private BroadcastReceiver receiver;

    private Merlin(Context context, boolean connectableCallbacks) {
        this.context = context;
        this.connectableCallbacks = connectableCallbacks;
    }

    public void registerConnectable(Connectable connectable) {
        connectables.add(connectable);
    }

    public void bind() {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isInitialStickyBroadcast()) {
                    return;
                }
                if (connectableCallbacks && isConnected()) {
                    for (Connectable connectable : new ArrayList<>(connectables)) {
                        connectable.onConnect();
                    }
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unbind() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static class Builder {
        private boolean connectableCallbacks;

        public Builder withConnectableCallbacks() {
            connectableCallbacks = true;
            return this;
        }

        /**
         * Connectables registered on a Merlin built without withConnectableCallbacks() are never
         * called.
         */
        public Merlin build(Context context) {
            return new Merlin(context, connectableCallbacks);
        }
    }
}
