package com.galrotia.laguanakmuslimoffline;

// STUB: to be written (issue 9)
final class DownloadSettings {
    static boolean isAvailable() { return false; }
    static boolean isAutoDownload() { return false; }
}
