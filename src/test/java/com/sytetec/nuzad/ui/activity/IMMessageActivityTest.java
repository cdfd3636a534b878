/*
 * Tests chat between a role-0 mother and a role-1 doctor registered on a fresh in-process backend,
 * with one app under Robolectric logging in as each in turn. login() disconnects the IM engine,
 * logs in, waits for the new account's client number and starts ConnectionService so the IM client
 * connects as that number. For a mother it also binds her to the doctor by his encrypted id, and
 * openChat() then builds an IMMessageActivity addressed to the other party. The tests cover
 * sending and live delivery, unread flags on the server, switching between the doctor and service
 * conversations, voice and gallery attachments, and the UI events the service posts. Row helpers
 * read the adapter past its header views, and the static sGalleryFile feeds the Gallery provider
 * that answers for picked images.
 */
package com.sytetec.nuzad.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hyphenate.chat.EMClient;
import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.TestSupport;
import com.sytetec.nuzad.IM.common.ConnectionService;
import com.sytetec.nuzad.IM.common.IMMessage;
import com.sytetec.nuzad.http.item.UserDorctorBloodGroup;
import com.sytetec.nuzad.ui.fragment.BabyNewsFragment;
import com.sytetec.nuzad.util.DoctorNum;
import com.sytetec.nuzad.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import server.BackendServer;
import server.Store;

/** Chat between a mother and her bound doctor: each logs in in turn, her IM engine connected by ConnectionService. */
@RunWith(RobolectricTestRunner.class)
public class IMMessageActivityTest {

    private static final String MOTHER = "13800000001";
    private static final String DOCTOR = "13900000002";

    /**
     * The registered doctor. Its mId is encrypted into the bind scan result and passed to the
     * contacts pager.
     */
    private Store.Account mDoctor;

    @Before
    public void setUp() {
        TestSupport.freshServer();
        // Registers role 1 as the doctor and role 0 as the mother, matching the role numbers that
        // login() passes on.
        mDoctor = BackendServer.store().register(1, DOCTOR, "secret2", "张医生");
        BackendServer.store().register(0, MOTHER, "secret1", "李妈妈");
    }

    @After
    public void tearDown() {
        // Disconnects after each test so no IM session stays connected into the next one.
        MobileApplication.getInstance().getIMEngine().disConnect();
    }

    /** Logs in through the app, connects the IM engine and, for a mother, binds her to the doctor by his QR code. */
    private Intent login(int role) {
        // Disconnects the previous account and waits until the IM client has no current user.
        // Without this, the later wait on getCurrentUser could match the old connection instead of
        // the new account's.
        MobileApplication.getInstance().getIMEngine().disConnect();
        TestSupport.waitFor(() -> EMClient.getInstance().getCurrentUser().isEmpty());
        // screens the last account started are not the ones this login leads to
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        String mobile = role == 0 ? MOTHER : DOCTOR;
        Intent main = TestSupport.loginAs(role, mobile, role == 0 ? "secret1" : "secret2");
        // the number of the account logged in before stays until the server's answer replaces it
        TestSupport.waitFor(() -> Constants.strMyClientNum.equals(BackendServer.store().accountByMobile(mobile).mClientNumber));
        // Starting the service with flags 0 and start id 1 connects the IM client. The next wait
        // holds until the client reports the logged-in client number as its current user.
        Robolectric.buildService(ConnectionService.class).create().startCommand(0, 1);
        TestSupport.waitFor(() -> Constants.strMyClientNum.equals(EMClient.getInstance().getCurrentUser()));
        if (role == 0) {
            // The result extra carries the doctor's id encrypted the way BindDoctorInfoActivity
            // expects from a scan. Clicking bind and waiting for the screen to finish completes
            // the binding before the chat opens.
            Intent scan = new Intent().putExtra("result", DoctorNum.getInstance().encryptDoctorID(mDoctor.mId));
            Activity bind = Robolectric.buildActivity(BindDoctorInfoActivity.class, scan).setup().get();
            bind.findViewById(R.id.btn_bind).performClick();
            TestSupport.waitFor(bind::isFinishing);
        }
        // Returns the login's main intent so a caller can build MainActivity for that account.
        return main;
    }

