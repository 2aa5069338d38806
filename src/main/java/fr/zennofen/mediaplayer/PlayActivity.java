/*
 * Full-screen video player that plays a list of video paths passed in by intent, using one
 * MediaPlayer drawn on a SurfaceView, either in list order or by branching through a scenario
 * descriptor. Playback begins when the surface is created. playVideo resets the player,
 * preparePlayer picks either a direct path or a URL from the local HttpServer, and
 * startVideoPlayback runs once both onPrepared and a video size are known. A Timer polls the
 * position every 100 ms to stop near the end, then either shows scenario choice buttons or waits
 * for the user. onCompletion then moves on, opens FinQuestionActivity at the pause index, or
 * finishes. State changes go to the command station as short codes through sendMessage, and to the
 * main screen as local broadcasts; the main screen can also ask this activity to finish.
 */
package fr.zennofen.mediaplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calmetor.draw.activity.DrawingActivity;
import com.calmetor.draw.activity.DrawingActivityListener;

import fr.zennofen.mediaplayer.constants.Constants;
import fr.zennofen.mediaplayer.util.ClientPosteCommande;
import fr.zennofen.mediaplayer.util.HttpServer;
import fr.zennofen.mediaplayer.util.ScenarioChoiceDescriptor;
import fr.zennofen.mediaplayer.util.ScenarioDescriptor;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Plays a playlist of videos, optionally following a scenario.
 */
