/*
 * Binds feed records to list rows, one inflated app_feeds_item layout per row. Each row shows the
 * record's image, title and description, and an old row handed back by the list is reused instead
 * of being inflated again. The records come from the adapter's own list, which starts empty.
 */
package com.talleto.appfeeds;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talleto.bubblewrapgame.R;

/**
 * Shows the feed's games, one app_feeds_item row each.
 */
public class AppFeedsAdapter extends ArrayAdapter<AppFeedsRecord>
{
    public AppFeedsAdapter (Context context)
    {
        // The layout id given here is only stored by ArrayAdapter; getView inflates the same
        // layout itself and never uses ArrayAdapter's own row binding.
        super (context, R.layout.app_feeds_item);
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        // Inflated with no parent, so the row gets no layout params from the list at this point.
        if (row == null)
            row = View.inflate (getContext (), R.layout.app_feeds_item, null);

        // The image comes from getBitmap, which fetches it on the first call for each record and
        // blocks until it has it.
        AppFeedsRecord record = getItem (position);
        ((ImageView) row.findViewById (R.id.app_feed_item_image)).setImageBitmap (record.getBitmap ());
        ((TextView) row.findViewById (R.id.app_feed_item_title)).setText (record.title);
        ((TextView) row.findViewById (R.id.app_feed_item_description)).setText (record.description);
        return row;
    }
}
