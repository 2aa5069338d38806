/*
 * Holds, as one shared instance, the playback state for a question: two MediaPlayer references,
 * the Question whose image field drives a slideshow, and lists of image paths paired with the wait
 * in milliseconds before each one. The image field is a "¤"-separated list of "name#seconds"
 * entries. initTabImagesToPlay or initTabImagesToPlayIntro parses it into parallel name and time
 * arrays. manageTimingImage or manageTimingImageIntro then expands those arrays into the name list
 * and the relative wait list that callers read through getters. The order is setmQR, then the init
 * method, then the matching manage method: the init step builds the arrays and empties the lists
 * that the manage step appends to.
 */
package fr.zennofen.mediaplayer.helper;

import android.media.MediaPlayer;
import android.util.Log;

import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.bdd.Question;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class Serie {

    /**
     * The single object returned by getInstance; resetInstance clears it so the next getInstance
     * call builds a new one.
     */
    private static Serie instance;

    private List<Question> listReponseToNav;

    /**
     * Question read by both init methods through getImg_question and getImg_reponse, so setmQR has
     * to be called before either of them.
     */
    private Question mQR;

    //*************************************************************************************************
    //      Gestion du player
    //*************************************************************************************************
    private MediaPlayer mpQuestionRep;              // MediaPlayer de la question et des réponses
    private MediaPlayer mPlayerNumQuestion;         // MediaPlayer du numéro de question
    private int[] tabIndexSonQuestion;              // Tableau d'index on lui passe l'index du fichier mp3 dans le raw
    // et il nous retourne l'index du media à jouer pour le play sound

    private int iTypeAffichage;
    //*************************************************************************************************?


    //*************************************************************************************************
    //      Gestion de l'image à afficher
    //*************************************************************************************************
    private int miIndexImageToLoad=0;
    //*************************************************************************************************

    //*************************************************************************************************
    //          Gestion du timing de l'image à afficher
    //*************************************************************************************************
    public String[] tabNomImage;                            // Liste des images à charger question
    private ArrayList<Integer> listTimingWait;   // Temps d'attente entre chaque image question
    private ArrayList<String> listeNomImage;     // Liste des images "dépolluées" question

    public String[] tabNomImageIntro;                       // Liste des images à charger Intro par défaut
    private ArrayList<Integer> listTimingWaitIntro; // Temps d'attente entre chaque image Intro par défaut
    private ArrayList<String> listeNomImageIntro;   // Liste des images "dépolluées" Intro par défaut

    /**
     * Full path of the blinking image when the question list ends with a "C.jpg" entry; a parse
     * without that ending leaves the previous value (null after initializeVar).
     */
    private String sNomClignotant;

    /**
     * Number of parsed entries other than a trailing "C.jpg" one; manageTimingImage goes past the
     * first image only when this is at least 2.
     */
    private int index = 0;
    /**
     * Position in tabNomImage of the image just before a trailing blinking image, for example 1
     * for "a.jpg#0¤b.jpg#2¤cC.jpg#0"; a parse without that ending leaves it unchanged.
     */
    private int indexLast = 0;
    /**
     * Count of intro images kept before the blink check, 0 or 1, which decides whether the next
     * entry can be the blinking one.
     */
    private int indexIntro = 0;
    private int indexLastIntro = 0;

    /**
     * Reflects only the last parsed entry, because each entry overwrites it: true when that entry
     * is a final "C.jpg", false otherwise.
     */
    private boolean bClignotementfinalContinue = false;
    private boolean bClignotementfinalContinueIntro = false;

    /**
     * Absolute display times in milliseconds, parallel to tabNomImage; a trailing blinking image
     * is stored as 0 instead of its parsed time.
     */
    private int[] tabTempsImage;
    private int[] tabTempsImageIntro;

    /**
     * Length in milliseconds of each blink half-cycle, also used as the delay between the previous
     * image and the first blink.
     */
    private final static int TEMPS_CLIGNOTEMENT = 1000;

    private boolean bNormal = true;
    //*************************************************************************************************?

    //*************************************************************************************************
    //      Gestion de la question à afficher
    //*************************************************************************************************
    private int indexQuestion;                      // Contient le numéro de la question traitée,par  rapport au tableau du groupe question
    //*************************************************************************************************?

    //*************************************************************************************************
    //      Gestion du player
    //*************************************************************************************************
    private boolean mbLectureON = false;

    //*************************************************************************************************
    //      GESTION DES LOGS
    //*************************************************************************************************

    private final static String TAG = Serie.class.getName();

    //*************************************************************************************************
    //      GESTION DES LOGS
    //*************************************************************************************************

    private String sPath_images;


    /**
     * The path is joined to every image name by plain concatenation, so any separator has to be
     * part of it already.
     */
    private Serie(String sPath_images) {

        this.sPath_images = sPath_images;
        this.initializeVar();
    }

    /**
     * The argument counts only when no instance exists; later calls return the existing object
     * with its first path until resetInstance is called.
     */
    public static Serie getInstance(String pCheminImage) {

        if (instance == null) {

            instance = new Serie(pCheminImage);
        }

        return instance;
    }

    public static void resetInstance() {

        // Force le rechargement
        instance = null;
    }

    public int getIndexLast() {
        return indexLast;
    }

    public int getIndexLastIntro() {
        return indexLastIntro;
    }

    public void setIndexLast(int indexLast) {
        this.indexLast = indexLast;
    }

    public int getIndexQuestion() {
        return indexQuestion;
    }

    /**
     * Gives the raw resource id for question numbers 1 to 40 once initTabRefSonQuestion has filled
     * the table; 0 returns 0, numbers outside 0 to 40 throw, and calling it before the table
     * exists throws on the null array.
     */
    public int getIndexTabIndexSonQuestion(int indexQuestion) {
        return this.tabIndexSonQuestion[indexQuestion];
    }

    public int getiTypeAffichage() {
        return iTypeAffichage;
    }

    public ArrayList<String> getListeNomImage() {
        return listeNomImage;
    }

    public ArrayList<String> getListeNomImageIntro() {
        return listeNomImageIntro;
    }

    public List<Question> getListReponseToNav() {
        return listReponseToNav;
    }

    public ArrayList<Integer> getListTimingWait() {
        return listTimingWait;
    }

    public ArrayList<Integer> getListTimingWaitIntro() {
        return listTimingWaitIntro;
    }

    public int getMiIndexImageToLoad() {
        return miIndexImageToLoad;
    }

    public MediaPlayer getmPlayerNumQuestion() {
        return mPlayerNumQuestion;
    }

    public MediaPlayer getMpQuestionRep() {
        return mpQuestionRep;
    }

    public Question getmQR() {
        return mQR;
    }

    public String getsNomClignotant() {
        return sNomClignotant;
    }

    public String getsNomClignotantIntro() {
        return sNomClignotantIntro;
    }

    public void incrementeIndexQuestion() {

        this.indexQuestion++;
    }

    public void incrementeMiIndexImageToLoad() {

        this.miIndexImageToLoad++;
    }

    /**
     * Brings a new instance to its start state: question 0, display type 0, empty image and timing
     * lists, no question image array, no blinking path and a fresh MediaPlayer for question and
     * answers; the intro arrays, indexes and flags keep their field defaults.
     */
    private void initializeVar() {

        this.indexQuestion = 0;


        this.iTypeAffichage = 0;

        this.tabNomImage = null;
        this.listTimingWait = new ArrayList<Integer>();
        this.listeNomImage = new ArrayList<String>();

        this.listTimingWaitIntro = new ArrayList<Integer>();
        this.listeNomImageIntro = new ArrayList<String>();

        this.sNomClignotant = null;

        this.listReponseToNav = new ArrayList<Question>();

        this.newMpQuestionRep();

    }

    //**********************************************************************************************

    public void initTabImagesToPlay(boolean loadQuestion) {

        String sChampsImages = null;

        // Question and answer images share the same fields, so parsing one replaces the results of
        // the other.
        if (loadQuestion) {

            sChampsImages = this.mQR.getImg_question();
        } else {

            sChampsImages = this.mQR.getImg_reponse();
        }

        // An empty field returns at once and keeps every list, array, index and flag from the
        // previous parse.
        if (sChampsImages.length() > 0) {

            // New lists are needed because manageTimingImage only appends; without them one parse
            // would follow another in the same lists.
            this.listTimingWait = new ArrayList<Integer>();
            this.listeNomImage = new ArrayList<String>();

            StringTokenizer strTokImages;
            StringTokenizer strTokSUB;
            strTokImages = new StringTokenizer(sChampsImages, "¤");  //chaine de depart

            List<String> tabNomImageTmp = new ArrayList<String>();
            List<Integer> tabTempsImageTmp = new ArrayList<Integer>();

            this.index = 0;

            while (strTokImages.hasMoreTokens()) {

                //Dé-interlacement image + timing
                strTokSUB = new StringTokenizer(strTokImages.nextToken(), "#");

                // Each entry needs a name, a "#" and a number: a missing part throws
                // NoSuchElementException from nextElement, and a non-numeric time throws
                // NumberFormatException.
                String sNomImage = strTokSUB.nextElement().toString();
                float fTimingImage = Float.parseFloat(strTokSUB.nextElement().toString());

                // Only a "C.jpg" entry in last position becomes the final blinking image. Its
                // parsed time is replaced by 0 and index is not advanced, so index counts only the
                // other entries. A "C.jpg" entry elsewhere takes the other branch with its own
                // time.
                if ((sNomImage.endsWith("C.jpg") == true) && (strTokImages.hasMoreTokens() == false)) {
                    this.bClignotementfinalContinue = true;

                    this.sNomClignotant = this.sPath_images + sNomImage;
                    // All earlier entries advanced index, so index - 1 is the position of the
                    // image just before this one; for three entries ending in "C.jpg", index is 2
                    // and indexLast becomes 1.
                    indexLast = index > 0 ? index - 1 : 0;
                    tabNomImageTmp.add(this.sPath_images + sNomImage);
                    tabTempsImageTmp.add(0);
                } else {

                    this.bClignotementfinalContinue = false;
                    tabNomImageTmp.add(this.sPath_images + sNomImage);
                    // Seconds become milliseconds with truncation: 2.5 gives 2500 and 0.0004 gives
                    // 0. A mid-list "C.jpg" written with time 0 is stored as 0, which is the mark
                    // manageTimingImage uses to generate blinking.
                    tabTempsImageTmp.add((int) (fTimingImage * 1000));
                    this.index++;
                }
            }

            this.tabNomImage = tabNomImageTmp.toArray(new String[tabNomImageTmp.size()]);
            this.tabTempsImage = new int[tabTempsImageTmp.size()];

            for (int i = 0; i < tabTempsImageTmp.size(); i++) {
                this.tabTempsImage[i] = tabTempsImageTmp.get(i);
            }
        }
    }


    private String sNomClignotantIntro;

    public void initTabImagesToPlayIntro() {

        // The intro always reads the question field, never the answer field.
        String sChampsImages = this.mQR.getImg_question();

        if (sChampsImages.length() > 0) {

            this.listTimingWaitIntro = new ArrayList<Integer>();
            this.listeNomImageIntro = new ArrayList<String>();

            StringTokenizer strTokImages;

            StringTokenizer strTokSUB;

            strTokImages = new StringTokenizer(sChampsImages, "¤");  //chaine de depart

            List<String> tabNomImageTmp = new ArrayList<String>();

            List<Integer> tabTempsImageTmp = new ArrayList<Integer>();

            int i = 0;

            this.indexIntro = 0;

            // Only the first two entries are looked at; any later ones are ignored.
            while (strTokImages.hasMoreTokens() && i < 2) {

                i++;
                //Dé-interlacement image + timing
                strTokSUB = new StringTokenizer(strTokImages.nextToken(), "#");

                String sNomImage = strTokSUB.nextElement().toString();
                float fTimingImage = Float.parseFloat(strTokSUB.nextElement().toString());

                // The first entry is always kept with its own time.
                if (this.indexIntro == 0) {

                    this.bClignotementfinalContinueIntro = false;
                    tabNomImageTmp.add(this.sPath_images + sNomImage);
                    tabTempsImageTmp.add((int) (fTimingImage * 1000));

                    this.indexIntro++;
                } else if ((sNomImage.endsWith("C.jpg") == true) && this.indexIntro == 1) {

                    // The second entry is kept only if it ends with "C.jpg", stored with time 0,
                    // and its path is exposed through getsNomClignotantIntro. Any other second
                    // entry is dropped, and the flag stays false from the first entry.
                    this.bClignotementfinalContinueIntro = true;
                    this.sNomClignotantIntro = this.sPath_images + sNomImage;

                    // The intro has exactly one image before the blinking one, so that image is
                    // always at position 0.
                    this.indexLastIntro = 0;
                    tabNomImageTmp.add(this.sPath_images + sNomImage);
                    tabTempsImageTmp.add(0);
                }
            }

            this.tabNomImageIntro = tabNomImageTmp.toArray(new String[tabNomImageTmp.size()]);
            this.tabTempsImageIntro = new int[tabTempsImageTmp.size()];

            for (int j = 0; j < tabTempsImageTmp.size(); j++) {
                this.tabTempsImageIntro[j] = tabTempsImageTmp.get(j);
            }
        }
    }

    //**********************************************************************************************
    //      Méthodes de gestion du timing Image
    //**********************************************************************************************

    //Calcul du temps à attendre avant charger l'image suivante

    public void manageTimingImage() {

        // Holds the previous absolute time while absolute times are turned into waits.
        int iTempsPrecedent = 0;

        //Tableau des temps (avec image C incluse)
        ArrayList<Integer> listTimingTemp = new ArrayList<Integer>();

        //Remplissage de la première image
        if ((this.tabTempsImage != null) && (this.tabNomImage != null)) {

            // The first image is always listed with its absolute time, so its wait is measured
            // from 0.
            listTimingTemp.add(this.tabTempsImage[0]);
            this.listeNomImage.add(this.tabNomImage[0]);
        }

        // True only when at least two entries come before any trailing blinking image. With fewer,
        // only the first image is listed, and the blinking image is left to callers through
        // getsNomClignotant.
        if (this.index - 1 > 0) {
            for (int iImgInd = 1; iImgInd < tabTempsImage.length; iImgInd++) {

                // Cas de ClignoPlus
                if (this.tabTempsImage[iImgInd] == 0 && iImgInd < tabTempsImage.length - 1 && this.tabNomImage[iImgInd].contains("C.jpg")) {

                    // Blinking starts 1000 ms after the previous image appears, the first image
                    // included.
                    int iTempsClignotement = TEMPS_CLIGNOTEMENT + this.tabTempsImage[iImgInd - 1];

                    // Blinking fills the gap up to this time, which is why a blinking image in
                    // last position never takes this branch.
                    int iTempsImageSuivante = this.tabTempsImage[iImgInd + 1];

                    // Alternance image clignotante / image précédente jusqu'à l'image suivante
                    while (iTempsClignotement < iTempsImageSuivante) {

                        // For times [0, 2000, 0, 6000] and names a, b, cC.jpg, d, blinking starts
                        // at 3000. It gives cC at 3000, b at 4000, cC at 5000 and b at 6000. The
                        // loop then lists d at 6000, so the waits become 0, 2000, 1000, 1000,
                        // 1000, 1000, 0.
                        this.listeNomImage.add(this.tabNomImage[iImgInd]);
                        listTimingTemp.add(iTempsClignotement);

                        // The loop stops right after the blinking image when the next half-cycle
                        // would pass the next image's time, so the sequence can end on either the
                        // blinking or the previous image.
                        if ((iTempsClignotement = iTempsClignotement + TEMPS_CLIGNOTEMENT) > iTempsImageSuivante)

                            break;

                        this.listeNomImage.add(this.tabNomImage[iImgInd - 1]);
                        listTimingTemp.add(iTempsClignotement);

                        iTempsClignotement = iTempsClignotement + TEMPS_CLIGNOTEMENT;
                    }
                } else {

                    // Plain images and a trailing blinking image, which fails the not-last test,
                    // are copied with their stored absolute time.
                    listTimingTemp.add(this.tabTempsImage[iImgInd]);

                    this.listeNomImage.add(this.tabNomImage[iImgInd]);
                }
            }
        }

        Log.v(TAG, "Taille liste optimisee : " + listTimingTemp.size());

        for (Integer iTimingCurremtImage : listTimingTemp) {

            // Each wait is the difference from the previous absolute time: times 0, 2000 and 3000
            // give waits 0, 2000 and 1000.
            listTimingWait.add(iTimingCurremtImage - iTempsPrecedent);
            iTempsPrecedent = iTimingCurremtImage;
        }
    }

    //Calcul du temps à attendre avant charger l'image suivante

    public void manageTimingImageIntro() {

        int iTempsPrecedent = 0;

        //Tableau des temps (avec image C incluse)
        ArrayList<Integer> listTimingTemp = new ArrayList<Integer>();

        //Remplissage de la première image
        if ((this.tabTempsImageIntro != null) && (this.tabNomImageIntro != null)) {

            // Only the first intro image is listed, so the intro wait list gets a single wait
            // equal to that image's time; the blinking intro image is reached only through
            // getsNomClignotantIntro.
            listTimingTemp.add(this.tabTempsImageIntro[0]);
            this.listeNomImageIntro.add(this.tabNomImageIntro[0]);
        }

        Log.v(TAG, "Taille liste optimisee : " + listTimingTemp.size());

        for (Integer iTimingCurremtImage : listTimingTemp) {

            // Appends, so the list has to come fresh from initTabImagesToPlayIntro or earlier
            // waits stay in front.
            listTimingWaitIntro.add(iTimingCurremtImage - iTempsPrecedent);
            iTempsPrecedent = iTimingCurremtImage;
        }
    }

    public void initTabRefSonQuestion() {

        // The table has 41 slots so that question numbers map directly to positions 1 to 40; slot
        // 0 keeps the default 0.
        this.tabIndexSonQuestion = new int[41];
        this.tabIndexSonQuestion[1] = R.raw.q1;
        this.tabIndexSonQuestion[2] = R.raw.q2;
        this.tabIndexSonQuestion[3] = R.raw.q3;
        this.tabIndexSonQuestion[4] = R.raw.q4;
        this.tabIndexSonQuestion[5] = R.raw.q5;
        this.tabIndexSonQuestion[6] = R.raw.q6;
        this.tabIndexSonQuestion[7] = R.raw.q7;
        this.tabIndexSonQuestion[8] = R.raw.q8;
        this.tabIndexSonQuestion[9] = R.raw.q9;
        this.tabIndexSonQuestion[10] = R.raw.q10;
        this.tabIndexSonQuestion[11] = R.raw.q11;
        this.tabIndexSonQuestion[12] = R.raw.q12;
        this.tabIndexSonQuestion[13] = R.raw.q13;
        this.tabIndexSonQuestion[14] = R.raw.q14;
        this.tabIndexSonQuestion[15] = R.raw.q15;
        this.tabIndexSonQuestion[16] = R.raw.q16;
        this.tabIndexSonQuestion[17] = R.raw.q17;
        this.tabIndexSonQuestion[18] = R.raw.q18;
        this.tabIndexSonQuestion[19] = R.raw.q19;
        this.tabIndexSonQuestion[20] = R.raw.q20;
        this.tabIndexSonQuestion[21] = R.raw.q21;
        this.tabIndexSonQuestion[22] = R.raw.q22;
        this.tabIndexSonQuestion[23] = R.raw.q23;
        this.tabIndexSonQuestion[24] = R.raw.q24;
        this.tabIndexSonQuestion[25] = R.raw.q25;
        this.tabIndexSonQuestion[26] = R.raw.q26;
        this.tabIndexSonQuestion[27] = R.raw.q27;
        this.tabIndexSonQuestion[28] = R.raw.q28;
        this.tabIndexSonQuestion[29] = R.raw.q29;
        this.tabIndexSonQuestion[30] = R.raw.q30;
        this.tabIndexSonQuestion[31] = R.raw.q31;
        this.tabIndexSonQuestion[32] = R.raw.q32;
        this.tabIndexSonQuestion[33] = R.raw.q33;
        this.tabIndexSonQuestion[34] = R.raw.q34;
        this.tabIndexSonQuestion[35] = R.raw.q35;
        this.tabIndexSonQuestion[36] = R.raw.q36;
        this.tabIndexSonQuestion[37] = R.raw.q37;
        this.tabIndexSonQuestion[38] = R.raw.q38;
        this.tabIndexSonQuestion[39] = R.raw.q39;
        this.tabIndexSonQuestion[40] = R.raw.q40;

    }

    public boolean isbClignotementfinalContinue() {
        return bClignotementfinalContinue;
    }

    public boolean isbClignotementfinalContinueIntro() {
        return bClignotementfinalContinueIntro;
    }

    public boolean isbNormal() {
        return bNormal;
    }

    public boolean isMbLectureON() {
        return mbLectureON;
    }

    /**
     * Creates a new player and stores it in place of the current reference; initializeVar calls it
     * for every new instance.
     */
    public void newMpQuestionRep() {

        this.mpQuestionRep = new MediaPlayer();
    }

    public void setbNormal(boolean bNormal) {
        this.bNormal = bNormal;
    }


    public void setIndexQuestion(int iIndexQuestion) {
        this.indexQuestion = iIndexQuestion;
    }

    public void setiTypeAffichage(int iTypeAffichage) {
        this.iTypeAffichage = iTypeAffichage;
    }


    /**
     * Stores the given list reference as is, replacing the empty list created in initializeVar.
     */
    public void setListReponseToNav(List<Question> listReponseToNav) {
        this.listReponseToNav = listReponseToNav;
    }

    //**********************************************************************************************
    //      Méthodes de gestion du player
    //**********************************************************************************************

    public void setMbLectureON(boolean mbLectureON) {
        this.mbLectureON = mbLectureON;
    }


    public void setMiIndexImageToLoad(int miIndexImageToLoad) {
        this.miIndexImageToLoad = miIndexImageToLoad;
    }


    public void setmPlayerNumQuestion(MediaPlayer mPlayerNumQuestion) {
        this.mPlayerNumQuestion = mPlayerNumQuestion;
    }


    public void setMpQuestionRep(MediaPlayer mpQuestionRep) {
        this.mpQuestionRep = mpQuestionRep;
    }


    /**
     * Has to come before initTabImagesToPlay or initTabImagesToPlayIntro, which both read this
     * question's image fields.
     */
    public void setmQR(Question mQR) {
        this.mQR = mQR;
    }


}
