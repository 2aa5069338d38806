/*
 * Shows a countdown screen that closes itself, with result code 2, when the timer runs out, when
 * the button is tapped or when back is pressed. If the intent carries an answers list, the answers
 * appear in a numbered, non-clickable grid and the wait is 300 seconds. Otherwise the grid is
 * hidden and the wait is 16 seconds. The chosen wait is kept in mDureeAttente, which
 * setDecompteText also reads to pick the wording and format of the countdown text.
 */
package fr.zennofen.mediaplayer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class LoopWaitScreenActivity extends AppCompatActivity
{
   private static final String DECOMPTE_TEXT_MODE_LOOP = "La prochaine série démarrera automatiquement dans ";
   private static final String CODE_MOBILE_TEXT        = "Code mobile : ";
   private static final String DECOMPTE_TEXT_MODE_PLAY = "La série démarrera automatiquement dans ";

   // Extras intent
   public static final String EXTRA_CODE_MOBILE = "Code_Mobile";
   public static final String EXTRA_ANSWERS_STRING_LIST = "Answers_String_List";
   public static final String EXTRA_SERIE_ISREGULAR = "Serie_Is_Regular";// Temps d'affichage de l'activité selon le mode (PLAY ou LOOP) en secondes

   /**
    * Wait used when answers are shown; setDecompteText compares against this value to pick the
    * minutes-and-seconds format, so it must differ from the play-mode wait.
    */
   private static final int DUREE_ATTENTE_MODE_LOOP = 300;
   private static final int DUREE_ATTENTE_MODE_PLAY = 16;

   private CountDownTimer mCountDownTimer;
   /**
    * Wait in seconds; it also acts as the mode flag for the countdown text.
    */
   private int mDureeAttente;
   private TextView tvDecompte;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_loop_waitscreen);

      findViewById(R.id.container).setBackgroundResource(VirtualTestsContext.getBackgroundResource());

      Intent intent = getIntent();
      tvDecompte = findViewById(R.id.decompte);

      String codeMobile = intent.getStringExtra(EXTRA_CODE_MOBILE);
      // Without this extra the code label keeps whatever text the layout gives it.
      if (codeMobile != null) {
         TextView tv_codeMobile = findViewById(R.id.codeMobile);
         tv_codeMobile.setText(CODE_MOBILE_TEXT + codeMobile);
      }

      ArrayList<String> answersList = intent.getStringArrayListExtra(EXTRA_ANSWERS_STRING_LIST);
      // Defaults to true when the extra is absent, which leads to the 8-column grid.
      boolean userIsRegular = intent.getBooleanExtra(EXTRA_SERIE_ISREGULAR, true);
      GridView gv_Results = findViewById(R.id.gvResults);

      if (answersList != null)
      {
         AnswerAdapterString adapter = new AnswerAdapterString(this, R.layout.cell_answer, R.id.answer);

         adapter.addAll(answersList);
         gv_Results.setAdapter(adapter);
         // Example: 40 answers fill 5 rows of 8 for a regular series, or 8 rows of 5 otherwise.
         gv_Results.setNumColumns(userIsRegular ? 8 : 5);
         adapter.notifyDataSetChanged();

         mDureeAttente = DUREE_ATTENTE_MODE_LOOP;
      }
      else
      {
         gv_Results.setVisibility(View.GONE);

         mDureeAttente = DUREE_ATTENTE_MODE_PLAY;
      }

      // Duration in milliseconds, e.g. 300 s gives 300000 ms, with a tick each second;
      // CountDownTimer fires its first onTick right after start, so the text is filled at once.
      mCountDownTimer = new CountDownTimer((mDureeAttente * 1000), 1000)
      {
         public void onTick(long millisUntilFinished)
         {
            // Integer division truncates, e.g. 299600 ms shows as 299 s.
            setDecompteText(millisUntilFinished / 1000);
         }

         public void onFinish()
         {
            // Same result code as the back path, so the caller gets the same outcome whether the
            // time runs out or the user leaves.
            LoopWaitScreenActivity.this.setResult(2);
            LoopWaitScreenActivity.this.finish();
         }
      };

      mCountDownTimer.start();

      findViewById(R.id.btnPlayLoop).requestFocus();
   }

   public void setDecompteText(long time)
   {
      if (mDureeAttente == DUREE_ATTENTE_MODE_LOOP)
      {
         // Example: 125 s left gives "2mn 5s".
         this.tvDecompte.setText(DECOMPTE_TEXT_MODE_LOOP + (time / 60) + "mn " + (time % 60) + "s");
      }
      else
      {
         tvDecompte.setText(DECOMPTE_TEXT_MODE_PLAY + time + "s");
      }
   }

   @Override
   protected void onDestroy()
   {
      // Stops pending ticks and onFinish from touching the views or calling finish after the
      // activity is gone.
      mCountDownTimer.cancel();
      super.onDestroy();
   }

   // Afficher les réponses
   public void onClickPlayAnswers(View view)
   {
      // The button reuses the back path: it cancels the timer, sets result 2 and finishes.
      onBackPressed();
   }

   @Override
   public void onBackPressed()
   {
      // Cancelling before finish keeps onFinish from calling setResult and finish a second time.
      mCountDownTimer.cancel();
      setResult(2);
      finish();
   }

   private class AnswerAdapterString extends ArrayAdapter<String>
   {
      public AnswerAdapterString(Context context, int resource, int textViewResourceId)
      {
         super(context, resource, textViewResourceId);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
         // The superclass inflates cell_answer and fills R.id.answer; the cell number is added on
         // top of that.
         View view = super.getView(position, convertView, parent);

         TextView num = view.findViewById(R.id.sequence_number);
         // Positions are 0-based, so the shown numbers start at 1.
         num.setText(String.valueOf(position + 1));

         TextView ans = view.findViewById(R.id.answer);
         ans.setText(getItem(position));

         return view;
      }

      // Les cellules de la grille ne sont pas sélectionnables.
      @Override
      public boolean areAllItemsEnabled()
      {
         return false;
      }

      @Override
      public boolean isEnabled(int position)
      {
         return false;
      }
   }
}
