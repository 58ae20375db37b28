/*
 * Runs an internet radio player as a media browser service that owns one BASS player, a media
 * session, the notification, a partial wake lock and audio focus, with playbackState as the shared
 * record of what the stream is doing. Commands arrive as start intents dispatched by
 * handleMessage, as media session callbacks, as phone call and headset events, and as audio focus
 * changes. They are turned into resumePlayback, pausePlayback or stopPlayback, or for a focus loss
 * into a volume change. Those set playbackState first and then call startPlayback or stopPlayer,
 * and the player reports back through radioEventsListener. Failures that are not user actions go
 * to tryReconnect, which posts delayed retries on the main handler up to an attempt limit, and
 * each state change is sent out as local broadcasts, a widget update and fresh session metadata.
 */
package com.garrorel.animeradio.service;

import android.app.PendingIntent;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garrorel.animeradio.Dependence;
import com.garrorel.animeradio.Prefs;
import com.garrorel.animeradio.RadioActivity;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.widget.PlayWidgetProvider;
import com.garrorel.base.utils.LogHelper;
import com.garrorel.basslib.player.BASSEventListener;
import com.garrorel.basslib.player.BASSMediaPlayer;
import com.garrorel.basslib.player.config.BASSConfig;
import com.garrorel.basslib.player.config.EQConfig;
import com.garrorel.basslib.player.config.EQPreset;
import com.garrorel.utils.AppUtils;
import com.garrorel.utils.CallListener;
import com.garrorel.utils.CarHelper;
import com.garrorel.utils.ICallStateListener;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements the audio focus and call-state listener interfaces itself, so requestAudioFocus,
 * abandonAudioFocus and CallListener are all handed this service instance.
 */
public class RadioService extends MediaBrowserServiceCompat implements AudioManager.OnAudioFocusChangeListener, ICallStateListener {

    /**
     * Tag given to the partial wake lock created in acquireWakeLock.
     */
    private static final String POWER_TAG = "radio:player_tag";
    /**
     * The only browsable root: onGetRoot hands it to every client, and onLoadChildren lists
     * children for this id alone.
     */
    private static final String ROOT_ID = "AnimeRadio";

    private static final String TAG = "RadioService";
    /**
     * Command actions are prefixed with Dependence.APP_NAME, and handleMessage matches them with
     * equals, so a sender must use these exact strings.
     */
    public static final String ACTION_PLAY_STREAM = Dependence.APP_NAME + ".ACTION_PLAY_STREAM";
    public static final String ACTION_AUTOSTART = Dependence.APP_NAME + ".ACTION_AUTOSTART";
    public static final String ACTION_PLAY_NEXT_STREAM = Dependence.APP_NAME + ".ACTION_PLAY_NEXT_STREAM";
    public static final String ACTION_PLAY_PREV_STREAM = Dependence.APP_NAME + ".ACTION_PLAY_PREV_STREAM";
    public static final String ACTION_STOP_PLAYBACK = Dependence.APP_NAME + ".ACTION_STOP_PLAYBACK";
    public static final String ACTION_SLEEP_TIMER = Dependence.APP_NAME + ".ACTION_SLEEP_TIMER";
    public static final String ACTION_PAUSE_PLAYBACK = Dependence.APP_NAME + ".ACTION_PAUSE_PLAYBACK";
    public static final String ACTION_SEND_STATUS = Dependence.APP_NAME + ".ACTION_SEND_STATUS";
    public static final String ACTION_CHANGE_EQ_PARAM = Dependence.APP_NAME + ".ACTION_CHANGE_EQ_PARAM";
    public static final String ACTION_CHANGE_EQ_ENABLED = Dependence.APP_NAME + ".ACTION_CHANGE_EQ_ENABLED";
    public static final String ACTION_CHANGE_COMPRESSOR_ENABLED = Dependence.APP_NAME + ".ACTION_CHANGE_COMPRESSOR_ENABLED";
    public static final String ACTION_SET_EQ_PRESET = Dependence.APP_NAME + ".ACTION_SET_EQ_PRESET";
    public static final String ACTION_ADD_TO_FAVORITE = Dependence.APP_NAME + ".ACTION_ADD_TO_FAVORITE";
    public static final String ACTION_STOP_SERVICE_IF_IDLE = Dependence.APP_NAME + ".ACTION_STOP_SERVICE_IF_IDLE";
    public static final String ACTION_STOP_SERVICE = Dependence.APP_NAME + ".ACTION_STOP_SERVICE";

    /**
     * Events go out through LocalBroadcastManager, so only receivers in this process that
     * registered with LocalBroadcastManager get them; the widget is reached separately by
     * sendToWidget.
     */
    public static final String EVENT_START_PLAYBACK = Dependence.APP_NAME + ".EVENT_START_PLAYBACK";
    public static final String EVENT_STOP_PLAYBACK = Dependence.APP_NAME + ".EVENT_STOP_PLAYBACK";
    public static final String EVENT_SONG_INFO = Dependence.APP_NAME + ".EVENT_SONG_INFO";
    public static final String EVENT_STATUS = Dependence.APP_NAME + ".EVENT_STATUS";
    public static final String EVENT_ERROR = Dependence.APP_NAME + ".EVENT_ERROR";
    public static final String EVENT_START_CONNECTING = Dependence.APP_NAME + ".EVENT_START_CONNECTING";
    public static final String EVENT_BUFFERING = Dependence.APP_NAME + ".EVENT_BUFFERING";
    public static final String EVENT_BUFFER_STATUS = Dependence.APP_NAME + ".EVENT_BUFFER_STATUS";

    /**
     * Extra keys shared by incoming command intents, outgoing event broadcasts and the widget
     * update intent.
     */
    public static final String FIELD_CHANNEL_ID = "channelId";
    public static final String FIELD_RADIO_TITLE = "radioTitle";
    public static final String FIELD_SONG_INFO = "songInfo";
    public static final String FIELD_EQ_LINE = "eqLine";
    public static final String FIELD_EQ_GAIN = "eqGain";
    public static final String FIELD_EQ_PRESET = "eqPreset";
    public static final String FIELD_PLAYBACK = "playback";
    public static final String FIELD_PLAYBACK_STATE = "playbackState";
    /**
     * onStartCommand reads this same key as the literal "fromBackground".
     */
    public static final String FIELD_FROM_BACKGROUND = "fromBackground";
    public static final String FIELD_ENABLED = "enabled";
    public static final String FIELD_BUFFERING_PROGRESS = "buffering";
    public static final String FIELD_STREAM_HANDLE = "streamHandle";

