/*
 * Callback that receives the new outcome of an update step.
 */
package fr.zennofen.mediaplayer.apis.modules.update;

public interface IUpdateState {
    void updateState(EUpdateStates newState);
}
