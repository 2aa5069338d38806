/*
 * Shows the 'Réglementaire' theme grid for the activity's current series group, plus an exam
 * button. A breadcrumb line shows the group title and the item that has focus. The grid adapter
 * calls back into setBreadcrumbsTitle when a theme gains focus, while the exam button updates the
 * same TextView itself. Picking either kind of item stores a Series as the activity's item to play
 * and opens the player configuration.
 */
package fr.zennofen.mediaplayer.virtueltests.reglementaire;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.Series;
import fr.zennofen.mediaplayer.virtueltests.VirtuelTestsActivity;
import fr.zennofen.mediaplayer.virtueltests.series.FocusedSeriesItem;

import java.util.List;

/**
 * 'Réglementaire' fragment.
 */
public class ReglementaireFragment extends Fragment implements FocusedSeriesItem {

    /**
     * Bound in updateBreadcrumbs only when the host is VirtuelTestsActivity. setBreadcrumbsTitle
     * and the exam focus handler both write to it.
     */
    private TextView breadcrumbs;
    /**
     * Group-level text, with the first "DVD" turned into "VT". It is kept so that losing focus can
     * restore it.
     */
    private String breadcrumbsText;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reglementaire, container, false);

        updateBreadcrumbs(view);

        // Runs after updateBreadcrumbs, so breadcrumbs is bound before the adapter or the exam
        // button can report focus.
        initializeContent(view);

        return view;
    }

    @Override
    public void setBreadcrumbsTitle(final String title) {
        breadcrumbs.setText(title);
    }

    private void updateBreadcrumbs(final View view) {
        final FragmentActivity activity = getActivity();

        if (activity instanceof VirtuelTestsActivity) {
            final VirtuelTestsActivity virtuelTestsActivity = (VirtuelTestsActivity) activity;
            breadcrumbsText = virtuelTestsActivity.getSeriesGroup().getTitle().replaceFirst("DVD", "VT");
            breadcrumbs = view.findViewById(R.id.tvBreadcrumb2);
            breadcrumbs.setText(breadcrumbsText);
        }
    }

    private void initializeContent(final View view) {
        final GridView gridView = view.findViewById(R.id.gridview_themes);
        final ReglementaireThemesGridViewAdapter adapter = new ReglementaireThemesGridViewAdapter(getActivity());
        // The adapter needs this fragment so it can forward theme focus to setBreadcrumbsTitle.
        adapter.setOnItemSelected(this);
        gridView.setAdapter(adapter);
        gridView.requestFocus();

        //
        // Examen button
        //
        final ImageView button = view.findViewById(R.id.button_evaluation);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final FragmentActivity activity = ReglementaireFragment.this.getActivity();

                if (activity instanceof VirtuelTestsActivity) {
                    final VirtuelTestsActivity virtuelTestsActivity = (VirtuelTestsActivity) activity;

                    final List<Series> themeSeries = virtuelTestsActivity.getSeriesGroup().getThemeSeriesList();

                    // The loop keeps the last series whose id is "EXAM". If none matches, null is
                    // passed to setItemToPlay as is.
                    Series examenSeries = null;

                    for (final Series series : themeSeries) {
                        if ("EXAM".equals(series.getId())) {
                            examenSeries = series;
                        }
                    }

                    virtuelTestsActivity.setItemToPlay(examenSeries);

                    virtuelTestsActivity.goToPlayerConfiguration();
                }
            }
        });
        button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View view, final boolean hasFocus) {
                if (hasFocus) {
                    // Built from the saved group text rather than the current label, so repeated
                    // focus changes do not stack suffixes.
                    breadcrumbs.setText(breadcrumbsText + " > EXAMEN");
                }
                else {
                    breadcrumbs.setText(breadcrumbsText);
                }
            }
        });
    }
}
