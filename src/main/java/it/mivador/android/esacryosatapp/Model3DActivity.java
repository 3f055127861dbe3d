package it.mivador.android.esacryosatapp;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import it.mivador.android.sam.SceneGLSurfaceView;

/**
 * Shows the satellite 3D model. The native controller decides when the info button is shown and
 * enabled, and the button tells the name of the picked node.
 */
public class Model3DActivity extends Activity {

	static {
		System.loadLibrary("CryosatApp");
	}

	private static String TAG = "Model3DActivity";

	private SceneGLSurfaceView _gl_surface;
	private NativeInterface.AndroidModel3DInterface _model3d_controller;
	private Button _info_button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_model3d);

		_gl_surface = (SceneGLSurfaceView) findViewById(R.id.model3d_scene_view);
		_info_button = (Button) findViewById(R.id.model3d_info_btn);

		_model3d_controller = new NativeInterface.AndroidModel3DInterface(this);
		_model3d_controller.setCurrentSceneController("Model3D");
		// The controller answers through showModel3DInfoButton once it has the scene.
		_model3d_controller.setSceneView(_gl_surface.getSceneView());

		_info_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UtilsActivity.getInstance().showAlertDialog("Info",
						_model3d_controller.getModel3DSceneControllerPickedNode(), Model3DActivity.this);
			}
		});

		Button back_button = (Button) findViewById(R.id.model3d_back_btn);
		back_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setSelected(true);
				finish();
			}
		});

		Log.i(TAG, "Model3D: onCreate end");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "Model3D onPause");
		_gl_surface.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "Model3D onResume");
		_gl_surface.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "Model3D onDestroy");
	}

	/**
	 * Called by the native controller, possibly from another thread, so the button is changed on
	 * the UI thread.
	 */
	public void showModel3DInfoButton(final boolean on, final boolean enable) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_info_button.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
				_info_button.setEnabled(enable);
			}
		});
	}
}
