/*
 * Builds MediaItem records of path, title, duration and, for video rows, a MediaStore id, and
 * answers lookups over the device's MediaStore audio or video table, chosen by the audio flag.
 * Every query reads the external content URI with no selection or sort order. It skips rows whose
 * DURATION is below 100 and closes a non-null cursor after walking it. Results come back as item
 * lists, path lists, or maps keyed either by path or by "base name_duration". That key is the same
 * form listMemoPaths builds from memo file names in the memoAudio or memoVideo app folder, so
 * media rows and memos are matched through it. Items built from a path rather than a row get
 * mediaId -1.
 */
package com.galratix.MemoPlayer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.galratix.MemoPlayer.galratixUtil.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class MediaItem {

    /**
     * MediaStore _ID of a video row; -1 for audio rows and for items built from a path, so -1
     * means no id was read.
     */
    public long mediaId;
    public String path;
    public String title;
    /**
     * Value of the DURATION column, or the number passed to create or createWithTitle; rows whose
     * DURATION is below 100 never become items here.
     */
    public long duration;

    /**
     * Projection used for video queries. The Audio constants name the same shared MediaStore
     * columns as the Video ones, so this selects the id, data path, title and duration from the
     * video table too.
     */
    public static final String[] FULL_PROJECTION = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DURATION
    };

    /**
     * Projection used for audio queries; it leaves out _ID, which is why the audio branch of the
     * Cursor constructor sets mediaId to -1 instead of reading it.
     */
    public static final String[] NO_ID_PROJECTION = {
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DURATION
    };

    /**
     * Reads one item from the cursor's current row, so the caller must already have moved onto a
     * row and queried with the matching projection: NO_ID_PROJECTION when audio is true,
     * FULL_PROJECTION otherwise. getColumnIndex gives -1 for a column not in the projection, which
     * is why the audio branch never asks for _ID.
     */
    private MediaItem(Cursor cursor, boolean audio) {
        if (audio) {
            mediaId = -1;
            path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
            title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
        }
        else {
            mediaId = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
            path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
            title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE));
            duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
        }
    }

    /**
     * Derives the title by cutting the path at its last '.' and then keeping what follows the last
     * '/'. For "/sdcard/Music/song.mp3", extPos is 18, pathWithoutExt is "/sdcard/Music/song" and
     * the title is "song".
     */
    private MediaItem(String path, long duration) {
        int extPos = path.lastIndexOf('.');
        // With no '.' in the path, the whole file name is the title.
        if (extPos < 0) {
            extPos = path.length();
        }
        String pathWithoutExt = path.substring(0, extPos);
        // With no '/' at all, lastIndexOf gives -1, so the substring starts at 0 and the whole
        // remaining string becomes the title.
        String title = pathWithoutExt.substring(pathWithoutExt.lastIndexOf('/') + 1);

        this.mediaId = -1;
        this.path = path;
        this.title = title;
        this.duration = duration;
    }

    /**
     * Keeps the caller's title as given; mediaId is -1, as for every item not read from a video
     * row.
     */
    private MediaItem(String path, long duration, String title) {
        this.mediaId = -1;
        this.path = path;
        this.title = title;
        this.duration = duration;
    }

    /**
     * Factory for an item whose title is supplied by the caller rather than derived from the path.
     */
    public static MediaItem createWithTitle(String path, long duration, String title) {
        return new MediaItem(path, duration, title);
    }

    /**
     * Factory whose title comes from the file name in path, with the extension removed by the
     * two-argument constructor.
     */
    public static MediaItem create(String path, long duration) {
        return new MediaItem(path, duration);
    }

    /**
     * Lists MediaStore items of one kind, skipping any whose FilenameUtils.getFullPath(path) is in excludedPaths. A null
     * excludedPaths excludes nothing. Returns an empty list when the query yields no cursor.
     */
    public static List<MediaItem> loadMediaExcluding(Context context, boolean audio, ArrayList<String> excludedPaths) {
        List<MediaItem> items = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        // Null and empty excludedPaths both give an empty set. Entries are folders in getFullPath
        // form, with a trailing separator: "/sdcard/Music/" excludes "/sdcard/Music/a.mp3" but not
        // "/sdcard/Music/Live/b.mp3", because only the exact parent folder is compared.
        HashSet<String> excludedSet = excludedPaths == null ? new HashSet<>() : new HashSet<>(excludedPaths);

        if (audio) {
            // No selection and no sort order, so every audio row is read and items come back in
            // the provider's default order.
            Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, NO_ID_PROJECTION, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long len = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    // Rows whose DURATION is below 100 are skipped here, the same cut applied by
                    // every query in this class.
                    if (len < 100) {
                        continue;
                    }
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    // Matching is on FilenameUtils.getFullPath(path), not on the raw path, so the excluded entries must
                    // be in that same form.
                    if (!excludedSet.contains(FilenameUtils.getFullPath(path))) {
                        // The constructor rereads DATA, TITLE and DURATION from the row the cursor
                        // is still on.
                        items.add(new MediaItem(cursor, audio));
                    }
                }
                cursor.close();
            }
        }
        else {
            // Video rows also carry _ID, which the Cursor constructor stores as mediaId.
            Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, FULL_PROJECTION, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long len = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                    if (len < 100) {
                        continue;
                    }
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    if (!excludedSet.contains(FilenameUtils.getFullPath(path))) {
                        items.add(new MediaItem(cursor, audio));
                    }
                }
                cursor.close();
            }
        }

        return items;
    }

    /**
     * Returns the paths of every audio or video row with DURATION of 100 or more, in cursor order
     * and with no folder exclusion; an empty list when the query gives no cursor.
     */
    public static ArrayList<String> listMediaPaths(Context context, boolean audio) {
        ContentResolver resolver = context.getContentResolver();
        ArrayList<String> paths = new ArrayList<>();

        if (audio) {
            Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, NO_ID_PROJECTION, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long len = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    if (len < 100) {
                        continue;
                    }
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    paths.add(path);
                }
                cursor.close();
            }
        }
        else {
            Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, FULL_PROJECTION, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long len = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                    if (len < 100) {
                        continue;
                    }
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    paths.add(path);
                }
                cursor.close();
            }
        }

        return paths;
    }

    /**
     * Returns the MediaStore paths that have memo files. It first reads the memoAudio or memoVideo
     * folder, keeps only names ending in a memo suffix chosen by word, and collects their "base
     * name_duration" prefixes as keys. It then keeps each media row whose base name plus "_" plus
     * DURATION equals one of those keys.
     */
    public static ArrayList<String> listMemoPaths(Context context, boolean audio, boolean word) {
        HashMap<String, String> memoMap = new HashMap<>();
        String memoPath = audio ? StorageUtil.getAppDirectory() + "memoAudio" : StorageUtil.getAppDirectory() + "memoVideo";
        File file = new File(memoPath);
        File[] files = file.listFiles();
        // listFiles gives null when the folder is absent or cannot be listed; the empty list then
        // leaves memoMap empty, so no media path can match.
        List<File> list = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));

        for (int i = 0; i < list.size(); ++i) {
            // Everything from the last '_' on is the suffix: "song_215000_memoWithPlayer1.txt"
            // gives memoName "_memoWithPlayer1.txt".
            int memoIndex = list.get(i).getName().lastIndexOf('_');
            String memoName = "";
            if (memoIndex != -1) {
                memoName = list.get(i).getName().substring(memoIndex);
            }
            // With word false only the _memoWithPlayer0 to 2 suffixes pass, and with word true
            // only the _memoWordWithPlayer0 to 2 ones; a name with no '_' never passes.
            if (memoIndex != -1 && (!word && (memoName.equals("_memoWithPlayer0.txt") || memoName.equals("_memoWithPlayer1.txt") || memoName.equals("_memoWithPlayer2.txt")) || word && (memoName.equals("_memoWordWithPlayer0.txt") || memoName.equals("_memoWordWithPlayer1.txt") || memoName.equals("_memoWordWithPlayer2.txt")))) {
                // memo file name without its suffix is "<base name>_<duration>"
                String nameWithSize = list.get(i).getName().substring(0, memoIndex);
                // In "song_215000", the last '_' splits off the duration, giving the key
                // "song_215000" and the value "song".
                int durationIndex = nameWithSize.lastIndexOf('_');
                if (durationIndex != -1) {
                    // Memo files N = 0 to 2 of one medium share a key; files of the same base name
                    // with differing durations keep a key each.
                    memoMap.put(nameWithSize, nameWithSize.substring(0, durationIndex));
                }
            }
            else {
                // Removing shifts the next file into index i, so --i makes the loop check that
                // index again.
                list.remove(i);
                // The list only empties when no file passed the suffix test, so memoMap is empty
                // and the result would be empty anyway; returning here skips the media query.
                if (list.size() == 0) {
                    return new ArrayList<>();
                }
                --i;
            }
        }

        ContentResolver resolver = context.getContentResolver();
        ArrayList<String> paths = new ArrayList<>();

        if (audio) {
            Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, NO_ID_PROJECTION, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long len = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    if (len < 100) {
                        continue;
                    }
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    // getBaseName drops the folder and the last extension, so
                    // "/sdcard/Music/song.mp3" gives "song".
                    String baseName = FilenameUtils.getBaseName(path);
                    // A path matches when "name_duration" is a key. The duration must equal the
                    // one embedded in the memo file name exactly.
                    if (memoMap.containsKey(baseName + "_" + String.valueOf(len))) {
                        paths.add(path);
                    }
                }
                cursor.close();
            }
        }
        else {
            // The video branch matches in the same way, using DURATION from the video table.
            Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, FULL_PROJECTION, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long len = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                    if (len < 100) {
                        continue;
                    }
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    String baseName = FilenameUtils.getBaseName(path);
                    if (memoMap.containsKey(baseName + "_" + String.valueOf(len))) {
                        paths.add(path);
                    }
                }
                cursor.close();
            }
        }

        return paths;
    }

    /**
     * Maps "FilenameUtils.getBaseName(path)_duration" to path, e.g. key "song_215000". Two items with the same key keep
     * only the last row read.
     */
    public static HashMap<String, String> mapByNameAndDuration(Context context, boolean audio, ArrayList<String> excludedPaths) {
        HashMap<String, String> items = new HashMap<>();
        ContentResolver resolver = context.getContentResolver();
        // Null and empty excludedPaths both give an empty set, and the isEmpty check below then
        // skips getFullPath for every row.
        HashSet<String> excludedSet = excludedPaths == null ? new HashSet<>() : new HashSet<>(excludedPaths);

        if (audio) {
            Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, NO_ID_PROJECTION, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long len = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    if (len < 100) {
                        continue;
                    }
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    // With an empty set, getFullPath is never called.
                    if (excludedSet.isEmpty() || !excludedSet.contains(FilenameUtils.getFullPath(path))) {
                        String baseName = FilenameUtils.getBaseName(path);
                        // Same key form as NoMediaEntry.mapNoMediaKeys and as the memo name
                        // prefixes in listMemoPaths, so entries from these sources can be matched
                        // or merged by key.
                        items.put(baseName + "_" + String.valueOf(len), path);
                    }
                }
                cursor.close();
            }
        }
        else {
            Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, FULL_PROJECTION, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long len = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                    if (len < 100) {
                        continue;
                    }
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    if (excludedSet.isEmpty() || !excludedSet.contains(FilenameUtils.getFullPath(path))) {
                        String baseName = FilenameUtils.getBaseName(path);
                        items.put(baseName + "_" + String.valueOf(len), path);
                    }
                }
                cursor.close();
            }
        }

        return items;
    }

    /**
     * Maps each path with DURATION of 100 or more to that duration, with no folder exclusion; a
     * path seen on two rows keeps the later row's value.
     */
    public static HashMap<String, Long> mapPathToDuration(Context context, boolean audio) {
        HashMap<String, Long> map = new HashMap<>();
        ContentResolver resolver = context.getContentResolver();

        if (audio) {
            Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, NO_ID_PROJECTION, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long len = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    if (len < 100) {
                        continue;
                    }
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    map.put(path, len);
                }
                cursor.close();
            }
        } else {
            Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, FULL_PROJECTION, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long len = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                    if (len < 100) {
                        continue;
                    }
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    map.put(path, len);
                }
                cursor.close();
            }
        }

        return map;
    }

    /**
     * Builds items for the rows whose DATA equals one of paths exactly. Items follow cursor order,
     * not the order of paths; a path with no matching row is dropped, and repeated entries in
     * paths still give one item per matching row.
     */
    public static List<MediaItem> loadMediaForPaths(Context context, boolean audio, String[] paths) {
        List<MediaItem> items = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        HashSet<String> pathSet = new HashSet<>();
        // The array is copied into a set so that each row's check is a hash lookup rather than a
        // scan of paths.
        for (int i = 0; i < paths.length; ++i) {
            pathSet.add(paths[i]);
        }

        if (audio) {
            Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, NO_ID_PROJECTION, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long len = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    if (len < 100) {
                        continue;
                    }
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    if (pathSet.contains(path)) {
                        items.add(new MediaItem(cursor, audio));
                    }
                }
                cursor.close();
            }
        }
        else {
            Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, FULL_PROJECTION, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long len = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                    if (len < 100) {
                        continue;
                    }
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    if (pathSet.contains(path)) {
                        items.add(new MediaItem(cursor, audio));
                    }
                }
                cursor.close();
            }
        }

        return items;
    }

}