    /**
     * Delay in milliseconds before reconnecting after a call ends or after focus returns to a
     * paused stream.
     */
    public static final int END_CALL_TIMEOUT = 3000;

    /**
     * Holds one of the three constants below; it starts without focus, so the first
     * tryToGetAudioFocus always sends a request.
     */
    private int audioFocus = AUDIO_NO_FOCUS_NO_DUCK;
    private static final int AUDIO_NO_FOCUS_NO_DUCK = 0;
    private static final int AUDIO_NO_FOCUS_CAN_DUCK = 1;
    private static final int AUDIO_FOCUSED = 2;

    /**
     * Main-looper handler that carries delayed reconnect runnables and toasts; destroyService
     * clears it so nothing queued outlives the service.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * tryReconnect allows 10 retries, or 40 when pref_keep_try_reconnect is on; RECONNECT_TIMEOUT
     * is the 2000 ms base of the retry delay in stopPlayer.
     */
    private static final int MIN_CONNECTION_ATTEMPTS = 10;
    private static final int MAX_CONNECTION_ATTEMPTS = 40;
    private static final int RECONNECT_TIMEOUT = 2000;

    /**
     * Singleton channel list; its current channel is read by nearly every event and broadcast
     * here.
     */
    private RadioList radioList = RadioList.getInstance();

    /**
     * The sleep timer fades over 30000 ms; ducking multiplies the user's stored volume, so a
     * volume of 1.0 plays at 0.2 while ducked.
     */
    public static final int TIMER_FADEOUT_TIME = 30000;
    public static final float VOLUME_DUCK = 0.20f;
    public static final float VOLUME_NORMAL = 1.0f;
    /**
     * Static, so the count survives a new service instance; it is reset to 0 when a stream starts
     * and when showStreamError gives up.
     */
    private static int connectionAttempts = 0;

    /**
     * Guards creation of radioPlayer and its play and stop calls.
     */
    private static final Object lock = new Object();
    /**
     * Null until the first startPlayback creates it, and then reused for every later stream until
     * destroyService releases it.
     */
    private BASSMediaPlayer radioPlayer;

    /**
     * Start empty and are compared case-insensitively in playerReceiveSongTitle to skip repeated
     * metadata; getLastSongInfo joins them.
     */
    private String lastSongArtist = "";
    private String lastSongTitle = "";

    /**
     * Set only by callDetect, read by onIdle, cleared by startPlayback and stopPlayback.
     */
    private final AtomicBoolean pausedForDial = new AtomicBoolean(false);

    /**
     * Created in initService and used for the playback notification and the foreground check.
     */
    NotificationHelper notificationHelper;

    private SharedPreferences prefs;

    private MediaSessionCompat mediaSession;

    private TelephonyManager telephonyManager;
    private CallListener callListener;
    private FirebaseAnalytics firebaseAnalytics;

    ComponentName mediaButtonReceiver;
    private AudioManager audioManager;

    /**
     * Channel that the current connect or pending retry aims at; set in startPlayback and
     * tryReconnect, cleared on a user stop, and compared with the current channel by the retry
     * runnable and by handleMessage.
     */
    private RadioChannel connectingChannel = null;
    /**
     * Makes initService run its body once, and lets destroyService skip teardown when
     * initialisation never finished.
     */
    private boolean initCompleted = false;

    /**
     * Ringing and an active call both go to callDetect, which pauses anything that is playing,
     * ducked or connecting.
     */
    @Override
    public void onCall() {
        callDetect();
    }

    @Override
    public void onOffHook() {
        callDetect();
    }

    @Override
    public void onIdle() {
        LogHelper.e(TAG, "onIdle");
        // Resumes only when the pause came from a call; tryReconnect waits END_CALL_TIMEOUT, 3 s,
        // and counts as a retry attempt.
        if (pausedForDial.get()) {
            tryReconnect(END_CALL_TIMEOUT);
        }
    }

    /**
     * The ordinal is sent as FIELD_PLAYBACK_STATE to the UI and the widget, so reordering these
     * constants changes the numbers receivers see.
     */
    public enum PlaybackState {STOPPED, PLAY, DUCKED, PAUSED, CONNECTING}

    private int random = new Random().nextInt(300);

    /**
     * Written from player callbacks, session callbacks, focus changes and handleMessage; each
     * playback entry point sets it before it starts or stops the player.
     */
    PlaybackState playbackState = PlaybackState.STOPPED;

