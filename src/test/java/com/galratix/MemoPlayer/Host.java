package com.galratix.MemoPlayer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.galratix.MemoPlayer.galratixUtil.StorageUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import static org.robolectric.Shadows.shadowOf;

/** What the device gives the app: storage, its permission, the media store and the screen. */
public class Host {
	static final String[] AUDIO = {"mp3", "m4a", "wav", "ogg", "aac", "flac"};
	static final String[] VIDEO = {"mp4", "3gp", "mkv", "webm", "avi"};
	/**
	 * Each row is {id, path, title, duration ms, isAudio}; ids start at 1 in scan order.
	 */
	static final List<Object[]> media = new ArrayList<>();

	/** Mounts external storage on dir, grants storage permission and makes dir's media known. */
	public static void mount(File dir) {
		dir.mkdirs();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
		// StorageUtil's statics are set directly so the app resolves its storage under dir.
		StorageUtil.storageMode = 0;
		StorageUtil.appContext = app;
		// Cleared first, so mounting again replaces the known media rather than adding duplicates.
		media.clear();
		scan(dir);
		// "media" is the authority MediaStore URIs use, so the app's queries land in
		// MediaStoreProvider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		installStore(app);
	}

	/** The Play Store's billing service, which the billing library finds and binds to: the stand-in, owning nothing. */
	static void installStore(Application app) {
		InAppBillingService.resetForTest();
		ComponentName store = new ComponentName("com.android.vending", InAppBillingService.class.getName());
		// The billing library looks for this action in the store's package, so both must match for
		// it to bind.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(store.getPackageName());
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addServiceIfNotPresent(store);
		pm.addIntentFilterForService(store, new IntentFilter(bind.getAction()));
		// Binding with this intent returns a fresh InAppBillingService.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind.setComponent(store), store, new InAppBillingService());
	}

