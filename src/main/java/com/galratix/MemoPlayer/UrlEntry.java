/*
 * Keeps a plain-text list of YouTube entries in the app's data folder and turns it into entry
 * objects, ID lists or title lists. Each list line has the form "youtube_<id> |@| <title>". Every
 * reader splits a line on " |@| ". It accepts the line only when the first part is "youtube_" plus
 * at least one more character and a second part exists. When an ID repeats, the reader still gives
 * that ID a single position. saveEntry and updateEntry both read the whole list through
 * loadEntries, check the static loadFailed flag it sets, and then rewrite the complete file.
 * Before opening the list file, each method checks that external storage is mounted writable, and
 * returns an empty or false result otherwise.
 */
package com.galratix.MemoPlayer;

import android.os.Environment;

import com.galratix.MemoPlayer.galratixUtil.StorageUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// フォーマット一覧
// youtube_9tOIRep1d24 |@| ::Psy - Gangnam Style
// youtube_9tOIRep1d24 |@| tutorial::Psy - Gangnam Style
public class UrlEntry {
    /**
     * Holds the first field of a list line exactly as read, "youtube_" prefix included, and
     * saveEntry and updateEntry write it back unchanged.
     */
    public String youtubeId;
    /**
     * Holds the second field of the line, including any "category::" part. It is an empty string
     * when nothing follows the separator. Any text after a further " |@| " is dropped by the
     * readers.
     */
    public String title;
    // Set when the last loadEntries hit a read error partway, so the list it gave is partial.
    private static boolean loadFailed;

    public UrlEntry(String youtubeId, String title) {
        this.youtubeId = youtubeId;
        this.title = title;
    }

