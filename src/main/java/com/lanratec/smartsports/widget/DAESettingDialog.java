/*
 * Dialog listing sound effect switches; on OK it packs their on/off flags into one number, saves
 * it in preferences and sends it to the device manager. The constructor unpacks the stored option
 * into mDaeChoose and copies six of its entries into mDaeshow for the rows. It also installs a
 * listener that writes each switch change back into mDaeChoose. The adapter binds rows from
 * mDaeshow and reports toggles to that listener, and onClick packs mDaeChoose back into a number.
 * Entries 2 and 3 have no row and are forced to false on every change.
 */
package com.lanratec.smartsports.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.actions.ibluz.manager.BluzManager;
import com.lanratec.smartsports.R;
import com.lanratec.smartsports.data.Preferences;
import com.lanratec.smartsports.utils.Utils;

import java.util.ArrayList;

public class DAESettingDialog extends AlertDialog implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = DAESettingDialog.class.getSimpleName();

    private ListView mList;
    private EffectListAdapter mAdapter;
    private ArrayList<String> mTitles;

    private String[] effectType;
    private Context mContext;
    private BluzManager mBluzManager;


    /**
     * Per-row switch state, indexed by list position; only the first six entries are loaded from
     * the stored option.
     */
    private boolean[] mDaeshow = new boolean[8];
    /**
     * Full option flags in stored order, packed back into the saved value on OK.
     */
    private boolean[] mDaeChoose = new boolean[8];


    public DAESettingDialog(Context context, BluzManager bluzManager) {
        super(context);
        mContext = context;
        mBluzManager = bluzManager;

        mList = new ListView(context);
        effectType = mContext.getResources().getStringArray(R.array.effect_types);

        // The preference is read as an object and parsed from its string form, with 0 as the
        // fallback passed in.
        final int daeOption = Integer.valueOf(Preferences.getPreferences(mContext, "key_dae_type", 0).toString());
        boolean[] tempBoolean = Utils.LittleEndian.getBooleanArray((byte) daeOption);
        // Entries are copied in reverse, so mDaeChoose[0] takes the last element of the converted
        // array; the loop needs that array to hold at least eight elements.
        for (int i=0; i < mDaeChoose.length; i++) {
            mDaeChoose[i] = tempBoolean[tempBoolean.length - 1 - i];
        }

        // 列表项 0-5 对应选项位 0、1、4、5、6、7
        mDaeshow[0] = mDaeChoose[0];
        mDaeshow[1] = mDaeChoose[1];
        mDaeshow[2] = mDaeChoose[4];
        mDaeshow[3] = mDaeChoose[5];
        mDaeshow[4] = mDaeChoose[6];
        mDaeshow[5] = mDaeChoose[7];

        // 音效选择的开关监听
        mOnItemSwitchChcekListener = new OnItemSwitchChcekListener() {
            @Override
            public void onItemCheck(int position, boolean isChecked) {

                // Row position maps back to its option index; for example, row 2 writes index 4.
                // Positions above 5 fall to default, which clears every entry.
                switch (position) {
                    case 0:
                        mDaeChoose[0] = isChecked;
                        break;
                    case 1:
                        mDaeChoose[1] = isChecked;
                        break;
                    case 2:
                        mDaeChoose[4] = isChecked;
                        break;
                    case 3:
                        mDaeChoose[5] = isChecked;
                        break;
                    case 4:
                        mDaeChoose[6] = isChecked;
                        break;
                    case 5:
                        mDaeChoose[7] = isChecked;
                        break;
                    default: // 关闭所有音效
                        mDaeChoose = new boolean[] { false, false, false, false, false, false, false, false };
                        break;
                }

                // Indexes 2 and 3 never appear as rows and are kept off whichever row changed.
                mDaeChoose[2] = false;
                mDaeChoose[3] = false;

            }
        };
    }

    protected DAESettingDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), this);
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(android.R.string.ok), this);

        setTitle(R.string.effect_title);
        mList.setOnItemClickListener(this);

        mAdapter = new EffectListAdapter();
        mList.setAdapter(mAdapter);
        setView(mList);
        // Called last, so the AlertDialog builds its layout with the buttons, title and list
        // already set above.
        super.onCreate(savedInstanceState);
    }

    /**
     * Replaces the listener set in the constructor, so later switch changes stop updating
     * mDaeChoose and OK saves the flags as they stood before the replacement.
     */
    public void setEQItemCheckListener(OnItemSwitchChcekListener listener) {

        mOnItemSwitchChcekListener = listener;
    }

    private OnItemSwitchChcekListener mOnItemSwitchChcekListener;

    class EffectListAdapter extends BaseAdapter {
        @Override
        public int getCount() {

            // One row per effect name; mDaeshow has eight entries, so more than eight names would
            // index past it in getView.
            return effectType.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ListItemHolder itemHolder;
            if (convertView == null) {
                // Inflated without a parent, so the row root's XML layout parameters are not
                // applied.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.eq_item, null);
                itemHolder = new ListItemHolder();
                itemHolder.effectName = (TextView) convertView.findViewById(R.id.item_title);
                itemHolder.effectSwitch = (SwitchButton) convertView.findViewById(R.id.settingSwitch);
                convertView.setTag(itemHolder);

            } else {

                itemHolder = (ListItemHolder) convertView.getTag();

            }
            final ListItemHolder holder = itemHolder;
            // Tapping anywhere on the row toggles its switch, which runs the change listener
            // below.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.effectSwitch.toggle();
                }
            });
            itemHolder.effectName.setText(effectType[position]);

            // The listener is attached before setChecked, so applying the stored state below
            // reports it through onItemCheck for this position. Each change is kept for the next
            // bind.
            itemHolder.effectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isCheck) {
                    mDaeshow[position] = isCheck;
                    if (mOnItemSwitchChcekListener != null) {
                        mOnItemSwitchChcekListener.onItemCheck(position, isCheck);
                    }
                }
            });
            itemHolder.effectSwitch.setChecked(mDaeshow[position]);
            return convertView;
        }
    }

    private class ListItemHolder {
        public TextView effectName;
        public SwitchButton effectSwitch;
    }

    public interface OnItemSwitchChcekListener {
        void onItemCheck(int position, boolean isChcekd);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Packs the eight flags back into one number, stores it under the key read in the
                // constructor and sends it to the device as a byte.
                int option = Utils.LittleEndian.BitToByte(mDaeChoose);

                Preferences.setPreferences(mContext, "key_dae_type", option);

                mBluzManager.setDAEOption((byte)option);

                break;

            // Cancel leaves the saved option and the device untouched, but flags changed while the
            // dialog was open stay in this instance's fields.
            case DialogInterface.BUTTON_NEGATIVE:

                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

    }
}
