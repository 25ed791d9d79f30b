package com.galrotia.laguanakmuslimoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the server of a live stream for its status page, the SHOUTcast v1 "/7.html" on the
 * stream's host and port, and hands what it says to the listener. Any failure (no answer, an
 * error status, a page of another kind) hands ShoutcastInfo.empty(), so that the dialog shows the
 * playlist's data only.
 */
class MetadataTask extends TrackInfoTask<String, ShoutcastInfo> {
    interface Listener {
        void onMetadataLoaded(ShoutcastInfo info);
    }

    /**
     * These servers send the status page only to browsers; any other client gets the stream.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";
    private static final int TIMEOUT_MILLIS = 15000;
    private final Listener listener;

    MetadataTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Reads the status of the first url's server.
     */
    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            try {
                connection.setRequestProperty("User-Agent", USER_AGENT);
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                return ShoutcastInfo.parse(read(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return ShoutcastInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        listener.onMetadataLoaded(info);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
