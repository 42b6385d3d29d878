/*
 * Fetches a stream server's status page and turns it into a ResolvedTrack, as MetadataTask's
 * resolve step. Only the stream url's protocol, host and port are kept. The body is read up to
 * about 8 KB, its markup is stripped and it is split into seven fields. A network error, a short
 * reply or a non-numeric field leaves resolve as an exception for its caller.
 */
package com.beldemex.jefactorymp3;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks a live stream's server for its status page, /7.html on the stream's host, whose body is
 * "current listeners,status,peak,max,unique listeners,bitrate,song title" (SHOUTcast style).
 */
public class ResolveTask extends MetadataTask<String>
{
    public ResolveTask(InfoHandler handler)
    {
        super(handler);
    }

    @Override
    protected ResolvedTrack resolve(String uri) throws Exception
    {
        URL stream = new URL(uri);
        // The port is -1 when the stream url names none, which selects the protocol's default; the
        // stream's own path and query are dropped.
        HttpURLConnection connection = (HttpURLConnection)new URL(stream.getProtocol(),
            stream.getHost(), stream.getPort(), "/7.html").openConnection();

        // Connecting and each read are bounded separately, so a silent server cannot hold the task
        // for more than about ten seconds per step.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // Such servers answer the status page only to browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");

        try (InputStream in = connection.getInputStream())
        {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];

            // Stops when read returns 0 or -1, or once 8192 bytes are held; the size is checked
            // before each write, so the body can exceed 8192 by less than one buffer.
            for (int n; (n = in.read(buffer)) > 0 && body.size() < 8192; )
                body.write(buffer, 0, n);

            // Splitting with a limit of seven keeps commas inside the title: "5,1,9,50,7,128,A, B"
            // gives the title "A, B". A reply with fewer than seven fields is rejected just below.
            String[] fields = new String(body.toByteArray(), StandardCharsets.UTF_8)
                .replaceAll("<[^>]*>", "").trim().split(",", 7);

            if (fields.length < 7)
                throw new IllegalArgumentException("not a status page: " + uri);

            ResolvedTrack info = new ResolvedTrack();

            // Each numeric field is trimmed first; Integer.parseInt throws NumberFormatException
            // on anything else, and that ends resolve.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.listenerCount = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.streamName = fields[6].trim();

            return info;
        }
        finally
        {
            connection.disconnect();
        }
    }
}