    /**
     * Player callbacks that turn stream events into state changes, broadcasts and notifications.
     */
    BASSEventListener radioEventsListener = new BASSEventListener() {
        @Override
        public void onInitCompleted(int resultCode) {
            LogHelper.i(TAG, "onInitCompleted");
            // Restores the saved equalizer, preamp and compressor settings each time the player
            // reports it is initialised.
            loadEQ();
        }

        @Override
        public void onBuffering(int percent) {
            sendBuffering(percent);
        }

        @Override
        public void onBufferStatus(int percent) {
            // Buffer fill is broadcast only when pref_show_buffer_bar is on, and it is off by
            // default.
            if (prefs.getBoolean("pref_show_buffer_bar", false)) {
                Intent intent = new Intent();
                intent.setAction(EVENT_BUFFER_STATUS);
                intent.putExtra(FIELD_BUFFERING_PROGRESS, percent);
                LocalBroadcastManager.getInstance(RadioService.this).sendBroadcast(intent);
            }
        }

        @Override
        public void onComplete() {
            LogHelper.i(TAG, "onComplete");
            // An ended stream that was not stopped counts as a failure: stopPlayer with userAction
            // false fades out and schedules a reconnect.
            if (playbackState != PlaybackState.STOPPED) {
                stopPlayer(false, true);
            }
        }

        @Override
        public void onReleased() {
            LogHelper.i(TAG, "onReleased");
        }

        @Override
        public void onError(int code) {
            LogHelper.i(TAG, "onError ", code);
            // Same as onComplete but without a fade, so a failed stream also retries through
            // tryReconnect.
            if (playbackState != PlaybackState.STOPPED) {
                stopPlayer(false, false);
            }
        }

        @Override
        public void onStopPlayback() {
            LogHelper.i(TAG, "onStopPlayback");
            // A stop reported by the player is handled like a user stop: state becomes STOPPED and
            // no retry is scheduled.
            stopPlayback();
        }

        @Override
        public void onStartConnecting() {
            LogHelper.i(TAG, "onStartConnecting");
            sendStartConnecting();
            // While connecting, the notification shows the buffering text with the channel logo
            // and playing set to false.
            showNotification(getString(R.string.buffering), "", AppUtils.getChannelLogo(radioList.getCurrentChannel()), false);
        }

        @Override
        public void onStartPlayback(int handle) {
            LogHelper.i(TAG, "onStartPlayback");
            // If the user stopped during the connect, state is already STOPPED when the stream
            // starts, so the new stream is stopped instead of being reported as playing.
            if (playbackState == PlaybackState.STOPPED) {
                stopPlayback();
            } else {
                playbackState = PlaybackState.PLAY;
                // Resetting the counter gives a later failure the full retry budget again.
                connectionAttempts = 0;
                sendStartPlay(handle);
                // Clears the song of the previous stream; if both stored values were already
                // empty, playerReceiveSongTitle returns early and nothing is sent.
                playerReceiveSongTitle("", "");
            }
        }

        @Override
        public void onMetaInfo(String artist, String title) {
            LogHelper.i(TAG, "onMetaInfo " + artist + " - " + title);

            // History is written before playerReceiveSongTitle filters repeats, so that filter
            // does not apply to this call.
            radioList.addToHistory(artist, title, radioList.getCurrentChannel().id);

            playerReceiveSongTitle(artist, title);
        }
    };

