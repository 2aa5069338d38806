/*
 * Adapter that renders each Series of a list as one grid cell from a layout the caller chooses. A
 * cell shows a short code from the series id and, for series that are not regular, two labels and
 * a background colour taken from its resource theme.
 */
package fr.zennofen.mediaplayer.virtueltests.listseries;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.Series;

import java.util.List;

public class ListSeriesAdapter extends ArrayAdapter<Series> {


	private final Context mContext;
	private final int mResource;


	public ListSeriesAdapter(Context context, List<Series> objects, int resource)  {
		super(context, resource, objects);
		mContext = context;
		mResource = resource;
	}


	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A recycled cell is reused as it is; only a missing one is inflated, and it is not
		// attached because the GridView adds it.
		if (convertView == null) {
			// inflate the layout
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(mResource, parent, false);
		}

		// Get item
		Series series = getItem(position);

		// Set Title
		TextView title = convertView.findViewById(R.id.title1);
		// Ids of three or more characters are cut to their first two, so "A12" shows "A1"; shorter
		// ids are shown whole.
		title.setText((series.getId().length() < 3) ? series.getId() : series.getId().substring(0,2));

		// Get Resources
		if (!series.isRegular()) {
			String[] resources = series.getResourceTheme();
			// The theme array must hold at least three entries: two labels, then a colour string
			// that Color.parseColor accepts, since it throws IllegalArgumentException otherwise.
			if (resources != null) {
				((TextView) convertView.findViewById(R.id.title2)).setText(resources[0]);
				((TextView) convertView.findViewById(R.id.title3)).setText(resources[1]);
				// background
				convertView.findViewById(R.id.cell_series).setBackgroundColor(Color.parseColor(resources[2]));
			}
		}

		return convertView;
	}
}
