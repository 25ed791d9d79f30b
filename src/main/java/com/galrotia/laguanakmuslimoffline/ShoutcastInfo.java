package com.galrotia.laguanakmuslimoffline;

// STUB: to be written (issue 7)
class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
    int online, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;

    static ShoutcastInfo empty() { return EMPTY; }
    String getStreamTitle() { return ""; }
}
