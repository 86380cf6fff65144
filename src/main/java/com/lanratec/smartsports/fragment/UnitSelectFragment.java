/*
 * Shows a unit choice dialog as soon as the activity is created. Back and touches outside cannot
 * close it. Tapping a row stores key_init_unit_info at once, with row 0 storing true and any other
 * row false. OK and Cancel do the same thing: they set key_init_unit_set to true and replace this
 * screen with "connect".
 */
package com.lanratec.smartsports.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanratec.smartsports.R;
import com.lanratec.smartsports.app.MainActivity;
import com.lanratec.smartsports.data.Preferences;

public class UnitSelectFragment extends Fragment {

	private MainActivity mMainActivity;
	/**
	 * Row preselected in the dialog; it starts at 0 in each new instance, whatever value was
	 * stored before.
	 */
	private int checkIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMainActivity = (MainActivity) getActivity();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mMainActivity.setTitle(R.string.fragment_unit_title);
		mMainActivity.setSlideDirection(-1);
		// The navigation icon is removed, though a click listener is still set.
		mMainActivity.getToolBar().setNavigationIcon(null);
		mMainActivity.getToolBar().setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMainActivity.onBackPressed();
			}
		});
		showUnitAlertDialog();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_unit_select, container, false);
		return rootView;
	}

	public void showUnitAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String[] times = getActivity().getResources().getStringArray(R.array.unit_item);
		builder.setSingleChoiceItems(times, checkIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				checkIndex = which;
				// Pressing OK without tapping a row writes no key_init_unit_info value.
				if(which==0){
					Preferences.setPreferences(mMainActivity, "key_init_unit_info", true);
				}else{
					Preferences.setPreferences(mMainActivity, "key_init_unit_info", false);
				}
			}
		});

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
					// Does the same as the Cancel button, so the choice is kept only through the
					// row taps.
					Preferences.setPreferences(mMainActivity, "key_init_unit_set", true);					
					((MainActivity)UnitSelectFragment.this.getActivity()).replaceFragment("connect", false);
			}

		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Preferences.setPreferences(mMainActivity, "key_init_unit_set", true);
				((MainActivity)UnitSelectFragment.this.getActivity()).replaceFragment("connect", false);				
			}
		});
		// Back and a touch outside do not dismiss it, so OK or Cancel always leads on.
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

}
