package com.lanratec.smartsports.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

import com.lanratec.smartsports.R;

/**
 * A dialog with one number picker and OK. Type 0 picks the sex, shown by name; other types show
 * the numbers.
 */
public class PickerDialog extends AlertDialog {

    public interface OnNumberSelectedListener {
        void onNumberSelected(int number);
    }

    private final NumberPicker mPicker;
    private final int mType;
    private OnNumberSelectedListener mListener;

    public PickerDialog(Context context, int type) {
        super(context);
        mType = type;
        mPicker = new NumberPicker(context);
        mPicker.setWrapSelectorWheel(false);
        setView(mPicker);
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (OnClickListener) null);
        setButton(BUTTON_POSITIVE, context.getString(R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    mListener.onNumberSelected(mPicker.getValue());
                }
            }
        });
    }

    public void setPickerRange(int min, int max) {
        mPicker.setDisplayedValues(null);
        mPicker.setMinValue(min);
        mPicker.setMaxValue(max);
        if (mType == 0) {
            mPicker.setDisplayedValues(new String[]{
                    getContext().getString(R.string.fragment_person_info_sex_info_man),
                    getContext().getString(R.string.fragment_person_info_sex_info_woman)});
        }
    }

    public void setPickValue(int value) {
        mPicker.setValue(value);
    }

    public void setOnNumberSelectedListener(OnNumberSelectedListener listener) {
        mListener = listener;
    }
}
