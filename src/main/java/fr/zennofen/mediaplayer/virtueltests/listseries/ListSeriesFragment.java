/*
 * Variant of SeriesFragment that lists the current group's series in a GridView, with two toggle
 * buttons that switch between its regular and its theme series. selectRegular and selectTheme each
 * rebuild the adapter and resize the grid. modeLarge records which sizing the grid has now, so
 * switching back resizes only when needed. Item selection and clicks go to the listeners this
 * fragment inherits from SeriesFragment.
 */
package fr.zennofen.mediaplayer.virtueltests.listseries;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.GridView;

import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.Series;
import fr.zennofen.mediaplayer.virtueltests.VirtuelTestsActivity;
import fr.zennofen.mediaplayer.virtueltests.series.SeriesFragment;

import java.util.List;

public class ListSeriesFragment extends SeriesFragment {


	private GridView gvSeries;
	private View bRegular;
	private View bTheme;

	/**
	 * True while the grid has the large sizing. It starts true, so a first selectRegular with six
	 * or fewer series keeps the layout's own size and column count.
	 */
	private boolean modeLarge = true;


	public ListSeriesFragment() {
		super();
		// Points the layout resource field held by SeriesFragment at this fragment's own layout.
		mViewResource = R.layout.fragment_list_series;
	}


	@Override
	protected void initializeContent(VirtuelTestsActivity mainActivity, View rootView) {

		// Get views
		gvSeries = rootView.findViewById(R.id.gvSeries);
		bRegular = rootView.findViewById(R.id.button_regular);
		bTheme = rootView.findViewById(R.id.button_theme);

		// Fill with Series Regular list
		selectRegular();

		// Add listeners
		bRegular.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectRegular();
			}
		});

		bTheme.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTheme();
			}
		});

		// Add listeners
		gvSeries.setOnItemSelectedListener(this);
		// this is passed as both listeners, so selection and click handling come from
		// SeriesFragment.
		gvSeries.setOnItemClickListener(this);

		// Set Focus
		gvSeries.requestFocus();
	}


	private void selectRegular() {

		// Without theme series there is nothing to switch to, so both buttons are hidden while the
		// regular list still fills the grid.
		if (((VirtuelTestsActivity) getActivity()).getSeriesGroup().getThemeSeriesList().size() == 0) {
			bRegular.setVisibility(View.GONE);
			bTheme.setVisibility(View.GONE);
		}

		List<Series> seriesList = ((VirtuelTestsActivity) getActivity()).getSeriesGroup().getRegularSeriesList();
		if (seriesList.size() == 0) {
			bRegular.setVisibility(View.GONE);
			bTheme.setVisibility(View.GONE);
			// With no regular series the theme list is shown instead, and the toggles stay hidden.
			selectTheme();
			return;
		}

		bRegular.setSelected(true);
		bTheme.setSelected(false);

		int cellRes = R.layout.cell_series_large;
		// Seven or more series switch to small cells in 8 columns. Six or fewer use large cells
		// and restore 3 columns and the large size only if the grid was last made small.
		if (seriesList.size() > 6) {
			modeLarge = false;
			cellRes = R.layout.cell_series_small;
			gvSeries.setNumColumns(8);
			setGridViewLayoutParams(840, 395, 25);
		}
		else if (!modeLarge) {
			modeLarge = true;
			gvSeries.setNumColumns(3);
			setGridViewLayoutParams(480, 360, 40);
		}

		// create, fill (adapt) to the Grid View
		gvSeries.setAdapter(new ListSeriesAdapter(getActivity(), seriesList, cellRes));
	}


	private void selectTheme() {

		List<Series> seriesList = ((VirtuelTestsActivity) getActivity()).getSeriesGroup().getThemeSeriesList();

		bRegular.setSelected(false);
		bTheme.setSelected(true);

		// if mode is large
		if (modeLarge) {
			modeLarge = false;
			setGridViewLayoutParams(840, 395, 25);
		}

		// create, fill (adapt) to the Grid View
		gvSeries.setAdapter(new ListSeriesAdapter(getActivity(), seriesList, R.layout.cell_series_theme));
		// Force 4 columns
		gvSeries.setNumColumns(4);
	}


	private void setGridViewLayoutParams (int width, int height, int padding) {

		DisplayMetrics display = getResources().getDisplayMetrics();
		// Sizes are given in density-independent pixels and converted to pixels with truncation,
		// so at density 2 a width of 840 becomes 1680.
		int newx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, display);
		int newy = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, display);

		int newp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, display);

		// The existing layout params are changed in place rather than replaced.
		gvSeries.getLayoutParams().width = newx;
		gvSeries.getLayoutParams().height = newy;

		gvSeries.setHorizontalSpacing(newp);
		gvSeries.setVerticalSpacing(newp);
	}

}
