/*
 * Builds the all-time history screen: totals for time, heat, distance and steps, plus a bar chart
 * over the stored sports records. onCreate connects a SportsDataDao to a StatisticalDataHelper and
 * loads the user profile. onCreateView picks a YEAR or MOREYEAR range from the first and last
 * stored records, asks the helper for the aggregated data and runs calculate with the user's
 * weight and step width. It then passes that one object to both the text views and the chart, and
 * the fragment lifecycle runs onCreate first so the helper and profile exist by then.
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
import com.lanratec.smartsports.data.User;
import com.lanratec.smartsports.data.history.HistorySportsData;
import com.lanratec.smartsports.data.history.SportsDataDao;
import com.lanratec.smartsports.data.history.StatisticalDataHelper;
import com.lanratec.smartsports.fragment.FirstBaseFragment;
import com.lanratec.smartsports.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AllHistoryFragment extends FirstBaseFragment {
    private final static String TAG = AllHistoryFragment.class.getSimpleName();
    private SportsDataDao mSportsDataDao;

    private SwipeActivity mMainActivity;
    private StatisticalDataHelper mStatisticalDataHelper;
    private User mUserInfo;

    private BarChart mChart;
    private Typeface mTf;

    private TextView mTextViewAllTotalTime;
    private TextView mTextViewAllTotalHeat;
    private TextView mTextViewAllTotalDistance;
    private TextView mTextViewAllTotalSteps;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // The host activity must be a SwipeActivity, or this cast throws ClassCastException; it is
        // also the Context used for the DAO, the profile and distance formatting.
        mMainActivity = (SwipeActivity) getActivity();
        mSportsDataDao = new SportsDataDao(mMainActivity);
        // The helper reads through the same DAO that getAllDataTimeRange queries, so the chosen
        // range and the statistics come from one data source.
        mStatisticalDataHelper = new StatisticalDataHelper(mSportsDataDao);

        mUserInfo = User.getInstance(mMainActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_history_all_layout, container, false);
        mTextViewAllTotalDistance = (TextView) rootView.findViewById(R.id.all_total_distance);
        mTextViewAllTotalHeat = (TextView) rootView.findViewById(R.id.all_total_heat);
        mTextViewAllTotalSteps = (TextView) rootView.findViewById(R.id.all_total_steps);
        mTextViewAllTotalTime = (TextView) rootView.findViewById(R.id.all_total_time);

        mChart = (BarChart) rootView.findViewById(R.id.allChart);
        // The range is chosen from the stored records and set on the helper before
        // getStatisticalData is called, so the statistics are requested for that range.
        mStatisticalDataHelper.setTimeRange(getAllDataTimeRange());
        StatisticalDataHelper.StatisticalData allStatisticalData
                = mStatisticalDataHelper.getStatisticalData();
        // calculate() has to run before the getters used by initDataView and initChartView.
        // The step width in cm is cast to int, so its fraction is dropped, e.g. 65.8 becomes 65.
        allStatisticalData.calculate(mUserInfo.getWeightKg(), (int) mUserInfo.getStepWidthCm());
        initDataView(allStatisticalData);
        initChartView(allStatisticalData);

        return rootView;
    }

    /**
     * Configures the chart's look, then loads data; the two casts at the end read getData, which
     * holds the BarData only after setData has stored it, so setData must stay ahead of them.
     */
    private void initChartView(StatisticalDataHelper.StatisticalData statisticalData) {
        mChart.setDescription("");
        mChart.setMaxVisibleValueCount(60);
        mChart.setPinchZoom(false);
        mChart.setDrawBarShadow(false);
        mChart.setDrawGridBackground(false);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setSpaceBetweenLabels(5);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);

        mChart.getAxisLeft().setDrawAxisLine(true);
        mChart.getAxisLeft().setDrawGridLines(true);
        mChart.getAxisRight().setDrawAxisLine(false);
        mChart.getAxisRight().setDrawGridLines(false);

        mChart.animateXY(2500, 2500);
        mChart.getLegend().setEnabled(false);
        setData(statisticalData);

        ((BarData) mChart.getData()).setHighlightEnabled(false);
        ((BarData) mChart.getData()).setDrawValues(false);
    }

    /**
     * Fills the four totals from the already-calculated data; heat uses two decimals in the
     * default locale, so 123.456 shows as 123.46 before the calorie unit, and steps go through %d,
     * which throws IllegalFormatConversionException unless getSteps is integral.
     */
    private void initDataView(StatisticalDataHelper.StatisticalData statisticalData) {
        mTextViewAllTotalTime.setText(Utils.transformTimeToString(statisticalData.getTimes()));
        mTextViewAllTotalHeat.setText(String.format("%.2f", statisticalData.getHeat())
                + getString(R.string.calorie_unit));
        mTextViewAllTotalDistance.setText(Utils.transformDistanceToString(mMainActivity,
                statisticalData.getDistance()));
        mTextViewAllTotalSteps.setText(String.format("%d", statisticalData.getSteps())
                + getString(R.string.step_unit));
    }

    private void initTabView() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Pairs label i with y value i, so each label becomes bar i with height
     * getYValueList().get(i); the y list must hold at least as many entries as the labels or get
     * throws IndexOutOfBoundsException, and an empty label list gives an empty chart.
     */
    private void setData(StatisticalDataHelper.StatisticalData statisticalData) {
        List<String> xVals = statisticalData.getXLabels();
        ArrayList<BarEntry> yVals1 = new ArrayList<>();

        for (int i = 0; i < xVals.size(); i++) {
            yVals1.add(new BarEntry(statisticalData.getYValueList().get(i), i));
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
     * Returns YEAR when the records span at most 365 days and MOREYEAR beyond that; the span runs
     * from the first day of the first record's month to the last record's end time, and a null
     * first record also yields YEAR.
     */
    private StatisticalDataHelper.TimeRange getAllDataTimeRange() {
        HistorySportsData firstData = mSportsDataDao.queryForFirst();
        HistorySportsData lastData = mSportsDataDao.queryForLast();
        if (firstData == null) {
            //默认为一年
            return StatisticalDataHelper.TimeRange.YEAR;
        }
        Calendar calendarBegin = Calendar.getInstance();
        calendarBegin.setTimeInMillis(firstData.beginTime);
        // Snapping the start back to day 1 widens the span, so a first record on the 20th of a
        // month counts from the 1st.
        calendarBegin.set(Calendar.DAY_OF_MONTH, 1);

        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.setTimeInMillis(lastData.endTime);

        // One day in milliseconds is 86,400,000, which still fits in int before it is widened to
        // long.
        long TIME_DAY = 1000 * 60 * 60 * 24;
        // Integer division drops partial days: 365 days and 23 hours gives 365 and stays YEAR,
        // while 366 full days gives MOREYEAR.
        if ((calendarEnd.getTimeInMillis() - calendarBegin.getTimeInMillis()) / TIME_DAY <= 365) {
            Log.d(TAG, "TimeRange.YEAR");
            return StatisticalDataHelper.TimeRange.YEAR;
        } else {
            Log.d(TAG, "TimeRange.MOREYEAR");
            return StatisticalDataHelper.TimeRange.MOREYEAR;
        }
    }
}
