/*
 * Detects a file's character set with the juniversalchardet UniversalDetector, feeding it the
 * file's bytes in 4096-byte chunks, then logs and returns the detected name, or null when the
 * detector cannot decide.
 */
package com.galratix.MemoPlayer;

import java.io.FileInputStream;
import java.io.IOException;

import org.mozilla.universalchardet.UniversalDetector;

public class FileEncodingDetector {

	private String filePath; 
	public FileEncodingDetector(String filePath)
	{
		this.filePath = filePath;
	}
    public String detectCharset() throws IOException {

        String charset = null;
        byte[] buf = new byte[4096];

        // 判定したいファイルを元にInputStreamを生成
        FileInputStream fis = new FileInputStream(filePath);

        // (1)universalDetectorを生成
        UniversalDetector universalDetector = new UniversalDetector(null);

        // (2)データをuniversalDetectorに渡してエンコードを探る
        int nread;
        // Reading stops at end of file or as soon as the detector reports it is sure, so a large
        // file is often not read to the end.
        while ((nread = fis.read(buf)) > 0 && !universalDetector.isDone()) {
            universalDetector.handleData(buf, 0, nread);
        }

        // (3)解析を終了
        fis.close();
        // dataEnd comes after the last handleData so the detector settles on its best result.
        universalDetector.dataEnd();

        // (4)結果を取得
        charset = universalDetector.getDetectedCharset();
        if (charset != null) {
            System.out.println("文字コード = " + charset);
        } else {
            System.out.println("文字コードを判定できませんでした");
        }

        // (5)universalDetectorを再利用するときはreset
        universalDetector.reset();

        return charset;

    }
}
