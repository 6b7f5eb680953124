/*
 * Draws each item, in the closed spinner and in its drop-down alike, as one TextView holding the
 * item's name with its drawable on the left, reusing a recycled TextView when given one.
 */
package com.eldezo.android.nawrs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.eldezo.android.Colors;

import java.util.ArrayList;

// Status spinner rows: the icon, then the label.
public class MySpinnerAdapter extends ArrayAdapter<Country> {

    public MySpinnerAdapter(Context context, ArrayList<Country> list) {
        // Resource id 0 is fine because row builds every view itself rather than inflating a
        // layout.
        super(context, 0, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return row(position, convertView);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return row(position, convertView);
    }

    private View row(int position, View convertView) {
        TextView t = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
        // 8 dp in pixels; at density 2.0 this gives 16, used for the padding and the drawable gap.
        int pad = (int) (8 * getContext().getResources().getDisplayMetrics().density);
        Country c = getItem(position);
        t.setPadding(pad, pad, pad, pad);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setCompoundDrawablePadding(pad);
        t.setTextColor(Colors.PRIMARY_TEXT);
        t.setText(c.get_name());
        t.setCompoundDrawablesWithIntrinsicBounds(c.get_flagId(), 0, 0, 0);
        return t;
    }
}
