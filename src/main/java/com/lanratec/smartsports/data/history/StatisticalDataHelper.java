/*
 * Turns stored step records from SportsDataDao into chart data for a chosen time range: step and
 * active-time totals, steps per chart bucket, and x-axis labels. setTimeRange sets the bucket
 * count (labelNum) and bucket width (units), and getStatisticalData then uses both. For DAY, MONTH
 * and YEAR it builds a begin/end window, queries records in it, sums totals, and spreads each
 * record's steps over the buckets by time overlap. MOREYEAR takes all records and, when the first
 * and last fall in different years, snaps the span to quarter boundaries and sets labelNum to the
 * quarter count. labelNum and units are instance fields that keep their values between calls.
 */
package com.lanratec.smartsports.data.history;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class StatisticalDataHelper {
    private static final String TAG = StatisticalDataHelper.class.getSimpleName();

    private SportsDataDao sportsDataDao;

    /**
     * DAY is the default, which matches the initial labelNum of 24 and units of one hour.
     */
    private TimeRange timeRange = TimeRange.DAY;

    /**
     * Holds "1" to "31"; MONTH uses the first labelNum entries.
     */
    private List<String> mDayOfMonthLabels = new ArrayList<>();

    private List<String> mDayTimeLabels = new ArrayList<>();

    private List<String> mMonthLabels = new ArrayList<>();

    /**
     * Days in each month of the current year, indexed by Calendar.MONTH (0 is January), so index 1
     * holds 28 or 29.
     */
    private int[] monthdays = new int[12];

    private static final String[] time = {
            "0:00", "1:00", "2:00", "3:00", "4:00", "5:00",
            "6:00", "7:00", "8:00", "9:00", "10:00", "11:00",
            "12:00", "13:00","14:00", "15:00", "16:00", "17:00",
            "18:00", "19:00", "20:00", "21:00","22:00", "23:00"
    };


    private static final String[] months = {
            "1月", "2月", "3月", "4月", "5月", "6月",
            "7月", "8月", "9月", "10月", "11月", "12月"
    };


    /**
     * Width of one chart bucket in milliseconds: one hour for DAY, one day for MONTH, and
     * recomputed on every fillYValueList call for YEAR and MOREYEAR.
     */
    private long units = 1000*60*60;

    /**
     * Number of chart buckets, which is also the size of yValueList.
     */
    private int labelNum = 24;

    private static final int MONTHS_OF_QUARTER =  3;

    /**
     * Result holder whose fields the enclosing helper writes directly; only times has a setter.
     */
    public class StatisticalData {
        //Y轴数值
        private List<Integer> yValueList = new ArrayList<>();
        //X轴标签
        private List<String> xLabels = new ArrayList<>();
        //总步数
        private int steps = 0;
        //总计毫秒数
        private long times = 0;
        //总距离，单位：厘米
        private long distance = 0;
        //热量
        private double heat = 0;

        public List<Integer> getYValueList() {
            return yValueList;
        }

        public int getSteps() {
            return steps;
        }

        public long getTimes() {
            return times;
        }

        public void setTimes(long times) {
            this.times = times;
        }

        public long getDistance() {
            return distance;
        }

        public double getHeat() {
            return heat;
        }

        public List<String> getXLabels() {
            return xLabels;
        }

        /**
         * distance is steps times strideWidth in centimetres; dividing by 100000 gives kilometres.
         * For example, 10000 steps at 70 gives 700000 cm, or 7 km, and weight 60 gives heat 60 * 7
         * * 1.036 = 435.12. heat stays 0 when times or distance is 0.
         */
        public void calculate(double weight, int strideWidth){
            distance = steps * strideWidth;
            if(times != 0 && distance != 0){heat = weight * (distance / (100D * 1000)) * 1.036;}
        }
    }

    //24小时，30天 （28,29,31), 12个月
    public enum TimeRange {
        DAY,
        MONTH,
        YEAR,
        MOREYEAR,
    }

    /**
     * Fills monthdays for the current year, then builds the label lists once.
     */
    public StatisticalDataHelper(SportsDataDao sportsDataDao) {
        this.sportsDataDao = sportsDataDao;
        GregorianCalendar calendar = new GregorianCalendar();
        // Day 1, so that setting a short month on the 29th to 31st does not roll into the next.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        for(int i=0; i<monthdays.length; i++){
            calendar.set(Calendar.MONTH, i);
            // getActualMaximum follows the current year, so February gets 29 in a leap year.
            monthdays[i] = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            }
        initLabels();
    }

    private void initLabels(){
        for(int i=1; i <= 31; i++){
            mDayOfMonthLabels.add(Integer.toString(i));
        }
        mDayTimeLabels.addAll(Arrays.asList(time));
        mMonthLabels.addAll(Arrays.asList(months));
    }

    /**
     * DAY gives 24 hourly buckets. MONTH gives one bucket per day of the current month, for
     * example 30 in April. YEAR sets only labelNum to 12 and leaves units to fillYValueList.
     * MOREYEAR changes neither field.
     */
    public void setTimeRange(TimeRange range) {
        timeRange = range;
        if (timeRange.equals(TimeRange.DAY)) {
            labelNum = 24;
            units = 1000 * 60 * 60;
        } else if (timeRange.equals(TimeRange.MONTH)) {
            GregorianCalendar calendar = new GregorianCalendar();
            labelNum = monthdays[calendar.get(Calendar.MONTH)];
            units = 1000 * 60 * 60 * 24;
        }else if(timeRange.equals(TimeRange.YEAR)){
            labelNum = 12;
        }
    }

    /**
     * The order matters: statistics sums totals, getChartData sizes yValueList from labelNum, and
     * setXLabels adds labels to match. Each call returns a new StatisticalData.
     */
    public StatisticalData getStatisticalData() {
        StatisticalData statisticalData;

        if (timeRange.equals(TimeRange.MOREYEAR)) {
            statisticalData = getMoreThanYearStatisticalData();
        } else {
            statisticalData = new StatisticalData();
            GetDataRequest request = getDataBaseRequest();
            List<HistorySportsData> dataList = sportsDataDao.queryForTimeRange(request.beginTime, request.endTime);
            statistics(dataList, statisticalData);
            getChartData(dataList, request.beginTime, request.endTime, statisticalData);
            setXLabels(statisticalData, request);
        }
        return statisticalData;
    }

    private void setXLabels(StatisticalData statisticalData, GetDataRequest request) {
        switch (timeRange) {
            case DAY:
                statisticalData.xLabels.addAll(mDayTimeLabels);
                break;
            case MONTH:
                for (int i = 0; i < labelNum; i++) {
                    statisticalData.xLabels.add(mDayOfMonthLabels.get(i));
                }
                break;
            case YEAR:
                // Setting the day to 1 keeps each month addition from skipping over a short month.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(request.beginTime);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                for(int i=0; i < labelNum; i++){
                    // The labels start at the month of beginTime; a window starting in March gives
                    // "3月" through "2月".
                    statisticalData.xLabels.add(months[calendar.get(Calendar.MONTH)]);
                    calendar.add(Calendar.MONTH, 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The YEAR case falls through MONTH and DAY. YEAR therefore starts at midnight on the 1st of
     * the earliest record's month, or of the current month if the DAO returns null. MONTH starts
     * at midnight on the 1st of the current month, and DAY starts at today's midnight. The end is
     * the start plus one day, month or year. getStatisticalData never calls this for MOREYEAR.
     */
    private GetDataRequest getDataBaseRequest() {
        GetDataRequest request = new GetDataRequest();
        GregorianCalendar calendar = new GregorianCalendar();
        switch (timeRange) {
            case YEAR:
                HistorySportsData historySportsData = sportsDataDao.queryForFirst();
                if(historySportsData != null){
                    calendar.setTimeInMillis(historySportsData.beginTime);
                }
            case MONTH:
                calendar.set(Calendar.DAY_OF_MONTH, 1);
            case DAY:
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                break;
            default:
                break;
        }
        request.beginTime = calendar.getTimeInMillis();
        switch (timeRange) {
            case DAY:
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                break;
            case MONTH:
                calendar.add(Calendar.MONTH, 1);
                break;
            case YEAR:
            case MOREYEAR:
                calendar.add(Calendar.YEAR, 1);
        }
        request.endTime = calendar.getTimeInMillis();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒",
                Locale.getDefault());
        Log.d(TAG, "request:beginTime:" + simpleDateFormat.format(request.beginTime) + "  endTime:" +
        simpleDateFormat.format(request.endTime));
        return request;
    }

    private void getChartData(List<HistorySportsData> list, long begin, long end, StatisticalData statisticalData) {
        Log.d(TAG,"data list:" + list.size());
        Log.d(TAG,"begin:" + begin + "  end:" + end);

        // Starts with labelNum zeros, so every bucket exists before records are added.
        Integer[] tmp = new Integer[labelNum];
        Log.d(TAG, "labelNum:" + labelNum);
        Arrays.fill(tmp, 0);
        List<Integer> valueList = new ArrayList<>(Arrays.asList(tmp));

        statisticalData.yValueList = valueList;
        for (HistorySportsData sportsData : list) {
            fillYValueList(sportsData, statisticalData, begin, end, 0, labelNum);
        }
        Log.d(TAG, "result yvalus:" + Arrays.toString(statisticalData.yValueList.toArray()));
    }

    /**
     * Recursively splits the window [begin, end) into its first bucket of width units and the
     * rest. Each call clips a copy of the record to its window and trims steps in proportion to
     * the time cut off. At a single bucket, the clipped steps are added to that index. Example for
     * DAY: 600 steps from 9:30 to 10:30 put 300 in bucket 9 (600 - 600*30/60) and 300 in bucket
     * 10. The recursion goes one level deeper per bucket.
     */
    private void fillYValueList(HistorySportsData sportsData, StatisticalData statisticalData,
                                long begin, long end, int beginIndex, int endIndex){
        // A record outside this window adds nothing; this also ends the recursion over later
        // buckets.
        if(sportsData.endTime <= begin || sportsData.beginTime >= end){
            return;
        }
        // A YEAR bucket runs from begin to one calendar month later. A MOREYEAR bucket runs from
        // begin to three calendar months later.
        if(timeRange.equals(TimeRange.YEAR) || timeRange.equals(TimeRange.MOREYEAR)){
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(begin);
            calendar.add(Calendar.MONTH, timeRange.equals(TimeRange.YEAR) ? 1 : MONTHS_OF_QUARTER);
            // The width is measured from this call's own begin, so YEAR buckets follow each
            // month's real length.
            units = calendar.getTimeInMillis() - begin;
        }
        // Clipping works on a clone; the recursive calls below pass the unclipped sportsData so
        // each sub-window clips it afresh.
        HistorySportsData newData = (HistorySportsData) sportsData.clone();

        if(newData.beginTime < begin){
            // Removes the share of steps that falls before begin, using long arithmetic and
            // truncating to int.
            newData.step = (int)(newData.step - newData.step * (begin - newData.beginTime) /
                    (newData.endTime - newData.beginTime));
            newData.beginTime = begin;
        }
        if(newData.endTime > end){
            newData.step = (int)(newData.step - newData.step * (newData.endTime - end) /
                    (newData.endTime - newData.beginTime));
            newData.endTime = end;
        }

        if(endIndex - beginIndex == 1){
            int tmp = statisticalData.yValueList.get(beginIndex) + newData.step;
            statisticalData.yValueList.set(beginIndex, tmp);
        }else {
            fillYValueList(sportsData, statisticalData, begin,begin+ units, beginIndex, beginIndex + 1);
            fillYValueList(sportsData, statisticalData, begin + units, end, beginIndex + 1,endIndex);
        }
    }

    /**
     * Sums whole records without clipping, so a record that reaches past the window counts in full
     * here but only in part in the chart.
     */
    private void statistics(List<HistorySportsData> datas, StatisticalData statisticalData){
        for (HistorySportsData historySportsData : datas) {
            statisticalData.steps += historySportsData.step;
            statisticalData.times += (historySportsData.endTime - historySportsData.beginTime);
        }
    }

    /**
     * No setXLabels call here, because countQuarters adds the labels. If divideTimeInterval sets
     * nothing, timeStore keeps 0 for both ends, every record fails the overlap test, and every
     * bucket stays 0.
     */
    private StatisticalData getMoreThanYearStatisticalData() {
        StatisticalData statisticalData = new StatisticalData();
        TimeStore timeStore = new TimeStore();
        List<HistorySportsData> allDatas = sportsDataDao.queryForAll();
        statistics(allDatas, statisticalData);
        divideTimeInterval(allDatas, statisticalData, timeStore);
        getChartData(allDatas, timeStore.beginTime, timeStore.endTime, statisticalData);
        return statisticalData;
    }

    /**
     * Holds the quarter-aligned window that countQuarters computes.
     */
    public class TimeStore{
       public long beginTime;
       public long endTime;
    }

    // if year(begin) != year(end), split the range by quarter
    private void divideTimeInterval(List<HistorySportsData> allDatas, StatisticalData statisticalData,
                                                      TimeStore timeStore) {
        if(allDatas.size() < 2){
            return;
        }
        // The span runs from the first list element's begin to the last element's end.
        long realBeginTime = allDatas.get(0).beginTime;
        long realEndTime = allDatas.get(allDatas.size()-1).endTime;
        Calendar realBeginCalendar = Calendar.getInstance();
        realBeginCalendar.setTimeInMillis(realBeginTime);
        Calendar realEndCalendar = Calendar.getInstance();
        realEndCalendar.setTimeInMillis(realEndTime);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒");
        Log.d(TAG, "begin:" + simpleDateFormat.format(realBeginCalendar.getTimeInMillis()) + "   end:"
                + simpleDateFormat.format(realEndCalendar.getTimeInMillis()));

        // A span within one calendar year leaves labelNum and timeStore unchanged.
        if (realBeginCalendar.get(Calendar.YEAR) != realEndCalendar.get(Calendar.YEAR)) {
            labelNum = countQuarters(realBeginCalendar, realEndCalendar, statisticalData, timeStore);
        }
    }

    /**
     * Snaps begin down to its quarter start and end up to the next quarter start, stores that
     * window, then steps month by month. Each quarter start adds a year label and counts one
     * quarter. Example: May to the following February snaps to April through the next April,
     * giving 4 quarters.
     */
    private int countQuarters(Calendar realBeginCalendar, Calendar realEndCalendar,
                                         StatisticalData statisticalData, TimeStore timeStore){
        int quarters = 0;
        setTimeToQuarterBeginOrEnd(realBeginCalendar, true);
        setTimeToQuarterBeginOrEnd(realEndCalendar, false);
        timeStore.beginTime = realBeginCalendar.getTimeInMillis();
        timeStore.endTime = realEndCalendar.getTimeInMillis();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒");
        Log.d(TAG, "countQuarters begin:" + simpleDateFormat.format(realBeginCalendar.getTimeInMillis()) + "   end:"
                + simpleDateFormat.format(realEndCalendar.getTimeInMillis()));
        // Both calendars are quarter-aligned with matching settings, so the monthly steps land
        // exactly on the end.
        while(!realBeginCalendar.equals(realEndCalendar)){
            if(isQuarterStart(realBeginCalendar.get(Calendar.MONTH))){
                statisticalData.xLabels.add(String.format("%d", realBeginCalendar.get(Calendar.YEAR)));
                quarters++;
            }
            realBeginCalendar.add(Calendar.MONTH, 1);
        }
        return quarters;
    }

    /**
     * True for months 0, 3, 6 and 9 (January, April, July, October).
     */
    private boolean isQuarterStart(int month){
        return (month % MONTHS_OF_QUARTER == 0);
    }

    /**
     * Example: month 4 (May) becomes 3 (April) for a begin, or 6 (July) for an end. An end in the
     * last quarter gives month 12, which the lenient Calendar rolls into January of the next year.
     */
    private void setTimeToQuarterBeginOrEnd(Calendar calendar, boolean begin){
        int month = calendar.get(Calendar.MONTH);
        month = month/MONTHS_OF_QUARTER * MONTHS_OF_QUARTER;
        if(!begin){
            month += MONTHS_OF_QUARTER;
        }
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

}
