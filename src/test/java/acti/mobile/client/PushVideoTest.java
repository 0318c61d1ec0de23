package acti.mobile.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import acti.android.ActiveMobileClient.libary.R;
import acti.test.ServerRule;
import acti.test.Ui;
import acti.tool.recording.ShadowCameraDevice;
import acti.tool.view.ClearableEditText;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.util.Range;
import android.util.Size;
import android.view.View;

/** Pushing the phone's camera to the recorder: registration at login, the upload, the camera settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
public class PushVideoTest {
	@Rule
	public final ServerRule nvr = new ServerRule("NVR");
	private Activity app;

	@Before
	public void start() throws Exception {
		phone();
	}

	@Test
	public void pushesTheCameraToTheServerAndKeepsTheChosenSettings() throws Exception {
		Activity push = openPushVideo();
		String uuid = app.getSharedPreferences("Acti_Push_Video_Camera_Setting", Context.MODE_PRIVATE).getString("ACTi_Mobile_Client_UUID", "");
		Ui.tap(push, R.id.start_recording);
		Ui.waitUntil("frames from this phone", () -> nvr.server.uploadedFrames(uuid) > 20);
		assertTrue(nvr.server.lastRequest("/Media/pushVideo").target().startsWith("/Media/pushVideo?mobile_uuid=" + uuid + "&longitude="));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(Ui.screen(push), Ui.screen(push).startsWith("00:00:0"));
		Ui.tap(push, R.id.start_recording);
		Ui.waitUntil("the upload to end", () -> nvr.server.lastRequest("/Media/pushVideo").status == 200);
		int sent = nvr.server.uploadedFrames(uuid);
		Ui.settle(500);
		assertEquals(sent, nvr.server.uploadedFrames(uuid));

		Ui.tap(push, R.id.resolution);
		Ui.tap(push, R.id.resolution_hd);
		Ui.tap(push, R.id.switch_camera);
		Ui.settle(200);
		assertEquals("1", ShadowCameraDevice.filming());
		// The user leaves the app and comes back: still the front camera.
		Ui.life(push).pause().stop().restart().start().resume();
		Ui.settle(200);
		assertEquals("1", ShadowCameraDevice.filming());
		Ui.tap(push, R.id.close);
		Ui.life(push).pause().stop().destroy();

		push = openPushVideo();
		assertEquals(R.drawable.list_long_bg_press_land_2x, background(push, R.id.resolution_hd));
		assertEquals(R.drawable.list_long_bg_land_2x, background(push, R.id.resolution_fhd));
	}

	@Test
	public void onlyWhatThePhoneCameraCanDoIsOffered() throws Exception {
		Activity push = openPushVideo();
		Ui.tap(push, R.id.iso);
		assertTrue(shown(push, R.id.iso_frmae));
		assertTrue(shown(push, R.id.iso_800));
		assertFalse(shown(push, R.id.iso_1600)); // beyond the sensor
		Ui.tap(push, R.id.iso);
		assertFalse(shown(push, R.id.iso_frmae));
		Ui.tap(push, R.id.resolution);
		assertFalse(shown(push, R.id.iso_frmae));
		assertFalse(shown(push, R.id.resolution_4k)); // no 2160p profile
		assertEquals(R.drawable.list_long_bg_press_land_2x, background(push, R.id.resolution_fhd));
		Ui.tap(push, R.id.fps);
		assertFalse(shown(push, R.id.fps_10));
		assertTrue(shown(push, R.id.fps_15));
	}

	@Test
	public void aPhoneTheServerNoLongerKnowsGetsThePushFailedMessage() throws Exception {
		Activity push = openPushVideo();
		nvr.server.mobiles.clear(); // the phone is removed on the server
		Ui.tap(push, R.id.start_recording);
		String failed = Ui.string(R.string.push_video_fail);
		Ui.waitUntil(failed, () -> Ui.screen(push).contains(failed));
		assertTrue(shown(push, R.id.tool_frame)); // recording stopped
		assertEquals(0, nvr.server.uploadedFrames(app.getSharedPreferences("Acti_Push_Video_Camera_Setting", Context.MODE_PRIVATE).getString("ACTi_Mobile_Client_UUID", "")));
	}

	/** The phone: a back and a front camera (up to 1080p, ISO 100-800) and a microphone that records in real time. */
	private static void phone() {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			ShadowCamera.addCameraInfo(id, info);
			CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
			ShadowCameraCharacteristics s = Shadow.extract(c);
			s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480))
					.addOutputSize(new Size(720, 480)).addOutputSize(new Size(1280, 720)).addOutputSize(new Size(1920, 1080)).build());
			s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
			s.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 800));
			Shadows.shadowOf(cameras).addCamera(String.valueOf(id), c);
		}
		int[][] profiles = { { CamcorderProfile.QUALITY_480P, 720, 480 }, { CamcorderProfile.QUALITY_720P, 1280, 720 }, { CamcorderProfile.QUALITY_1080P, 1920, 1080 } };
		for (int[] p : profiles)
			ShadowCamcorderProfile.addProfile(0, p[0], ShadowCamcorderProfile.createProfile(0, 1, 2, 4000000, 30, p[1], p[2], 3, 64000, 1, 8000, p[0]));
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(size / 16); // 8 kHz, 16 bit
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
	}

	/** Logs in to the recorder (which registers the phone) and opens Push Video from the view selection menu. */
	private Activity openPushVideo() throws Exception {
		if (app == null) {
			app = Ui.launch();
			View screen = app.findViewById(R.id.fragment_container);
			Ui.tap(screen.findViewById(R.id.AddSiteBtn));
			String[][] form = { { "Office" }, { "127.0.0.1" }, { String.valueOf(nvr.server.getPort()) }, { "admin" }, { "admin123" } };
			int[] ids = { R.id.name_edit, R.id.host_edit, R.id.port_edit, R.id.account_edit, R.id.password_edit };
			for (int i = 0; i < ids.length; i++)
				Ui.type(((ClearableEditText) screen.findViewById(ids[i])).getEditText(), form[i][0]);
			Ui.tap(screen.findViewById(R.id.apply));
			Ui.tapRow(app, "Office");
			Ui.waitUntil("the view selection", () -> Ui.withText(app.getWindow().getDecorView(), "Entrance") != null);
		}
		Ui.tap(app.findViewById(R.id.fragment_container).findViewById(R.id.global_menu));
		Ui.tapInPopup(app, Ui.string(R.string.push_video));
		Activity push = Ui.next(app);
		Ui.settle(300);
		return push;
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).isShown();
	}

	private static int background(Activity a, int id) {
		return Shadows.shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}
}
