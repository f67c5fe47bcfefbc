// Stand-in for the PRDownloader library's error (see PRDownloader).
package com.downloader;

public class Error {
    public final Exception cause;

    public Error(Exception cause) {
        this.cause = cause;
    }
}
