/*
 * Robolectric tests that drive the jaundice record screens against the backend, whose Store the
 * tests seed and read directly. setUp starts each test with a fresh server and a registered mother
 * whose baby was born 37 hours ago. The helpers open an entry form, turn its value wheels, press
 * save and wait for the form to finish. The list helpers force a layout so rows exist, then read
 * each row's value text. Each test then checks the stored record, or the rows shown, against the
 * value it entered.
 */
package com.sytetec.nuzad.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.TestSupport;
import com.sytetec.nuzad.view.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import server.BackendServer;
import server.VideoMethods;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class JaundiceRecordsTest {

    /**
     * The two phone numbers are the login names; the doctor's number also names the
     * SharedPreferences file checked for the unit setting.
     */
    private static final String MOTHER = "13800000301";
    private static final String DOCTOR = "13900000302";

    @Before
    public void setUp() {
        // Each test needs a fresh server so records and bindings from an earlier test cannot
        // change row counts or which record is at index 0.
        TestSupport.freshServer();
        // 宝宝出生 37 小时：风险表取 36 小时一行（中 8.7、高 11.0 mg/dL）
        Store.Account m = BackendServer.store().register(0, MOTHER, "pw", "妈妈");
        // The birthday is counted back from the current clock, so the baby is 37 hours old
        // whenever the test runs and the same risk row applies.
        m.mBaby.Birthday = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                .format(System.currentTimeMillis() - 37 * 3600000L);
    }

    /**
     * The baby id is read from the store on each call rather than kept in a field, so it always
     * matches the mother's current account.
     */
    private String babyId() {
        return BackendServer.store().accountByMobile(MOTHER).mBaby.BabyInfoId;
    }

    /**
     * The tests treat index 0 as the most recently saved record: after saving 5.0, 9.5 and then
     * 250.0, get(0) is the 250.0 record.
     */
    private List<JsonObject> records() {
        return BackendServer.store().records("JaundiceInfos", babyId());
    }

    /**
     * The right-hand action bar button sits in the bar's custom view, not in the content layout,
     * so the search has to start there.
     */
    private static View right(Activity a, int id) {
        return a.getActionBar().getCustomView().findViewById(id);
    }

    /** 打开测量值对话框，把各个滚轮拨到给定位置。 */
    private static void pickValue(Activity a, int... positions) {
        // Tapping the value row opens the wheel dialog, and the newest AlertDialog is that dialog.
        a.findViewById(R.id.layout_color).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        int[] ids = {R.id.wheel_view_wv, R.id.wheel_view_wv1, R.id.wheel_view_wv2, R.id.wheel_view_wv3};
        // Position i goes to the i-th wheel in ids order, so (0, 9, 5) gives 9.5. Fewer positions
        // leave the later wheels unchanged, and more than four would run past the ids array.
        for (int i = 0; i < positions.length; i++) {
            ((WheelView) d.findViewById(ids[i])).setSeletion(positions[i]);
        }
        // The dialog is dismissed without a button press; the stored values in the tests show the
        // wheel choices still reach the form.
        d.dismiss();
    }

    /** 在录入页（tab 为 -1 时不切换）选值后保存，等页面关闭。 */
    private static void save(Intent intent, Class<? extends Activity> cls, int tab, int... positions) {
        // setup() takes the form through create, start and resume, so it is ready to be clicked.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        final Activity a = c.get();
        // Only tab numbers above 0 switch tabs, so both -1 and 0 leave the first tab showing.
        if (tab > 0) {
            a.getActionBar().setSelectedNavigationItem(tab);
            // Idling the main looper lets the tab change finish before the value dialog is opened
            // on the new tab.
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // With no positions the form saves its default value, for example 250.0 μmol/L on the
        // blood tab.
        if (positions.length > 0) {
            pickValue(a, positions);
        }
        a.findViewById(R.id.btn_save).performClick();
        // The form finishes only after its save reply comes back, so waiting on isFinishing means
        // the record has reached the server.
        TestSupport.waitFor(() -> a.isFinishing());
        // The form is taken through destroy so it does not stay alive into the next step.
        c.pause().stop().destroy();
    }

    /**
     * Every screen in these tests is opened with the same backTitle extra.
     */
    private static Intent intent(Class<?> cls) {
        return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("backTitle", R.string.app_name);
    }

    /** 列表各行的 tv_type 文字（按显示次序）。 */
    private static List<TextView> rows(ListView list) {
        // A ListView under Robolectric has no child views until it is measured and laid out. The
        // fixed 480 by 2000 size is tall enough for the few rows these tests create.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<TextView> out = new ArrayList<TextView>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.tv_type);
            // Children without a tv_type view, such as header rows, are skipped, so the result
            // holds only the data rows.
            if (t != null) {
                out.add(t);
            }
        }
        return out;
    }

    /**
     * A separator follows every value, including the last, so three rows read like "14.6 mg/dL|9.5
     * mg/dL|5.0 mg/dL|".
     */
    private static String texts(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : rows(list)) {
            sb.append(t.getText()).append('|');
        }
        return sb.toString();
    }

    /** 侧滑菜单的“删除”（第 row 行菜单的第一项）。 */
    private static void deleteRow(ListView list, int row) {
        // The layout pass creates the child views first. The row's second child is its swipe menu,
        // and the first item in that menu is the delete action.
        rows(list);
        ((ViewGroup) ((ViewGroup) list.getChildAt(row)).getChildAt(1)).getChildAt(0).performClick();
    }

    /**
     * Returns the resource colour as an int, so it can be compared with getCurrentTextColor.
     */
    private static int color(int id) {
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }

    /** 统计页右上“+”菜单里的“录入经皮/采血值”：录入页的 Intent。 */
    private static Intent bloodEntry(Activity stat) {
        // The "+" button opens a popup window; its blood item starts the entry screen, and the
        // intent it started is returned without the screen being built.
        right(stat, R.id.right).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.blood).performClick();
        return shadowOf(stat).getNextStartedActivity();
    }

    /**
     * doctorId comes from Constants.strMyInfoId, so this must be called after the doctor has
     * logged in.
     */
    private Intent doctorSeesMother() {
        return intent(JaundiceStatisticsActivity.class).putExtra("doctorId", Constants.strMyInfoId)
                .putExtra("DoctorSeeMother", true).putExtra("BabyInfoId", babyId())
                .putExtra("MotherName", "妈妈").putExtra("MotherPhone", MOTHER);
    }

    @Test
    public void doctorAddsReadingsSeesThemInBothUnitsWithRiskColoursEditsAndDeletes() {
        // The doctor logs in and is bound to the mother, which lets the statistics screen show her
        // baby's records.
        TestSupport.loginAs(1, DOCTOR, "pw");
        BackendServer.store().bindMobiles(MOTHER, DOCTOR);
        ActivityController<JaundiceStatisticsActivity> sc = Robolectric.buildActivity(JaundiceStatisticsActivity.class, doctorSeesMother()).setup();
        final JaundiceStatisticsActivity stat = sc.get();
        // The header joins the MotherName and MotherPhone extras with a space.
        assertEquals("妈妈 " + MOTHER, ((TextView) stat.findViewById(R.id.bind_mother_info)).getText().toString());
        // “+” 菜单 → 录入经皮/采血值
        Intent add = bloodEntry(stat);
        // The same intent is used for all three saves, and each save builds a new form from it.
        assertEquals(JaundiceActivity.class.getName(), add.getComponent().getClassName());
        save(add, JaundiceActivity.class, -1, 0, 5, 0);        // 经皮 5.0 mg/dL → 低
        save(add, JaundiceActivity.class, -1, 0, 9, 5);        // 经皮 9.5 mg/dL → 中
        save(add, JaundiceActivity.class, 1);                  // 采血 默认 250.0 μmol/L = 14.6 mg/dL → 高
        // At 37 hours the 36-hour row applies (8.7 mid, 11.0 high). So 5.0 is low, 9.5 is mid, and
        // 14.6 is above 11.0.
        assertEquals(3, records().size());
        // The blood reading is stored in μmol/L as entered. Its Risk "3" is the high level, and
        // the offline test stores "2" for a mid value.
        assertEquals("250.0", records().get(0).get("JaundiceValue").getAsString());
        assertEquals("3", records().get(0).get("Risk").getAsString());

        final ListView list = (ListView) stat.findViewById(R.id.list);
        // Pausing and resuming makes the statistics screen load its list again with the three new
        // records.
        sc.pause().resume();
        TestSupport.waitFor(() -> rows(list).size() == 3);
        // The rows are shown newest first. The blood row is shown in mg/dL: 250.0 ÷ 17.1 ≈ 14.62,
        // shown as 14.6.
        assertEquals("14.6 mg/dL|9.5 mg/dL|5.0 mg/dL|", texts(list));
        List<TextView> r = rows(list);
        // Each row's colour follows its risk level: high, mid and low in display order.
        assertEquals(color(R.color.color_seriousness), r.get(0).getCurrentTextColor());
        assertEquals(color(R.color.color_warn), r.get(1).getCurrentTextColor());
        assertEquals(color(R.color.color_safe), r.get(2).getCurrentTextColor());
        // 单位切换：mg/dL 的 ×17.1，μmol/L 的原样
        right(stat, R.id.right).performClick();
        // The unit item of the same popup switches the list to μmol/L: 9.5 × 17.1 = 162.45, shown
        // as 162.5, and 5.0 × 17.1 = 85.5.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.unit).performClick();
        assertEquals("250.0 μmol/L|162.5 μmol/L|85.5 μmol/L|", texts(list));
        // The choice is saved as IsMgdL=false in the doctor's own preferences, so it applies again
        // the next time the screen opens.
        assertTrue(!stat.getSharedPreferences(DOCTOR, Context.MODE_PRIVATE).getBoolean(Constants.IsMgdL, true));

        // 点“采血”标签改这条：表单按存的值预置（250.0 拆成 2、5、0、0）
        list.getChildAt(0).findViewById(R.id.tv_value).performClick();
        // Tapping the value of the top (blood) row starts the edit form with that record's intent.
        Intent edit = shadowOf(stat).getNextStartedActivity();
        final Activity form = Robolectric.buildActivity(JaundiceActivity.class, edit).setup().get();
        // Spaces are removed before comparing, so the check does not depend on how the number and
        // unit are spaced.
        assertEquals("250.0μmol/L", ((TextView) form.findViewById(R.id.tv_color)).getText().toString().replace(" ", ""));
        // The wheels (2, 0, 5, 2) give 205.2 μmol/L, which replaces 250.0 in the same record.
        pickValue(form, 2, 0, 5, 2);
        form.findViewById(R.id.btn_save).performClick();
        TestSupport.waitFor(() -> form.isFinishing());
        assertEquals("205.2", records().get(0).get("JaundiceValue").getAsString());

        // 侧滑删除 9.5 那条：服务器上删掉的正是它
        sc.pause().resume();
        // The list is still in μmol/L after the unit switch, so the edited top row starts with
        // 205.2.
        TestSupport.waitFor(() -> texts(list).startsWith("205.2"));
        // Row 1 is the mid reading, shown as 162.5 μmol/L. The remaining records prove that the
        // server deleted that one and not another.
        deleteRow(list, 1);
        TestSupport.waitFor(() -> records().size() == 2);
        assertEquals("205.2", records().get(0).get("JaundiceValue").getAsString());
        assertEquals("5.0", records().get(1).get("JaundiceValue").getAsString());

        // 医生自己的列表：绑定的宝宝的记录
        final ListView own = Robolectric.buildActivity(JaundiceStatisticsActivity.class, intent(JaundiceStatisticsActivity.class))
                .setup().get().findViewById(R.id.list);
        // Opened with no extras, the doctor's own statistics screen lists the bound baby's two
        // remaining records.
        TestSupport.waitFor(() -> rows(own).size() == 2);

        // 妈妈看宝宝的列表：医生录入的记录她删不掉
        TestSupport.loginAs(0, MOTHER, "pw");
        // The mother opens the list with her baby as the Item extra, as the home screen does.
        final JaundiceStatisticsActivity mine = Robolectric.buildActivity(JaundiceStatisticsActivity.class,
                intent(JaundiceStatisticsActivity.class).putExtra("Item", ((MobileApplication) RuntimeEnvironment.getApplication()).getBabyInfo()))
                .setup().get();
        final ListView mineList = mine.findViewById(R.id.list);
        TestSupport.waitFor(() -> rows(mineList).size() == 2);
        // Deleting a record the doctor entered is refused with a toast, and the store still holds
        // both records.
        deleteRow(mineList, 0);
        assertEquals(mine.getString(R.string.mother_delete_jaundice_error), ShadowToast.getTextOfLatestToast());
        assertEquals(2, records().size());
    }

    /** 改前一天的采血值：当晚的时间不算将来；百位 0、十位 0 再拨回百位 1，十位的 0 还在。 */
    @Test
    public void editingAnEarlierBloodReadingTakesAnEveningTimeAndKeepsTheInnerZero() {
        // The blood record is saved with the default value, 250.0 μmol/L, split across the wheels
        // as 2, 5, 0, 0.
        TestSupport.loginAs(1, DOCTOR, "pw");
        BackendServer.store().bindMobiles(MOTHER, DOCTOR);
        ActivityController<JaundiceStatisticsActivity> sc = Robolectric.buildActivity(JaundiceStatisticsActivity.class, doctorSeesMother()).setup();
        save(bloodEntry(sc.get()), JaundiceActivity.class, 1);
        // Moving the stored date back one day makes 23:59 a past time, so the form accepts it.
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.add(java.util.Calendar.DAY_OF_MONTH, -1);
        String yesterday = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
        records().get(0).addProperty("RecordDate", yesterday);

        final ListView list = (ListView) sc.get().findViewById(R.id.list);
        sc.pause().resume();
        TestSupport.waitFor(() -> rows(list).size() == 1);
        list.getChildAt(0).findViewById(R.id.tv_value).performClick();
        final Activity form = Robolectric.buildActivity(JaundiceActivity.class, shadowOf(sc.get()).getNextStartedActivity()).setup().get();
        form.findViewById(R.id.layout_time).performClick();
        android.app.TimePickerDialog time = (android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        time.updateTime(23, 59);
        time.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("23:59", ((TextView) form.findViewById(R.id.tv_time)).getText().toString());
        form.findViewById(R.id.layout_color).performClick();
        // From 2, 5, 0, 0, setting the hundreds to 0, then the tens to 0, then the hundreds back
        // to 1 must give 1, 0, 0, 0. The tens digit must stay 0 and not reset, so the saved value
        // is 100.0.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((WheelView) d.findViewById(R.id.wheel_view_wv)).setSeletion(0);
        ((WheelView) d.findViewById(R.id.wheel_view_wv1)).setSeletion(0);
        ((WheelView) d.findViewById(R.id.wheel_view_wv)).setSeletion(1);
        d.dismiss();
        form.findViewById(R.id.btn_save).performClick();
        TestSupport.waitFor(() -> form.isFinishing());
        assertEquals("100.0", records().get(0).get("JaundiceValue").getAsString());
        // The record keeps yesterday's date and takes the time chosen in the picker.
        assertEquals(yesterday + " 23:59", records().get(0).get("RecordDate").getAsString() + " " + records().get(0).get("RecordTime").getAsString());
    }

    @Test
    public void aBloodReadingWhoseSaveFailsAfterTheScreenIsLeftShowsItsError() {
        // The form is switched to its blood tab before the server is stopped, so only the save
        // request meets the stopped server.
        TestSupport.loginAs(1, DOCTOR, "pw");
        BackendServer.store().bindMobiles(MOTHER, DOCTOR);
        JaundiceStatisticsActivity stat = Robolectric.buildActivity(JaundiceStatisticsActivity.class, doctorSeesMother()).setup().get();
        ActivityController<JaundiceActivity> form = Robolectric.buildActivity(JaundiceActivity.class, bloodEntry(stat)).setup();
        form.get().getActionBar().setSelectedNavigationItem(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        BackendServer.stop();
        try {
            // The form is destroyed right after the click, so the error toast must appear even
            // though the screen has been left.
            form.get().findViewById(R.id.btn_save).performClick();
            form.pause().stop().destroy();
            TestSupport.waitFor(() -> form.get().getString(R.string.submit_error_data).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // The server is started again even if the wait fails, so tests that run later still
            // have a backend.
            BackendServer.start();
        }
    }

    /** PullToRefreshListView 里各行某个 TextView 的文字（按显示次序，跳过头部）。 */
    private static List<String> column(Activity a, int listId, int textId) {
        // The PullToRefreshListView wraps a plain ListView. The layout pass runs on that inner
        // list, and rows without textId, such as the pull header, are skipped.
        ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) a.findViewById(listId)).getRefreshableView();
        rows(list);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(textId);
            if (t != null) {
                out.add(t.getText().toString());
            }
        }
        return out;
    }

    @Test
    public void offlineMotherRecordsValuesAndReadsHerFollowUpAndReport() throws Exception {
        // Marking the mother's user settings as offline is what this test's follow-up and report
        // flow relies on.
        BackendServer.store().accountByMobile(MOTHER).mUserSet.addProperty("UserSource", "offline");
        // The intent returned by the login is kept to build the main screen at the end.
        Intent main = TestSupport.loginAs(0, MOTHER, "pw");
        save(intent(AddJaundiceRecordActivity.class), AddJaundiceRecordActivity.class, -1);     // 经皮 10.0 mg/dL
        // The add screen stores blood in μmol/L converted from mg/dL: 14.6 × 17.1 = 249.66, stored
        // as 249.7 rather than 250.0.
        save(intent(AddJaundiceRecordActivity.class), AddJaundiceRecordActivity.class, 1);      // 采血 250.0 μmol/L
        assertEquals("249.7", records().get(0).get("JaundiceValue").getAsString());    // 14.6 mg/dL 存成 μmol/L
        assertEquals("10.0", records().get(1).get("JaundiceValue").getAsString());
        // 10.0 mg/dL lies between 8.7 and 11.0 in the 36-hour row, so it is stored as Risk 2.
        assertEquals("2", records().get(1).get("Risk").getAsString());

        // 随访列表：一次诊断中的随访；医院诊断后成了报告
        final Activity waiting = Robolectric.buildActivity(JaundiceDiagnosticsRecordActivity.class, intent(JaundiceDiagnosticsRecordActivity.class)).setup().get();
        // Before the hospital acts, the list shows one follow-up that is still being diagnosed.
        TestSupport.waitFor(() -> column(waiting, R.id.jaundice_diagnostics_list, R.id.tv_total_photo_num).size() == 1);
        // 医院一侧诊断：后端替身的测试地址（README 命令 3 的服务器一样答它）
        int id;
        try (java.io.InputStream in = new java.net.URL("https://api.host.example/test/followup?mobile=" + MOTHER).openStream()) {
            // ResultValue is the follow-up id, which the report URL and the detail intent must
            // both carry.
            id = JsonParser.parseString(new String(in.readAllBytes(), "UTF-8")).getAsJsonObject().get("ResultValue").getAsInt();
        }
        final Activity done = Robolectric.buildActivity(JaundiceDiagnosticsRecordActivity.class, intent(JaundiceDiagnosticsRecordActivity.class)).setup().get();
        // A new list screen is built so it loads the follow-up again after the diagnosis.
        TestSupport.waitFor(() -> column(done, R.id.jaundice_diagnostics_list, R.id.tv_total_photo_num).size() == 1);
        ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) done.findViewById(R.id.jaundice_diagnostics_list)).getRefreshableView();
        View row = null;
        // The loop keeps the last row that has tv_total_photo_num. If no row had one, row would
        // stay null and the next line would throw.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.tv_total_photo_num) != null) {
                row = list.getChildAt(i);
            }
        }
        assertEquals(View.VISIBLE, row.findViewById(R.id.layout_jaundice_show_diagnostics).getVisibility());
        row.findViewById(R.id.layout_jaundice_show_diagnostics).performClick();
        Intent report = shadowOf(done).getNextStartedActivity();
        // The report URL is built from the follow-up id.
        assertEquals("http://www.app.example/IM/Report/" + id + ".htm", report.getStringExtra("ReportUrl"));
        row.findViewById(R.id.layout_yhsf_jaundice_record).performClick();
        Intent detail = shadowOf(done).getNextStartedActivity();
        assertEquals(id, detail.getIntExtra("FollowUpId", 0));

        // 评估明细：采血、经皮（mg/dL）与综合
        final Activity d = Robolectric.buildActivity(JaundiceDiagnosticsDetailActivity.class, detail).setup().get();
        // The detail lists the blood value in mg/dL (249.7 ÷ 17.1 ≈ 14.6), the transcutaneous
        // value and the combined row.
        TestSupport.waitFor(() -> column(d, R.id.jaundice_diagnostics_detail_list, R.id.tv_type).size() == 3);
        List<String> types = column(d, R.id.jaundice_diagnostics_detail_list, R.id.tv_type);
        assertTrue(types.toString(), types.contains("14.6 mg/dL") && types.contains("10.0 mg/dL") && types.contains("综合"));

        // 主页的“评估报告”页载入最新的报告
        MainActivity m = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The DIAGNOSTICSREPORT tab is chosen by tag, and idling lets its page start loading.
        android.widget.TabHost tabs = m.findViewById(android.R.id.tabhost);
        tabs.setCurrentTabByTag("DIAGNOSTICSREPORT");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final android.webkit.WebView web = m.findViewById(R.id.webview_diagnostics_report);
        // The tab's WebView must load the same report URL that the follow-up list opened.
        TestSupport.waitFor(() -> report.getStringExtra("ReportUrl").equals(shadowOf(web).getLastLoadedUrl()));
    }

    @Test
    public void hospitalEntryIsStoredListedAndDeleted() {
        TestSupport.loginAs(0, MOTHER, "pw");
        // On the blood tab the wheels (1, 8, 5, 3) give 185.3 μmol/L, saved as a hospital record
        // with UnitType 1.
        save(intent(HospitalJaundiceRecordActivity.class), HospitalJaundiceRecordActivity.class, 1, 1, 8, 5, 3);  // 采血 185.3 μmol/L
        List<JsonObject> rows = BackendServer.store().records("HospitalJaundice", babyId());
        assertEquals(1, rows.size());
        assertEquals("185.3", rows.get(0).get("Value").getAsString());
        assertEquals(1, rows.get(0).get("UnitType").getAsInt());

        // 记录页第 5 页（医院黄疸）列出它，侧滑删除
        Activity pager = Robolectric.buildActivity(PagerRecordActivity.class, intent(PagerRecordActivity.class).putExtra("index", 4)).setup().get();
        // The pager opened with index 4 shows its fifth page, whose list is list5.
        final ListView list = (ListView) pager.findViewById(R.id.list5);
        TestSupport.waitFor(() -> texts(list).contains("μmol/L") || texts(list).contains("mg/dL"));
        // 185.3 ÷ 17.1 = 10.836, shown to one decimal as 10.8 mg/dL.
        assertTrue(texts(list), texts(list).contains("10.8 mg/dL"));   // 185.3 ÷ 17.1
        deleteRow(list, 0);
        // The swipe delete removes the record from the server's HospitalJaundice table.
        TestSupport.waitFor(() -> BackendServer.store().records("HospitalJaundice", babyId()).isEmpty());
    }

    @Test
    public void gmsDiagnosticReportShowsTheDiagnosingHospitalAndHistory() {
        Store.Account mother = BackendServer.store().accountByMobile(MOTHER);
        // An empty gms upload is added and a diagnosis is paid for it; the returned diagnosis id
        // is passed to the report screen.
        int diagnosis = VideoMethods.payDiagnosis(BackendServer.store(), mother.mId,
                VideoMethods.addUpload(BackendServer.store(), mother, "gms", new byte[0]), 101);
        TestSupport.loginAs(0, MOTHER, "pw");
        // The history is passed as a JSON array with two entries in the HistoryDiagnoseList extra.
        String history = "[{\"DiagnosticTime\":\"2024-05-06 10:20:30\",\"DiagnosticContent\":\"动作正常\",\"DiagResult\":1},"
                + "{\"DiagnosticTime\":\"2024-04-01 09:00:00\",\"DiagnosticContent\":\"继续观察\",\"DiagResult\":3}]";
        final Activity a = Robolectric.buildActivity(DiagnosticReportActivity.class, intent(DiagnosticReportActivity.class)
                .putExtra("DiagnosticId", diagnosis).putExtra("DiagnosticContent", "动作正常")
                .putExtra("DiagnosticTime", "2024-05-06 10:20:30").putExtra("HistoryDiagnoseList", history)).setup().get();
        // The hospital name is loaded asynchronously, so the test waits for it before checking the
        // other fields.
        TestSupport.waitFor(() -> "北京市妇幼保健院".equals(((TextView) a.findViewById(R.id.hospital_name)).getText().toString()));
        // The seconds are dropped from the shown diagnosis time.
        assertEquals("2024-05-06 10:20", ((TextView) a.findViewById(R.id.diagnose_time)).getText().toString());
        assertEquals("动作正常", ((TextView) a.findViewById(R.id.diagnose_content)).getText().toString());
        ListView historyList = ((com.handmark.pulltorefresh.library.PullToRefreshListView) a.findViewById(R.id.history_report_listview)).getRefreshableView();
        // Header and footer views are subtracted so that only the two history entries are counted.
        assertEquals(2, historyList.getAdapter().getCount() - historyList.getHeaderViewsCount() - historyList.getFooterViewsCount());
    }
}
