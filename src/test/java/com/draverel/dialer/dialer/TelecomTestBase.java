/*
 * Base for the Robolectric tests: before each test it resets the app's static call state, routes
 * RxJava computation work to a TestScheduler and binds CallService, and tests then push
 * ParcelableCall states through the service binder and open the activities the app starts. Every
 * binder call is followed by running the main looper, and each opened activity is torn down after
 * the test.
 */
package com.draverel.dialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.telecom.InCallService;
import android.telecom.ParcelableCall;

import com.android.internal.telecom.IInCallAdapter;
import com.android.internal.telecom.IInCallService;
import com.draverel.dialer.dialer.call.CallController;
import com.draverel.dialer.dialer.call.CallService;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import io.reactivex.subjects.BehaviorSubject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android telecom's part: binds CallService through its binder, hands it a call for
 * tel:5551234, and records what the app asks of telecom through the call adapter.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TelecomTestBase {
    /**
     * Method names of every request the app sends through IInCallAdapter, in order, such as
     * holdCall then unholdCall.
     */
    protected final List<String> telecomRequests = new ArrayList<>();
    /**
     * Timers on the computation scheduler wait until a test calls advanceTimeBy.
     */
    protected final TestScheduler computationScheduler = new TestScheduler();
    private final List<ActivityController<?>> openActivities = new ArrayList<>();
    private IInCallService inCallService;

    @Before
    public void bindCallService() throws Exception {
        // These statics can outlive a single test, so each test starts from the same values; a new
        // BehaviorSubject also keeps an earlier test's last state from replaying to new
        // subscribers.
        CallActivity.answerState = 1;
        CallActivity.lastState = null;
        CallController.callState = BehaviorSubject.create();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> computationScheduler);

        CallService service = Robolectric.setupService(CallService.class);
        // Binding with InCallService's interface action returns the service's IInCallService
        // binder, through which the test calls addCall and updateCall as telecom would.
        inCallService = IInCallService.Stub.asInterface(service.onBind(new Intent(InCallService.SERVICE_INTERFACE)));
        // A dynamic proxy takes the adapter's place: it records each method name and returns null.
        inCallService.setInCallAdapter((IInCallAdapter) Proxy.newProxyInstance(IInCallAdapter.class.getClassLoader(),
                new Class<?>[]{IInCallAdapter.class}, (proxy, method, args) -> {
                    telecomRequests.add(method.getName());
                    return null;
                }));
        // InCallService handles binder calls by posting them to the main looper, so nothing takes
        // effect until the looper is idled.
        idle();
    }

    @After
    public void closeActivities() {
        for (ActivityController<?> controller : openActivities) {
            // Destroys each activity opened through open, so none carries over into the next test.
            controller.pause().stop().destroy();
        }
        // Removes the scheduler handler set in bindCallService.
        RxJavaPlugins.reset();
    }

    protected void addCall(int state) throws Exception {
        inCallService.addCall(call(state));
        idle();
    }

    protected void updateCall(int state) throws Exception {
        inCallService.updateCall(call(state));
        idle();
    }

    /**
     * Every call has the id call-1, so updateCall changes the call added earlier instead of adding
     * a second one.
     */
    private static ParcelableCall call(int state) {
        return new ParcelableCall.ParcelableCallBuilder()
                .setId("call-1")
                .setState(state)
                .setHandle(Uri.parse("tel:5551234"))
                .setChildCallIds(new ArrayList<>())
                .setConferenceableCallIds(new ArrayList<>())
                .setCannedSmsResponses(new ArrayList<>())
                .setExtras(new Bundle())
                .setIntentExtras(new Bundle())
                .createParcelableCall();
    }

    protected static Intent nextStartedActivity(Class<? extends Activity> type) {
        // getNextStartedActivity removes the intent it returns, so each started activity is seen
        // once, in start order; the assertion fails if the next one is of another class.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Opens the next activity that the app started, as Android would.
     */
    protected <T extends Activity> T openStarted(Class<T> type) {
        return open(type, nextStartedActivity(type)).get();
    }

    protected <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup runs the activity through create, start, resume and visible, and the controller is
        // kept for closeActivities.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        openActivities.add(controller);
        return controller;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
