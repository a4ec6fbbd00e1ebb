package com.galratix.MemoPlayer.subtitleFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes subtitle text converted by the subtitleFile library (TimedTextObject.toSRT()) to a file.
 */
public class SrtWriter {

	/**
	 * Writes one line per entry, creating the folder if needed.
	 */
	public static void writeSrt(String path, String[] lines) throws IOException {
		File file = new File(path);
		// path must have a parent folder: for a bare file name getParentFile() returns null.
		file.getParentFile().mkdirs();
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		for (String line : lines) {
			writer.write(line);
			// Every line ends with a bare "\n", the last one included.
			writer.write("\n");
		}
		writer.close();
	}
}
