package com.fendador.mobiledisplaycalibration;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.sdk.i1d3.android.fendador.StandInColorimeter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * The start command (README "Start"). A stand-in for the device's system, the host the app would run on:
 * the launcher and the activity manager. It launches the app's launcher activity in Robolectric, lets the
 * main looper run as a user would wait (real time passes as well, for the background threads), starts
 * the activities the app asks for with the intents it sends, finishes what the app finishes and delivers
 * results. What a user would answer (a permission request, a photo picker) it leaves unanswered, unless
 * -Dallow=true (the user allows each permission asked) or -Dpick=file (the photo the user picks) says. Each
 * time a screen comes up or its texts change, it prints the activity's name and visible texts and saves a
 * PNG of the screen under target/screens/. It clicks nothing of itself.
 * <p>
 * Options: -Dseconds=N, how long the app runs (default 15); -Dtaps=id,id,... the taps the user makes
 * (view id names, each performed, in order, on the screen that shows it a second after the screen came up or the last tap).
 * <pre>mvn -B -ntp test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dtaps=TCacceptButton,PPacceptButton</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	private static final long STEP_MS = 100, TAP_AFTER_MS = 1000;

	/** An activity the host runs, with who asked for it. */
	private static class Screen {
		ActivityController<? extends Activity> controller;
		Activity activity;
		Screen caller;
		Intent intent;
		int requestCode;
		boolean stopped;
	}

	private final List<Screen> stack = new ArrayList<>();
	private final File screens = new File("target/screens");
	private long now;
	private long lastEvent;
	private String shown = "";
	private int saved;
	/** The photo the user picks when the app asks for one (-Dpick). */
	private Uri picked;

	/**
	 * Attaches the host-side stand-ins (stubs/robolectric) before the app starts. The analytics stand-in
	 * needs nothing here: it is main code (stubs/java). The stand-in colorimeter is plugged in while the app
	 * runs: -Dcolorimeter=S,S,... the seconds after the launch (on the app's clock) at which the user plugs
	 * it in, unplugs it, plugs it in again, ... (default 0, plugged in as the app starts; empty, never).
	 * -Dpick=file puts a photo among the device's photos, the one the user picks whenever the app asks for one.
	 */
	private void attachStandIns() throws Exception {
		String pick = System.getProperty("pick", "");
		if (!pick.isEmpty()) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DISPLAY_NAME, new File(pick).getName());
			picked = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(picked)) {
				out.write(Files.readAllBytes(new File(pick).toPath()));
			}
		}
		String[] times = System.getProperty("colorimeter", "0").split(",");
		for (int i = 0; i < times.length; i++) {
			boolean plugIn = i % 2 == 0;
			if (!times[i].isEmpty()) {
				new Handler(Looper.getMainLooper()).postDelayed(() -> {
					System.out.println("[" + now / 1000.0 + " s] the user " + (plugIn ? "plugs in" : "unplugs") + " the colorimeter");
					if (plugIn) {
						StandInColorimeter.plugIn();
					} else {
						StandInColorimeter.unplug();
					}
				}, (long) (Double.parseDouble(times[i]) * 1000));
			}
		}
	}

	@Test
	public void run() throws Exception {
		long seconds = Long.getLong("seconds", 15);
		String taps = System.getProperty("taps", "");
		Deque<String> toTap = new ArrayDeque<>(taps.isEmpty() ? List.of() : Arrays.asList(taps.split(",")));
		screens.mkdirs();
		for (File old : screens.listFiles()) {
			old.delete();
		}
		attachStandIns();
		Context context = RuntimeEnvironment.getApplication();
		start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), -1);
		while (now < seconds * 1000 && !stack.isEmpty()) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
			Thread.sleep(STEP_MS);
			now += STEP_MS;
			IntentForResult asked;
			while ((asked = shadowOf(top().activity).getNextStartedActivityForResult()) != null) {
				start(asked.intent, asked.requestCode);
			}
			closeFinished();
			if (!stack.isEmpty()) {
				show();
				tap(toTap);
			}
		}
		System.out.println(stack.isEmpty() ? "[" + now / 1000.0 + " s] the app has closed" : "[" + now / 1000.0 + " s] end of the run");
		System.out.println(saved + " screens saved in " + screens);
	}

	private Screen top() {
		return stack.get(stack.size() - 1);
	}

	/** Starts the activity an intent names, as the activity manager does; others are left unanswered. */
	private void start(Intent intent, int requestCode) throws Exception {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		if (info == null) {
			String[] permissions = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
			Intent answer = null;
			if (permissions != null && Boolean.getBoolean("allow")) {
				shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
				int[] granted = new int[permissions.length];
				answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
						.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", granted);
			} else if (Intent.ACTION_PICK.equals(intent.getAction()) && picked != null) {
				answer = new Intent().setData(picked);
			}
			System.out.println("[" + now / 1000.0 + " s] asks the user: "
					+ (permissions != null ? "permissions " + Arrays.toString(permissions) : intent)
					+ (answer == null ? " (left unanswered)" : answer.getData() != null ? " (the user picks " + answer.getData() + ")" : " (the user allows)"));
			if (answer != null) {
				shadowOf(top().activity).receiveResult(intent, Activity.RESULT_OK, answer);
			}
			return;
		}
		Screen screen = new Screen();
		screen.caller = stack.isEmpty() ? null : top();
		screen.intent = intent;
		screen.requestCode = requestCode;
		if (screen.caller != null) {
			screen.caller.controller.pause();
		}
		intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
		screen.controller = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup();
		screen.activity = screen.controller.get();
		if (screen.caller != null && !screen.activity.getWindow().isFloating()) {
			screen.caller.controller.stop();
			screen.caller.stopped = true;
		}
		stack.add(screen);
	}

	/** Destroys the activities that finished, resumes the one beneath and delivers its result. */
	private void closeFinished() {
		for (Screen screen : new ArrayList<>(stack)) {
			if (!screen.activity.isFinishing()) {
				continue;
			}
			boolean wasTop = screen == top();
			stack.remove(screen);
			if (wasTop) {
				screen.controller.pause();
			}
			Screen below = wasTop && !stack.isEmpty() ? top() : null;
			if (below != null && below.stopped) {
				below.controller.restart();
				below.stopped = false;
			}
			if (screen.requestCode >= 0 && stack.contains(screen.caller)) {
				shadowOf(screen.caller.activity).receiveResult(screen.intent,
						shadowOf(screen.activity).getResultCode(), shadowOf(screen.activity).getResultIntent());
			}
			if (below != null) {
				below.controller.resume();
			}
			screen.controller.close();
		}
	}

	/** Prints and saves the top screen when it has come up or its texts have changed. */
	private void show() throws Exception {
		View decor = top().activity.getWindow().getDecorView();
		if (decor.getWidth() == 0 || decor.isLayoutRequested()) {
			return;
		}
		StringBuilder texts = new StringBuilder();
		List<View> windows = new ArrayList<>();
		for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
			View root = WindowManagerGlobal.getInstance().getRootView(name);
			Screen owner = ownerOf(root);
			if (owner == null ? root.getVisibility() == View.VISIBLE : !owner.stopped) {
				windows.add(root);
			}
			if (root == decor || owner == null) {
				addTexts(root, texts);
			}
		}
		String screen = top().activity.getClass().getName() + "\n" + texts;
		if (screen.equals(shown)) {
			return;
		}
		shown = screen;
		lastEvent = now;
		File png = new File(screens, String.format("%02d-%s.png", ++saved, top().activity.getClass().getSimpleName()));
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		int[] at = new int[2];
		for (View window : windows) {
			if ((((WindowManager.LayoutParams) window.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
				canvas.drawColor(Color.argb((int) (255 * ((WindowManager.LayoutParams) window.getLayoutParams()).dimAmount), 0, 0, 0));
			}
			window.getLocationOnScreen(at);
			canvas.save();
			canvas.translate(at[0], at[1]);
			window.draw(canvas);
			canvas.restore();
		}
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.print("[" + now / 1000.0 + " s] " + screen.replaceFirst("\n", "  (" + png + ")\n"));
	}

	private Screen ownerOf(View window) {
		for (Screen screen : stack) {
			if (screen.activity.getWindow().getDecorView() == window) {
				return screen;
			}
		}
		return null;
	}

	private static void addTexts(View view, StringBuilder texts) {
		Rect visible = new Rect();
		if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0f || !view.getGlobalVisibleRect(visible)) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append("    ").append(((TextView) view).getText().toString().replace("\n", "\n    ")).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				addTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Makes the user's next tap on the screen showing its view, a second after the last change. */
	private void tap(Deque<String> toTap) {
		if (toTap.isEmpty() || now - lastEvent < TAP_AFTER_MS) {
			return;
		}
		Activity activity = top().activity;
		View view = activity.findViewById(activity.getResources().getIdentifier(toTap.peek(), "id", activity.getPackageName()));
		if (view == null || !view.isShown()) {
			return;
		}
		System.out.println("[" + now / 1000.0 + " s] the user taps " + toTap.pop());
		lastEvent = now;
		long time = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
