/*
 * Robolectric tests that drive the GMs video screens end to end against BackendServer, whose Store
 * they seed and read directly. Each test starts from TestSupport.freshServer, logs in with
 * TestSupport.loginAs, clicks real views and then checks the screen text as well as the Store
 * records that the app's requests left behind. waitFor polls until background work has landed. The
 * video files come from mp4(), an AAC-only MP4 of a chosen length, so the duration checks have
 * real data to read. The helpers at the end set up accounts, camera parameters, MediaPlayer
 * objects with fixed values and reflective field access.
 */
package com.sytetec.nuzad;

import static com.sytetec.nuzad.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.google.gson.JsonObject;
import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sytetec.nuzad.camera.VideoPlayActivity;
import com.sytetec.nuzad.camera.VideoRecordActivity;
import com.sytetec.nuzad.ui.activity.DiagnosticReportActivity;
import com.sytetec.nuzad.ui.activity.DoctorExpertListActivity;
import com.sytetec.nuzad.ui.activity.GMsVideoListActivity;
import com.sytetec.nuzad.ui.activity.MainActivity;
import com.sytetec.nuzad.ui.activity.TXVideoPlayerActivity;
import com.sytetec.nuzad.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import server.BackendServer;
import server.Store;
import server.VideoMethods;

/** GMs videos: recording, review and upload, the mother's list, the doctor's Video tab, the video tab and the player. */
@RunWith(RobolectricTestRunner.class)
public class GMsVideoTest {

    private static final String MOTHER = "13800000151";
    private static final String DOCTOR = "13900000152";

    private Store mStore;

    @Before
    public void setUp() {
        // A new server state for each test, so record counts start from zero.
        TestSupport.freshServer();
        mStore = BackendServer.store();
        // MainActivity makes these folders once the storage permission is granted
        new File(Constants.LOCAL_PARAM_IMAGE_DIR).mkdirs();
        new File(Constants.LOCAL_PARAM_CAMERA_DIR).mkdirs();
    }

    @Test
    public void recordingWithPauseAndResumeIsMergedIntoOneFileForReview() throws Exception {
        TestSupport.loginAs(0, MOTHER, "secret1");
        VideoRecordActivity rec = startRecorder(new Intent());
        // The center button starts recording; the test itself writes 40 s of MP4 at the segment
        // path the activity chose.
        rec.findViewById(R.id.bottom_center_button).performClick();
        writeMp4((String) field(rec, "currentVideoPath"), 40);
        rec.findViewById(R.id.bottom_left_button).performClick();
        assertEquals(getString(R.string.video_record_pause_txt), text(rec, R.id.video_rec_status_text));
        Thread.sleep(1100); // segments are named to the second
        rec.findViewById(R.id.bottom_left_button).performClick();
        writeMp4((String) field(rec, "currentVideoPath"), 30);
        rec.findViewById(R.id.bottom_center_button).performClick();
        // Stopping asks for confirmation; the right button confirms, and the review screen must
        // follow.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_btn).performClick();

        Intent review = nextStarted(rec);
        assertEquals(VideoPlayActivity.class.getName(), review.getComponent().getClassName());
        String path = review.getStringExtra("videoPath");
        // The merged file is named GMS_, six digits, an underscore, four digits and _002, in
        // DCIM/Camera.
        assertTrue(path, path.matches(".*/DCIM/Camera/GMS_\\d{6}_\\d{4}_002\\.mp4"));
        // 40 + 30 = 70 s shows the segments were joined, not replaced.
        assertEquals(70, mp4Seconds(path));
        // No segment file (VID_NUZAD_) or temporary merge file may be left in the image folder.
        for (String left : new File(Constants.LOCAL_PARAM_IMAGE_DIR).list()) {
            assertFalse(left, left.startsWith("VID_NUZAD_") || left.startsWith("tempMerge"));
        }
    }

