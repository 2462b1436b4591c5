/*
 * Forwards lifecycle events to a MapActivity: ON_STOP calls onAppBackgrounded and ON_START calls
 * onAppForegrounded, each only when no logger is given or the logger approves the call; all other
 * events are ignored.
 */
package com.elririo.voice.map;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class MapActivity_LifecycleAdapter implements GeneratedAdapter {
    final MapActivity mReceiver;

    MapActivity_LifecycleAdapter(MapActivity receiver) {
        mReceiver = receiver;
    }

    @Override
    public void callMethods(
        LifecycleOwner owner,
        Lifecycle.Event event,
        boolean onAny,
        MethodCallsLogger logger
    ) {
        // Without a logger, every matching event reaches the receiver.
        boolean hasLogger = logger != null;

        // Neither handler listens to every event, so the onAny pass does nothing.
        if (onAny) {
            return;
        }

        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onAppBackgrounded", 1)) {
                mReceiver.onAppBackgrounded();
            }
            return;
        }

        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onAppForegrounded", 1)) {
                mReceiver.onAppForegrounded();
            }
        }
    }
}
