/*
 * Keeps CallController's static call in step with telecom: onCallAdded stores the call and listens
 * for its changes, onCallRemoved stops listening and clears it, and every state, the first one
 * included, goes through onCallState.
 */
package com.draverel.dialer.dialer.call;

import android.telecom.Call;
import android.telecom.InCallService;

import com.draverel.dialer.dialer.CallActivity;

/**
 * Android's telecom binds this service and hands it the calls. Each state of a call goes to
 * CallController.callState and then to CallActivity.handleCallUpdate.
 */
public class CallService extends InCallService {
    private final Call.Callback callCallback = new Call.Callback() {
        @Override
        public void onStateChanged(Call call, int state) {
            onCallState(call);
        }
    };

    @Override
    public void onCallAdded(Call call) {
        CallController.call = call;
        call.registerCallback(callCallback);
        // The callback fires only on later changes, so the state the call arrives in is published
        // here.
        onCallState(call);
    }

    @Override
    public void onCallRemoved(Call call) {
        call.unregisterCallback(callCallback);
        CallController.call = null;
    }

    private void onCallState(Call call) {
        CallController.callState.onNext(call.getState());
        CallActivity.handleCallUpdate(this, call);
    }
}
