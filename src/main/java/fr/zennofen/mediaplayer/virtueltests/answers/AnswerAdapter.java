/*
 * Shows each answer of a series as a grid cell holding its sequence number and its answer text. It
 * inflates a new cell only when the grid passes no recycled view, and otherwise reuses the
 * recycled one.
 */
package fr.zennofen.mediaplayer.virtueltests.answers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.Series;

public class AnswerAdapter extends ArrayAdapter<Series.Answer> {

    private Context context;


    public AnswerAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = convertView;
        // A recycled cell already has the cell_answer layout, so only its two texts are reset
        // below.
        if(v == null) {
            v = inflater.inflate(R.layout.cell_answer, parent, false);
        }

        // The number is the position plus one, so the answer at grid position 0 shows 1, position
        // 7 shows 8, and so on.
        Series.Answer item = getItem(position);

        ((TextView) v.findViewById(R.id.sequence_number)).setText(String.valueOf(position + 1));
        ((TextView) v.findViewById(R.id.answer)).setText(item.getAnswers());

        return v;
    }
}
