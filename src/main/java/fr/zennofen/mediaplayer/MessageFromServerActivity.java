/*
 * Shows the text passed under the "key" extra for five seconds, then closes itself through a
 * CountDownTimer whose ticks do nothing.
 */
package fr.zennofen.mediaplayer;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.TextView;

public class MessageFromServerActivity extends Activity
{
	/**
	 * Static, so it outlives the activity: an intent without extras shows the previous message, or
	 * nothing if none was ever set.
	 */
	private static String				mMessage;
	private TextView					TextViewMessage;
	private CountDownTimer				mCountDownTimer;
	/**
	 * Display time in seconds, turned into milliseconds for the timer.
	 */
	private static int 					mTimerAffichageMessage = 5;	// secondes
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_from_server);
		// Récupération du message transmis à l'activité, s'il y en a un
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			mMessage = extras.getString("key");
		}
		TextViewMessage = findViewById(R.id.fenetreMessageFromServer_message);
		TextViewMessage.setText(mMessage);
		// Chrono	d'attente
		mCountDownTimer = new CountDownTimer(mTimerAffichageMessage * 1000, 1000)
		{
			public void onFinish()
			{	
				// Closing is the timer's only effect.
				finish();
			}

			public void onTick(long millisUntilFinished)
			{
				// Ne rien faire;
			}
		};
		mCountDownTimer.start();		
	}
}
