/*
 * Builds today's history screen: totals for time, heat, distance and steps, plus a 24-bar chart
 * with one bar per hour. onCreate connects a SportsDataDao to a StatisticalDataHelper, sets the
 * DAY range once and loads the user profile. onCreateView fetches the helper's data and runs
 * calculate with the user's weight and int-truncated step width. It then fills the chart and the
 * totals from that one calculated object, so calculate has to stay ahead of both.
 */
package com.lanratec.smartsports.fragment.history;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.lanratec.smartsports.R;
import com.lanratec.smartsports.app.SwipeActivity;
import com.lanratec.smartsports.data.Preferences;
import com.lanratec.smartsports.data.User;
import com.lanratec.smartsports.data.history.SportsDataDao;
import com.lanratec.smartsports.data.history.StatisticalDataHelper;
import com.lanratec.smartsports.fragment.FirstBaseFragment;
import com.lanratec.smartsports.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment showing today's historical data
 */
public class TodayHistoryFragment extends FirstBaseFragment {

    private static final String TAG = "TodayHistoryFragment";
    private SportsDataDao mSportsDataDao;

    private SwipeActivity mMainActivity;
    private StatisticalDataHelper mStatisticalDataHelper;
    private User mUserInfo;

    private BarChart mChart;
    private Typeface mTf;

    private TextView mTextViewTodayTotalTime;
    private TextView mTextViewTodayTotalHeat;
    private TextView mTextViewTodayTotalDistance;
    private TextView mTextViewTodayTotalSteps;
    /**
     * Fixed at 24 in onCreate; it must not exceed the length of mTimePeriod or of the hourly value
     * list, since setChartData indexes both up to it.
     */
    private int mXLabelNum;

    /**
     * Labels for x indices 0 to 23, where index i is labelled i:00.
     */
    protected String[] mTimePeriod = new String[]{"0:00", "1:00", "2:00", "3:00", "4:00",
            "5:00", "6:00", "7:00", "8:00", "9:00", "10:00", "11:00", "12:00", "13:00", "14:00",
            "15:00", "16:00", "17:00", "18:00", "19:00", "20:00", "21:00", "22:00", "23:00"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        mMainActivity = (SwipeActivity) getActivity();
        mSportsDataDao = new SportsDataDao(mMainActivity);
        mStatisticalDataHelper = new StatisticalDataHelper(mSportsDataDao);
        // The range is set here, not in onCreateView, so every later view build reuses DAY without
        // setting it again.
        mStatisticalDataHelper.setTimeRange(StatisticalDataHelper.TimeRange.DAY);
        mUserInfo = User.getInstance(mMainActivity);
        mXLabelNum = 24;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_history_today_layout, container,
                false);
        mTextViewTodayTotalDistance = (TextView) rootView.findViewById(R.id.today_total_distance);
        mTextViewTodayTotalHeat = (TextView) rootView.findViewById(R.id.today_total_heat);
        mTextViewTodayTotalSteps = (TextView) rootView.findViewById(R.id.today_total_steps);
        mTextViewTodayTotalTime = (TextView) rootView.findViewById(R.id.today_total_time);

        mChart = (BarChart) rootView.findViewById(R.id.todayChart);

        StatisticalDataHelper.StatisticalData todayStatisticalData =
                mStatisticalDataHelper.getStatisticalData();
        todayStatisticalData.calculate(mUserInfo.getWeightKg(), (int) mUserInfo.getStepWidthCm());
        initChartView(todayStatisticalData);
        initDataView(todayStatisticalData);

        return rootView;
    }

    private void initChartView(StatisticalDataHelper.StatisticalData todayStatisticalData) {
        mChart.setDrawGridBackground(false);
        mChart.setDescription("");
        mChart.setMaxVisibleValueCount(60);
        mChart.setPinchZoom(false);
        mChart.setDrawBarShadow(false);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setSpaceBetweenLabels(0);
        xAxis.setDrawAxisLine(true);
        // Draws one label and then skips five, so only 0:00, 6:00, 12:00 and 18:00 appear under
        // the bars.
        xAxis.setLabelsToSkip(5);
        xAxis.setDrawGridLines(false);

        mChart.getAxisLeft().setDrawGridLines(true);
        mChart.getAxisRight().setDrawGridLines(false);

        // The data has to be in place before the BarData casts below, since getData returns it
        // only after setChartData has run.
        setChartData(todayStatisticalData);

        mChart.animateXY(2000, 2000);
        mChart.getLegend().setEnabled(false);

        ((BarData)mChart.getData()).setHighlightEnabled(false);
        ((BarData)mChart.getData()).setDrawValues(false);

        mChart.getAxisRight().setDrawAxisLine(false);
    }

    /**
     * Heat uses two decimals in the default locale, so 45.678 shows as 45.68 before the calorie
     * unit; steps go through %d, which throws IllegalFormatConversionException unless getSteps is
     * integral.
     */
    private void initDataView(StatisticalDataHelper.StatisticalData statisticalData) {
        mTextViewTodayTotalTime.setText(Utils.transformTimeToString(statisticalData.getTimes()));
        mTextViewTodayTotalHeat.setText(String.format("%.2f", statisticalData.getHeat())
                + getString(R.string.calorie_unit));
        mTextViewTodayTotalDistance.setText(Utils.transformDistanceToString(mMainActivity,
                statisticalData.getDistance()));
        mTextViewTodayTotalSteps.setText(String.format("%d", statisticalData.getSteps())
                + getString(R.string.step_unit));
    }

    private void initTabView() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Pairs hour label i with list value i for i from 0 to 23, unboxing each Integer into the
     * float bar height; values past index 23 are ignored, and a list shorter than 24 makes get
     * throw IndexOutOfBoundsException.
     */
    private void setChartData(StatisticalDataHelper.StatisticalData statisticalData) {
        List<Integer> todayDataList = statisticalData.getYValueList();

        ArrayList<String> xVals = new ArrayList<>();
        for (int i = 0; i < mXLabelNum; i++) {
            xVals.add(mTimePeriod[i]);
        }

        ArrayList<BarEntry> yVals1 = new ArrayList<>();
        for (int i = 0; i < mXLabelNum; i++) {
            yVals1.add(new BarEntry(todayDataList.get(i), i));
        }

        BarDataSet set1 = new BarDataSet(yVals1, "DataSet");
        set1.setBarSpacePercent(35f);

        ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
        dataSets.add(set1);

        BarData data = new BarData(xVals, dataSets);
        data.setValueTextSize(10f);

        mChart.setData(data);
    }

    /**
     * Reads the value stored under "key_init_unit_info" through Preferences, passing true as the
     * default, and returns it as a boxed Boolean.
     */
    public Boolean selectUnit(){
        return (boolean) Preferences.getPreferences(mMainActivity,
                "key_init_unit_info", true);
    }
}
