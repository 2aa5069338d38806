package fr.zennofen.mediaplayer.util;

import java.io.File;

public class Constantes {

    // chemin relatif au répertoire Stockage interne ou externe
    public final static String SERIES_PATH = "/ENPC/series";
    // chemin DVD
    public final static String SERIES_DVD_PATH = SERIES_PATH + File.separator;
    // chemin bonus
    public final static String BONUS_PATH = "/Z";

    // extra d'intent
    public static final String EXTRA_LIBELLE_SERIE = "libelle_serie";
    /**
     * Sender and receiving activity must use these same key strings.
     */
    public static final String EXTRA_NUMERO_QUESTION = "numero_question";
    public static final String EXTRA_PATH_TO_FILE = "path_to_file";
    public static final String EXTRA_SIMULATED_VIDEO_PATH = "simulated_video_path";  // chemin sans UPNP
    public static final String EXTRA_SEQUENCEMODE = "seq_mode";
    public static final String EXTRA_GROUP_NAME = "group_name";
    public static final String EXTRA_INFORM_POSTE_PILOTAGE = "inform_PP";


}
