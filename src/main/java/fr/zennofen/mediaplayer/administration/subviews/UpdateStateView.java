/*
 * One row of the update screen, inflated from item_fragment_updater: a title, a message, an
 * indeterminate progress bar and an UpdateIconView. updateState shows the progress bar only for
 * STATE_RUNNING and forwards the state to the icon, which hides itself in that case, so the two
 * take turns.
 */
package fr.zennofen.mediaplayer.administration.subviews;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.apis.modules.update.EUpdateStates;
import fr.zennofen.mediaplayer.apis.modules.update.IUpdateState;

public class UpdateStateView extends ConstraintLayout implements IUpdateState{

    private ProgressBar progressBar;
    private TextView titleTextView;
    private TextView messageTextView;
    private UpdateIconView icon;

    public UpdateStateView(Context context) {
        super(context);
        init(context);
    }

    public UpdateStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UpdateStateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context){

        View view = inflate(context, R.layout.item_fragment_updater, this);

        progressBar = view.findViewById(R.id.progressBarItemFragmentUpdater);
        titleTextView = view.findViewById(R.id.titreItemFragmentUpdater);
        messageTextView = view.findViewById(R.id.textViewItemFragmentUpdater);
        icon = view.findViewById(R.id.imageViewItemFragmentUpdater);

        // Tints the spinner with a fixed opaque color; SRC_IN keeps the drawable's shape and
        // replaces its colors.
        progressBar.getIndeterminateDrawable().setColorFilter(0xFF313B81, PorterDuff.Mode.SRC_IN);
    }

    public void addTitle(String title){
        this.titleTextView.setText(title);
    }

    /**
     * The icon stores the id and uses it to find the preference key of the message it shows when
     * tapped.
     */
    public void addErrorMessageResStringId(Integer messageIdRStringId){
        this.icon.setMessageStringId(messageIdRStringId);
    }

    @Override
    public void updateState(EUpdateStates state) {

        // Visibility is changed only when it differs; INVISIBLE rather than GONE keeps the bar's
        // space in the row.
        if (state == EUpdateStates.STATE_RUNNING){

            if (progressBar.getVisibility() != View.VISIBLE) {
                this.progressBar.setVisibility(View.VISIBLE);
            }

        } else {

            if (this.progressBar.getVisibility() != View.INVISIBLE) {
                this.progressBar.setVisibility(View.INVISIBLE);
            }
        }

        this.icon.updateState(state);
    }

    public void updateMessage(String message){
            this.messageTextView.setText(message);
    }
}
