/*
 * Plays one video full screen and finishes with a result code telling the caller to advance, go
 * back or leave. Playback begins when the surface is created. playVideo builds a fresh
 * MediaPlayer, and preparePlayer may route the path through a local HttpServer (with a cipher from
 * RightsManager). Playback starts only once both mIsVideoReadyToBePlayed and mIsVideoSizeKnown are
 * set, whichever callback comes last. Taps and remote keys toggle pause or navigate, and when
 * bInformPostePilotage is set, pauses, resumes and destruction are reported through sendMessage.
 */
package fr.zennofen.mediaplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calmetor.draw.activity.DrawingActivity;
import com.calmetor.draw.activity.DrawingActivityListener;

import fr.zennofen.mediaplayer.constants.Constants;
import fr.zennofen.mediaplayer.util.ClientPosteCommande;
import fr.zennofen.mediaplayer.util.HttpServer;
import fr.zennofen.mediaplayer.util.PlayerUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Timer;
import java.util.TimerTask;

public class PlayOneVideoActivity extends DrawingActivity implements View.OnClickListener,
		SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnVideoSizeChangedListener, DrawingActivityListener {

	private static final String TAG = PlayOneVideoActivity.class
			.getSimpleName();

	private MediaPlayer MonPlayer;
	private SharedPreferences prefs;
	/**
	 * Set when the end timer pauses the video near its end; cleared on resume and on every
	 * playVideo, so the end pause fires once per play.
	 */
	private boolean pauseFinVideo = false;
	SurfaceView playerSurfaceView;
	private long lTimeCreate;
	private ImageView mImageViewBouton;
	private View mDrawingView;
	private View mDrawingButton;

	private boolean isDrawing = false;
	private RightsManager mRightsManager;
	private String mGroupName;
	private int mSequenceMode;
	private String mSimulatedVideoPath;
	/**
	 * Defaults to true when the intent carries no "inform_PP" extra.
	 */
	private boolean bInformPostePilotage;

	private Timer timer;
	/**
	 * The end timer polls every 100 ms and pauses when less than 1150 ms remain: duration 60000,
	 * position 58900 leaves 1100, which pauses.
	 */
	private static final int VIDEO_POSITION_CHECK_INTERVAL = 100;
	private static final int VIDEO_POSITION_TRIGGER = 1150;
	/**
	 * Once stop is set, onKeyUp only counts presses in buttonSpam, and each counted press adds 100
	 * ms to the pending finish in FinishRunnable.
	 */
	private boolean stop = false;
	private int buttonSpam = 0;

	private int mNumeroQuestion;
	private Button mNumQuestionBouton;

	private String mPathToFile;
	private int mVideoWidth;
	private int mVideoHeight;
	private boolean mIsVideoSizeKnown = false;
	private boolean mIsVideoReadyToBePlayed = false;
	private HttpServer mServer;

	private boolean bPauseCoursVideo = false;


	SurfaceHolder surfaceHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Dismiss the keyguard when the activity is shown.
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		// Prevent scree going black
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mRightsManager = new RightsManager(this);

		Intent intent = getIntent();
		mGroupName = intent.getStringExtra("group_name");
		mPathToFile = intent.getStringExtra("path_to_file");
		String libelle_serie = intent.getStringExtra("libelle_serie");
		mNumeroQuestion = intent.getIntExtra("numero_question", 0);
		mSimulatedVideoPath = intent.getStringExtra("simulated_video_path");
		mSequenceMode = intent.getIntExtra("seq_mode", 0);

		// Inform logicial des actions sur la vidéo
		bInformPostePilotage = intent.getBooleanExtra("inform_PP", true);
		
		findViewById(R.id.tvVideo).setOnClickListener(this);
		mNumQuestionBouton = findViewById(R.id.numQuestionBouton);
		// The question number and logo stay hidden for "consignes" paths and for the listed
		// groups. compareTo is lexicographic, so "ENPC_ETG_DVD 3.2" sorts after "3.16" and shows
		// them.
		if (! mPathToFile.contains("consignes")) {
			if ( (mGroupName.startsWith("ENPC_ETG_DVD 3.") && (mGroupName.compareTo("ENPC_ETG_DVD 3.16") < 0)) || mGroupName.startsWith("ENPC_ETG_DVD L")) {
			} else {
				mNumQuestionBouton.setVisibility(View.VISIBLE);
				ImageView logo = findViewById(R.id.imageViewLogo);
				logo.setVisibility(View.VISIBLE);
			}
		}

		// The end-of-video pause applies only when the preference is on and the group name
		// contains "PRO".
		if (prefs.getBoolean(getString(R.string.pref_key_pauseCoursVideo), false) && mGroupName.contains("PRO")) {
			this.bPauseCoursVideo = true;
		}

		mImageViewBouton = findViewById(R.id.imageViewBouton);

		TextView tvSerieTitle = findViewById(R.id.SerieTitle);
		tvSerieTitle.setText(libelle_serie);


		playerSurfaceView = findViewById(R.id.surface);
		surfaceHolder = playerSurfaceView.getHolder();
		surfaceHolder.addCallback(this);

		mDrawingView = findViewById(R.id.drawing_view);
		mDrawingButton = findViewById(R.id.drawingBouton);

		// Opening the drawing overlay hides the playback controls, and isDrawing makes BACK close
		// the overlay instead of leaving.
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

		// Read by onCompletion to keep the activity open for about 3 s after creation.
		lTimeCreate = System.currentTimeMillis();

	}
	/**
	 * Cancels any earlier timer first so only one polling task runs. A cancelled Timer cannot be
	 * rescheduled, hence the new instance. The task runs on the timer thread, so the Toast goes
	 * through runOnUiThread, and IllegalStateException is caught in case the player is released
	 * from the UI thread between checks.
	 */
	private void startVideoEndTimer() {
		if (bPauseCoursVideo) {
			stopVideoEndTimer();
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					if (MonPlayer == null) {
						return;
					}

					try {
						if (!pauseFinVideo && MonPlayer.isPlaying()
								&& (MonPlayer.getDuration() - MonPlayer.getCurrentPosition() < VIDEO_POSITION_TRIGGER)) {
							pauseFinVideo = true;
							Log.d(TAG, "Timer - Video pause : " + MonPlayer.getCurrentPosition() + " / " + MonPlayer.getDuration());
							pause();


							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(PlayOneVideoActivity.this, getString(R.string.activity_play_pause_on_end_video_message),
											Toast.LENGTH_LONG).show();
								}
							});
						}
					}
					catch (IllegalStateException ise) {
						ise.printStackTrace();
					}
				}
			}, 0, VIDEO_POSITION_CHECK_INTERVAL);
		}

	}

	private void stopVideoEndTimer() {
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * reinit is called first, then the overlay is hidden and the controls restored. Key navigation
	 * passes false so the drawing button stays hidden.
	 */
	@Override
	public void onDrawingClose(boolean showDrawingButton) {
		reinit();
		mDrawingView.setVisibility(View.GONE);
		mDrawingButton.setVisibility(showDrawingButton ? View.VISIBLE: View.GONE);
		mImageViewBouton.setVisibility(View.VISIBLE);
		isDrawing = false;
	}

	@Override
	protected void onDestroy() {
		// The timer is cancelled before the player is released so the polling task stops touching
		// it; the local server is stopped after the player that reads from it.
		stopVideoEndTimer();
		releaseMediaPlayer();

		if (mServer != null) {
			mServer.stop();
			mServer = null;
		}
		doCleanUp();
		if (bInformPostePilotage)
			sendMessage("A");

		super.onDestroy();
	}


	@Override
	public void onClick(View v) {
		Log.d(TAG, "onClick()");
		switch (v.getId()) {
			case R.id.tvVideo:
				/*
				 * Si on clique sur la zone, c'est soit une demande de pause, soit
				 * une demande de relache.
				 */
				pause();
				break;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	/**
	 * A surface is needed for setDisplay, so each surface creation restarts the video from the
	 * beginning through playVideo.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		playVideo();
		mImageViewBouton.setVisibility(View.INVISIBLE);
		mDrawingButton.setVisibility(View.GONE);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
	}

	/**
	 * Toggles play and pause and may run on the timer thread, hence runOnUiThread for views. After
	 * an end-of-video pause the timer is cancelled, so resuming plays to the end without pausing
	 * again. A pause sends "P"; a resume sends "V" with the sequence mode and simulated path.
	 */
	public void pause() {
		if (pauseFinVideo) {
			if (timer != null) {
				timer.cancel();
			}
		}
			if (MonPlayer != null) {
				if (MonPlayer.isPlaying()) {
					MonPlayer.pause();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Affichage du bouton pause.
							mImageViewBouton.removeCallbacks(hideBouton);

							mImageViewBouton.setVisibility(View.VISIBLE);
							mImageViewBouton
									.setImageResource(R.drawable.lecture_pause);
							mDrawingButton.setVisibility(View.VISIBLE);
						}
					});
					// Message -> Poste pilotage
					if (bInformPostePilotage)
						sendMessage("P");
				} else {
					MonPlayer.start();
					pauseFinVideo = false;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Suppression du bouton pause.
							mImageViewBouton.setVisibility(View.GONE);
							mDrawingButton.setVisibility(View.GONE);

						}
					});

					if (bInformPostePilotage)
						// Message -> Poste pilotage
						sendMessage("V" + String.valueOf(mSequenceMode) + mSimulatedVideoPath);
				}
			}

	}

	/**
	 * Resets the two gating flags so a new player must report both prepared and size before
	 * playback starts.
	 */
	private void doCleanUp() {
		mVideoWidth = 0;
		mVideoHeight = 0;
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;
	}

	private void releaseMediaPlayer() {
		PlayerUtils.stopAndRelease(MonPlayer);
		// Nulling the field makes the timer task, pause and onKeyUp skip the released player.
		MonPlayer = null;
	}

	/**
	 * The data source is set before the display and listeners; any failure here is only logged,
	 * and setVideo shows its own dialog for source errors.
	 */
	private void playVideo() {
		doCleanUp();
		pauseFinVideo = false;
		releaseMediaPlayer();
		try {
			MonPlayer = new MediaPlayer();
			setVideo();
			MonPlayer.setDisplay(surfaceHolder);
			MonPlayer.setOnCompletionListener(PlayOneVideoActivity.this);
			MonPlayer.setOnPreparedListener(PlayOneVideoActivity.this);
			MonPlayer.setOnVideoSizeChangedListener(PlayOneVideoActivity.this);
			MonPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			MonPlayer.prepare();
		} catch (Exception e) {
			Log.e(TAG, "error: " + e.getMessage(), e);
		}
	}

	/*
	 * Called when the media file is ready for playback.
	 */
	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		mIsVideoReadyToBePlayed = true;
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
			startVideoPlayback();
		} else {
			// When no size report has arrived yet, default dimensions are passed so
			// onVideoSizeChanged marks the size known and starts playback.
			onVideoSizeChanged(mediaplayer, Constants.DEFAULT_WIDTH, Constants.DEFAULT_HEIGHT);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		releaseMediaPlayer();
		if (mServer != null) {
			mServer.stop();
			mServer = null;
		}
		// Keep the activity open at least 3 s after its creation
		long delay = (System.currentTimeMillis() - lTimeCreate < 2500) ? 3000
				- System.currentTimeMillis() + lTimeCreate : 500;
		mImageViewBouton.postDelayed(new FinishRunnable(Activity.RESULT_OK), delay);
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// A zero dimension would break the aspect ratio division below, so defaults replace it.
		if (width == 0 || height == 0) {
			width = Constants.DEFAULT_WIDTH;
			height = Constants.DEFAULT_HEIGHT;

		}
		// A later size report (the real size after the fallback) must not start playback again.
		boolean bSizeWasKnown = mIsVideoSizeKnown;
		mIsVideoSizeKnown = true;
		mVideoWidth = width;
		mVideoHeight = height;

		// Get the dimensions of the viewport
		final DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		final int vw = dm.widthPixels;
		final int vh = dm.heightPixels;

		ViewGroup.LayoutParams lp = playerSurfaceView.getLayoutParams();

		// With the 16:9 preference (default true) the surface fills the screen. Otherwise it is
		// fitted: a 640x480 video (1.33) on 1920x1080 (1.78) takes the else branch, giving
		// 1440x1080.
		if (prefs.getBoolean(getString(R.string.pref_key_Display_16_9), true)) {
			lp.width = vw;
			lp.height = vh;
		} else {
			// Get the aspect ratio of the video
			float video_aspect = (float) width / (float) height;

			// Get the aspect ratio of the viewport
			float viewport_aspect = (float) vw / (float) vh;
			if (video_aspect > viewport_aspect) {
				lp.width = vw;
				lp.height = (int) (vw / video_aspect);
			} else {
				lp.width = (int) (video_aspect * vh);
				lp.height = vh;
			}
		}
		playerSurfaceView.setLayoutParams(lp);



		// Starts playback only if already prepared and this is the first size report.
		if (mIsVideoReadyToBePlayed && !bSizeWasKnown) {
			startVideoPlayback();

		}

	}

	/**
	 * The question number is written only when its button was made visible in onCreate. A source
	 * failure shows the confirm dialog from PlayActivity.
	 */
	private void setVideo() {
		if (mNumQuestionBouton.getVisibility() == View.VISIBLE)
			// Number of question
			mNumQuestionBouton.setText(String.valueOf(mNumeroQuestion));

		try {
			preparePlayer(mPathToFile);
		} catch (Exception e) {
			PlayActivity.ConfirmContinueDialogFragment.newInstance(e.getMessage()).show(
					getFragmentManager(), "ConfirmContinueDialogFragment");
		}

	}

	/**
	 * One HttpServer is created lazily and reused across replays. Encrypted paths get a cipher
	 * from RightsManager for the group; plain paths go through the server only when the USB key
	 * preference is off, and are otherwise passed to the player directly.
	 */
	private void preparePlayer(String path) throws IOException, GeneralSecurityException {
		Context context = getApplicationContext();
		boolean useUSBKey = prefs.getBoolean(context
				.getString(R.string.pref_key_useUSBKey), true);

		if (isEncrypted(path)) {
			if (mServer == null) {
				mServer = new HttpServer(context);
				mServer.setCipher(mRightsManager.getCipher(mGroupName));
				mServer.start();
			}
			path = mServer.getURL(path);
		} else if (!useUSBKey) {
			if (mServer == null) {
				mServer = new HttpServer(context);
				mServer.start();
			}
			path = mServer.getURL(path);
		}

		MonPlayer.setDataSource(path);
	}

	/**
	 * Every path without "consignes" counts as encrypted.
	 */
	private boolean isEncrypted(String path) {
		return ! path.contains("consignes") ;
	}

	/*
	 * Called when the media file is played forward or after pause.
	 */
	private void startVideoPlayback() {
		// The timer is started before start() so polling covers the whole playback.
		surfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
		if (bInformPostePilotage)
		// Message -> Poste pilotage
			sendMessage("V" + String.valueOf(mSequenceMode) + mSimulatedVideoPath);

		startVideoEndTimer();
		MonPlayer.start();

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.i("PlayActivity", "onKeyUp - keyCode = " + keyCode);

		// After a finishing key, further keys are consumed and only counted.
		if (stop) {
			buttonSpam++;
		} else {

			switch (keyCode) {
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					pause();
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					onDrawingClose(false);
					// Replay the current video, or go back to the previous one
					mImageViewBouton.setVisibility(View.VISIBLE);
					mImageViewBouton.setImageResource(R.drawable.lecture_precedent);
					mImageViewBouton.postDelayed(hideBouton, 3000);

					// After 5 s of playback, left replays the current video. Earlier, the activity
					// finishes with result PLAY_PREVIOUS.
					if (MonPlayer != null && MonPlayer.getCurrentPosition() >= 5000)
						replayCurrent();
					else {
						// Player and server are released before the delayed finish so nothing
						// keeps playing meanwhile.
						stop = true;
						releaseMediaPlayer();
						if (mServer != null) {
							mServer.stop();
							mServer = null;
						}
						mImageViewBouton.postDelayed(new FinishRunnable(ScreenSerie.PLAY_PREVIOUS), 200);
					}
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					stop = true;
					onDrawingClose(false);

					mImageViewBouton.setVisibility(View.VISIBLE);
					mImageViewBouton.setImageResource(R.drawable.lecture_suivant);
					mImageViewBouton.postDelayed(hideBouton, 3000);
					releaseMediaPlayer();
					if (mServer != null) {
						mServer.stop();
						mServer = null;
					}
					// The same result as on normal completion.
					mImageViewBouton.postDelayed(new FinishRunnable(Activity.RESULT_OK), 200);
					break;
				case KeyEvent.KEYCODE_BACK:
					if (isDrawing) {
						onDrawingClose(true);
					} else {
						stop = true;
						mImageViewBouton.postDelayed(new FinishRunnable(ScreenSerie.BACK), 200);
					}
					break;
				// MENU leaves with RESULT_CANCELED.
				case KeyEvent.KEYCODE_MENU:
					stop = true;
					mImageViewBouton.postDelayed(new FinishRunnable(Activity.RESULT_CANCELED), 200);
					break;
				case KeyEvent.KEYCODE_PAGE_UP:
				case KeyEvent.KEYCODE_PAGE_DOWN:
					// Consumed without any action
					break;
				// Unhandled keys return false so the system processes them.
				default:
					return false;
			}
		}

		return true;
	}

	/**
	 * The timer is stopped before playVideo, which restarts it through startVideoPlayback; mServer
	 * is kept and reused.
	 */
	protected void replayCurrent() {
		stopVideoEndTimer();
		playVideo();
	}

	/**
	 * Delivers the result after a delay. If keys were pressed meanwhile, it reposts itself: 3
	 * presses give another 300 ms wait before finishing.
	 */
	private class FinishRunnable implements Runnable {

		private final int result;

		public FinishRunnable(int _result) {
			result = _result;
		}

		@Override
		public void run() {
			if (buttonSpam > 0) {
				mImageViewBouton.postDelayed(new FinishRunnable(result), buttonSpam * 100);
				buttonSpam = 0;
			} else {
				setResult(result);
				PlayOneVideoActivity.this.finish();
			}
		}

	}

	/**
	 * Posted 3 s after a previous or next icon is shown, to hide it and the drawing button.
	 */
	private final Runnable hideBouton = new Runnable() {
		@Override
		public void run() {
			mImageViewBouton.setVisibility(View.INVISIBLE);
			mDrawingButton.setVisibility(View.GONE);
		}
	};

	// Send message to poste pilotage
	private void sendMessage(String sMessage){
		String deviceName = prefs.getString(getString(R.string.pref_key_deviceIdentifierv2), "0");
		ClientPosteCommande.sendMessage(deviceName + sMessage, this);
	}




}
