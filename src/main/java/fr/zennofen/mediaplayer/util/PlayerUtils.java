package fr.zennofen.mediaplayer.util;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import fr.zennofen.mediaplayer.PlayActivity;
import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.ScreenSerie;
import fr.zennofen.mediaplayer.Series;
import fr.zennofen.mediaplayer.SeriesManager;
import fr.zennofen.mediaplayer.constants.Constants;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

public abstract class PlayerUtils {

    public static void startPlayer(Activity act, SeriesManager mgr, Series ser, int seqMode, int withInstructions) {
        // A series of the remote mode (useUSBKey off) has no folder on the box: its path on the
        // station gives the label, and it has no timeline (its videos come from the station).
        String[] libelle = (ser.getFolder() != null ? ser.getFolder().getPath() : ser.getGroupTitle() + "/" + ser.getId()).split("\\/");
        String sLibelle = "";
        if (libelle.length >= 2) {
            sLibelle = "S\u00e9rie " + libelle[libelle.length - 1] + "\n" + libelle[libelle.length - 2].replaceFirst("DVD","VT");
        }

        //recherche de la liste des timelines
        String[] currentTimeLines = ser.getFolder() == null ? new String[0] : ser.getFolder().list(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().startsWith("timeline");
            }
        });

        //si la liste est nulle -> erreur de lecture
        if (currentTimeLines == null) {
            Toast.makeText(act, "Erreur de lecture", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent;
        int pause_at = 0;

        //si il y a des timelines
        if (currentTimeLines.length != 0) {

            //cr\u00e9e une intention avec toutes les informations n\u00e9cessaires au lancement de l'activit\u00e9 ScreenSerie
            intent = new Intent(act, ScreenSerie.class).
                    putExtra("share_dir_name", ser.getFolder().getPath()).
                    putExtra("group_name", ser.getGroupName()).
                    putExtra("db_name", ser.getName()).
                    putExtra("timeline_name", currentTimeLines[0]).
                    putExtra("seq_mode", seqMode).
                    putExtra("libelle_serie", sLibelle);

            if( withInstructions == Constants.INSTRUCTION_MODE_WITH ) {
                String fileInstructions = mgr.getInstructions(ser);
                if(fileInstructions != null) {
                    intent.putExtra("play_instructions", fileInstructions);
                }
            }
            //demande le lancement de l'activit\u00e9 ScreenSerie
            act.startActivityForResult(intent, Constants.PLAY_REQUEST_CODE);
        }
        else {
            //r\u00e9cup\u00e8re la liste des vid\u00e9os
            List<String> playlist = ser.getPlaylist(seqMode);

            if( withInstructions == Constants.INSTRUCTION_MODE_WITH ) {
                String fileInstructions = mgr.getInstructions(ser);
                if(fileInstructions != null) {
                    playlist.add(0, fileInstructions);
                    pause_at++;
                }
            }
            intent = new Intent(act, PlayActivity.class).
                    putExtra("playlist", playlist.toArray(new String[playlist.size()])).
                    putExtra("group_name", ser.getGroupName()).
                    putExtra("seq_mode", seqMode).
                    putExtra("libelle_serie", sLibelle);
            //si mode s\u00e9quence arr\u00eate \u00e0 la question
            if (seqMode == Constants.SEQUENCE_MODE_EXAMINATION) {
                pause_at += ser.getLastQuestionIndex();
                intent.putExtra("pause_at", pause_at);
            }
            act.startActivityForResult(intent, Constants.PLAY_REQUEST_CODE);
        }

        //envoi la s\u00e9rie lanc\u00e9e au poste commande
        String msg = PreferenceManager.getDefaultSharedPreferences(act).getString(act.getString(R.string.pref_key_deviceIdentifierv2), "0") +
                "L" + ser.getPublisher() + "_" + ser.getCategory() + "_" + ser.getGroupTitle() + "_" + ser.getId();
        ClientPosteCommande.sendMessage(msg, act);

    }

    public static void stopAndRelease(MediaPlayer mediaPlayer) {
        if(mediaPlayer != null) {
            try {
                if(mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.setDisplay(null);
                mediaPlayer.reset();
                mediaPlayer.release();
            }
            catch (IllegalStateException e) {
                Log.e(PlayerUtils.class.getName(), e.getMessage(), e);
                mediaPlayer.release();
            }
        }
    }
}
