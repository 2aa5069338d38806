package fr.zennofen.mediaplayer.virtueltests;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import fr.zennofen.mediaplayer.LoopWaitScreenActivity;
import fr.zennofen.mediaplayer.PlayActivity;
import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.RightsManager;
import fr.zennofen.mediaplayer.ScreenSerie;
import fr.zennofen.mediaplayer.Series;
import fr.zennofen.mediaplayer.SeriesGroup;
import fr.zennofen.mediaplayer.SeriesManager;
import fr.zennofen.mediaplayer.VirtualTestsContext;
import fr.zennofen.mediaplayer.constants.Constants;
import fr.zennofen.mediaplayer.util.ClientPosteCommande;
import fr.zennofen.mediaplayer.util.PlayerUtils;
import fr.zennofen.mediaplayer.virtueltests.answers.AnswersFragment;
import fr.zennofen.mediaplayer.virtueltests.library.LibraryFragment;
import fr.zennofen.mediaplayer.virtueltests.playerconfig.PlayerConfigFragment;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the library, player-configuration and answers fragments and starts playback. Request code
 * PLAY_REQUEST_CODE is answer or series playback, and LOOP_WAITSCREEN_CODE is the LoopWaitScreen
 * wait loop; onActivityResult depends on both values.
 */
public class VirtuelTestsActivity extends AppCompatActivity {

    private static final String TAG = "VirtuelTestsActivity";

    private SeriesManager seriesManager;
    private List<SeriesGroup> seriesGroups;
    /**
     * -1 means no group is selected yet. getSeriesGroup() throws while it stays -1.
     */
    private int seriesManagerPosition = -1;

    private Series itemToPlay;

    private int playerSequenceMode;
    private int playerPlayMode;
    private int playerInstructionMode;
    private int playerShowMode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_virtueltests);

        // Déverrouiller et laisser la fenêtre allumée
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Récupérer les paramètres d'entrée
        Intent intent = getIntent();

        // Créer le contenu et la configuration du lecteur
        initializeContent(intent);
        // Both must run before the autoplay test below, which reads itemToPlay and the show mode.
        initializePlayerConfiguration(intent);

        // Lancer la lecture si une série est définie et le mode d'affichage est 0
        if(itemToPlay != null && getPlayerShowMode() == Constants.SHOW_MODE_PLAYER) {
            // The library is still committed after this, so it sits under the launched screen when
            // the user comes back.
            playLoop();
        }

        // Afficher la bibliothèque
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, new LibraryFragment(), "LIBRARY_FRAGMENT")
                .addToBackStack("library")
                .commit();
    }


