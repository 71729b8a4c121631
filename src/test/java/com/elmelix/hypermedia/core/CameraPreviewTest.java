/*
 * Tests CameraPreview against shadowed cameras inside a DBPlayerActivity opened on an empty
 * temporary folder. setUp registers two cameras, back (facing 0) and front (facing 1), both
 * mounted at 90 degrees. It also writes an 8x4 JPEG tagged with EXIF rotate 90, which JpegCamera
 * hands to every picture callback. show repeats the core's order (open, size lists, add to the
 * layout, setCamera, layout at 1280x800, surfaceChanged), and shoot reads the saved file's path
 * from the last CoreLib log and decodes it to check the turn.
 */
package com.elmelix.hypermedia.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cn.pelnevo.activity.DBPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraPreviewTest.JpegCamera.class)
public class CameraPreviewTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private DBPlayerActivity act;
	private MTopLayout layout;
	private Camera cam;

	/** The device's camera: its JPEG callback gets an 8x4 picture tagged as turned by 90 degrees. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * Static, because Robolectric makes the shadow instances itself; setUp fills it before any
		 * picture is taken.
		 */
		static byte[] jpeg;

		@Implementation
		protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback cb) {
			// Only the JPEG callback is called; the shutter and raw callbacks are ignored.
			cb.onPictureTaken(jpeg, null);
		}
	}

	@Before
	public void setUp() throws Exception {
		act = Robolectric.buildActivity(DBPlayerActivity.class,
				new Intent().putExtra(DBPlayerActivity.EXTRA_CONTENTS_PATH, tmp.getRoot().getPath())).setup().get();
		layout = (MTopLayout) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			info.orientation = 90;
			ShadowCamera.addCameraInfo(id, info);
		}
		Bitmap bm = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
		File f = tmp.newFile("p.jpg");
		try (FileOutputStream out = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		ExifInterface exif = new ExifInterface(f.getPath());
		// The tag is saved into the file, so the code under test has to read it back from the
		// bytes it receives.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();
		JpegCamera.jpeg = Files.readAllBytes(f.toPath());
		// Saved pictures are expected under DCIM, so the folder must exist first.
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
	}

	/** The core's steps: a preview of w x h over the layout, the camera, then the surface. */
	private CameraPreview show(int id, String sizes, int w, int h) {
		cam = Camera.open(id);
		Camera.Parameters p = cam.getParameters();
		// Raw Camera.Parameters keys: comma-separated WxH lists, which the supported-size getters
		// parse.
		p.set("preview-size-values", sizes);
		p.set("picture-size-values", sizes);
		cam.setParameters(p);
		CameraPreview preview = new CameraPreview(act, act, id, layout);
		layout.addView(preview, new FrameLayout.LayoutParams(w, h));
		preview.setCamera(cam, w, h);
		layout.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, 1280, 800);
		preview.surfaceChanged(preview.getHolder(), 0, w, h);
		return preview;
	}

	private static String size(Camera.Size s) {
		return s.width + "x" + s.height;
	}

	/** Takes a picture; returns the file handed to the core and its size. */
	private String shoot(CameraPreview preview, int id) {
		preview.takePictureCamera(id);
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CoreLib");
		// Works only while photoSetFileName is the last CoreLib log entry written during
		// takePictureCamera.
		String path = logs.get(logs.size() - 1).msg.replace("photoSetFileName: ", "");
		Bitmap b = BitmapFactory.decodeFile(path);
		return path + " " + b.getWidth() + "x" + b.getHeight();
	}

	@Test
	public void previewAtBestSizeTakesTurnedPictureAndIsRemoved() {
		CameraPreview preview = show(0, "1920x1080,1280x720,640x480", 640, 360);
		View surface = preview.getChildAt(0);
		// A 1280x720 preview size has the preview's own 16:9 ratio, so the surface fills the
		// preview with no bars.
		assertEquals("0 0 640 360", surface.getLeft() + " " + surface.getTop() + " " + surface.getRight() + " "
				+ surface.getBottom());
		assertEquals("1280x720", size(cam.getParameters().getPreviewSize()));
		assertEquals("1280x720", size(cam.getParameters().getPictureSize()));
		assertEquals(90, shadowOf(cam).getDisplayOrientation());
		assertTrue(shadowOf(cam).isPreviewing());

		// EXIF 90 on portrait content: a quarter turn.
		String shot = shoot(preview, 0);
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		// The 8x4 picture comes back 4x8, one quarter turn. The name is CameraCapture_ with 14
		// digits, and the preview leaves its parent after the shot.
		assertTrue(shot, shot.matches(dcim + "/CameraCapture_\\d{14}\\.jpg 4x8"));
		assertNull(preview.getParent());
	}

	@Test
	public void cameraGivenWithoutASizeKeepsItsOwnSizes() {
		cam = Camera.open(0);
		Camera.Parameters p = cam.getParameters();
		p.set("preview-size-values", "1280x720,640x480");
		cam.setParameters(p);
		CameraPreview preview = new CameraPreview(act, act, 0, layout);
		layout.addView(preview, new FrameLayout.LayoutParams(1000, 800));
		preview.setCamera(cam);
		layout.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, 1280, 800);
		// 640x480 is the nearest ratio to 1000x800: the surface keeps 4:3 across the width
		View surface = preview.getChildAt(0);
		// 1000 wide at 4:3 gives 750 high; (800 - 750) / 2 = 25 at the top, and 25 + 750 = 775 at
		// the bottom.
		assertEquals("0 25 1000 775", surface.getLeft() + " " + surface.getTop() + " " + surface.getRight() + " "
				+ surface.getBottom());
	}

	@Test
	public void bestSizeAndTurnsByContentAndCamera() {
		// No 16:10 size: the nearest ratio wins; sizes above 2048 do not count.
		show(0, "2560x1600,800x600,1280x720", 1280, 800);
		assertEquals("1280x720", size(cam.getParameters().getPreviewSize()));
		// Landscape content adds a quarter turn to EXIF 90 for the back camera (180) and takes one
		// away for the front camera (0, then mirrored).
		ReflectionHelpers.setField(layout, "mContentInfo", new ContentInfo(1));
		// A 180 turn and a 0 turn both keep the 8x4 shape, unlike the 4x8 of portrait content.
		assertTrue(shoot(show(0, "640x480", 640, 360), 0).endsWith(" 8x4"));
		assertTrue(shoot(show(1, "640x480", 640, 360), 1).endsWith(" 8x4"));
	}
}
