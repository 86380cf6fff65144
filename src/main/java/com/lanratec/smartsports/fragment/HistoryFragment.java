package com.lanratec.smartsports.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.lanratec.smartsports.R;
import com.lanratec.smartsports.app.MainActivity;

/**
 * Shows one of the history pages (today, this month, all) at a time, chosen with the tabs.
 */
public class HistoryFragment extends FirstBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history, container, false);
        RadioGroup tabs = (RadioGroup) rootView.findViewById(R.id.historyTabs);
        tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showPage(checkedId == R.id.tabMonth ? FragmentFactory.FRAGMENT_HISTORY_MONTH
                        : checkedId == R.id.tabAll ? FragmentFactory.FRAGMENT_HISTORY_ALL
                        : FragmentFactory.FRAGMENT_HISTORY_TODAY);
            }
        });
        if (savedInstanceState == null) {
            showPage(FragmentFactory.FRAGMENT_HISTORY_TODAY);
        }
        return rootView;
    }

    private void showPage(String tag) {
        getChildFragmentManager().beginTransaction()
                .replace(R.id.historyContainer, FragmentFactory.createFragment(tag), tag).commit();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setTitle(R.string.fragment_history_title);
        mainActivity.setSlideDirection(-1);
        mainActivity.getToolBar().setNavigationIcon(R.drawable.top_back_bt_bg);
        mainActivity.getToolBar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.onBackPressed();
            }
        });
    }
}