/*
** Gestion de l'activité
*/

    // Gérer le bouton retour
    @Override
    public void onBackPressed() {
        // The library is always the first back-stack entry. With only one entry, back closes the
        // activity instead of leaving an empty container.
        if(getSupportFragmentManager().getBackStackEntryCount() > 1) {

            String lastFragmentTag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
            // Back from the answers pops two entries, so the screen stacked just below the answers
            // is skipped as well, unless that screen is the library.
            if(lastFragmentTag.equals("answers") && getSupportFragmentManager().getBackStackEntryCount() > 2) {
                // Dépiler aussi l'entrée précédant les réponses
                getSupportFragmentManager().popBackStack();
            }
            getSupportFragmentManager().popBackStack();

        } else {
            super.onBackPressed();
            finish();
        }
    }


    // Gérer les flèches gauche / droite si sur la jaquette du Fragment
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Left and right are taken only when the library is visible and focus is on the jacket
        // image. Otherwise they keep their default handling.
        if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            Fragment libFragment = getSupportFragmentManager().findFragmentByTag("LIBRARY_FRAGMENT");
            if(libFragment != null && libFragment.isVisible() && libFragment instanceof LibraryFragment) {
                View focused = getCurrentFocus();
                if(focused != null) {
                    String tag = (String) focused.getTag();
                    if(tag != null && tag.equals(getString(R.string.tagImage))) {
                        if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                            ((LibraryFragment) libFragment).rotateJacket(libFragment.getView(), Constants.DIR_LEFT, -1);
                        } else {
                            ((LibraryFragment) libFragment).rotateJacket(libFragment.getView(), Constants.DIR_RIGHT, 1);
                        }
                        // Consuming the key stops the default focus move away from the jacket.
                        return true;
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Retour de la lecture des réponses
        if(requestCode == Constants.PLAY_REQUEST_CODE && resultCode == RESULT_OK) {
            // Only a successful return from playback gets here. The loop play mode takes precedence
            // over the player show mode, and any other combination does nothing.
            if(playerPlayMode == Constants.PLAY_MODE_LOOP) {
                // Enchaîner sur la série suivante
                playNext();
            } else if(playerShowMode == Constants.SHOW_MODE_PLAYER ) {
                // Afficher la GridView des réponses
                displayAnswers();
            }

        // Retour de la boucle d'attente
        } else if(requestCode == Constants.LOOP_WAITSCREEN_CODE) {
            // The result code is ignored, so leaving the wait loop by any means still starts the
            // player.
            startPlayer();
        }

        super.onActivityResult(requestCode, resultCode, data);

    }


/*
** Création du contenu, et de la configuration du lecteur à partir de l'Intent
*/

    private void initializeContent(Intent intent) {

        // Appliquer l'image de fond selon les options de l'application
        findViewById(R.id.container).setBackgroundResource(VirtualTestsContext.getBackgroundResource());

        // Générer les groupes de séries
        seriesManager = new SeriesManager(this);
        // Either filter is null when its extra is absent.
        seriesGroups = seriesManager.getSeriesGroups(
                intent.getStringExtra("publisher_filter"), // Filtre de groupe
                intent.getStringExtra("category_filter"), // Filtre de catégorie
                new RightsManager(this).getRights(), // Liste des droits
                true
        );

        // Pas de groupe à afficher : aucune série à lire
        itemToPlay = null;
        // With no groups, itemToPlay stays null and the position keeps its previous value (-1 on
        // first creation).
        if(seriesGroups == null || seriesGroups.size() == 0) {
            return;
        }

        // Définir le groupe de série où se trouve la série à afficher
        int groupPosition = getSeriesManagerPosition();
        // A "group" extra overrides the current position. An unknown name falls through to the
        // default below.
        if(intent.getStringExtra("group") != null) {
            groupPosition = SeriesManager.findPosition(
                    seriesGroups,
                    intent.getStringExtra("group")
            );
        }
        if(groupPosition < 0) {
            // Position absolue du groupe à afficher par défaut
            groupPosition = Math.max(seriesGroups.size()-1 - 2,0);
        }
        setSeriesManagerPosition(groupPosition);


        // Donner la priorité à l'élément spécifique à définir
        if(getSeriesManagerPosition() >= 0 && intent.getStringExtra("element") != null) {
            // La série définie nous intéresse ?
            Series serie = seriesGroups.get(getSeriesManagerPosition()).findByName(intent.getStringExtra("element"));
            // An unknown element name leaves itemToPlay null, so nothing plays automatically.
            if(serie != null) {
                itemToPlay = serie;
            }
        }

    }

    private void initializePlayerConfiguration(Intent intent) {

        // A missing extra means mode 0. A non-numeric value throws NumberFormatException.
        playerSequenceMode = intent.getStringExtra("sequence_mode") != null ? Integer.valueOf(intent.getStringExtra("sequence_mode")) : 0;
        playerPlayMode = intent.getStringExtra("play_mode") != null ? Integer.valueOf(intent.getStringExtra("play_mode")) : 0;
        playerInstructionMode = intent.getStringExtra("instruction_mode") != null ? Integer.valueOf(intent.getStringExtra("instruction_mode")) : 0;
        playerShowMode = intent.getStringExtra("show_mode") != null ? Integer.valueOf(intent.getStringExtra("show_mode")) : 0;
    }


/*
** Affichage des différents fragments selon les phases de l'application
*/

    // Afficher la configuration du lecteur
    public void goToPlayerConfiguration() {

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, new PlayerConfigFragment(), "PLAYER_CONFIG_FRAGMENT")
                .addToBackStack("player_config")
                .commit();
    }

    // Afficher les icônes des réponses
    public void displayAnswers() {

        // Allowing state loss lets this run from onActivityResult after state was saved. The
        // transaction can then be lost if the activity is recreated.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, new AnswersFragment(), "ANSWERS_FRAGMENT")
                .addToBackStack("answers")
                .commitAllowingStateLoss();

        // Envoyer au poste de commande l'ordre d'afficher les réponses
        ClientPosteCommande.sendMessage(PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_key_deviceIdentifierv2), "0") + "A", this);
    }

    // Passer à la série suivante après la boucle d'attente
    private void playNext() {

        // The answers come from the finished series, while itemToPlay and the mobile code below
        // already refer to the next one.
        Series previousVT = itemToPlay;
        itemToPlay = getSeriesGroup().findNext(itemToPlay);

        // LOOP_WAITSCREEN_CODE makes onActivityResult start the player on the new itemToPlay.
        startActivityForResult(
                new Intent(this, LoopWaitScreenActivity.class)
                        .putStringArrayListExtra("Answers_String_List", (ArrayList<String>) previousVT.getAnswerStringList())
                        .putExtra("Serie_Is_Regular", previousVT.isRegular())
                        .putExtra("Code_Mobile", getCodeMobile()),
                Constants.LOOP_WAITSCREEN_CODE);
    }

    // Lancer la boucle d'attente de l'activité LoopWaitScreen
    public void playLoop() {
        // Null when the mobile-code preference is off, and then the wait loop is skipped entirely.
        String codeMobile = getCodeMobile();
        if(codeMobile != null) {
            startActivityForResult(
                    new Intent(this, LoopWaitScreenActivity.class)
                            .putExtra("Code_Mobile", codeMobile),
                    Constants.LOOP_WAITSCREEN_CODE);

        } else {
            startPlayer();
        }

    }

    // Lire une réponse spécifique
    public void playAnswer(int index) {

        // Récupérer Libellé des Données
        String libelleSerie = "";
        // The last two path components form the label. For example, ".../Maths/12" gives "Série
        // 12\nMaths". A shorter path leaves the label empty. A series of the remote mode has no
        // folder on the box: its path on the station gives the label, and it has no timeline.
        String[] vtPathSplit = (itemToPlay.getFolder() != null ? itemToPlay.getFolder().getPath() : itemToPlay.getGroupTitle() + "/" + itemToPlay.getId()).split("/");
        if(vtPathSplit.length >= 2) {
            libelleSerie = "Série " + vtPathSplit[vtPathSplit.length - 1] + "\n"  + vtPathSplit[vtPathSplit.length - 2];
        }

        // Lire les formats Timeline si existent dans le dossier
        FilenameFilter filenameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Case-insensitive prefix, so "Timeline.xml" and "TIMELINE_2" both match.
                return filename.toLowerCase().startsWith("timeline");
            }
        };
        String[] timelines = itemToPlay.getFolder() == null ? new String[0] : itemToPlay.getFolder().list(filenameFilter);
        // list() returns null when the folder is missing or unreadable, and then nothing is
        // played.
        if(timelines == null) {
            Toast.makeText(this, "Erreur de lecture",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Only the first match is used, and File.list() does not guarantee any order.
        if(timelines.length != 0) {
            // Lire avec une timeline
            startActivityForResult(
                new Intent(this, ScreenSerie.class)
                        .putExtra("share_dir_name", itemToPlay.getFolder().getPath())
                        .putExtra("group_name", itemToPlay.getGroupName())
                        .putExtra("db_name", itemToPlay.getName())
                        .putExtra("timeline_name", timelines[0])
                        .putExtra("seq_mode", ScreenSerie.SEQUENCE_MODE_ONE_ANSWER)
                        .putExtra("libelle_serie", libelleSerie)
                        .putExtra("play_one_answer", index),
                Constants.PLAY_REQUEST_CODE
            );

        } else {
            // Lire sans la timeline
            startActivityForResult(
                new Intent(this, PlayActivity.class)
                        .putExtra("playlist", new String[]{itemToPlay.getResponseAt(index)})
                        .putExtra("group_name", itemToPlay.getGroupName())
                        .putExtra("libelle_serie", libelleSerie),
                Constants.PLAY_REQUEST_CODE
            );
        }

    }


/*
** Getters / Setters
*/

    public SeriesManager getSeriesManager() {
        return this.seriesManager;
    }
    public List<SeriesGroup> getSeriesGroups() {
        return this.seriesGroups;
    }

    public int getSeriesManagerPosition() {
        return this.seriesManagerPosition;
    }
    public void setSeriesManagerPosition(int position) {
        this.seriesManagerPosition = position;
    }
    public SeriesGroup getSeriesGroup() {
        // Throws if no group was selected (position -1) or no groups were loaded.
        return this.seriesGroups.get(this.seriesManagerPosition);
    }

    public Series getItemToPlay() {
        return this.itemToPlay;
    }
    public void setItemToPlay(Series itemToPlay) {
        this.itemToPlay = itemToPlay;
    }


    public int getPlayerSequenceMode() {
        return this.playerSequenceMode;
    }
    public void setPlayerSequenceMode(int mode) {
        this.playerSequenceMode = mode;
    }

    public int getPlayerPlayMode() {
        return this.playerPlayMode;
    }
    public void setPlayerPlayMode(int mode) {
        this.playerPlayMode = mode;
    }

    public int getPlayerInstructionMode() {
        return this.playerInstructionMode;
    }
    public void setPlayerInstructionMode(int mode) {
        this.playerInstructionMode = mode;
    }

    public int getPlayerShowMode() {
        return this.playerShowMode;
    }
    public void setPlayerShowMode(int mode) {
        this.playerShowMode = mode;
    }

    // Lire le code Mobile si demandé par les préférences
    public String getCodeMobile() {
        // The preference defaults to false, so no code is shown unless it was enabled.
        if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_key_showCodeMobile), false)) {
            return seriesManager.getCodeMobile(itemToPlay);
        }
        return null;
    }



    public void startPlayer() {

        PlayerUtils.startPlayer(
                this,
                seriesManager,
                itemToPlay,
                playerSequenceMode,
                playerInstructionMode
        );
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
