package com.galratix.MemoPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds the transcript "<media>.txt" that the play screen lists line by line, and finds the line
 * that best matches the caption on screen.
 */
public class FuzzySearch {

	private String path;
	private String text;
	/**
	 * "-1" after a transcript that could not be read; the play screen then clears the list.
	 */
	private String status = "0";
	/**
	 * An empty query has no words, so search keeps the last match.
	 */
	private String query = "";
	private int currentIndex = 0;

	public FuzzySearch(String path, String text) {
		this.path = path;
		this.text = text;
	}

	/**
	 * Reads the transcript, one line per list row; blank lines are dropped. A missing file gives
	 * an empty text.
	 */
	public void loadText(String path) {
		this.path = path;
		this.text = "";
		this.status = "0";
		this.currentIndex = 0;
		File file = new File(path);
		if (!file.exists()) {
			return;
		}
		try {
			String charset = new FileEncodingDetector(path).detectCharset();
			// Without a detected charset the file is read as UTF-8.
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset == null ? "UTF-8" : charset));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// Row indexes count only non-blank lines, so currentIndex lines up with the list
				// rows.
				if (!line.trim().isEmpty()) {
					if (sb.length() > 0) sb.append("\n");
					sb.append(line);
				}
			}
			reader.close();
			text = sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
			// path is already set, so search treats this file as loaded and does not read it
			// again.
			status = "-1";
		}
	}

	public String getText() {
		return text;
	}

	public int getTextLength() {
		return text.length();
	}

	public boolean isLoaded(String path) {
		return path.equals(this.path);
	}

	public String getStatus() {
		return status;
	}

	public void clear() {
		path = "";
		text = "";
		status = "0";
		currentIndex = 0;
	}

	/**
	 * The caption to look for in the next search.
	 */
	public void setText(String query) {
		this.query = query;
	}

	/**
	 * Only the first caption line is searched.
	 */
	public boolean isSecondarySource() {
		return false;
	}

	/**
	 * Finds the transcript line that holds most of the caption's words; of equal lines the one
	 * nearest the last match wins. Without any common word the last match is kept.
	 */
	public void search(String path) {
		if (!isLoaded(path)) {
			loadText(path);
		}
		Set<String> words = words(query);
		// An empty text gives one empty line with no words.
		String[] lines = text.split("\n", 0);
		int bestScore = 0;
		int bestIndex = currentIndex;
		for (int i = 0; i < lines.length; i++) {
			Set<String> common = words(lines[i]);
			common.retainAll(words);
			int score = common.size();
			if (score > bestScore || (score == bestScore && score > 0 && Math.abs(i - currentIndex) < Math.abs(bestIndex - currentIndex))) {
				bestScore = score;
				bestIndex = i;
			}
		}
		currentIndex = bestIndex;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	private static Set<String> words(String line) {
		// Words are runs of letters, digits and apostrophes, lowercased: "Don't stop!" gives
		// {"don't", "stop"}. A leading separator yields "", removed below.
		Set<String> set = new HashSet<>(Arrays.asList(line.toLowerCase().split("[^\\p{L}\\p{N}']+")));
		set.remove("");
		return set;
	}
}
