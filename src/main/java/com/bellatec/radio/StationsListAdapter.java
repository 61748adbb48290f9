/*
 * Rows use the platform one-line layout: getView lets ArrayAdapter inflate or reuse the row, then
 * replaces the text it set with the station's title.
 */
package com.bellatec.radio;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

// shows each station of the list by its title, in list order
public class StationsListAdapter extends ArrayAdapter<StationListXmlParser.Item> {

    public StationsListAdapter(Context context, List<StationListXmlParser.Item> stations) {
        // The root of simple_list_item_1 is a TextView, which makes the cast in getView hold.
        super(context, android.R.layout.simple_list_item_1, stations);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).title);
        return row;
    }
}
