/*
 * Fragment that shows the current SeriesGroup of a VirtuelTestsActivity as two grids, regular
 * series and theme series, each backed by a ListSeriesAdapter. The view is inflated once and
 * cached, so later onCreateView calls return the same view without rebuilding content. Selecting
 * in either grid writes "group > series" into the breadcrumb, with the first "DVD" turned into
 * "VT", and clears the other grid's selection. Clicking stores the series in the activity and
 * opens player configuration.
 */
package fr.zennofen.mediaplayer.virtueltests.series;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.Series;
import fr.zennofen.mediaplayer.SeriesGroup;
import fr.zennofen.mediaplayer.virtueltests.VirtuelTestsActivity;
import fr.zennofen.mediaplayer.virtueltests.listseries.ListSeriesAdapter;

public class SeriesFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener
{

    /**
     * Cached root view, reused across onCreateView calls so the breadcrumb and grids are set up
     * only once.
     */
    protected View mView;
    /**
     * Protected so that a subclass can point to another layout before onCreateView runs.
     */
    protected int mViewResource = R.layout.fragment_series;
    protected TextView breadcrumbs;
    private GridView gvRegularSeries;
    private GridView gvThemeSeries;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (mView == null)
        {
            mView = inflater.inflate(mViewResource, container, false);
            FragmentActivity activity = getActivity();
            // With any other host, the breadcrumb and both grids stay null and no listeners are
            // attached.
            if (activity instanceof VirtuelTestsActivity)
            {
                updateBreadcrumbs((VirtuelTestsActivity) activity, mView);
                initializeContent((VirtuelTestsActivity) activity, mView);
            }
        }

        return mView;
    }

    private void updateBreadcrumbs(VirtuelTestsActivity aMainActivity, View aView)
    {
        SeriesGroup seriesGroup = aMainActivity.getSeriesGroup();
        breadcrumbs = aView.findViewById(R.id.tvBreadcrumb2);
        // replaceFirst replaces only the first match; for example, "DVD 2 DVD" becomes "VT 2 DVD".
        String groupTitle = seriesGroup.getTitle().replaceFirst("DVD", "VT");
        breadcrumbs.setText(groupTitle);
    }

    protected void initializeContent(VirtuelTestsActivity aMainActivity, View aView)
    {
        // Find the GridView of regular series in the current series group
        SeriesGroup seriesGroup = aMainActivity.getSeriesGroup();

        ListSeriesAdapter adapter = new ListSeriesAdapter(getActivity(), seriesGroup.getRegularSeriesList(), R.layout.cell_series_small);
        gvRegularSeries = aView.findViewById(R.id.gvRegularSeries);
        gvRegularSeries.setAdapter(adapter);

        // Find the GridView of theme series in the current series group
        ListSeriesAdapter adapterTheme = new ListSeriesAdapter(getActivity(), seriesGroup.getThemeSeriesList(), R.layout.cell_series_theme_small);
        gvThemeSeries = aView.findViewById(R.id.gvThemeSeries);
        gvThemeSeries.setAdapter(adapterTheme);

        // Listeners and focus
        gvRegularSeries.setOnItemSelectedListener(this);
        gvRegularSeries.setOnItemClickListener(this);

        gvThemeSeries.setOnItemSelectedListener(this);
        gvThemeSeries.setOnItemClickListener(this);

        // Puts the initial focus on the regular grid.
        gvRegularSeries.requestFocus();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Reads the adapter view's current selection rather than using position.
        Series selectedSeries = (Series) parent.getSelectedItem();
        if (selectedSeries != null)
        {
            String groupTitle = selectedSeries.getGroupTitle().replaceFirst("DVD", "VT");
            String seriesTitle = selectedSeries.getTitle();
            breadcrumbs.setText(groupTitle + " > " + seriesTitle);
        }
        else
        {
            // Shown when the grid reports no selected item.
            breadcrumbs.setText("???");
        }
        if (gvRegularSeries != null && gvThemeSeries != null)
        {
            // Compares references to find which grid fired, so only one grid keeps a selection at
            // a time.
            if (gvRegularSeries.getSelectedItem() == selectedSeries)
            {
                gvThemeSeries.setSelection(-1);
            }
            else
            {
                gvRegularSeries.setSelection(-1);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        // Do nothing.
    }

    /**
     * The casts rely on these listeners being attached only when the host is a
     * VirtuelTestsActivity.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        ((VirtuelTestsActivity) getActivity()).setItemToPlay((Series) parent.getItemAtPosition(position));

        ((VirtuelTestsActivity) getActivity()).goToPlayerConfiguration();
    }


}
