/*
 * Names the steps of the update flow; each step carries a short text name that getName returns.
 */
package fr.zennofen.mediaplayer.apis.modules.update;

public enum EUpdateProgressStates {
    STATE_CHECK_RIGHTS_BEFORE_UPDATE("RightsBeforeUpdate"), STATE_CHECK_UPDATE("Update"), STATE_DL_RESSOURCES("Ressources"),
    STATE_CHECK_SERIES("Series"), STATE_DL_MEDIAS("Medias"), STATE_CHECK_RIGHTS("Rights");

    private final String name;

    EUpdateProgressStates(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
