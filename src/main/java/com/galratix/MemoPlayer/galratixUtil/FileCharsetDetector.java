package com.galratix.MemoPlayer.galratixUtil;

public class FileCharsetDetector {
    
    private String filePath;
    
    public FileCharsetDetector(String filePath) {
        this.filePath = filePath;
    }
    
    /**
     * Reads the file in 4096-byte chunks and returns null when no encoding name is reported.
     * readFileLines then falls back to UTF-8.
     */
    public String detectCharset() throws java.io.IOException {
        byte[] buf = new byte[4096];
        java.io.FileInputStream fis = new java.io.FileInputStream(this.filePath);
        
        org.a.a.c detector = new org.a.a.c(null);
         
        int nread;
        while ((nread = fis.read(buf)) > 0 && !detector.a()) {
          detector.a(buf, 0, nread);
        }
        fis.close();
         
        detector.c();
         
        String encoding = detector.b();
        if (encoding != null) {
            System.out.println("文字コード = " + encoding);
        } else {
            System.out.println("文字コードを判定できませんでした");
        }
         
        detector.d();
        
        return encoding;
    }
}
