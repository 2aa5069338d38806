/*
 * Adapter that shows each Series as a key image inside a cell_series row, reusing recycled rows
 * through a ViewHolder kept in the view tag. getView builds a drawable name from the lowercased
 * id, adding a suffix when the adapter holds exactly nine items, and falls back to an unknown-key
 * shape. It then attaches click, hover and focus listeners to the image. A click hands the item to
 * the hosting VirtuelTestsActivity and opens player configuration, while hover shows one shared
 * tooltip image placed from the cell's parent offsets.
 */
package fr.zennofen.mediaplayer.virtueltests.series;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.Series;
import fr.zennofen.mediaplayer.virtueltests.VirtuelTestsActivity;

import java.util.List;
import java.util.Locale;

public class SeriesAdapter extends ArrayAdapter<Series>
{
    private final Context context;
    private final List<Series> seriesList;
    /**
     * Single tooltip view shared by every row; when it is null, hovering does nothing.
     */
    private final ImageView tooltip;
    private SeriesFragment fragment;

    /**
     * Ids are tested with String.contains, so any one-letter id in this run matches, and so would
     * a longer run such as "ce".
     */
    private final static String sCommonThemes = "aceprs";

    /**
     * Caches the views found once per inflated row so that recycled rows skip findViewById.
     */
    private class ViewHolder
    {
        private final LinearLayout layout;
        private final ImageView image;

        public ViewHolder(LinearLayout aLinearLayout, ImageView aImage)
        {
            layout = aLinearLayout;
            image = aImage;
        }
    }

    public SeriesAdapter(Context context, List<Series> values, ImageView aTooltipImageView)
    {
        super(context, R.layout.cell_series, values);
        this.context = context;
        seriesList = values;
        tooltip = aTooltipImageView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View rowView = convertView;

        // Looked up from the list given to the constructor, through ArrayAdapter.
        final Series item = getItem(position);

        // Only a fresh row is inflated; a recycled convertView already carries its holder in the
        // tag.
        if (rowView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.cell_series, parent, false);

            LinearLayout layout = rowView.findViewById(R.id.container_layout);
            ImageView image = rowView.findViewById(R.id.button);


            // cache view fields into the holder
            ViewHolder holder = new ViewHolder(layout, image);
            // associate the holder with the view for later reuse
            rowView.setTag(holder);
        }

        String itemid = item.getId().toLowerCase(Locale.US);
        // Example: nine items, id "A" and a group title without "ED" give itemid "a2", which is
        // used for both key_a2 and tooltip_a2.
        boolean isSummary = (getCount()==9 && sCommonThemes.contains(itemid) && !item.getGroupTitle().contains("ED"));
        if (isSummary)
        {
            itemid = itemid + "2";
        }
        // the full-series key image only affects the key drawable, not the tooltip
        String keyId = itemid;
        // Example: nine items, id "C" and a group title containing "ED" give keyId "c3", while
        // itemid stays "c" for the tooltip.
        boolean isFullseries = (getCount()==9 && item.getGroupTitle().contains("ED"));
        if (isFullseries)
        {
            keyId = item.getId().toLowerCase(Locale.US) + "3";
        }


        // getIdentifier returns 0 when no drawable of that name exists, which the next line
        // catches.
        int key_drawable = context.getResources().getIdentifier("key_"+keyId, "drawable", context.getPackageName());

        if (key_drawable==0) {key_drawable = R.drawable.shape_key_unknown;};

        // fill data
        final ViewHolder holder = (ViewHolder) rowView.getTag();

        holder.image.setImageResource(key_drawable);

        // Listeners are replaced on every bind because a recycled row may now show a different
        // position; the item is looked up again when the click happens.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // In any other host context the click is ignored.
                if (context instanceof VirtuelTestsActivity)
                {
                    ((VirtuelTestsActivity)context).setItemToPlay(getItem(position));
                    ((VirtuelTestsActivity)context).goToPlayerConfiguration();
                }
            }
        });

        // Captured by the hover listener, so it keeps the suffixed id chosen for this bind.
        final String itemidForHover = itemid;
        holder.image.setOnHoverListener(new View.OnHoverListener()
        {
            @Override
            public boolean onHover(View v, MotionEvent event)
            {
                if (tooltip != null)
                {
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_HOVER_ENTER:
                        if (itemidForHover!=null) {
                            int tooltip_drawable = context.getResources().getIdentifier("tooltip_" + itemidForHover, "drawable", context.getPackageName());
                            // A tooltip appears only for ids that have a matching tooltip
                            // drawable.
                            if (tooltip_drawable != 0)
                            {
                                tooltip.setImageResource(tooltip_drawable);
                                tooltip.setVisibility(View.VISIBLE);
                                // The cell's left plus its grandparent's left, shifted 50 px to
                                // the left; for example, 100 + 20 - 50 gives 70. y lifts the
                                // tooltip by its own height so it sits just above the cell.
                                int x = ((View) v.getParent()).getLeft() + ((View)v.getParent().getParent()).getLeft() - 50;
                                int y = ((View) v.getParent()).getTop()- tooltip.getHeight() + ((View)v.getParent().getParent()).getTop() + 3;

                                tooltip.setX(x);
                                tooltip.setY(y);
                            }
                        }
                            break;
                        case MotionEvent.ACTION_HOVER_EXIT:
                            // Exit hides the tooltip whether or not enter showed it.
                            tooltip.setVisibility(View.GONE);
                            break;
                    }
                }
                // Returning false leaves the hover event unconsumed, so other handlers still
                // receive it.
                return false;
            }});

        holder.image.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    Series s = getItem(position);
                    if (s!=null)
                    {
                        String breadcrumbs = s.getGroupTitle().replaceFirst("DVD", "VT");
                        s.getTitle();
                    }
                }
            }
        });

        return rowView;
    }

    public void setOnItemSelected(SeriesFragment aFragment)
    {
        fragment = aFragment;
    }

}
