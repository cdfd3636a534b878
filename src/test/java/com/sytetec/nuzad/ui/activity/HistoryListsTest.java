/*
 * Drives the baby and pregnancy record pager screens under Robolectric against a fresh in-process
 * backend. It checks that history lists show records newest first, load further pages on a pull-up
 * without repeats, delete by swipe or long press, and offer a retry through the loading bar after
 * a failed request. Each test first stores records through the app's own HttpPostRequest layer,
 * then builds the screen and polls list row counts with TestSupport.waitFor. The touch helpers
 * advance the main looper's clock so that posted layout, scroll and gesture work runs. The helpers
 * share no state beyond the logged-in app and the server's store.
 */
package com.sytetec.nuzad.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshSwipeMenuListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.TestSupport;
import com.sytetec.nuzad.http.HttpPostRequest;

import org.apache.http.Header;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import server.BackendServer;

/** The baby and pregnancy history pages, their paging, deleting and the loading bar's retry. */
@RunWith(RobolectricTestRunner.class)
public class HistoryListsTest {

    private MobileApplication mApp;
    /**
     * Id of the logged-in account's baby. Growth, faeces, jaundice, feeding and temperature
     * records are posted under it, and the store's records are read back by it.
     */
    private String mBaby;

    @Before
    public void setUp() {
        // Each test gets a fresh server and logs in again as role 0. The baby id is read only
        // after the login, from the app's baby info.
        TestSupport.freshServer();
        TestSupport.loginAs(0, "13800000090", "secret9");
        mApp = (MobileApplication) RuntimeEnvironment.getApplication();
        mBaby = mApp.getBabyInfo().BabyInfoId;
    }

