package com.code.library.utils;

import android.util.SparseArray;
import android.view.View;

/**
 * View-holder lookup: the found child views are kept in a SparseArray in the row view's tag.
 */
public class AdapterUtils {

    @SuppressWarnings("unchecked")
    public static View getAdapterView(View convertView, int id) {
        SparseArray<View> holder = (SparseArray<View>) convertView.getTag();
        if (holder == null) {
            holder = new SparseArray<View>();
            convertView.setTag(holder);
        }
        View child = holder.get(id);
        if (child == null) {
            child = convertView.findViewById(id);
            holder.put(id, child);
        }
        return child;
    }
}
