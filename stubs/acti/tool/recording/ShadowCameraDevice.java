// Stands in for the phone's camera pipeline behind a camera2 device: the surfaces of the device's
// current capture session receive the sensor's frames until the next session or close. (Robolectric's
// device posts the session callback to the handler given; a null handler means, as on a phone, the
// calling thread's looper.)
package acti.tool.recording;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl")
public class ShadowCameraDevice extends ShadowCameraDeviceImpl {
	private static final Set<Surface> FED = ConcurrentHashMap.newKeySet();
	private static volatile String filming;
	private final List<Surface> outputs = new ArrayList<>();
	@RealObject
	private CameraDevice device;

	/** Whether a camera session is sending frames into this surface now. */
	public static boolean feeds(Surface surface) {
		return surface != null && FED.contains(surface);
	}

	/** The id of the camera whose session ran last, or null while every camera is closed. */
	public static String filming() {
		return filming;
	}

	@Implementation
	protected void createCaptureSession(List<Surface> surfaces, CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException {
		super.createCaptureSession(surfaces, callback, handler != null ? handler : new Handler(Looper.myLooper()));
		FED.removeAll(outputs);
		outputs.clear();
		outputs.addAll(surfaces);
		FED.addAll(surfaces);
		filming = device.getId();
	}

	@Resetter
	public static void reset() {
		FED.clear();
		filming = null;
	}

	@Implementation
	protected void close() {
		FED.removeAll(outputs);
		outputs.clear();
		if (device.getId().equals(filming))
			filming = null;
		super.close();
	}
}
