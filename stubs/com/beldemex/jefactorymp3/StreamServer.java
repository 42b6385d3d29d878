package com.beldemex.jefactorymp3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * STAND-IN for the radio station's stream server, which can't be had here. On loopback it serves
 * the SHOUTcast-style status page /7.html from its own listener counters, and any other path as a
 * short audio stream (a generated WAV tone) that counts as a listener while it is sent.
 * Run: java -cp target/classes com.beldemex.jefactorymp3.StreamServer [port] [song title]
 */
public final class StreamServer
{
    private static final int RATE = 8000, SECONDS = 2, MAX_LISTENERS = 32;

    private final HttpServer server;
    private final String songTitle;
    private final Set<String> uniqueListeners = new HashSet<String>();
    private int currentListeners, peakListeners;

    private StreamServer(int port, String songTitle) throws IOException
    {
        this.songTitle = songTitle;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on port (0 for any free one) of the loopback address. */
    public static StreamServer start(int port, String songTitle) throws IOException
    {
        return new StreamServer(port, songTitle);
    }

    public int port()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        byte[] body;

        if ("/7.html".equals(exchange.getRequestURI().getPath()))
        {
            synchronized (this)
            {
                // The second field is always 1 and the bitrate always 128 (8000 × 16 / 1000),
                // unlike a SHOUTcast server, where they report whether a source is connected and
                // that source's bitrate.
                body = ("<html><body>" + currentListeners + ",1," + peakListeners + ","
                    + MAX_LISTENERS + "," + uniqueListeners.size() + "," + (RATE * 16 / 1000)
                    + "," + songTitle + "</body></html>").getBytes(StandardCharsets.UTF_8);
            }

            exchange.getResponseHeaders().set("Content-Type", "text/html");
            send(exchange, body);
            return;
        }

        synchronized (this)
        {
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
            peakListeners = Math.max(peakListeners, ++currentListeners);
        }

        try
        {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Each request gets one finished two-second WAV, after which the response ends, unlike
            // a SHOUTcast stream, which runs until the listener disconnects.
            send(exchange, tone());
        }
        finally
        {
            synchronized (this)
            {
                --currentListeners;
            }
        }
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(200, body.length);

        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    /** A 440 Hz tone as 16-bit mono PCM in a WAV container. */
    private static byte[] tone()
    {
        int samples = RATE * SECONDS;
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + samples * 2)
            .order(java.nio.ByteOrder.LITTLE_ENDIAN);

        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
            .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short)1)
            .putShort((short)1).putInt(RATE).putInt(RATE * 2).putShort((short)2)
            .putShort((short)16).put("data".getBytes(StandardCharsets.US_ASCII))
            .putInt(samples * 2);

        for (int i = 0; i < samples; ++i)
            wav.putShort((short)(Math.sin(2 * Math.PI * 440 * i / RATE) * 12000));

        return wav.array();
    }

    public static void main(String[] args) throws IOException
    {
        StreamServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000,
            args.length > 1 ? args[1] : "Live tone");

        System.out.println("Stream server on http://localhost:" + server.port() + "/");
    }
}
