/*
 * Guesses a text file's character encoding by streaming its bytes into the juniversalchardet
 * UniversalDetector, then returns the charset name the detector settles on.
 */
package com.galratix.MemoPlayer.galratixUtil;

public class FileCharsetDetector {
    
    private String filePath;
    
    public FileCharsetDetector(String filePath) {
        this.filePath = filePath;
    }
    
    /**
     * Reads the file in 4096-byte chunks and returns null when no encoding name is reported.
     */
    public String detectCharset() throws java.io.IOException {
        byte[] buf = new byte[4096];
        java.io.FileInputStream fis = new java.io.FileInputStream(this.filePath);
        
        org.mozilla.universalchardet.UniversalDetector detector = new org.mozilla.universalchardet.UniversalDetector(null);
         
        int nread;
        // Reading stops at end of file or once the detector reports it has seen enough; dataEnd
        // then forces a final guess from whatever bytes were fed.
        while ((nread = fis.read(buf)) > 0 && !detector.isDone()) {
          detector.handleData(buf, 0, nread);
        }
        fis.close();
         
        detector.dataEnd();
         
        String encoding = detector.getDetectedCharset();
        if (encoding != null) {
            System.out.println("文字コード = " + encoding);
        } else {
            System.out.println("文字コードを判定できませんでした");
        }
         
        detector.reset();
        
        return encoding;
    }
}
