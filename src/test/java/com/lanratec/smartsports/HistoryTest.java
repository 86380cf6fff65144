/*
 * Checks the History pages and the store behind them. Sessions are written straight into
 * SportsDataDao, then read back either through the running app's Today, Month and All charts and
 * totals, or through StatisticalDataHelper queried directly. The static helpers build local-time
 * instants and step sessions, so each test can place records exactly on hour and day edges. page()
 * drives the app from the connected Sport screen to the chosen History tab. Further tests cover
 * totals in feet and pounds, persistence across a restart, the DAO's range queries and the plain
 * SportsData figures.
 */
package com.lanratec.smartsports;

import android.content.Context;

import com.actions.ibluz.manager.BluzManager;
import com.actions.ibluz.manager.BluzManagerData;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.lanratec.smartsports.data.Preferences;
import com.lanratec.smartsports.data.SportsData;
import com.lanratec.smartsports.data.User;
import com.lanratec.smartsports.data.history.HistorySportsData;
import com.lanratec.smartsports.data.history.SportsDataDao;
import com.lanratec.smartsports.data.history.StatisticalDataHelper;
import com.lanratec.smartsports.fragment.SportsFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class HistoryTest extends AppTest {

    /**
     * Returns a local-time instant some calendar days before today at the given hour and minute,
     * with seconds and milliseconds zeroed so sessions sit exactly on the edges the bucket
     * assertions rely on; at(1, 23, 30) is yesterday at 23:30:00.000.
     */
    private static long at(int daysAgo, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Builds a history record with only begin, end and step count filled in; every other field
     * keeps its default.
     */
    private static HistorySportsData session(long begin, long end, int steps) {
        HistorySportsData data = new HistorySportsData();
        data.beginTime = begin;
        data.endTime = end;
        data.step = steps;
        return data;
    }

    private static SportsDataDao dao() {
        return new SportsDataDao(RuntimeEnvironment.getApplication());
    }

    /** Opens History from Sport and shows one of its pages. */
    private BarChart page(int tab, int chart) {
        connect();
        activity.replaceFragment("history", true);
        idle(500);
        tap(tab);
        return (BarChart) activity.findViewById(chart);
    }

    /**
     * Reads the y values of the chart's first data set, truncated to int, one per bar in x order.
     */
    private static List<Integer> bars(BarChart chart) {
        List<Integer> bars = new ArrayList<>();
        for (BarEntry entry : chart.getData().getDataSets().get(0).getYVals()) {
            bars.add((int) entry.getVal());
        }
        return bars;
    }


    @Test
    public void todayShowsHourlyBarsAndTotals() {
        // The 600-step hour from 10:30 to 11:30 straddles 11:00, so it is shared in proportion to
        // time: 30 minutes and 300 steps each go to the bars for hours 10 and 11.
        dao().add(session(at(0, 10, 30), at(0, 11, 30), 600));
        BarChart chart = page(R.id.tabToday, R.id.todayChart);
        // There is one x label per hour of the day, so index 10 reads 10:00.
        assertEquals(24, chart.getData().getXVals().size());
        assertEquals("10:00", chart.getData().getXVals().get(10));
        List<Integer> bars = bars(chart);
        assertEquals(300, (int) bars.get(10));
        assertEquals(300, (int) bars.get(11));
        assertEquals(600, bars.stream().mapToInt(Integer::intValue).sum());
        assertEquals("1:00:00", text(R.id.today_total_time));
        assertEquals("600 steps", text(R.id.today_total_steps));
        // With the default 70 cm step width, 600 steps make 42000 cm, shown as 0.42 km.
        assertEquals("0.42 km", text(R.id.today_total_distance));
        assertEquals("26.11 kcal", text(R.id.today_total_heat));
    }

    @Test
    public void monthShowsADailyBarPerDay() {
        // Day 1 of the current month at 08:00, so the 10-minute, 1000-step session below falls in
        // the first bar.
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(at(0, 8, 0));
        first.set(Calendar.DAY_OF_MONTH, 1);
        dao().addAll(Arrays.asList(session(first.getTimeInMillis(), first.getTimeInMillis() + 600000, 1000),
                session(at(0, 10, 30), at(0, 11, 30), 600)));
        BarChart chart = page(R.id.tabMonth, R.id.monthChart);
        // One bar per day of the current month, such as 30 for April or 29 for a leap-year
        // February.
        assertEquals(first.getActualMaximum(Calendar.DAY_OF_MONTH), bars(chart).size());
        assertEquals("1", chart.getData().getXVals().get(0));
        // The check is at-least rather than equal because on day 1 of a month today's 600-step
        // session lands in the same bar.
        assertTrue(bars(chart).get(0) >= 1000);
        assertEquals(1600, bars(chart).stream().mapToInt(Integer::intValue).sum());
        assertEquals("1600 steps", text(R.id.month_total_steps));
        // Ten minutes plus one hour of sessions give 1:10:00.
        assertEquals("1:10:00", text(R.id.month_total_time));
    }

    @Test
    public void allShowsMonthsOrQuarters() {
        dao().add(session(at(0, 10, 30), at(0, 11, 30), 600));
        BarChart chart = page(R.id.tabAll, R.id.allChart);
        // With records only in the last year, the page shows 12 monthly bars; the first is
        // labelled with the current month followed by 月 and holds today's 600 steps.
        assertEquals(12, bars(chart).size());
        assertEquals((Calendar.getInstance().get(Calendar.MONTH) + 1) + "月", chart.getData().getXVals().get(0));
        assertEquals(600, (int) bars(chart).get(0));

        // A record 800 days back widens the span, so the bars are labelled by year, running from
        // that record's year to the current one; the total becomes 600 + 400 = 1000.
        dao().add(session(at(800, 9, 0), at(800, 10, 0), 400));
        // The test relies on leaving and reselecting the All tab to rebuild the chart, so the
        // chart view is looked up again.
        tap(R.id.tabToday);
        tap(R.id.tabAll);
        chart = (BarChart) activity.findViewById(R.id.allChart);
        List<String> labels = chart.getData().getXVals();
        Calendar old = Calendar.getInstance();
        old.setTimeInMillis(at(800, 9, 0));
        assertEquals(String.valueOf(old.get(Calendar.YEAR)), labels.get(0));
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), labels.get(labels.size() - 1));
        assertEquals(1000, bars(chart).stream().mapToInt(Integer::intValue).sum());
        assertEquals("1000 steps", text(R.id.all_total_steps));
    }

    @Test
    public void allMonthsAreCalendarMonths() {
        int year = Calendar.getInstance().get(Calendar.YEAR) - 1;
        // Sessions last year on June 15, July 1, July 31 and September 30 show that bars follow
        // calendar months from the first record's month: both July days add up to 200 + 400 = 600,
        // and August and October stay 0.
        int[][] sessions = {{Calendar.JUNE, 15, 100}, {Calendar.JULY, 1, 200}, {Calendar.JULY, 31, 400},
                {Calendar.SEPTEMBER, 30, 800}};
        for (int[] day : sessions) {
            // Each row is {month, day, steps}, and each session runs for one hour from 09:00.
            long begin = new GregorianCalendar(year, day[0], day[1], 9, 0).getTimeInMillis();
            dao().add(session(begin, begin + 3600000, day[2]));
        }
        BarChart chart = page(R.id.tabAll, R.id.allChart);
        assertEquals("6月", chart.getData().getXVals().get(0));
        assertEquals(Arrays.asList(100, 600, 0, 800, 0), bars(chart).subList(0, 5));
    }

    @Test
    public void ftLbFiguresAreWorkedOutInCmAndKg() throws Exception {
        // the defaults 2.3 ft and 132 lb: 70 whole cm a step (70.104) and 59.4 kg
        Preferences.setPreferences(RuntimeEnvironment.getApplication(), "key_init_unit_set", false);
        // With key_init_unit_set cleared above, the Sport and History figures are expected in
        // miles and mph.
        connect();
        SportsData data = activity.getSportsData();
        long now = System.currentTimeMillis();
        data.setBeginTime(now - 3600000);
        data.setEndTime(now - 1800000);
        // Reaches BluzManager's private sports listener by reflection and calls it as the earphone
        // would, reporting 8501 steps.
        Field listener = BluzManager.class.getDeclaredField("mSportsListener");
        listener.setAccessible(true);
        ((BluzManagerData.OnSportsStatusArrivedListener) listener.get(activity.getBluzManager()))
                .onSportsStatusArrived(true, 8501, 0, 0);
        // updateDateShow is private; invoking it on the fragment tagged sport makes that screen
        // show figures from the new step count before the assertions.
        Method update = SportsFragment.class.getDeclaredMethod("updateDateShow");
        update.setAccessible(true);
        update.invoke(activity.getSupportFragmentManager().findFragmentByTag("sport"));
        // 8501 steps at 70 cm are 595070 cm, about 5.95 km, which is 3.70 mi at 1.609344 km per
        // mile.
        assertEquals("3.70 mi", text(R.id.textview_distance));
        assertEquals("3.70 mph", text(R.id.textview_speed));
        assertEquals("366.20 kcal", text(R.id.textview_heat_comsume));

        // The same 8501 steps stored as today's session must give the same totals on History
        // Today, which the leftward swipe opens.
        dao().add(session(at(0, 10, 30), at(0, 11, 30), 8501));
        swipe(300, 40);
        assertEquals("3.70 mi", text(R.id.today_total_distance));
        assertEquals("366.20 kcal", text(R.id.today_total_heat));
    }

    @Test
    public void sessionsAreKeptAcrossARestart() throws Exception {
        connect();
        dao().add(session(at(0, 10, 30), at(0, 11, 30), 600));
        restart();
        assertEquals(600, (int) dao().queryForAll().get(0).step);
    }

    @Test
    public void bucketsSplitAtTheirEdgesAndSkipWhatLiesOutside() {
        SportsDataDao dao = dao();
        // A 500-step hour ends exactly at 11:00, and a 700-step session runs from yesterday 23:30
        // to today 00:30.
        dao.addAll(Arrays.asList(session(at(0, 10, 0), at(0, 11, 0), 500),
                session(at(1, 23, 30), at(0, 0, 30), 700)));
        StatisticalDataHelper helper = new StatisticalDataHelper(dao);
        helper.setTimeRange(StatisticalDataHelper.TimeRange.DAY);
        StatisticalDataHelper.StatisticalData day = helper.getStatisticalData();
        // Ending at 11:00 leaves bar 11 empty. The session begun yesterday is left out rather than
        // split, so bar 0 is 0 and the day total is 500.
        assertEquals(500, (int) day.getYValueList().get(10));
        assertEquals(0, (int) day.getYValueList().get(11));
        assertEquals(0, (int) day.getYValueList().get(0));
        assertEquals(500, day.getSteps());

        helper.setTimeRange(StatisticalDataHelper.TimeRange.MONTH);
        assertEquals(new GregorianCalendar().getActualMaximum(Calendar.DAY_OF_MONTH),
                helper.getStatisticalData().getXLabels().size());
    }

    @Test
    public void quartersFollowTheRecordsYears() {
        SportsDataDao dao = dao();
        // May 2020 and February 2021 fall in different years, so bars are quarters labelled by
        // year: Q2, Q3 and Q4 of 2020, then Q1 of 2021, with the empty quarters at 0.
        Calendar may = new GregorianCalendar(2020, Calendar.MAY, 10, 9, 0);
        Calendar february = new GregorianCalendar(2021, Calendar.FEBRUARY, 10, 9, 0);
        dao.addAll(Arrays.asList(session(may.getTimeInMillis(), may.getTimeInMillis() + 3600000, 100),
                session(february.getTimeInMillis(), february.getTimeInMillis() + 3600000, 200)));
        StatisticalDataHelper helper = new StatisticalDataHelper(dao);
        helper.setTimeRange(StatisticalDataHelper.TimeRange.MOREYEAR);
        StatisticalDataHelper.StatisticalData all = helper.getStatisticalData();
        assertEquals(Arrays.asList("2020", "2020", "2020", "2021"), all.getXLabels());
        assertEquals(Arrays.asList(100, 0, 0, 200), all.getYValueList());
        assertEquals(300, all.getSteps());
    }

    @Test
    public void rangeQueriesLeaveOutSessionsCrossingAnEdge() {
        SportsDataDao dao = dao();
        dao.addAll(Arrays.asList(session(1000, 2000, 1), session(1500, 3000, 2), session(2500, 2600, 3)));
        // Only sessions lying wholly inside the range count: 1000–2000 matches, while 1500–3000
        // crosses the 2000 edge.
        assertEquals(1, dao.queryForTimeRange(1000, 2000).size());
        assertEquals(1, (int) dao.queryForFirst().step);
        // The last record is the one beginning at 2500, not the one ending last at 3000.
        assertEquals(3, (int) dao.queryForLast().step);
        // Deleting 1000–2600 removes the 1-step and 3-step sessions but keeps 1500–3000, which
        // crosses 2600.
        dao.deleteForTimeRange(1000, 2600);
        assertEquals(1, dao.queryForAll().size());
        assertEquals(2, (int) dao.queryForAll().get(0).step);
        dao.deleteForAll();
        assertNull(dao.queryForFirst());
    }

    @Test
    public void sportsDataDistanceSpeedAndCalories() {
        Context context = RuntimeEnvironment.getApplication();
        SportsData data = new SportsData(User.getInstance(context));
        data.setBeginTime(0);
        data.setEndTime(600000);
        data.setStep(1000);
        // Distance in cm is steps times step width, 1000 × 70 = 70000; that is 0.7 km in 10
        // minutes, or 4.2 km/h.
        assertEquals(70000, data.getDistance(), 0);
        assertEquals(4.2, data.getSpeed(), 0.0001);
        assertEquals(43.512, data.getHeat(), 0.0001);
        // Begin and end are now both 0; distance still doubles with the steps, and speed is
        // expected to stay 4.2.
        data.setEndTime(0);
        data.setStep(2000);
        assertEquals(140000, data.getDistance(), 0);
        assertEquals(4.2, data.getSpeed(), 0.0001);
    }
}
