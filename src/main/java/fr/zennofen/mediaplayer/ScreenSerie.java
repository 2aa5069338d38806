/*
 * Plays a series of questions and answers full screen, read from an RC4-encrypted JSON timeline in
 * a shared folder and held in the shared Serie instance. onCreate decrypts the timeline into that
 * instance's navigation list, and refreshEcranQR shows the current entry: an mp4 entry goes to
 * PlayOneVideoActivity; otherwise encrypted images are decoded and a sound chain runs (number
 * sound or silence, then the question or answer sound streamed through a local HttpServer, then a
 * countdown bar or a delayed validation). validation moves forward by sequence mode and precedent
 * moves back. AsyncTasks time image changes and blinking, and pause freezes and resumes timers,
 * tasks and players through shared flags and timestamps.
 */
package fr.zennofen.mediaplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calmetor.draw.activity.DrawingActivity;
import com.calmetor.draw.activity.DrawingActivityListener;

import fr.zennofen.mediaplayer.bdd.Question;
import fr.zennofen.mediaplayer.helper.Serie;
import fr.zennofen.mediaplayer.util.ClientPosteCommande;
import fr.zennofen.mediaplayer.util.HttpServer;
import fr.zennofen.mediaplayer.util.PlayerUtils;
import fr.zennofen.mediaplayer.util.RLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also listens for the drawing overlay closing (onDrawingClose) and reacts to remote-control keys,
 * image taps and local broadcasts from the main activity.
 */
public class ScreenSerie extends DrawingActivity implements DrawingActivityListener {

	// variables de passage de parametre de l'activite
	public static final String EXTRA_DB_NAME = "db_name";
	public static final String EXTRA_TIMELINE_NAME = "timeline_name";
	public static final String EXTRA_SHARE_DIR_NAME = "share_dir_name";
	public static final String EXTRA_PLAY_ONE_ANSWER = "play_one_answer";
	public static final String EXTRA_INSTRUCTIONS = "play_instructions";
	/**
	 * Request codes that onActivityResult uses to tell apart the per-question video, the opening
	 * instructions video and the end-of-questionnaire screen.
	 */
	private static final int PLAY_ONE_VIDEO_CODE = 89;
	private static final int PLAY_INSTRUCTIONS = 88;
	/**
	 * Passed as seq_mode: opens straight on the answer screen at the index given by
	 * EXTRA_PLAY_ONE_ANSWER, and validation quits after that single answer.
	 */
	public static final int SEQUENCE_MODE_ONE_ANSWER = 3;

	/**
	 * Static handle to the running instance, set in onCreate and cleared in onDestroy.
	 */
	public static Activity activity;

	/**
	 * Result codes from PlayOneVideoActivity: PLAY_PREVIOUS leads to precedent(true) and BACK to
	 * onBackPressed.
	 */
	public static final int PLAY_PREVIOUS = 55;
	public static final int BACK = 56;

	// boutons
	protected static final int VOIR_REPONSE = 101;
	/**
	 * Result codes from FinQuestionActivity: show the answers from the first question, quit with
	 * RESULT_OK, or quit with RESULT_CANCELED.
	 */
	protected static final int VOIR_GRILLE_CORRECTION = 102;
	protected static final int QUITTER = 103;

	private static final int DIALOG_FIN_QUESTION = 100;

	// Id des modes d'affichage (le chiffre qui definit l'affichage)
	protected static final int ID_MODE_QUESTION = 0;
	protected static final int ID_MODE_REPONSE = 1;

	// modes de sequences de questions
	private static final int SEQUENCE_MODE_EXAMINATION = 0;
	/**
	 * Examination shows only questions, then the end screen; educational alternates question and
	 * answer for each index; answers mode shows only answers.
	 */
	private static final int SEQUENCE_MODE_EDUCATIONAL = 1;
	private static final int SEQUENCE_MODE_ANSWERS = 2;

	/**
	 * Share folder plus a slash; PATH_IMAGE is also the key passed to Serie.getInstance, so it
	 * must be set before any helper call.
	 */
	protected String PATH_IMAGE;
	protected String PATH_SON;

	// timing image
	private boolean bIsTimingWaitImageTaskRunning;
	/**
	 * lTimeStampPause is when playback was paused; lTimeStampNextImage is when the pending image
	 * wait ends. On resume their difference is the wait still owed.
	 */
	private long lTimeStampPause;
	private long lTimeStampNextImage;

	// clignotement image
	private static final Integer TMPS_PAUSE_CLIGNOTEMENT = 500;
	/**
	 * 500 ms between blink swaps; 6000 ms between the end of an answer sound (or a missing one)
	 * and the move to the next screen.
	 */
	private static final Integer TMPS_PAUSE_FIN_REPONSE = 6000;

	// Messaging between activities
	public static final String MESSAGE_FOR_PLAYACTIVITY_LABEL = "Message For PlayActivity";
	/**
	 * Action of the local broadcasts this activity receives; a "message" extra equal to the finish
	 * value makes it quit.
	 */
	public static final String MESSAGE_FOR_PLAYACTIVITY_FINISH = "Finish PlayActivity";

	// ProgressBar qui fait l'animation pendant le temps de reponse
	private ProgressBar timeProgressBar;
	// validation differee en attente
	private boolean isFinReponseHandlerStarted;
	/**
	 * Handler that posts delayedValidation. isFinReponseHandlerStarted stays true after pause
	 * removes the post, so resuming validates at once instead of waiting the delay again.
	 */
	private Handler handlerReponse;

	// thread de clignotement
	private TimingWaitImageClignotantTask timingWaitImageClignotantTask;

	// thread de temporisation de l'affichage des images suivantes
	private TimingWaitImageTask timingWaitImageTask;

	/**
	 * Posted after an answer sound ends or when a sound file cannot be opened; clears the pending
	 * flag before moving on.
	 */
	private final Runnable delayedValidation = new Runnable() {
		@Override
		public void run() {
			isFinReponseHandlerStarted = false;
			validation();
		}
	};

	private ImageView imageQR;
	private Button btn_num_question;

	private String mLibelleSerie;

	private String mGroupName;
	private int mSequenceMode;
	// combien de ms on doit ajouter au tps d'attente de la prochaine image
	private int iPauseToAdd;
	/**
	 * Chooses which blink switcher runs: intro images while the number sound or silence plays,
	 * main images once the question or answer sound is prepared.
	 */
	private boolean bIsIntro;
	private TextView mSerieTitle;
	/**
	 * Created on the first sound of a screen with the group's cipher, and stopped when that sound
	 * completes, so each later sound starts a fresh server.
	 */
	private HttpServer mServer;
	/**
	 * RC4 decrypting cipher used for the timeline file and every image read.
	 */
	private Cipher mCipher;
	private RightsManager mRightsManager;
	/**
	 * Four-second silence played before an answer sound, standing in for the spoken question
	 * number.
	 */
	private MediaPlayer mMediaPlayerSilence;

	private View mDrawingView;
	private View mDrawingButton;
	/**
	 * True while the drawing overlay is visible; the back key then closes the overlay instead of
	 * leaving.
	 */
	private boolean isDrawing = false;
	private ImageView mImageViewBouton;

	/**
	 * 13 s answer countdown mapped onto a progress bar of 130 steps; also the fallback wait before
	 * validation when a question sound cannot be loaded.
	 */
	private static final long DUREE_BARRE_DU_TEMPS_MS = 13000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the group name and RightsManager must exist before setCipher, and the
		// cipher before the timeline is decrypted; views are looked up only after setContentView.
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so this runs first.
		gestionAffichageFullScreenTotale();
		activity = this;

		// Recuperer les parametres depuis l'activite appelante
		Intent origineIntent = getIntent();
		// The share folder is the root for images, sounds, the timeline file and the tag sent to
		// the command post.
		sPathToShare = origineIntent.getStringExtra(EXTRA_SHARE_DIR_NAME);
		PATH_IMAGE = sPathToShare + "/";
		PATH_SON = sPathToShare + "/";
		String timelineName = origineIntent.getStringExtra(EXTRA_TIMELINE_NAME);
		mGroupName = origineIntent.getStringExtra("group_name");
		mSequenceMode = origineIntent.getIntExtra("seq_mode", 0);

