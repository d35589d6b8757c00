package com.teltator.skepticalscience;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * A cursor list adapter whose rows take the rounded list backgrounds: the last row gets the
 * bottom piece, every other row the middle piece.
 */
public class CurvedListAdapter extends SimpleCursorAdapter {

    public CurvedListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        // No auto-requery flag: the loaders hand over fresh cursors through swapCursor.
        super(context, layout, c, from, to, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        view.setBackgroundResource(position == getCount() - 1 ? R.drawable.child_bottom : R.drawable.child_middle);
        return view;
    }
}
