/*
 * Adapter that renders each Series of a list as a cell from a layout the caller chooses, showing
 * the full series id in its R.id.title view.
 */
package fr.zennofen.mediaplayer.virtueltests.listseries;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.Series;

import java.util.List;

public class SeriesRegularAdapter extends ArrayAdapter<Series> {


	private final Context mContext;
	private final int mResource;


	public SeriesRegularAdapter(Context context, List<Series> objects, int resource)  {
		super(context, resource, objects);
		mContext = context;
		mResource = resource;
	}


	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Only a missing cell is inflated and a recycled one is reused; the id text is overwritten
		// on each call, so no earlier value stays visible.
		if (convertView == null) {
			// inflate the layout
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(mResource, parent, false);
		}

		// get view
		TextView title = convertView.findViewById(R.id.title);

		// set text with item
		Series series = getItem(position);
		title.setText(series.getId());

		return convertView;
	}

}