    ArtworkLoadingCallback artworkLoadingCallback = new ArtworkLoadingCallback() {
        @Override
        public void onArtworkLoaded(String artworkKey, Bitmap image) {
            // Artwork loads in the background, so the image is used only if its key still matches
            // the current song, case-insensitively, and the stream is still playing; art that
            // arrives late for an earlier song is dropped.
            if (getLastSongInfo().equalsIgnoreCase(artworkKey) && playbackState == PlaybackState.PLAY) {
                sendSongName(getLastSongInfo());
                showNotification(lastSongArtist, lastSongTitle, image, true);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        LogHelper.d(TAG, "onCreate");
        // A media browser may bind without a start, and connects only once the session exists.
        initService(null);
    }

    @Override
    public void onDestroy() {
        LogHelper.d(TAG, "onDestroy");
        destroyService();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Usually a no-op because onCreate already ran initService; it stays here so the fields
        // are set before the intent is handled.
        initService(intent);

        // Passes media button intents to mediaSessionCallback; other intents are not acted on
        // here.
        MediaButtonReceiver.handleIntent(mediaSession, intent);

        // Starts made from the background ask the notification helper to check the foreground
        // state before the action runs.
        if (intent != null && intent.getBooleanExtra("fromBackground", false)) {
            notificationHelper.checkForeground();
        }

        // A handled action returns START_STICKY so the system restarts the service after killing
        // it; that restart carries a null intent, which falls through to START_NOT_STICKY.
        if (intent != null && intent.getAction() != null) {
            LogHelper.i(TAG, "onStartCommand ", intent.getAction());
            FirebaseCrashlytics.getInstance().log("onStartCommand " + intent.getAction());
            handleMessage(intent.getAction(), intent);
            return START_STICKY;
        }

        stopIfIdle();
        return START_NOT_STICKY;
    }

    /**
     * Order matters: prefs must exist before anything reads them, and the media session must exist
     * before sendStatus, because sendStatus ends in initMediaMetaData, which reads mediaSession.
     */
    private void initService(Intent intent) {
        if (initCompleted) return;

        LogHelper.d(TAG, "initService", intent);

        notificationHelper = new NotificationHelper(this);

        prefs = Prefs.getPrefs(this);
        firebaseAnalytics = FirebaseAnalytics.getInstance(RadioService.this);

        callListener = new CallListener(this);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // CallListener gets this service as its ICallStateListener, so call state changes arrive
        // at onCall, onOffHook and onIdle.
        telephonyManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);

        initMediaSession();

        setupHeadsetListener();

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        initRemoteControls();
        // Sends the starting channel and state so that the UI and the widget match the service
        // from its first start.
        sendStatus();

        initCompleted = true;
    }

    /* MediaBrowserService methods */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root with no extras, whatever package or uid asks.
        LogHelper.d(TAG, "onGetRoot");
        return new BrowserRoot(ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(final String parentId, final Result<List<MediaBrowserCompat.MediaItem>> result) {
        LogHelper.d(TAG, "onLoadChildren");
        if (parentId.equals(ROOT_ID)) {
            result.sendResult(radioList.getMediaChildren(parentId, getResources()));
        } else {
            // Only the root has children; null tells the browser the id can't be listed.
            result.sendResult(null);
        }
    }

    /**
     * Updates the UI and the widget; sendToWidget also rebuilds the session metadata with the new
     * song.
     */
    protected void sendSongName(String songInfo) {
        Intent intent = new Intent();
        intent.setAction(EVENT_SONG_INFO);
        intent.putExtra(FIELD_SONG_INFO, songInfo);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        sendToWidget();
    }

    @Override
    public void onAudioFocusChange(int focusChanged) {
        LogHelper.d(TAG, "onAudioFocusChange. focusChange=", focusChanged);
        // Focus changes only set volume and state here; an actual stop goes through pausePlayback,
        // and a restart through tryReconnect.
        switch (focusChanged) {
            case AudioManager.AUDIOFOCUS_GAIN:
                audioFocus = AUDIO_FOCUSED;
                // Regaining focus restores the stored volume, which defaults to 1.0; a ducked
                // stream kept running, so only its state goes back to PLAY.
                radioPlayer.setVolume(prefs.getFloat("pref_eq_volume", VOLUME_NORMAL));
                // restart media playback
                if (playbackState == PlaybackState.DUCKED) playbackState = PlaybackState.PLAY;
                // Any PAUSED state reconnects here after 3 s, whatever caused the pause.
                if (playbackState == PlaybackState.PAUSED) tryReconnect(END_CALL_TIMEOUT);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Transient loss lowers the volume; permanent loss pauses only if enabled in prefs
                boolean canDuck = focusChanged == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
                        || focusChanged == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
                // Example: with pref_eq_volume 0.8, a transient loss sets the volume to 0.8 * 0.2
                // = 0.16 and the state to DUCKED.
                audioFocus = canDuck ? AUDIO_NO_FOCUS_CAN_DUCK : AUDIO_NO_FOCUS_NO_DUCK;

                if (canDuck) {
                    playbackState = PlaybackState.DUCKED;
                    radioPlayer.setVolume(prefs.getFloat("pref_eq_volume", VOLUME_NORMAL) * VOLUME_DUCK);
                } else {
                    // A permanent loss pauses without a fade only when
                    // pref_pause_on_lost_audio_focus is on, which it is not by default; otherwise
                    // playback goes on at full volume.
                    if (prefs.getBoolean("pref_pause_on_lost_audio_focus", false)) {
                        pausePlayback(false);
                    }
                }
                break;
            default:
                LogHelper.e(TAG, "onAudioFocusChange: Ignoring unsupported focusChange: ", focusChanged);
        }
    }

    private String getLastSongInfo() {
        // Artist "A" and title "B" give "A - B"; an empty title gives "A"; both empty give "". The
        // result is also the artwork key.
        return lastSongArtist + (TextUtils.isEmpty(lastSongTitle) ? "" : " - " + lastSongTitle);
    }

    private void stopRemoteControls() {
    }

    private void initRemoteControls() {
    }

    private void callDetect() {
        // The flag is set before pausePlayback, so onIdle can tell a call pause from a user pause;
        // a stream that was already paused or stopped keeps the flag false and is not resumed
        // after the call.
        if (playbackState != PlaybackState.STOPPED && playbackState != PlaybackState.PAUSED) {
            pausedForDial.set(true);
            pausePlayback(false);
        }
    }

    private void loadEQ() {
        // Band gains come from keys prefixed "pref_eq_preset_", one per EQConfig.EQ_LINES band,
        // each defaulting to 0.0; the negative line numbers below carry the bandwidth, volume and
        // balance prefs.
        radioPlayer.setEQPreset(new EQPreset("", Prefs.getFloatArray(prefs, "pref_eq_preset_", EQConfig.EQ_LINES, 0.0f)));
        radioPlayer.getPreamp().updatePreAmp(prefs.getFloat("pref_eq_preamp", 0));
        // pref_eq_enabled switches both the preamp and the equalizer, just as
        // ACTION_CHANGE_EQ_ENABLED does.
        radioPlayer.getPreamp().setUsePreamp(prefs.getBoolean("pref_eq_enabled", true));
        radioPlayer.setEQParam(-2, prefs.getFloat("pref_eq_bandwidth", 0));
        radioPlayer.setEQParam(-3, prefs.getFloat("pref_eq_volume", VOLUME_NORMAL));
        radioPlayer.setEQParam(-4, prefs.getFloat("pref_eq_balance", 0));
        radioPlayer.getEqConfig().setUseEqualizer(prefs.getBoolean("pref_eq_enabled", true));
        radioPlayer.getEqConfig().setUseCompressor(prefs.getBoolean("pref_compressor_enabled", false));
    }

    private void setupHeadsetListener() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        // This string is the action value of BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, which
        // onReceive compares against.
        filter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
        // ACL disconnects reach onReceive but match no branch there, so they are only logged.
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(headsetListener, filter);
    }

    /**
     * Null whenever the lock is not held.
     */
    private PowerManager.WakeLock wakeLock;

    private void acquireWakeLock() {
        // Acquiring only when null means repeated starts hold a single lock; it has no timeout and
        // stays held until releaseWakeLock.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, POWER_TAG);
            wakeLock.acquire();
            LogHelper.i(TAG, "Acquire wakelock");
        }
    }

