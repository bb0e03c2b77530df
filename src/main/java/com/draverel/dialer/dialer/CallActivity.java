/*
 * Drives an in-call screen and the incoming-call notification that leads to it. The static
 * handleCallUpdate receives call updates. A ringing call registers callReceiver and posts a
 * notification whose Answer and Decline buttons reach that receiver, a disconnect cancels the
 * notification and may open EndCallsActivity after a delay, and any other state brings this
 * activity up with the call's handle as its data. Static fields carry the receiver token, the
 * current call, the last states and some views between these static paths and the activity
 * instance. Each instance subscribes to CallController.callState in onStart to update its labels
 * and a duration timer, and dialpad presses play DTMF tones and type into the digits field;
 * onStart creates the timer and tone generator that onStop cancels and releases.
 */
package com.draverel.dialer.dialer;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Trace;
import android.provider.Settings;
import android.util.Base64;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.telecom.Call;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import com.android.phone.common.dialpad.DialpadKeyButton;
import com.android.phone.common.dialpad.DialpadView;
import com.draverel.dialer.R;
import com.draverel.dialer.dialer.call.CallController;
import com.draverel.dialer.dialer.call.CallStateFormatter;
import com.draverel.dialer.dialer.dialpad.DialpadKeyListener;
import com.draverel.dialer.dialer.endCall.EndCallsActivity;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class CallActivity extends AppCompatActivity implements DialpadKeyButton.OnPressedListener {
    /**
     * These views are static so handleCallUpdate, which has no instance, can read the shown number
     * and duration text when it builds the end-of-call screen. They hold the views of the most
     * recently created instance.
     */
    private static TextView callInfoView;
    private static TextView phoneNumberView;
    private static TextView callTimeView;
    /**
     * Set when a ringing call's notification is posted. The Answer branch of callReceiver reads
     * its handle to relaunch this activity.
     */
    private static Call currentCall;
    /**
     * True from a ringing update until the next update. It also marks that callReceiver is
     * registered and must be unregistered.
     */
    private static boolean ringing;
    private CallController callController;
    private static NotificationManager notificationManager = null;
    /**
     * Random token put into both notification action intents. callReceiver acts only on a
     * broadcast carrying this exact value, and each new ringing call replaces it, so actions from
     * an older notification no longer match.
     */
    private static String actionToken = null;


    /**
     * String forms of call states kept for the end-of-call screen. endState is the disconnected
     * state, lastState is the last state seen before it (a disconnect never overwrites it), and
     * ringState is the state recorded at ringing.
     */
    public static String endState = null;
    public static String lastState = null;
    public static String ringState = null;
    /**
     * Starts at 1. The notification's Answer action sets it to 2, and each ringing call sets it
     * back to 1.
     */
    public static int answerState = 1;

    private AudioManager audioManager;
    private ConstraintLayout optionLayout;
    private ConstraintLayout keypadLayout;
    private ImageView speakerButton;
    private ImageView micButton;
    private ImageView holdButton;
    private ImageView keypadButton;
    private LinearLayout hangupButton;
    private EditText digitsEditText;
    private DialpadView dialpadView;
    private boolean speakerOn;
    private boolean micMuted;
    private boolean holdOn;
    /**
     * Dialpad keys currently held down. The tone stops only when this set becomes empty, so with
     * two overlapping presses, releasing the first key leaves the second key's tone playing.
     */
    private final HashSet<View> pressedViews = new HashSet<>(12);
    private String phoneNumber = null;
    /**
     * Starts at 1 because the first tick shows 00:01. It is never reset, so a later active state
     * continues the same count.
     */
    private int elapsedSeconds = 1;
    private Timer durationTimer = null;
    private TimerTask tickTask = null;
    /**
     * While true, an active-state update leaves the time view hidden so it does not appear over
     * the keypad.
     */
    private boolean keypadVisible = false;
    /**
     * Read from the system setting in each onResume. When false, tones are neither started nor
     * stopped.
     */
    private boolean dtmfToneEnabled;
    /**
     * Created in onCreate. onStop clears it, which disposes the subscriptions but keeps the
     * container usable, so onStart can add new ones.
     */
    private CompositeDisposable disposables;

    /*
     * Launch Receiver
     */
    @SuppressLint("NewApi")
    private static BroadcastReceiver callReceiver = new BroadcastReceiver() {
        // A null actionToken, as before any ringing call has been shown, or a missing or different
        // token ends handling before any call action runs.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                String token = intent.getStringExtra("action_token");
                if (actionToken == null || !actionToken.equals(token)) {
                    return;
                }
                CallController callController = new CallController();
                switch (intent.getAction()) {
                    // Decline only hangs up. The notification stays until the disconnected update
                    // in handleCallUpdate cancels all notifications.
                    case "com.draverel.dialer.dialer.ACTION_DECLINE":
                        callController.hangup();
                        break;
                    case "com.draverel.dialer.dialer.ACTION_ANSWER":
                        callController.answer();
                        if (notificationManager != null) {
                            notificationManager.cancelAll();
                        }
                        // Marks the call as answered from the notification, so the disconnect
                        // handler does not treat a last state of ringing as an unanswered call.
                        answerState = 2;
                        // FLAG_ACTIVITY_NEW_TASK is needed because the receiver's context is not
                        // an activity. The handle becomes the intent data that onCreate requires.
                        context.startActivity(new Intent(context, CallActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .setData(currentCall.getDetails().getHandle()));

                        break;
                }
            }
        }
    };

    /**
     * Must run after setContentView and before setListeners and registerDialpadListeners, which
     * use the fields set here.
     */
    private void initViews() {
        phoneNumberView = findViewById(R.id.tv_phone_number);
        callInfoView = findViewById(R.id.callInfo);
        callTimeView = findViewById(R.id.tv_time_call_create);
        optionLayout = findViewById(R.id.layout_option);
        keypadLayout = findViewById(R.id.layout_keypad);
        speakerButton = findViewById(R.id.img_speaker);
        micButton = findViewById(R.id.img_micro);
        holdButton = findViewById(R.id.img_hold);
        keypadButton = findViewById(R.id.img_keypad);
        hangupButton = findViewById(R.id.btn_hangup_outgoing);
        dialpadView = findViewById(R.id.dialpad_view);
        dialpadView.setCanDigitsBeEdited(true);

        digitsEditText = dialpadView.getDigits();
        digitsEditText.setKeyListener(DialpadKeyListener.INSTANCE);
        findViewById(R.id.deleteButton).setVisibility(View.INVISIBLE);
        findViewById(R.id.dialpad_overflow).setVisibility(View.GONE);
    }

    private void setListeners() {
        hangupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangUp();
            }
        });
        // Each toggle below flips its flag, applies it, and tints the icon with the theme color
        // when on and white when off. The flags start false and are never read back from the
        // system, so each icon follows only this screen's own presses.
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                if (speakerOn) {
                    speakerOn = false;
                    audioManager.setSpeakerphoneOn(speakerOn);
                    speakerButton.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.background_dialer_white)));
                } else {
                    speakerOn = true;
                    audioManager.setSpeakerphoneOn(speakerOn);
                    speakerButton.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.tool_theme)));
                }
            }
        });
        micButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (micMuted) {
                    micMuted = false;
                    audioManager.setMicrophoneMute(micMuted);
                    micButton.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.background_dialer_white)));
                } else {
                    micMuted = true;
                    audioManager.setMicrophoneMute(micMuted);
                    micButton.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.tool_theme)));
                }
            }
        });
        keypadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recorded so that a later active-state update does not show the time view over
                // the keypad.
                keypadVisible = true;

                optionLayout.setVisibility(View.GONE);
                phoneNumberView.setVisibility(View.GONE);
                callTimeView.setVisibility(View.GONE);
                callInfoView.setVisibility(View.GONE);

                keypadLayout.setVisibility(View.VISIBLE);
                keypadLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up));

            }
        });
        holdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new flag value is passed to CallController.hold, so the flag and the tint
                // always change together with the request.
                if (holdOn) {
                    holdOn = false;
                    callController.hold(holdOn);
                    holdButton.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.background_dialer_white)));

                } else {
                    holdOn = true;
                    callController.hold(holdOn);
                    holdButton.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.tool_theme)));

                }
            }
        });
        findViewById(R.id.dialpad_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keypadVisible = false;
                keypadLayout.setVisibility(View.GONE);
                keypadLayout.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down));


                optionLayout.setVisibility(View.VISIBLE);
                phoneNumberView.setVisibility(View.VISIBLE);
                callTimeView.setVisibility(View.VISIBLE);
                callInfoView.setVisibility(View.VISIBLE);

            }
        });
        findViewById(R.id.img_add_call).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
    }

    /**
     * Guards toneGenerator, which onStart creates and onStop releases, so that starting or
     * stopping a tone never overlaps its creation or release.
     */
    private final Object toneLock = new Object();
    private ToneGenerator toneGenerator;

    /**
     * A tone plays only when the DTMF setting is on, the ringer is in normal mode and a generator
     * exists; otherwise the method returns silently. A timeout of -1, as handleKeyPress passes,
     * keeps the tone playing until stopDtmfTone.
     */
    private void playDtmfTone(int tone, int timeout) {
        if (!dtmfToneEnabled) {
            return;
        }
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        if ((ringerMode == AudioManager.RINGER_MODE_SILENT) || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            return;
        }
        synchronized (toneLock) {
            if (toneGenerator == null) {
                return;
            }
            toneGenerator.startTone(tone, timeout);
        }
    }

    /**
     * Called when the last held key is released and on pause. It does nothing when tones are
     * disabled or no generator exists.
     */
    private void stopDtmfTone() {
        if (!dtmfToneEnabled) {
            return;
        }

        synchronized (toneLock) {
            if (toneGenerator == null) {
                return;
            }
            toneGenerator.stopTone();
        }
    }

    /**
     * Applies one call state to the screen. The formatted state and the number are refreshed on
     * every update, and only an active state shows the time and starts the per-second tick. The
     * returned null is ignored by the subscriber in onStart.
     */
    @SuppressLint("SetTextI18n")
    private Consumer<? super Integer> onCallState(Integer callState) {
        callInfoView.setText(CallStateFormatter.format(callState));
        phoneNumberView.setText("" + phoneNumber);
        try {
            if (callState == Call.STATE_ACTIVE) {
                if (!keypadVisible) {
                    callTimeView.setVisibility(View.VISIBLE);
                }
                // The first tick comes 1 s after the active state is seen. A task from an earlier
                // active state is cancelled, so one task ticks. Any exception from scheduling,
                // for example when the timer is null or cancelled, is caught and logged below.
                if (tickTask != null) {
                    tickTask.cancel();
                }
                tickTask = new TimerTask() {
                    @Override
                    public void run() {
                        // The timer runs tasks on its own background thread, so the view update is
                        // posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @SuppressLint("DefaultLocale")
                            @Override
                            public void run() {
                                // Hours are dropped from the shown value. At 3725 seconds, m is
                                // (3725 % 3600) / 60 = 2 and s is 5, so 02:05 is shown.
                                int m = (elapsedSeconds % 3600) / 60;
                                int s = elapsedSeconds % 60;
                                callTimeView.setText(String.format("%02d:%02d", m, s));
                                // Incremented after display, so each tick shows the count as it
                                // stood before that tick.
                                elapsedSeconds++;
                            }
                        });
                    }
                };
                // At a fixed rate, late ticks are followed by quicker ones that catch up, so the
                // count keeps pace with elapsed time.
                durationTimer.scheduleAtFixedRate(tickTask, 1000, 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /*
     * Start Methods
     */
    private static void registerCallReceiver(Context context) {
        // Both notification actions share one receiver. The priority only orders receivers of
        // ordered broadcasts.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.draverel.dialer.dialer.ACTION_DECLINE");
        intentFilter.addAction("com.draverel.dialer.dialer.ACTION_ANSWER");
        intentFilter.setPriority(2);
        context.registerReceiver(callReceiver, intentFilter);
    }

    @SuppressLint("NewApi")
    private static void showIncomingNotification(Context context, Call call) {
        currentCall = call;
        actionToken = newActionToken();
        // setPackage limits delivery of these broadcasts to this app's own package.
        Intent intentDismiss = new Intent("com.draverel.dialer.dialer.ACTION_DECLINE")
                .setPackage(context.getPackageName())
                .putExtra("action_token", actionToken);
        Intent intentAnswer = new Intent("com.draverel.dialer.dialer.ACTION_ANSWER")
                .setPackage(context.getPackageName())
                .putExtra("action_token", actionToken);

        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only when it is missing. Once created, its settings stay as
            // first set, so editing them here does not change an existing channel.
            if (notificationManager.getNotificationChannel("kotlin_app") == null) {
                NotificationChannel notificationChannel = new NotificationChannel(
                        "kotlin_app",
                        "KotlinApplication",
                        NotificationManager.IMPORTANCE_HIGH);

                notificationChannel.setDescription("kotlin_app_first_channel");
                notificationChannel.setShowBadge(true);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{300, 300, 300});
                notificationChannel.setLightColor(Color.GREEN);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "kotlin_app");
        // Whether tapped or launched as the full-screen intent, this opens the activity with the
        // ringing call's handle as its data, which onCreate needs.
        Intent answer = new Intent(context, CallActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setData(call.getDetails().getHandle())
                .setAction("DISMISS");
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, answer, 0);

        notificationBuilder.setContentText(call.getDetails().getHandle().getSchemeSpecificPart());
        notificationBuilder.setColor(Color.WHITE);
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_CALL);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setSmallIcon(R.drawable.ic_call_notification);
        notificationBuilder.setTicker("Hearty365");
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationBuilder.setContentTitle("Incoming call");
        // With high priority and a full-screen intent, the system may launch the activity
        // directly, for example on a locked device, instead of only showing a heads-up
        // notification.
        notificationBuilder.setFullScreenIntent(pendingIntent, true);
        notificationBuilder.setVibrate(new long[]{0, 1000, 500, 1000});
        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        notificationBuilder.setContentInfo("Info");

        // Both intents use request code 0, but their actions differ, so they make two separate
        // PendingIntents. FLAG_UPDATE_CURRENT replaces the extras, so the new token reaches an
        // existing PendingIntent.
        PendingIntent pendingIntentDismiss = PendingIntent.getBroadcast(context, 0, intentDismiss, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingIntentAnswer = PendingIntent.getBroadcast(context, 0, intentAnswer, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.addAction(new NotificationCompat.Action(R.drawable.ic_call_notification, "Decline", pendingIntentDismiss));
        notificationBuilder.addAction(new NotificationCompat.Action(R.drawable.ic_call_notification, "Answer", pendingIntentAnswer));


        Notification incomingCallNotification = notificationBuilder.build();
        // The fixed id means a later ringing call replaces this notification instead of adding
        // another. cancelAll in other paths removes it.
        notificationManager.notify(1002, incomingCallNotification);
    }

    /**
     * Turns 16 random bytes into a 24-character Base64 string, which callReceiver compares as
     * text. NO_WRAP keeps a trailing newline out of the token.
     */
    private static String newActionToken() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Makes this activity the pressed listener of the twelve dialpad keys found under rootView.
     * onPressed then maps each view id to a key code.
     */
    private void registerDialpadListeners(View rootView) {
        final int[] buttonIds = new int[]{
                R.id.one,
                R.id.two,
                R.id.three,
                R.id.four,
                R.id.five,
                R.id.six,
                R.id.seven,
                R.id.eight,
                R.id.nine,
                R.id.star,
                R.id.zero,
                R.id.pound
        };
        for (int i = 0; i < buttonIds.length; i++) {
            DialpadKeyButton button = rootView.findViewById(buttonIds[i]);
            button.setOnPressedListener(this);
        }
    }

    /**
     * Entry point for call updates that needs no activity instance and uses only static state.
     * Each update takes one of three branches by call state, and every branch except the
     * disconnected one stores the state in lastState at the end.
     */
    public static void handleCallUpdate(Context context, Call call) {
        if (call.getState() == Call.STATE_RINGING) {
            // Registered on each ringing update and unregistered on the next update of another
            // state, guarded by ringing.
            registerCallReceiver(context);
            ringing = true;
            // Reset so that a new ringing call starts unanswered.
            answerState = 1;
            showIncomingNotification(context, call);
            ringState = String.valueOf(call.getState());
        } else if (call.getState() == Call.STATE_DISCONNECTED) {
            if (ringing) {
                context.unregisterReceiver(callReceiver);
            }
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }
            ringing = false;

            endState = String.valueOf(call.getState());
            // new Handler() binds to the calling thread's looper, so this path needs a thread with
            // a looper. The 500 ms wait comes before lastState is checked.
            new Handler().postDelayed(new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    // This branch runs when the last recorded state is "2", the string form of
                    // Call.STATE_RINGING, and the notification's Answer was not used.
                    // EndCallsActivity then opens after a further 500 ms, one second after the
                    // disconnect.
                    if (lastState.equals("2") & answerState == 1) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(context, EndCallsActivity.class);
                                intent.putExtra("state", endState + "");
                                intent.putExtra("phone", call.getDetails().getHandle().getSchemeSpecificPart() + "");


                                // Here "duration" holds the current clock time in HH:mm:ss, and
                                // the number comes from the call's handle rather than from any
                                // view.
                                SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
                                String dateStart = format.format(Calendar.getInstance().getTime());

                                intent.putExtra("duration", dateStart);

                                intent.putExtra("start_call", lastState + "");
                                intent.putExtra("state_ring", ringState + "");
                                intent.setFlags(
                                        Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        }, 500);
                    } else {
                        // "9" is the string form of Call.STATE_CONNECTING. The number and duration
                        // come from the static views, or are empty strings when no activity has
                        // set them. Any other last state opens no screen.
                        if (lastState.equals("9")) {
                            Intent intent = new Intent(context, EndCallsActivity.class);
                            intent.putExtra("state", endState + "");
                            if (phoneNumberView != null) {
                                intent.putExtra("phone", phoneNumberView.getText().toString());
                            } else {
                                intent.putExtra("phone", "");
                            }
                            if (callTimeView != null) {
                                intent.putExtra("duration", callTimeView.getText().toString());
                            } else {
                                intent.putExtra("duration", "");
                            }

                            intent.putExtra("start_call", lastState + "");
                            intent.putExtra("state_ring", ringState + "");
                            intent.setFlags(
                                    Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    }
                }
            }, 500);
            // The previous state is kept so the delayed check above can read it.
            return;
        } else {
            // Covers every state other than ringing and disconnected, such as dialing, active or
            // holding. Each such update starts the activity again with the call's handle.
            if (ringing) {
                context.unregisterReceiver(callReceiver);
            }
            ringing = false;
            context.startActivity(new Intent(context, CallActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .setData(call.getDetails().getHandle())
            );
        }
        lastState = String.valueOf(call.getState());
    }

    // Handle a key press.
    private void handleKeyPress(int keyCode) {
        // Acts only when the keypad layout exists and has no vertical translation. For a known key
        // it plays the matching DTMF tone with no timeout, gives haptic feedback, and feeds a
        // synthetic key-down into the digits field so the character is typed.
        if (keypadLayout == null || keypadLayout.getTranslationY() != 0) {
            return;
        }

        switch(keyCode) {
            case KeyEvent.KEYCODE_0:
                playDtmfTone(ToneGenerator.TONE_DTMF_0, -1);
                break;
            case KeyEvent.KEYCODE_1:
                playDtmfTone(ToneGenerator.TONE_DTMF_1, -1);
                break;
            case KeyEvent.KEYCODE_2:
                playDtmfTone(ToneGenerator.TONE_DTMF_2, -1);
                break;
            case KeyEvent.KEYCODE_3:
                playDtmfTone(ToneGenerator.TONE_DTMF_3, -1);
                break;
            case KeyEvent.KEYCODE_4:
                playDtmfTone(ToneGenerator.TONE_DTMF_4, -1);
                break;
            case KeyEvent.KEYCODE_5:
                playDtmfTone(ToneGenerator.TONE_DTMF_5, -1);
                break;
            case KeyEvent.KEYCODE_6:
                playDtmfTone(ToneGenerator.TONE_DTMF_6, -1);
                break;
            case KeyEvent.KEYCODE_7:
                playDtmfTone(ToneGenerator.TONE_DTMF_7, -1);
                break;
            case KeyEvent.KEYCODE_8:
                playDtmfTone(ToneGenerator.TONE_DTMF_8, -1);
                break;
            case KeyEvent.KEYCODE_9:
                playDtmfTone(ToneGenerator.TONE_DTMF_9, -1);
                break;
            case KeyEvent.KEYCODE_POUND:
                playDtmfTone(ToneGenerator.TONE_DTMF_P, -1);
                break;
            case KeyEvent.KEYCODE_STAR:
                playDtmfTone(ToneGenerator.TONE_DTMF_S, -1);
                break;
            default:
                break;
        }
        keypadLayout.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        digitsEditText.onKeyDown(keyCode, event);

        final int length = digitsEditText.length();
        // When the cursor sits at the end with nothing selected, as after typing a key, the cursor
        // is hidden.
        if (length == digitsEditText.getSelectionStart() && length == digitsEditText.getSelectionEnd()) {
            digitsEditText.setCursorVisible(false);
        }
    }

    /**
     * Used by the hang-up button. A disconnected state on callState then finishes the activity one
     * second later through the subscription made in onStart.
     */
    public void hangUp() {
        callController.hangup();
    }

    /**
     * On press, maps the view id to a key code, handles it and records the view. On release,
     * removes the view and stops the tone once no key is held.
     */
    @Override
    public void onPressed(View view, boolean pressed) {
        if (pressed) {
            int keyCode = KeyEvent.KEYCODE_UNKNOWN;
            int id = view.getId();
            if (id == R.id.one) {
                keyCode = KeyEvent.KEYCODE_1;
            } else if (id == R.id.two) {
                keyCode = KeyEvent.KEYCODE_2;
            } else if (id == R.id.three) {
                keyCode = KeyEvent.KEYCODE_3;
            } else if (id == R.id.four) {
                keyCode = KeyEvent.KEYCODE_4;
            } else if (id == R.id.five) {
                keyCode = KeyEvent.KEYCODE_5;
            } else if (id == R.id.six) {
                keyCode = KeyEvent.KEYCODE_6;
            } else if (id == R.id.seven) {
                keyCode = KeyEvent.KEYCODE_7;
            } else if (id == R.id.eight) {
                keyCode = KeyEvent.KEYCODE_8;
            } else if (id == R.id.nine) {
                keyCode = KeyEvent.KEYCODE_9;
            } else if (id == R.id.zero) {
                keyCode = KeyEvent.KEYCODE_0;
            } else if (id == R.id.pound) {
                keyCode = KeyEvent.KEYCODE_POUND;
            } else if (id == R.id.star) {
                keyCode = KeyEvent.KEYCODE_STAR;
            }
            // Views that are not dialpad keys are only tracked as pressed.
            if (keyCode != KeyEvent.KEYCODE_UNKNOWN) {
                handleKeyPress(keyCode);
            }
            pressedViews.add(view);
        } else {
            pressedViews.remove(view);
            if (pressedViews.isEmpty()) {
                stopDtmfTone();
            }
        }
    }

    /**
     * Back is consumed with no action, so pressing it neither finishes nor leaves the call screen.
     */
    @Override
    public void onBackPressed() {
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);

        audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);

        initViews();
        callController = new CallController();

        disposables = new CompositeDisposable();
        if (durationTimer != null) {
            durationTimer.cancel();
        }
        // onStart also creates the timer again if onStop has set it to null.
        durationTimer = new Timer();

        // Lets the screen turn on and show over the lock screen, and keeps it on during the call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // Every launch in this file sets the call handle as the intent data, and a launch without
        // data throws NullPointerException here. The scheme-specific part of the handle is the
        // number that is shown.
        phoneNumber = Objects.requireNonNull(getIntent().getData()).getSchemeSpecificPart();

        // Set up the dialpad buttons.  Note we *don't* use the default View.OnClickListener for
        // the normal onClick() callback; instead we implement DialpadKeyButton.OnPressedListener
        // to detect when a dialpad key is really pressed or released.

        if (findViewById(R.id.one) != null) {
            // The keys are looked up under keypadLayout, not under the whole window.
            registerDialpadListeners(keypadLayout);
        }

        setListeners();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A release can be missed while paused, so stale entries are dropped and the tone is
        // stopped. Otherwise the tone would never stop.
        pressedViews.clear();
        stopDtmfTone();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resumed period starts with no held keys.
        pressedViews.clear();

        ContentResolver cr = getContentResolver();

        // Query the value of the DTMF_TONE_WHEN_DIALING Settings.System setting:
        dtmfToneEnabled = Settings.System.getInt(cr, Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (durationTimer == null) {
            durationTimer = new Timer();
        }
        // Both subscriptions are added on each start and cleared in onStop, so they are active
        // only while the activity is started.
        disposables.add(CallController.callState.subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer callState) {
                onCallState(callState);
            }
        }));
        // Only the first disconnected state counts. The disconnected label stays visible for one
        // second, and then the activity finishes.
        disposables.add(CallController.callState.filter(new Predicate<Integer>() {
            @Override
            public boolean test(Integer callState) {
                return callState == Call.STATE_DISCONNECTED;
            }
        }).delay(1, TimeUnit.SECONDS).firstElement().subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer callState) {
                finish();


            }
        }));
        synchronized (toneLock) {
            if (toneGenerator == null) {
                try {
                    // Uses the DTMF stream at volume 80 out of ToneGenerator's maximum of 100. If
                    // creation throws, the generator stays null and tones are skipped without
                    // sound.
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
                } catch (RuntimeException e) {
                    toneGenerator = null;
                }
            }
        }
        Trace.endSection();
    }

    @Override
    protected void onStop() {
        // Stops pending ticks. The field stays null until onStart creates a new timer.
        if (durationTimer != null) {
            durationTimer.cancel();
            durationTimer = null;
        }
        synchronized (toneLock) {
            if (toneGenerator != null) {
                // Released on every stop, because onStart creates a new generator each time the
                // activity starts again.
                toneGenerator.release();
                toneGenerator = null;
            }
        }
        super.onStop();
        // Disposes the call-state subscriptions, including a delayed finish that is still pending.
        disposables.clear();
    }


}