    @Test
    public void fifteenMinutesStopTheReRecordingWhoseUploadAnswersTheDiagnosis() throws Exception {
        TestSupport.loginAs(0, MOTHER, "secret1");
        Store.Account m = mStore.accountByMobile(MOTHER);
        String first = VideoMethods.addUpload(mStore, m, "GMS_260101_0900_002", mp4(70));
        int diag = VideoMethods.payDiagnosis(mStore, m.mId, first, 101);
        VideoMethods.diagnose(mStore, String.valueOf(diag), diagnosticDoctor(), "0", "光线太暗，请重拍");

        VideoRecordActivity rec = startRecorder(new Intent().putExtra("DiagnosticId", diag).putExtra("PreFileId", first));
        rec.findViewById(R.id.bottom_center_button).performClick();
        writeMp4((String) field(rec, "currentVideoPath"), 900);
        // Moving the main looper just past 15 minutes (901 s) must make the recorder stop on its
        // own and show the complete status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15 * 60 + 1));
        assertEquals(getString(R.string.video_record_complete_txt), text(rec, R.id.video_rec_status_text));
        // The completion dialog's single button leads to review, and both ids must be carried
        // over.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn).performClick();
        Intent review = nextStarted(rec);
        assertEquals(diag, review.getIntExtra("DiagnosticId", 0));
        assertEquals(first, review.getStringExtra("PreFileId"));

        String path = review.getStringExtra("videoPath");
        // Registers a 48x64 frame for this path, so the review screen can take a cover image.
        ShadowMediaMetadataRetriever.addFrame(path, 1L, Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888));
        VideoPlayActivity play = Robolectric.buildActivity(VideoPlayActivity.class, review).setup().get();
        // 900 000 ms is accepted here; the next test shows that 930 000 ms is refused.
        shadowOf((VideoView) play.findViewById(R.id.video_play_view)).getOnPreparedListener().onPrepared(player(900000));
        play.findViewById(R.id.bottom_right_button).performClick();
        waitFor(() -> getString(R.string.gms_video_upload_complete).equals(text(play, R.id.progressbar_text)));
        // Two records: the first carries the diagnosis id, the paid flag and the 900 s duration,
        // and the second is flagged as a re-upload.
        List<JsonObject> videos = mStore.records("GmsVideos", m.mId);
        assertEquals(2, videos.size());
        assertEquals(diag, videos.get(0).get("DiagnosticId").getAsInt());
        assertEquals(1, videos.get(0).get("IsPaid").getAsInt());
        assertEquals(900, videos.get(0).get("Duration").getAsInt());
        assertEquals(1, videos.get(1).get("IsReUpload").getAsInt());
        // After a re-recording, the complete button leads home to MainActivity, not to the expert
        // list.
        play.findViewById(R.id.btn_progressbar_complete).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(play).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reviewUploadsOnlyVideosOfTheAllowedLengthThenLeadsToTheExperts() throws Exception {
        TestSupport.loginAs(0, MOTHER, "secret1");
        VideoPlayActivity play = review("GMS_260101_1000_002");
        MediaPlayer.OnPreparedListener prepared = shadowOf((VideoView) play.findViewById(R.id.video_play_view)).getOnPreparedListener();

        prepared.onPrepared(player(55000));
        play.findViewById(R.id.bottom_right_button).performClick();
        assertEquals(getString(R.string.video_duration_too_short), text(ShadowDialog.getLatestDialog(), R.id.dialog_content_txt));
        ShadowDialog.getLatestDialog().dismiss();
        prepared.onPrepared(player(930000));
        play.findViewById(R.id.bottom_right_button).performClick();
        assertEquals(getString(R.string.video_duration_too_long), text(ShadowDialog.getLatestDialog(), R.id.dialog_content_txt));
        ShadowDialog.getLatestDialog().dismiss();

        prepared.onPrepared(player(70000));
        play.findViewById(R.id.bottom_right_button).performClick();
        // Read after login: the mother's id is the key of her GmsVideos records.
        final String mother = Constants.strMyInfoId;
        waitFor(() -> getString(R.string.gms_video_upload_complete_goto_pay).equals(text(play, R.id.progressbar_text)));
        List<JsonObject> videos = mStore.records("GmsVideos", mother);
        assertEquals(1, videos.size());
        JsonObject v = videos.get(0);
        // The file's base name becomes the record's Name.
        assertEquals("GMS_260101_1000_002", v.get("Name").getAsString());
        assertEquals(70, v.get("Duration").getAsInt());
        // The cover sent with the video is stored with a _cover.jpg suffix.
        assertTrue(v.get("CoverUrl").getAsString().endsWith("_cover.jpg"));

        play.findViewById(R.id.btn_progressbar_complete).performClick();
        Intent next = shadowOf(play).getNextStartedActivity();
        assertEquals(DoctorExpertListActivity.class.getName(), next.getComponent().getClassName());
        // The expert list receives the new record's FileId, so payment attaches to this video.
        assertEquals(v.get("FileId").getAsString(), next.getStringExtra("VideoId"));
    }

