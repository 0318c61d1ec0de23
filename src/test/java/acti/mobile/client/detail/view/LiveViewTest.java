package acti.mobile.client.detail.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import acti.android.ActiveMobileClient.libary.R;
import acti.test.ServerRule;
import acti.test.Sites;
import acti.test.Ui;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import server.FrameWriter;

/** Live view of a camera and what the user does with it: PTZ, presets, patrols, outputs, recording, snapshots, talk. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewTest {
	@Rule
	public final ServerRule nvr = new ServerRule("NVR");
	private Activity live;

	@After
	public void stop() {
		if (live != null)
			Ui.life(live).pause().stop().destroy();
	}

	@Test
	public void showsTheCamerasStreamAndSwipesToTheNextCamera() throws Exception {
		open("admin", "admin123");
		assertEquals("1 Lobby", title());
		assertNotNull("the enlarged stream", nvr.server.lastRequest("/Media/Streaming?deviceid=1&streamid=2"));
		assertTrue("Lobby's picture", Ui.share(frame(), FrameWriter.colour("1")) > 0.05);
		Ui.tap(live, R.id.stream_switcher);
		Ui.tapInPopup(live, "Media Stream 1");
		assertNotNull(nvr.server.awaitRequest("/Media/Streaming?deviceid=1&streamid=1", 5000));

		Ui.drag(live.findViewById(R.id.pager), -live.findViewById(R.id.pager).getWidth() * 0.6f, 0);
		Ui.waitUntil("the car park's picture", () -> frame() != null && Ui.share(frame(), FrameWriter.colour("2")) > 0.05);
		assertEquals("2 Car park entry", title());
		assertEquals(0, Ui.share(frame(), FrameWriter.colour("1")), 0.001);
		assertEquals("no PTZ camera: no presets", View.GONE, live.findViewById(R.id.present_point).getVisibility());
	}

	@Test
	public void movesTheCameraGoesToAPresetAndStartsAPatrol() throws Exception {
		open("admin", "admin123");
		Ui.tap(live, R.id.ptz);
		Ui.tapInPopup(live, 2); // optical PTZ (after close and digital)
		Ui.drag(shown(), shown().getWidth() / 3f, 0);
		assertNotNull(nvr.server.awaitRequest("/Media/Device/PTZ?deviceid=1&action=PANTILTSTOP", 5000));
		assertNotNull("dragging the picture right turns the camera left", nvr.server.lastRequest("/Media/Device/PTZ?deviceid=1&action=PANLEFT&Param1=5"));

		Ui.tap(live, R.id.present_point);
		Ui.tapInPopup(live, "Desk");
		Ui.waitUntil("the preset", () -> "PRESETGOTO,2".equals(nvr.server.ptz.get("1")));

		Ui.tap(live, R.id.preset_tour);
		Ui.tapInPopup(live, "Doors only");
		Ui.waitUntil("the patrol", () -> "2".equals(nvr.server.patrols.get("1")));
		assertNotNull("the running one stopped first", nvr.server.lastRequest("/Media/Device/Patrol/stopPatrol?deviceid=1"));
	}

	@Test
	public void switchesTheOutputAndRecordsByHand() throws Exception {
		open("admin", "admin123");
		Ui.tap(live, R.id.Do);
		Ui.tapInPopup(live, 0);
		Ui.waitUntil("the output on", () -> Integer.valueOf(1).equals(nvr.server.outputs.get("cam:1:1")));
		Ui.tap(live, R.id.Do);
		Ui.tapInPopup(live, 0);
		Ui.waitUntil("the output off", () -> Integer.valueOf(0).equals(nvr.server.outputs.get("cam:1:1")));

		View record = live.findViewById(R.id.manual_record);
		Ui.tap(record);
		Ui.waitUntil("recording", () -> nvr.server.manualRecord.contains("1"));
		Ui.settle(500); // the server's record status comes back on the message stream
		assertTrue(record.isActivated());
		Ui.tap(record);
		Ui.waitUntil("recording stopped", () -> nvr.server.manualRecord.isEmpty());
		Ui.settle(500);
		assertFalse(record.isActivated());
	}

	@Test
	public void savesASnapshotAndTalksThroughTheMicrophone() throws Exception {
		open("admin", "admin123");
		Shadows.shadowOf(live.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Ui.tap(live, R.id.snapshot);
		File[] saved = new File(Environment.getExternalStorageDirectory(), "MobileClient").listFiles();
		assertEquals(1, saved.length);
		assertTrue("the frame shown", Ui.share(BitmapFactory.decodeStream(new FileInputStream(saved[0])), FrameWriter.colour("1")) > 0.3);
		ContentValues row = Shadows.shadowOf(live.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals("the gallery row", saved[0].getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals("MobileClient", row.getAsString(MediaStore.Images.ImageColumns.DESCRIPTION));
		assertTrue(windows().contains(Ui.string(R.string.SavePhotoMsg) + "\n"));

		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() { // a microphone: 16 bytes a millisecond
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(size / 16);
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		});
		View talk = live.findViewById(R.id.audio_talk);
		Ui.tap(talk);
		assertFalse("asks for the microphone first", talk.isActivated());
		Shadows.shadowOf(live.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		Ui.tap(talk);
		Ui.waitUntil("the voice at the camera", () -> nvr.server.uploadedFrames("talk:1") >= 5);
		Ui.tap(talk);
		Ui.waitUntil("the talk ended", () -> nvr.server.lastRequest("/Media/AudioTransfer?deviceid=1").status == 200);
		assertFalse(talk.isActivated());
	}

	@Test
	public void userWithoutThosePermissionsGetsNoOutputsRecordingOrTalk() throws Exception {
		open("guard", "guard123");
		assertFalse(live.findViewById(R.id.Do).isEnabled());
		assertFalse(live.findViewById(R.id.manual_record).isEnabled());
		assertFalse(live.findViewById(R.id.audio_talk).isEnabled());
		assertEquals(View.GONE, page().findViewById(R.id.manual_record_warning).getVisibility());
		assertTrue("PTZ is allowed", live.findViewById(R.id.present_point).isEnabled());
	}

	@Test
	public void whenTheServerStopsTheWaitSpinnerReturnsAndTheToolsTurnOff() throws Exception {
		open("admin", "admin123");
		assertTrue(live.findViewById(R.id.snapshot).isEnabled());
		nvr.server.stop();
		Ui.settle(25000); // the stream gives up after 30 s without a frame
		Ui.waitUntil("the spinner", () -> page().findViewById(R.id.progress_bar_frame).getVisibility() == View.VISIBLE);
		Ui.waitUntil("the tools off", () -> !live.findViewById(R.id.snapshot).isEnabled());
		assertFalse(live.findViewById(R.id.ptz).isEnabled());
	}

	@Test
	public void aPinchZoomStopsWhenItsLastFingerLiftsLate() throws Exception {
		open("admin", "admin123");
		Ui.tap(live, R.id.ptz);
		Ui.tapInPopup(live, 2); // optical PTZ
		View v = shown();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - 60, y, 0));
		v.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, 60));
		for (int i = 1; i <= 5; i++) // the fingers spread apart
			v.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_MOVE, x, y, 60 + 40 * i));
		v.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, 260));
		assertNotNull(nvr.server.awaitRequest("/Media/Device/PTZ?deviceid=1&action=ZOOMIN", 5000));
		Thread.sleep(300); // one finger stays a while
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x - 260, y, 0));
		assertNotNull("the zoom stops", nvr.server.awaitRequest("/Media/Device/PTZ?deviceid=1&action=ZOOMSTOP", 5000));
	}

	/** Two fingers on a line through (x, y), this far to each side of it. */
	private static MotionEvent fingers(long down, int action, float x, float y, float spread) {
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			ids[i].id = i;
			ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			at[i].x = x + (i == 0 ? -spread : spread);
			at[i].y = y;
			at[i].pressure = at[i].size = 1;
		}
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, ids, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	/** Logs in, opens the view "Entrance" and its first camera (Lobby) live, and waits for its picture. */
	private void open(String user, String password) throws Exception {
		Activity app = Ui.launch();
		Sites.addAndOpen(app, Sites.SERVER, "Office", nvr.server.getPort(), user, password);
		Ui.waitUntil("the views", () -> Ui.withText(app.getWindow().getDecorView(), "Entrance") != null);
		Ui.tapRow(app, "Entrance");
		Activity overview = Ui.next(app);
		Ui.tap(overview, R.id.camera1);
		Ui.tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 0); // Live View
		Ui.life(overview).pause();
		live = Ui.next(overview);
		Ui.life(overview).stop();
		Ui.waitUntil("the picture", () -> frame() != null);
	}

	/** The live view of the page on screen: the only one shown. */
	private SurfaceView shown() {
		return find(live.getWindow().getDecorView());
	}

	private static SurfaceView find(View v) {
		if (v.getId() == R.id.live_view && v.getVisibility() == View.VISIBLE)
			return (SurfaceView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			SurfaceView found = find(((ViewGroup) v).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	private View page() {
		View v = shown();
		while (v.findViewById(R.id.camera_title) == null)
			v = (View) v.getParent();
		return v;
	}

	private String title() {
		return ((TextView) page().findViewById(R.id.camera_title)).getText().toString();
	}

	private Bitmap frame() {
		SurfaceView v = shown();
		return v == null ? null : ((ShadowSurfaceView) Shadow.extract(v)).getFrame();
	}

	/** What the app's own windows (pop-ups and tips) show. */
	private String windows() {
		StringBuilder s = new StringBuilder();
		for (View w : ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews())
			s.append(Ui.text(w));
		return s.toString();
	}
}