	/** Installs an app (package/Class) whose activity answers searches, as a dictionary app does. */
	public static void installSearchApp(String name) {
		ComponentName component = ComponentName.unflattenFromString(name);
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEARCH);
		// Implicit activity intents carry CATEGORY_DEFAULT, so without it no search would resolve
		// to this activity.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(component, filter);
	}

	private static void scan(File dir) {
		File[] files = dir.listFiles();
		// listFiles gives null for an unreadable folder; it is skipped.
		if (files == null) return;
		for (File f : files) {
			if (f.isDirectory()) { scan(f); continue; }
			String name = f.getName().toLowerCase();
			// With no dot lastIndexOf is -1 and the whole name counts as the extension.
			String ext = name.substring(name.lastIndexOf('.') + 1);
			boolean audio = java.util.Arrays.asList(AUDIO).contains(ext);
			if (!audio && !java.util.Arrays.asList(VIDEO).contains(ext)) continue;
			int duration = duration(f);
			// The title drops only the last extension: "a.b.mp4" gives "a.b".
			media.add(new Object[] {(long) media.size() + 1, f.getAbsolutePath(), f.getName().replaceFirst("\\.[^.]*$", ""), (long) duration, audio});
			// The media player is told the same length, so playback reports what the media store
			// lists.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(duration, 0));
		}
	}

	/** Length in ms read from the file itself (WAV/AIFF/AU through javax.sound, MP4/M4A from its mvhd box). */
	static int duration(File f) {
		try {
			AudioFileFormat format = AudioSystem.getAudioFileFormat(f);
			// Frames to ms, e.g. 88200 frames at 44100 Hz give 2000 ms.
			return (int) (format.getFrameLength() * 1000L / (long) format.getFormat().getFrameRate());
		} catch (Exception notSound) { }
		try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
			// At most 8 MiB (8 << 20) is read, so an mvhd box beyond that gives 0.
			byte[] data = new byte[(int) Math.min(in.length(), 8 << 20)];
			in.readFully(data);
			// i starts at 4: a box's 4-byte size comes before its type.
			for (int i = 4; i + 24 < data.length; i++) {
				if (data[i] == 'm' && data[i + 1] == 'v' && data[i + 2] == 'h' && data[i + 3] == 'd') {
					// Version 1 stores the two times and the duration in 64 bits, version 0 in 32.
					boolean v1 = data[i + 4] == 1;
					// Skips type and version/flags (8 bytes), then both times (16 or 8 bytes),
					// landing on the timescale.
					int p = i + 8 + (v1 ? 16 : 8);
					long scale = u32(data, p);
					long length = v1 ? (u32(data, p + 4) << 32 | u32(data, p + 8)) : u32(data, p + 4);
					// Timescale units to ms, e.g. 36000 at scale 600 gives 60000; a scale of 0
					// throws and ends in 0.
					return (int) (length * 1000 / scale);
				}
			}
		} catch (Exception e) { }
		return 0;
	}

	private static long u32(byte[] b, int p) {
		// Big-endian unsigned; & 0xffL keeps bytes of 0x80 and up from extending their sign.
		return ((b[p] & 0xffL) << 24) | ((b[p + 1] & 0xffL) << 16) | ((b[p + 2] & 0xffL) << 8) | (b[p + 3] & 0xffL);
	}

	/** The rows Android's media store would hold for the mounted files. */
	public static class MediaStoreProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A null projection gets these four columns.
			String[] columns = projection != null ? projection : new String[] {"_id", "_data", "title", "duration"};
			MatrixCursor cursor = new MatrixCursor(columns);
			// Audio and video rows are told apart by the /audio/ segment of MediaStore's URIs.
			boolean audio = uri.getPath().contains("/audio/");
			String last = uri.getLastPathSegment();
			// One row by a numeric last segment or an "_id=?" selection; any other selection is
			// ignored and every row of the kind returned.
			String id = last != null && last.matches("\\d+") ? last : ("_id=?".equals(selection) ? args[0] : null);
			for (Object[] row : media) {
				if ((Boolean) row[4] != audio || (id != null && !id.equals(String.valueOf(row[0])))) continue;
				Object[] values = new Object[columns.length];
				for (int i = 0; i < columns.length; i++) {
					String c = columns[i];
					// _display_name gives the title without extension; unknown columns are null.
					values[i] = c.equals("_id") ? row[0] : c.equals("_data") ? row[1] : c.equals("title") || c.equals("_display_name") ? row[2] : c.equals("duration") ? row[3] : null;
				}
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The texts a user sees in every window (activity, dialogs, popups) and the last toast. */
	public static List<String> texts() {
		List<String> out = new ArrayList<>();
		// Windows not shown are skipped, so a dismissed dialog's text does not count.
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (root.isShown()) collect(root, out);
		}
		if (ShadowToast.getTextOfLatestToast() != null) out.add("toast: " + ShadowToast.getTextOfLatestToast());
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(notifications).getAllNotifications()) {
			out.add("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		return out;
	}

	/**
	 * Services started while the screen is off, kept until they stop themselves.
	 */
	static final List<ServiceController<Service>> services = new ArrayList<>();

	/**
	 * The power key. Off: the screen on top is paused and stopped, and the services the app then
	 * starts run. On: they see the screen on for a second, those that stopped themselves end, and
	 * the screen on top comes back.
	 */
	@SuppressWarnings("unchecked")
	public static void screen(ActivityController<Activity> top, boolean on) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
		// Hidden while off, so texts() and tap() skip the screen.
		top.get().getWindow().getDecorView().setVisibility(on ? View.VISIBLE : View.INVISIBLE);
		if (!on) {
			// Paused then stopped, the order a device uses, before its surfaces go.
			top.pause().stop();
			surfaces(top.get(), false);
			// Every start queued while stopping is created and run now, with flags 0 and startId
			// 1.
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
				services.add(Robolectric.buildService((Class<Service>) Class.forName(intent.getComponent().getClassName()), intent).create().startCommand(0, 1));
				System.out.println("== service " + intent.getComponent().getShortClassName() + " started");
			}
			return;
		}
		// A second of clock lets the services react to the screen coming on before the self-stop
		// check.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Iterated over a copy because services is changed inside the loop.
		for (ServiceController<Service> service : new ArrayList<>(services)) {
			if (!shadowOf(service.get()).isStoppedBySelf()) continue;
			service.destroy();
			services.remove(service);
			System.out.println("== service " + service.get().getClass().getSimpleName() + " stopped itself");
		}
		// The screen comes back before its surfaces are created, as on a device.
		top.restart().resume();
		surfaces(top.get(), true);
	}

	/** What the device does to a screen's surfaces: destroyed when it stops, created again once it shows. */
	public static void surfaces(Activity activity, boolean shown) {
		for (View view : views(activity.getWindow().getDecorView())) {
			if (!(view instanceof SurfaceView)) continue;
			// The cast holds only while DeviceSurfaceView is the shadow in use for SurfaceView.
			DeviceHolder holder = ((DeviceSurfaceView) Shadow.extract(view)).holder;
			// Posted, so the surface arrives on a later looper turn, sized as the view is then.
			if (shown) new Handler(Looper.getMainLooper()).post(() -> holder.create(view.getWidth(), view.getHeight()));
			else holder.destroy();
		}
	}

	/** A window's views, the root first. */
	static List<View> views(View root) {
		List<View> views = new ArrayList<>();
		views.add(root);
		// Indexed loop because views grows while it is walked; this gives breadth-first order.
		for (int i = 0; i < views.size(); i++) {
			View view = views.get(i);
			if (view instanceof ViewGroup) for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) views.add(((ViewGroup) view).getChildAt(c));
		}
		return views;
	}

	/** The first text field in the topmost window that shows one, for a field made in code with no id. */
	public static EditText field() {
		List<View> roots = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
		// Later window views are taken as the ones on top.
		for (int i = roots.size() - 1; i >= 0; i--) {
			for (View view : views(roots.get(i))) {
				if (view instanceof EditText && view.isShown()) return (EditText) view;
			}
		}
		throw new IllegalArgumentException("no text field shown");
	}

	/** The view with this id in the topmost window that shows one. */
	public static View find(int id) {
		List<View> roots = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
		for (int i = roots.size() - 1; i >= 0; i--) {
			View view = roots.get(i).findViewById(id);
			if (view != null && view.isShown()) return view;
		}
		throw new IllegalArgumentException("no view shown with id " + id);
	}

	private static void collect(View view, List<String> out) {
		collect(view, out, true);
	}

	private static void collect(View view, List<String> out, boolean shownOnly) {
		// Rows built off screen are never shown, so for them plain visibility is checked instead.
		if (shownOnly ? !view.isShown() : view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out, shownOnly);
		}
	}

	/** Lets the main looper run its posted and delayed work (2 s of clock), background tasks included. */
	public static void settle() throws InterruptedException {
		// 10 rounds of 200 ms are 2 s of clock; the real 20 ms sleep lets background threads post
		// back.
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
	}

	/** The screen's frames over a second: every window is drawn, so scrolls (a pager's page change) run to their end as on a device. */
	public static void frames() {
		for (int i = 0; i < 3; i++) {
			for (View root : new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews())) {
				// Windows not laid out are skipped, since a bitmap needs a positive size.
				if (root.isShown() && root.getWidth() > 0) root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
			}
			ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		}
	}

	public static boolean tap(String text) {
		return tap(text, false);
	}

	/** Taps (or long-presses) what shows text in the topmost window: a list row (also one out of sight), else the clickable view holding the text. */
	public static boolean tap(String text, boolean longPress) {
		List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
		for (int i = roots.size() - 1; i >= 0; i--) {
			if (roots.get(i).isShown() && tap(roots.get(i), text, longPress)) return true;
		}
		return false;
	}

	private static boolean tap(View view, String text, boolean longPress) {
		if (!view.isShown()) return false;
		// Rows come from the adapter, so a row out of sight is found too; long presses skip this
		// and go by views.
		if (!longPress && view instanceof AbsListView && ((AbsListView) view).getAdapter() != null) {
			AbsListView list = (AbsListView) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// A fresh row is built only to read its texts.
				View row = list.getAdapter().getView(i, null, list);
				List<String> texts = new ArrayList<>();
				collect(row, texts, false);
				if (texts.contains(text)) {
					// Scrolled into view first so the click lands on a real child.
					if (i < list.getFirstVisiblePosition() || i > list.getLastVisiblePosition()) {
						list.setSelection(i);
						ShadowLooper.idleMainLooper();
					}
					View shown = list.getChildAt(i - list.getFirstVisiblePosition());
					// Falls back to the built row if the row is still not laid out.
					return list.performItemClick(shown != null ? shown : row, i, list.getAdapter().getItemId(i));
				}
			}
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			// Climbs to the nearest clickable ancestor, so a label inside a row or button taps its
			// holder.
			for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
				if (longPress ? v.isLongClickable() : v.isClickable()) {
					if (longPress) v.performLongClick();
					else v.performClick();
					return true;
				}
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (tap(((ViewGroup) view).getChildAt(i), text, longPress)) return true;
			}
		}
		return false;
	}

	/** Draws the activity and the windows above it into a PNG. */
	public static void png(Activity activity, File file) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// At least 1 x 1, since a bitmap cannot be empty before layout.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		// the activity's own window lies under its dialogs and popups, whenever they were added
		List<View> roots = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
		roots.remove(decor);
		// The activity's window goes first so it is drawn beneath the rest.
		roots.add(0, decor);
		for (View root : roots) {
			// Windows of other activities are left out; this activity's dialogs and popups are
			// kept.
			if (!root.isShown() || (root != decor && root.getContext() instanceof Activity && root.getContext() != activity)) continue;
			int[] at = new int[2];
			// Each window is drawn at its own screen position.
			root.getLocationOnScreen(at);
			canvas.save();
			canvas.translate(at[0], at[1]);
			root.draw(canvas);
			canvas.restore();
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * A SurfaceView as the device has it: its holder hands out a Surface, which becomes valid and
	 * is announced to the holder's callbacks shortly after the view is attached to its window.
	 */
	@Implements(SurfaceView.class)
	public static class DeviceSurfaceView extends ShadowSurfaceView {
		final DeviceHolder holder = new DeviceHolder();

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}

		@Implementation
		protected void onAttachedToWindow() {
			// Posted, so the surface becomes valid shortly after attach rather than during it.
			new Handler(Looper.getMainLooper()).post(() -> holder.create(realView.getWidth(), realView.getHeight()));
		}
	}

	static class DeviceHolder extends ShadowSurfaceView.FakeSurfaceHolder {
		private Surface surface = new Surface();
		private boolean created;
		private final Rect frame = new Rect();

		DeviceHolder() {
			// Released at once, so the surface is invalid until create(), as before attach on a
			// device.
			surface.release();
		}

		void create(int width, int height) {
			// Each create hands out a new Surface, because the previous one was released.
			surface = new Surface();
			created = true;
			frame.set(0, 0, width, height);
			// Iterated over a copy so a callback may remove itself.
			for (SurfaceHolder.Callback callback : new ArrayList<>(getCallbacks())) {
				callback.surfaceCreated(this);
				// Created then changed, the order a device reports them in.
				callback.surfaceChanged(this, PixelFormat.RGBX_8888, width, height);
			}
		}

		void destroy() {
			// Without a created surface this does nothing, so callbacks never get surfaceDestroyed
			// twice.
			if (!created) return;
			created = false;
			for (SurfaceHolder.Callback callback : new ArrayList<>(getCallbacks())) callback.surfaceDestroyed(this);
			// Released after the callbacks, so they can still use it while tearing down.
			surface.release();
		}

		@Override public Surface getSurface() { return surface; }
		@Override public Rect getSurfaceFrame() { return frame; }
	}
}
