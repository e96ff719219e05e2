/*
 * Wraps a list of presentations in an ArrayAdapter whose rows show only each presentation's title.
 * The inner adapter inflates listitem_presentation once per row view and keeps the title TextView
 * in a ViewHolder tag, so recycled rows skip findViewById.
 */
package de.ixrato.displayer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.ixrato.displayer.model.PresentationItem;

import java.util.List;

public class PresentationListView {

    public PresentationArrayAdapter adapter;

    public PresentationListView(Context context, List<PresentationItem> presentations) {

        // The same layout id is passed to the adapter here and inflated again directly in getView.
        this.adapter = new PresentationArrayAdapter(context, R.layout.listitem_presentation, presentations);
    }

    public class PresentationArrayAdapter extends ArrayAdapter<PresentationItem> {

        private List<PresentationItem> items;

        public PresentationArrayAdapter(Context context, int textViewResourceId, List<PresentationItem> presentations) {

            super(context, textViewResourceId, presentations);
            // Keeps the list that was handed to the superclass; getView reads rows from it by
            // position.
            this.items = presentations;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final PresentationItem item = items.get(position);

            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.listitem_presentation, null);
                holder = new ViewHolder();

                holder.title = (TextView) convertView.findViewById(R.id.presentation_title);

                convertView.setTag(holder);
            } else {
                // A recycled view already carries the holder that was set when it was first
                // inflated.
                holder = (ViewHolder) convertView.getTag();
            }

            if (item != null) {
                holder.title.setText(item.getTitle());
            }

            return convertView;
        }
    }

    private static class ViewHolder {

        TextView title;
    }
}
