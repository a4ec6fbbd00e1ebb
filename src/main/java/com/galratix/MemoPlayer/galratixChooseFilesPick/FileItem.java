package com.galratix.MemoPlayer.galratixChooseFilesPick;

/**
 * One row of the file pickers: a folder (path "") or a file with the folder it is in (path ends
 * with "/", or "::" for stream items).
 */
public class FileItem {
    private String title;
    private String path;
    private String status;
    private String detail;
    private String url;
    /**
     * Decides the row's icon, whether its check box shows, and whether status and detail appear in
     * VideoFileAdapter.
     */
    private boolean folder;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    // フォルダ数の表示
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    // メディア数の表示
    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean getFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }
}
