/*
 * A bottom sheet built in steps: construct it, call builder() to create the dialog and its
 * vertical container, optionally set a title and the cancel flags, add items, then show. Items are
 * held in three parallel lists. show() turns them into 48dp rows: a disabled title row, one row
 * per item in the order added, then Cancel. Tapping an item calls its listener with its 1-based
 * position and then dismisses the sheet; Cancel only dismisses.
 */
package com.code.library.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrorix.mp3videoconverter.R;
import com.code.library.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A sheet at the bottom of the screen: an optional title, the items and a Cancel item. A tap on an
 * item calls its listener with the 1-based index and closes the sheet.
 */
public class ActionSheetDialog {
    private final Context context;
    private Dialog dialog;
    private LinearLayout content;
    private String title;
    /**
     * names, colors and listeners grow together in addSheetItem, so index i in each describes the
     * same item.
     */
    private final List<String> names = new ArrayList<>();
    private final List<SheetItemColor> colors = new ArrayList<>();
    private final List<OnSheetItemClickListener> listeners = new ArrayList<>();

    public ActionSheetDialog(Context context) {
        this.context = context;
    }

    /**
     * Must be called before setCancelable, setCanceledOnTouchOutside or show, which use the dialog
     * and content created here; calling it again replaces both.
     */
    public ActionSheetDialog builder() {
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        Window window = dialog.getWindow();
        // White background, bottom gravity and full width with wrapped height place the dialog
        // along the bottom edge.
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return this;
    }

    public ActionSheetDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public ActionSheetDialog addSheetItem(String name, SheetItemColor color, OnSheetItemClickListener listener) {
        names.add(name);
        colors.add(color);
        listeners.add(listener);
        return this;
    }

    /**
     * Rows are appended to content each time show runs; nothing is removed first.
     */
    public void show() {
        if (title != null) {
            TextView titleView = addRow(title, R.color.lib_sheet_title, 13);
            // The title row gets no click listener and is disabled.
            titleView.setEnabled(false);
        }
        for (int i = 0; i < names.size(); i++) {
            // Positions are 1-based: the first item added reports 1 and the third reports 3; the
            // title and Cancel rows are not counted.
            final int which = i + 1;
            final OnSheetItemClickListener listener = listeners.get(i);
            addRow(names.get(i), colors.get(i).colorRes, 16).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener runs before the dismiss; a null listener passed to addSheetItem
                    // would throw here.
                    listener.onClick(which);
                    dialog.dismiss();
                }
            });
        }
        addRow(context.getString(R.string.lib_cancel), R.color.lib_sheet_gray, 16).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Each row is a centered TextView with the given sp text size, full width and 48dp high,
     * appended to content in call order.
     */
    private TextView addRow(String text, int colorRes, int textSizeSp) {
        TextView row = new TextView(context);
        row.setText(text);
        row.setTextColor(context.getResources().getColor(colorRes));
        row.setTextSize(textSizeSp);
        row.setGravity(Gravity.CENTER);
        content.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                SystemUtils.dp2px(context, 48)));
        return row;
    }

    /**
     * Each constant carries the color resource used for its item's text.
     */
    public enum SheetItemColor {
        GRAY(R.color.lib_sheet_gray), Red(R.color.lib_sheet_red);

        final int colorRes;

        SheetItemColor(int colorRes) {
            this.colorRes = colorRes;
        }
    }

    public interface OnSheetItemClickListener {
        void onClick(int which);
    }
}