    /** The mother's chat on the doctor tab, or the doctor's chat with the mother. */
    private ActivityController<IMMessageActivity> openChat() {
        // As mother the intent carries only the tab type and back title. As doctor the chat also
        // needs the mother's client number, mobile and a display name to address her.
        Intent intent = new Intent().putExtra("iDoctorType", 1).putExtra("backTitle", R.string.activity_main_tabhost_home);
        if (MobileApplication.getInstance().getRoleType() == 1) {
            Store.Account mother = BackendServer.store().accountByMobile(MOTHER);
            intent.putExtra("toNumber", mother.mClientNumber).putExtra("toPhone", MOTHER).putExtra("name", "妈妈");
        }
        return Robolectric.buildActivity(IMMessageActivity.class, intent).setup();
    }

    /** Messages the server holds that their addressee has not read. */
    private static long unread() {
        // Counts messages stored under the "all" key whose _read flag is false. The tests expect 1
        // after a send and 0 once the addressee's chat has marked it read.
        return BackendServer.store().records("IMChatInfos", "all").stream()
                .filter(m -> !m.get("_read").getAsBoolean()).count();
    }

    private static ListView list(IMMessageActivity chat) {
        return ((PullToRefreshListView) chat.findViewById(R.id.im_list)).getRefreshableView();
    }

    private static IMMessage row(IMMessageActivity chat, int position) {
        // Positions count data rows, so with one header view position 0 is adapter item 1.
        return (IMMessage) list(chat).getAdapter().getItem(position + list(chat).getHeaderViewsCount());
    }

    /** Draws the row as the list does; returns the row's view. */
    private static View draw(IMMessageActivity chat, int position) {
        // Passing no convertView makes the adapter build and bind a new row on every call.
        return list(chat).getAdapter().getView(position + list(chat).getHeaderViewsCount(), null, list(chat));
    }

    /** Draws the row; true once its attachment is a local file. */
    private static boolean shown(IMMessageActivity chat, int position) {
        // Because it is called inside waits, the row is drawn again on each poll until getMsg
        // names an existing file, meaning the attachment has been fetched locally.
        draw(chat, position);
        return new File(row(chat, position).getMsg()).isFile();
    }

    private static int count(IMMessageActivity chat) {
        return list(chat).getAdapter().getCount() - list(chat).getHeaderViewsCount() - list(chat).getFooterViewsCount();
    }

