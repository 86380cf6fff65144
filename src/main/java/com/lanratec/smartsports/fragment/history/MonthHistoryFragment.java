/*
 * Builds the current-month history screen: totals for time, heat, distance and steps, plus one bar
 * per day of this month. onCreate connects a SportsDataDao to a StatisticalDataHelper, prepares
 * day labels "1" to "31" and loads the user profile. onCreateView counts the days in the current
 * month, sets the MONTH range, runs calculate on the helper's data and passes it to the text views
 * and the chart. The day count kept in mXLabelNum trims both the labels and the bar values in
 * setChartData.
 */
package com.lanratec.smartsports.fragment.history;

import android.graphics.Typeface;
import android.os.Bundle;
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
import com.lanratec.smartsports.data.User;
import com.lanratec.smartsports.data.history.SportsDataDao;
import com.lanratec.smartsports.data.history.StatisticalDataHelper;
import com.lanratec.smartsports.fragment.FirstBaseFragment;
import com.lanratec.smartsports.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MonthHistoryFragment extends FirstBaseFragment {
    private SportsDataDao mSportsDataDao;

    private SwipeActivity mMainActivity;
    private StatisticalDataHelper mStatisticalDataHelper;
    private User mUserInfo;

    private BarChart mChart;
    private Typeface mTf;
    /**
     * Day labels indexed by day minus one, so index 0 holds "1" and index 30 holds "31".
     */
    protected String[] mMonthDays;

    private TextView mTextViewMonthTotalTime;
    private TextView mTextViewMonthTotalHeat;
    private TextView mTextViewMonthTotalDistance;
    private TextView mTextViewMonthTotalSteps;
    /**
     * Number of labels and bars to show; onCreateView assigns it before initChartView reads it
     * through setChartData.
     */
    private int mXLabelNum;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMainActivity = (SwipeActivity) getActivity();
        mSportsDataDao = new SportsDataDao(mMainActivity);
        mStatisticalDataHelper = new StatisticalDataHelper(mSportsDataDao);
        initMonthDays();

        mUserInfo = User.getInstance(mMainActivity);
    }

    /**
     * Always fills all 31 slots, so a month of any length can take a prefix of the array.
     */
    private void initMonthDays(){
        mMonthDays = new String[31];
        for(int i = 1; i <= mMonthDays.length; i++)
            mMonthDays[i-1] = Integer.toString(i);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history_month_layout, container, false);
        mChart = (BarChart) rootView.findViewById(R.id.monthChart);
        mTextViewMonthTotalDistance = (TextView) rootView.findViewById(R.id.month_total_distance);
        mTextViewMonthTotalHeat = (TextView) rootView.findViewById(R.id.month_total_heat);
        mTextViewMonthTotalSteps = (TextView) rootView.findViewById(R.id.month_total_steps);
        mTextViewMonthTotalTime = (TextView) rootView.findViewById(R.id.month_total_time);
        // Days in the current month (28 to 31), counted each time the view is built.
        mXLabelNum = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
        // MONTH is set before getStatisticalData so the statistics are requested for that range
        // each time the view is built.
        mStatisticalDataHelper.setTimeRange(StatisticalDataHelper.TimeRange.MONTH);
        StatisticalDataHelper.StatisticalData statisticalData = mStatisticalDataHelper.getStatisticalData();
        statisticalData.calculate(mUserInfo.getWeightKg(), (int) mUserInfo.getStepWidthCm());
        initDataView(statisticalData);
        initChartView(statisticalData);
        return rootView;
    }

    private void initChartView(StatisticalDataHelper.StatisticalData statisticalData) {
        mChart.setDescription("");
        mChart.setMaxVisibleValueCount(60);
        mChart.setPinchZoom(false);
        mChart.setDrawBarShadow(false);
        mChart.setDrawGridBackground(false);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Labels get no forced spacing, and one label is skipped after each drawn one, so the axis
        // shows 1, 3, 5 and so on.
        xAxis.setSpaceBetweenLabels(0);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);
        xAxis.setLabelsToSkip(1);

        mChart.getAxisLeft().setDrawAxisLine(true);
        mChart.getAxisRight().setDrawGridLines(true);
        mChart.getAxisRight().setDrawAxisLine(false);
        mChart.getAxisRight().setDrawGridLines(false);

        mChart.animateXY(2500, 2500);
        mChart.getLegend().setEnabled(false);
        // Must come before the two casts below, because getData returns the BarData only once
        // setChartData has stored it.
        setChartData(statisticalData);

        ((BarData) mChart.getData()).setHighlightEnabled(false);
        ((BarData) mChart.getData()).setDrawValues(false);
    }

    /**
     * Heat uses two decimals in the default locale and steps go through %d, each followed by its
     * unit string; %d throws IllegalFormatConversionException unless getSteps is integral.
     */
    private void initDataView(StatisticalDataHelper.StatisticalData statisticalData) {
        mTextViewMonthTotalTime.setText(Utils.transformTimeToString(statisticalData.getTimes()));
        mTextViewMonthTotalHeat.setText(String.format("%.2f", statisticalData.getHeat())
                + getString(R.string.calorie_unit));
        mTextViewMonthTotalDistance.setText(Utils.transformDistanceToString(mMainActivity,
                statisticalData.getDistance()));
        mTextViewMonthTotalSteps.setText(String.format("%d", statisticalData.getSteps())
                + getString(R.string.step_unit));
    }

    private void initTabView() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Builds labels and bars from the first mXLabelNum entries only: in a 30-day month, labels "1"
     * to "30" pair with y values 0 to 29 and later list entries are ignored. The y list must hold
     * at least mXLabelNum entries, or get throws IndexOutOfBoundsException.
     */
    private void setChartData(StatisticalDataHelper.StatisticalData statisticalData) {
        List<Integer> yValueList = statisticalData.getYValueList();

        ArrayList<String> xVals = new ArrayList<>();
        for (int i = 0; i < mXLabelNum; i++) {
            xVals.add(mMonthDays[i]);
        }

        ArrayList<BarEntry> yVals1 = new ArrayList<>();
        for (int i = 0; i < mXLabelNum; i++) {
            yVals1.add(new BarEntry(yValueList.get(i), i));
        }

        BarDataSet set1 = new BarDataSet(yVals1, "DataSet");
        set1.setBarSpacePercent(35f);

        ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
        dataSets.add(set1);

        BarData data = new BarData(xVals, dataSets);
        data.setValueTextSize(10f);

        mChart.setData(data);
    }
}