    /** Stores a record through the app's own http layer, as the entry screens do. */
    private static void post(String method, String args) {
        // A one-element array lets the anonymous handler set a flag that the enclosing method
        // polls, because a plain local boolean can't be assigned from inside it. Success and
        // failure both set the flag, so the wait ends either way and a failed store goes
        // unreported here.
        final boolean[] done = {false};
        HttpPostRequest.post(RuntimeEnvironment.getApplication(), method, args, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, byte[] body) {
                done[0] = true;
            }

            @Override
            public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
                done[0] = true;
            }
        });
        // Blocks until the request has finished, so the records exist before any screen is built.
        TestSupport.waitFor(() -> done[0]);
    }

    private static void idle() {
        // Advances the main looper's clock by 300 ms and runs every task that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** A finger moved across the view from one point to another. */
    private static void drag(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Ten MOVE events split the path evenly, 10 ms apart. A drag from x 290 to x 10 moves 28
        // px per step, and the UP lands at 120 ms, 20 ms after the last move.
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        // Lets the work posted by the release run before the caller looks at the result.
        idle();
    }

    /** Scrolls the list to its end, then pulls up from the bottom of the view. */
    private static void pullUp(ListView list, View pulled) {
        // Scrolls by 300 px at most 80 times and stops as soon as the list can't scroll further
        // down, idling 20 ms between steps. The drag then starts 5 px above the pulled view's
        // bottom and moves 395 px upward.
        for (int i = 0; i < 80 && list.canScrollList(1); i++) {
            list.scrollListBy(300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        drag(pulled, 100, pulled.getHeight() - 5, 100, pulled.getHeight() - 400);
    }

    private static int rows(ListView list) {
        // Counts data rows only, leaving out header and footer views. A null adapter counts as 0,
        // so polls made before the first load don't throw.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Swipes the first row left and taps the delete item the swipe shows. */
    private static void swipeDeleteFirstRow(PullToRefreshSwipeMenuListView list) {
        // Selecting position 0 and idling lays the list out with the first row as child 0, whose
        // bounds the swipe then uses.
        list.setSelection(0);
        idle();
        View row = list.getChildAt(0);
        float y = row.getTop() + row.getHeight() / 2f;
        // Swipes right to left across the row's vertical middle, from 10 px inside its right edge
        // to x 10. The next line clicks the first child of the row's second child, which is the
        // menu the swipe opened.
        drag(list, row.getWidth() - 10, y, 10, y);
        ((ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(1)).getChildAt(0).performClick();
        idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Intent pager(Class<?> screen, int index) {
        // The pager screens are started with a back title resource and an index extra.
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("backTitle", R.string.activity_main_tabhost_record).putExtra("index", index);
    }

    @Test
    public void growthHistoryPagesNewestFirstWithoutRepeatsAndDeletesBySwipe() {
        // Seventeen growth records, one per day, with weights from 3.1 to 4.7; for i = 17 the
        // weight is 3 + 17 / 10f = 4.7. CreateTime follows the day, so the last record posted is
        // the newest.
        for (int i = 1; i <= 17; i++) {
            String day = String.format("2026-11-%02d", i);
            post("GrowthInfos.GrowthInfoinsert", "GrowthInfo={\"BabyInfoId\":\"" + mBaby + "\",\"Weight\":\"" + (3 + i / 10f)
                    + "\",\"Height\":\"55.0\",\"GrowthDate\":\"" + day + "\",\"GrowthTime\":\"9:00\",\"CreateTime\":\"" + day + " 09:00:00\"}");
        }
        // One faeces record and one jaundice record, so each neighbouring page has a single row to
        // show at the end.
        post("ShitInfos.ShitInfoinsert", "ShitInfo={\"BabyInfoId\":\"" + mBaby + "\",\"ShitType\":\"0\",\"ShitColorId\":\"黄色\","
                + "\"ShitDate\":\"2026-12-02\",\"ShitTime\":\"9:10\",\"CreateTime\":\"2026-12-02 09:10:00\"}");
        post("HospitalJaundice.Insert", "BabyInfoId=" + mBaby + "&JaundiceValue=12.5&RecordTime=2026-12-01 9:30&UnitType=0");
        PagerRecordActivity a = Robolectric.buildActivity(PagerRecordActivity.class, pager(PagerRecordActivity.class, 3)).setup().get();
        final PullToRefreshSwipeMenuListView list = a.findViewById(R.id.list4);
        // The first page shows 15 of the 17 records, and its top row is the newest one, 4.7 kg.
        TestSupport.waitFor(() -> rows(list) == 15);
        assertEquals("4.7kg", text(list.getChildAt(0), R.id.tv_type));
        pullUp(list, list);
        TestSupport.waitFor(() -> rows(list) >= 17);
        idle();
        // Seventeen distinct GrowthInfoIds across 17 rows show that the pull-up added the two
        // remaining records without repeating any row already shown.
        Set<Integer> ids = new HashSet<Integer>();
        for (int i = 0; i < rows(list); i++) {
            ids.add(((com.sytetec.nuzad.ui.fragment.HistoryWeightFragment.Value) list.getAdapter().getItem(i)).GrowthInfoId);
        }
        assertEquals(17, ids.size());
        assertEquals(17, rows(list));

        // Id of the store's first growth record for the baby, expected to be the top row that the
        // swipe deletes. The loop below checks that none of the 16 records left carries it.
        String newest = BackendServer.store().records("GrowthInfos", mBaby).get(0).get("GrowthInfoId").getAsString();
        swipeDeleteFirstRow(list);
        TestSupport.waitFor(() -> BackendServer.store().records("GrowthInfos", mBaby).size() == 16);
        for (JsonObject r : BackendServer.store().records("GrowthInfos", mBaby)) {
            assertFalse(r.get("GrowthInfoId").getAsString().equals(newest));
        }
        // With 4.7 kg gone, the next newest record, 4.6 kg, moves to the top row.
        assertEquals("4.6kg", text(list.getChildAt(0), R.id.tv_type));

        // the pages beside it list their records
        final ListView faeces = a.findViewById(R.id.list1);
        final ListView jaundice = a.findViewById(R.id.list5);
        // Waits for each neighbouring list to hold the single record posted for it.
        TestSupport.waitFor(() -> rows(faeces) == 1 && rows(jaundice) == 1);
        assertEquals("黄色", text(faeces.getChildAt(0), R.id.tv_value));
    }

    @Test
    public void aFailedLoadOffersARetryThatReloadsThePagesFromTheStart() {
        // Three temperatures for this page, plus one feeding record for the page beside it.
        postThreeTemperatures();
        post("FeedInfos.feedinfoinsert", "feedinfo={\"BabyInfoId\":\"" + mBaby + "\",\"FeedType\":\"1\",\"FeedValue\":\"60\","
                + "\"FeedDate\":\"2026-12-02\",\"FeedTime\":\"9:05\",\"CreateTime\":\"2026-12-02 09:05:00\"}");
        PagerRecordActivity a = Robolectric.buildActivity(PagerRecordActivity.class, pager(PagerRecordActivity.class, 0)).setup().get();
        final PullToRefreshSwipeMenuListView list = a.findViewById(R.id.list3);
        TestSupport.waitFor(() -> rows(list) == 3);

        // Stopping the server makes the next-page request fail. The finally block restarts it even
        // if the wait times out, so the retry below and later tests have a server to reach.
        BackendServer.stop();
        final View bar = a.findViewById(R.id.progressbar3);
        try {
            pullUp(list, list);
            // After a failed load the loading bar stays visible and clickable, and that clickable
            // bar is the retry.
            TestSupport.waitFor(() -> bar.getVisibility() == View.VISIBLE && bar.isClickable());
        } finally {
            BackendServer.start();
        }
        bar.performClick();
        TestSupport.waitFor(() -> bar.getVisibility() == View.GONE);
        idle();
        // the page beside it reloaded too
        final ListView food = a.findViewById(R.id.list2);
        TestSupport.waitFor(() -> rows(food) == 1);
        // Still 3 rows, not 6: the retry reloads from the first page instead of appending to the
        // rows already shown.
        assertEquals(3, rows(list));
        swipeDeleteFirstRow(list);
        TestSupport.waitFor(() -> BackendServer.store().records("BodyTemperatureInfos", mBaby).size() == 2);
        // Rows are newest first, so 36.2 was at the top; deleting it moves 36.1 up.
        assertEquals("36.1 ℃", text(list.getChildAt(0), R.id.tv_type));
    }

    /** Temperatures 36.0, 36.1 and 36.2 on 1 to 3 December. */
    private void postThreeTemperatures() {
        // For i = 0, 1 and 2 the value is 36.i on day i + 1, so the highest value is also the
        // newest record.
        for (int i = 0; i < 3; i++) {
            post("BodyTemperatureInfos.bodyTemperatureinfoinsert", "bodytemperatureinfo={\"BabyInfoId\":\"" + mBaby
                    + "\",\"TemperatureValue\":\"36." + i + "\",\"TemperatureDate\":\"2026-12-0" + (i + 1)
                    + "\",\"TemperatureTime\":\"8:00\",\"CreateTime\":\"2026-12-0" + (i + 1) + " 08:00:00\"}");
        }
    }

    @Test
    public void aDeleteTheServerNeverGotSaysSoAndTheRowComesBack() {
        postThreeTemperatures();
        PagerRecordActivity a = Robolectric.buildActivity(PagerRecordActivity.class, pager(PagerRecordActivity.class, 0)).setup().get();
        final PullToRefreshSwipeMenuListView list = a.findViewById(R.id.list3);
        TestSupport.waitFor(() -> rows(list) == 3);

        // With the server down, the swipe's delete request fails.
        BackendServer.stop();
        final View bar = a.findViewById(R.id.progressbar3);
        try {
            swipeDeleteFirstRow(list);
            // The failure shows the app's data error text as a toast and makes the loading bar
            // clickable.
            TestSupport.waitFor(() -> bar.isClickable());
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.activity_login_error_data), ShadowToast.getTextOfLatestToast());
        } finally {
            BackendServer.start();
        }
        // The retry reloads the page and brings the swiped row back. The store still holds all
        // three records because the delete never reached it.
        bar.performClick();
        TestSupport.waitFor(() -> rows(list) == 3);
        assertEquals(3, BackendServer.store().records("BodyTemperatureInfos", mBaby).size());
    }

    @Test
    public void pregnancyHistoryPagesListTheirRecordsAndKeepLoadingPages() {
        String me = mApp.getUserInfo().UserInfoId;
        // Eleven heart-rate records with averages from 131 to 141, one per day.
        for (int i = 1; i <= 11; i++) {
            post("HealthRecord.AddFHR", "userid=" + me + "&Min=120&Max=150&Avg=" + (130 + i) + "&RecordTime=2026-11-" + String.format("%02d", i) + " 9:30");
        }
        // Two indicator records, the second one later, plus one fetal movement record and one
        // contraction record for the other pages.
        post("HealthRecord.AddPregnantIndicator", "UserId=" + me + "&Weight=60.5&RecordTime=2026-12-01 10:00");
        post("HealthRecord.AddPregnantIndicator", "UserId=" + me + "&Weight=61.0&RecordTime=2026-12-08 10:00");
        post("HealthRecord.AddFetalMovement", "userid=" + me + "&moveCount=12&clickCount=20&beginTime=8:00&endTime=9:00&duration=60");
        post("HealthRecord.AddUterineContraction", "userid=" + me + "&beginTime=10:00:00&duration=40&interval=300");

        PregnantPagerRecordActivity a = Robolectric.buildActivity(PregnantPagerRecordActivity.class,
                pager(PregnantPagerRecordActivity.class, 0)).setup().get();
        final PullToRefreshListView fhr = a.findViewById(R.id.list1);
        // This list pages by 5: it shows 5 rows at first, then 10 and 11 after two pull-ups, with
        // the last page holding the one remaining record.
        TestSupport.waitFor(() -> rows(fhr.getRefreshableView()) == 5);
        for (final int expected : new int[] {10, 11}) {
            // The inner ListView is the one scrolled, but the drag goes to the
            // PullToRefreshListView that wraps it.
            pullUp(fhr.getRefreshableView(), fhr);
            TestSupport.waitFor(() -> rows(fhr.getRefreshableView()) == expected);
        }

        a.findViewById(R.id.ic_history_quickening).performClick();
        final PullToRefreshListView movements = a.findViewById(R.id.list3);
        // The list is looked up once after the icon click, so the null check makes a missing list
        // fail the wait instead of throwing inside it.
        TestSupport.waitFor(() -> movements != null && rows(movements.getRefreshableView()) == 1);
        a.findViewById(R.id.ic_history_pregnant_woman).performClick();
        idle();
        final PullToRefreshListView contractions = a.findViewById(R.id.list2);
        final PullToRefreshListView indicators = a.findViewById(R.id.list4);
        TestSupport.waitFor(() -> rows(contractions.getRefreshableView()) == 1 && rows(indicators.getRefreshableView()) == 2);
        ListView rows = indicators.getRefreshableView();
        // Child views are indexed from the first visible position, so the first data row is child
        // (header count minus first visible position). With one header and nothing scrolled, that
        // is child 1.
        View newest = rows.getChildAt(rows.getHeaderViewsCount() - rows.getFirstVisiblePosition());
        // The later of the two indicator records is the top row.
        assertTrue(text(newest, R.id.pregnant_woman_time).startsWith("2026-12-08"));

        // a long press on a row offers to delete it
        long t = SystemClock.uptimeMillis();
        float y = newest.getTop() + newest.getHeight() / 2f;
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        // Advancing the clock 300 ms past the long-press timeout lets the pending long-press check
        // fire while the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 300));
        rows.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 50, y, 0));
        // The dialog's left button confirms the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_left_btn).performClick();
        TestSupport.waitFor(() -> BackendServer.store().records("PregnantIndicator", me).size() == 1);
        // Only the earlier indicator record remains in the store.
        assertEquals("2026-12-01 10:00", BackendServer.store().records("PregnantIndicator", me).get(0).get("RecordTime").getAsString());
    }
}
