/*
 * Static helpers that pick a writable app folder on external storage and read and write text files
 * inside it. getAppDirectory tries three locations in order and remembers the first readable and
 * writable one in storageMode. writeTextFile, readFileLines and saveFileListing resolve their
 * relative paths against that folder. saveFileListing writes a folder's entry names to
 * tmp/forLv.txt, the file the list activity reads back. The trim and parse helpers support the
 * path handling.
 */
package com.galratix.MemoPlayer.galratixUtil;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.galratix.MemoPlayer.FileEncodingDetector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


public class StorageUtil {

	public static String appName = "MemoPlayer";
	/**
	 * 0 means no folder chosen yet; 1, 2 and 3 select the external-storage, public documents and
	 * app-specific files folders. Once it is nonzero, getAppDirectory never probes again.
	 */
	public static int storageMode;
	/**
	 * Only getExternalFilesPath reads this, so it must be set before getAppDirectory falls through
	 * to the third choice.
	 */
	public static Context appContext;

	/**
	 * Each stage runs only while storageMode is still 0: it creates the candidate folder if needed
	 * and keeps it if it is readable and writable. If none passes, storageMode stays 0 and the
	 * app-specific files path is returned, so the next call probes all three again.
	 */
	public static String getAppDirectory(){

		String path="";

		if (storageMode == 0) {
			path = getExternalStoragePath();
			File fPath = new File(path);
			if(!fPath.exists()) {
				fPath.mkdirs();
			}
			if (fPath.canRead() && fPath.canWrite()) {
				storageMode = 1;
			}
		}
		if (storageMode == 0) {
			path = getDocumentsAppPath();
			File fPath = new File(path);
			if(!fPath.exists()) {
				fPath.mkdirs();
			}
			if (fPath.canRead() && fPath.canWrite()) {
				storageMode = 2;
			}
		}
		if (storageMode == 0) {
			path = getExternalFilesPath();
			File fPath = new File(path);
			if(!fPath.exists()) {
				fPath.mkdirs();
			}
			if (fPath.canRead() && fPath.canWrite()) {
				storageMode = 3;
			}
		}
		Log.i("hoge","iCheckSdAppPath:" + storageMode);

		if (storageMode == 1) {
			return getExternalStoragePath();
		} else if (storageMode == 2) {
			return getDocumentsAppPath();
		} else if (storageMode == 3) {
			return getExternalFilesPath();
		} else {
			return path;
		}
	}

	public static String getExternalStoragePath() {
			// Example: with external storage at /storage/emulated/0 this gives
			// /storage/emulated/0/MemoPlayer/; the trailing slash lets callers append relative
			// paths directly.
			return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + appName + "/";
	}

