/*
 * A single Robolectric test used as a launcher. It resolves the activity class from the activity
 * system property, or from the package's launch intent when that property is unset. It turns every
 * extra.* property into a typed intent extra and starts the activity through HostHelper. It then
 * prints the visible texts of the window and of any dialog that is showing. Finally it draws both
 * into one PNG, with the dialog's separate window centred over the activity.
 */
package it.mivador.android.esacryosatapp;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start here: `mvn -B test -Dtest=AppStart [-Dactivity=Name] [-Dextra.KEY=VALUE ...]`.
 * Starts the launcher activity, or the named one, prints its title and visible texts and those of
 * a dialog on top, and writes target/screens/Name.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String name = System.getProperty("activity");
		// With no name, the launcher activity is used. A name such as Model3DActivity is appended
		// to the package name after a dot.
		String class_name = (name == null || name.isEmpty())
				? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName()
				: app.getPackageName() + "." + name;
		Class<? extends Activity> activity_class = (Class<? extends Activity>) Class.forName(class_name);

		Intent intent = new Intent(app, activity_class);
		for (Map.Entry<Object, Object> property : System.getProperties().entrySet()) {
			String key = property.getKey().toString();
			// substring(6) drops the "extra." prefix, so -Dextra.fileRes=5 becomes the int extra
			// fileRes = 5.
			if (key.startsWith("extra."))
				putExtra(intent, key.substring(6), property.getValue().toString());
		}

		Activity activity = HostHelper.start(activity_class, intent).get();

		System.out.println("== " + activity_class.getSimpleName() + ": " + activity.getTitle());
		View decor = activity.getWindow().getDecorView();
		printTexts(decor);
		Dialog dialog = ShadowDialog.getLatestDialog();
		View dialog_decor = null;
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== Dialog");
			dialog_decor = dialog.getWindow().getDecorView();
			printTexts(dialog_decor);
		}

		// The bitmap takes the decor's laid-out size, so the decor must already be measured.
		// createBitmap rejects a zero width or height.
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		decor.draw(canvas);
		if (dialog_decor != null) {
			canvas.save();
			// The dialog has its own window, so it is drawn centred. A 480x800 decor with a
			// 400x300 dialog gives an offset of (40, 250).
			canvas.translate((decor.getWidth() - dialog_decor.getWidth()) / 2f, (decor.getHeight() - dialog_decor.getHeight()) / 2f);
			dialog_decor.draw(canvas);
			canvas.restore();
		}
		File file = new File("target/screens/" + activity_class.getSimpleName() + ".png");
		// mkdirs creates target/screens on the first run.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== Screen: " + file.getAbsolutePath());
	}

	/**
	 * true / false give a boolean, a whole number an int or, past the int range, a long; anything
	 * else a string.
	 */
	private static void putExtra(Intent intent, String key, String value) {
		if (value.equals("true") || value.equals("false"))
			intent.putExtra(key, Boolean.parseBoolean(value));
		else if (value.matches("-?\\d+")) {
			long number = Long.parseLong(value);
			// The int cast keeps only values that fit. 2147483648 casts to -2147483648, differs
			// from the original, and so stays a long.
			if (number == (int) number)
				intent.putExtra(key, (int) number);
			else
				intent.putExtra(key, number);
		}
		else
			intent.putExtra(key, value);
	}

	private static void printTexts(View view) {
		// A view that is invisible or gone is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Empty texts are left out, and newlines become spaces so each text prints on one
			// indented line.
			if (text.length() > 0)
				System.out.println("   " + text.toString().replace('\n', ' '));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				printTexts(group.getChildAt(i));
		}
	}
}
