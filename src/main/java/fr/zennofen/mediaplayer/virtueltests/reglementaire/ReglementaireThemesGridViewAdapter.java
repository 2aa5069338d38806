/*
 * Supplies the grid cells for the 'Réglementaire' themes: fourteen fixed drawables, one image per
 * cell. A position indexes both this drawable list and the activity's theme series list. Clicking
 * cell i stores series i as the item to play and opens the player configuration; focusing it sends
 * that series' breadcrumb to the fragment. The context must be VirtuelTestsActivity for
 * getSeriesAt to work, and setOnItemSelected must be called before any cell gains focus.
 */
package fr.zennofen.mediaplayer.virtueltests.reglementaire;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.Series;
import fr.zennofen.mediaplayer.virtueltests.VirtuelTestsActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter for the 'Réglementaire' themes.
 */
public class ReglementaireThemesGridViewAdapter extends BaseAdapter {

    private static final String LOG_TAG = ReglementaireThemesGridViewAdapter.class.getSimpleName();

    private final Context context;
    /**
     * Order matters: entry i is drawn for the series at index i of the group's theme list, which
     * getSeriesAt reads by the same position.
     */
    private final List<Integer> themesList = new ArrayList<>();

    /**
     * Receives the breadcrumb text when a cell gains focus. It is set through setOnItemSelected.
     */
    private ReglementaireFragment fragment;

    public ReglementaireThemesGridViewAdapter(final Context context) {
        this.context = context;

        themesList.add(R.drawable.reglementaire_s1_button);
        themesList.add(R.drawable.reglementaire_s2_button);
        themesList.add(R.drawable.reglementaire_s3_button);
        themesList.add(R.drawable.reglementaire_s4_button);
        themesList.add(R.drawable.reglementaire_s5_button);
        themesList.add(R.drawable.reglementaire_p1_button);
        themesList.add(R.drawable.reglementaire_p2_button);
        themesList.add(R.drawable.reglementaire_c1_button);
        themesList.add(R.drawable.reglementaire_c2_button);
        themesList.add(R.drawable.reglementaire_a1_button);
        themesList.add(R.drawable.reglementaire_a2_button);
        themesList.add(R.drawable.reglementaire_r1_button);
        themesList.add(R.drawable.reglementaire_r2_button);
        themesList.add(R.drawable.reglementaire_v_button);
    }

    public void setOnItemSelected(final ReglementaireFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return themesList.size();
    }

    @Override
    public Integer getItem(final int position) {
        return themesList.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The list is fixed after construction, so a position also serves as a stable id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final Integer backgroundResId = getItem(position);
        ViewHolder viewHolder;

        // New cells are inflated once and cache their ImageView in a ViewHolder tag; recycled
        // cells reuse that holder instead of searching the layout again.
        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.grid_item_reglementaire_theme, parent, false);
            final ImageView themeButtonBackground = convertView.findViewById(R.id.image_theme);
            viewHolder = new ViewHolder(themeButtonBackground);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.themeButtonBackground.setImageResource(backgroundResId);

        // Listeners are replaced on every bind because a recycled cell may now show another
        // position. Each listener captures the current position.
        viewHolder.themeButtonBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (context instanceof VirtuelTestsActivity) {
                    ((VirtuelTestsActivity) context).setItemToPlay(getSeriesAt(position));
                    ((VirtuelTestsActivity) context).goToPlayerConfiguration();
                }
            }
        });

        viewHolder.themeButtonBackground.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View view, final boolean hasFocus) {
                if (hasFocus) {
                    // Example: group title "DVD 2" with series title "S1" gives "VT 2 > S1".
                    // Losing focus sends nothing, so the last text stays until another cell or the
                    // exam button replaces it.
                    final String breadcrumbsText =
                            getSeriesAt(position).getGroupTitle().replaceFirst("DVD", "VT")
                                    + " > " + getSeriesAt(position).getTitle();

                    fragment.setBreadcrumbsTitle(breadcrumbsText);
                }
            }
        });

        return convertView;
    }

    /**
     * Looks the series up afresh on each call, so it follows the activity's current group. The
     * position must be within that list's size.
     */
    private Series getSeriesAt(final int position) {
        VirtuelTestsActivity activity = (VirtuelTestsActivity) context;
        return activity.getSeriesGroup().getThemeSeriesList().get(position);
    }

    private class ViewHolder {

        private final ImageView themeButtonBackground;

        public ViewHolder(final ImageView themeButtonBackground) {
            this.themeButtonBackground = themeButtonBackground;
        }
    }
}
