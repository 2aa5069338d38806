/*
 * Shows the answers of the series that the activity holds to play: a breadcrumb, a grid of answers
 * where a click plays that single answer through the activity, and a button that replays the whole
 * series in answers sequence mode without instructions. The content is built when the view is
 * created, and built again in onResume when the activity's series has changed. Each build also
 * sends the command station the device identifier preference (default "0") followed by "A". The
 * fragment casts its host to VirtuelTestsActivity.
 */
package fr.zennofen.mediaplayer.virtueltests.answers;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.Series;
import fr.zennofen.mediaplayer.constants.Constants;
import fr.zennofen.mediaplayer.util.ClientPosteCommande;
import fr.zennofen.mediaplayer.util.PlayerUtils;
import fr.zennofen.mediaplayer.virtueltests.VirtuelTestsActivity;

public class AnswersFragment extends Fragment {

    private Series answersSeries;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_answers, container, false);

        // The series comes from the activity, not from fragment arguments. If it is null, the
        // breadcrumb and grid stay unfilled, but the button is still wired and shows a toast.
        answersSeries = ((VirtuelTestsActivity) getActivity()).getItemToPlay();
        if(answersSeries != null) {
            updateBreadcrumbs(v);
            initializeContent(v);
        }

        View btnPlayAnswers = v.findViewById(R.id.btnPlayAnswers);
        btnPlayAnswers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read when the click happens, so a series swapped in by onResume is
                // the one that gets replayed.
                if(answersSeries != null) {
                    // Relancer le lecteur sur la série des réponses en cours
                    PlayerUtils.startPlayer(
                            getActivity(),
                            null,
                            answersSeries,
                            Constants.SEQUENCE_MODE_ANSWERS,
                            Constants.INSTRUCTION_MODE_WITHOUT
                    );
                } else {
                    Toast.makeText(getActivity(), "Absence de série",
                            Toast.LENGTH_SHORT).show();
                }

            }
        });
        // Gives the play button the first focus, so key navigation starts on it.
        btnPlayAnswers.requestFocus();

        return v;
    }


/*
** Création du contenu
*/

    private void updateBreadcrumbs(View v) {
        ((TextView) v.findViewById(R.id.tvBreadcrumb2)).setText(answersSeries.getGroupTitle().replaceFirst("DVD", "VT") + " > " + answersSeries.getTitle());
    }

    // Instancier la liste des réponses dans la GridView
    private void initializeContent(View v) {

        FragmentActivity activity = getActivity();
        // The adapter, click handling and command-station message are only set up under
        // VirtuelTestsActivity; with any other host the grid keeps no adapter.
        if(activity instanceof VirtuelTestsActivity) {

            AnswerAdapter adapter = new AnswerAdapter(activity, R.layout.cell_answer, R.id.answer);
            adapter.addAll(answersSeries.getAnswerList());
            adapter.notifyDataSetChanged();
            final GridView gvResults = v.findViewById(R.id.gvResults);
            gvResults.setAdapter(adapter);
            // Regular series use 8 columns and others use 5, so 40 answers of a regular series
            // fill 5 rows.
            gvResults.setNumColumns(answersSeries.isRegular() ? 8 : 5);
            // The clicked position is the index in getAnswerList. It goes to playAnswer, which
            // starts playback of that one answer under PLAY_REQUEST_CODE.
            gvResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Lire la réponse sélectionnée par cliquage
                    ((VirtuelTestsActivity) getActivity()).playAnswer(position);
                }
            });

            // Envoyer au poste de commande l'ordre d'afficher les réponses
            ClientPosteCommande.sendMessage(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getString(R.string.pref_key_deviceIdentifierv2), "0") + "A", getActivity());
        }

    }


/*
** Ecouteurs liés aux données
*/

    // Actualiser l'affichage si la série à afficher a changé
    @Override
    public void onResume() {
        super.onResume();
        // The check compares references, so only a different Series object triggers a rebuild. If
        // the activity now holds null, the previous content stays on screen.
        if(answersSeries != ((VirtuelTestsActivity) getActivity()).getItemToPlay()) {
            // Générer les données et l'affichage si nécessaire, selon la série à afficher
            answersSeries = ((VirtuelTestsActivity) getActivity()).getItemToPlay();
            if(answersSeries != null) {
                updateBreadcrumbs(getView());
                // A rebuild makes a fresh adapter rather than appending to the old one, and it
                // sends the command-station message again.
                initializeContent(getView());
            }
        }
    }


}
