/*
 * Robolectric tests of picking words from a caption and sending them to a dictionary app, a text
 * search or a word memo. Before each test, a temporary Music folder gets a silent ten-second WAV,
 * an SRT with one cue and a plain text file. The folder is then handed to Host.mount. lookUp plays
 * that audio, taps the caption and builds the lookup activity from the intent the player started.
 * check ticks rows of its word list. The tests then press the lookup's buttons and read the
 * started intents, the clipboard, the preferences, toasts or the memo files written under the
 * mounted root.
 */
package com.galratix.MemoPlayer;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.galratix.MemoPlayer.dictionary.DictionaryAppChecker;
import com.galratix.MemoPlayer.dictionary.SecondaryAppChecker;
import com.galratix.MemoPlayer.state.PopupHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The word lookup of a caption the play screen opens: dictionary search, text search, word memo. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.DeviceSurfaceView.class)
public class WordLookupTest {
	/**
	 * TemporaryFolder gives each test a fresh root and deletes it afterwards, so memo files never
	 * carry over between tests.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	File media;

	@Before
	public void mediaWithCaptionAndText() throws Exception {
		// popupVisible is static, so it outlives a test and is reset here before each one.
		PopupHelper.popupVisible = false;
		File dir = new File(folder.getRoot(), "Music");
		dir.mkdirs();
		media = new File(dir, "a.wav");
		// At 8000 one-byte mono samples a second, 80000 bytes last ten seconds. The memo file
		// names below carry this as 10000.
		byte[] silence = new byte[8000 * 10];
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silence), new AudioFormat(8000, 8, 1, true, false), silence.length),
				AudioFileFormat.Type.WAVE, media);
		// There is one cue, from 1000 ms to 3000 ms. Its four words "The", "quick", "brown" and
		// "fox." become list rows 0 to 3.
		Files.write(new File(dir, "a.srt").toPath(), "1\n00:00:01,000 --> 00:00:03,000\nThe quick brown fox.\n".getBytes("UTF-8"));
		// Three lines, with "quick brown" in line index 1, which the text search test expects to
		// be checked.
		Files.write(new File(dir, "a.txt").toPath(), "Once upon a time.\nA quick brown fox ran.\nThe end.\n".getBytes("UTF-8"));
		Host.mount(folder.getRoot());
	}

	/** Taps the caption on the play screen and opens the lookup it asks for. */
	playActivity_listLookUpSrt lookUp() {
		Intent play = new Intent(RuntimeEnvironment.getApplication(), playActivity.class).putExtra("flagAudio", true)
				.putExtra("iFlagStream", 0).setData(Uri.fromFile(media));
		playActivity player = Robolectric.buildActivity(playActivity.class, play).setup().get();
		// 1500 ms of looper time lies inside the cue's span of 1000 to 3000 ms.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		player.findViewById(R.id.textView4).performClick();
		// Robolectric records the started activity but does not launch it, so its intent is used
		// to build the lookup activity by hand.
		Intent intent = shadowOf(player).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(playActivity_listLookUpSrt.class, intent).setup().get();
	}

	static void check(playActivity_listLookUpSrt activity, int... rows) {
		ListView list = activity.findViewById(R.id.listView);
		// Each row is passed as both position and id.
		for (int row : rows) list.performItemClick(null, row, row);
	}

	@Test
	public void checkedWordsGoToTheChosenDictionaryApp() {
		Context app = RuntimeEnvironment.getApplication();
		ComponentName dictionary = new ComponentName("com.example.dict", "com.example.dict.Search");
		// The preference holds the package and the activity class, joined by a newline. The same
		// component is registered as a search app, so the started intent can resolve to it.
		Host.installSearchApp(dictionary.flattenToString());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("dictionary", "com.example.dict\ncom.example.dict.Search").commit();

		playActivity_listLookUpSrt activity = lookUp();
		assertEquals(4, ((ListView) activity.findViewById(R.id.listView)).getCount());
		// Rows 1 and 2 are "quick" and "brown", which the lookup joins with a space into the
		// query.
		check(activity, 1, 2);
		activity.findViewById(R.id.btnOk).performClick();
		Intent search = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, search.getAction());
		assertEquals("quick brown", search.getStringExtra(SearchManager.QUERY));
		assertEquals(dictionary, search.getComponent());
		// The same query also lands on the clipboard as its first item.
		assertEquals("quick brown", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());

