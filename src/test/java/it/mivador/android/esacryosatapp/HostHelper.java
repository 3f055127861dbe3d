package it.mivador.android.esacryosatapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import it.mivador.android.esacryosatapp.servers.DropboxSignIn;
import it.mivador.android.esacryosatapp.servers.StubServers;
import it.mivador.android.sam.SceneGLSurfaceView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Does for the app the parts of the OS that Robolectric leaves out, for the tests and AppStart:
 * runs the IntentServices the app starts, hands their results back, grants the manifest's
 * permissions, gives the device a last known location, starts the stub servers, plays the browser
 * for the stand-in web pages and lets background and posted work finish.
 */
public class HostHelper {

	private static final long IDLE_LIMIT_MS = 30000;

	/** AsyncTasks run one at a time in the order executed, as AsyncTask.execute does on a device. */
	private static final Worker _async_tasks = new Worker();
	/** Each IntentService class handles its intents one at a time, in start order; services run side by side. */
	private static final Map<Class<?>, Worker> _services = new HashMap<>();
	private static final Map<Activity, ActivityController<?>> _controllers = new WeakHashMap<>();

	/**
	 * Starts the activity as the launcher would, after the app process is set up, and lets it
	 * settle.
	 */
	public static <T extends Activity> ActivityController<T> start(Class<T> activity_class, Intent intent) {
		setUpDevice();
		ActivityController<T> controller = Robolectric.buildActivity(activity_class, intent);
		_controllers.put(controller.get(), controller);
		controller.setup();
		idle();
		return controller;
	}

	public static <T extends Activity> ActivityController<T> start(Class<T> activity_class) {
		return start(activity_class, new Intent(RuntimeEnvironment.getApplication(), activity_class));
	}

	/**
	 * Starts the activity of the last intent the app started, as the OS would.
	 */
	@SuppressWarnings("unchecked")
	public static ActivityController<? extends Activity> startNextActivity() throws ClassNotFoundException {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Class<? extends Activity> activity_class = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return start(activity_class, intent);
	}

	static void setUpDevice() {
		// The servers the app talks to, once per JVM; stubs/hosts sends their names here.
		StubServers.start();

		Application app = RuntimeEnvironment.getApplication();
		try {
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
			shadowOf(app).grantPermissions(info.requestedPermissions);
			// The launcher's class is initialized first, as in the app's process: it loads the
			// native library that other activities use without loading it themselves.
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Class.forName(launch.getComponent().getClassName(), true, HostHelper.class.getClassLoader());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}

		String[] lat_lon = System.getProperty("location", "41.90,12.50").split(",");
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(Double.parseDouble(lat_lon[0]));
		location.setLongitude(Double.parseDouble(lat_lon[1]));
		location.setTime(System.currentTimeMillis());
		LocationManager location_manager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		shadowOf(location_manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(location_manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

		// Robolectric resets the override between tests.
		ShadowPausedAsyncTask.overrideExecutor(_async_tasks);
	}

	/**
	 * Runs started services, background tasks and posted work until nothing is left, or the limit
	 * passes.
	 */
	public static void idle() {
		long deadline = System.currentTimeMillis() + IDLE_LIMIT_MS;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			openStartedPage();
			runStartedServices();
			waitFor(_async_tasks::busy, deadline);
			for (Worker service : _services.values())
				waitFor(service::busy, deadline);
			waitFor(HostHelper::glThreadBusy, deadline);
			shadowOf(Looper.getMainLooper()).idle();
		} while (!quiet() && System.currentTimeMillis() < deadline);
	}

	/**
	 * idle() until the condition holds: for work on the app's own threads, which idle() can't
	 * see. Fails when the limit passes first.
	 */
	public static void idleUntil(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + IDLE_LIMIT_MS;
		idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("still waiting after " + IDLE_LIMIT_MS + " ms");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			idle();
		}
	}

	private static boolean quiet() {
		return shadowOf(Looper.getMainLooper()).isIdle()
				&& !_async_tasks.busy() && _services.values().stream().noneMatch(Worker::busy) && !glThreadBusy()
				&& shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null;
	}