	public static String getDocumentsAppPath() {
		// DIRECTORY_DOCUMENTS exists only from KitKat, so older versions use the public Downloads
		// folder instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/exampleDevAppData/" + appName + "/";
		} else {
			return Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/exampleDevAppData/" + appName + "/";
		}
	}

	public static String getExternalFilesPath() {
		// Takes the first volume in the returned array and adds a slash to match the other two
		// paths.
		return ContextCompat.getExternalFilesDirs(appContext,null)[0].getAbsolutePath() + "/";
	}

	public static boolean isNetworkConnected(Context context) {

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = cm.getActiveNetworkInfo();

		// getActiveNetworkInfo returns null when there is no default network, which counts as not
		// connected.
		return ((null != info) && info.isConnected());
	}

	public static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();

		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}

		// Only MEDIA_MOUNTED gives true; read-only media fails because both flags must be set.
		return mExternalStorageAvailable && mExternalStorageWriteable;
	}

	/**
	 * Creates the folder part of fPathName under the app directory and writes strData with the
	 * default charset, appending when bAppend is set. Returns true only if storage is mounted and
	 * the write completes; an IOException is printed and yields false.
	 */
	public static boolean writeTextFile(
			String fPathName, String strData, boolean bAppend) {

		boolean booRet = false;

		// The -1 limit keeps empty trailing parts, so a path ending in a slash gives an empty
		// name, replaced by tmpFile.txt. Example: tmp/forLv.txt splits into tmp and forLv.txt,
		// giving folder /tmp and file forLv.txt.
		String[] strPath = fPathName.split("/", -1);
		String strFileName = strPath[strPath.length - 1];
		if (strFileName.isEmpty()) strFileName = "tmpFile.txt";

		String strPathName = "";
		if (strPath[0].isEmpty()) {
			for (int num = 1; num < strPath.length -1; num++) {
				strPathName += "/" + strPath[num];
			}
		} else {
			for (int num = 0; num < strPath.length -1; num++) {
				strPathName += "/" + strPath[num];
			}
		}


		try {
			if (isStorageMounted()) {

				File file = new File(getAppDirectory() + strPathName);

				// The mkdirs result is ignored; if the folder cannot be made, the stream
				// constructor throws and the method returns false.
				file.mkdirs();

				File textFile = new File(file, strFileName);

				FileOutputStream fos;

					fos = new FileOutputStream(textFile, bAppend);

				OutputStreamWriter fout = new OutputStreamWriter(fos);
				fout.write(strData);
				fout.flush();
				fout.close();

				booRet = true;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return booRet;
	}

	/**
	 * Returns the file's non-empty lines, minus any containing tmpLastList_, or null if the file
	 * is missing, storage is not mounted or reading fails. Lines are decoded with the charset
	 * FileEncodingDetector reports, or UTF-8 when it reports null.
	 */
	public static String[] readFileLines(String strPathFileName) {
		// Example: /tmp/forLv.txt loses its leading slash, then splits at the last slash into
		// directory tmp and file forLv.txt.
		String strFullName = trimLeading(strPathFileName,"/");
		int iSlash = strFullName.lastIndexOf('/');
		String strDir = "";
		String strFileName = strFullName;
		if (iSlash != -1) {
			strDir = strFullName.substring(0, iSlash);
			strFileName = strFullName.substring(iSlash+1);
		}
		if (strFileName.isEmpty()) strFileName = "tmpFile.txt";

		String[] strRet = null;
		String strPath = null;

		File file = new File(getAppDirectory() + strDir + "/" + strFileName);

		if(file.exists()){

			StringBuilder text = new StringBuilder();
			try {
				if (isStorageMounted()) {

					FileInputStream fis = new FileInputStream(file);

					strPath = file.getPath();
					FileEncodingDetector o = new FileEncodingDetector(strPath);
					String strCode = o.detectCharset();

					BufferedReader br;
					if (strCode == null) {
						br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
					} else {
						br = new BufferedReader(new InputStreamReader(fis, strCode));
					}

					String line;
					while ((line = br.readLine()) != null) {
						if ("".equals(line)) continue;

						if (line.contains("tmpLastList_")) continue;

						if (text.length() > 0) text.append("\n");
						text.append(line);
					}
					fis.close();
					br.close();
					// If every line was skipped, text is empty and split returns a one-element
					// array holding an empty string, not an empty array.
					strRet = text.toString().split("\n", -1);
				}

			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		return strRet;
	}


	/**
	 * Writes the name of each entry in the given app-relative folder, one per line, to
	 * tmp/forLv.txt, leaving out the two tmpLastList files. Returns false when the folder cannot
	 * be listed, otherwise writeTextFile's result.
	 */
	public static boolean saveFileListing(String strPath) {
		String strRoot = trimLeading(strPath,"/");
		String strDir = trimTrailing(strRoot,"/");

		File[] files = new File(getAppDirectory() + strDir).listFiles();

		if(files == null) return false;

		List<File> fileList = new ArrayList<File>(Arrays.asList(files));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fileList.size(); i++) {
			String line = fileList.get(i).getName();
			if (line.equals("tmpLastList_play.txt")) continue;
			if (line.equals("tmpLastList_sleep.txt")) continue;
			sb.append(line).append("\n");
		}
		return StorageUtil.writeTextFile("tmp/forLv.txt", sb.toString(), false);
	}

	/**
	 * Takes an absolute path rather than an app-relative one and keeps regular files only; a
	 * missing or unlistable folder gives an empty list.
	 */
	public static ArrayList<String> listFileNames(String strPath) {

		File[] files = new File(strPath).listFiles();

		if(files == null) return new ArrayList<String>();

		List<File> fileList = new ArrayList<File>(Arrays.asList(files));
		ArrayList<String> pathList = new ArrayList<String>();
		for (int i = 0; i < fileList.size(); i++) {
			if (fileList.get(i).isFile()) {
				pathList.add(fileList.get(i).getName());
			}
		}
		return pathList;
	}

	// Strips leading characters contained in chars (whitespace when null); the last character is always kept
	public static String trimLeading (String str, String chars) {
		if(str == null) {
			return str;
		}
		int strLen = str.length();
		if(strLen == 0) {
			return str;
		}
		int iStart = 0;
		if(chars == null) {
			// Example: trimLeading("///a", "/") gives "a", while trimLeading("///", "/") gives
			// "/".
			while(strLen - 1 - iStart != 0 && Character.isWhitespace(str.charAt(iStart))) {
				iStart++;
			}
		} else {
			if(chars.length() == 0) {
				return str;
			}
			while (strLen - 1 - iStart != 0 && chars.indexOf(str.charAt(iStart)) != -1) {
				iStart++;
			}
		}
		return str.substring(iStart,strLen);
	}

	// Strips trailing characters contained in chars (whitespace when null)
	public static String trimTrailing (String str, String chars) {
		if(str == null) {
			return str;
		}
		int strLen = str.length();
		if(strLen == 0) {
			return str;
		}
		int iEnd = strLen;
		if(chars == null) {
			// The break at zero stops the index going below the start, so unlike trimLeading this
			// can strip everything: trimTrailing("//", "/") returns "".
			while(Character.isWhitespace(str.charAt(iEnd-1))) {
				iEnd--;
				if(iEnd == 0) break;
			}
		} else {
			if(chars.length() == 0) {
				return str;
			}
			while(chars.indexOf(str.charAt(iEnd-1)) != -1) {
				iEnd--;
				if(iEnd == 0) break;
			}
		}
		return str.substring(0,iEnd);
	}

	/**
	 * Any text Long.parseLong rejects, null included, returns iDefault, which may itself be null.
	 */
	public static Long parseLongOrDefault (String str, Long iDefault) {
		try {
			return Long.parseLong(str);
		} catch (NumberFormatException e) {
			return iDefault;
		}
	}
}
