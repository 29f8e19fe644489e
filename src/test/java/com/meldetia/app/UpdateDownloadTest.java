/*
 * Tests UpdateDownload.download against a local HttpServer on an ephemeral port that records each
 * request's Range header and replies through the swappable answer hook. Each download writes into
 * one partial file and checks the body against the length and SHA-256 of a 200,000-byte archive.
 * Progress values and retry pauses are recorded into lists that the tests inspect. The cases cover
 * resuming with 206, refusing a wrong Content-Range or an overlong body, and retrying broken
 * transfers.
 */
package com.meldetia.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class UpdateDownloadTest {
    private interface Answer { void answer(HttpExchange exchange) throws IOException; }

    @Rule public TemporaryFolder temporary = new TemporaryFolder();
    /**
     * Filled from Random seeded with 7 in start, so every run serves the same archive.
     */
    private final byte[] archive = new byte[200_000];
    private final List<String> ranges = new ArrayList<>();
    private final List<Integer> pauses = new ArrayList<>();
    private final List<Long> progress = new ArrayList<>();
    /**
     * Each test sets this before downloading; it is volatile because the server's handler thread
     * reads it.
     */
    private volatile Answer answer;
    private HttpServer server;
    private File partial;

    @Before
    public void start() throws Exception {
        new Random(7).nextBytes(archive);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // String.valueOf records a request without Range as the text null, which the retry
            // test expects for the first request.
            ranges.add(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
            try { answer.answer(exchange); } finally { exchange.close(); }
        });
        server.start();
        // The partial file starts empty, so a download with no earlier bytes begins at offset 0
        // without a Range header.
        partial = temporary.newFile("292.part");
    }

    @After
    public void stop() { server.stop(0); }

    private static void send(HttpExchange exchange, int status, byte[] bytes, int from, int to, String contentRange) throws IOException {
        if (contentRange != null) exchange.getResponseHeaders().set("Content-Range", contentRange);
        // A response length of 0 makes the JDK server send a chunked body, so the client gets no
        // Content-Length and must count the bytes itself.
        exchange.sendResponseHeaders(status, 0);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes, from, to - from); }
    }

    private void download() throws Exception {
        UpdateDownload.download(partial, archive.length, UpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(archive)),
            offset -> {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/a.apk").openConnection();
                if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
                return connection;
            }, () -> false, progress::add, pauses::add);
    }

    /**
     * Runs a download that must fail and returns its UpdatePolicy.Failure code.
     */
    private String failure() { return assertThrows(UpdatePolicy.Failure.class, this::download).code; }

    @Test
    public void aPartialFileIsResumedWithA206AndItsContentRange() throws Exception {
        Files.write(partial.toPath(), Arrays.copyOf(archive, 1000));
        answer = exchange -> send(exchange, 206, archive, 1000, archive.length, "bytes 1000-" + (archive.length - 1) + "/" + archive.length);
        download();
        assertEquals(List.of("bytes=1000-"), ranges);
        assertArrayEquals(archive, Files.readAllBytes(partial.toPath()));
        // Progress starts at the 1,000 bytes already on disk and ends at the full length.
        assertEquals(1000L, (long) progress.get(0));
        assertEquals(archive.length, (long) progress.get(progress.size() - 1));
    }

    @Test
    public void aWrongContentRangeOrATooLongBodyFailsIntegrityAndDropsThePartialFile() throws Exception {
        Files.write(partial.toPath(), Arrays.copyOf(archive, 1000));
        // A Content-Range starting at 999 instead of the requested 1000 is refused, and the
        // partial file is deleted rather than kept for resuming.
        answer = exchange -> send(exchange, 206, archive, 1000, archive.length, "bytes 999-" + (archive.length - 1) + "/" + archive.length);
        assertEquals("UPDATE_INTEGRITY", failure());
        assertFalse(partial.exists());

        byte[] longer = Arrays.copyOf(archive, archive.length + 10);
        // A 200 whose body runs 10 bytes past the expected length also fails integrity.
        answer = exchange -> send(exchange, 200, longer, 0, longer.length, null);
        assertEquals("UPDATE_INTEGRITY", failure());
        assertFalse(partial.exists());
    }

    @Test
    public void aBrokenTransferIsRetriedThreeTimesFromWhereItStopped() throws Exception {
        answer = exchange -> {
            // ranges already holds this request, so request n serves from (n-1)*50,000: 0 to
            // 50,000 with 200, then 50,000 to 100,000 and 100,000 to the end with 206; the first
            // two stop short and force a resume.
            int from = (ranges.size() - 1) * 50_000, to = ranges.size() == 3 ? archive.length : from + 50_000;
            send(exchange, from == 0 ? 200 : 206, archive, from, to, from == 0 ? null : "bytes " + from + "-" + (archive.length - 1) + "/" + archive.length);
        };
        download();
        assertEquals(List.of("null", "bytes=50000-", "bytes=100000-"), ranges);
        // Two broken transfers give two pauses, numbered from 1.
        assertEquals(List.of(1, 2), pauses);
        assertArrayEquals(archive, Files.readAllBytes(partial.toPath()));

        ranges.clear();
        pauses.clear();
        assertTrue(partial.delete());
        // Every answer now stops after 10 bytes, so the first request and three retries all break
        // and the download gives up with UPDATE_NETWORK.
        answer = exchange -> send(exchange, 200, archive, 0, 10, null);
        assertEquals("UPDATE_NETWORK", failure());
        assertEquals(4, ranges.size());
        assertEquals(List.of(1, 2, 3), pauses);
        assertTrue("a transient failure keeps the partial file", partial.exists());
    }
}
