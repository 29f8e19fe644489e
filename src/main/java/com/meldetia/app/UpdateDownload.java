/*
 * Downloads an update APK into a partial file and then checks its SHA-256 hash against the
 * expected value. A file that is already partly downloaded is resumed from its current length.
 * Each pass of the loop either requests the missing bytes through Source or, once the length
 * matches, hashes the file and returns. Network errors are retried with Pause between attempts,
 * and cancellation is polled throughout. On failure the partial file is deleted unless the error
 * is a cancellation or one of the transient service codes, so a later call can resume it.
 */
package com.meldetia.app;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.util.Arrays;

final class UpdateDownload {
    interface Source {
        /**
         * The returned connection must serve the body starting at the given byte offset; the reply
         * is checked against that offset.
         */
        HttpURLConnection open(long offset) throws Exception;
    }

    interface Pause {
        /**
         * Receives the number of failed attempts so far, which is 1, 2 or 3.
         */
        void waitBeforeRetry(int completedAttempts) throws Exception;
    }

    static void download(File partial, long expectedSize, String expectedSha256, Source source,
        UpdatePolicy.Cancelled cancelled, UpdatePolicy.Progress progress, Pause pause)
        throws Exception {
        // This rejection is thrown before the outer try, so it never deletes an existing partial
        // file.
        if (expectedSize < 1 || expectedSize > UpdatePolicy.MAX_APK_BYTES ||
            expectedSha256 == null || !expectedSha256.matches("[a-f0-9]{64}"))
            throw new UpdatePolicy.Failure("UPDATE_IDENTITY");
        try {
            // A file longer than expected cannot be a prefix of the APK, so it is deleted and the
            // download starts from zero.
            if (partial.length() > expectedSize) discard(partial);
            // "attempt" also increases after a successful transfer. Failed transfers at attempts
            // 0, 1 and 2 wait and retry; a failure at attempt 3 is final, so there are at most
            // four requests.
            for (int attempt = 0;; attempt++) {
                // A shorter file is resumed from its current length; a complete one is verified.
                if (partial.length() < expectedSize) {
                    checkCancelled(cancelled);
                    long position = partial.length();
                    HttpURLConnection connection = null;
                    try {
                        connection = source.open(position);
                        int response = connection.getResponseCode();
                        if (response == 429) throw new UpdatePolicy.Failure("UPDATE_RATE_LIMIT");
                        if (response >= 500) throw new UpdatePolicy.Failure("UPDATE_SERVICE");
                        if (response != 200 && response != 206)
                            throw new UpdatePolicy.Failure("UPDATE_SERVICE");
                        // A 200 reply means the server ignored the range and is sending the whole
                        // file, so writing restarts from byte 0.
                        if (response == 200) position = 0;
                        // For example, with expectedSize 1000 and position 400, the header must
                        // read exactly "bytes 400-999/1000".
                        if (response == 206 && !("bytes " + position + "-" + (expectedSize - 1) +
                            "/" + expectedSize).equals(connection.getHeaderField("Content-Range")))
                            throw new UpdatePolicy.Failure("UPDATE_INTEGRITY");
                        long length = connection.getContentLength();
                        // A length of -1 means the length is unknown and is allowed; any other
                        // value must equal the bytes still missing.
                        if (length >= 0 && length != expectedSize - position)
                            throw new UpdatePolicy.Failure("UPDATE_INTEGRITY");
                        String encoding = connection.getHeaderField("Content-Encoding");
                        // A compressed body would not match the expected byte counts or hash.
                        if (encoding != null && !"identity".equalsIgnoreCase(encoding))
                            throw new UpdatePolicy.Failure("UPDATE_INTEGRITY");
                        try (InputStream input = connection.getInputStream()) {
                            FileOutputStream output;
                            // The file is appended to only when resuming; position 0 truncates it.
                            try { output = new FileOutputStream(partial, position > 0); }
                            catch (IOException e) { throw new UpdatePolicy.Failure("UPDATE_STORAGE"); }
                            try {
                                progress.changed(position); byte[] buffer = new byte[65536]; int count;
                                while ((count = input.read(buffer)) != -1) {
                                    checkCancelled(cancelled); position += count;
                                    // Checked before writing, so the file never grows past
                                    // expectedSize.
                                    if (position > expectedSize) throw new UpdatePolicy.Failure("UPDATE_INTEGRITY");
                                    try { output.write(buffer, 0, count); } catch (IOException e) {
                                        throw new UpdatePolicy.Failure("UPDATE_STORAGE"); }
                                    progress.changed(position);
                                }
                                // EOFException is not a Failure, so a short body is retried, and
                                // the bytes already written are resumed on the next attempt.
                                if (position != expectedSize) throw new EOFException("Incomplete update transfer");
                                try { output.getFD().sync(); } catch (IOException e) {
                                    throw new UpdatePolicy.Failure("UPDATE_STORAGE"); }
                            } finally {
                                try { output.close(); } catch (IOException e) {
                                    throw new UpdatePolicy.Failure("UPDATE_STORAGE"); }
                            }
                        }
                    } catch (IOException error) {
                        // Cancellation takes priority over any retry.
                        checkCancelled(cancelled);
                        // Failure codes such as integrity or HTTP status errors are not retried.
                        if (error instanceof UpdatePolicy.Failure) throw error;
                        if (attempt >= 3)
                            throw new UpdatePolicy.Failure(error instanceof SocketTimeoutException ? "UPDATE_TIMEOUT" : "UPDATE_NETWORK");
                        // The connection is disconnected before the pause. Clearing it stops the
                        // finally block from disconnecting it a second time.
                        if (connection != null) connection.disconnect(); connection = null;
                        pause.waitBeforeRetry(attempt + 1);
                    } finally { if (connection != null) connection.disconnect(); }
                    // On the next pass the code either resumes from the new length or goes on to
                    // verification.
                    continue;
                }
                checkCancelled(cancelled);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream input = new FileInputStream(partial)) {
                    byte[] buffer = new byte[65536]; int count;
                    while ((count = input.read(buffer)) != -1) {
                        checkCancelled(cancelled); digest.update(buffer, 0, count);
                    }
                } catch (UpdatePolicy.Failure failure) {
                    throw failure;
                } catch (IOException error) {
                    throw new UpdatePolicy.Failure("UPDATE_STORAGE");
                }
                // On a mismatch the outer handler deletes the file, so the next call downloads it
                // again from zero.
                if (!UpdatePolicy.hex(digest.digest()).equals(expectedSha256))
                    throw new UpdatePolicy.Failure("UPDATE_INTEGRITY");
                progress.changed(expectedSize); return;
            }
        } catch (Exception error) {
            // Transient failures keep the partial file so a later attempt can resume it.
            if ((!(error instanceof InterruptedException) || !cancelled.get()) &&
                    (!(error instanceof UpdatePolicy.Failure) || !Arrays.asList(
                        "UPDATE_CANCELLED", "UPDATE_NETWORK", "UPDATE_TIMEOUT",
                        "UPDATE_RATE_LIMIT", "UPDATE_SERVICE")
                        .contains(((UpdatePolicy.Failure) error).code))) discard(partial);
            throw error;
        }
    }

    private static void discard(File partial) throws UpdatePolicy.Failure {
        // If the file is absent, this does nothing.
        if (partial.exists() && !partial.delete())
            throw new UpdatePolicy.Failure("UPDATE_STORAGE");
    }

    private static void checkCancelled(UpdatePolicy.Cancelled cancelled) throws UpdatePolicy.Failure {
        // An interrupted thread counts as cancelled too.
        if (cancelled.get() || Thread.currentThread().isInterrupted())
            throw new UpdatePolicy.Failure("UPDATE_CANCELLED");
    }
}
