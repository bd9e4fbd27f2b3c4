/*
 * Turns a list of ListItem objects into rows: getView reuses or inflates a list_item row and fills
 * its two text views from the item at that position.
 */
package ralbevel.android.snorerecorder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/** Shows each recording in the row layout list_item: its name and its comment. */
public class ListItemAdapter extends ArrayAdapter<ListItem> {
    private LayoutInflater inflater;

    public ListItemAdapter(Context context, int resource, List<ListItem> objects) {
        super(context, resource, objects);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A null convertView means there is no row to recycle; false leaves adding the row to
            // the ListView, which still sizes it by the parent's layout params.
            convertView = inflater.inflate(R.layout.list_item, parent, false);
        }
        ListItem item = getItem(position);
        ((TextView) convertView.findViewById(R.id.name)).setText(item.name);
        ((TextView) convertView.findViewById(R.id.comment)).setText(item.comment);
        return convertView;
    }
}
