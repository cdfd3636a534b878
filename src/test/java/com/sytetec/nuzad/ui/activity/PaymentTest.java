/*
 * Exercises payment under Robolectric against the in-process BackendServer, which is reset before
 * each test. Static fields on WXAPIFactory set the pay result code, whether WeChat counts as
 * installed, and the last request sent; these fields outlive a test, so tearDown restores them.
 * Most tests log in a mother with a complete baby profile, open PaymentActivity with the jaundice
 * extras and call payAndComeBack, which pays, runs WXPayEntryActivity and returns the result
 * dialog. Outcomes are read from the screens, shared preferences and the store's Payments orders.
 */
package com.sytetec.nuzad.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.TestSupport;
import com.sytetec.nuzad.camera.JaundiceCameraActivity;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.apache.http.Header;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import server.BackendServer;
import server.Store;

/** Paying through the WeChat stand-in, payment records, a doctor's income, sharing. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /**
     * Each mobile number doubles as the account login and, for the mother, as the name of her
     * preferences file read by prefs.
     */
    private static final String MOTHER = "13800001401";
    private static final String DOCTOR = "13900001402";

    @Before
    public void setUp() {
        TestSupport.freshServer();
    }

    @After
    public void tearDown() {
        // Restores the defaults: WeChat installed and pay result -2, the not-paid code. Without
        // this, one test's settings would leak into the next.
        WXAPIFactory.sWXAppInstalled = true;
        WXAPIFactory.sNextPayErrCode = -2;
    }

    @Test
    public void unpaidAnswerShowsTheFailureAndKeepsTheCameraLocked() {
        ActivityController<MainActivity> main = mainOfMotherWithBaby(MOTHER);
        ActivityController<PaymentActivity> pay = Robolectric.buildActivity(PaymentActivity.class, jaundicePayIntent()).setup();
        // PayCost 6900 is shown as 69, so the screen divides the extra by 100.
        assertEquals("69", ((TextView) pay.get().findViewById(R.id.tv_jaundice_pay_real_cost)).getText().toString());

        // The dialog is found by its success layout, which exists even when hidden. That is how a
        // failed payment's dialog is also found.
        Dialog result = payAndComeBack(pay, false);
        assertEquals(View.VISIBLE, result.findViewById(R.id.layout_pay_failed).getVisibility());
        assertEquals(View.GONE, result.findViewById(R.id.layout_pay_success).getVisibility());
        result.findViewById(R.id.confirm).performClick();
        // After a failure, confirming only closes the dialog, and the payment screen stays open
        // for a retry.
        assertTrue(!pay.get().isFinishing());
        // A missing key reads as 2 and also passes. Only a stored 0 fails.
        assertNotEquals(0, prefs(MOTHER).getInt("PaySucceed", 2));
        // The unpaid attempt still leaves an order, with State 0.
        assertEquals(0, orders().get(0).get("State").getAsInt());

        // back on Home nothing opens the camera
        main.pause().resume();
        // Runs work the resume posted to the main looper before started intents are inspected.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent i;
        // Drains every intent Home started. Intents without a component are allowed; none may
        // target the camera.
        while ((i = shadowOf(main.get()).getNextStartedActivity()) != null) {
            assertTrue(i.getComponent() == null || !i.getComponent().getClassName().equals(JaundiceCameraActivity.class.getName()));
        }
    }

    @Test
    public void paidAnswerUnlocksTheCamera() {
        ActivityController<MainActivity> main = mainOfMotherWithBaby(MOTHER);
        ActivityController<PaymentActivity> pay = Robolectric.buildActivity(PaymentActivity.class, jaundicePayIntent()).setup();

        Dialog result = payAndComeBack(pay, true);
        assertEquals(View.VISIBLE, result.findViewById(R.id.layout_pay_success).getVisibility());
        result.findViewById(R.id.confirm).performClick();
        // After a success, confirming finishes the payment screen.
        assertTrue(pay.get().isFinishing());
        assertEquals(1, orders().get(0).get("State").getAsInt());

        // back on Home the jaundice camera opens
        main.pause().resume();
        // The paid order makes Home open JaundiceCameraActivity when it resumes.
        TestSupport.nextStarted(main.get(), JaundiceCameraActivity.class);
    }

    @Test
    public void payRecordsListOnlyPaidOrders() {
        ActivityController<MainActivity> main = mainOfMotherWithBaby(MOTHER);
        // Two orders are created, one unpaid and one paid, so the list must filter by payment
        // state.
        payAndComeBack(Robolectric.buildActivity(PaymentActivity.class, jaundicePayIntent()).setup(), false);
        payAndComeBack(Robolectric.buildActivity(PaymentActivity.class, jaundicePayIntent()).setup(), true);

        ((FragmentTabHost) main.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag("ME");
        // Lets the tab switch settle so the ME tab's views exist before the click.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        main.get().findViewById(R.id.layout_pay_photo).performClick();
        PayRecordActivity records = Robolectric.buildActivity(PayRecordActivity.class,
                TestSupport.nextStarted(main.get(), PayRecordActivity.class)).setup().get();
        final ListView list = (ListView) records.findViewById(R.id.pay_record_list);
        // Waits for the asynchronous load before counting. Exactly one row, the paid order, must
        // appear.
        TestSupport.waitFor(() -> rows(list) != null && rows(list).getCount() > 0);
        assertEquals(1, rows(list).getCount());
        View row = rows(list).getView(0, null, list);
        assertEquals("黄疸检测服务", ((TextView) row.findViewById(R.id.tv_cost_name)).getText().toString());
        // Amounts are formatted with two decimals, so 6900 is shown as 69.00.
        assertEquals("69.00", ((TextView) row.findViewById(R.id.tv_cost)).getText().toString());
    }

    @Test
    public void boundDoctorSeesTheIncomeOfPaidOrdersByPeriod() {
        Store.Account doctor = BackendServer.store().register(1, DOCTOR, "secret2", "李医生");
        mainOfMotherWithBaby(MOTHER);
        final boolean[] bound = new boolean[1];
        // Binds the logged-in mother to the doctor. Constants.strMyInfoId is read after her login
        // in mainOfMotherWithBaby.
        HttpPostRequest.post(RuntimeEnvironment.getApplication(), "Users.UserRelationDoctorForSweep",
                "UserInfoId=" + Constants.strMyInfoId + "&DoctorInfoId=" + doctor.mId, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int status, Header[] headers, byte[] body) {
                        bound[0] = true;
                    }

                    @Override
                    public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
                    }
                });
        // Binding must complete before paying, so that the paid order counts toward this doctor.
        TestSupport.waitFor(() -> bound[0]);
        payAndComeBack(Robolectric.buildActivity(PaymentActivity.class, jaundicePayIntent()).setup(), true);

        // Switches the session to the doctor only after the mother's order is paid.
        TestSupport.loginAs(1, DOCTOR, "secret2");
        RelativeMotherActivity stats = Robolectric.buildActivity(RelativeMotherActivity.class).setup().get();
        // Picks the last-7-days period before opening the money details, which start from that
        // choice.
        stats.findViewById(R.id.rm_btn_last_7_day).performClick();
        stats.findViewById(R.id.rm_num_all_money_layout).performClick();
        MoneyStatisticsActivity money = Robolectric.buildActivity(MoneyStatisticsActivity.class,
                TestSupport.nextStarted(stats, MoneyStatisticsActivity.class)).setup().get();
        // The PullToRefreshListView wraps a plain ListView. Rows are read from it through rows,
        // which strips the added header and footer.
        final ListView list = ((PullToRefreshListView) money.findViewById(R.id.list1)).getRefreshableView();
        TestSupport.waitFor(() -> rows(list) != null && rows(list).getCount() > 0);
        View day = rows(list).getView(0, null, list);
        assertEquals("10.00", ((TextView) day.findViewById(R.id.tv_cost)).getText().toString());
        assertEquals("1", ((TextView) day.findViewById(R.id.tv_note)).getText().toString());   // 类型：收入

        // a period without paid orders shows the empty note
        Intent past = new Intent().putExtra("QueryType", 4).putExtra("StartTime", "2020-01-01").putExtra("EndTime", "2020-01-31");
        final MoneyStatisticsActivity empty = Robolectric.buildActivity(MoneyStatisticsActivity.class, past).setup().get();
        TestSupport.waitFor(() -> empty.findViewById(R.id.no_money_statistics_note).getVisibility() == View.VISIBLE);
    }

    @Test
    public void doctorOrderingTheCardByExpressGetsThePaymentScreen() {
        TestSupport.loginAs(1, DOCTOR, "secret2");
        // Express card order: amounts of 1000 and a different app name and WxappInfoId from the
        // jaundice intent.
        Intent express = new Intent().putExtra("AppName", "bsk").putExtra("PayMsg", "快递寄送比色卡。").putExtra("PayCost", 1000)
                .putExtra("RealCost", 1000).putExtra("WxappInfoId", "3").putExtra("PayMode", "1").putExtra("CodeBindMode", "0");
        PaymentActivity pay = Robolectric.buildActivity(PaymentActivity.class, express).setup().get();
        final TextView validity = (TextView) pay.findViewById(R.id.tv_jaundice_pay_validity);
        // The expected validity text appears once the order data has loaded, and it differs from
        // the jaundice service's text.
        TestSupport.waitFor(() -> validity.getText().toString().equals("28天"));
        // Loading the screen alone creates one order, before any pay click.
        assertEquals(1, orders().size());
    }

    @Test
    public void shareGoesToWeChatAndWithoutWeChatSaysSo() {
        ActivityController<MainActivity> main = mainOfMotherWithBaby(MOTHER);
        ((FragmentTabHost) main.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag("ME");
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Grid position 1 sends to the WeChat timeline scene. The shared page URL must equal the
        // ShareLink stored in the app-settings preferences, and a non-empty thumbnail must be
        // attached.
        shareTo(main.get(), 1);
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.sLastReq;
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals(prefs(Constants.APP_SET).getString(Constants.ShareLink, null),
                ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertTrue(req.message.thumbData.length > 0);

        WXAPIFactory.sWXAppInstalled = false;
        // Clearing the last request first means the null check below proves no new request was
        // sent.
        WXAPIFactory.sLastReq = null;
        shareTo(main.get(), 0);
        // With WeChat not installed, position 0 shows the not-installed toast instead of sending.
        assertEquals(main.get().getString(R.string.WXNotInstall), ShadowToast.getTextOfLatestToast());
        assertEquals(null, WXAPIFactory.sLastReq);
    }

    // ---------------------------------------------------------------- steps

    /** A mother whose baby's profile is complete (status 3) logs in; her main screen, on the Home tab. */
    private static ActivityController<MainActivity> mainOfMotherWithBaby(String mobile) {
        // Role 0 registers a mother. The baby fields filled below give Home a complete profile.
        Store.Account a = BackendServer.store().register(0, mobile, "secret1", "王妈妈");
        a.mUser.PregnancyStatus = 3;
        a.mBaby.NiceName = "小宝";
        a.mBaby.Birthday = "2026-12-10";
        a.mBaby.GestationalAge = "39";
        a.mBaby.BornWeight = "3.2";
        a.mBaby.SexId = "1";
        a.mBaby.AreaId = "110101";
        a.mBaby.CustomHospitalName = "市妇幼保健院";
        // The intent returned by login is used to launch MainActivity, as the app would after
        // logging in.
        Intent intent = TestSupport.loginAs(0, mobile, "secret1");
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The payment screen as Home's pay dialog starts it for the jaundice service (its extras from Payments.GetCodePayStatus). */
    private static Intent jaundicePayIntent() {
        // PayCost and RealCost are both 6900, shown as 69. The other extras match what Home passes
        // for this service.
        return new Intent().putExtra("AppName", "nuzad").putExtra("PayMsg", "黄疸检测服务").putExtra("PayCost", 6900)
                .putExtra("RealCost", 6900).putExtra("WxappInfoId", "1").putExtra("PayMode", "1")
                .putExtra("PaySetId", "1").putExtra("CodeBindMode", "0").putExtra("InvitationId", 0);
    }

    /** Pay once the order is loaded; WeChat (the stand-in) answers paid or not; back on the screen, its result dialog. */
    private static Dialog payAndComeBack(ActivityController<PaymentActivity> pay, boolean paid) {
        final TextView validity = (TextView) pay.get().findViewById(R.id.tv_jaundice_pay_validity);
        // The expected validity text is the sign that the order is loaded; clicking pay earlier
        // would act on an empty order.
        TestSupport.waitFor(() -> validity.getText().toString().equals("30天"));
        // Must be set before the click: 0 makes WeChat report paid and -2 reports not paid.
        WXAPIFactory.sNextPayErrCode = paid ? 0 : -2;
        pay.get().findViewById(R.id.tv_pay_btn).performClick();
        // Running WXPayEntryActivity from the intent the pay button started delivers the result
        // code back to the app.
        Robolectric.buildActivity(WXPayEntryActivity.class, TestSupport.nextStarted(pay.get(), WXPayEntryActivity.class)).setup();
        // Pausing and resuming mimics returning from WeChat, which is when the screen shows its
        // result dialog.
        pay.pause().resume();
        return waitForDialogWith(R.id.layout_pay_success);
    }

    private static void shareTo(MainActivity main, int position) {
        main.findViewById(R.id.layout_share).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        GridView grid = findGrid(share.getWindow().getDecorView());
        // Clicks a grid item by index. The index is used as both the position and the id.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    /** The list's own adapter (without the header and footer rows a pull-to-refresh list adds). */
    private static ListAdapter rows(ListView list) {
        ListAdapter a = list.getAdapter();
        // PullToRefreshListView installs a HeaderViewListAdapter. Without unwrapping it, counts
        // and positions would include header and footer rows.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    /**
     * Depth-first search of the view tree that returns the first GridView, or null when none
     * exists.
     */
    private static GridView findGrid(View v) {
        if (v instanceof GridView) {
            return (GridView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                GridView g = findGrid(((android.view.ViewGroup) v).getChildAt(i));
                if (g != null) {
                    return g;
                }
            }
        }
        return null;
    }

    private static Dialog waitForDialogWith(final int id) {
        final Dialog[] found = new Dialog[1];
        TestSupport.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only the most recent dialog is checked. It must be showing and contain the view; the
            // view's visibility does not matter, because findViewById finds hidden views too.
            found[0] = d != null && d.isShowing() && d.findViewById(id) != null ? d : null;
            return found[0] != null;
        });
        return found[0];
    }

    private static android.content.SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static List<JsonObject> orders() {
        // Orders come back from the store in creation order, so index 0 is the first order a test
        // made.
        return BackendServer.store().records("Payments", "orders");
    }
}
