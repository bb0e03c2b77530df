/*
 * Robolectric tests of what follows once TelecomTestBase hands a call to CallService: the call
 * screen's number, state text and running call time, and, for a ringing call, the notification
 * with id 1002, its full-screen intent and its Decline and Answer actions.
 */
package com.draverel.dialer.dialer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telecom.Call;
import android.widget.TextView;

import com.draverel.dialer.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The start: telecom binds CallService and hands it a call; the call screen and the incoming-call
 * notification follow from there.
 */
public class CallServiceTest extends TelecomTestBase {
    /**
     * The shadow keeps every posted notification by id, so tests can read one back or see that it
     * was removed.
     */
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void callScreenShowsNumberStateAndCallTime() throws Exception {
        addCall(Call.STATE_DIALING);
        // The controller is kept, not just the activity, so the test can walk the screen through
        // pause, stop, restart and resume.
        ActivityController<CallActivity> screen = open(CallActivity.class, nextStartedActivity(CallActivity.class));
        CallActivity activity = screen.get();
        TextView state = activity.findViewById(R.id.callInfo);
        assertEquals("5551234", ((TextView) activity.findViewById(R.id.tv_phone_number)).getText().toString());
        assertEquals("Dialing", state.getText().toString());

        // Each update goes through the call's callback in CallService and CallController.callState
        // to the callInfo view.
        updateCall(Call.STATE_ACTIVE);
        assertEquals("Active", state.getText().toString());
        updateCall(Call.STATE_HOLDING);
        updateCall(Call.STATE_ACTIVE);
        TextView time = activity.findViewById(R.id.tv_time_call_create);
        // Sleeping 1.5 s in real time and then running the main looper's pending work lets the
        // timer show its first second.
        Thread.sleep(1500);
        idle();
        assertEquals("00:01", time.getText().toString());
        // Leaving the screen and coming back: the call time goes on ticking.
        screen.pause().stop().restart().resume();
        // After another 1.5 s the screen shows 00:02; had the count started again on resume it
        // would read 00:01.
        Thread.sleep(1500);
        idle();
        assertEquals("00:02", time.getText().toString());
    }

    @Test
    public void ringingCallPostsNotification() throws Exception {
        addCall(Call.STATE_RINGING);
        // A ringing call posts its notification at once under id 1002.
        Notification notification = notifications.getNotification(1002);
        assertEquals("Incoming call", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("5551234", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2131230929, notification.getSmallIcon().getResId());
        // Decline is action 0 and Answer is action 1; the tests below rely on that order.
        assertArrayEquals(new String[]{"Decline", "Answer"},
                new String[]{notification.actions[0].title.toString(), notification.actions[1].title.toString()});
        // Sending the full-screen intent must start CallActivity with the call's tel: URI as its
        // data.
        notification.fullScreenIntent.send();
        idle();
        assertEquals(Uri.parse("tel:5551234"), nextStartedActivity(CallActivity.class).getData());
    }

    @Test
    public void answerFromNotificationAnswersAndOpensCallScreen() throws Exception {
        addCall(Call.STATE_RINGING);
        // Answer must reach telecom as answerCall, cancel the notification and open the call
        // screen.
        notifications.getNotification(1002).actions[1].actionIntent.send();
        idle();
        assertTrue(telecomRequests.contains("answerCall"));
        assertNull(notifications.getNotification(1002));
        assertEquals(Uri.parse("tel:5551234"), nextStartedActivity(CallActivity.class).getData());
    }

    @Test
    public void declineFromNotificationDisconnects() throws Exception {
        addCall(Call.STATE_RINGING);
        // Decline, action 0, must reach telecom as disconnectCall.
        notifications.getNotification(1002).actions[0].actionIntent.send();
        idle();
        assertTrue(telecomRequests.contains("disconnectCall"));
    }

    @Test
    public void declineWithStaleOrNoTokenIsIgnored() throws Exception {
        addCall(Call.STATE_RINGING);
        Context context = RuntimeEnvironment.getApplication();
        // Two broadcasts of the decline action to this package, one without action_token and one
        // with a wrong value; neither may disconnect, so the receiver acts only on a matching
        // token.
        Intent decline = new Intent("com.draverel.dialer.dialer.ACTION_DECLINE").setPackage(context.getPackageName());
        context.sendBroadcast(decline);
        context.sendBroadcast(new Intent(decline).putExtra("action_token", "stale"));
        idle();
        assertFalse(telecomRequests.contains("disconnectCall"));
    }
}
