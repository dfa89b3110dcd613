/*
 * binds each DnsItem in the list to a dns_item row, reusing the recycled row when the ListView
 * passes one. A row's look follows only the item's selected flag and the theme index that
 * MainActivity keeps in its static currentTheme, so a change to either shows only after the list
 * redraws.
 */
package com.valrevan.dnsapp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valrevan.dnsapp.MainActivity;
import com.valrevan.dnsapp.R;
import com.valrevan.dnsapp.model.DnsItem;

import java.util.ArrayList;

/**
 * one row a dns item with its name and address; a selected row is painted in the color of
 * the current theme.
 */
public class DnsAdapter extends ArrayAdapter<DnsItem> {

    /** theme k paints theme_color_(k-1), as in MainActivity */
    private static final int[] THEME_COLORS = {
            R.color.theme_color_0,
            R.color.theme_color_1,
            R.color.theme_color_2,
            R.color.theme_color_3
    };

    public DnsAdapter(Context context, ArrayList<DnsItem> dnsItems) {
        super(context, R.layout.dns_item, dnsItems);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // inflating with attachToRoot false leaves adding the row to the ListView, which does that
        // itself.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.dns_item, parent, false);
        }
        DnsItem dnsItem = getItem(position);
        TextView nameView = (TextView) row.findViewById(R.id.dns_item_name);
        TextView addressView = (TextView) row.findViewById(R.id.dns_item_address);
        nameView.setText(dnsItem.getName());
        addressView.setText(dnsItem.getAddress());

        // both text colors and the background are set on every call, since a recycled row still
        // carries the colors of the item it showed before.
        int textColor = dnsItem.isSelected() ? Color.WHITE : Color.DKGRAY;
        nameView.setTextColor(textColor);
        addressView.setTextColor(textColor);
        // currentTheme must lie between 1 and 4; any other value throws
        // ArrayIndexOutOfBoundsException here.
        row.setBackgroundColor(dnsItem.isSelected() ? ContextCompat.getColor(getContext(),
                THEME_COLORS[MainActivity.currentTheme - 1]) : Color.TRANSPARENT);
        return row;
    }
}