		// no second dictionary set: the search goes to whichever app takes ACTION_SEARCH
		activity.findViewById(R.id.btnOk2).performClick();
		search = shadowOf(activity).getNextStartedActivity();
		// With no component set, the intent is resolved by the package manager, and the only
		// registered search app is the one installed above.
		assertNull(search.getComponent());
		assertEquals(dictionary.getClassName(), app.getPackageManager().resolveActivity(search, 0).activityInfo.name);
	}

	@Test
	public void aDictionaryAppThatIsGoneIsCleared() {
		Context app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("dictionary", "com.gone.dict\ncom.gone.dict.Search")
				.putString("dictionary2", "com.gone.dict2\ncom.gone.dict2.Search").commit();
		// A bare Activity is enough to hand to both checkers.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DictionaryAppChecker.verify(activity);
		SecondaryAppChecker.verify(activity);
		// Neither package is installed, so each entry is reset to a lone newline, which is an
		// empty package and an empty class.
		assertEquals("\n", PreferenceManager.getDefaultSharedPreferences(app).getString("dictionary", ""));
		assertEquals("\n", PreferenceManager.getDefaultSharedPreferences(app).getString("dictionary2", ""));

		// so is an entry without its activity
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("dictionary", "com.gone.dict").putString("dictionary2", "com.gone.dict2\n").commit();
		// "com.gone.dict" has no newline at all and "com.gone.dict2\n" has an empty class. Both
		// still end as "\n".
		DictionaryAppChecker.verify(activity);
		SecondaryAppChecker.verify(activity);
		assertEquals("\n", PreferenceManager.getDefaultSharedPreferences(app).getString("dictionary", ""));
		assertEquals("\n", PreferenceManager.getDefaultSharedPreferences(app).getString("dictionary2", ""));
	}

	@Test
	public void textSearchShowsTheTextAtTheLineOfTheWords() {
		playActivity_listLookUpSrt activity = lookUp();
		// Rows 2 and 3 are "brown" and "fox.", and the text search is opened for a result like the
		// lookup itself.
		check(activity, 2, 3);
		activity.findViewById(R.id.btnOk3).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;

		playActivity_search_text text = Robolectric.buildActivity(playActivity_search_text.class, intent).setup().get();
		ListView list = text.findViewById(R.id.listView);
		assertEquals(3, list.getCount());
		// Position 1 is "A quick brown fox ran.", the first of the three text lines that holds the
		// chosen words.
		assertEquals(1, list.getCheckedItemPosition());
	}

	@Test
	public void wordMemoIsSavedInTheWordMemoFileOfTheMedia() throws Exception {
		playActivity_listLookUpSrt activity = lookUp();
		// Only row 3 is ticked. The sixth field asserted below shows it as "fox", without its full
		// stop.
		check(activity, 3);
		activity.findViewById(R.id.btnOk4).performClick();
		// Idling lets the memo dialog appear before Host.find looks up its fields.
		ShadowLooper.idleMainLooper();
		((EditText) Host.find(R.id.etxExtra)).setText("a\nnote");
		Host.find(R.id.btnSave).performClick();

		// The file name is built from the media's base name, the 10000 derived above and the
		// word-memo suffix. Fields are split on " |@| ", and the limit of -1 keeps empty trailing
		// fields.
		String[] line = new String(Files.readAllBytes(new File(folder.getRoot(), "MemoPlayer/memoAudio/a_10000_memoWordWithPlayer2.txt").toPath()), "UTF-8")
				.trim().split(" \\|@\\| ", -1);
		// Only the first six fields are compared: start and end in ms, 0, the caption, the note
		// with its line break stored as "_@_", and the word.
		assertEquals("1000 3000 0 The quick brown fox.  a_@_note fox ", String.join(" ", java.util.Arrays.copyOf(line, 6)));
		assertEquals("The word memo was saved", ShadowToast.getTextOfLatestToast());
		// listMemoPaths reports the media itself from its memo file.
		assertEquals(Collections.singletonList(media.getPath()), MediaItem.listMemoPaths(activity, true, true));
	}

	@Test
	public void anEmptiedQuestionMakesAPlainMemoAndALineBreakStaysInItsLine() throws Exception {
		playActivity_listLookUpSrt activity = lookUp();
		// The first pass empties the question field and the second sets a question of two lines.
		for (String question : new String[] {"", "fox\nbrown"}) {
			activity.findViewById(R.id.btnOk4).performClick();
			ShadowLooper.idleMainLooper();
			((EditText) Host.find(R.id.etxQ)).setText(question);
			Host.find(R.id.btnSave).performClick();
			ShadowLooper.idleMainLooper();
		}
		File memos = new File(folder.getRoot(), "MemoPlayer/memoAudio");
		// With an empty question, the memo goes to the plain memo file with the question and word
		// fields left empty, not to the word memo file.
		assertTrue(new String(Files.readAllBytes(new File(memos, "a_10000_memoWithPlayer2.txt").toPath()), "UTF-8")
				.startsWith("1000 |@| 3000 |@| 0 |@| The quick brown fox.  |@|  |@|  |@| "));
		java.util.List<String> words = Files.readAllLines(new File(memos, "a_10000_memoWordWithPlayer2.txt").toPath());
		// Only the second pass wrote a word memo, and its line break is stored as "_@_", so it
		// stays one line.
		assertEquals(1, words.size());
		assertTrue(words.get(0).contains(" |@| fox_@_brown |@| "));
	}

	@Test
	public void withoutAPathTheWordsCanStillBeLookedUp() {
		// There is no media data here. The caption comes in SRT, DICp and DICa are empty, and
		// MemoArg carries 10000, 1000 and 3000 ahead of the caption.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), playActivity_listLookUpSrt.class)
				.putExtra("SRT", "The quick brown fox.").putExtra("DICp", "").putExtra("DICa", "")
				.putExtra("MemoArg", "10000 |@| 1000 |@| 3000 |@| The quick brown fox. |@| ");
		playActivity_listLookUpSrt activity = Robolectric.buildActivity(playActivity_listLookUpSrt.class, intent).setup().get();
		// Without a media path the text search button is hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.btnOk3).getVisibility());

		// Rows 0 and 3 give "The fox": the full stop of "fox." is dropped from the query.
		check(activity, 0, 3);
		activity.findViewById(R.id.btnOk).performClick();
		assertEquals("The fox", shadowOf(activity).getNextStartedActivity().getStringExtra(SearchManager.QUERY));
		activity.findViewById(R.id.btnOk4).performClick();
		ShadowLooper.idleMainLooper();
		// Without a path, pressing the word memo button leaves no fragment open.
		assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
	}
}