    @Test
    public void textFromMotherReachesHerDoctorOnceAndIsMarkedRead() {
        login(0);
        ActivityController<IMMessageActivity> motherChat = openChat();
        IMMessageActivity chat = motherChat.get();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.im_list).getVisibility());
        ((EditText) chat.findViewById(R.id.im_send_text)).setText("宝宝今天有点黄");
        chat.findViewById(R.id.im_send_btn).performClick();
        // The mother's own row has type 1, the value the doctor's copy is checked not to have
        // below.
        TestSupport.waitFor(() -> count(chat) == 1 && row(chat, 0).getType() == 1);
        TestSupport.waitFor(() -> unread() == 1);
        motherChat.pause();

        // the doctor's home marks the new message from his mothers
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, login(1)).setup();
        TestSupport.waitFor(() -> home.get().findViewById(R.id.ic_new_msg_baby).getVisibility() == View.VISIBLE);
        home.pause().stop();
        ActivityController<IMMessageActivity> controller = openChat();
        IMMessageActivity doctorChat = controller.get();
        // from the history and from the live relay: one row, on the left
        TestSupport.waitFor(() -> count(doctorChat) == 1);
        // Two more seconds of looper time give a duplicate copy the chance to arrive; the count
        // must still be 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, count(doctorChat));
        assertEquals("宝宝今天有点黄", row(doctorChat, 0).getMsg());
        // The doctor's row is not type 1, so it is shown as received rather than sent.
        assertTrue(row(doctorChat, 0).getType() != 1);
        controller.pause().stop();
        // Once the doctor's chat is paused and stopped, the server holds no unread message.
        TestSupport.waitFor(() -> unread() == 0);
        // the doctor's news and contacts pager, opened on its contacts page
        BabyListAndNewsActivity pager = Robolectric.buildActivity(BabyListAndNewsActivity.class,
                new Intent().putExtra("index", 1).putExtra("doctorId", mDoctor.mId)).setup().get();
        ViewPager pages = pager.findViewById(R.id.viewpager);
        assertEquals(1, pages.getCurrentItem());
        // The contacts page lists one row, and after the news tab click the news page lists one
        // row too.
        TestSupport.waitFor(() -> listed(pager, 1) == 1);
        pager.findViewById(R.id.tab_news_list).performClick();
        TestSupport.waitFor(() -> listed(pager, 0) == 1);
    }

    @Test
    public void doctorMessageArrivingWhileTheMotherReadsTheServiceTabShowsOnTheDoctorTab() {
        login(0);
        IMMessageActivity chat = openChat().get();
        // Replies are drained before and after btn_doctor1 switches the chat to the service
        // conversation.
        TestSupport.drainReplies();
        chat.findViewById(R.id.btn_doctor1).performClick();
        TestSupport.drainReplies();
        // her doctor writes while the service conversation is on screen
        IMMessage received = new IMMessage();
        // A doctor message built in the test and handed straight to the engine's receive callback.
        // It runs from the bound doctor's client number to the mother's while the service tab is
        // on screen.
        received.setMsgId("doctor-msg-1");
        received.setFromuid(Constants.strDoctorClientNum);
        received.setTouid(Constants.strMyClientNum);
        received.setMsg("明天来复查");
        received.setExtra_mime(1);
        received.setCurrentTime(Util.getCurrentDate());
        MobileApplication.getInstance().getIMEngine().onReceiveMessage(received);
        // Idling runs the UI work the callback posted, so the doctor tab shows the message at
        // once, with no wait.
        shadowOf(Looper.getMainLooper()).idle();
        chat.findViewById(R.id.btn_doctor2).performClick();
        assertEquals(1, count(chat));
        assertEquals("明天来复查", row(chat, 0).getMsg());
    }

    @Test
    public void doctorTabFirstOpenedAfterTheMotherCameBackToTheServiceTabShowsItsNewestPage() {
        login(0);
        ActivityController<IMMessageActivity> earlier = openChat();
        ((EditText) earlier.get().findViewById(R.id.im_send_text)).setText("宝宝今天有点黄");
        earlier.get().findViewById(R.id.im_send_btn).performClick();
        // the send thread reads the shown tab's number, so the tab changes only once the message is on its way
        TestSupport.waitFor(() -> BackendServer.store().records("IMChatInfos", "all").size() == 1);
        // btn_doctor1 switches to the service tab, and the second message is sent there.
        earlier.get().findViewById(R.id.btn_doctor1).performClick();
        ((EditText) earlier.get().findViewById(R.id.im_send_text)).setText("比色卡怎么用");
        earlier.get().findViewById(R.id.im_send_btn).performClick();
        TestSupport.waitFor(() -> BackendServer.store().records("IMChatInfos", "all").size() == 2);
        // Destroying the first chat means the next one starts as a new screen.
        earlier.pause().stop().destroy();
        // the chat opened on the service tab, left and come back to, then the doctor tab
        ActivityController<IMMessageActivity> controller = Robolectric.buildActivity(IMMessageActivity.class,
                new Intent().putExtra("iDoctorType", 0)).setup();
        IMMessageActivity chat = controller.get();
        TestSupport.waitFor(() -> count(chat) == 1);
        // Pausing and resuming models leaving the screen and coming back before the doctor tab is
        // opened for the first time.
        controller.pause().resume();
        chat.findViewById(R.id.btn_doctor2).performClick();
        // The doctor tab shows only the message sent to the doctor, not the service one.
        TestSupport.waitFor(() -> count(chat) == 1);
        assertEquals("宝宝今天有点黄", row(chat, 0).getMsg());
    }

    /** Rows of the list on the pager's page (0 news, 1 contacts). */
    private static int listed(BabyListAndNewsActivity pager, int page) {
        // Page 0 picks the first BabyNewsFragment, and page 1 picks the first fragment that is not
        // one.
        Fragment fragment = pager.getSupportFragmentManager().getFragments().stream()
                .filter(f -> (page == 0) == (f instanceof BabyNewsFragment)).findFirst().orElse(null);
        if (fragment == null || fragment.getView() == null) {
            // A missing fragment, view or adapter gives -1, which never equals an expected count,
            // so waits keep polling instead of failing on null.
            return -1;
        }
        ListView list = ((PullToRefreshListView) fragment.getView().findViewById(R.id.list)).getRefreshableView();
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /**
     * Static so the static nested Gallery can read it; it is set before the provider is
     * registered.
     */
    private static String sGalleryFile;

    /** The gallery: one picture, at sGalleryFile. */
    public static class Gallery extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Ignores the URI and every argument and answers any query with one row whose DATA
            // column holds the picked file's path, so any image URI resolves to that file.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {sGalleryFile});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * Writes are unsupported: insert returns null, and delete and update touch 0 rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void voiceAndGalleryImageFromDoctorReachTheMotherAndOpen() throws Exception {
        login(1);
        IMMessageActivity chat = openChat().get();
        View record = chat.findViewById(R.id.im_iv_record);
        // sliding up before letting go cancels
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, -80, 0));
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, -80, 0));
        // A second of idling gives any send time to show; the count staying at 0 shows that
        // nothing was sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, count(chat));
        // a new press is taken 2 s after the last release
        Thread.sleep(2100);
        // press and hold: the recorder writes the .amr while held
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // On press the record view's tag holds the path of the recording, and the test writes that
        // file itself.
        String voice = (String) record.getTag();
        // 3000 bytes whose first 6 are the AMR file header and the rest zeros.
        byte[] amr = new byte[3000];
        System.arraycopy("#!AMR\n".getBytes(), 0, amr, 0, 6);
        try (FileOutputStream out = new FileOutputStream(voice)) {
            out.write(amr);
        }
        // Releasing in place, without sliding, sends the voice message.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // The file name is the path after its last slash. The wait that follows polls the backend
        // until the voice file answers 200 at a path built from the doctor's mobile and that name.
        String name = voice.substring(voice.lastIndexOf('/') + 1);
        // uploaded where the mother's history will fetch it
        TestSupport.waitFor(() -> ((HttpURLConnection) new URL("http://www.app.example/IM/voice/" + DOCTOR + "/" + name)
                .openConnection()).getResponseCode() == 200);
        // a gallery image
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "baby.jpg");
        // A 40 by 30 bitmap saved as JPEG at quality 90 gives the picked file real image data.
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        sGalleryFile = picked.getPath();
        ShadowContentResolver.registerProviderInternal("media", new Gallery());
        Uri uri = Uri.parse("content://media/external/images/media/7");
        chat.findViewById(R.id.im_ll_file).performClick();
        // The file button starts an ACTION_PICK activity, and returning RESULT_OK with the media
        // URI answers it as if the user had picked that image.
        Intent pick = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // Two rows, the second an image with extra_mime 2; the next wait checks that both are
        // stored on the server.
        TestSupport.waitFor(() -> count(chat) == 2 && row(chat, 1).getExtra_mime() == 2);
        TestSupport.waitFor(() -> BackendServer.store().records("IMChatInfos", "all").size() == 2);

        // Switches to the mother, whose chat loads the doctor's two messages.
        login(0);
        IMMessageActivity motherChat = openChat().get();
        // rows on screen fetch their attachments
        TestSupport.waitFor(() -> count(motherChat) == 2 && shown(motherChat, 0) && shown(motherChat, 1));
        // one voice and one image, in the order the history and the live relay put them on screen
        int voiceAt = row(motherChat, 0).getExtra_mime() == 3 ? 0 : 1;
        assertEquals(3, row(motherChat, voiceAt).getExtra_mime());
        assertEquals(2, row(motherChat, 1 - voiceAt).getExtra_mime());
        // play the voice: the bubble animates until the player ends
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(row(motherChat, voiceAt).getMsg()), new ShadowMediaPlayer.MediaInfo(500, 0));
        View voiceRow = draw(motherChat, voiceAt);
        voiceRow.findViewById(R.id.message_list).performClick();
        ImageView bubble = voiceRow.findViewById(R.id.ic_message_list_audio);
        // While the voice plays the bubble shows an AnimationDrawable; after playback completes it
        // no longer does.
        assertTrue(bubble.getDrawable() instanceof AnimationDrawable);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(!(bubble.getDrawable() instanceof AnimationDrawable));
        // open the image
        View imageRow = draw(motherChat, 1 - voiceAt);
        // Tapping the image starts IMImageActivity with the path of a non-empty local file.
        imageRow.findViewById(R.id.ic_message_list_image).performClick();
        Intent open = shadowOf(motherChat).getNextStartedActivity();
        assertEquals(IMImageActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(new File(open.getStringExtra("path")).length() > 0);
        // the FAQ screen's "ask" leads to the doctor chat
        Activity faq = Robolectric.buildActivity(AutoResponseActivity.class, new Intent().putExtra("iDoctorType", 1)).setup().get();
        faq.findViewById(R.id.footer_layout).performClick();
        Intent ask = shadowOf(faq).getNextStartedActivity();
        assertEquals(IMMessageActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(1, ask.getIntExtra("iDoctorType", -1));
    }

    @Test
    public void doctorReachesServiceAndMotherAndHerOnlineConsultTabShowsTheWaitingMessage() {
        ActivityController<MainActivity> doctorHomeController = Robolectric.buildActivity(MainActivity.class, login(1)).setup();
        MainActivity doctorHome = doctorHomeController.get();
        // customer service, from the doctor's home
        doctorHome.getActionBar().getCustomView().findViewById(R.id.layout_left1).performClick();
        // A one-element array lets the polling lambda keep the intent it captures.
        Intent[] service = new Intent[1];
        TestSupport.waitFor(() -> (service[0] = shadowOf(doctorHome).getNextStartedActivity()) != null);
        // The customer service chat is addressed to the client number of the account registered
        // with that mobile.
        assertEquals(BackendServer.store().accountByMobile("40000000000").mClientNumber, service[0].getStringExtra("toNumber"));
        // As doctor, openChat addresses the mother.
        IMMessageActivity chat = openChat().get();
        ((EditText) chat.findViewById(R.id.im_send_text)).setText("请拍一张宝宝的照片");
        chat.findViewById(R.id.im_send_btn).performClick();
        TestSupport.waitFor(() -> unread() == 1);
        // logging out ends the doctor's screens, once their requests are answered
        TestSupport.drainReplies();
        doctorHomeController.pause().stop().destroy();

        BackendServer.store().accountByMobile(MOTHER).mUserSet.addProperty("UserSource", "online");
        Intent main = login(0);
        // the IM service tells the waiting screens what the server holds
        Object[] news = new Object[11];
        MobileApplication.getInstance().getController().addUIEventListener(10, msg -> news[10] = msg.obj);
        MobileApplication.getInstance().getController().addUIEventListener(8, msg -> news[8] = msg.obj);
        // The service is started again after the listeners are added, so the events it posts on
        // this start reach them.
        Robolectric.buildService(ConnectionService.class).create().startCommand(0, 1);
        // Event 10 carries 1, and event 8 carries a UserDorctorBloodGroup whose AddCount is "0".
        TestSupport.waitFor(() -> Integer.valueOf(1).equals(news[10]) && news[8] != null);
        assertEquals("0", ((UserDorctorBloodGroup) news[8]).AddCount);
        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The home screen's online consult badge settles at -1.
        TestSupport.waitFor(() -> home.getTabOnlineConsultBadge().getBadgeNumber() == -1);
        ((FragmentTabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag("ONLINECONSULT");
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing the online consult tab starts IMMessageActivity with FromTab set, and the badge
        // then reads 0.
        Intent consult = shadowOf(home).getNextStartedActivity();
        assertEquals(IMMessageActivity.class.getName(), consult.getComponent().getClassName());
        assertTrue(consult.getBooleanExtra("FromTab", false));
        assertEquals(0, home.getTabOnlineConsultBadge().getBadgeNumber());
    }
}