public class PlayActivity extends DrawingActivity
        implements MediaPlayer.OnCompletionListener, View.OnClickListener, SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener, DrawingActivityListener {
    public static final String EXTRA_PLAYLIST = "playlist";
    public static final String EXTRA_SCENARIO = "scenario";
    /**
     * Intent key for the playlist index after which playback stops; onCreate reads the same
     * literal "pause_at", defaulting to -1.
     */
    public static final String EXTRA_PAUSE_AT = "pause_at";
    /**
     * Intent key for a flag that is only forwarded to FinQuestionActivity, and only when it is
     * true.
     */
    public static final String EXTRA_PAUSE_AT_LIGHT = "pause_at_light";
    /**
     * Action of the local broadcasts this activity listens to; only the finish message below
     * triggers anything.
     */
    public static final String MESSAGE_FOR_PLAYACTIVITY_LABEL = "Message For PlayActivity";
    public static final String MESSAGE_FOR_PLAYACTIVITY_FINISH = "Finish PlayActivity";
    private static final String TAG = "PlayActivity";
    /**
     * Request code for FinQuestionActivity; onActivityResult matches its result against the three
     * codes below.
     */
    private static final int DIALOG_FIN_QUESTION = 100;
    /**
     * Result code from FinQuestionActivity that continues with the next playlist entry.
     */
    protected static final int VOIR_REPONSE = 101;
    /**
     * Result code that ends this activity with RESULT_OK and sends "A" to the command station.
     */
    protected static final int VOIR_GRILLE_CORRECTION = 102;
    /**
     * Result code that ends this activity with RESULT_CANCELED and sends "A" to the command
     * station.
     */
    protected static final int QUITTER = 103;
    private static final int VIDEO_POSITION_CHECK_INTERVAL = 100; // length in ms for the position check loop
    private static final int VIDEO_POSITION_TRIGGER = 1150; // length in ms for pausing video at end
    SurfaceView playerSurfaceView;
    SurfaceHolder surfaceHolder;
    /**
     * The live instance, exposed statically; set in onCreate and cleared in onDestroy.
     */
    public static Activity activity;
    /**
     * Set by the timer thread when the current video comes within VIDEO_POSITION_TRIGGER ms of its
     * end. Read on the UI thread to decide whether a tap or right key resumes playback or toggles
     * pause. Cleared when a new video is loaded or when pause() restarts playback.
     */
    private boolean pauseFinVideo = false;
    private Timer timer;
    /**
     * Becomes true when the current video has no choice descriptor; the next completion then ends
     * the scenario with RESULT_OK.
     */
    private boolean finScenario = false;
    /**
     * While true, the back key closes the drawing overlay instead of leaving the activity.
     */
    private boolean isDrawing = false;
    private View mDrawingView;
    private View mDrawingButton;
    private Button mScenarioChoiceButton1;
    private Button mScenarioChoiceButton2;
    private Button mScenarioChoiceButton3;
    private View mScenarioPanel;
    /**
     * The single player instance; it is reused through reset() across videos and set to null once
     * released, so later null checks skip it and playVideo builds a new one.
     */
    private MediaPlayer MonPlayer;
    private String[] mPlaylist;
    private String mGroupName;
    private ScenarioDescriptor mScenarioDescriptor;
    private RightsManager mRightsManager;
    private HttpServer mServer;
    private SharedPreferences prefs;
    private int mPauseAt; // Index de la vidéo après laquelle on interrompt la lecture (-1 = aucune)
    private boolean mPauseAtLight; // renvoyé à FinQuestionActivity
    private int mSequenceMode; // Mode de séquence, envoyé au poste de commande
    /**
     * Index into mPlaylist of the video being played. It defaults to 0 and, with a scenario,
     * starts at the scenario's starting video. Choices, the left and right keys, and completion
     * move it.
     */
    private int mIndex;
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Together with mIsVideoReadyToBePlayed, this gates startVideoPlayback: playback starts only
     * once both are true. doCleanUp clears both before each video.
     */
    private boolean mIsVideoSizeKnown = false;
    private boolean mIsVideoReadyToBePlayed = false;
    /**
     * Records that the main screen requested the finish. This blocks a second finish() and makes
     * onDestroy announce "PlayActivity finished".
     */
    private boolean mIsActivityFinishedFromMainActivity = false;
    private ImageView mImageViewBouton;
    private Button mNumQuestionBouton;
    /**
     * Set after each finish() call so that the later onPause does not send a "P" code.
     */
    boolean bIsFinishing = false;
    /**
     * Decided once in onCreate from the group name; it enables the question number button for
     * every video.
     */
    boolean bShowNumQuestion = false;

    /**
     * Handler for Messages from the MainActivity
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only to the finish message. The flag check makes a repeated broadcast
            // harmless, because finish() runs once.
            String message = intent.getStringExtra("message");
            Log.i("receiver", "Got message: " + message);

            if (message == null) return;

            if (MESSAGE_FOR_PLAYACTIVITY_FINISH.equals(message)) {
                Log.v(TAG, "Message received :" + message);
                if (mIsActivityFinishedFromMainActivity == false) {
                    finish();
                    bIsFinishing = true;
                    mIsActivityFinishedFromMainActivity = true;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        Log.v(TAG, "onCreate");

        // Published before any other setup, so the instance is reachable while the rest of
        // onCreate runs.
        activity = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Dismiss the keyguard
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // Keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mRightsManager = new RightsManager(this);

        Intent intent = getIntent();
        mPlaylist = intent.getStringArrayExtra(EXTRA_PLAYLIST);
        // With no videos there is nothing to play: the user sees a toast and the activity ends
        // before any view or receiver is set up.
        if (mPlaylist == null || mPlaylist.length == 0) {
            Log.e(TAG, "Undefined or empty playlist");
            Toast.makeText(this, "Contenu vide", Toast.LENGTH_SHORT).show();
            finish();
            bIsFinishing = true;
            return;
        }

        mScenarioDescriptor = (ScenarioDescriptor) intent.getSerializableExtra(EXTRA_SCENARIO);
        // A scenario starts from its named video rather than from index 0. getVideoIndex returns
        // -1 when no playlist entry ends with that name.
        if (mScenarioDescriptor != null) {
            mIndex = getVideoIndex(mScenarioDescriptor.getStartingVideoName());
            finScenario = false;
        }

        mScenarioPanel = findViewById(R.id.scenario_choices);
        mScenarioChoiceButton1 = findViewById(R.id.scenario_choice_1);
        mScenarioChoiceButton2 = findViewById(R.id.scenario_choice_2);
        mScenarioChoiceButton3 = findViewById(R.id.scenario_choice_3);

        mGroupName = intent.getStringExtra("group_name");
        mPauseAt = intent.getIntExtra("pause_at", -1);
        mPauseAtLight = intent.getBooleanExtra("pause_at_light", false);
        mSequenceMode = intent.getIntExtra("seq_mode", 0);
        String libelleSerie = intent.getStringExtra("libelle_serie");

        findViewById(R.id.tvVideo).setOnClickListener(this);

        // Affichage du numero/indice de la question
        mNumQuestionBouton = findViewById(R.id.numQuestionBouton);
        // Shows the question number when the group name contains "ED", or contains both "PRO" and
        // "DVD".
        if (mGroupName.contains("ED") || (mGroupName.contains("PRO") && mGroupName.contains("DVD"))) {
            bShowNumQuestion = true;
        }
        mImageViewBouton = findViewById(R.id.imageViewBouton);

        TextView textSerie = findViewById(R.id.SerieTitle);
        textSerie.setText(libelleSerie);

        playerSurfaceView = this.findViewById(R.id.surface);
        surfaceHolder = playerSurfaceView.getHolder();
        // Playback is deferred to surfaceCreated, because the player needs this holder as its
        // display.
        surfaceHolder.addCallback(this);

        bIsFinishing = false;

        // Setup Drawing View
        mDrawingView = findViewById(R.id.drawing_view);
        mDrawingButton = findViewById(R.id.drawingBouton);
        // Opening the drawing overlay hides the status icon and the drawing button. isDrawing then
        // routes the back key to onDrawingClose.
        mDrawingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawingView.setVisibility(View.VISIBLE);
                mDrawingButton.setVisibility(View.GONE);
                mImageViewBouton.setVisibility(View.GONE);
                isDrawing = true;
            }
        });

        initDrawingView(this);

        // Send Broadcast events for synchronization with MainActivity
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(MESSAGE_FOR_PLAYACTIVITY_LABEL));
        mIsActivityFinishedFromMainActivity = false; // reset the control variable
        sendMessageStarted();
    }

    // Timer used to detect the end of the current video
    private void startVideoEndTimer() {
        // Do nothing if no scenario and pause option is not enabled
        if ((prefs.getBoolean(getString(R.string.pref_key_pauseCoursVideo), false) ||
                (hasScenario()))) {
            // Cancels any earlier timer first, so only one polling task runs per video.
            stopVideoEndTimer();
            timer = new Timer();
            // The task runs on the Timer's own thread. UI work is therefore posted through
            // runOnUiThread, directly here or inside pause() and scenarioChoice().
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (MonPlayer != null) {
                        try {
                            // Si la vidéo n'est pas en pause, trigger l'action au choix si on approche de la fin
                            if (!pauseFinVideo && MonPlayer.isPlaying() &&
                                    (MonPlayer.getDuration() - MonPlayer.getCurrentPosition()) < VIDEO_POSITION_TRIGGER) {
                                pauseFinVideo = true; // mettre en pause
                                Log.d(TAG, "Timer - Video pause : " + MonPlayer.getCurrentPosition() + " / " + MonPlayer.getDuration());

                                if (hasScenario()) {
                                    scenarioChoice(); // si scénario cache image, menu
                                } else {
                                    pause();
                                    PlayActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(PlayActivity.this, getString(R.string.activity_play_pause_on_end_video_message), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 0, VIDEO_POSITION_CHECK_INTERVAL); //toutes les 100millisecontes
        }
    }

    private void stopVideoEndTimer() {
        // A cancelled Timer cannot be rescheduled, so startVideoEndTimer always creates a new one.
        if (timer != null)
            timer.cancel();
    }

    @Override
    public void onDrawingClose(boolean showDrawingButton) {
        this.reinit();
        mDrawingView.setVisibility(View.GONE);
        mDrawingButton.setVisibility(showDrawingButton ? View.VISIBLE : View.GONE);
        mImageViewBouton.setVisibility(View.VISIBLE);
        isDrawing = false;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged called");
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed called");
    }

    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated called");
        // Each time the surface is created, the current index is loaded again. Both overlay
        // buttons are hidden while the video plays.
        playVideo();
        mImageViewBouton.setVisibility(View.GONE);
        mDrawingButton.setVisibility(View.GONE);
    }

    /**
     * play the current video
     */
    private void playVideo() {
        // Clears the size and ready flags first, so the gating in onPrepared and
        // onVideoSizeChanged starts fresh for this video.
        doCleanUp();
        pauseFinVideo = false;
        try {
            if (null != MonPlayer) {
                // An existing player is reset and reused; a new one is created only after
                // releaseMediaPlayer has set the field to null.
                MonPlayer.reset();
            } else {
                MonPlayer = new MediaPlayer();
            }

            // The data source must be set after reset() and before setDisplay and prepare(). A
            // failure inside setVideo shows ConfirmContinueDialogFragment instead of throwing.
            setVideo();

            MonPlayer.setDisplay(surfaceHolder);
            MonPlayer.setOnCompletionListener(this);
            MonPlayer.setOnPreparedListener(this);
            MonPlayer.setOnVideoSizeChangedListener(this);
            MonPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            MonPlayer.prepare();

        } catch (Exception e) {
            // A failure in setup or prepare() is only logged. No playback starts, and nothing
            // moves to the next video.
            Log.e(TAG, "error: " + e.getMessage(), e);
        }
    }

    public void onPrepared(MediaPlayer mediaplayer) {
        Log.d(TAG, "onPrepared called");
        mIsVideoReadyToBePlayed = true;
        // The ready flag was just set, so this branch depends only on whether a size is already
        // known. Otherwise the default size is applied, which also starts playback.
        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
            startVideoPlayback();
        } else {
            onVideoSizeChanged(mediaplayer, Constants.DEFAULT_WIDTH, Constants.DEFAULT_HEIGHT);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Log.v(TAG, "onVideoSizeChanged called");
        // A zero dimension is replaced by the default size, so the ratio below never divides by
        // zero.
        if (width == 0 || height == 0) {
            width = Constants.DEFAULT_WIDTH;
            height = Constants.DEFAULT_HEIGHT;
        }
        mIsVideoSizeKnown = true;
        mVideoWidth = width;
        mVideoHeight = height;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        ViewGroup.LayoutParams lp = playerSurfaceView.getLayoutParams();
        // With the 16:9 preference on (the default), the surface fills the screen whatever the
        // video's shape. Otherwise the video is fitted inside the screen and keeps its ratio.
        if (prefs.getBoolean(getString(R.string.pref_key_Display_16_9), true)) {
            lp.width = screenWidth;
            lp.height = screenHeight;
        } else {
            float videoRatio = (float) width / (float) height;
            // Example: a 640x480 video (ratio 1.333) on a 1920x1080 screen (ratio 1.778) takes the
            // else branch, giving a height of 1080 and a width of 1.333 × 1080 = 1440.
            if (videoRatio > ((float) screenWidth / (float) screenHeight)) {
                lp.width = screenWidth;
                lp.height = (int) ((float) screenWidth / videoRatio);
            } else {
                lp.height = screenHeight;
                lp.width = (int) (videoRatio * (float) screenHeight);
            }
        }

        playerSurfaceView.setLayoutParams(lp);
        // This method can run twice for one video, once from the onPrepared fallback and once from
        // the player. The isPlaying check in startVideoPlayback keeps the second call from
        // restarting it.
        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
            startVideoPlayback();
        }
    }

    private void doCleanUp() {
        mVideoWidth = 0;
        mVideoHeight = 0;
        mIsVideoReadyToBePlayed = false;
        mIsVideoSizeKnown = false;
    }

    private void startVideoPlayback() {
        // Order matters here. The "Running" broadcast and the "V" code go out before start(), and
        // the end timer is armed before start() so the first poll sees the new video. Example "V"
        // code: with sequence mode 2 and entry "/v/q01.mp4", the code is "V2/v/q01.mp4".
        if (MonPlayer.isPlaying() == false) {
            Log.v(TAG, "startVideoPlayback");
            sendMessageRunning();
            surfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
            sendMessage("V" + String.valueOf(mSequenceMode) + mPlaylist[mIndex]);
            startVideoEndTimer();
            MonPlayer.start();
        }
    }

    private void releaseMediaPlayer() {
        if (MonPlayer != null) {
            // Detaches the surface before releasing the player. Setting the field to null lets
            // every later caller tell that no player exists.
            MonPlayer.setDisplay(null);
            MonPlayer.reset();
            MonPlayer.release();
            MonPlayer = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Cancels the timer before finish(), so the polling task stops touching the player. Then
        // sends "A" to the command station.
        setResult(Activity.RESULT_CANCELED);
        stopVideoEndTimer();
        finish();
        bIsFinishing = true;
        sendMessage("A");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a playing video is paused here. The pause icon and drawing button are shown, and
        // "P" is reported unless the activity is already finishing.
        if (MonPlayer != null && MonPlayer.isPlaying()) {
            MonPlayer.pause();
            mImageViewBouton.setVisibility(View.VISIBLE);
            mImageViewBouton.setImageResource(R.drawable.lecture_pause);
            mDrawingButton.setVisibility(View.VISIBLE);
            if (bIsFinishing == false)
                sendMessage("P");
        }
    }

    private void sendMessageDestroy() {
        // Sent only from onDestroy, and only when the main screen requested the finish.
        Intent intent = new Intent("Message For MainActivity");
        // You can also include some extra data.
        intent.putExtra("message", "PlayActivity finished");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendMessageRunning() {
        // Sent on each playback start, from startVideoPlayback, on a different action from the two
        // main-screen messages.
        Intent intent = new Intent("Message PlayActivity");
        // You can also include some extra data.
        intent.putExtra("message", "Running");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendMessageStarted() {
        Intent intent = new Intent("Message For MainActivity");
        // You can also include some extra data.
        intent.putExtra("message", "PlayActivity started");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        // The timer is stopped before the player is released, so a poll cannot reach a released
        // player. The server is stopped too, so no decrypting server outlives the activity.
        super.onDestroy();

        stopVideoEndTimer();
        if (mServer != null) {
            mServer.stop();
            mServer = null;
        }
        releaseMediaPlayer();
        doCleanUp();

        // Reports the end to the main screen only when it asked for it; other exits send "A" to
        // the command station instead.
        if (mIsActivityFinishedFromMainActivity == true) {
            sendMessageDestroy();
        }
        mIsActivityFinishedFromMainActivity = false;

        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        activity = null;
    }

    private void setVideo() {
        // The number is computed from the playlist path before the player is prepared. The dialog
        // replaces an exception from preparePlayer; its Continue button calls playNext.
        if (bShowNumQuestion) {
            initNumQuestionBouton(mPlaylist[mIndex]);
        }
        try {
            preparePlayer(mPlaylist[mIndex]);
        } catch (Exception e) {
            ConfirmContinueDialogFragment
                    .newInstance(e.getMessage())
                    .show(getFragmentManager(), "ConfirmContinueDialogFragment");
        }
    }

    private void initNumQuestionBouton(String videoName) {
        // Instruction videos, whose names contain "consignes", show no number.
        if (videoName.contains("consignes")) {
            mNumQuestionBouton.setVisibility(View.GONE);
        } else {
            mNumQuestionBouton.setVisibility(View.VISIBLE);
            // Takes the three characters before a four-character extension. Example: "q012.mp4"
            // gives "012"; the first digit is not '1' and the second is '1', so "12" is shown.
            // "q005.mp4" gives "5", and "q123.mp4" stays "123".
            String numQuestion = videoName.substring(videoName.length() - 7, videoName.length() - 4);
            if (numQuestion.charAt(0) != '1') {
                if (numQuestion.charAt(1) == '0') {
                    numQuestion = numQuestion.substring(2);
                } else {
                    numQuestion = numQuestion.substring(1);
                }
            }
            mNumQuestionBouton.setText(numQuestion);
        }
    }

    private void preparePlayer(String currentVideoName) throws IOException, GeneralSecurityException {
        Context context = getApplicationContext();
        // The preference defaults to true. In that case, non-encrypted videos are played from
        // their path with no server.
        boolean useUsbKey = prefs.getBoolean(context.getString(R.string.pref_key_useUSBKey), true);

        // Every video whose name lacks "consignes" is served through the local HttpServer, which
        // decrypts with the cipher for mGroupName. One server is reused across videos until
        // onCompletion or onDestroy stops it, so its cipher is set for each video.
        if (isEncrypted(currentVideoName)) {
            if (mServer == null) {
                mServer = new HttpServer(context);
                mServer.start();
            }
            mServer.setCipher(mRightsManager.getCipher(mGroupName));
            currentVideoName = mServer.getURL(currentVideoName);
        } else {
            // With the preference off, non-encrypted videos also go through the server, with a
            // null cipher.
            if (!useUsbKey) {
                if (mServer == null) {
                    mServer = new HttpServer(context);
                    mServer.start();
                }
                mServer.setCipher(null);
                currentVideoName = mServer.getURL(currentVideoName);
            }
        }
        MonPlayer.setDataSource(currentVideoName);
    }

    private boolean isEncrypted(String currentVideoName) {
        // The only test is the name: any path without "consignes" is treated as encrypted.
        return (!currentVideoName.contains("consignes"));
    }

    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "onCompletion : " + MonPlayer.getCurrentPosition() + " / " + MonPlayer.getDuration());
        // The timer and server are stopped for each finished video. The next preparePlayer starts
        // a new server if one is needed.
        stopVideoEndTimer();
        if (mServer != null) {
            mServer.stop();
            mServer = null;
        }

        if (hasScenario()) {
            // In a scenario, playVideo reloads mPlaylist[mIndex], which scenarioChoice(View) has
            // already pointed at the chosen branch. finScenario instead ends the activity with
            // RESULT_OK.
            if (finScenario) {
                setResult(Activity.RESULT_OK);
                finish();
                bIsFinishing = true;
            } else {
                playVideo();
            }
        } else {
            // At the pause index, the player is released before FinQuestionActivity opens. Its
            // answer is handled in onActivityResult, where playNext builds a fresh player.
            if (mIndex == mPauseAt) {
                // Arrêter la lecture ...  il y aura la fenêtre "FinQuestionActivity"
                doCleanUp();
                releaseMediaPlayer();

                Intent i = new Intent(PlayActivity.this, FinQuestionActivity.class);
                if (mPauseAtLight) {
                    i.putExtra("pause_at_light", mPauseAtLight);
                }
                startActivityForResult(i, DIALOG_FIN_QUESTION);
            } else {
                playNext();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result codes other than the three listed are ignored.
        if (requestCode == DIALOG_FIN_QUESTION) {
            if (resultCode == PlayActivity.VOIR_REPONSE) {
                playNext();
            } else if (resultCode == PlayActivity.VOIR_GRILLE_CORRECTION) {
                setResult(Activity.RESULT_OK);
                finish();
                bIsFinishing = true;
                sendMessage("A");
            } else if (resultCode == PlayActivity.QUITTER) {
                setResult(Activity.RESULT_CANCELED);
                finish();
                bIsFinishing = true;
                sendMessage("A");
            }
        }
    }

    protected void playPrevious() {
        // The index is clamped at 0, so going back from the first video replays it.
        mIndex--;
        if (mIndex < 0) {
            mIndex = 0;
        }

        stopVideoEndTimer();
        playVideo();
    }

    protected void replayCurrent() {
        stopVideoEndTimer();
        playVideo();
    }

    // Plays the next video, or finishes at the end of the playlist
    protected void playNext() {
        // Example: with three videos, mIndex 2 gives 3 >= 3, so the activity finishes with
        // RESULT_OK; mIndex 1 moves on to 2.
        if ((mIndex + 1) >= mPlaylist.length) {
            setResult(Activity.RESULT_OK);
            finish();
            bIsFinishing = true;
        } else {
            ++mIndex;
            playVideo();
        }
    }

    /**
     * Posted 3000 ms after a navigation key, or after a tap that resumes at the end, to hide the
     * status icon and drawing button. pause() and scenarioChoice() remove it so their icon stays
     * visible.
     */
    private final Runnable hideBouton = new Runnable() {

        @Override
        public void run() {
            mImageViewBouton.setVisibility(View.GONE);
            mDrawingButton.setVisibility(View.GONE);
        }
    };

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.i("PlayActivity", "onKeyUp - keyCode = " + keyCode);

        // Each case except back-while-drawing also passes the event to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Only consumed while drawing; otherwise back is left to the superclass.
                if (isDrawing) {
                    onDrawingClose(true);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                onBackPressed();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                pause();
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Navigation keys act only without a scenario; scenarios advance through the
                // choice buttons.
                if (!hasScenario()) {
                    onDrawingClose(false);
                    mImageViewBouton.setVisibility(View.VISIBLE);
                    mImageViewBouton.setImageResource(R.drawable.lecture_precedent);
                    mImageViewBouton.postDelayed(hideBouton, 3000);
                    // Example: at 3000 ms, left goes to the previous video; at 12000 ms, it
                    // restarts the current one.
                    if (MonPlayer.getCurrentPosition() < 5000) {
                        playPrevious();
                    } else {
                        replayCurrent();
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (!hasScenario()) {
                    onDrawingClose(false);
                    mImageViewBouton.setVisibility(View.VISIBLE);
                    mImageViewBouton.setImageResource(R.drawable.lecture_suivant);
                    mImageViewBouton.postDelayed(hideBouton, 3000);
                    // Skipping ahead from the pause video opens FinQuestionActivity directly. Once
                    // the video has stopped at its end, right calls playNext instead.
                    if (mIndex == mPauseAt && !pauseFinVideo) {
                        doCleanUp();
                        releaseMediaPlayer();

                        Intent i = new Intent(PlayActivity.this, FinQuestionActivity.class);
                        if (mPauseAtLight) {
                            i.putExtra("pause_at_light", mPauseAtLight);
                        }
                        startActivityForResult(i, DIALOG_FIN_QUESTION);
                    } else {
                        playNext();
                    }
                } else {
                    // In a scenario, right only resumes a video that stopped at its end with no
                    // choices left. Its completion then ends the scenario.
                    if (finScenario && pauseFinVideo)
                        MonPlayer.start();
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    public void pause() {
        // When the stop was triggered at the end of a video, the polling timer is cancelled here.
        // This also happens when pause() runs on the timer thread itself.
        if (pauseFinVideo) {
            if (timer != null) {
                timer.cancel();
            }
        }
        if (MonPlayer == null) return;
        // Toggles playback. It may run on the timer thread, so view changes are posted to the UI
        // thread. "P" is sent on pause; the "V" code with the current entry is sent on resume.
        if (MonPlayer.isPlaying()) {
            MonPlayer.pause();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mImageViewBouton.removeCallbacks(hideBouton);
                    mImageViewBouton.setVisibility(View.VISIBLE);
                    mImageViewBouton.setImageResource(R.drawable.lecture_pause);
                    mDrawingButton.setVisibility(View.VISIBLE);
                }
            });
            sendMessage("P");
        } else {
            MonPlayer.start();
            pauseFinVideo = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mImageViewBouton.setVisibility(View.GONE);
                    mDrawingButton.setVisibility(View.GONE);
                }
            });
            sendMessage("V" + String.valueOf(mSequenceMode) + mPlaylist[mIndex]);
        }
    }

    public void scenarioChoice() {
        // Called from the timer thread near the end of a video. It pauses, stops polling, and
        // shows up to three labelled buttons on the UI thread.
        if (MonPlayer == null) return;
        if (MonPlayer.isPlaying()) {
            MonPlayer.pause();
        }
        if (timer != null) {
            timer.cancel();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mImageViewBouton.removeCallbacks(hideBouton);
                mScenarioChoiceButton1.setVisibility(View.GONE);
                mScenarioChoiceButton2.setVisibility(View.GONE);
                mScenarioChoiceButton3.setVisibility(View.GONE);
                // With no descriptor for this video, the scenario is marked as ended. The panel is
                // still shown, with all three buttons hidden.
                if (getCurrentScenarioChoiceDescriptor() != null) {
                    if (getCurrentScenarioChoiceDescriptor().getLibelles().size() > 0) {
                        mScenarioChoiceButton1.setVisibility(View.VISIBLE);
                        mScenarioChoiceButton1.setText(getCurrentScenarioChoiceDescriptor().getLibelles().get(0));
                    }
                    if (getCurrentScenarioChoiceDescriptor().getLibelles().size() > 1) {
                        mScenarioChoiceButton2.setVisibility(View.VISIBLE);
                        mScenarioChoiceButton2.setText(getCurrentScenarioChoiceDescriptor().getLibelles().get(1));
                    }
                    if (getCurrentScenarioChoiceDescriptor().getLibelles().size() > 2) {
                        mScenarioChoiceButton3.setVisibility(View.VISIBLE);
                        mScenarioChoiceButton3.setText(getCurrentScenarioChoiceDescriptor().getLibelles().get(2));
                    }
                } else {
                    finScenario = true;
                }
                mScenarioPanel.setVisibility(View.VISIBLE);
            }
        });
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvVideo:
                // Tapping the video after it stopped at its end resumes it, so it completes and
                // onCompletion advances. In a scenario, this works only once no choices are left.
                // Any other tap toggles pause.
                if (pauseFinVideo) {
                    if (!hasScenario()) {
                        onDrawingClose(false);
                        mImageViewBouton.setVisibility(View.VISIBLE);
                        mImageViewBouton.setImageResource(R.drawable.lecture_suivant);
                        mImageViewBouton.postDelayed(hideBouton, 3000);
                        MonPlayer.start();
                    } else {
                        if (finScenario) {
                            MonPlayer.start();
                        }
                    }
                } else {
                    pause();
                }
                break;
        }
    }

    private boolean hasScenario() {
        return mScenarioDescriptor != null;
    }

    public void scenarioChoice(View view) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mScenarioPanel.setVisibility(View.GONE);
                }
            });
            String name = getResources().getResourceEntryName(view.getId());
            // The choice number is the last character of the clicked view's resource name.
            // Example: "scenario_choice_2" gives 2, which picks getVideoNames().get(1).
            int choice = Integer.parseInt(name.substring(name.length() - 1));
            String targetName = getCurrentScenarioChoiceDescriptor().getVideoNames().get(choice - 1);
            if (targetName == null) {
                Log.e(TAG, "scenarioChoice : cannot get video target name");
            }
            int index = getVideoIndex(targetName);
            if (index < 0 || index >= mPlaylist.length) {
                Log.e(TAG, "scenarioChoice : video index out of bounds (" + index + " / " + mPlaylist.length + ")");
            } else {
                // Only the index changes here. Resuming lets the current video complete, and
                // onCompletion then calls playVideo, which loads the chosen entry.
                mIndex = index;
                MonPlayer.start();
            }
        } catch (Exception e) {
            Log.e(TAG, "scenarioChoice : error getting next video");
        }
    }

    // send the code to the command station, prefixed with the device identifier
    private void sendMessage(String code) {
        // The device identifier preference (default "0") is put in front of the code. Example:
        // identifier "7" and code "P" give "7P".
        ClientPosteCommande.sendMessage(prefs.getString(getString(R.string.pref_key_deviceIdentifierv2), "0") + code, this);
    }


    private int getVideoIndex(String name) {
        int v = -1;
        if (mPlaylist != null) {
            for (int i = 0; i < mPlaylist.length; i++) {
                // Each entry is compared using its own extension, ignoring case. Example: entry
                // "/v/Intro.MP4" and name "intro" give "intro.mp4", which matches. Since this is a
                // suffix test, the first entry that matches wins.
                String suffix = mPlaylist[i].substring(mPlaylist[i].lastIndexOf('.'));
                if (mPlaylist[i].toLowerCase().endsWith((name + suffix).toLowerCase())) {
                    return i;
                }
            }
        }
        return v;
    }


    private String getVideoName(int index) {
        String name = null;
        boolean ok = mPlaylist != null
                & index < mPlaylist.length;
        if (ok) {
            // Strips the directory, using either separator, and the extension. Example:
            // "/v/q01.mp4" gives "q01".
            int slash = mPlaylist[index].lastIndexOf('/');
            if (slash == -1) {
                slash = mPlaylist[index].lastIndexOf('\\');
            }
            if (slash == -1) {
                slash = 0;
            }
            name = mPlaylist[index].substring(slash + 1,
                    mPlaylist[index].lastIndexOf('.'));
        }
        return name;
    }


    private ScenarioChoiceDescriptor getCurrentScenarioChoiceDescriptor() {
        // Looks up the choices by the bare name of the current video. A missing descriptor is
        // logged and returned as null, which scenarioChoice() takes as the end of the scenario.
        String name = getVideoName(mIndex);
        if (name == null) {
            Log.e(TAG, "scenarioChoice : cannot get video source name, index " + mIndex);
        }
        ScenarioChoiceDescriptor d = mScenarioDescriptor.getChoiceDescriptor(name);
        if (d == null) {
            Log.e(TAG, "scenarioChoice : cannot get scenario choice descriptor " + name);
        }
        return d;
    }


    public static class ConfirmContinueDialogFragment extends DialogFragment {
        /**
         * The message goes into the arguments bundle, which the framework keeps when it recreates
         * the fragment.
         */
        public static ConfirmContinueDialogFragment newInstance(String msg) {
            final ConfirmContinueDialogFragment f = new ConfirmContinueDialogFragment();
            final Bundle args = new Bundle();
            args.putString("message", msg);
            f.setArguments(args);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String msg = getArguments().getString("message");
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle("Erreur grave")
                    .setMessage((msg == null ? "" : msg + "\n\n") + "Voulez-vous continuer ?")
                    .setPositiveButton("Continuer", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // PlayOneVideoActivity shows this dialog too: there, continuing ends
                            // the video with RESULT_OK, as its right key does.
                            Activity host = ConfirmContinueDialogFragment.this.getActivity();
                            if (host instanceof PlayActivity) {
                                ((PlayActivity) host).playNext();
                            } else {
                                host.setResult(Activity.RESULT_OK);
                                host.finish();
                            }
                        }
                    })
                    .setNegativeButton("Arr\u00eater", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Stop ends the host activity, and so does dismissing the dialog
                            // (onCancel below).
                            ConfirmContinueDialogFragment.this.getActivity().finish();
                        }
                    }).create();
            return dialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            getActivity().finish();
        }
    }

}
