package com.galratix.MemoPlayer;

import org.apache.commons.io.FilenameUtils;

/**
 * Writes memo records, change (diff) records and the list of media that the media store does not
 * know, in the line formats their readers split on " |@| ".
 */
public class MemoSaver {

	/**
	 * Appends "start |@| end |@| speed |@| label |@| comment |@| body |@| timestamp" to
	 * memo{Video|Audio|Stream}/<base name>_<duration>_memo[Word]WithPlayer<player>.txt. A new memo
	 * starts at speed (level) 0; an end of -1 is an open end.
	 */
	public static boolean writeMemoRecord(String mediaPath, int duration, int start, int end,
			String label, String comment, String body, int playerType, boolean hasBody,
			boolean isAudio, int streamFlag, String extra) {
		// getBaseName drops folders and extension: "/m/clip.mp4", 120000, with body, player 3
		// gives "clip_120000_memoWordWithPlayer3.txt".
		String fileName = FilenameUtils.getBaseName(mediaPath) + "_" + duration
				+ "_memo" + (hasBody ? "Word" : "") + "WithPlayer" + playerType + ".txt";
		// The third field, the speed, is always 0 here.
		String line = start + " |@| " + end + " |@| 0 |@| " + toStored(label) + " |@| " + toStored(comment)
				+ " |@| " + toStored(body) + " |@| " + MemoHelper.getDateTimeStamp();
		return MemoHelper.writeTextFile("memo" + mediaType(isAudio, streamFlag) + "/" + fileName, line + "\n", true);
	}

	/**
	 * Appends a change record to tmp/diff{Video|Audio|Stream}_<name>_memo[Word]WithPlayer<player>.txt.
	 * Its first two fields joined with "_" give the key the readers build for the record:
	 * "<memo file name>_<start s>_<end s>_<old body>".
	 */
	public static boolean writeDiffRecord(String name, int start, int end, String oldBody, String newBody,
			String text, String action, int playerNo, boolean hasBody, int speed, boolean isAudio,
			int streamFlag, String extra) {
		String memoName = name + "_memo" + (hasBody ? "Word" : "") + "WithPlayer" + playerNo;
		String startText = String.valueOf(start);
		String endText = String.valueOf(end);
		// Milliseconds are cut to whole seconds the way the readers cut them.
		String startSec = (3 < startText.length()) ? startText.substring(0, startText.length() - 3) : "0";
		String endSec;
		if (3 < endText.length()) {
			endSec = endText.substring(0, endText.length() - 3);
		} else if (endText.equals("-1")) {
			endSec = "-1";
		} else {
			// An end under 1000 ms becomes one second after the start: start 83456, end 500 gives
			// "84".
			endSec = String.valueOf(MemoHelper.parseIntOrDefault(startSec, 0) + 1);
		}
		String line = memoName + " |@| " + startSec + "_" + endSec + "_" + toStored(oldBody)
				+ " |@| " + toStored(newBody) + " |@| " + toStored(text) + " |@| " + action + " |@| " + speed
				+ " |@| " + MemoHelper.getDateTimeStamp() + " |@| " + extra;
		return MemoHelper.writeTextFile("tmp/diff" + mediaType(isAudio, streamFlag) + "_" + memoName + ".txt", line + "\n", true);
	}

	/**
	 * True when data/noMediaStoreList.txt holds the line "path |@| duration".
	 */
	public static boolean isInNoMediaList(String mediaPath, int duration) {
		String[] lines = MemoHelper.readTextLines("data/noMediaStoreList.txt");
		if (lines == null) {
			return false;
		}
		for (String line : lines) {
			// -1 keeps an empty duration field, so such a line still has two parts and is
			// compared.
			String[] parts = line.split(" \\|@\\| ", -1);
			if (parts.length == 2 && parts[0].equals(mediaPath) && parts[1].equals(String.valueOf(duration))) {
				return true;
			}
		}
		return false;
	}

	public static void addToNoMediaList(String mediaPath, int duration) {
		// Appends even if the pair is already listed; isInNoMediaList needs only one match.
		MemoHelper.writeTextFile("data/noMediaStoreList.txt", mediaPath + " |@| " + duration + "\n", true);
	}

	private static String mediaType(boolean isAudio, int streamFlag) {
		// streamFlag 1 wins over isAudio.
		if (streamFlag == 1) {
			return "Stream";
		}
		return isAudio ? "Audio" : "Video";
	}

	// Line breaks are stored as "_@_", so one record stays on one line.
	private static String toStored(String text) {
		// The two-character sequence backslash-n is stored the same way as a real line break.
		return text.replace("\\n", "_@_").replace("\n", "_@_");
	}
}
