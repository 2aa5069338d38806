/*
 * One colored cell of the update band; its background is the color resource that
 * EUpdateStates.getColorId gives for the current state.
 */
package fr.zennofen.mediaplayer.administration.subviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import fr.zennofen.mediaplayer.apis.modules.update.EUpdateStates;
import fr.zennofen.mediaplayer.apis.modules.update.IUpdateState;

public class UpdateItemBandColorView extends View implements IUpdateState {

    private EUpdateStates state;

    public UpdateItemBandColorView(Context context) {
        super(context);
        init();
    }

    public UpdateItemBandColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UpdateItemBandColorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Starts undefined, so the cell shows that state's color before any update arrives.
     */
    private void init(){
        state = EUpdateStates.STATE_UNDEFINED;
        setBackgroundResource(state.getColorId());
    }

    @Override
    public void updateState(EUpdateStates state) {

        // The background is reset only when the state actually changes.
        if (this.state != state) {

            this.state = state;

            setBackgroundResource(state.getColorId());
        }
    }
}