    /**
     * If release throws, the exception is printed and wakeLock keeps its value, since the reset
     * sits after the call.
     */
    private void releaseWakeLock() {
        try {
            if (wakeLock != null) {
                wakeLock.release();
            }
            wakeLock = null;
            LogHelper.i(TAG, "Stop wakelock");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    BroadcastReceiver headsetListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts without an action are ignored before any branch runs.
            if (TextUtils.isEmpty(action)) return;

            LogHelper.i(TAG, "headsetListener:", action);
            LogHelper.i(TAG, "isBluetoothA2dpOn:", audioManager.isBluetoothA2dpOn());

            if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, -1);
                // Only an A2DP disconnect counts; an A2DP connect does not resume playback.
                if (state == BluetoothA2dp.STATE_DISCONNECTED) {
                    headsetPlugChanged(false);
                }
            } else if (action.equals(Intent.ACTION_HEADSET_PLUG) && !isInitialStickyBroadcast()) {
                int state = intent.getIntExtra("state", -1);
                if (state == 1) {
                    headsetPlugChanged(true);
                } else if (state == 0) {
                    headsetPlugChanged(false);
                }
            } else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
                if (state == BluetoothHeadset.STATE_CONNECTED) {
                    headsetPlugChanged(true);
                } else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
                    headsetPlugChanged(false);
                }
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int blueToothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (blueToothState) {
                    case BluetoothAdapter.STATE_OFF:
                        LogHelper.i(TAG, "Bluetooth off");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        LogHelper.i(TAG, "Turning Bluetooth off...");
                        // Only the turning-off step counts as a disconnect, and only while audio
                        // is routed to A2DP.
                        if (audioManager.isBluetoothA2dpOn()) {
                            headsetPlugChanged(false);
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        LogHelper.i(TAG, "Bluetooth on");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        LogHelper.i(TAG, "Turning Bluetooth on...");
                        break;
                }
            }
        }

        private void headsetPlugChanged(boolean connected) {
            LogHelper.d(TAG, "headsetPlugChanged:", connected);
            // A connect resumes only a PAUSED stream, whatever paused it; a disconnect pauses only
            // PLAY, not DUCKED or CONNECTING, and without a fade when pref_pause_on_unplug is on,
            // which is the default.
            if (connected && playbackState == PlaybackState.PAUSED) {
                resumePlayback();
            } else if (!connected && playbackState == PlaybackState.PLAY) {
                if (prefs.getBoolean("pref_pause_on_unplug", true)) {
                    pausePlayback(false);
                }
            }
        }
    };


    private void initMediaSession() {
        String mediaButtonReceiverName = MediaButtonIntentReceiver.class.getName();
        // Media buttons are routed to MediaButtonIntentReceiver in this package.
        mediaButtonReceiver = new ComponentName(getPackageName(), mediaButtonReceiverName);

        mediaSession = new MediaSessionCompat(this, TAG + " " + getPackageName(), mediaButtonReceiver, null);
        mediaSession.setCallback(mediaSessionCallback);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Gives the session token to MediaBrowserServiceCompat so browser clients can connect;
        // initService runs this from onCreate.
        setSessionToken(mediaSession.getSessionToken());
        Context context = getApplicationContext();
        Intent sessionIntent = new Intent(context, RadioActivity.class);
        // Tapping the session opens RadioActivity; FLAG_UPDATE_CURRENT reuses a pending intent
        // with request code 99.
        PendingIntent sessionActivityPendingIntent = PendingIntent.getActivity(context, 99, sessionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mediaSession.setSessionActivity(sessionActivityPendingIntent);

        Bundle extras = new Bundle();
        CarHelper.setSlotReservationFlags(extras, true, true, true);

        mediaSession.setExtras(extras);

        mediaSession.setActive(true);

        // The first published state is STOPPED, offering play, previous and next.
        toggleMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED);
    }

    /**
     * Session transport controls map onto the same methods and actions as start intents; onCommand
     * only logs.
     */
    MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            LogHelper.d(TAG, "media command:", command, "  extras=", extras);
        }

        @Override
        public void onPlay() {
            LogHelper.d(TAG, "media play");
            resumePlayback();
        }

        @Override
        public void onSkipToPrevious() {
            LogHelper.d(TAG, "media skipToPrev");
            // A null intent is passed, which is enough because the next and previous branches of
            // handleMessage read no extras.
            handleMessage(ACTION_PLAY_PREV_STREAM, null);
        }

        @Override
        public void onSkipToNext() {
            LogHelper.d(TAG, "media skipToNext");
            handleMessage(ACTION_PLAY_NEXT_STREAM, null);
        }

        @Override
        public void onStop() {
            LogHelper.d(TAG, "media stop");
            stopPlayback();
        }

        @Override
        public void onPause() {
            LogHelper.d(TAG, "media pause");
            // A pause from the session fades out over 1000 ms.
            pausePlayback(true);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            LogHelper.d(TAG, "playFromMediaId mediaId:", mediaId, "  extras=", extras);

            // The media id is parsed as an integer channel id; a non-numeric id makes
            // Integer.valueOf throw NumberFormatException.
            radioList.setCurrentChannel(radioList.getChannel(Integer.valueOf(mediaId)));
            resumePlayback();
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            LogHelper.d(TAG, "media playFromSearch  query=", query, " extras=", extras);

            RadioChannel result;

            if (TextUtils.isEmpty(query)) {
                // The user provided generic string e.g. 'Play music'
                result = radioList.getRandomChannel();
            } else {
                result = radioList.searchForChannel(query);
            }

            // No match stops playback and publishes STATE_ERROR with the search error text,
            // offering play, previous and next.
            if (result != null) {
                radioList.setCurrentChannel(result);
                resumePlayback();
            } else {
                stopPlayback();
                toggleMediaPlaybackState(PlaybackStateCompat.STATE_ERROR, 0, getString(R.string.search_error));
            }
        }
    };


    /**
     * Tears down in order: queued retries, the headset receiver, the player, the call listener,
     * the wake lock, and finally the session.
     */
    private void destroyService() {
        if (!initCompleted) return;

        LogHelper.d(TAG, "destroyService");

        // Pending reconnects must not start a stream after the service is gone.
        handler.removeCallbacksAndMessages(null);

        unregisterReceiver(headsetListener);

        if (radioPlayer != null) {
            radioPlayer.release();
        }

        try {
            // Listening with 0, LISTEN_NONE, stops the call callbacks from reaching this service.
            if (telephonyManager != null) telephonyManager.listen(callListener, 0);
            callListener = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        releaseWakeLock();

        mediaSession.setActive(false);
        mediaSession.release();

        stopRemoteControls();
    }

    private void stopPlayback() {
        // State is set before stopPlayer so player callbacks that check for STOPPED see it;
        // clearing pausedForDial stops onIdle from restarting; a user stop fades out and schedules
        // no retry.
        playbackState = PlaybackState.STOPPED;
        pausedForDial.set(false);
        stopPlayer(true, true);
    }

    private void tryToGetAudioFocus() {
        LogHelper.d(TAG, "tryToGetAudioFocus");
        // Asks only when focus is not held; startPlayback ignores the outcome and plays either
        // way.
        if (audioFocus != AUDIO_FOCUSED) {
            int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocus = AUDIO_FOCUSED;
            }
        }
    }

    private void giveUpAudioFocus() {
        LogHelper.d(TAG, "giveUpAudioFocus");
        // Abandons focus only while fully focused, so a ducked stream gives nothing up here.
        if (audioFocus == AUDIO_FOCUSED && audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocus = AUDIO_NO_FOCUS_NO_DUCK;
        }
    }

    /**
     * Values are read when the player is created, and it is created only once, so later pref
     * changes reach only a player made after destroyService.
     */
    private BASSConfig getBassConfig() {
        return new BASSConfig(
                "YOUR_BASS_LICENSE_KEY",
                prefs.getInt("pref_audio_dev_buffer_size", 50),
                prefs.getInt("pref_net_buffer_size", 5000),
                44100,
                prefs.getInt("pref_stuck_buffer_timeout", 10000),
                true

                );
    }

    /**
     * Callers set playbackState first; resumePlayback sets CONNECTING so that onStartPlayback and
     * pending retries treat the stream as wanted.
     */
    private void startPlayback() {
        LogHelper.i(TAG, "startPlayer");
        pausedForDial.set(false);

        tryToGetAudioFocus();

        synchronized (lock) {

            // Creating and starting the player under one lock keeps a concurrent stopPlayer from
            // running between creation and play.
            if (radioPlayer == null) radioPlayer = new BASSMediaPlayer(this, radioEventsListener, getBassConfig());

            // Recorded before play so that handleMessage can see which channel a connect is aimed
            // at.
            connectingChannel = radioList.getCurrentChannel();

            // With use_proxy off an empty proxy is passed; with it on, proxy_server is used,
            // defaulting to an empty string.
            if (!prefs.getBoolean("use_proxy", false)) {
                radioPlayer.play(radioList.getCurrentChannel().getStream(), "");
            } else {
                radioPlayer.play(radioList.getCurrentChannel().getStream(), prefs.getString("proxy_server", ""));
            }

            // The wake lock is taken only after play is issued, and stays held through retries
            // until a user stop.
            acquireWakeLock();
        }
    }

    private void pausePlayback(boolean pause) {
        // Passes userAction true, so the UI shows paused and no retry is scheduled; pause selects
        // a 1000 ms fade instead of none.
        playbackState = PlaybackState.PAUSED;
        stopPlayer(true, pause);
    }

    private void resumePlayback() {
        // CONNECTING is set before starting so that onStartPlayback moves the state to PLAY and
        // the retry runnable's state check passes.
        playbackState = PlaybackState.CONNECTING;
        startPlayback();
    }

    private void stopPlayer(boolean userAction, boolean fade) {
        // Fade true means 1000 ms, false means 0.
        stopPlayer(userAction, fade ? 1000 : 0);
    }

    private void stopPlayer(boolean userAction, int fadeout) {
        LogHelper.i(TAG, "stopPlayer ", userAction);
        // Focus is given up on both paths, including before an automatic retry, and
        // tryToGetAudioFocus asks again when the retry starts.
        giveUpAudioFocus();

        synchronized (lock) {
            if (radioPlayer != null) radioPlayer.stop(fadeout);

            // A user stop tells the UI, drops connectingChannel, releases the wake lock and marks
            // the notification paused; any other stop keeps those and retries.
            if (userAction) {
                sendStopPlay();
                connectingChannel = null;
                releaseWakeLock();
                notificationHelper.updatePlayState(false);
            } else {
                // The delay is 2000 to 2999 ms; for example nextInt returning 437 gives a retry
                // after 2437 ms.
                tryReconnect(new Random().nextInt(1000) + RECONNECT_TIMEOUT);
            }
        }
    }

    private void stopIfIdle() {
        LogHelper.d(TAG, "stopIfIdle " + playbackState);
    }

    /**
     * The artist slot carries the song info and the title slot the channel name; a duration of -1
     * marks a live stream.
     */
    private void initMediaMetaData() {
        LogHelper.i(TAG, "initMediaMetaData");
        MediaMetadataCompat.Builder metaData = new MediaMetadataCompat.Builder();
        metaData.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, getLastSongInfo());
        metaData.putText(MediaMetadataCompat.METADATA_KEY_TITLE, radioList.getCurrentChannel().name);
        metaData.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1);
        Bitmap art = null;

        // Track art is looked up only while playing; a null result falls back to the channel logo.
        if (playbackState == PlaybackState.PLAY) {
            art = ArtworkLoader.getImage(getLastSongInfo(), null);
        }

        if (art == null) {
            art = AppUtils.getChannelLogo(radioList.getCurrentChannel());
        }

        if (art != null) {
            metaData.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, art);
            // The lock-screen art is added only when pref_lockscreen_notification is on, which is
            // the default; the display icon is always set when there is art.
            if (prefs.getBoolean("pref_lockscreen_notification", true)) {
                metaData.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, art);
            }
        }
        // Metadata is skipped after destroyService has deactivated the session.
        if (mediaSession.isActive()) mediaSession.setMetadata(metaData.build());
    }

    /**
     * Each call counts one attempt: with pref_keep_try_reconnect off, calls 1 to 10 schedule a
     * retry and the 11th, seeing 10, shows the error and stops.
     */
    private void tryReconnect(int timeout) {

        playbackState = PlaybackState.CONNECTING;

        sendStartConnecting();

        // Records the target channel so the delayed runnable can tell whether the user switched
        // channels in the meantime.
        connectingChannel = radioList.getCurrentChannel();

        int attempts = prefs.getBoolean("pref_keep_try_reconnect", false) ? MAX_CONNECTION_ATTEMPTS : MIN_CONNECTION_ATTEMPTS;
        if (connectionAttempts < attempts) {
            connectionAttempts++;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Runs on the main thread after the delay, as the user's actions do. It
                    // resumes only if nothing has changed meanwhile: state still CONNECTING and
                    // the same channel still current. A user stop, a pause or a channel switch
                    // during the wait makes the pending reconnect do nothing.
                    if (playbackState == PlaybackState.CONNECTING
                            && connectingChannel != null
                            && connectingChannel.equals(radioList.getCurrentChannel())) {
                        resumePlayback();
                    }

                }
            }, timeout);
        } else {
            showStreamError();
            // STOPPED is set before stopPlayer so player callbacks do not start another retry;
            // userAction true also keeps stopPlayer from calling tryReconnect again.
            playbackState = PlaybackState.STOPPED;
            stopPlayer(true, false);
        }
    }

    private void showStreamError() {
        // Resets the counter so the next manual play has the full retry budget.
        connectionAttempts = 0;
        // The toast is posted onto the main looper rather than shown from the current thread.
        handler.post(() -> Toast.makeText(RadioService.this, R.string.network_error, Toast.LENGTH_SHORT).show());
    }

    private void sendStopPlay() {
        Intent i = new Intent();
        i.setAction(EVENT_STOP_PLAYBACK);
        i.putExtra(FIELD_CHANNEL_ID, radioList.getCurrentChannel().id);
        i.putExtra(FIELD_RADIO_TITLE, radioList.getCurrentChannel().name);

        LocalBroadcastManager.getInstance(RadioService.this).sendBroadcast(i);

        // A stopped stream is published as PAUSED, not STOPPED, so controllers offer play and
        // stop.
        toggleMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);

        sendToWidget();
    }

    private void sendStartPlay(int streamHandle) {
        Intent i = new Intent();
        i.setAction(EVENT_START_PLAYBACK);
        i.putExtra(FIELD_CHANNEL_ID, radioList.getCurrentChannel().id);
        i.putExtra(FIELD_RADIO_TITLE, radioList.getCurrentChannel().name);
        // The BASS stream handle is passed so receivers can attach to the running stream.
        i.putExtra(FIELD_STREAM_HANDLE, streamHandle);

        LocalBroadcastManager.getInstance(RadioService.this).sendBroadcast(i);

        toggleMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);

        sendToWidget();
    }

    private void sendBuffering(int buffering) {
        Intent i = new Intent();
        i.setAction(EVENT_BUFFERING);
        i.putExtra(FIELD_BUFFERING_PROGRESS, buffering);

        LocalBroadcastManager.getInstance(RadioService.this).sendBroadcast(i);

        // The percent is used as both the state position and the buffered position; the widget is
        // not updated for buffering.
        toggleMediaPlaybackState(PlaybackStateCompat.STATE_BUFFERING, buffering, null);
    }

    private void sendStartConnecting() {
        Intent i = new Intent();
        i.setAction(EVENT_START_CONNECTING);
        i.putExtra(FIELD_CHANNEL_ID, radioList.getCurrentChannel().id);
        i.putExtra(FIELD_RADIO_TITLE, radioList.getCurrentChannel().name);

        LocalBroadcastManager.getInstance(RadioService.this).sendBroadcast(i);

        toggleMediaPlaybackState(PlaybackStateCompat.STATE_CONNECTING);
        sendToWidget();
    }

    private void sendStatus() {
        Intent i = new Intent();
        i.setAction(EVENT_STATUS);
        i.putExtra(FIELD_CHANNEL_ID, radioList.getCurrentChannel().id);
        i.putExtra(FIELD_RADIO_TITLE, radioList.getCurrentChannel().name);
        i.putExtra(FIELD_SONG_INFO, getLastSongInfo());
        // FIELD_PLAYBACK is true only for PLAY, so a ducked stream reports false; the exact state
        // is in FIELD_PLAYBACK_STATE as an ordinal.
        i.putExtra(FIELD_PLAYBACK, playbackState == PlaybackState.PLAY);
        i.putExtra(FIELD_PLAYBACK_STATE, playbackState.ordinal());
        // The stream handle is included only once a player exists.
        if (radioPlayer != null) {
            i.putExtra(FIELD_STREAM_HANDLE, radioPlayer.getHandle());
        }

        LocalBroadcastManager.getInstance(RadioService.this).sendBroadcast(i);

        sendToWidget();
    }

    private void sendToWidget() {
        LogHelper.i(TAG, "sendToWidget");
        // An explicit broadcast to PlayWidgetProvider, so it is not sent through
        // LocalBroadcastManager.
        Intent playerStatusChanged = new Intent(RadioService.this, PlayWidgetProvider.class);
        playerStatusChanged.setAction(PlayWidgetProvider.ACTION_WIDGET_UPDATE);
        playerStatusChanged.putExtra(FIELD_CHANNEL_ID, radioList.getCurrentChannel().id);
        playerStatusChanged.putExtra(FIELD_RADIO_TITLE, radioList.getCurrentChannel().name);
        playerStatusChanged.putExtra(FIELD_SONG_INFO, getLastSongInfo());
        playerStatusChanged.putExtra(FIELD_PLAYBACK_STATE, playbackState.ordinal());
        sendBroadcast(playerStatusChanged);

        // Every widget update also rebuilds the session metadata, so all the send methods that
        // call this refresh it as well.
        initMediaMetaData();
    }

    /**
     * The intent may be null only for actions that read no extras, as with the next and previous
     * calls from the session callback.
     */
    public void handleMessage(String action, Intent intent) {
        if (action.equals(ACTION_PLAY_STREAM)) {
            int channelId = intent.getIntExtra(FIELD_CHANNEL_ID, -1);
            LogHelper.i(TAG, "ACTION_PLAY_STREAM ", channelId);
            RadioChannel currentChannel;
            // A missing channel id, -1, means the current channel.
            if (channelId != -1) {
                currentChannel = radioList.getChannel(channelId);
            } else {
                currentChannel = radioList.getCurrentChannel();
            }

            // Acts as a toggle: playing channel 5 and asking for 5 stops it, and so does asking
            // for 5 while a connect to 5 is pending; asking for 7 switches to 7 and connects, and
            // so does asking for 5 while it is paused or ducked.
            if (radioList.getCurrentChannel().equals(currentChannel)
                    && playbackState == PlaybackState.PLAY) {
                stopPlayback();
            } else if (radioList.getCurrentChannel().equals(currentChannel)
                    && currentChannel.equals(connectingChannel)
                    && playbackState == PlaybackState.CONNECTING) {
                stopPlayback();
            } else {
                radioList.setCurrentChannel(currentChannel);
                resumePlayback();
            }
        } else if (action.equals(ACTION_PLAY_NEXT_STREAM)) {
            // Next and previous switch the channel and connect even from STOPPED.
            radioList.setCurrentChannel(radioList.getNextChannel());
            resumePlayback();
        } else if (action.equals(ACTION_PLAY_PREV_STREAM)) {
            radioList.setCurrentChannel(radioList.getPrevChannel());
            resumePlayback();
        } else if (action.equals(ACTION_STOP_PLAYBACK)) {
            stopPlayback();
            stopIfIdle();
        } else if (action.equals(ACTION_SLEEP_TIMER)) {
            // Starts a 30 s fade on the live player; playbackState is not changed here.
            if (radioPlayer != null) radioPlayer.startFadeOut(TIMER_FADEOUT_TIME);
            stopIfIdle();
        } else if (action.equals(ACTION_PAUSE_PLAYBACK)) {
            pausePlayback(true);
        } else if (action.equals(ACTION_SEND_STATUS)) {
            sendStatus();
            stopIfIdle();
        } else if (action.equals(ACTION_AUTOSTART)) {
            // Autostart connects only from STOPPED, so it never interrupts a stream that is paused
            // or connecting.
            if (playbackState == PlaybackState.STOPPED)
                resumePlayback();
        } else if (action.equals(ACTION_CHANGE_EQ_PARAM)) {
            // Line defaults to 0 and gain to 0; only the live player changes, while loadEQ reads
            // the prefs whenever a player initialises.
            int param = intent.getIntExtra(FIELD_EQ_LINE, 0);
            float value = intent.getFloatExtra(FIELD_EQ_GAIN, 0);
            if (radioPlayer != null) radioPlayer.setEQParam(param, value);
            stopIfIdle();
        } else if (action.equals(ACTION_SET_EQ_PRESET)) {
            EQPreset preset = intent.getParcelableExtra(FIELD_EQ_PRESET);
            if (radioPlayer != null) radioPlayer.setEQPreset(preset);
        } else if (action.equals(ACTION_CHANGE_EQ_ENABLED)) {
            if (radioPlayer != null) {
                // One flag switches both the equalizer and the preamp, defaulting to enabled when
                // the extra is missing.
                radioPlayer.getEqConfig().setUseEqualizer(intent.getBooleanExtra(FIELD_ENABLED, true));
                radioPlayer.getPreamp().setUsePreamp(intent.getBooleanExtra(FIELD_ENABLED, true));
            }
            stopIfIdle();
        } else if (action.equals(ACTION_CHANGE_COMPRESSOR_ENABLED)) {
            if (radioPlayer != null) {
                radioPlayer.getEqConfig().setUseCompressor(intent.getBooleanExtra(FIELD_ENABLED, true));
            }
            stopIfIdle();
        } else if (action.equals(ACTION_ADD_TO_FAVORITE)) {
            // The toast and status broadcast happen only when setLastHistoryFavorite reports
            // success.
            if (RadioList.getInstance().setLastHistoryFavorite(true)) {
                Toast.makeText(RadioService.this, R.string.track_to_favorites, Toast.LENGTH_SHORT).show();
                sendStatus();
            }
        } else if (action.equals(ACTION_STOP_SERVICE_IF_IDLE)) {
            // The service ends here only from STOPPED; any other state keeps it running.
            if (playbackState == PlaybackState.STOPPED)
                stopSelf();
        } else if (action.equals(ACTION_STOP_SERVICE)) {
            // Playback is stopped first so that focus, the wake lock and the UI are dealt with
            // before stopSelf leads to onDestroy.
            stopPlayback();
            stopSelf();
        }
    }

    public void playerReceiveSongTitle(String lastSongArtist, String lastSongTitle) {

        // Repeated metadata, compared case-insensitively, returns early with no broadcast,
        // notification or artwork request.
        if (this.lastSongArtist.equalsIgnoreCase(lastSongArtist)
                && this.lastSongTitle.equalsIgnoreCase(lastSongTitle)) return;

        this.lastSongArtist = lastSongArtist;
        this.lastSongTitle = lastSongTitle;

        sendSongName(getLastSongInfo());

        // The notification shows the channel logo at once; if pref_load_track_image is on (off by
        // default), loaded track art replaces it through artworkLoadingCallback.
        showNotification(lastSongArtist, lastSongTitle, AppUtils.getChannelLogo(radioList.getCurrentChannel()), true);
        if (prefs.getBoolean("pref_load_track_image", false)) {
            ArtworkLoader.getImage(getLastSongInfo(), artworkLoadingCallback);
        }
    }

    private void showNotification(String artist, String title, Bitmap bitmap, boolean playing) {
        LogHelper.i(TAG, "showNotification " + playing);

        // The channel name is the notification's first line, above the artist and title.
        String name = radioList.getCurrentChannel().name;
        notificationHelper.showNotification(
                name,
                artist,
                title,
                bitmap,
                mediaSession,
                true,
                playing
        );
    }

    private void hideNotification() {
        notificationHelper.killNotification();
    }

    /*
     * MediaSession support
     */
    private void toggleMediaPlaybackState(int state) {
        // Shorthand for states that need no buffering position or error message.
        toggleMediaPlaybackState(state, 0, null);
    }

    /**
     * Every built state offers previous and next; STOPPED and ERROR add play, PLAYING, CONNECTING
     * and BUFFERING add pause and stop, and PAUSED adds play and stop.
     */
    private void toggleMediaPlaybackState(int state, long bufferingPosition, String errorMessage) {
        PlaybackStateCompat newPlaybackState = null;
        switch (state) {
            case PlaybackStateCompat.STATE_STOPPED: {
                newPlaybackState = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_PLAY)
                        .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                        .build();
                break;
            }
            case PlaybackStateCompat.STATE_PLAYING: {
                // Live streams have no position, so -1 is passed instead of a time.
                newPlaybackState = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP)
                        .setState(state, -1, 1.0f)
                        .build();
                break;
            }
            case PlaybackStateCompat.STATE_CONNECTING: {
                newPlaybackState = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP)
                        .setState(state, -1, 1.0f)
                        .build();
                break;
            }
            case PlaybackStateCompat.STATE_BUFFERING: {
                newPlaybackState = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP)
                        .setState(state, bufferingPosition, 1.0f)
                        .setBufferedPosition(bufferingPosition)
                        .build();
                break;
            }
            case PlaybackStateCompat.STATE_PAUSED: {
                newPlaybackState = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY)
                        .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                        .build();
                break;
            }
            case PlaybackStateCompat.STATE_ERROR: {
                newPlaybackState = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_PLAY)
                        .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                        .setErrorMessage(errorMessage)
                        .build();
                break;
            }
        }
        // States outside the switch leave newPlaybackState null, and the session keeps its
        // previous state.
        if (newPlaybackState != null) {
            try {
                mediaSession.setPlaybackState(newPlaybackState);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
}
