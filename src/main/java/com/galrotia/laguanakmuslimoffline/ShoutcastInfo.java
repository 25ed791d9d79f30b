package com.galrotia.laguanakmuslimoffline;

/**
 * What a SHOUTcast v1 server tells about its stream on its status page: whether the stream is on
 * the air, its listener figures, its bitrate in kbps and the song that is playing.
 */
class ShoutcastInfo {
    /**
     * The one "no data" instance; the screen tells it apart by reference.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
    int online, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private String streamTitle = "";

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Reads the text of a status page: "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE", where the song title may itself contain commas. The
     * servers wrap it in HTML tags, which are dropped.
     *
     * @throws IllegalArgumentException when the text does not hold the six figures and a title
     */
    static ShoutcastInfo parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a SHOUTcast status: " + page);
        }
        ShoutcastInfo info = new ShoutcastInfo();
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.online = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.streamTitle = fields[6];
        return info;
    }

    /**
     * The song that is playing, "" when the server names none.
     */
    String getStreamTitle() {
        return streamTitle;
    }
}
