package fr.zennofen.mediaplayer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * End of the questions: asks whether to see the answers, the answer grid, or to quit, and returns
 * the choice as result code to PlayActivity or ScreenSerie.
 */
public class FinQuestionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fin_question);

        // A light pause has no answer grid to offer: only the answers or quitting.
        if (getIntent().getBooleanExtra(PlayActivity.EXTRA_PAUSE_AT_LIGHT, false)) {
            findViewById(R.id.btn_grille_correction).setVisibility(View.GONE);
        }
    }

    public void onClickVoirReponses(View view) {
        finishWith(PlayActivity.VOIR_REPONSE);
    }

    public void onClickGrilleCorrection(View view) {
        finishWith(PlayActivity.VOIR_GRILLE_CORRECTION);
    }

    public void onClickQuitter(View view) {
        finishWith(PlayActivity.QUITTER);
    }

    // The callers handle only the three choices: back quits as well.
    @Override
    public void onBackPressed() {
        finishWith(PlayActivity.QUITTER);
    }

    private void finishWith(int result) {
        setResult(result);
        finish();
    }
}
