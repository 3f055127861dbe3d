/*
 * Plain stand-in for the maker's 3D engine view (the engine's GL surface), which no registry
 * serves. There is no renderer: the view draws a dark background with a "3D scene" caption so it
 * is visibly a placeholder, and one worker thread stands in for the GL thread that runs the
 * queued scene work and the frames the native stand-in asks for.
 */
package it.mivador.android.sam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SceneGLSurfaceView extends View {

	private static final String TAG = "SceneGLSurfaceView";

	/**
	 * The work queued on the GL thread and not yet run. Tests read it by reflection to know when
	 * the queued work is done (the pool's own counts miss work being handed to its thread), so
	 * keep name and type.
	 */
	private static final AtomicInteger _gl_pending = new AtomicInteger();

	/** The GL thread: one daemon thread running queued work in order. */
	private static final ThreadPoolExecutor _gl_thread = new ThreadPoolExecutor(1, 1, 0L,
			TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
				Thread t = new Thread(r, "GLThread");
				t.setDaemon(true);
				return t;
			}) {
		@Override
		public void execute(Runnable r) {
			_gl_pending.incrementAndGet();
			super.execute(r);
		}

		@Override
		protected void afterExecute(Runnable r, Throwable t) {
			_gl_pending.decrementAndGet();
		}
	};

	private static volatile boolean _do_take_snapshot = false;

	/** The last created or attached view, the one a snapshot shows. Weak: it must not keep its activity. */
	private static volatile WeakReference<SceneGLSurfaceView> _last_view = new WeakReference<>(null);

	private final NativeInterface.AndroidSceneView _scene_view = new NativeInterface.AndroidSceneView();

	private final Paint _caption_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SceneGLSurfaceView(Context context) {
		this(context, null);
	}

	public SceneGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_caption_paint.setColor(Color.LTGRAY);
		_caption_paint.setTextAlign(Paint.Align.CENTER);
		_caption_paint.setTextSize(14 * getResources().getDisplayMetrics().density);
		_last_view = new WeakReference<>(this);
	}

	public NativeInterface.AndroidSceneView getSceneView() {
		return _scene_view;
	}

	public void onPause() {
		Log.d(TAG, "onPause");
	}

	public void onResume() {
		Log.d(TAG, "onResume");
	}

	public void queueEvent(Runnable r) {
		_gl_thread.execute(r);
	}

	/**
	 * A frame, as the engine draws one after the UI thread's current work: on the GL thread, the
	 * native stand-in makes the report it handed over (the controller's label callbacks).
	 */
	static void requestFrame(final long frame) {
		new Handler(Looper.getMainLooper()).post(() -> _gl_thread.execute(() -> _drawFrame(frame)));
	}

	private static native void _drawFrame(long frame);

	public static void setDoTakeSnapshot(boolean do_take_snapshot) {
		_do_take_snapshot = do_take_snapshot;
	}

	/** Draws the last scene view into a bitmap of its size once a snapshot was asked for, else null. */
	public static Bitmap getSnapshotBitmap() {
		SceneGLSurfaceView view = _last_view.get();
		if (!_do_take_snapshot || view == null)
			return null;
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		_last_view = new WeakReference<>(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0x10, 0x14, 0x20));
		float y = getHeight() / 2f - (_caption_paint.ascent() + _caption_paint.descent()) / 2f;
		canvas.drawText("3D scene", getWidth() / 2f, y, _caption_paint);
	}
}
