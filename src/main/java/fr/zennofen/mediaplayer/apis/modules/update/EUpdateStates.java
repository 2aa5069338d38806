/*
 * Outcome of an update step, each with a numeric id and a color resource used for display.
 */
package fr.zennofen.mediaplayer.apis.modules.update;

import fr.zennofen.mediaplayer.R;

public enum EUpdateStates {
    STATE_RUNNING(1, R.color.blue_ediser),
    STATE_ERROR(2, R.color.updater_red),
    STATE_CHECKED(3, R.color.updater_green),
    STATE_WARNING(4, R.color.updater_yellow),
    STATE_UNDEFINED(5, R.color.updater_gray);

    private final int id;
    private final int colorId;

    EUpdateStates(int id, int colorId) {
        this.id = id;
        this.colorId = colorId;
    }

    public int getId() {
        return id;
    }

    public int getColorId() {
        return colorId;
    }

    /**
     * Maps a stored id back to a state. Ids 1 to 4 map directly, and any other value, including 5,
     * gives STATE_UNDEFINED.
     */
    public static EUpdateStates getState(int state) {
        switch (state) {
            case 1:
                return STATE_RUNNING;
            case 2:
                return STATE_ERROR;
            case 3:
                return STATE_CHECKED;
            case 4:
                return STATE_WARNING;
            default:
                return STATE_UNDEFINED;
        }
    }
}
