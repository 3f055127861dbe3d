/*
 * Starts three simple activities under Robolectric and checks what each shows and that its close
 * path finishes it. These are CreditsActivity's bundled credits page, IntroVideoActivity playing
 * the raw resource named in its fileRes extra, and Model3DActivity, whose info button follows its
 * scene controller.
 */
package it.mivador.android.esacryosatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Credits, the intro video and the 3D model screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {

	@Test
	public void creditsShowTheBundledPageUntilClosed() throws Exception {
		CreditsActivity activity = HostHelper.start(CreditsActivity.class).get();

		WebView web_view = (WebView) activity.findViewById(R.id.creditsWebView);
		assertEquals("file:///android_asset/html/credits_android.html", shadowOf(web_view).getLastLoadedUrl());
		// Opening the asset throws IOException if the page is missing from the assets, which the
		// URL check alone would not catch.
		activity.getAssets().open("html/credits_android.html").close();

		activity.findViewById(R.id.credits_cryosat_btn).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void introVideoPlaysItsFileAndClosesAtTheEnd() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), IntroVideoActivity.class);
		intent.putExtra("fileRes", R.raw.intro_vert);
		IntroVideoActivity activity = HostHelper.start(IntroVideoActivity.class, intent).get();

		VideoView video_view = (VideoView) activity.findViewById(R.id.intro_video_view);
		// The expected URI joins the package name and the resource id passed in fileRes.
		assertEquals("android.resource://" + activity.getPackageName() + "/" + R.raw.intro_vert,
				shadowOf(video_view).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(video_view).getCurrentVideoState());

		// Calling the completion listener by hand acts as the end of playback, after which the
		// activity must be finishing.
		shadowOf(video_view).getOnCompletionListener().onCompletion(null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void model3dInfoButtonFollowsTheController() {
		Model3DActivity activity = HostHelper.start(Model3DActivity.class).get();
		Button info_button = (Button) activity.findViewById(R.id.model3d_info_btn);
		// The controller answered the scene view by hiding the button.
		assertEquals(View.INVISIBLE, info_button.getVisibility());

		// The controller is read from the private field _model3d_controller through reflection so
		// the test can call it directly.
		NativeInterface.AndroidModel3DInterface controller = ReflectionHelpers.getField(activity, "_model3d_controller");
		controller.showModel3DInfoButton(true, true);
		// Idle before checking, so that the button change lands after pending work runs; with both
		// arguments true the button ends up shown and enabled.
		HostHelper.idle();
		assertTrue(info_button.isShown());
		assertTrue(info_button.isEnabled());

		info_button.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Info", shadowOf(dialog).getTitle().toString());

		activity.findViewById(R.id.model3d_back_btn).performClick();
		assertTrue(activity.isFinishing());
	}
}