		String sPlayInstructions = origineIntent.getStringExtra(EXTRA_INSTRUCTIONS);
		mLibelleSerie = origineIntent.getStringExtra("libelle_serie");
		// -1 when absent; only read in one-answer mode.
		int iIndexOneAnswer = origineIntent.getIntExtra(EXTRA_PLAY_ONE_ANSWER, -1);
		// pour le timing des images
		bIsTimingWaitImageTaskRunning = false;
		iPauseToAdd = 0;
		lTimeStampNextImage = 0;
		lTimeStampPause = 0;

		// progressbar qui fait l'animation pendant le temps de reponse
		isFinReponseHandlerStarted = false;

		mRightsManager = new RightsManager(this);

		setCipher();

		// Fills the helper's navigation list; errors are only logged, and an empty list makes
		// refreshEcranQR finish the activity at once.
		BuildTimeLineForSerie(timelineName);

		/* composants graphiques */
		setContentView(R.layout.serie);

		recupElementUI();
		gestionEvenement();

		/* Initialisation des sons de numero de question */
		_getHelper().initTabRefSonQuestion();

		// en mode reponses, afficher directement les reponses
		if (mSequenceMode == SEQUENCE_MODE_ANSWERS || mSequenceMode == SEQUENCE_MODE_ONE_ANSWER) {
			// Answer modes start on the answer screen; one-answer mode also jumps straight to the
			// requested index.
			_getHelper().setiTypeAffichage(ID_MODE_REPONSE);
			if (mSequenceMode == SEQUENCE_MODE_ONE_ANSWER) {
				_getHelper().setIndexQuestion(iIndexOneAnswer);
			}
		}

		// Si on des instructions video a visualiser
		if (sPlayInstructions != null) {

			// The instructions video plays first, and its result (any code) triggers the first
			// refreshEcranQR through PLAY_INSTRUCTIONS.
			Intent intent = new Intent(this, PlayOneVideoActivity.class);
			intent.putExtra("path_to_file", sPlayInstructions);
			intent.putExtra("group_name", mGroupName);
			intent.putExtra("libelle_serie", mLibelleSerie);
			intent.putExtra("simulated_video_path", sPlayInstructions);
			intent.putExtra("seq_mode", mSequenceMode);
			startActivityForResult(intent, PLAY_INSTRUCTIONS);
		} else {
			refreshEcranQR();
		}

		mDrawingView = findViewById(R.id.drawing_view);
		mDrawingButton = findViewById(R.id.drawingBouton);