	/**
	 * One thread running work in order, busy from execute until the work has run: the pool's own
	 * counts miss work being handed to its thread.
	 */
	private static class Worker extends ThreadPoolExecutor {

		private final AtomicInteger _pending = new AtomicInteger();

		Worker() {
			super(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		}

		@Override
		public void execute(Runnable command) {
			_pending.incrementAndGet();
			super.execute(command);
		}

		@Override
		protected void afterExecute(Runnable r, Throwable t) {
			_pending.decrementAndGet();
		}

		boolean busy() {
			return _pending.get() > 0;
		}
	}

	private static void waitFor(BooleanSupplier busy, long deadline) {
		while (busy.getAsBoolean() && System.currentTimeMillis() < deadline) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private static boolean glThreadBusy() {
		return ReflectionHelpers.<AtomicInteger>getStaticField(SceneGLSurfaceView.class, "_gl_pending").get() > 0;
	}

	/**
	 * Each IntentService does its work on a worker thread, as on a device.
	 */
	@SuppressWarnings("unchecked")
	private static void runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			final Intent work = intent;
			try {
				Class<? extends IntentService> service_class = (Class<? extends IntentService>) Class.forName(work.getComponent().getClassName());
				final IntentService service = Robolectric.buildService(service_class, work).create().get();
				_services.computeIfAbsent(service_class, c -> new Worker()).execute(new Runnable() {
					@Override
					public void run() {
						ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, work));
					}
				});
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * The browser, for a page the app opened that a stand-in answers: Dropbox's sign-in page, once
	 * the user signed in, redirects back into the app. The OS gives the redirect to the running
	 * activity that takes its scheme (the SDK's singleTask AuthActivity) as a new intent, and when
	 * that one finishes, resumes the activities under it.
	 */
	private static void openStartedPage() {
		Application app = RuntimeEnvironment.getApplication();
		Intent page = shadowOf(app).peekNextStartedActivity();
		String redirect = page != null && Intent.ACTION_VIEW.equals(page.getAction()) ? DropboxSignIn.redirect(page.getDataString()) : null;
		if (redirect == null)
			return;
		shadowOf(app).getNextStartedActivity();
		Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)).addCategory(Intent.CATEGORY_BROWSABLE);
		String taker = app.getPackageManager().resolveActivity(back, 0).activityInfo.name;

		// Robolectric left the app's activities resumed; under the browser they are paused.
		ActivityController<?> target = null;
		List<ActivityController<?>> under = new ArrayList<>();
		for (ActivityController<?> controller : _controllers.values()) {
			Activity activity = controller.get();
			if (activity.getApplication() != app || activity.isDestroyed())
				continue;
			if (activity.getClass().getName().equals(taker))
				target = controller;
			else if ((Boolean) ReflectionHelpers.callInstanceMethod(activity, "isResumed"))
				under.add(controller.pause());
		}
		if (target == null)
			throw new IllegalStateException("no running " + taker + " takes " + redirect);
		if ((Boolean) ReflectionHelpers.callInstanceMethod(target.get(), "isResumed"))
			target.pause();
		target.newIntent(back).resume();
		if (target.get().isFinishing()) {
			target.pause().stop().destroy();
			for (ActivityController<?> controller : under)
				controller.resume();
		}
	}

	/**
	 * As on a device, a result for a resumed activity pauses it, is delivered, then resumes it.
	 */
	static void deliverResult(Activity activity, int request_code, int result_code, Intent data) {
		ActivityController<?> controller = _controllers.get(activity);
		boolean resumed = controller != null && (Boolean) ReflectionHelpers.callInstanceMethod(activity, "isResumed");
		if (resumed)
			controller.pause();
		ReflectionHelpers.callInstanceMethod(activity, "onActivityResult",
				ClassParameter.from(int.class, request_code),
				ClassParameter.from(int.class, result_code),
				ClassParameter.from(Intent.class, data));
		if (resumed)
			controller.resume();
	}
}
