package com.galratix.MemoPlayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TableLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galratix.MemoPlayer.galratixChooseFilesPick.Util_ActivityListFilesPick;
import com.galratix.MemoPlayer.galratixUtil.StorageUtil;
import com.galratix.MemoPlayer.subtitleFile.SubtitleCue;

import subtitleFile.FormatASS;
import subtitleFile.FormatSCC;
import subtitleFile.FormatSTL;
import subtitleFile.FormatTTML;
import subtitleFile.TimedTextFileFormat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

public class playActivity extends FragmentActivity implements
			MediaPlayer.OnCompletionListener, Handler.Callback, TextWatcher, 
			SurfaceHolder.Callback ,
			com.galratix.MemoPlayer.galratixMediaPlayer.MediaPlayer.OnCompletionListener,
			AlertDialogFragment.DialogCallback,
			io.vov.vitamio.MediaPlayer.OnCompletionListener,
			Thread.UncaughtExceptionHandler{

	private AlertDialog alertDialog;
	private ToggleButton plusMinusToggle;
	private InputStream captionStream;
    private String currentLine;
	private BufferedReader subtitleReader;
	private Activity activityContext;
	private MagicTextView captionTextA;
	private MagicTextView bottomSubtitleView;
	private String captionLineA;
	private String bottomSubtitleText;
	TableLayout tableLayout;
	FuzzySearch fuzzySearch;
	PlayerSupport playerSupport;
	/**
	 * Ascending by start time. A length below 2 means no captions; otherwise the last entry is the
	 * end marker.
	 */
	MyClsCaption[] captions;
	MyClsCaption[] pendingCaptions;
	boolean captionsEmpty = false;
	private boolean isBusy = false;
	/**
	 * Messages posted here are handled by this activity's handleMessage on the thread that created
	 * it.
	 */
	final Handler uiHandler = new Handler(this);
	private int playlistIndex = 0;
	private boolean audioOnly = false;
	private boolean flagListLoaded = false;
	private String mediaPath = "";
	private String subtitlePath = "";
	MyClsCaption currentCaption = new MyClsCaption();
	/**
	 * Maps a caption's start time in milliseconds to the caption, and is cleared at the start of
	 * each SRT load.
	 */
	TreeMap<Integer, MyClsCaption> captionsByStart = new TreeMap<>();
	int captionCounter = 0;

	/**
	 * Builds a playlist from the files in playPath's folder that share its extension. It stores
	 * the playlist and the index of playPath in preferences and in a text file for the current
	 * mode.
	 */
	private void savePlayListForFolder(String playPath) {
		final String fileExtension = playPath.substring(playPath.lastIndexOf('.') + 1);
		final String currentDirectory = playPath.substring(0, playPath.lastIndexOf('/'));
		final File directory = new File(currentDirectory);
		// listFiles returns null for an unreadable or missing directory, which gives an empty
		// playlist. The order of the entries is whatever the file system returns.
		File[] files = directory.listFiles();
		List<File> fileList;
		if (files == null) {
		    fileList = new ArrayList<>();
        } else {
            fileList = new ArrayList<File>(Arrays.asList(files));
        }
		int playlistItemCount = 0;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		StringBuilder playListString = new StringBuilder();
		for (int i = 0; i < fileList.size(); i++) {
			final String iPlayPath = fileList.get(i).getPath();
			final int periodPos = iPlayPath.lastIndexOf('.');
			// Checked before the count is incremented, so playlistIndex is the zero-based position
			// among same-extension files. Example: a.mp4, b.mp4 and c.mp4 with b.mp4 playing give
			// 1. If playPath is not in the listing, playlistIndex keeps its previous value.
			if (iPlayPath.equals(playPath)) {
				playlistIndex = playlistItemCount;
			}
			// A file name without '.' compares its whole path against the extension, so it never
			// matches a normal extension.
			if (iPlayPath.substring(periodPos + 1).equals(fileExtension)) {
				playListString.append(fileList.get(i).getPath());
				playListString.append("\n");

				playlistItemCount++;
			}
		}
		// The keys are suffixed "Audio" or "Video", so the two modes keep separate playlists.
		// commit writes synchronously before the text-file copy is made.
		editor.putString("playPlayList" + (audioOnly ? "Audio" : "Video"), playListString.toString());
		editor.putInt("playPlayListItemNo" + (audioOnly ? "Audio" : "Video"), playlistIndex);
		editor.commit();
		if (audioOnly) {
			MemoHelper.writeTextFile(("playListAudio/" + "tmpLastFolderPlayList.txt"), playListString.toString(), false);
		} else {
			MemoHelper.writeTextFile(("playListVideo/" + "tmpLastFolderPlayList.txt"), playListString.toString(), false);
		}
	}

	private String getPathFromUri(final Context context, final Uri uri1) {

		Uri uri = uri1;
		String selection = null;
		String[] selectionArgs = null;
		// DocumentProvider
		if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
			if (isExternalStorageDocument(uri)) {
				final String docId = DocumentsContract.getDocumentId(uri);
				final String[] split = docId.split(":");

				// Only the part after the colon is used, always under primary external storage.
				// Example: "primary:Music/a.mp3" becomes "<external>/Music/a.mp3".
				return Environment.getExternalStorageDirectory() + "/" + split[1];
			}
			else if (isDownloadsDocument(uri)) {
				final String id = DocumentsContract.getDocumentId(uri);
				// An id starting with "raw:" already holds an absolute path. Other ids are treated
				// as numeric download ids.
				if (id.startsWith("raw:")) {
					return id.replaceFirst("raw:", "");
				} else {
					uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
				}
			}
			else if (isMediaDocument(uri)) {
				final String docId = DocumentsContract.getDocumentId(uri);
				final String[] split = docId.split(":");
				final String type = split[0];
				if ("image".equals(type)) {
					uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				}
				else if ("video".equals(type)) {
					uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				}
				else if ("audio".equals(type)) {
					uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}
				// The media id after the colon selects one row of the chosen MediaStore table.
				selection = "_id=?";
				selectionArgs = new String[] { split[1] };
			}
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			String[] projection = { "_data" };
			try {
				Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
				int column_index = cursor.getColumnIndexOrThrow("_data");
				if (cursor.moveToFirst()) {
					return cursor.getString(column_index);
				}
			} catch (Exception e) { }
		} else if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		// An empty string, not null, signals that the URI could not be resolved to a file path.
		return "";
	}

	public static boolean isExternalStorageDocument(Uri uri) {
		return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}

	public static boolean isDownloadsDocument(Uri uri) {
		return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}

	/**
	 * @param uri The Uri to check.
	 * @return Whether the Uri authority is MediaProvider.
	 */
	public static boolean isMediaDocument(Uri uri) {
		return "com.android.providers.media.documents".equals(uri.getAuthority());
	}

	public void showFilePickPopup() {
		buildFilePickPopup();
	}

	private void buildFilePickPopup() {
		final com.galratix.MemoPlayer.state.PopupHelper popupHelper = new com.galratix.MemoPlayer.state.PopupHelper(this);
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.util_popup_file_pick_serch, null);
		view.findViewById(R.id.btnPopupFilePick).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The popup is dismissed before the next activity starts, so it does not stay over
				// this one.
				if (popupHelper.getPopupWindow().isShowing()) {
					popupHelper.getPopupWindow().dismiss();
				}
				Intent intent = new Intent(activityContext, Util_ActivityListFilesPick.class);
				intent.putExtra("mode", "play");
				// FLAG_ACTIVITY_NO_HISTORY keeps the picker off the back stack once the user
				// leaves it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
			}
		});
		view.findViewById(R.id.btnPopupFileSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (popupHelper.getPopupWindow().isShowing()) {
					popupHelper.getPopupWindow().dismiss();
				}
				Intent intent = new Intent(activityContext, playActivity_listPlayList.class);
				intent.putExtra("mode", "play");
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
			}
		});
		popupHelper.setContentView(view);
		popupHelper.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
		popupHelper.setPortraitHeightRatio(-1.0);
		popupHelper.getPopupWindow().setOutsideTouchable(true);
		popupHelper.getPopupWindow().setFocusable(true);
		popupHelper.showWhenLaidOut(R.id.rlRoot);
	}

	/**
	 * Reads "<media>.srt", or the converted copy in the app directory, into captions sorted by
	 * start time.
	 */
	public void loadSrtCaptions() {
		int mPeriod = mediaPath.lastIndexOf('.');
		if (mPeriod < 0) {
			Toast.makeText(getApplicationContext(), "error@path", Toast.LENGTH_SHORT).show();
			return;
		}
		subtitlePath = (mediaPath.substring(0,mPeriod) + ".srt");
		File fileLocal = new File(subtitlePath);
		// fall back to a converted copy in the app directory
		if  (!fileLocal.exists()) {
			int lastSlashPoint = subtitlePath.lastIndexOf('/');
			// The substring keeps its leading '/', which separates "convertedSrt" from the file
			// name.
			String nSubtitlePath = subtitlePath.substring(lastSlashPoint);
			String yDirPath = StorageUtil.getAppDirectory()+"convertedSrt";
			String nFilePath = yDirPath + nSubtitlePath;
			File nFile = new File(nFilePath);
			if  (nFile.exists()) {
				 subtitlePath = nFilePath;
			}
		}
		captionsByStart.clear();
		currentCaption = new MyClsCaption();
		// The one-slot placeholder stays in place if the file cannot be opened or read, and
		// loadSubtitles then treats it as no captions.
		captions = new MyClsCaption[1];
		try {
			File srtFile = new File(subtitlePath);
			captionStream = new FileInputStream(srtFile);
			// Falls back to UTF-8 when the detector returns null.
			FileEncodingDetector csd = new FileEncodingDetector(subtitlePath);
			String charsetName = csd.detectCharset();
			if (charsetName==null) {
				subtitleReader = new BufferedReader(new InputStreamReader(captionStream, "UTF-8"));
			} else {
				subtitleReader = new BufferedReader(new InputStreamReader(captionStream, charsetName));
			}
				while ((currentLine = subtitleReader.readLine()) != null) {
					if (!currentLine.isEmpty() && (currentCaption.text == null)) {
						currentCaption.text = currentLine;
						// a caption numbered 9999 stops reading
						if ("9999".equals(currentCaption.text)) {
							break;
						}
					} else if (!currentLine.isEmpty() && (currentCaption.text != null) && (currentCaption.startTime == -7777777)) {
                        // Expects "start --> end" separated by single spaces, so split[0] is the
                        // start and split[2] the end. Example: "00:01:02,345" gives 0*3600000 +
                        // 1*60000 + 2*1000 + 345 = 62345 ms.
                        String[] split = currentLine.split(" ");
                        String sTimeStr = split[0];
                        String[] sTimeStrArr = sTimeStr.split(":");
                        String[] sTimeStrSec = sTimeStrArr[2].split(",");
                        currentCaption.startTime = (MemoHelper.parseIntOrDefault(sTimeStrArr[0], 0) * 3600000);
                        currentCaption.startTime += (MemoHelper.parseIntOrDefault(sTimeStrArr[1], 0) * 60000);
                        currentCaption.startTime += (MemoHelper.parseIntOrDefault(sTimeStrSec[0], 0) * 1000);
                        if (1 < split.length) {
                            currentCaption.startTime += MemoHelper.parseIntOrDefault(sTimeStrSec[1], 0);
                        }
                        String eTimeStr = split[2];
                        String[] eTimeStrArr = eTimeStr.split(":");
                        String[] eTimeStrSec = eTimeStrArr[2].split(",");
                        currentCaption.endTime = (MemoHelper.parseIntOrDefault(eTimeStrArr[0], 0) * 3600000);
                        currentCaption.endTime += (MemoHelper.parseIntOrDefault(eTimeStrArr[1], 0) * 60000);
                        currentCaption.endTime += (MemoHelper.parseIntOrDefault(eTimeStrSec[0], 0) * 1000);
                        if (1 < split.length) {
                            currentCaption.endTime += MemoHelper.parseIntOrDefault(eTimeStrSec[1], 0);
                        }
                    } else if (!currentLine.isEmpty() && (currentCaption.text != null) && (currentCaption.startTime != -7777777)) {
                        currentCaption.textBuilder.append(currentLine);
                        currentCaption.textBuilder.append(" ");
					} else if (currentLine.isEmpty()) {
						// A blank line always stores the caption built so far, keyed by its start
						// time. A later caption with the same start time replaces the earlier one.
						// Blank lines with no number before them store an unparsed caption under
						// the fresh caption's default start time.
						captionsByStart.put((int) currentCaption.startTime, currentCaption);
						currentCaption = new MyClsCaption();
					}
				}
				if (currentCaption.text != null) {
					captionsByStart.put((int) currentCaption.startTime, currentCaption);
					currentCaption = new MyClsCaption();
				}
			// The end marker sits at Integer.MAX_VALUE, so a lookup past the last real caption
			// still finds an entry. It is added only when at least one caption was stored, so an
			// array of length 2 or more always means at least one real caption.
			if (captionsByStart.size() > 0) {
				currentCaption.text = "99999";
				currentCaption.startTime = 2147483647;
				currentCaption.endTime = 2147483647;
				currentCaption.textBuilder.append("end");

				captionsByStart.put((int) currentCaption.startTime, currentCaption);
				currentCaption = new MyClsCaption();
			}
			
			subtitleReader.close();
			captionStream.close();
			// The TreeMap yields captions in ascending start-time order, with the end marker last.
			MyClsCaption[] captionsArry = new MyClsCaption[0];
			captions = captionsByStart.values().toArray(captionsArry);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void loadSecondSrtCaptions() {
		int mPeriod = mediaPath.lastIndexOf('.');
		if (mPeriod < 0) {
			Toast.makeText(getApplicationContext(), "error@path", Toast.LENGTH_SHORT).show();
			return;
		}
		subtitlePath = (mediaPath.substring(0,mPeriod) + ".2.srt");
		File fileLocal = new File(subtitlePath);
		// fall back to a converted copy in the app directory
		if (!fileLocal.exists()) {
			int lastSlashPoint = subtitlePath.lastIndexOf('/');
			String nSubtitlePath = subtitlePath.substring(lastSlashPoint);
			String yDirPath = StorageUtil.getAppDirectory()+"convertedSrt";
			String nFilePath = yDirPath + nSubtitlePath;
			File nFile = new File(nFilePath);
			if (nFile.exists()) {
				 subtitlePath = nFilePath;
			}
		}
		// captionsByStart and currentCaption are shared with loadSrtCaptions, so the two loaders
		// must not run at the same time. Clearing here does not touch captions, because toArray
		// gave it its own array.
		captionsByStart.clear();
		currentCaption = new MyClsCaption();
			pendingCaptions = new MyClsCaption[1];
		try {
			File srtFile = new File(subtitlePath);
			captionStream = new FileInputStream(srtFile);
			FileEncodingDetector csd = new FileEncodingDetector(subtitlePath);
			String charsetName = csd.detectCharset();
			if (charsetName==null) {
				subtitleReader = new BufferedReader(new InputStreamReader(captionStream, "UTF-8"));
			} else {
				subtitleReader = new BufferedReader(new InputStreamReader(captionStream, charsetName));
			}
			while ((currentLine = subtitleReader.readLine()) != null) {
				if (!currentLine.isEmpty() && (currentCaption.text == null)) {
                    currentCaption.text = currentLine;
					// a caption numbered 9999 stops reading
					if ("9999".equals(currentCaption.text)) {
						break;
					}
				} else if (!currentLine.isEmpty() && (currentCaption.text != null) && (currentCaption.startTime == -7777777)) {
                    String[] split = currentLine.split(" ");
                    String sTimeStr = split[0];
                    String[] sTimeStrArr = sTimeStr.split(":");
                    String[] sTimeStrSec = sTimeStrArr[2].split(",");
                    currentCaption.startTime = MemoHelper.parseIntOrDefault(sTimeStrArr[0], 0) * 3600000;
                    currentCaption.startTime += MemoHelper.parseIntOrDefault(sTimeStrArr[1], 0) * 60000;
                    currentCaption.startTime += MemoHelper.parseIntOrDefault(sTimeStrSec[0], 0) * 1000;
                    if (1 < split.length) {
                        currentCaption.startTime += MemoHelper.parseIntOrDefault(sTimeStrSec[1], 0);
                    }
                    String eTimeStr = split[2];
                    String[] eTimeStrArr = eTimeStr.split(":");
                    String[] eTimeStrSec = eTimeStrArr[2].split(",");
                    currentCaption.endTime = MemoHelper.parseIntOrDefault(eTimeStrArr[0], 0) * 3600000;
                    currentCaption.endTime += MemoHelper.parseIntOrDefault(eTimeStrArr[1], 0) * 60000;
                    currentCaption.endTime += MemoHelper.parseIntOrDefault(eTimeStrSec[0], 0) * 1000;
                    if (1 < split.length) {
                        currentCaption.endTime += MemoHelper.parseIntOrDefault(eTimeStrSec[1], 0);
                    }
                } else if (!currentLine.isEmpty() && (currentCaption.text != null) && (currentCaption.startTime != -7777777)) {
                    currentCaption.textBuilder.append(currentLine);
                    currentCaption.textBuilder.append(" ");
				} else if (currentLine.isEmpty()) {
					captionsByStart.put((int) currentCaption.startTime, currentCaption);
					currentCaption = new MyClsCaption();
				}
			}
			if (currentCaption.text != null) {
				captionsByStart.put((int) currentCaption.startTime, currentCaption);
				currentCaption = new MyClsCaption();
			}
			if (captionsByStart.size() > 0) {
				currentCaption.text = "99999";
				currentCaption.startTime = 2147483647;
				currentCaption.endTime = 2147483647;
				currentCaption.textBuilder.append("end");
				captionsByStart.put((int) currentCaption.startTime, currentCaption);
				currentCaption = new MyClsCaption();
			}
			subtitleReader.close();
			captionStream.close();
			MyClsCaption[] captionsArry = new MyClsCaption[0];
			pendingCaptions = captionsByStart.values().toArray(captionsArry);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Converts other subtitle formats to SRT when needed, loads up to two tracks, and resets both
	 * subtitle views before loading.
	 */
	public void loadSubtitles() {
		saveTranslateFlag("errorSubtitle");
		long jStart = System.nanoTime();
		// flagListLoaded skips prepareSubtitles for exactly one call and is then reset.
		if (!flagListLoaded) {
			prepareSubtitles();
		} else {
			flagListLoaded = false;
		}
		int mPeriod = mediaPath.lastIndexOf('.');
		if (mPeriod < 0) {
			Toast.makeText(getApplicationContext(), "error@path", Toast.LENGTH_SHORT).show();
			return;
		}

		String subtitlePath1 = (mediaPath.substring(0,mPeriod) + ".srt");
		String subtitlePath2 = (mediaPath.substring(0,mPeriod) + ".2.srt");

		String subtitlePath3 = (mediaPath.substring(0,mPeriod) + ".ass");
		String subtitlePath6 = (mediaPath.substring(0,mPeriod) + ".2.ass");

		String subtitlePath4 = (mediaPath.substring(0,mPeriod) + ".xml");
		String subtitlePath7 = (mediaPath.substring(0,mPeriod) + ".2.xml");

		String subtitlePath5 = (mediaPath.substring(0,mPeriod) + ".scc");
		String subtitlePath8 = (mediaPath.substring(0,mPeriod) + ".2.scc");

		String subtitlePath9 = (mediaPath.substring(0,mPeriod) + ".stl");
		String subtitlePath9_2 = (mediaPath.substring(0,mPeriod) + ".2.stl");

		String subtitlePath10 = (mediaPath.substring(0,mPeriod) + ".ted");
		String subtitlePath11 = (mediaPath.substring(0,mPeriod) + ".smi");

		int lastSlashPoint = subtitlePath1.lastIndexOf('/');
		String nSubtitlePath = subtitlePath1.substring(lastSlashPoint);
		String nFilePath = StorageUtil.getAppDirectory()+"convertedSrt" + nSubtitlePath;

		int lastSlashPoint2 = subtitlePath2.lastIndexOf('/');
		String nSubtitlePath2 = subtitlePath2.substring(lastSlashPoint2);
		String nFilePath2 = StorageUtil.getAppDirectory() + "convertedSrt" + nSubtitlePath2;

		File yFile = new File(nFilePath);
		File xFile1 = new File(subtitlePath1);
		File xFile3 = new File(subtitlePath3);
		File xFile4 = new File(subtitlePath4);
		File xFile5 = new File(subtitlePath5);
		File xFile9 = new File(subtitlePath9);

		File yFile2 = new File(nFilePath2);
		File xFile2 = new File(subtitlePath2);
		File xFile6 = new File(subtitlePath6);
		File xFile7 = new File(subtitlePath7);
		File xFile8 = new File(subtitlePath8);
		File xFile9_2 = new File(subtitlePath9_2);

		File xFile10 = new File(subtitlePath10);
		File xFile11 = new File(subtitlePath11);

		// convert other subtitle formats to srt when no srt exists
		try {
			// Conversion runs only when neither the converted copy nor an SRT beside the media
			// exists. The first format found wins, in the order ASS, XML, SCC, STL. The result is
			// written to the app directory, never next to the media.
			if ((!yFile.exists()) && (!xFile1.exists())) {
				if ((xFile3.exists())) {
					TimedTextFileFormat subtitleParser = new FormatASS();
					FileInputStream fileInputStream = new FileInputStream(xFile3);
					SubtitleCue.writeSrt(nFilePath, subtitleParser.parseFile(xFile3.getName(), fileInputStream).toSRT());
				} else if ((xFile4.exists())) {
					TimedTextFileFormat subtitleParser = new FormatTTML();
					FileInputStream fileInputStream = new FileInputStream(xFile4);
					SubtitleCue.writeSrt(nFilePath, subtitleParser.parseFile(xFile4.getName(), fileInputStream).toSRT());
				} else if ((xFile5.exists())) {
					TimedTextFileFormat subtitleParser = new FormatSCC();
					FileInputStream fileInputStream = new FileInputStream(xFile5);
					SubtitleCue.writeSrt(nFilePath, subtitleParser.parseFile(xFile5.getName(), fileInputStream).toSRT());
				} else if ((xFile9.exists())) {
					TimedTextFileFormat subtitleParser = new FormatSTL();
					FileInputStream fileInputStream = new FileInputStream(xFile9);
					SubtitleCue.writeSrt(nFilePath, subtitleParser.parseFile(xFile9.getName(), fileInputStream).toSRT());
				}
			}
			if ((!yFile2.exists()) && (!xFile2.exists())) {
				if ((xFile6.exists())) {
					TimedTextFileFormat subtitleParser = new FormatASS();
					FileInputStream fileInputStream = new FileInputStream(xFile6);
					SubtitleCue.writeSrt(nFilePath2, subtitleParser.parseFile(xFile6.getName(), fileInputStream).toSRT());
				} else if ((xFile7.exists())) {
					TimedTextFileFormat subtitleParser = new FormatTTML();
					FileInputStream fileInputStream = new FileInputStream(xFile7);
					SubtitleCue.writeSrt(nFilePath2, subtitleParser.parseFile(xFile7.getName(), fileInputStream).toSRT());
				} else if ((xFile8.exists())) {
					TimedTextFileFormat subtitleParser = new FormatSCC();
					FileInputStream fileInputStream = new FileInputStream(xFile8);
					SubtitleCue.writeSrt(nFilePath2, subtitleParser.parseFile(xFile8.getName(), fileInputStream).toSRT());
				} else if ((xFile9_2.exists())) {
					TimedTextFileFormat subtitleParser = new FormatSTL();
					FileInputStream fileInputStream = new FileInputStream(xFile9_2);
					SubtitleCue.writeSrt(nFilePath2, subtitleParser.parseFile(xFile9_2.getName(), fileInputStream).toSRT());
				}
			}
		} catch (Exception ing) {
			ing.printStackTrace();
		}

		captionLineA = "";
		captionTextA.setText(captionLineA);
		captionTextA.setClickable(false);

		bottomSubtitleText = "";
		bottomSubtitleView.setText(bottomSubtitleText);
		bottomSubtitleView.setClickable(false);

		// Files are read only while both arrays are null. Otherwise the arrays already held are
		// reused as they are.
		if ((captions == null) && (pendingCaptions == null)) {
			if ((yFile.exists()) || (xFile1.exists())) {
				loadSrtCaptions();
			} else {
				captions = new MyClsCaption[1];
			}
			if ((yFile2.exists()) || (xFile2.exists())) {
				loadSecondSrtCaptions();
			} else {
				pendingCaptions = new MyClsCaption[1];
			}
		}
		// A length below 2 means "no real captions": either the one-slot placeholder or an empty
		// parse. TED and SMI files are tried only when neither SRT track produced a caption.
		if ((captions.length < 2) && (pendingCaptions.length < 2)) {
			if (xFile10.exists()) {
				loadTedSubtitles();
			} else if (xFile11.exists()) {
				loadSmiSubtitles();
			}
		}
		// When only the second track has captions, it is moved into the primary slot and the
		// second slot goes back to the empty placeholder.
		if ((captions.length < 2) && (pendingCaptions.length > 1)) {
			captions = Arrays.copyOf(pendingCaptions,pendingCaptions.length);
			pendingCaptions = new MyClsCaption[1];
		}
		// Only one view becomes clickable, and the primary track takes precedence.
		if (captions.length > 1) {
			captionTextA.setClickable(true);
		} else if (pendingCaptions.length > 1) {
			bottomSubtitleView.setClickable(true);
		}
		long timeElapsed = System.nanoTime() - jStart;
		// Logs elapsed seconds. Example: 250,000,000 ns logs 0.25.
		Log.i("fuzzy:readSrt:second:", String.valueOf((double)timeElapsed / 1000000000.0));
	}

}
