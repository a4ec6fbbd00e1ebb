package com.galratix.MemoPlayer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the host's part for one screen and no more.
 * mvn -q test -Dtest=Launch [-Dactivity=TraActivity] [-Dextras=action=actionInfo,flagAudio=true] [-Dstorage=folder] [-Ddata=uri]
 *     [-Dclicks=viewId,screenOff,screenOn,viewId] [-Dclick=Text;menu:id;type:viewId=text;long:Text;back] [-Dsearchapp=package/Class] (an installed dictionary app)
 * Extras are name=value pairs; true/false become booleans, whole numbers ints, the rest strings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.DeviceSurfaceView.class)
public class Launch {

	@Test
	public void start() throws Exception {
		// With no -Dactivity the launcher screen, MainFragment, is started.
		String name = System.getProperty("activity", "MainFragment");
		File storage = new File(System.getProperty("storage", "target/storage")).getAbsoluteFile();
		// Mounted before the screen is built, so the screen's first start already sees this
		// folder.
		Host.mount(storage);
		if (!System.getProperty("searchapp", "").isEmpty()) Host.installSearchApp(System.getProperty("searchapp"));

		// A name with a dot is taken as a full class name; a bare name is looked up in the app's
		// package.
		Class<?> screen = Class.forName(name.contains(".") ? name : "com.galratix.MemoPlayer." + name);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		// An empty or absent property splits to one empty string, which is skipped. Text after the
		// first '=' is the value, so "a=b=c" gives key "a" the value "b=c". A number outside int
		// range fails the run in Integer.parseInt.
		for (String pair : System.getProperty("extras", "").split(",")) {
			if (!pair.contains("=")) continue;
			String key = pair.substring(0, pair.indexOf('='));
			String value = pair.substring(pair.indexOf('=') + 1);
			if (value.equals("true") || value.equals("false")) intent.putExtra(key, Boolean.parseBoolean(value));
			else if (value.matches("-?\\d+")) intent.putExtra(key, Integer.parseInt(value));
			else intent.putExtra(key, value);
		}

		if (!System.getProperty("data", "").isEmpty()) intent.setData(Uri.parse(System.getProperty("data")));

		@SuppressWarnings("unchecked")
		ActivityController<Activity> controller = Robolectric.buildActivity((Class<Activity>) screen, intent).setup();
		Host.settle();
		// The top of this stack is the screen the user sees; the bottom one is never popped.
		Deque<ActivityController<Activity>> stack = new ArrayDeque<>();
		stack.push(controller);
		follow(stack);
		// what a user then taps, by view id, in the topmost window that shows it; screenOff/screenOn press the power key
		for (String click : System.getProperty("clicks", "").split(",")) {
			if (click.isEmpty()) continue;
			Activity top = stack.peek().get();
			// "screenO" catches both power steps; only the exact "screenOn" turns the screen on.
			if (click.startsWith("screenO")) Host.screen(stack.peek(), click.equals("screenOn"));
			else Host.find(top.getResources().getIdentifier(click, "id", top.getPackageName())).performClick();
			// One second of main-looper time lets delayed work posted by the tap run before the
			// next step.
			ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
			Host.frames();
			follow(stack);
		}
		// -Dclick=Text;Text2 taps, in turn, what shows each text in the top screen; a menu:id step picks a menu item,
		// type:viewId=text types into that field (type:=text into the first one, for a field with no id), long:Text long-presses what shows the text, a back step presses the back key
		for (String step : System.getProperty("click", "").split(";")) {
			if (step.isEmpty()) continue;
			Activity top = stack.peek().get();
			if (step.equals("back")) {
				// Down and then up, as a key press arrives on a device.
				top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			}
			if (step.startsWith("type:")) {
				// A type step must hold '='. "type:query=hi" types "hi" into the field with id
				// "query".
				String id = step.substring(5, step.indexOf('='));
				EditText field = (EditText) (id.isEmpty() ? Host.field() : Host.find(top.getResources().getIdentifier(id, "id", top.getPackageName())));
				field.setText(step.substring(step.indexOf('=') + 1));
				field.setSelection(field.length()); // the cursor after the text, as typing leaves it
			}
			// Back and type steps always count as done; menu and text steps report whether their
			// target was found.
			boolean done = step.equals("back") || step.startsWith("type:") || (step.startsWith("menu:")
					? shadowOf(top).clickMenuItem(top.getResources().getIdentifier(step.substring(5), "id", top.getPackageName()))
					: Host.tap(step.replaceFirst("^long:", ""), step.startsWith("long:")));
			System.out.println("== tap " + step + (done ? "" : " (not found)"));
			Host.settle();
			Host.frames();
			follow(stack);
		}
		// The report and screenshot are of whatever screen is on top after the last step.
		Activity activity = stack.peek().get();
		screen = activity.getClass();

		System.out.println("== " + screen.getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
		for (String text : Host.texts()) System.out.println(text);
		File png = new File("target/" + screen.getSimpleName() + ".png").getAbsoluteFile();
		Host.png(activity, png);
		System.out.println("== screenshot " + png);
	}

	/** What the device does between screens: opens the app's activities the top one starts and
	 *  brings a finished one's result back to the one that started it for a result. */
	private static void follow(Deque<ActivityController<Activity>> stack) throws Exception {
		// Finished screens are unwound first, then newly started ones are opened, until neither is
		// left.
		while (true) {
			Activity top = stack.peek().get();
			if (top.isFinishing() && stack.size() > 1) {
				ActivityController<Activity> done = stack.pop();
				// The result is read before destroy() tears the screen down.
				int code = shadowOf(top).getResultCode();
				Intent data = shadowOf(top).getResultIntent();
				done.pause().stop().destroy();
				ActivityController<Activity> parent = stack.peek();
				// Only a request code of 0 or more hands a result back to the parent.
				Integer request = requests.remove(top);
				if (request != null && request >= 0) shadowOf(parent.get()).callOnActivityResult(request, code, data);
				// Undoes the INVISIBLE set on the parent when the child was opened.
				parent.get().getWindow().getDecorView().setVisibility(View.VISIBLE);
				parent.restart().resume();
				Host.surfaces(parent.get(), true);
				Host.settle();
				continue;
			}
			ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
			if (next == null) return;
			Class<?> target = null;
			if (next.intent.getComponent() != null) {
				// A class not on the test classpath leaves target null, and the intent is treated
				// as one for another app.
				try { target = Class.forName(next.intent.getComponent().getClassName()); } catch (ClassNotFoundException e) { }
			}
			// Intents outside the app are only printed, with a chooser's wrapped intent and its
			// extras. Nothing is opened for them.
			if (target == null || !Activity.class.isAssignableFrom(target)) {
				Intent inner = next.intent.getParcelableExtra(Intent.EXTRA_INTENT);
				System.out.println("== started " + next.intent + (inner != null ? " " + inner + " " + inner.getExtras() : ""));
				continue;
			}
			// The parent is paused and stopped before the child is built, in the order a device
			// uses.
			stack.peek().pause().stop();
			Host.surfaces(top, false);
			top.getWindow().getDecorView().setVisibility(View.INVISIBLE);
			@SuppressWarnings("unchecked")
			ActivityController<Activity> child = Robolectric.buildActivity((Class<Activity>) target, next.intent).setup();
			// The request code is kept per child instance, so the result finds its way back when
			// that child finishes.
			requests.put(child.get(), next.requestCode);
			stack.push(child);
			System.out.println("== opened " + target.getSimpleName());
			Host.settle();
		}
	}

	/**
	 * Keyed by activity instance; an entry is removed when its child is unwound.
	 */
	private static final Map<Activity, Integer> requests = new HashMap<>();
}
