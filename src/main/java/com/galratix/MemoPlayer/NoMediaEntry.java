/*
 * Reads the app's data/noMediaStoreList.txt, a list of files kept outside MediaStore with one
 * "path |@| number" line each, and returns it as entries, path lists or maps. Each reader follows
 * the same steps: check the external storage state, create the data folder if absent, return empty
 * when the list file does not exist, then read it as UTF-8 line by line. While reading, it drops
 * blank lines and lines whose path no longer exists on disk. The readers differ in how they filter
 * (excluded folders, a set of wanted paths, or memo files in memoAudio or memoVideo) and in the
 * shape they return. The "base name_number" keys match those built in MediaItem, so both sources
 * can be combined by key. An IOException is printed, and whatever was read before it is returned.
 */
package com.galratix.MemoPlayer;

import android.os.Environment;

import com.galratix.MemoPlayer.galratixUtil.StorageUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * One line of the app's non-MediaStore list: a file path and the duration stored beside it.
 */
public class NoMediaEntry {

    public String path;
    public long duration;

    /**
     * Stores both values exactly as given, with no checks.
     */
    public NoMediaEntry(String path, long duration) {
        this.path = path;
        this.duration = duration;
    }

    /**
     * Reads data/noMediaStoreList.txt, one entry per line as "path |@| number". It keeps lines
     * whose file still exists and whose FilenameUtils.getFullPath(path) is not excluded.
     */
    public static List<NoMediaEntry> entriesExcluding(ArrayList<String> excludedPaths) {
        List<NoMediaEntry> files = new ArrayList<>();
        // excludedPaths must be non-null here, because the HashSet copy constructor throws
        // NullPointerException on null; pass an empty list to exclude nothing.
        HashSet<String> excludedSet = new HashSet<>(excludedPaths);
        // mExternalStorageWriteable becomes true only in the MEDIA_MOUNTED state;
        // MEDIA_MOUNTED_READ_ONLY sets just the available flag, and any other state leaves both
        // flags false.
        String state = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = true;
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
        }

        File noMediaDirectory = new File(StorageUtil.getAppDirectory() + "data");
        // mkdirs creates the data folder if absent, even though this method only reads. Its result
        // is not checked; a failure shows up as the list file not existing.
        noMediaDirectory.mkdirs();
        File noMediaFile = new File(noMediaDirectory, "noMediaStoreList.txt");
        // With no list file there are no entries, and the empty list is returned before the
        // storage flags are consulted.
        if (!noMediaFile.exists()) {
            return files;
        }

