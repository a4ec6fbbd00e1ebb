package com.galratix.MemoPlayer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * The start: plays the host's part for one screen and no more.
 * mvn -q test -Dtest=Launch [-Dactivity=TraActivity] [-Dextras=action=actionInfo,flagAudio=true] [-Dstorage=folder] [-Ddata=uri]
 *     [-Dclicks=viewId,screenOff,screenOn,viewId]
 * Extras are name=value pairs; true/false become booleans, whole numbers ints, the rest strings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.DeviceSurfaceView.class)
public class Launch {

	@Test
	public void start() throws Exception {
		String name = System.getProperty("activity", "MainFragment");
		File storage = new File(System.getProperty("storage", "target/storage")).getAbsoluteFile();
		Host.mount(storage);

		Class<?> screen = Class.forName(name.contains(".") ? name : "com.galratix.MemoPlayer." + name);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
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
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		java.util.Deque<ActivityController<Activity>> screens = new java.util.ArrayDeque<>();
		screens.push(controller);
		// what a user then taps, by view id, in the topmost window that shows it; screenOff/screenOn press the power key
		for (String click : System.getProperty("clicks", "").split(",")) {
			if (click.isEmpty()) continue;
			Activity top = screens.peek().get();
			if (click.startsWith("screenO")) Host.screen(screens.peek(), click.equals("screenOn"));
			else Host.find(top.getResources().getIdentifier(click, "id", top.getPackageName())).performClick();
			ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
			Host.follow(screens);
		}
		Activity activity = screens.peek().get();
		screen = activity.getClass();

		System.out.println("== " + screen.getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
		for (String text : Host.texts()) System.out.println(text);
		File png = new File("target/" + screen.getSimpleName() + ".png").getAbsoluteFile();
		Host.png(activity, png);
		System.out.println("== screenshot " + png);
	}
}