		// Opens the drawing overlay and hides both buttons; onDrawingClose undoes this.
		mDrawingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mDrawingView.setVisibility(View.VISIBLE);
				mDrawingButton.setVisibility(View.GONE);
				mImageViewBouton.setVisibility(View.GONE);
				isDrawing = true;
			}
		});

		initDrawingView(this);

		// Enregistrer le receiver of massages from the one who created the
		// activity
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter(MESSAGE_FOR_PLAYACTIVITY_LABEL));
		// Set true only when the main activity asks this activity to finish; onDestroy then
		// reports back.
		mIsActivityFinishedFromMainActivity = false;

		// previent l'activite principale du demarrage
		sendMessageStarted();
	}

	/**
	 * Called by the drawing base class and by the key handler: showButton is true when back closes
	 * the overlay, false when the arrows move screens.
	 */
	@Override
	public void onDrawingClose(boolean showButton) {
		reinit();

		mDrawingView.setVisibility(View.GONE);
		mDrawingButton.setVisibility(showButton ? View.VISIBLE : View.GONE);
		mImageViewBouton.setVisibility(View.VISIBLE);
		isDrawing = false;
	}

	private void gestionAffichageFullScreenTotale() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Tears down in order: clear the lecture flag so sound-chain steps that check it do nothing,
	 * drop any pending validation, cancel tasks and the countdown, release players, stop the
	 * server, then reset the shared Serie so the next run starts empty.
	 */
	public void onDestroy() {
		_getHelper().setMbLectureON(false);

		if (handlerReponse != null) {
			handlerReponse.removeCallbacksAndMessages(null);
			isFinReponseHandlerStarted = false;
		}
		interrompreAsyncTask();
		interrompreTaskBarreTemps();
		interrompreSonNumQuestionLibelle();

		if (mServer != null) {
			mServer.stop();
			mServer = null;
		}

		Serie.resetInstance();
		forceClean();

		// Sends the device identifier with an "A" suffix to the command post.
		SharedPreferences pSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		ClientPosteCommande.sendMessage(
				pSharedPref.getString(getString(R.string.pref_key_deviceIdentifierv2), "0") + "A", this);

		// Se desinscrire du BroadcastReceiver
		if (mIsActivityFinishedFromMainActivity)
			sendMessageDestroy();
		// Cleared after use, and the receiver is unregistered before the static handle is dropped.
		mIsActivityFinishedFromMainActivity = false;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

		activity = null;

		super.onDestroy();
	}

	private void recupElementUI() {

		btn_num_question = findViewById(R.id.btn_numQuestion);
		((View) btn_num_question.getParent()).setKeepScreenOn(true);

		timeProgressBar = findViewById(R.id.progressBarTimingTpsReponse);

		imageQR = findViewById(R.id.image_question);
		// Stretches each image to the view, ignoring aspect ratio.
		imageQR.setScaleType(ImageView.ScaleType.FIT_XY);

		mImageViewBouton = findViewById(R.id.imageViewBouton);

		mSerieTitle = findViewById(R.id.SerieTitle);
	}

	/**
	 * Shows the image at the load index, records the position before it as the last index,
	 * advances, and waits the timing stored at the new index. With three images and three timings,
	 * index 1 loads image 1 and waits timing 2, index 2 loads image 2 and then, with no timing at
	 * index 3, falls through to the final blink if the timeline enables it.
	 */
	private void displayNextIfHas() {
		if (_getHelper().getMiIndexImageToLoad() < _getHelper().getListeNomImage().size()) {
			loadBitmap(_getHelper().getListeNomImage().get(_getHelper().getMiIndexImageToLoad()), imageQR);
			_getHelper().setIndexLast(_getHelper().getMiIndexImageToLoad() - 1);
			_getHelper().incrementeMiIndexImageToLoad();
			if (_getHelper().getMiIndexImageToLoad() < _getHelper().getListTimingWait().size()) {
				timingWaitImageTask = new TimingWaitImageTask();
				timingWaitImageTask.execute(_getHelper().getListTimingWait().get(_getHelper().getMiIndexImageToLoad()));
				return;
			}
		}

		// Reached only when no further timed image was scheduled; starts the 500 ms blink loop.
		if (_getHelper().isbClignotementfinalContinue() && _getHelper().getsNomClignotant() != null) {

			timingWaitImageClignotantTask = new TimingWaitImageClignotantTask();
			timingWaitImageClignotantTask.execute(TMPS_PAUSE_CLIGNOTEMENT);
		}
	}

	/**
	 * Alternates every 500 ms between the last image and the blink image by flipping bNormal, then
	 * reschedules itself; the loop stops when the last index is negative or the blink task is
	 * cancelled.
	 */
	private void _switchImage() {
		if (_getHelper().getIndexLast() < 0) {
			return;
		}
		if (_getHelper().isbNormal()) {
			_getHelper().setbNormal(false);
			loadBitmap(_getHelper().getListeNomImage().get(_getHelper().getIndexLast()), imageQR);
		} else {
			_getHelper().setbNormal(true);
			loadBitmap(_getHelper().getsNomClignotant(), imageQR);
		}
		timingWaitImageClignotantTask = new TimingWaitImageClignotantTask();
		timingWaitImageClignotantTask.execute(TMPS_PAUSE_CLIGNOTEMENT);
	}

	/**
	 * Same alternation for the intro images while the number sound or silence plays; stops once
	 * the intro index is past the intro list.
	 */
	private void _switchImageIntro() {
		if (_getHelper().getListeNomImageIntro().size() <= _getHelper().getIndexLastIntro()) {
			return;
		}
		if (_getHelper().isbNormal()) {
			_getHelper().setbNormal(false);
			loadBitmap(_getHelper().getListeNomImageIntro().get(_getHelper().getIndexLastIntro()), imageQR);
		} else {
			_getHelper().setbNormal(true);
			loadBitmap(_getHelper().getsNomClignotantIntro(), imageQR);
		}
		timingWaitImageClignotantTask = new TimingWaitImageClignotantTask();
		timingWaitImageClignotantTask.execute(TMPS_PAUSE_CLIGNOTEMENT);
	}

	/** arrete la lecture des sons de la question */
	private void interrompreSonNumQuestionLibelle() {
		// Releases and nulls all three players, so pauseSon and resumeSon skip them afterwards.
		PlayerUtils.stopAndRelease(mMediaPlayerSilence);
		mMediaPlayerSilence = null;
		PlayerUtils.stopAndRelease(_getHelper().getmPlayerNumQuestion());
		_getHelper().setmPlayerNumQuestion(null);
		PlayerUtils.stopAndRelease(_getHelper().getMpQuestionRep());
		_getHelper().setMpQuestionRep(null);
	}

	/** arrete les taches asyncrones */
	private void interrompreAsyncTask() {
		// cancel(true) interrupts the sleeping thread, and a cancelled AsyncTask never runs
		// onPostExecute, so no further image change or blink swap follows.
		bIsTimingWaitImageTaskRunning = false;
		if (timingWaitImageTask != null) {
			timingWaitImageTask.cancel(true);
			timingWaitImageTask = null;
		}
		if (timingWaitImageClignotantTask != null) {
			timingWaitImageClignotantTask.cancel(true);
			timingWaitImageClignotantTask = null;
		}
	}

	/**
	 * Sounds are released here rather than paused, so a later resume has no player left to
	 * restart.
	 */
	protected void onPause() {
		super.onPause();

		interrompreSonNumQuestionLibelle();
		forceClean();
	}

	private void gestionBoutonNumQuestion() {

		// Shows the question number taken from the current question.
		btn_num_question.setText(String.valueOf(_getHelper().getmQR().getNumero_question_int()));
		btn_num_question.invalidate();
	}

	/** variable qui stocke le nom de la video simulee pour le poste de commande */
	private String sSimulatedVideoPath;

	/** Construit le tag de la question pour le poste de commande */
	private void vBuildSimulatedVideoPath() {

		// fichier de lecture
		// partie 1 tag du theme
		sSimulatedVideoPath = sPathToShare + "/";
		// partie 2 tag du type d'affichage
		if (_getHelper().getiTypeAffichage() == ID_MODE_QUESTION) {
			// q for a question screen, r for an answer; the tag then gets the last two characters
			// of the series label, the lowercased last character of the share folder, the
			// displayed number and .mp4. Share "/s/ThemeB", label "Serie 07", number 12, question:
			// "/s/ThemeB/q07b12.mp4". The label needs at least two characters.
			sSimulatedVideoPath = sSimulatedVideoPath + "q";
		} else {
			sSimulatedVideoPath = sSimulatedVideoPath + "r";
		}
		// partie 3 tag de l'epreuve
		sSimulatedVideoPath = sSimulatedVideoPath + mLibelleSerie
				.substring(mLibelleSerie.length() - 2);
		// partie 4 dernier caractere du dossier partage
		sSimulatedVideoPath = sSimulatedVideoPath
				+ sPathToShare.substring(sPathToShare.length() - 1).toLowerCase();
		// partie 5 numerosQuestion
		sSimulatedVideoPath = sSimulatedVideoPath + _getHelper().getmQR().getNumero_question_affichage();
		// partie 6 extension fichier
		sSimulatedVideoPath = sSimulatedVideoPath + ".mp4";
	}

	/**
	 * Central step for every screen: finishes when the index is past the list, otherwise loads the
	 * current question, rebuilds images for the current display type and either hands an mp4 to
	 * the video activity or starts the image-and-sound chain.
	 */
	private void refreshEcranQR() {

		// Pause time belongs to the previous screen, so it is dropped here.
		iPauseToAdd = 0;
		// supprime la memoire de l'hdv
		forceClean();

		// debut controle de la fin des questions
		if (_getHelper().getIndexQuestion() < _getHelper().getListReponseToNav().size()) {

			// The current question is held in the helper, where timing, image and sound code read
			// it.
			_getHelper().setmQR(_getHelper().getListReponseToNav().get(_getHelper().getIndexQuestion()));

			// Construction du tag de la question pour le poste de commande
			vBuildSimulatedVideoPath();

			// remet l'indeterminisme de la progressbar
			initProgressBarTempsReponse();

			// reinitialise la barre du temps
			gestionAffichageBarreDuTemps();

			_getHelper().setMbLectureON(true);

			// genere les tableaux d'images a afficher suivant le type d'affichage
			_getHelper().initTabImagesToPlay(_getHelper().getiTypeAffichage() == ID_MODE_QUESTION);
			_getHelper().initTabImagesToPlayIntro();

			// Si l'element a lire est une video, la lire dans une nouvelle activity
			if (_getHelper().tabNomImage[0].endsWith("mp4")) {
				// bPreparing makes the arrow keys wait until the video activity returns and clears
				// it in onActivityResult; the image view stays hidden until a later bitmap load
				// shows it.
				imageQR.setVisibility(View.INVISIBLE);
				bPreparing = true;
				Intent intent = new Intent(this, PlayOneVideoActivity.class);
				intent.putExtra("path_to_file", _getHelper().tabNomImage[0]);
				intent.putExtra("group_name", mGroupName);
				intent.putExtra("libelle_serie", mLibelleSerie);
				intent.putExtra("numero_question", _getHelper().getIndexQuestion() + 1);
				intent.putExtra("simulated_video_path", sSimulatedVideoPath);
				intent.putExtra("seq_mode", mSequenceMode);
				// The question number sent is one-based.
				startActivityForResult(intent, PLAY_ONE_VIDEO_CODE);
			} else {

				// genere la liste des delai entre chaque image
				_getHelper().manageTimingImage();

				// genere la liste des timer entre chaque image d'introduction
				_getHelper().manageTimingImageIntro();

				// Image timings must be built before the sound chain starts, because the prepare
				// tasks read them.
				gestionBoutonNumQuestion();

				// affiche le bouton du numero de question
				btn_num_question.setVisibility(View.VISIBLE);
				// Sends the device identifier with "V", the sequence mode and the simulated video
				// tag to the command post.
				SharedPreferences pSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
				ClientPosteCommande.sendMessage(
						pSharedPref.getString(getString(R.string.pref_key_deviceIdentifierv2), "0") + "V"
								+ String.valueOf(mSequenceMode) + sSimulatedVideoPath,
						this);

				lectureSonNumeroQuestion();

				// Start time used by precedent's five-second rule.
				lTimebeginning = System.currentTimeMillis();
				bIsPlaying = true;

				mSerieTitle.setText(mLibelleSerie);
			}
		} else {
			// Also reached when the timeline produced no questions.
			finish();
		}
	}

	/**
	 * Stops the countdown without moving on; its remaining time is kept for pause handling only
	 * through mlProgressBarCountDownTimeToFinish.
	 */
	private void interrompreTaskBarreTemps() {
		mbIsProgressBarStarted = false;
		if (progressbarCountDown != null) {
			progressbarCountDown.cancel();
			progressbarCountDown = null;
		}
	}

	/**
	 * Sets the result for the caller and finishes; onDestroy does the cleanup.
	 */
	public void Quitter(int result) {
		setResult(result);
		finish();
	}

	/**
	 * True from startCountdownTimer until the countdown ends or is reset; pause uses it to know a
	 * countdown must be cancelled and later rebuilt.
	 */
	private boolean mbIsProgressBarStarted;

	/** Determiner le type d'animation dans la barre du temps suivant le type d'affichage */
	private void gestionAffichageBarreDuTemps() {
		// initProgressBarTempsReponse has just set the maximum to 130, so an answer screen shows a
		// full bar. A question screen hides it again in lectureSonNumeroQuestion until the
		// countdown starts.
		if (_getHelper().getiTypeAffichage() == ID_MODE_QUESTION) {
			timeProgressBar.setIndeterminate(false);
			timeProgressBar.setProgress(0);
			timeProgressBar.setVisibility(View.VISIBLE);
			// Applies a fixed colour filter to the bar's drawable.
			timeProgressBar.getProgressDrawable().setColorFilter(
					0xFFF29E20, PorterDuff.Mode.DST);
		} else {
			timeProgressBar.setIndeterminate(false);
			timeProgressBar.setProgress(130);
			timeProgressBar.setVisibility(View.VISIBLE);
		}
		timeProgressBar.invalidate();
	}

	/**
	 * Declenche le son de l'intro, la lecture de la question est declenchee par la fin de lecture de la precedente
	 */
	private void lectureSonNumeroQuestion() {

		// Intro et lecture de la question
		if (_getHelper().getiTypeAffichage() == ID_MODE_QUESTION) {

			// Clears any bar, task or countdown left by the previous screen before the intro
			// starts.
			initProgressBarTempsReponse();
			interrompreAsyncTask();
			interrompreTaskBarreTemps();

			// recupere la premiere image d'introduction
			_getHelper().setMiIndexImageToLoad(0);
			// Needs at least one intro image; the first one stays on screen during the number
			// sound.
			loadBitmap(_getHelper().getListeNomImageIntro().get(_getHelper().getMiIndexImageToLoad()), imageQR);

			// Skipped after onDestroy has cleared the lecture flag.
			if (_getHelper().isMbLectureON()) {

				PlayerUtils.stopAndRelease(_getHelper().getmPlayerNumQuestion());
				PlayerUtils.stopAndRelease(mMediaPlayerSilence);
				mMediaPlayerSilence = null;

				// The raw sound is picked from a table indexed by the question number.
				int indexSon = _getHelper().getIndexTabIndexSonQuestion(
						_getHelper().getmQR().getNumero_question_int());
				_getHelper().setmPlayerNumQuestion(MediaPlayer.create(this, indexSon));

				// la lecture de la question annoncee est declenchee par la fin
				// de l'introduction
				_getHelper().getmPlayerNumQuestion().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					// When the number sound ends, the question sound chain continues in
					// lectureSonQuestion.
					public void onCompletion(MediaPlayer mp) {
						PlayerUtils.stopAndRelease(_getHelper().getmPlayerNumQuestion());
						_getHelper().setmPlayerNumQuestion(null);
						lectureSonQuestion();
					}

				});

				_getHelper().getmPlayerNumQuestion().start();

				// Routes blink swaps to the intro images until a prepare task clears the flag.
				bIsIntro = true;

				if (_getHelper().isbClignotementfinalContinueIntro() && _getHelper().getsNomClignotantIntro() != null) {
					timingWaitImageClignotantTask = new TimingWaitImageClignotantTask();
					timingWaitImageClignotantTask.execute(TMPS_PAUSE_CLIGNOTEMENT);
				}
			}
		}

		// Intro et lecture de la reponse

		else if (_getHelper().getiTypeAffichage() == ID_MODE_REPONSE) {
			// Answer screens use a silence instead of a number sound, then continue in
			// lectureSonReponse.
			_getHelper().setMiIndexImageToLoad(0);

			// recupere la premiere image d'introduction
			loadBitmap(_getHelper().getListeNomImageIntro().get(_getHelper().getMiIndexImageToLoad()), imageQR);

			if (_getHelper().isMbLectureON()) {

				PlayerUtils.stopAndRelease(_getHelper().getmPlayerNumQuestion());
				_getHelper().setmPlayerNumQuestion(null);
				PlayerUtils.stopAndRelease(mMediaPlayerSilence);

				// The previous silence player was released just above and is replaced here.
				mMediaPlayerSilence = MediaPlayer.create(this, R.raw.silence4secondes);

				mMediaPlayerSilence.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						lectureSonReponse();
					}
				});

				mMediaPlayerSilence.start();

				bIsIntro = true;

				forceClean();

				if (_getHelper().isbClignotementfinalContinueIntro() && _getHelper().getsNomClignotantIntro() != null) {
					timingWaitImageClignotantTask = new TimingWaitImageClignotantTask();
					timingWaitImageClignotantTask.execute(TMPS_PAUSE_CLIGNOTEMENT);
				}
			}
		}
	}

	/** Suite de l'intro, declenche le son de la question. Succede a la lecture du son du numero de la question */
	private void lectureSonQuestion() {

		// The load index is reset to 0 before the prepare task sets its own start index.
		initProgressBarTempsReponse();
		interrompreAsyncTask();
		interrompreTaskBarreTemps();
		_getHelper().setMiIndexImageToLoad(0);

		if (_getHelper().isMbLectureON()) {

			PlayerUtils.stopAndRelease(_getHelper().getMpQuestionRep());
			// If the server cannot be built, mServer stays null and getURL below throws, which
			// leads to the same fallback as a missing sound.
			if (mServer == null) {
				try {
					mServer = new HttpServer(this);
					mServer.setCipher(mRightsManager.getCipher(mGroupName));
					mServer.start();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
			// A fresh player is created in the helper; the prepare tasks read it back from there.
			_getHelper().newMpQuestionRep();

			try {
				// The player streams the sound through the local server, which applies the group
				// cipher.
				String url = mServer.getURL(PATH_SON + _getHelper().getmQR().getSon_question());
				_getHelper().getMpQuestionRep().setDataSource(url);
				// Preparation runs off the UI thread; bPreparing holds arrow keys until it
				// completes.
				bPreparing = true;
				new PrepareQuestionMediaplayerTask().execute(_getHelper().getMpQuestionRep());
			} catch (Exception e) {
				// affiche un message d'erreur
				RLog.e(getBaseContext(), TAG, "Son non trouve : " + _getHelper().getmQR().getSon_question(), e);
				Toast.makeText(getBaseContext(), "Son non trouvé : " + _getHelper().getmQR().getSon_question(),
						Toast.LENGTH_LONG).show();

				// Without a sound, the screen moves on after the 13 s answer time, as if the
				// countdown had run.
				handlerReponse = new Handler();
				handlerReponse.postDelayed(delayedValidation, DUREE_BARRE_DU_TEMPS_MS);
				isFinReponseHandlerStarted = true;
			}
		}
	}

	private ProgressBarCountDown progressbarCountDown;
	private long mlProgressBarCountDownTimeToFinish;

	private void lancerTaskBarreDuTemps() {
		// Counts down 13 s from progress 0 in 100 ms ticks; onFinish calls validation.
		progressbarCountDown = new ProgressBarCountDown(DUREE_BARRE_DU_TEMPS_MS);
		progressbarCountDown.startCountdownTimer(0);
		progressbarCountDown.start();
	}

	/**
	 * Stops everything on the current screen, then advances by mode: examination goes to the next
	 * question or, after the last, to the end screen (question screens) or quits (answer screens);
	 * educational turns a question into its answer and an answer into the next question; answers
	 * mode steps forward; one-answer mode quits.
	 */
	private void validation() {
		if (handlerReponse != null) {
			handlerReponse.removeCallbacksAndMessages(null);
			isFinReponseHandlerStarted = false;
		}
		interrompreAsyncTask();
		interrompreTaskBarreTemps();
		initProgressBarTempsReponse();

		interrompreSonNumQuestionLibelle();
		forceClean();

		// Index plus one is compared with the list size, so the last index never increments.
		if (mSequenceMode == SEQUENCE_MODE_EXAMINATION) {
			if (_getHelper().getIndexQuestion() + 1 < _getHelper().getListReponseToNav().size()) {
				_getHelper().incrementeIndexQuestion();
				refreshEcranQR();
			} else {
				if (_getHelper().getiTypeAffichage() == ID_MODE_QUESTION) {
					// passe à l'activité de la fin du questionnaire
					startActivityForResult(new Intent(this, FinQuestionActivity.class), DIALOG_FIN_QUESTION);
				} else {
					Quitter(Activity.RESULT_OK);
				}
			}
		} else if (mSequenceMode == SEQUENCE_MODE_EDUCATIONAL) {
			// Passage a la premiere question si apres une reponse on a fini
			// passage a l'ecran de la question si apres une question on a finit
			if (_getHelper().getiTypeAffichage() == ID_MODE_QUESTION) {
				// Same index, now shown as its answer.
				_getHelper().setiTypeAffichage(ID_MODE_REPONSE);
				refreshEcranQR();
			} else if (_getHelper().getiTypeAffichage() == ID_MODE_REPONSE) {
				if (_getHelper().getIndexQuestion() + 1 < _getHelper().getListReponseToNav().size()) {
					_getHelper().setiTypeAffichage(ID_MODE_QUESTION);
					_getHelper().incrementeIndexQuestion();
					refreshEcranQR();
				} else {
					Quitter(Activity.RESULT_OK);
				}
			}
		} else if (mSequenceMode == SEQUENCE_MODE_ANSWERS) {

			// After the last answer, quits with RESULT_OK.
			if (_getHelper().getIndexQuestion() + 1 < _getHelper().getListReponseToNav().size()) {
				_getHelper().incrementeIndexQuestion();
				refreshEcranQR();
			} else {
				Quitter(Activity.RESULT_OK);
			}
		} else if (mSequenceMode == SEQUENCE_MODE_ONE_ANSWER) {
			Quitter(Activity.RESULT_OK);
		}
	}

	// gestion du clic sur l'image
	private void gestionEvenement() {
		imageQR.setOnClickListener(clickpause);
	}

	/**
	 * Zeroing the remaining time and the started flag keeps a later resume from rebuilding a stale
	 * countdown.
	 */
	private void initProgressBarTempsReponse() {
		mlProgressBarCountDownTimeToFinish = 0L;
		mbIsProgressBarStarted = false;
		if (timeProgressBar != null) {
			// Maximum 130 matches the formula in ProgressBarCountDown.onTick and pause.
			timeProgressBar.setMax(130);
			timeProgressBar.setProgress(0);
			if (timeProgressBar.getVisibility() == View.VISIBLE) {
				timeProgressBar.setVisibility(View.INVISIBLE);
			}
			timeProgressBar.invalidate();
		}
	}

	/** Declenche le son de la reponse, succede au silence d'introduction */
	private void lectureSonReponse() {

		// Releases the silence and number players before the answer sound replaces them.
		interrompreSonNumQuestionLibelle();
		interrompreAsyncTask();

		if (_getHelper().isMbLectureON()) {

			if (mServer == null) {
				try {
					mServer = new HttpServer(this);
					mServer.setCipher(mRightsManager.getCipher(mGroupName));
					mServer.start();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
			_getHelper().newMpQuestionRep();

			try {
				String url = mServer.getURL(PATH_SON + _getHelper().getmQR().getSon_reponse());
				_getHelper().getMpQuestionRep().setDataSource(url);
				bPreparing = true;
				new PrepareResponseMediaplayerTask().execute(_getHelper().getMpQuestionRep());
			} catch (Exception e) {
				// affiche un message d'erreur
				RLog.e(getBaseContext(), TAG, "Son non trouve : " + _getHelper().getmQR().getSon_reponse(), e);
				Toast.makeText(getBaseContext(), "Son non trouvé : " + _getHelper().getmQR().getSon_reponse(),
						Toast.LENGTH_LONG).show();

				handlerReponse = new Handler();
				// Without the answer sound, the same 6 s wait as after a finished answer applies.
				handlerReponse.postDelayed(delayedValidation, TMPS_PAUSE_FIN_REPONSE);
				isFinReponseHandlerStarted = true;
			}
		}
	}

	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == DIALOG_FIN_QUESTION) {
			// Answers are shown from the first question.
			if (resultCode == VOIR_REPONSE) {
				// passe à l'ecran de la reponse
				_getHelper().setiTypeAffichage(ID_MODE_REPONSE);
				_getHelper().setIndexQuestion(0);
				refreshEcranQR();

			} else if (resultCode == VOIR_GRILLE_CORRECTION) {
				Quitter(Activity.RESULT_OK);
			} else if (resultCode == QUITTER) {
				Quitter(Activity.RESULT_CANCELED);
			}
		} else if (requestCode == PLAY_ONE_VIDEO_CODE) {
			// The video screen is done, so arrow keys no longer wait.
			bPreparing = false;
			if (resultCode == Activity.RESULT_OK)
				validation();
			else if (resultCode == PLAY_PREVIOUS)
				precedent(true);
			else if (resultCode == BACK)
				onBackPressed();
		} else if (requestCode == PLAY_INSTRUCTIONS) {
			// Any result from the instructions video starts the first screen.
			refreshEcranQR();
		}
	}

	/**
	 * All navigation, images, timings and players live in the Serie instance keyed by PATH_IMAGE;
	 * onDestroy resets it.
	 */
	private Serie _getHelper() {
		return Serie.getInstance(PATH_IMAGE);
	}

	// clic sur l'image : pause ou reprise
	private final View.OnClickListener clickpause = new View.OnClickListener() {
		// A tap on the image toggles pause, as the Enter and play/pause keys do.
		public void onClick(View view) {
			pause();
		}
	};

	/**
	 * Waits a given number of ms on a background thread, then lets decideToPlayNext show the next
	 * image. Time between onPreExecute and doInBackground is subtracted: a 2000 ms delay started
	 * 30 ms late sleeps 1970 ms.
	 */
	private class TimingWaitImageTask extends AsyncTask<Integer, String, String> {
		long startTime, currentTime;

		@Override
		protected void onPreExecute() {
			// Marks a wait in progress so pause adds the paused time instead of restarting the
			// wait.
			bIsTimingWaitImageTaskRunning = true;
			startTime = System.currentTimeMillis();
			super.onPreExecute();
		}

		/**
		 * Saves the moment the wait should end, which pause uses to compute the time still owed.
		 */
		protected String doInBackground(final Integer... delays) {
			currentTime = System.currentTimeMillis();
			// sauvegarde l'instant ou l'image sera affichee
			lTimeStampNextImage = currentTime + delays[0];

			if (!isCancelled()) {
				// A negative or zero remainder skips the sleep entirely.
				Integer tmpsAttenteCumulImages = delays[0] - (int) (currentTime - startTime);
				if (tmpsAttenteCumulImages > 0) {
					try {
						Thread.sleep(tmpsAttenteCumulImages);
					} catch (InterruptedException e) {
					}
				}
			}
			return null;
		}

		/**
		 * Clears the running flag and reference before deciding, so a resume in between starts a
		 * fresh task.
		 */
		protected void onPostExecute(final String result) {
			bIsTimingWaitImageTaskRunning = false;
			timingWaitImageTask = null;

			decideToPlayNext();
		}

	}

	/**
	 * Nothing happens while paused; resume then starts a wait for the remaining time. If the
	 * player paused during the wait, the paused time is waited first: a 1500 ms pause gives one
	 * extra 1500 ms wait before the next image.
	 */
	private void decideToPlayNext() {
		if (bIsPlaying) {
			if (iPauseToAdd == 0) {
				displayNextIfHas();
			} else {
				interrompreAsyncTask();
				timingWaitImageTask = new TimingWaitImageTask();
				timingWaitImageTask.execute(iPauseToAdd);
				iPauseToAdd = 0;
			}
		}
	}

	/**
	 * Sleeps the blink interval, then performs one swap; each swap schedules the next.
	 */
	private class TimingWaitImageClignotantTask extends AsyncTask<Integer, String, String> {
		protected String doInBackground(final Integer... delays) {
			if (!isCancelled()) {
				try {
					Thread.sleep(delays[0]);
				} catch (InterruptedException e) {
				}
			}
			return null;
		}

		protected void onPostExecute(final String result) {
			timingWaitImageClignotantTask = null;
			// bIsIntro picks the intro images or the main images.
			if (bIsIntro) {
				_switchImageIntro();
			} else {
				_switchImage();
			}
		}

	}

	/**
	 * Builds the RC4 decrypting cipher from the group's key given by RightsManager; errors are
	 * only logged.
	 */
	public void setCipher() {
		try {
			mCipher = Cipher.getInstance("RC4");
			mCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(mRightsManager.getKey(mGroupName).getBytes(), "RC4"));
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	private String sPathToShare;

	/**
	 * Decrypts the timeline and wraps it in braces when it does not start with one, so content
	 * such as "datas":[...] becomes {"datas":[...]}. Any exception, including a bad number parsed
	 * below, is only logged.
	 */
	private void BuildTimeLineForSerie(String timelineName) {
		try {
			// Recuperation de la sequence depuis le fichier
			String sSerie = getStringFromCipheredFile(sPathToShare + "/" + timelineName);

			// Recuperation d'une string json
			JSONObject jsonObject;

			// Construction de l'objet jsonObject
			if (sSerie.startsWith("{"))
				jsonObject = new JSONObject(sSerie);
			else
				jsonObject = new JSONObject("{" + sSerie + "}");

			// Construction d'une serie a partir de l'objet json
			integrationObjetJsonSerie(jsonObject);

		} catch (Exception e) {
			RLog.e(getBaseContext(), TAG, "Error building " + timelineName, e);
		}
	}

	/**
	 * Reads line by line and joins with \n, so line endings come out normalised; the reader is
	 * always closed.
	 */
	private String convertStreamToString(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
			}
		}
		return sb.toString();
	}

	/**
	 * Decrypts the whole file through the shared cipher as it is read.
	 */
	private String getStringFromCipheredFile(String fileName) throws IOException {
		return convertStreamToString(new CipherInputStream(new FileInputStream(new File(fileName)), mCipher));
	}

	private final static String TAG = ScreenSerie.class.getSimpleName();

	/* Tags pour l'objet json recupere */
	private static final String TAG_NOM = "nom";
	private static final String TAG_TIMING = "timing";
	private static final String TAG_VISUEL_QUESTION = "visuels_question";
	private static final String TAG_VISUEL_REPONSE = "visuels_reponse";
	private static final String TAG_BONNE_REPONSE = "bonne_reponse";
	private static final String TAG_CLIGNOTANT = "clignotant";
	private static final String TAG_QUESTION_TXT = "question_txt";
	private static final String TAG_QUESTION_SON = "question_son";
	private static final String TAG_REPONSE_SON = "reponse_son";
	private static final String TAG_THEME = "theme";

	private static final String TAG_IS_QUESTION_THEMATIQUE = "is_question_thematique";
	private static final String TAG_NUM_SERIE_EXAM = "num_serie_examen";
	private static final String TAG_NUM_ORDRE_VU_THEME = "num_serie_thematique";
	private static final String TAG_DATAS = "datas";
	private static final String TAG_NUM_QUESTION = "num_question";

	/* Creation d'une nouvelle sequence depuis json */
	private void integrationObjetJsonSerie(final JSONObject jsonObject) {
		// Each entry of "datas" becomes a Question added to the navigation list; a JSONException
		// stops the loop and keeps the questions already added.
		try {
			// Recuperation de toutes les questions
			JSONArray jsonReponses = jsonObject.getJSONArray(TAG_DATAS);
			// Recuperer avec chaque question
			for (int i = 0; i < jsonReponses.length(); i++) {
				JSONObject question = jsonReponses.getJSONObject(i);
				// Recuperer les valeurs
				String numQuestion = question.getString(TAG_NUM_QUESTION);
				// The U+0092 character in question text is replaced with an apostrophe.
				String questionTxt = question.optString(TAG_QUESTION_TXT).replace('\u0092', '\'');
				String reponseTxt = question.optString(TAG_BONNE_REPONSE);
				int clignotant = question.optInt(TAG_CLIGNOTANT);
				String questionSon = question.optString(TAG_QUESTION_SON);
				String reponseSon = question.optString(TAG_REPONSE_SON);
				String theme = question.optString(TAG_THEME);

				String isQuestionThematique = question.optString(TAG_IS_QUESTION_THEMATIQUE);
				String numSerieExam = question.optString(TAG_NUM_SERIE_EXAM);
				// Defaults to "1"; the value is later parsed as an int.
				String numOrdreVueDsTheme = question.optString(TAG_NUM_ORDRE_VU_THEME, "1");

				// Recuperer tous les visuels de question
				JSONArray jsonVisuelsQuestion = question.getJSONArray(TAG_VISUEL_QUESTION);
				// Visuals are encoded as nom#timing joined by U+00A4: [{a.jpg,3000},{b.jpg,0}]
				// gives "a.jpg#3000¤b.jpg#0". nom and timing are required for each visual.
				StringBuilder builder = new StringBuilder();
				for (int j = 0; j < jsonVisuelsQuestion.length(); j++) {
					JSONObject visuel = jsonVisuelsQuestion.getJSONObject(j);
					String nom = visuel.getString(TAG_NOM);
					String timing = visuel.getString(TAG_TIMING);
					if (builder.length() > 0)
						builder.append("\u00a4");
					builder.append(nom).append("#").append(timing);
				}
				// Recuperer tous les visuels de reponses
				JSONArray jsonVisuelsReponse = question.getJSONArray(TAG_VISUEL_REPONSE);
				StringBuilder builderRep = new StringBuilder();
				for (int j = 0; j < jsonVisuelsReponse.length(); j++) {
					JSONObject visuelRep = jsonVisuelsReponse.getJSONObject(j);
					String nom = visuelRep.getString(TAG_NOM);
					String timing = visuelRep.getString(TAG_TIMING);
					if (builderRep.length() > 0)
						builderRep.append("\u00a4");
					builderRep.append(nom).append("#").append(timing);
				}

				// Construction d'une question
				Question nouvelleReponse = new Question(0, numQuestion, theme, numSerieExam, questionTxt,
						builder.toString(), reponseTxt, "", "", "", builderRep.toString(), questionSon, reponseSon,
						isQuestionThematique, Integer.parseInt(numOrdreVueDsTheme), clignotant);
				// Questions are added in file order, which is the navigation order.
				_getHelper().getListReponseToNav().add(nouvelleReponse);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs an arrow-key action once preparation is over. needDelay comes from bPreparing at key
	 * time, and each retry sets it, so a key pressed during preparation acts 3 s after preparation
	 * ends.
	 */
	private class DelayKey implements Runnable {

		private final int keyCode;
		private final boolean needDelay;

		private DelayKey(int keyCode, boolean needDelay) {
			this.keyCode = keyCode;
			this.needDelay = needDelay;
		}

		public void run() {
			// Retries every 200 ms until the prepare task or video activity clears bPreparing.
			if (bPreparing) {
				mImageViewBouton.postDelayed(new DelayKey(keyCode, true), 200);
			} else {
				switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					// The delayed right action calls validation after 3 s; an immediate one calls
					// it at once.
					if (needDelay) {
						mImageViewBouton.postDelayed(new Runnable() {
							public void run() {
								validation();
							}
						}, 3000);
					} else {
						validation();
					}
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					// The delayed left action forces a step back; the immediate one lets precedent
					// apply its five-second rule.
					if (needDelay) {
						mImageViewBouton.postDelayed(new Runnable() {
							public void run() {
								precedent(true);
							}
						}, 3000);
					} else {
						precedent(false);
					}
					break;
				default:
				}
			}
		}

	}

	/** Gestion des touches */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Handles Enter, play/pause, Menu, Back and the left and right arrows; the event is always
		// passed on to the superclass too.
		switch (keyCode) {
		case KeyEvent.KEYCODE_ENTER:
			pause();
			break;
		case KeyEvent.KEYCODE_MENU:
			// Menu leaves with RESULT_CANCELED.
			Quitter(Activity.RESULT_CANCELED);
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: // standard media key
			pause();
			break;
		case KeyEvent.KEYCODE_BACK:
			// Back only closes the drawing overlay while drawing; otherwise the superclass handles
			// it.
			if (isDrawing) {
				onDrawingClose(true);
				return true;
			}
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT: // Right
			// Arrows pause the sounds, close drawing, show an arrow icon for 3 s and stop
			// playback; refreshEcranQR sets playing again on image screens.
			if (bIsPlaying)
				// Arreter le son
				pauseSon();

			onDrawingClose(false);
			mImageViewBouton.setVisibility(View.VISIBLE);
			mImageViewBouton.setImageResource(R.drawable.lecture_suivant);
			mImageViewBouton.postDelayed(hideBouton, 3000);
			bIsPlaying = false;
			// Run at once on the UI thread; it reposts itself if preparation is still running.
			new DelayKey(keyCode, bPreparing).run();
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT: // Left
			if (bIsPlaying)
				// Arreter le son
				pauseSon();

			onDrawingClose(false);
			mImageViewBouton.setVisibility(View.VISIBLE);
			mImageViewBouton.setImageResource(R.drawable.lecture_precedent);
			mImageViewBouton.postDelayed(hideBouton, 3000);
			bIsPlaying = false;
			new DelayKey(keyCode, bPreparing).run();
			break;
		default:
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Hides the key icon and the drawing button after a move; pause removes this callback so the
	 * pause icon stays.
	 */
	private final Runnable hideBouton = new Runnable() {
		public void run() {
			mImageViewBouton.setVisibility(View.INVISIBLE);
			mDrawingButton.setVisibility(View.GONE);
		}
	};

	/**
	 * lTimebeginning is set when an image screen starts; bIsPlaying is false while paused or after
	 * an arrow key.
	 */
	private long lTimebeginning = 0;
	boolean bIsPlaying = false;
	private boolean mIsActivityFinishedFromMainActivity = false;
	/**
	 * True while a sound prepares or the video activity runs; arrow keys wait on it.
	 */
	private boolean bPreparing = false;

	/**
	 * Steps back when forced or within 5 s of the screen start, otherwise replays the current
	 * screen: a press at 3 s goes back, at 8 s restarts. The screen is always rebuilt afterwards.
	 */
	public void precedent(boolean force) {
		if (handlerReponse != null) {
			handlerReponse.removeCallbacksAndMessages(null);
			isFinReponseHandlerStarted = false;
		}

		// One-answer mode never changes index here, so it only replays.
		if ((force) || (System.currentTimeMillis() - lTimebeginning <= 5000)) {
			if (mSequenceMode == SEQUENCE_MODE_EXAMINATION) {
				// Passage a la question precedente si on se trouve
				// a l'ecran de la question
				// passage a l'ecran de la reponse d'il y a une question si on se
				// trouve
				// a l'ecran de la reponse
				if (_getHelper().getIndexQuestion() == 0) {
					// La premiere question ne pas afficher la reponse de la
					// derniere
					// question de l'examen
					if (_getHelper().getiTypeAffichage() != ID_MODE_QUESTION) {
						// From the answer of the first question, goes to the last question in
						// question mode; from the first question's question screen, stays.
						_getHelper().setIndexQuestion(_getHelper().getListReponseToNav().size() - 1);
						_getHelper().setiTypeAffichage(ID_MODE_QUESTION);
					}
				} else {
					_getHelper().setIndexQuestion(_getHelper().getIndexQuestion() - 1);
				}
			} else if (mSequenceMode == SEQUENCE_MODE_EDUCATIONAL) {
				// Passage a la question precedente si apres une question
				// et passage a la reponse de cette question si apres une
				// reponse
				if (_getHelper().getIndexQuestion() == 0) {
					if (_getHelper().getiTypeAffichage() != ID_MODE_QUESTION) {
						_getHelper().setiTypeAffichage(ID_MODE_QUESTION);
					}
				} else if (_getHelper().getiTypeAffichage() == ID_MODE_QUESTION) {
					// A question screen goes back to the previous question's answer; an answer
					// screen goes to its own question.
					_getHelper().setIndexQuestion(_getHelper().getIndexQuestion() - 1);
					_getHelper().setiTypeAffichage(ID_MODE_REPONSE);
				} else {
					_getHelper().setiTypeAffichage(ID_MODE_QUESTION);
				}
			} else if (mSequenceMode == SEQUENCE_MODE_ANSWERS) {
				// Answers mode stops at index 0.
				if (_getHelper().getIndexQuestion() != 0) {
					_getHelper().setIndexQuestion(_getHelper().getIndexQuestion() - 1);
				}
			}
		}

		// Clears tasks, countdown and players of the current screen before refreshEcranQR rebuilds
		// it.
		interrompreAsyncTask();
		interrompreTaskBarreTemps();
		initProgressBarTempsReponse();
		interrompreSonNumQuestionLibelle();
		refreshEcranQR();
	}

	/**
	 * Pauses each player that is playing; IllegalStateException, thrown for a player in an invalid
	 * state, is ignored.
	 */
	public void pauseSon() {
		try {
			if (_getHelper().getmPlayerNumQuestion() != null) {
				if (_getHelper().getmPlayerNumQuestion().isPlaying()) {
					_getHelper().getmPlayerNumQuestion().pause();
				}
			}
		} catch (IllegalStateException e) {
		}

		try {
			if (_getHelper().getMpQuestionRep() != null) {
				if (_getHelper().getMpQuestionRep().isPlaying()) {
					_getHelper().getMpQuestionRep().pause();
				}
			}
		} catch (IllegalStateException e) {
		}

		try {
			if (mMediaPlayerSilence != null) {
				if (mMediaPlayerSilence.isPlaying()) {
					mMediaPlayerSilence.pause();
				}
			}
		} catch (IllegalStateException e) {
		}
	}

	/**
	 * Starts every player that exists and is not playing, including one prepared while paused but
	 * not started.
	 */
	public void resumeSon() {

		try {
			if (_getHelper().getmPlayerNumQuestion() != null) {
				if (!_getHelper().getmPlayerNumQuestion().isPlaying()) {
					_getHelper().getmPlayerNumQuestion().start();
				}
			}
		} catch (IllegalStateException e) {
		}

		try {

			if (_getHelper().getMpQuestionRep() != null) {
				if (!_getHelper().getMpQuestionRep().isPlaying()) {
					_getHelper().getMpQuestionRep().start();
				}
			}
		} catch (IllegalStateException e) {
		}

		try {
			if (mMediaPlayerSilence != null) {
				if (!mMediaPlayerSilence.isPlaying()) {
					mMediaPlayerSilence.start();
				}
			}
		} catch (IllegalStateException e) {
		}
	}

	/**
	 * Toggles between paused and playing. Pausing stops sounds, shows the pause icon and drawing
	 * button, cancels the countdown and any pending validation, and tells the command post ("P").
	 * Resuming takes exactly one of three paths: rebuild the countdown, validate now, or restart
	 * image timing and sounds.
	 */
	public void pause() {
		if (bIsPlaying) {

			// Used on resume to measure the pause or the remaining image wait.
			lTimeStampPause = System.currentTimeMillis();

			pauseSon();

			bIsPlaying = false;
			mImageViewBouton.removeCallbacks(hideBouton);

			mDrawingButton.setVisibility(View.VISIBLE);
			mImageViewBouton.setVisibility(View.VISIBLE);
			mImageViewBouton.setImageResource(R.drawable.lecture_pause);

			// The remaining time stays in mlProgressBarCountDownTimeToFinish from the last tick.
			if (mbIsProgressBarStarted) {
				progressbarCountDown.cancel();
				progressbarCountDown = null;
			}
			// Only the post is removed; the flag stays true so resuming validates at once.
			if (isFinReponseHandlerStarted) {
				if (handlerReponse != null) {
					handlerReponse.removeCallbacksAndMessages(null);
				}
			}
			SharedPreferences pSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			ClientPosteCommande.sendMessage(
					pSharedPref.getString(getString(R.string.pref_key_deviceIdentifierv2), "0") + "P", this);
		} else {// lancer lecture

			mDrawingButton.setVisibility(View.GONE);
			mImageViewBouton.setVisibility(View.GONE);

			bIsPlaying = true;

			if (mbIsProgressBarStarted) {

				// A new timer covers only the remaining time, starting from its matching progress:
				// 6500 ms left gives (13000 - 6500) * 130 / 13000 = 65.
				progressbarCountDown = new ProgressBarCountDown(mlProgressBarCountDownTimeToFinish);
				progressbarCountDown.startCountdownTimer((int) ((DUREE_BARRE_DU_TEMPS_MS - mlProgressBarCountDownTimeToFinish)
						* 130 / DUREE_BARRE_DU_TEMPS_MS));
				progressbarCountDown.start();
			} else if (isFinReponseHandlerStarted) {
				// The post was removed at pause, so validation runs now.
				isFinReponseHandlerStarted = false;
				validation();
			} else {
				// A wait still running absorbs the pause later through decideToPlayNext; otherwise
				// a new wait covers the time owed: due at 10000, paused at 9000, gives 1000 ms
				// plus any accrued pause.
				if (bIsTimingWaitImageTaskRunning) {
					iPauseToAdd += (int) (System.currentTimeMillis() - lTimeStampPause);
				} else {
					interrompreAsyncTask();
					timingWaitImageTask = new TimingWaitImageTask();
					timingWaitImageTask.execute(iPauseToAdd + (int) (lTimeStampNextImage - lTimeStampPause));
					iPauseToAdd = 0;
				}

				// Sounds resume only on this path; in the countdown path the question sound has
				// already ended.
				resumeSon();
			}
		}
	}

	/**
	 * Each call starts its own decoding task.
	 */
	protected void loadBitmap(final String nomImageLue, final ImageView imageView) {

		BitmapWorkerTask task = new BitmapWorkerTask(imageView);
		task.execute(nomImageLue);

	}

	/**
	 * Decodes an encrypted image off the UI thread through the shared cipher. A null result is
	 * logged as not found or corrupt and a toast is shown; a WeakReference lets the view be
	 * collected while decoding.
	 */
	private class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;

		public BitmapWorkerTask(final ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(final String... params) {

			Bitmap res = null;
			String msg = null;
			final String path = params[0];
			CipherInputStream cis = null;
			try {
				// The cipher decrypts the file as BitmapFactory reads it.
				cis = new CipherInputStream(new FileInputStream(new File(path)), mCipher);
				res = BitmapFactory.decodeStream(cis);
			} catch (FileNotFoundException e) {
				msg = "Image non trouvee";
			} finally {
				try {
					cis.close();
				} catch (Exception e) {
				}
			}
			// A missing file sets the message first; any other null decode is reported as corrupt.
			if (res == null) {
				if (msg == null)
					msg = "Image corrumpue";
				RLog.e(getBaseContext(), TAG, msg + " : " + path);
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getBaseContext(), "Image non trouvée : " + path, Toast.LENGTH_LONG).show();
					}
				});
			}
			return res;
		}

		@Override
		protected void onPostExecute(final Bitmap bitmap) {
			// A failed decode leaves the previous image on screen.
			if (bitmap != null)
				if (imageViewReference != null) {
					final ImageView imageView = imageViewReference.get();
					if (imageView != null) {
						imageView.setImageBitmap(bitmap);
						imageView.invalidate();
						// Also shows the view again after the video branch hid it.
						imageView.setVisibility(View.VISIBLE);
					}
				}
		}
	}

	/**
	 * Sent from onDestroy only when the main activity asked for the finish.
	 */
	private void sendMessageDestroy() {
		Intent intent = new Intent("Message For MainActivity");
		intent.putExtra("message", "PlayActivity finished");

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Tells the main activity this screen is running.
	 */
	private void sendMessageStarted() {
		Intent intent = new Intent("Message For MainActivity");
		intent.putExtra("message", "PlayActivity started");

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	// utilise une instance interne pour recevoir des messages de
	// l'application qui l'a appele
	private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		// The flag makes a repeated finish message quit only once and makes onDestroy report back.
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get extra data included in the Intent
			String message = intent.getStringExtra("message");
			if (MESSAGE_FOR_PLAYACTIVITY_FINISH.equals(message)) {
				if (!mIsActivityFinishedFromMainActivity) {
					mIsActivityFinishedFromMainActivity = true;
					Quitter(Activity.RESULT_CANCELED);
				}
			}
		}
	};

	/**
	 * Prepares a player off the UI thread and returns false on any exception or when no player is
	 * given. On success the subclass starts the sound and images; on failure the screen is cleared
	 * and skipped through validation.
	 */
	private abstract class PrepareMediaPlayerTask extends AsyncTask<MediaPlayer, Void, Boolean> {

		@Override
		protected Boolean doInBackground(MediaPlayer... mediaPlayers) {
			boolean bFileOK = false;
			// Si une erreur survient, retourner faux
			try {
				// Only the first player is prepared.
				if (mediaPlayers != null && mediaPlayers.length > 0) {
					mediaPlayers[0].prepare();
					bFileOK = true;
				}
			} catch (Exception e) {
				RLog.e(getBaseContext(), TAG, "Son non trouve : " + "" + _getHelper().getiTypeAffichage()
						+ _getHelper().getmQR().getSon_question(), e);
			}

			return bFileOK;
		}

		@Override
		protected void onPostExecute(Boolean bSuccess) {

			// Reads the helper's current player rather than the one passed in, so both must be the
			// same.
			MediaPlayer mp = _getHelper().getMpQuestionRep();
			if (bSuccess && mp != null) {
				onPostPrepare(mp);
			} else {
				if (handlerReponse != null) {
					handlerReponse.removeCallbacksAndMessages(null);
					isFinReponseHandlerStarted = false;
				}
				interrompreAsyncTask();
				interrompreTaskBarreTemps();
				initProgressBarTempsReponse();
				interrompreSonNumQuestionLibelle();
				forceClean();
				// Set so any blink still running uses the intro images while the screen is
				// skipped.
				bIsIntro = true;

				validation();
			}
			// Cleared after either path so arrow keys stop waiting.
			bPreparing = false;

		}

		protected abstract void onPostPrepare(final MediaPlayer mp);
	}

	/**
	 * Answer sound: when it ends the server stops and validation follows after 6 s. It starts now
	 * unless paused, then shows the first answer image and schedules timing 1 or the final blink.
	 */
	private class PrepareResponseMediaplayerTask extends PrepareMediaPlayerTask {
		@Override
		protected void onPostPrepare(final MediaPlayer mp) {
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {

					if (mServer != null) {
						mServer.stop();
						mServer = null;
					}

					handlerReponse = new Handler();
					handlerReponse.postDelayed(delayedValidation, TMPS_PAUSE_FIN_REPONSE);
					isFinReponseHandlerStarted = true;
				}
			});

			// When paused, resumeSon starts the prepared player later.
			if (bIsPlaying) {
				mp.start();
			}
			bIsIntro = false;
			// au cas ou la reponse est un tab d''images
			_getHelper().setMiIndexImageToLoad(0);
			// loader la premiere et definir le prochain timing
			loadBitmap(_getHelper().getListeNomImage().get(_getHelper().getMiIndexImageToLoad()), imageQR);
			// With one image and one timing, no wait is scheduled and the blink branch is checked.
			_getHelper().incrementeMiIndexImageToLoad();

			if (_getHelper().getMiIndexImageToLoad() < _getHelper().getListTimingWait().size()) {

				timingWaitImageTask = new TimingWaitImageTask();
				timingWaitImageTask.execute(_getHelper().getListTimingWait().get(_getHelper().getMiIndexImageToLoad()));
			}

			else if (_getHelper().isbClignotementfinalContinue() && _getHelper().getsNomClignotant() != null) {

				timingWaitImageClignotantTask = new TimingWaitImageClignotantTask();
				timingWaitImageClignotantTask.execute(TMPS_PAUSE_CLIGNOTEMENT);
			}

		}
	}

	/**
	 * Question sound: when it ends the server stops and the 13 s countdown starts. The wait starts
	 * at index 1 without loading image 0 here, so the intro image stays until the first timed
	 * change.
	 */
	private class PrepareQuestionMediaplayerTask extends PrepareMediaPlayerTask {
		@Override
		protected void onPostPrepare(final MediaPlayer mp) {
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {

					if (mServer != null) {
						mServer.stop();
						mServer = null;
					}

					interrompreTaskBarreTemps();
					lancerTaskBarreDuTemps();
				}
			});

			if (bIsPlaying) {
				mp.start();
			}
			bIsIntro = false;
			// au cas ou il y a un tableau d''images a afficher pour la question
			_getHelper().setMiIndexImageToLoad(1);
			// Same choice as for answers: a timed image if one exists, else the final blink.
			if (_getHelper().getMiIndexImageToLoad() < _getHelper().getListTimingWait().size()) {

				timingWaitImageTask = new TimingWaitImageTask();
				timingWaitImageTask.execute(_getHelper().getListTimingWait().get(_getHelper().getMiIndexImageToLoad()));
			}

			// Gerer clignotement sur premier visuel
			else if (_getHelper().isbClignotementfinalContinue() && _getHelper().getsNomClignotant() != null) {

				timingWaitImageClignotantTask = new TimingWaitImageClignotantTask();
				timingWaitImageClignotantTask.execute(TMPS_PAUSE_CLIGNOTEMENT);
			}
		}

	}

	/**
	 * Counts down in 100 ms ticks and maps the remaining time onto the 130-step bar; when it
	 * reaches zero, validation moves on.
	 */
	private class ProgressBarCountDown extends CountDownTimer {

		/**
		 * Sets the started flag and the starting progress before start(), so pause can rebuild the
		 * timer.
		 */
		private void startCountdownTimer(final int iProgress) {
			mbIsProgressBarStarted = true;
			timeProgressBar.setVisibility(View.VISIBLE);
			timeProgressBar.setMax(130);
			timeProgressBar.setProgress(iProgress);
		}

		private ProgressBarCountDown(final long lTimeQuestionMillis) {
			// Duration is the full 13 s at first, or the remaining time after a resume.
			super(lTimeQuestionMillis, 100);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Progress uses the full 13 s even for a shortened timer, so resumed bars continue
			// where they stopped: 3250 ms left gives 9750 * 130 / 13000 = 97.
			mlProgressBarCountDownTimeToFinish = millisUntilFinished;
			/** 130 est la valeur maximum de la progress bar */
			int iProgress = (int) ((DUREE_BARRE_DU_TEMPS_MS - millisUntilFinished) * 130 / DUREE_BARRE_DU_TEMPS_MS);
			timeProgressBar.setProgress(iProgress);
		}

		@Override
		public void onFinish() {
			// The flag is cleared before validation so nothing treats the finished timer as
			// running.
			mbIsProgressBarStarted = false;
			validation();
		}

	}

	/**
	 * Requests a garbage collection after screens and sound changes.
	 */
	protected static void forceClean() {
		Runtime.getRuntime().gc();
	}

}