    @Test
    public void anUploadWhoseReportNeverReachesTheServerEndsAsFailed() throws Exception {
        TestSupport.loginAs(0, MOTHER, "secret1");
        VideoPlayActivity play = review("GMS_260101_1100_002");
        shadowOf((VideoView) play.findViewById(R.id.video_play_view)).getOnPreparedListener().onPrepared(player(70000));
        play.findViewById(R.id.bottom_right_button).performClick();
        // the signature comes and the video goes up (its result not yet let in); the server is gone before the app
        // reports the upload
        for (int i = 0; i < 1500 && play.findViewById(R.id.progressbar_bg_layout).getVisibility() != View.VISIBLE; i++) {
            // Up to 1500 rounds of 20 ms, about 30 s, idling the main looper each round until the
            // progress overlay shows.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Joins the upload thread, so the video itself is up before the server stops.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("TXUGCPublish-upload")) {
                t.join();
            }
        }
        // Stopping now makes only the report that follows the upload fail.
        BackendServer.stop();
        try {
            waitFor(() -> (getString(R.string.video_upload_failed) + "，请重试").equals(text(play, R.id.progressbar_text)));
            assertEquals(getString(R.string.video_upload_failed), ShadowToast.getTextOfLatestToast());   // 视频已传上，登记失败
            play.findViewById(R.id.btn_progressbar_complete).performClick();
            assertEquals(View.GONE, play.findViewById(R.id.progressbar_bg_layout).getVisibility());
            // Closing the failure overlay starts no next screen.
            assertEquals(null, shadowOf(play).getNextStartedActivity());
        } finally {
            // Restarted in finally, so later tests find a running server even when an assertion
            // here fails.
            BackendServer.start();
        }
    }

    @Test
    public void motherPagesHerVideosDeletesUnpaidOnesAndReadsTheDiagnosis() throws Exception {
        TestSupport.loginAs(0, MOTHER, "secret1");
        Store.Account m = mStore.accountByMobile(MOTHER);
        byte[] mp4 = mp4(70);
        VideoMethods.addUpload(mStore, m, "GMS_260101_0900_002", mp4);
        String paid = VideoMethods.addUpload(mStore, m, "GMS_260101_0930_002", mp4);
        String unpaid = VideoMethods.addUpload(mStore, m, "GMS_260101_1000_002", mp4);
        VideoMethods.addUpload(mStore, m, "GMS_260101_1030_002", mp4);
        int diag = VideoMethods.payDiagnosis(mStore, m.mId, paid, 101);
        VideoMethods.diagnose(mStore, String.valueOf(diag), diagnosticDoctor(), "0", "宝宝哭闹，视频不合格");

        GMsVideoListActivity act = Robolectric.buildActivity(GMsVideoListActivity.class).setup().get();
        PullToRefreshListView ptr = act.findViewById(R.id.gms_video_list);
        ListView lv = ptr.getRefreshableView();
        waitFor(() -> rows(lv) != null && rows(lv).getCount() == 3);
        pullUp(ptr);
        waitFor(() -> rows(lv).getCount() == 4);

        // paid row (index 2): refused locally; unpaid row (index 1): deleted on the server
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 3, 3);
        // The left button confirms the delete; for the paid video the app refuses with a toast and
        // the server keeps the record.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_left_btn).performClick();
        assertEquals(getString(R.string.user_delete_gms_video_error), ShadowToast.getTextOfLatestToast());
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 2, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_left_btn).performClick();
        // The unpaid video needs a server round trip, after which the list reloads with three
        // rows.
        waitFor(() -> rows(lv).getCount() == 3);
        // The server now holds three records, and none of them is the unpaid one.
        assertEquals(3, mStore.records("GmsVideos", m.mId).size());
        for (JsonObject v : mStore.records("GmsVideos", m.mId)) {
            assertFalse(v.get("FileId").getAsString().equals(unpaid));
        }

        // After the delete, adapter row 1 is the paid, diagnosed video, whose report area offers a
        // re-recording.
        View paidRow = rows(lv).getView(1, null, lv);
        assertEquals(getString(R.string.gms_video_diagnostics_re_record), text(paidRow, R.id.gms_video_report_txt));
        paidRow.findViewById(R.id.gms_video_doctor_layout).performClick();
        // The doctor area opens a dialog with the hospital name; the report area opens the
        // diagnosis text.
        waitFor(() -> "北京市妇幼保健院".equals(text(ShadowDialog.getLatestDialog(), R.id.hospital_name)));
        paidRow.findViewById(R.id.gms_video_report_layout).performClick();
        waitFor(() -> "宝宝哭闹，视频不合格".equals(text(ShadowDialog.getLatestDialog(), R.id.dialog_report_content)));
        // The report dialog's right button starts a re-recording that carries the diagnosis id and
        // the old file id.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_btn).performClick();
        Intent again = shadowOf(act).getNextStartedActivity();
        assertEquals(VideoRecordActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(diag, again.getIntExtra("DiagnosticId", 0));
        assertEquals(paid, again.getStringExtra("PreFileId"));

        // Row 0 is unpaid, so its report area leads to payment in the expert list with that
        // record's FileId.
        rows(lv).getView(0, null, lv).findViewById(R.id.gms_video_report_layout).performClick();
        Intent pay = shadowOf(act).getNextStartedActivity();
        assertEquals(DoctorExpertListActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(mStore.records("GmsVideos", m.mId).get(0).get("FileId").getAsString(), pay.getStringExtra("VideoId"));
    }

    @Test
    public void paidVideoReachesTheDiagnosticDoctorWhoseReportTheMotherReads() throws Exception {
        diagnosticDoctor();
        Store.Account m = mStore.register(0, MOTHER, "secret1", "王妈妈");
        String file = VideoMethods.addUpload(mStore, m, "GMS_260101_1000_002", mp4(70));
        // the mother chooses the first expert hospital (101) and pays; WeChat (the stand-in) is set to answer paid
        TestSupport.loginAs(0, MOTHER, "secret1");
        ActivityController<DoctorExpertListActivity> experts = Robolectric.buildActivity(DoctorExpertListActivity.class,
                new Intent().putExtra("VideoId", file).putExtra("backTitle", R.string.gms)).setup();
        ListView hospitals = ((PullToRefreshListView) experts.get().findViewById(R.id.doctor_expert_list)).getRefreshableView();
        waitFor(() -> rows(hospitals) != null && rows(hospitals).getCount() == 3);
        // List positions count the header views, so first is the position of the first hospital
        // row.
        int first = hospitals.getHeaderViewsCount();
        hospitals.performItemClick(hospitals.getAdapter().getView(first, null, hospitals), first, 0);
        WXAPIFactory.sNextPayErrCode = 0;
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_pay_btn).performClick();
        Intent[] wechat = new Intent[1];
        // The WeChat launch is read from the application's started-activity queue.
        waitFor(() -> (wechat[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // Building WXPayEntryActivity with that Intent sets the shared pay result; pause then
        // resume lets the expert screen read it in onResume.
        Robolectric.buildActivity(WXPayEntryActivity.class, wechat[0]).setup();
        experts.pause().resume();
        JsonObject paidVideo = mStore.records("GmsVideos", m.mId).get(0);
        assertEquals(1, paidVideo.get("IsPaid").getAsInt());
        int diag = paidVideo.get("DiagnosticId").getAsInt();

        // defaultPage 2 opens the doctor's Video tab.
        Intent main = TestSupport.loginAs(1, DOCTOR, "secret2").putExtra("defaultPage", 2);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, main).setup();
        MainActivity act = home.get();
        ListView lv = ((PullToRefreshListView) act.findViewById(R.id.doctor_gms_video_list)).getRefreshableView();
        // Waits until the single video and a badge count of 1 are both present.
        waitFor(() -> rows(lv) != null && rows(lv).getCount() == 1 && act.getBadge().getBadgeNumber() == 1);
        // back from another screen (not the player): the list loads again from its first page
        home.pause().resume();
        waitFor(() -> rows(lv).getCount() == 1);

        View row = rows(lv).getView(0, null, lv);
        waitFor(() -> ("王妈妈 " + MOTHER).equals(text(row, R.id.gms_video_title)));
        // A video the doctor has not yet opened shows the new marker.
        assertEquals(View.VISIBLE, row.findViewById(R.id.gms_video_new).getVisibility());
        row.findViewById(R.id.gms_video_play_btn).performClick();
        Intent play = shadowOf(act).getNextStartedActivity();
        assertEquals(TXVideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player receives the record's stored Url.
        assertEquals(mStore.records("GmsVideos", m.mId).get(0).get("Url").getAsString(), play.getStringExtra("url"));

        row.findViewById(R.id.gms_video_report_layout).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.write_report_commit) != null);
        Dialog write = ShadowDialog.getLatestDialog();
        write.findViewById(R.id.write_report_commit).performClick();
        // Committing with no text is refused with a toast.
        assertEquals(getString(R.string.diagnose_content_empty), ShadowToast.getTextOfLatestToast());
        write.findViewById(R.id.btn_qualified).performClick();
        ((EditText) write.findViewById(R.id.write_report_edit_content)).setText("动作流畅，未见异常");
        write.findViewById(R.id.write_report_commit).performClick();
        // A submitted report takes the video off the pending list and clears the badge. DiagResult
        // 1 follows from the qualified button.
        waitFor(() -> rows(lv).getCount() == 0 && act.getBadge().getBadgeNumber() == 0);
        JsonObject v = mStore.records("GmsVideos", m.mId).get(0);
        assertEquals(1, v.get("DiagResult").getAsInt());

        // The diagnosed tab lists the video again, with the same DiagnosticId.
        act.findViewById(R.id.layout_diagnose_complete).performClick();
        waitFor(() -> rows(lv).getCount() == 1);
        assertEquals(diag, ((com.sytetec.nuzad.http.item.DoctorGMsVideoInfoItem) rows(lv).getItem(0)).DiagnosticId);

        // the mother opens her report from her video list
        TestSupport.loginAs(0, MOTHER, "secret1");
        GMsVideoListActivity mine = Robolectric.buildActivity(GMsVideoListActivity.class).setup().get();
        ListView videos = ((PullToRefreshListView) mine.findViewById(R.id.gms_video_list)).getRefreshableView();
        waitFor(() -> rows(videos) != null && rows(videos).getCount() == 1);
        rows(videos).getView(0, null, videos).findViewById(R.id.gms_video_report_layout).performClick();
        Intent[] report = new Intent[1];
        // (the started-activity queue is shared: earlier screens' intents come out first)
        waitFor(() -> (report[0] = shadowOf(mine).getNextStartedActivity()) != null
                && DiagnosticReportActivity.class.getName().equals(report[0].getComponent().getClassName()));
        Activity read = Robolectric.buildActivity(DiagnosticReportActivity.class, report[0]).setup().get();
        waitFor(() -> "北京市妇幼保健院".equals(text(read, R.id.hospital_name)));
        assertEquals("动作流畅，未见异常", text(read, R.id.diagnose_content));
    }

    @Test
    public void pregnantVideoTabSearchesRecommendsAndPlaysInThePlayer() throws Exception {
        Store.Account m = mStore.register(0, MOTHER, "secret1", "李妈妈");
        m.mUser.PregnancyStatus = 2;
        m.mUser.DueDate = "2030-01-01";
        Intent main = TestSupport.loginAs(0, MOTHER, "secret1").putExtra("defaultPage", 3);
        MainActivity act = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        ListView lv = ((PullToRefreshListView) act.findViewById(R.id.video_list)).getRefreshableView();
        waitFor(() -> rows(lv) != null && rows(lv).getCount() == 3);
        EditText search = act.findViewById(R.id.edt_search_video);
        search.setText("胎动");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> rows(lv).getCount() == 1);

        View row = rows(lv).getView(0, null, lv);
        assertEquals("如何数胎动", text(row, R.id.video_title));
        // 04:05 is 245 s, the 245000 ms duration registered for the player below.
        assertEquals("04:05", text(row, R.id.video_duration));
        row.findViewById(R.id.video_commend_img).performClick();
        waitFor(() -> mStore.records("VideoRecommends", m.mId + ":0").size() == 1);
        row.findViewById(R.id.video_play_btn).performClick();
        Intent playIntent = shadowOf(act).getNextStartedActivity();
        assertEquals(TXVideoPlayerActivity.class.getName(), playIntent.getComponent().getClassName());

        // The player takes its total time from the duration metadata registered for this url.
        ShadowMediaMetadataRetriever.addMetadata(playIntent.getStringExtra("url"), MediaMetadataRetriever.METADATA_KEY_DURATION, "245000");
        TXVideoPlayerActivity player = Robolectric.buildActivity(TXVideoPlayerActivity.class, playIntent).setup().get();
        assertEquals("如何数胎动", text(player, R.id.video_player_title));
        waitFor(() -> "04:05".equals(text(player, R.id.video_total_time)));
        // 100 s of looper time must move the seek bar to about 100000 ms, within 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        SeekBar seek = player.findViewById(R.id.seekbar);
        assertEquals(245000, seek.getMax());
        assertTrue(String.valueOf(seek.getProgress()), Math.abs(seek.getProgress() - 100000) <= 1000);
        assertTrue(text(player, R.id.video_progress_time).startsWith("01:"));
        // After 250 s in all, past the 245 s length, the progress text must read 00:00.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(150));
        assertEquals("00:00", text(player, R.id.video_progress_time));
    }

    // ---------------------------------------------------------------- helpers

    /** A diagnostic doctor of hospital 101 with a complete, verified profile. */
    private Store.Account diagnosticDoctor() {
        // Hospital 101 is the id used when payDiagnosis seeds a diagnosis; IsDiagnosticDoctor and
        // auth status 2 are set directly in the Store.
        Store.Account d = mStore.register(1, DOCTOR, "secret2", "张医生");
        d.mDoctor.IsDiagnosticDoctor = 1;
        d.mDoctor.HospitalId = "101";
        d.mDoctor.AreaId = "1101";
        d.mDoctor.DepartmentId = "1";
        d.mAuthStatus = 2;
        return d;
    }

    /** The recorder with a camera that offers a 640x480 video size (the shadow's default has none). */
    private static VideoRecordActivity startRecorder(Intent intent) {
        // Sets video-size-values on camera 0 and releases it before the activity opens the camera,
        // so its own open finds a 640x480 size.
        Camera camera = Camera.open(0);
        Camera.Parameters p = camera.getParameters();
        p.set("video-size-values", "640x480");
        camera.setParameters(p);
        camera.release();
        VideoRecordActivity rec = Robolectric.buildActivity(VideoRecordActivity.class, intent).setup().get();
        // Robolectric leaves the window's visibility GONE, which keeps the Chronometer from ticking
        rec.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        return rec;
    }

    /** What releasing a pull at the list's end does: the list's refresh listener runs. */
    @SuppressWarnings("unchecked")
    private static void pullUp(PullToRefreshListView ptr) throws Exception {
        // Reads PreviewBase's private field by reflection, so a rename of that field in the
        // library breaks this helper.
        Field f = com.handmark.pulltorefresh.library.PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
        f.setAccessible(true);
        ((com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener<ListView>) f.get(ptr)).onRefresh(ptr);
    }

    private static Intent nextStarted(Activity activity) {
        final Intent[] next = new Intent[1];
        // Polls until the activity has started something and returns that Intent, taking it off
        // the queue.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static MediaPlayer player(final int durationMs) {
        // 480x640 reports a portrait video; only the duration changes between calls.
        return new MediaPlayer() {
            @Override
            public int getVideoWidth() {
                return 480;
            }

            @Override
            public int getVideoHeight() {
                return 640;
            }

            @Override
            public int getDuration() {
                return durationMs;
            }
        };
    }

    private static Adapter rows(ListView lv) {
        // Unwraps the HeaderViewListAdapter the list uses, and returns null before any adapter is
        // set, so waitFor conditions can poll early.
        return lv.getAdapter() == null ? null : ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
    }

    private static String text(Object holder, int id) {
        // Looks the id up in an Activity, a Dialog or a View; a missing view gives null, so
        // waitFor can poll before it exists.
        View v = holder instanceof Activity ? ((Activity) holder).findViewById(id)
                : holder instanceof Dialog ? ((Dialog) holder).findViewById(id) : ((View) holder).findViewById(id);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared on the runtime class itself, not inherited
        // ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** An MP4 holding a silent-sized AAC track (8 kHz ADTS frames of 1024 samples) of about the given length. */
    private static byte[] mp4(int seconds) throws Exception {
        ByteArrayOutputStream adts = new ByteArrayOutputStream();
        int len = 7 + 4;
        // The frame count matches the length: 70 s gives round(70*8000/1024) = round(546.875) =
        // 547 frames. len equals the 11 bytes written per frame.
        for (int i = 0; i < Math.round(seconds * 8000 / 1024.0); i++) {
            adts.write(new byte[] {(byte) 0xFF, (byte) 0xF1, (byte) ((1 << 6) | (11 << 2)), (byte) (1 << 6),
                    (byte) (len >> 3), (byte) (((len & 7) << 5) | 0x1F), (byte) 0xFC, 0, 0, 0, 0});
        }
        Movie movie = new Movie();
        movie.addTrack(new AACTrackImpl(new MemoryDataSourceImpl(adts.toByteArray())));
        // The builder writes to a channel, so the MP4 goes through a temp file that is read back
        // and then deleted.
        File tmp = File.createTempFile("gms", ".mp4");
        FileOutputStream out = new FileOutputStream(tmp);
        new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        out.close();
        byte[] data = java.nio.file.Files.readAllBytes(tmp.toPath());
        tmp.delete();
        return data;
    }

    /** The review screen of a 70-second video of that name, written to the camera folder with its first frame. */
    private static VideoPlayActivity review(String name) throws Exception {
        String path = Constants.LOCAL_PARAM_IMAGE_DIR + "/Camera/" + name + ".mp4";
        writeMp4(path, 70);
        ShadowMediaMetadataRetriever.addFrame(path, 1L, Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888));
        return Robolectric.buildActivity(VideoPlayActivity.class, new Intent().putExtra("videoPath", path)).setup().get();
    }

    private static void writeMp4(String path, int seconds) throws Exception {
        // Creates the missing parent folders first.
        new File(path).getParentFile().mkdirs();
        java.nio.file.Files.write(new File(path).toPath(), mp4(seconds));
    }

    private static long mp4Seconds(String path) throws Exception {
        IsoFile iso = new IsoFile(path);
        MovieHeaderBox mvhd = iso.getMovieBox().getMovieHeaderBox();
        // Duration over timescale, rounded to whole seconds: 547 frames * 1024 / 8000 = 70.016 s
        // becomes 70.
        long s = Math.round((double) mvhd.getDuration() / mvhd.getTimescale());
        iso.close();
        return s;
    }
}