        // The file is read only when both flags are true, which by the checks above means
        // MEDIA_MOUNTED; in any other state the result stays empty.
        if (mExternalStorageAvailable && mExternalStorageWriteable) {
            try {
                InputStream input = new FileInputStream(noMediaFile);
                BufferedReader bReader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
                String tempString;
                while ((tempString = bReader.readLine()) != null) {
                    if (!tempString.isEmpty()) {
                        // The separator is the literal " |@| " with a space on each side, escaped
                        // for the regex. Limit -1 keeps trailing empty fields, so "path |@| "
                        // still yields an empty parts[1] instead of a one-element array.
                        String[] parts = tempString.split(" \\|@\\| ", -1);
                        // Lines whose file is gone are skipped silently; the list file itself is
                        // left unchanged.
                        if (new File(parts[0]).exists() && !excludedSet.contains(FilenameUtils.getFullPath(parts[0]))) {
                            // An empty or unparsable number becomes 0, as in mapNoMediaValues, so one
                            // bad line does not fail the whole read.
                            files.add(new NoMediaEntry(parts[0], MemoHelper.parseLongOrDefault(parts[1], 0L)));
                        }
                    }
                }
                bReader.close();
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return files;
    }

    /**
     * Same list file, keyed like mapByNameAndDuration: "FilenameUtils.getBaseName(path)_number" to path, so results from
     * both can be looked up with one key. A null excludedPaths excludes nothing.
     */
    public static HashMap<String, String> mapNoMediaKeys(ArrayList<String> excludedPaths) {
        HashMap<String, String> files = new HashMap<>();
        // Null and empty excludedPaths both give an empty set; the isEmpty check below then skips
        // getFullPath.
        HashSet<String> excludedSet = excludedPaths == null ? new HashSet<>() : new HashSet<>(excludedPaths);
        String state = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = true;
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
        }

        File noMediaDirectory = new File(StorageUtil.getAppDirectory() + "data");
        noMediaDirectory.mkdirs();
        File noMediaFile = new File(noMediaDirectory, "noMediaStoreList.txt");
        if (!noMediaFile.exists()) {
            return files;
        }

        if (mExternalStorageAvailable && mExternalStorageWriteable) {
            try {
                InputStream input = new FileInputStream(noMediaFile);
                BufferedReader bReader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
                String tempString;
                while ((tempString = bReader.readLine()) != null) {
                    if (!tempString.isEmpty()) {
                        String[] parts = tempString.split(" \\|@\\| ", -1);
                        if (new File(parts[0]).exists() && (excludedSet.isEmpty() || !excludedSet.contains(FilenameUtils.getFullPath(parts[0])))) {
                            // The key uses parts[1] as written, not parsed. It therefore matches a
                            // MediaItem key only when the number is written exactly as
                            // String.valueOf(long) writes it: "0215000" or "215000 " will not
                            // match "song_215000". A later line with the same key replaces the
                            // earlier path.
                            files.put(FilenameUtils.getBaseName(parts[0]) + "_" + parts[1], parts[0]);
                        }
                    }
                }
                bReader.close();
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return files;
    }

    /**
     * Maps each existing, non-excluded path in the list file to its number, parsed with default 0.
     * A path listed on two lines keeps the later line's value.
     */
    public static HashMap<String, Long> mapNoMediaValues(ArrayList<String> excludedPaths) {
        HashMap<String, Long> map = new HashMap<>();
        HashSet<String> excludedSet = excludedPaths == null ? new HashSet<>() : new HashSet<>(excludedPaths);
        String state = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = true;
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
        }

        File noMediaDirectory = new File(StorageUtil.getAppDirectory() + "data");
        noMediaDirectory.mkdirs();
        File noMediaFile = new File(noMediaDirectory, "noMediaStoreList.txt");
        if (!noMediaFile.exists()) {
            return map;
        }

        if (mExternalStorageAvailable && mExternalStorageWriteable) {
            try {
                InputStream input = new FileInputStream(noMediaFile);
                BufferedReader bReader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
                String tempString;
                while ((tempString = bReader.readLine()) != null) {
                    if (!tempString.isEmpty()) {
                        String[] parts = tempString.split(" \\|@\\| ", -1);
                        // Same exclusion rule as mapNoMediaKeys: the folder in getFullPath form
                        // must not be in the set.
                        if (new File(parts[0]).exists() && (excludedSet.isEmpty() || !excludedSet.contains(FilenameUtils.getFullPath(parts[0])))) {
                            map.put(parts[0], MemoHelper.parseLongOrDefault(parts[1], 0L));
                        }
                    }
                }
                bReader.close();
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return map;
    }

    /**
     * Returns entries for the lines whose path equals one of paths exactly, in list-file order. A
     * wanted path absent from the file yields nothing, and a path on two lines yields two entries.
     */
    public static List<NoMediaEntry> entriesForPaths(String[] paths) {
        List<NoMediaEntry> files = new ArrayList<>();
        HashSet<String> pathSet = new HashSet<>();
        // The array is copied into a set so that each line's check is a hash lookup rather than a
        // scan of paths.
        for (int i = 0; i < paths.length; ++i) {
            pathSet.add(paths[i]);
        }
        String state = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = true;
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
        }

        File noMediaDirectory = new File(StorageUtil.getAppDirectory() + "data");
        noMediaDirectory.mkdirs();
        File noMediaFile = new File(noMediaDirectory, "noMediaStoreList.txt");
        if (!noMediaFile.exists()) {
            return files;
        }

        if (mExternalStorageAvailable && mExternalStorageWriteable) {
            try {
                InputStream input = new FileInputStream(noMediaFile);
                BufferedReader bReader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
                String tempString;
                while ((tempString = bReader.readLine()) != null) {
                    if (!tempString.isEmpty()) {
                        String[] parts = tempString.split(" \\|@\\| ", -1);
                        if (new File(parts[0]).exists() && pathSet.contains(parts[0])) {
                            files.add(new NoMediaEntry(parts[0], MemoHelper.parseLongOrDefault(parts[1], 0L)));
                        }
                    }
                }
                bReader.close();
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return files;
    }

    /**
     * Returns the path of every non-blank line whose file still exists, in file order, with no
     * exclusion and without reading the number.
     */
    public static ArrayList<String> listNoMediaPaths() {
        ArrayList<String> files = new ArrayList<>();
        String state = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = true;
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
        }

        File noMediaDirectory = new File(StorageUtil.getAppDirectory() + "data");
        noMediaDirectory.mkdirs();
        File noMediaFile = new File(noMediaDirectory, "noMediaStoreList.txt");
        if (!noMediaFile.exists()) {
            return files;
        }

        if (mExternalStorageAvailable && mExternalStorageWriteable) {
            try {
                InputStream input = new FileInputStream(noMediaFile);
                BufferedReader bReader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
                String tempString;
                while ((tempString = bReader.readLine()) != null) {
                    if (!tempString.isEmpty()) {
                        String[] parts = tempString.split(" \\|@\\| ", -1);
                        if (new File(parts[0]).exists()) {
                            files.add(parts[0]);
                        }
                    }
                }
                bReader.close();
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return files;
    }

    /**
     * Returns the list-file paths that have memo files, the counterpart of MediaItem.listMemoPaths
     * for files outside MediaStore. It gathers the "base name_duration" prefixes of the memo files
     * chosen by audio and word. It then keeps each line whose base name, "_" and stored number
     * together form one of those prefixes.
     */
    public static ArrayList<String> listPathsWithMemos(boolean audio, boolean word) {
        HashMap<String, String> memoMap = new HashMap<>();
        String memoPath = audio ? StorageUtil.getAppDirectory() + "memoAudio" : StorageUtil.getAppDirectory() + "memoVideo";
        File file = new File(memoPath);
        File[] files = file.listFiles();
        // A memo folder that is absent or cannot be listed makes listFiles return null; no memo
        // can then match, so the list file is never opened.
        if (files == null) {
            return new ArrayList<>();
        }
        List<File> list = new ArrayList<>(Arrays.asList(files));

        for (int i = 0; i < list.size(); ++i) {
            // Same suffix test as in MediaItem.listMemoPaths: the name from its last '_' on must
            // be one of the three memo suffixes chosen by word.
            int memoIndex = list.get(i).getName().lastIndexOf('_');
            String memoName = "";
            if (memoIndex != -1) {
                memoName = list.get(i).getName().substring(memoIndex);
            }
            if (memoIndex != -1 && (!word && (memoName.equals("_memoWithPlayer0.txt") || memoName.equals("_memoWithPlayer1.txt") || memoName.equals("_memoWithPlayer2.txt")) || word && (memoName.equals("_memoWordWithPlayer0.txt") || memoName.equals("_memoWordWithPlayer1.txt") || memoName.equals("_memoWordWithPlayer2.txt")))) {
                String nameWithSize = list.get(i).getName().substring(0, memoIndex);
                // size holds the position of the last '_' in the prefix, which splits the base
                // name from the duration: "song_215000" gives 4.
                int size = nameWithSize.lastIndexOf('_');
                if (size != -1) {
                    memoMap.put(nameWithSize, nameWithSize.substring(0, size));
                }
            }
            else {
                // After a removal the next file sits at index i, so --i makes the loop recheck
                // that index.
                list.remove(i);
                // An empty list means no memo file was found, so nothing could match and the list
                // file is not read.
                if (list.size() == 0) {
                    return new ArrayList<>();
                }
                --i;
            }
        }

        ArrayList<String> paths = new ArrayList<>();
        String state = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = true;
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
        }

        // From here the list file is read with the same storage and existence checks as in the
        // other readers.
        File noMediaDirectory = new File(StorageUtil.getAppDirectory() + "data");
        noMediaDirectory.mkdirs();
        File noMediaFile = new File(noMediaDirectory, "noMediaStoreList.txt");
        if (!noMediaFile.exists()) {
            return paths;
        }

        if (mExternalStorageAvailable && mExternalStorageWriteable) {
            try {
                InputStream input = new FileInputStream(noMediaFile);
                BufferedReader bReader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
                String tempString;
                while ((tempString = bReader.readLine()) != null) {
                    if (!tempString.isEmpty()) {
                        String[] parts = tempString.split(" \\|@\\| ", -1);
                        // The number stored in the list file has to equal the duration in the memo
                        // file name. As in MediaItem, "name_number" is looked up as a key.
                        if (new File(parts[0]).exists() && memoMap.containsKey(FilenameUtils.getBaseName(parts[0]) + "_" + parts[1])) {
                            // A path is added once for each matching line, so a duplicated line
                            // gives a duplicated path.
                            paths.add(parts[0]);
                        }
                    }
                }
                bReader.close();
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return paths;
    }

}
