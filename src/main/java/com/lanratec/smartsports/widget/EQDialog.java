/*
 * Wraps a single-choice equalizer dialog that is built and shown as soon as it is constructed. The
 * starting choice comes from preferences, and picking an item sends that mode to the device at
 * once. OK only shows a centered toast with the chosen label. After dismiss the dialog reference
 * is dropped, so show and isShowing do nothing until a new instance is made.
 */
package com.lanratec.smartsports.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Toast;

import com.actions.ibluz.manager.BluzManager;
import com.lanratec.smartsports.R;
import com.lanratec.smartsports.data.Preferences;

public class EQDialog {
    private static final String TAG = EQDialog.class.getSimpleName();
    private Context mContext;
    private AlertDialog mAlertDialog;
    private int selected = 0;
    private String[] mEQType;
    private int mEQMode = 0;
    private BluzManager mBluzManager;

    public EQDialog(final Context context, BluzManager bluzManager) {
        mContext = context;
        mEQType = mContext.getResources().getStringArray(R.array.array_eq_type);
        mBluzManager = bluzManager;
        // The stored value is cast straight to Integer, so the preference must hold an Integer; it
        // also sets the initially checked row.
        selected = (Integer)Preferences.getPreferences(mContext, "linein_equalizer_type", 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.eq_title);
        builder.setSingleChoiceItems(mEQType, selected,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        selected = which;
                        // Applied on tap, before any button is pressed; Cancel does not restore
                        // the earlier mode.
                        mBluzManager.setEQMode(selected);
                    }
                });
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        String str = mEQType[selected];
                        // Under a CN locale a suffix is appended to every label except the one
                        // compared here.
                        if(!str.equals("无音效") && mContext.getResources().getConfiguration().locale.getCountry().equals("CN")) {
                            str += "音效";
                        }
                        Toast toast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
        builder.setNegativeButton(R.string.cancel, null);
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    public void show() {
        if (mAlertDialog != null) {
            mAlertDialog.show();
        }
    }

    public boolean isShowing() {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            return true;
        }
        return false;
    }

    /**
     * Changes only the value the OK toast reads; the checked row in an open list does not move.
     */
    public void setSelected(int item){this.selected = item;}

    public void dismiss() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }
}