    // リストファイルが無ければ初期状態のリストを書き込む
    public static void seedDefaultList() {
        // Seeding goes ahead only when the state is MEDIA_MOUNTED. The read-only state and every
        // other state end in a silent return with nothing written.
        String mExternalStorageState = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        if (Environment.MEDIA_MOUNTED.equals(mExternalStorageState)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(mExternalStorageState)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        if (!mExternalStorageAvailable || !mExternalStorageWriteable) {
            return;
        }

        try {
            // The path is built by plain string concatenation, so the folder name is
            // getAppDirectory()'s result followed directly by "data".
            File dataDir = new File(StorageUtil.getAppDirectory() + "data");
            File file = new File(dataDir, "urlList_youtubeId.txt");
            // An existing file, even an empty one, is left as it is, so repeated calls never
            // overwrite the user's list.
            if (!file.exists()) {
                dataDir.mkdirs();
                FileOutputStream outStream = new FileOutputStream(file, false);
                OutputStreamWriter outStreamWriter = new OutputStreamWriter(outStream);
                // Writes five entries, all with a "tutorial::" title prefix. The last line has no
                // trailing newline, which readLine still returns as a line.
                outStreamWriter.write("youtube_vcxwcWuq7KQ |@| tutorial::A delightful way to teach kids about computers | Linda Liukas\nyoutube_ZgtAh6BFRIk |@| tutorial::Miranda Kerr Exclusive Interview with RESCU.com.au Editor Bahar Etminan\nyoutube_XQB3H6I8t_4 |@| tutorial::Steve jobs commencement at stanford university\nyoutube_rYGGnRHFPWc |@| tutorial::Why I Came To Japan\nyoutube_TCNRWWzbdq8 |@| tutorial::[Ecom] Rain cats and dogs");
                outStreamWriter.flush();
                outStreamWriter.close();
            }
        } catch (IOException e) {
            // The error is only logged, and the caller gets no signal that seeding failed.
            e.printStackTrace();
        }
    }

    // youtubeIdからtitleを検索し、返却する（見つからなければ"NO"を返す）
    public static String findTitle(String youtubeId) {
        // Reads the unfiltered list. Because loadEntries leaves one entry per ID, holding the last
        // title read for it, the first match is the only one. After a read error, the partial list
        // is searched as it is. A null youtubeId matches nothing.
        List<UrlEntry> urlEntryList = loadEntries(null);
        for (int i = 0; i < urlEntryList.size(); i++) {
            if (urlEntryList.get(i).youtubeId.equals(youtubeId)) {
                return urlEntryList.get(i).title;
            }
        }
        // "NO" is the not-found marker, so a stored title that is exactly "NO" returns the same
        // value as a missing ID.
        return "NO";
    }


    // listに1個要素をaddして、重複除去して、ListFileを更新保存する
    public static boolean saveEntry(String youtubeId, String title) {
        // Null arguments are rejected before the file is read, so the file stays as it was.
        if (youtubeId == null || title == null) {
            return false;
        }

        // Passing null means no category filter, so every valid line is read and none is dropped
        // when the list is written back.
        List<UrlEntry> urlEntryList = loadEntries(null);
        // A list read only in part is not written back, so the entries not read stay in the file.
        if (loadFailed) {
            return false;
        }

        // とりあえずyoutubeIdとtileをセット
        urlEntryList.add(new UrlEntry(youtubeId, title));

        // youtubeIdをkeyにmapに突っ込んで、mapに保存されたyoutubeIdを二度と追加しないようにした
        List<UrlEntry> saveUrlEntryList = new ArrayList<UrlEntry>();
        // Maps each ID to its index in saveUrlEntryList, stored as a decimal string. Example: the
        // file holds A:x and B:y, and saving (A, z) gives [A:x, B:y, A:z]. A was registered at
        // index 0 and is replaced there, so the file becomes A:z then B:y. A new ID is appended at
        // the end.
        Map<String, String> hashMap = new HashMap<String, String>();
        for (int i = 0; i < urlEntryList.size(); i++) {
            String youtubeIdTmp = urlEntryList.get(i).youtubeId;
            String titleTmp = urlEntryList.get(i).title;

            if (!hashMap.isEmpty() && hashMap.containsKey(youtubeIdTmp)) {
                // The stored index string is turned back into a list position through
                // MemoHelper.parseIntOrDefault, and the later entry's title replaces the one in
                // that slot.
                saveUrlEntryList.set(MemoHelper.parseIntOrDefault(hashMap.get(youtubeIdTmp), 0), new UrlEntry(youtubeIdTmp, titleTmp));
            } else {
                hashMap.put(youtubeIdTmp, String.valueOf(saveUrlEntryList.size()));
                saveUrlEntryList.add(new UrlEntry(youtubeIdTmp, titleTmp));
            }
        }
        // Each entry becomes "id |@| title\n", which is the exact form the readers split on.
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < saveUrlEntryList.size(); i++) {
            stringBuilder.append(saveUrlEntryList.get(i).youtubeId);
            stringBuilder.append(" |@| ");
            stringBuilder.append(saveUrlEntryList.get(i).title);
            stringBuilder.append("\n");
        }

        // ファイルに保存
        String mExternalStorageState = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        if (Environment.MEDIA_MOUNTED.equals(mExternalStorageState)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(mExternalStorageState)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        if (!mExternalStorageAvailable || !mExternalStorageWriteable) {
            return false;
        }

        try {
            File dataDir = new File(StorageUtil.getAppDirectory() + "data");
            dataDir.mkdirs();
            File file = new File(dataDir, "urlList_youtubeId.txt");
            // With append set to false the file is truncated and rewritten in full from the merged
            // list.
            FileOutputStream outStream = new FileOutputStream(file, false);
            OutputStreamWriter outStreamWriter = new OutputStreamWriter(outStream);
            outStreamWriter.write(stringBuilder.toString());
            outStreamWriter.flush();
            outStreamWriter.close();
            // Returns true only when write, flush and close all complete without an IOException.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Removes the entry for youtubeId when deleteFlg is true, or sets its title to title
     * otherwise, then rewrites the whole file. The file is rewritten even when no ID matches, and
     * true is still returned if the write succeeds.
     */
    public static boolean updateEntry(String youtubeId, String title, boolean deleteFlg) {
        // urlList_youtubeId.txtを読み込む
        List<UrlEntry> urlEntryList = loadEntries(null);
        // A partial read stops the method here, so the file is never replaced by a shorter list.
        if (loadFailed) {
            return false;
        }

        // 更新、または、削除する
        for (int i = 0; i < urlEntryList.size(); i++) {
            // remove(i) shifts the next entry into slot i, which the loop then passes over. Since
            // loadEntries leaves at most one entry per ID, only one removal can happen, so no
            // matching entry is missed.
            if (deleteFlg) {
                if (urlEntryList.get(i).youtubeId.equals(youtubeId)) {
                    // youtubeIdが一致する要素を削除する
                    urlEntryList.remove(i);
                }
            } else {
                // With a null id or title nothing changes, but the unchanged list is still written
                // back below.
                if ((youtubeId != null) && (title != null)) {
                    if (urlEntryList.get(i).youtubeId.equals(youtubeId)) {
                        // youtubeIdが一致するならtitleを更新する
                        urlEntryList.get(i).title = title;
                    }
                }
            }
        }
        // UrlEntryListをStringBuilderに保存する
        StringBuilder stringBuilder = new StringBuilder();
        // Uses the same line format as saveEntry, and without duplicate merging, since the list
        // read here already has one entry per ID.
        for (int i = 0; i < urlEntryList.size(); i++) {
            stringBuilder.append(urlEntryList.get(i).youtubeId);
            stringBuilder.append(" |@| ");
            stringBuilder.append(urlEntryList.get(i).title);
            stringBuilder.append("\n");
        }

        // ファイルに保存
        String mExternalStorageState = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        if (Environment.MEDIA_MOUNTED.equals(mExternalStorageState)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(mExternalStorageState)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        if (!mExternalStorageAvailable || !mExternalStorageWriteable) {
            return false;
        }

        try {
            File dataDir = new File(StorageUtil.getAppDirectory() + "data");
            dataDir.mkdirs();
            File file = new File(dataDir, "urlList_youtubeId.txt");
            FileOutputStream outStream = new FileOutputStream(file, false);
            OutputStreamWriter outStreamWriter = new OutputStreamWriter(outStream);
            outStreamWriter.write(stringBuilder.toString());
            outStreamWriter.flush();
            outStreamWriter.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }


    // 現在のurlList_youtubeId.txtを返す(youtubeIdが重複した場合には、最初の位置を後から読み込んだ方で上書きする)
    public static List<UrlEntry> loadEntries(ArrayList<String> deactivatedFolders) {
        // urlEntryList = 戻り値
        List<UrlEntry> urlEntryList = new ArrayList<UrlEntry>();
        // Reset on every call, so the flag always describes the most recent read. saveEntry and
        // updateEntry read it right after calling here.
        loadFailed = false;

        // youtubeIdをkeyにmapに突っ込んで、mapに保存されたyoutubeIdを二度と追加しないようにした
        Map<String, String> hashMap = new HashMap<String, String>();
        hashMap.clear();

        // categories = deactivatedFoldersが"::"始まりだった場合に、この文字列を格納する
        ArrayList<String> categories = new ArrayList<String>();

        Set<String> excludedCategories;
        // A null argument means no filter, and the empty set lets every line through.
        if (deactivatedFolders == null) {
            excludedCategories = new HashSet<String>();
        } else {
            // deactivatedFoldersから"::"始まりの文字列をcategoriesに格納する
            for (int i = 0; i < deactivatedFolders.size(); i++) {
                // "::"で始まり、2文字より長い場合に"::"を除去して格納する
                if ((deactivatedFolders.get(i).startsWith("::")) && (2 < deactivatedFolders.get(i).length())) {
                    // Only items of the form "::name" with a non-empty name count, and each adds
                    // name without its "::". "::" alone and items without the marker are ignored.
                    categories.add(deactivatedFolders.get(i).substring(2));
                }
            }
            // The set is matched against markerPrefix of each title. That prefix keeps the
            // trailing "::" ("tutorial::X" gives "tutorial::"), or is the whole title when it has
            // no "::".
            excludedCategories = new HashSet<String>(categories);
        }

        String mExternalStorageState = Environment.getExternalStorageState();
        File dataDir = new File(StorageUtil.getAppDirectory() + "data");
        // mkdirs runs before the existence check, so even a read creates the data folder when it
        // is missing.
        dataDir.mkdirs();
        File file = new File(dataDir, "urlList_youtubeId.txt");
        // A missing file gives an empty list, with loadFailed left false.
        if (!file.exists()) {
            // なかったら終わらせる
            return urlEntryList;
        }

        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;

        if (Environment.MEDIA_MOUNTED.equals(mExternalStorageState)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(mExternalStorageState)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        // Reading also needs a writable mount. A read-only card gives an empty list without
        // setting loadFailed.
        if (!mExternalStorageAvailable || !mExternalStorageWriteable) {
            return urlEntryList;
        }

        try {
            InputStream inStream = new FileInputStream(file);
            InputStreamReader inStreamReader = new InputStreamReader(inStream, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(inStreamReader);
            String receiveString = "";
            while ((receiveString = bufferedReader.readLine()) != null) {
                if (!receiveString.isEmpty()) {
                    // |@| で分割
                    String[] splitReceiveString;
                    // The -1 limit keeps trailing empty fields, so "youtube_abc |@| " yields
                    // ["youtube_abc", ""] and passes the two-part check with an empty title. A
                    // line without the separator yields one part and is skipped. So is an ID field
                    // of just "youtube_", whose length is 8.
                    splitReceiveString = receiveString.split(" \\|@\\| ", -1);

                    // youtubeId で分割後の長さ
                    int splitReceiveStringLength = splitReceiveString[0].length();

                    // 正規のURLリストアイテムになっているかどうかをチェック
                    if ((8 < splitReceiveStringLength) && (splitReceiveString[0].startsWith("youtube_")) && (2 <= splitReceiveString.length)) {
                        // 除外する分類に該当しないものだけurlEntryListに追加
                        if ((excludedCategories.isEmpty()) || (!excludedCategories.contains(markerPrefix(splitReceiveString[1])))) {
                            // hashMap(keyとしてyoutubeId)が空でないかつ、その中にyoutubeIdが存在するなら（上書きする）
                            if (!hashMap.isEmpty() && hashMap.containsKey(splitReceiveString[0])) {
                                // A repeated ID keeps its first slot but takes the later line's
                                // title. For example, lines A:x, B:y, A:z give [A:z, B:y].
                                urlEntryList.set(MemoHelper.parseIntOrDefault(hashMap.get(splitReceiveString[0]), 0), new UrlEntry(splitReceiveString[0], splitReceiveString[1]));
                            } else {
                                // hashMap(keyとしてyoutubeId)に新規登録する
                                hashMap.put(splitReceiveString[0], String.valueOf(urlEntryList.size()));

                                // New IDs are registered with their index before the add, so the
                                // map value equals the position the entry takes.
                                urlEntryList.add(new UrlEntry(splitReceiveString[0], splitReceiveString[1]));
                            }
                        }
                    }// 8文字以上('youtube_'で始まる)
                }
            }
            bufferedReader.close();
            inStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            // The list built so far is still returned, without the lines after the failed read.
            // The flag lets the writers refuse to save it.
            loadFailed = true;
        }

        return urlEntryList;

    }


    // 現在のurlList_youtubeId.txtを返す(youtubeIdが重複した場合には、最初に読み込んだ方を使って)かつtitleをきりすてたIDだけ欲しい時用
    public static List<String> loadIds(ArrayList<String> deactivatedFolders) {
        // filteredIdList初期化 = 戻り値
        List<String> filteredIdList = new ArrayList<String>();

        // youtubeIdをkeyにmapに突っ込んで、mapに保存されたyoutubeIdを二度と追加しないようにした
        Map<String, String> hashMap = new HashMap<String, String>();

        // categories = deactivatedFoldersが"::"始まりだった場合に、この文字列を格納する
        ArrayList<String> categories = new ArrayList<String>();

        // Assigned in both branches below, so it is never null by the time the filter uses it.
        Set<String> excludedCategories = null;

        // The filter is built exactly as in loadEntries: null means no filter, and only "::name"
        // items count.
        if (deactivatedFolders == null) {
            excludedCategories = new HashSet<String>();
        } else {
            // deactivatedFoldersから"::"始まりの文字列をcategoriesに格納する
            for (int i = 0; i < deactivatedFolders.size(); i++) {
                // "::"で始まり、2文字より長い場合に"::"を除去して格納する
                if ((deactivatedFolders.get(i).startsWith("::")) && (2 < deactivatedFolders.get(i).length())) {
                    categories.add(deactivatedFolders.get(i).substring(2));
                }
            }
            excludedCategories = new HashSet<String>(categories);
        }

        // フラグ準備
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        String mExternalStorageState = Environment.getExternalStorageState();
        File dataDir = new File(StorageUtil.getAppDirectory() + "data");
        // As in loadEntries, the data folder is created before the file check.
        dataDir.mkdirs();
        File file = new File(dataDir, "urlList_youtubeId.txt");
        if (!file.exists()) {
            // なかったら終わらせる
            return filteredIdList;
        }
        if (Environment.MEDIA_MOUNTED.equals(mExternalStorageState)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(mExternalStorageState)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        // A read-only or unmounted card gives an empty list.
        if ((!mExternalStorageAvailable) || (!mExternalStorageWriteable)) {
            return filteredIdList;
        }

        // データリード
        try {
            InputStream inStream = new FileInputStream(file);
            InputStreamReader inStreamReader = new InputStreamReader(inStream, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(inStreamReader);
            String receiveString = "";
            while ((receiveString = bufferedReader.readLine()) != null) {
                if (!receiveString.isEmpty()) {
                    // |@| で分割
                    String[] splitReceiveString = receiveString.split(" \\|@\\| ", -1);
                    // 正規のURLリストアイテムになっているかどうかをチェック
                    if ((8 < splitReceiveString[0].length()) && (splitReceiveString[0].startsWith("youtube_")) && (2 <= splitReceiveString.length)) {
                        // 除外する分類に該当しないものだけfilteredIdListに追加
                        if ((excludedCategories.isEmpty()) || (!excludedCategories.contains(markerPrefix(splitReceiveString[1])))) {
                            // Unlike loadEntries, a repeated ID is ignored. Each ID appears once,
                            // at its first position, and the stored index is never read back.
                            if ((hashMap.isEmpty()) || (!hashMap.containsKey(splitReceiveString[0]))) {
                                // hashMap(keyとしてyoutubeId)に新規登録する
                                hashMap.put(splitReceiveString[0], String.valueOf(filteredIdList.size()));

                                filteredIdList.add(splitReceiveString[0]);
                            }
                        }
                    }// 8文字以上('youtube_'で始まる)
                }// 空文字が読み込まれていなければ
            }
            // リーダークローズ
            bufferedReader.close();
            inStream.close();
        } catch (IOException e) {
            // Nothing flags the error here. The IDs gathered before it are returned as if
            // complete.
            e.printStackTrace();
        }

        return filteredIdList;

    }


    // 全エントリのtitleを（"::"を先頭につけて）返す
    public static ArrayList<String> loadPrefixedTitles() {

        // titleList = 戻り値
        ArrayList<String> titleList = new ArrayList<String>();

        // youtubeIdをkeyにmapに突っ込んで、mapに保存されたyoutubeIdを二度と追加しないようにした
        Map<String, String> hashMap = new HashMap<String, String>();

        // Reads every valid line with no category filter and returns the titles with "::" in
        // front. For example, "tutorial::X" becomes "::tutorial::X". Titles come in the order
        // their IDs first appear.
        String mExternalStorageState = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;

        File dataDir = new File(StorageUtil.getAppDirectory() + "data");
        dataDir.mkdirs();
        File file = new File(dataDir, "urlList_youtubeId.txt");
        if (!file.exists()) {
            // なかったら終わらせる
            return titleList;
        }

        if (Environment.MEDIA_MOUNTED.equals(mExternalStorageState)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(mExternalStorageState)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        // A read-only or unmounted card gives an empty list.
        if (!mExternalStorageAvailable || !mExternalStorageWriteable) {
            return titleList;
        }

        try {
            InputStream inStream = new FileInputStream(file);
            InputStreamReader inStreamReader = new InputStreamReader(inStream, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(inStreamReader);
            String receiveString = "";
            while ((receiveString = bufferedReader.readLine()) != null) {
                if (!receiveString.isEmpty()) {
                    // |@| で分割
                    String[] splitReceiveString = receiveString.split(" \\|@\\| ", -1);
                    // もしyoutubeIdが存在するならこの文字数になる
                    int splitReceiveStringLength = splitReceiveString[0].length();
                    // 正規のURLリストアイテムになっているかどうかをチェック
                    if ((8 < splitReceiveStringLength) && (splitReceiveString[0].startsWith("youtube_")) && (2 <= splitReceiveString.length)) {

                        // hashMap(keyとしてyoutubeId)が空でないかつ、その中にyoutubeIdが存在するなら（上書きする）
                        if (!hashMap.isEmpty() && hashMap.containsKey(splitReceiveString[0])) {
                            // A repeated ID overwrites its first slot with the later title,
                            // prefixed in the same way.
                            titleList.set(MemoHelper.parseIntOrDefault(hashMap.get(splitReceiveString[0]), 0), "::" + splitReceiveString[1]);
                        } else {
                            // 分類フィルタは無しで全リスト取得
                            // hashMap(keyとしてyoutubeId)に新規登録する
                            hashMap.put(splitReceiveString[0], String.valueOf(titleList.size()));

                            titleList.add("::" + splitReceiveString[1]);
                        }
                    }// 8文字以上('youtube_'で始まる)
                }
            }
            // リーダークローズ
            bufferedReader.close();
            inStream.close();
        } catch (IOException e) {
            // A read error returns the titles gathered so far, with no flag set.
            e.printStackTrace();
        }

        return titleList;
    }

    // memoStreamフォルダにmemo(or memoWord)ファイルが付随するエントリのtitleを（"::"を先頭につけて）返す
    public static ArrayList<String> loadEntriesForMemos(boolean flagWord) {
        // memoStreamフォルダにmemo(or memoWord)ファイルが付随するyoutubeIdの集合
        Set<String> youtubeIdSetAccompaniedByTextFiles = new HashSet<String>();
        // The first pass collects the IDs that have a memo file in memoStream. The second pass
        // reads the list and returns "::"-prefixed titles only for those IDs.
        List<File> listfile = null;

        String fDirPath = StorageUtil.getAppDirectory() + "memoStream";
        File fDir = new File(fDirPath);
        // listFiles returns null when the folder is missing or is not a directory, and that case
        // is treated as an empty folder.
        File[] files = fDir.listFiles();

        if (files == null) {
            listfile = new ArrayList<File>();
        } else {
            listfile = new ArrayList<File>(Arrays.asList(files));
        }
        // listfileから対象のmemoファイル以外の要素を削除し、対象ファイルのyoutubeIdを集める
        for (int i = 0; i < listfile.size(); i++) {
            // ファイル名の最後の'_'の位置（無ければ-1）
            int underscoreIndex = listfile.get(i).getName().lastIndexOf('_');
            String suffix = "";
            // A name without '_' keeps the empty suffix and is dropped. flagWord picks
            // "_memoWordWithPlayer10.txt" instead of "_memoWithPlayer10.txt", and the suffix must
            // match exactly.
            if (underscoreIndex != -1) {
                // 最後の'_'から最後までを切り出した文字列
                suffix = listfile.get(i).getName().substring(underscoreIndex);
            }
            // 通常時(flagWord false) かつ 末尾が"_memoWithPlayer10.txt" || MemoWord時(flagWord true) 末尾が"_memoWordWithPlayer10.txt"
            if ((underscoreIndex != -1) &&
                    ((!flagWord && suffix.equals("_memoWithPlayer10.txt")) ||
                            (flagWord && suffix.equals("_memoWordWithPlayer10.txt")))) {
                // 対象ファイルだった時(youtubeIdのみを取り出す)
                String baseName = listfile.get(i).getName().substring(0, underscoreIndex);

                // 末尾から2番目の'_'の座標
                int idEnd = baseName.lastIndexOf('_');
                // Example: for "youtube_abc_1_memoWithPlayer10.txt", baseName is "youtube_abc_1"
                // and the ID is "youtube_abc". Only the last '_' of baseName is cut, so
                // underscores inside the ID are kept. A baseName with no '_' adds nothing.
                if (idEnd != -1) {
                    // youtubeIdの部分
                    String youtubeId = baseName.substring(0, idEnd);
                    youtubeIdSetAccompaniedByTextFiles.add(youtubeId);
                }
            } else {
                // 対象ファイルでない時
                listfile.remove(i);
                // Once every file has been dropped, no ID can match, so an empty result is
                // returned without reading the list.
                if (listfile.size() == 0) {
                    return new ArrayList<String>();
                }
                // Steps back so the element shifted into slot i is checked next.
                i = i - 1;
            }
        }

        // titleList初期化 = 戻り値
        ArrayList<String> titleList = new ArrayList<String>();

        // youtubeIdをkeyにmapに突っ込んで、mapに保存されたyoutubeIdを二度と追加しないようにした
        Map<String, String> hashMap = new HashMap<String, String>();

        // フラグ準備
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        String mExternalStorageState = Environment.getExternalStorageState();
        File dataDir = new File(StorageUtil.getAppDirectory() + "data");
        dataDir.mkdirs();
        File file = new File(dataDir, "urlList_youtubeId.txt");
        if (!file.exists()) {
            // なかったら終わらせる
            return titleList;
        }
        if (Environment.MEDIA_MOUNTED.equals(mExternalStorageState)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(mExternalStorageState)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        // A read-only or unmounted card gives an empty list.
        if ((!mExternalStorageAvailable) || (!mExternalStorageWriteable)) {
            return titleList;
        }
        // データリード
        try {
            InputStream inStream = new FileInputStream(file);
            InputStreamReader inStreamReader = new InputStreamReader(inStream, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(inStreamReader);
            String receiveString = "";
            while ((receiveString = bufferedReader.readLine()) != null) {
                if (!receiveString.isEmpty()) {
                    // |@| で分割
                    String[] splitReceiveString = receiveString.split(" \\|@\\| ", -1);
                    // 正規のURLリストアイテムになっているかどうかをチェック
                    if ((8 < splitReceiveString[0].length()) && (splitReceiveString[0].startsWith("youtube_")) && (2 <= splitReceiveString.length)) {
                        // hashMap(keyとしてyoutubeId)が空でないかつ、その中にyoutubeIdが存在するなら（上書きする）
                        if (!hashMap.isEmpty() && hashMap.containsKey(splitReceiveString[0])) {
                            // memoフォルダにmemo(or memoWord)が付随するidだけ頭に"::"付ける
                            if (youtubeIdSetAccompaniedByTextFiles.contains(splitReceiveString[0])) {
                                // An ID only enters the map after passing this same set test, so
                                // it always passes here, and its later title replaces the earlier
                                // one.
                                titleList.set(MemoHelper.parseIntOrDefault(hashMap.get(splitReceiveString[0]), 0), "::" + splitReceiveString[1]);
                            }
                        } else {
                            // hashMap(keyとしてyoutubeId)に新規登録する
                            // memoフォルダにmemo(or memoWord)が付随するidだけに投入
                            if (youtubeIdSetAccompaniedByTextFiles.contains(splitReceiveString[0])) {
                                // IDs without a memo file are never registered, so each later line
                                // for them comes back to this branch and is filtered again.
                                hashMap.put(splitReceiveString[0], String.valueOf(titleList.size()));
                                titleList.add("::" + splitReceiveString[1]);
                            }
                        }
                    }// 8文字以上('youtube_'で始まる)
                }// 空文字が読み込まれていなければ
            }
            // リーダークローズ
            bufferedReader.close();
            inStream.close();
        } catch (IOException e) {
            // A read error returns the titles gathered so far.
            e.printStackTrace();
        }

        return titleList;
    }

    // 最後の"::"までの部分（分類名と"::"）を返す。"::"が無ければそのまま返す
    public static String markerPrefix(String s) {
        // Searches for the last "::". So "a::b::c" gives "a::b::", "tutorial::X" gives
        // "tutorial::" and "::X" gives "::". A string with no marker, such as "X", is returned
        // whole. A null s throws NullPointerException.
        int i = s.lastIndexOf("::");
        if (i < 0) {
            return s;
        }

        // Adding the marker's length keeps the "::" itself in the result.
        return s.substring(0, i + "::".length());
    }


}
