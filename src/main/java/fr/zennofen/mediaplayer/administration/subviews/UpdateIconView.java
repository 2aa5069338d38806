/*
 * Status icon for one update step. It maps an EUpdateStates value to an error, checked, warning or
 * waiting drawable, and hides itself while the step runs. On tap it shows a dialog with the step's
 * error or warning text, read from the default SharedPreferences. The current drawable id is kept
 * in drawableId, and both image setters are overridden to show it, so images set from elsewhere
 * are replaced by the state's icon.
 */
package fr.zennofen.mediaplayer.administration.subviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;

import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.apis.modules.update.EUpdateStates;
import fr.zennofen.mediaplayer.apis.modules.update.IUpdateState;

public class UpdateIconView extends AppCompatImageView implements IUpdateState {

    /**
     * Starts as STATE_UNDEFINED in init; updateState redraws only when this changes.
     */
    private EUpdateStates state;

    /**
     * Drawable matching state; it is 0 only before init has run, as during the parent constructor.
     */
    private int drawableId;
    /**
     * Resource id of the string whose value is the preference key of this step's message; while
     * null, a tap shows nothing.
     */
    private Integer messageStringId = null;


    public UpdateIconView(Context context) {
        super(context);
        init();
    }

    public UpdateIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UpdateIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    /**
     * Force l'icône à s'afficher
     * @param image ressouce de l'image.
     */
    @Override
    public void setImageResource(int image){
        // The argument is ignored: the icon chosen from the state is shown instead.
        super.setImageResource(this.drawableId);
    }

    /**
     * Force l'icône à s'afficher
     * @param image image.
     */
    @Override
    public void setImageDrawable(Drawable image){
        // Same rule as setImageResource: the state drawable always wins over the given one. Before
        // init (a source set in the layout) the state is undefined, so the waiting icon.
        super.setImageDrawable(ResourcesCompat.getDrawable(getResources(), drawableId != 0 ? drawableId : R.drawable.waiting_circle_48dp, null));
    }

    /**
     *  Affiche le message d'erreur ou d'avertissement au clic.
     */
    private final View.OnClickListener onClickDisplayError = view -> {

        // Dialogs appear only for error and warning states that have a stored message; in other
        // states, or without a message, a tap does nothing.
        if (messageStringId != null){

            if (state == EUpdateStates.STATE_ERROR){

                String message = getMessage();

                if (message != null) {
                    createDialog(R.drawable.error_circle_48dp, "Erreur", message);
                }

            } else if (state == EUpdateStates.STATE_WARNING){

                String message = getMessage();

                if (message != null) {
                    createDialog(R.drawable.warning_circle_48dp, "Attention", message);
                }
            }
        }
    };

    /**
     * Resolves messageStringId to its string and uses it as the preference key, returning null
     * when nothing is stored. Callers must have checked that messageStringId is non-null.
     */
    private String getMessage() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getContext().getString(messageStringId), null);
    }

    public void setMessageStringId(Integer stringRId){
        this.messageStringId = stringRId;
    }

    /**
     * Ouvrir un dialogue avec un message d'erreur
     * @param iconId icône du dialogue
     * @param title titre du dialogue
     * @param errorMessage message
     */
    private void createDialog(int iconId, String title, String errorMessage){

        Context context = getContext();

        if (context != null) {

            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setIcon(iconId)
                    .setMessage(errorMessage)
                    .setPositiveButton("Fermer", (dialog, which) -> dialog.cancel())
                    .show();
        }
    }

    /**----------------
     |===|  Init  |===|
     -----------------*/
    private void init(){
        state = EUpdateStates.STATE_UNDEFINED;
        drawableId =  R.drawable.waiting_circle_48dp;

        // Calls the parent setter directly, bypassing the override; drawableId was set just
        // before, so both give the same image.
        super.setImageResource(R.drawable.waiting_circle_48dp);
        setOnClickListener(onClickDisplayError);
    }

    @Override
    public void updateState(EUpdateStates state) {

        // Identical states are skipped, avoiding redundant visibility and image changes.
        if (this.state != state){
            this.state = state;
            updateView();
        }
    }

    private void updateView(){

        // While running, the icon turns INVISIBLE and keeps its space; UpdateStateView shows its
        // progress bar in the same case.
        if (state == EUpdateStates.STATE_RUNNING){
            if (getVisibility() != View.INVISIBLE) {
                this.setVisibility(View.INVISIBLE);
            }
        } else {

            if (getVisibility() != View.VISIBLE) {
                this.setVisibility(View.VISIBLE);
            }

            switch (state){
                case STATE_ERROR:
                    this.drawableId = R.drawable.error_circle_48dp;
                    super.setImageResource(R.drawable.error_circle_48dp);
                    break;

                case STATE_CHECKED:
                    this.drawableId = R.drawable.check_circle_48dp;
                    super.setImageResource(R.drawable.check_circle_48dp);
                    break;

                case STATE_WARNING:
                    this.drawableId = R.drawable.warning_circle_48dp;
                    super.setImageResource(R.drawable.warning_circle_48dp);
                    break;

                // STATE_UNDEFINED and any other state fall back to the waiting icon.
                default:
                    this.drawableId =  R.drawable.waiting_circle_48dp;
                    super.setImageResource(R.drawable.waiting_circle_48dp);
                    break;
            }
        }
    }
}
