/*
 * Groups shared values as static finals on an abstract class, so they are read as Constants.NAME
 * and the class is never instantiated: publisher codes, string keys, integer mode values, a
 * default size and two request codes.
 */
package fr.zennofen.mediaplayer.constants;

public abstract  class Constants {

    public final static String PUBLISHER_ENPC = "ENPC";
    public static final String PUBLISHER_GL = "GL";
    public final static String PUBLISHER_PRO = "PRO";
    public final static String PUBLISHER_SR = "SR";
    public final static String PUBLISHER_MOTO = "MOTO";

    public final static String REGLEMENTAIRE_EXAMEN_FOLDER_NAME = "EXAM";
    public static final int DIR_LEFT = 0;
    public static final int DIR_RIGHT= 1;

    public static final String EXTRA_PLAYLISTS_PATH = "playlists_path";
    public static final String EXTRA_CATEGORY_FILTER = "category_filter";
    public static final String EXTRA_PUBLISHER_FILTER = "publisher_filter";
    public static final String EXTRA_PLAY_MODE = "play_mode";
    public static final String EXTRA_ELEMENT = "element";
    public static final String EXTRA_GROUP = "group";//ID Group
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_INSTRUCTION_MODE = "instruction_mode";
    public static final String EXTRA_SHOW_MODE = "show_mode";
    public static final String EXTRA_SEQUENCE_MODE = "sequence_mode";

    /**
     * Each mode group numbers its values from 0, so values from different groups overlap; an int
     * alone does not tell which group it came from, and comparisons should use the matching
     * group's names.
     */
    public static final int INSTRUCTION_MODE_WITHOUT = 0;
    public static final int INSTRUCTION_MODE_WITH = 1;

    public static final int PLAY_MODE_ONE = 0;
    public static final int PLAY_MODE_LOOP = 1;

    public static final int SHOW_MODE_PLAYER = 0;
    public static final int SHOW_MODE_RESULTS = 1;

    /**
     * 1024 by 576 is a 16:9 ratio, since 1024/576 reduces to 16/9.
     */
    public final static int DEFAULT_HEIGHT = 576;
    public final static int DEFAULT_WIDTH = 1024;

    //Sequence Mode
    public static final int SEQUENCE_MODE_EXAMINATION = 0;
    public static final int SEQUENCE_MODE_EDUCATIONAL = 1;
    public static final int SEQUENCE_MODE_ANSWERS     = 2;

    // Request Code
    public final static int PLAY_REQUEST_CODE = 1;
    public final static int LOOP_WAITSCREEN_CODE = 2;


}
