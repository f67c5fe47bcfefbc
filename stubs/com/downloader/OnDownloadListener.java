// Stand-in for the PRDownloader library's download listener (see PRDownloader).
package com.downloader;

public interface OnDownloadListener {
    void onError(Error error);

    void onDownloadComplete();
}
