/*
 * Stand-in for the Android-PickerView 3.x API (com.bigkoo.pickerview), which no registry serves:
 * a dialog with one picker per list that reports the chosen positions on OK. See README.md.
 */
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows each non-null list as a NumberPicker in an AlertDialog and passes the chosen positions to
 * the listener on OK, with 0 for any of the three positions that has no picker; the library shows
 * its own picker view instead of an AlertDialog.
 */
public class OptionsPickerView {

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, android.view.View v);
    }

    public static class Builder {
        private final Context mContext;
        private final OnOptionsSelectListener mListener;

        public Builder(Context context, OnOptionsSelectListener listener) {
            mContext = context;
            mListener = listener;
        }

        public OptionsPickerView build() {
            return new OptionsPickerView(mContext, mListener);
        }
    }

    private final Context mContext;
    private final OnOptionsSelectListener mListener;
    private final List<NumberPicker> mPickers = new ArrayList<>();
    private final LinearLayout mLayout;

    private OptionsPickerView(Context context, OnOptionsSelectListener listener) {
        mContext = context;
        mListener = listener;
        mLayout = new LinearLayout(context);
    }

    public void setPicker(List items) {
        setNPicker(items, null, null);
    }

    public void setNPicker(List items1, List items2, List items3) {
        mPickers.clear();
        mLayout.removeAllViews();
        for (List items : new List[]{items1, items2, items3}) {
            if (items == null) {
                continue;
            }
            String[] texts = new String[items.size()];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = items.get(i).toString();
            }
            NumberPicker picker = new NumberPicker(mContext);
            picker.setMinValue(0);
            picker.setMaxValue(texts.length - 1);
            picker.setDisplayedValues(texts);
            picker.setWrapSelectorWheel(false);
            mPickers.add(picker);
            mLayout.addView(picker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setSelectOptions(int... options) {
        for (int i = 0; i < options.length && i < mPickers.size(); i++) {
            mPickers.get(i).setValue(Math.max(0, options[i]));
        }
    }

    public void show() {
        new AlertDialog.Builder(mContext)
                .setView(mLayout)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int[] chosen = new int[3];
                        for (int i = 0; i < mPickers.size(); i++) {
                            chosen[i] = mPickers.get(i).getValue();
                        }
                        mListener.onOptionsSelect(chosen[0], chosen[1], chosen[2], mLayout);
                    }
                })
                .show();
    }
}
