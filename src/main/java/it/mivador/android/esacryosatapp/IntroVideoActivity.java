/*
 * Full-screen player for one raw video resource. onCreate sets the fullscreen flag, points the
 * VideoView at an android.resource URI built from the package name and the int extra, and starts
 * playback. The completion listener finishes the activity. The other lifecycle callbacks only log.
 */
package it.mivador.android.esacryosatapp;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.VideoView;

/**
 * Plays, full screen, the raw video whose resource id is the "fileRes" extra and closes at its end.
 */
public class IntroVideoActivity extends Activity {

	static {
		// The native library is loaded once, when the class is first initialised, before any
		// instance is created.
		System.loadLibrary("CryosatApp");
	}

	private static String TAG = "IntroVideoActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_FULLSCREEN is passed as both value and mask, so only that flag is turned on.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_intro_video);

		// A missing extra gives 0, so the URI then ends in /0.
		int file_res = getIntent().getIntExtra("fileRes", 0);
		VideoView video_view = (VideoView) findViewById(R.id.intro_video_view);
		video_view.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + file_res));
		video_view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Finishing at the end of the video returns to whichever screen started this one.
				finish();
			}
		});
		video_view.start();

		Log.i(TAG, "Intro video: onCreate end");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "Intro video onPause");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "Intro video onDestroy");
	}
}
