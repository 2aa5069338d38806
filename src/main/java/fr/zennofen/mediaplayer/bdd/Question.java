/*
 * Holds one question record as plain mutable fields, with text values as Strings and counters or
 * flags as ints, and a getter and setter for each. Two derived getters read only the last two
 * characters of numero_question: one returns them as text and the other parses them to an int.
 * Setters check nothing, so a short or non-numeric numero_question only fails when one of those
 * derived getters is called.
 */
package fr.zennofen.mediaplayer.bdd;

public class Question {
    private int id;
    private String numero_question;
    private String id_theme;
    private String num_serie_examen;
    private String lib_question;
    private String img_question;
    private String reponse_bonne;
    private String reponse_user_theme;
    private String reponse_user_exam;
    private String reponse_vu_resultat;
    private String img_reponse;
    private String son_question;
    private String son_reponse;
    private String is_question_thematique;
    private int num_ordre_vu_thematique;
    private int clignotant;
    /**
     * fromFree is the only field the full constructor takes no argument for; it stays 0 there and
     * changes only through setFromFree.
     */
    private int fromFree;

    public int getFromFree() {
        return fromFree;
    }

    public void setFromFree(int fromFree) {
        this.fromFree = fromFree;
    }

    /**
     * Leaves every String null and every int 0; numero_question must be set before either derived
     * number getter is called, or they throw NullPointerException.
     */
    public Question() {

    }

    /**
     * Copies each argument into the field of the same name; fromFree has no parameter and is
     * forced to 0, so callers must use setFromFree afterwards to change it.
     */
    public Question(int id, String numero_question, String id_theme, String num_serie_examen, String lib_question, String img_question, String reponse_bonne, String reponse_user_theme, String reponse_user_exam, String reponse_vu_resultat, String img_reponse, String son_question, String son_reponse, String is_question_thematique, int num_ordre_vu_thematique, int clignotant) {
        this.id = id;
        this.numero_question = numero_question;
        this.id_theme = id_theme;
        this.num_serie_examen = num_serie_examen;
        this.lib_question = lib_question;
        this.img_question = img_question;
        this.reponse_bonne = reponse_bonne;
        this.reponse_user_theme = reponse_user_theme;
        this.reponse_user_exam = reponse_user_exam;
        this.reponse_vu_resultat = reponse_vu_resultat;
        this.img_reponse = img_reponse;
        this.son_question = son_question;
        this.son_reponse = son_reponse;
        this.is_question_thematique = is_question_thematique;
        this.num_ordre_vu_thematique = num_ordre_vu_thematique;
        this.clignotant = clignotant;
        this.fromFree= 0;
    }

    /**
     * Returns the last two characters, e.g. "S0107" gives "07"; a value shorter than two
     * characters makes substring throw StringIndexOutOfBoundsException, and a null value throws
     * NullPointerException.
     */
    public String getNumero_question_affichage(){
        return this.numero_question.substring(this.numero_question.length() - 2);
    }

    /**
     * Takes the same two-character suffix as the display getter and parses it as a decimal int, so
     * "S0107" gives 7 with the leading zero dropped; a non-digit suffix such as "1A" throws
     * NumberFormatException.
     */
    public int getNumero_question_int() {

        return  Integer.parseInt(this.numero_question.substring(this.numero_question.length() - 2));
    }

    public int getClignotant() {
        return clignotant;
    }

    public void setClignotant(int clignotant) {
        this.clignotant = clignotant;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNumero_question() {
        return numero_question;
    }

    public void setNumero_question(String numero_question) {
        this.numero_question = numero_question;
    }

    public String getId_theme() {
        return id_theme;
    }

    public void setId_theme(String id_theme) {
        this.id_theme = id_theme;
    }

    public String getNum_serie_examen() {
        return num_serie_examen;
    }

    public void setNum_serie_examen(String num_serie_examen) {
        this.num_serie_examen = num_serie_examen;
    }

    public String getLib_question() {
        return lib_question;
    }

    public void setLib_question(String lib_question) {
        this.lib_question = lib_question;
    }

    public String getImg_question() {
        return img_question;
    }

    public void setImg_question(String img_question) {
        this.img_question = img_question;
    }

    public String getReponse_bonne() {
        return reponse_bonne;
    }

    public void setReponse_bonne(String reponse_bonne) {
        this.reponse_bonne = reponse_bonne;
    }

    public String getReponse_user_theme() {
        return reponse_user_theme;
    }

    public void setReponse_user_theme(String reponse_user_theme) {
        this.reponse_user_theme = reponse_user_theme;
    }

    public String getReponse_user_exam() {
        return reponse_user_exam;
    }

    public void setReponse_user_exam(String reponse_user_exam) {
        this.reponse_user_exam = reponse_user_exam;
    }

    public String getReponse_vu_resultat() {
        return reponse_vu_resultat;
    }

    public void setReponse_vu_resultat(String reponse_vu_resultat) {
        this.reponse_vu_resultat = reponse_vu_resultat;
    }

    public String getImg_reponse() {
        return img_reponse;
    }

    public void setImg_reponse(String img_reponse) {
        this.img_reponse = img_reponse;
    }

    public String getSon_question() {
        return son_question;
    }

    public void setSon_question(String son_question) {
        this.son_question = son_question;
    }

    public String getSon_reponse() {
        return son_reponse;
    }

    public void setSon_reponse(String son_reponse) {
        this.son_reponse = son_reponse;
    }

    public String getIs_question_thematique() {
        return is_question_thematique;
    }

    public void setIs_question_thematique(String is_question_thematique) {
        this.is_question_thematique = is_question_thematique;
    }

    public int getNum_ordre_vu_thematique() {
        return num_ordre_vu_thematique;
    }

    public void setNum_ordre_vu_thematique(int num_ordre_vu_thematique) {
        this.num_ordre_vu_thematique = num_ordre_vu_thematique;
    }
}
