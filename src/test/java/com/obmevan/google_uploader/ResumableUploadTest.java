/*
 * Runs a ResumableUpload of 2,560,000 seeded random bytes against a local UploadServer and
 * collects every progress report. Each test sets how many bytes of each PUT the server keeps and
 * which request number it answers 503. It then reads back what the server holds to check that the
 * bytes arrived intact.
 */
package com.obmevan.google_uploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.google.common.io.ByteSource;
import com.obmevan.oauth.clients.Client;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Test;

import upload.UploadServer;

public class ResumableUploadTest {
    private final byte[] _bytes = new byte[2_560_000];
    private final List<ResumableUpload.Progress> _progress = new ArrayList<>();
    private UploadServer _server;
    private String _uri;

    {
        // A fixed seed keeps the data identical between runs.
        new Random(1).nextBytes(_bytes);
    }

    @After
    public void stopServer() {
        _server.stop();
    }

    private ResumableUpload upload(int keepAtMost, int failingRequest) throws IOException {
        _server = new UploadServer(0, keepAtMost, failingRequest);
        // Port 0 lets the system pick a free port, which port() reads back; the path /session
        // names the server's session.
        _uri = "http://127.0.0.1:" + _server.port() + "/session";
        final ResumableUpload upload = new ResumableUpload(new Client(), _uri, "application/octet-stream", ByteSource.wrap(_bytes),
                Logger.getLogger("test"), RetryerBuilder.newBuilder()
                        .retryIfException()
                        .withStopStrategy(StopStrategies.stopAfterAttempt(2))
                        .build());
        upload.onProgress(_progress::add);
        return upload;
    }

    private byte[] held() throws IOException {
        // A GET has no Content-Range, so the server answers 200 with everything held for /session.
        return new URL(_uri).openStream().readAllBytes();
    }

    @Test(timeout = 30000)
    public void uploadsInChunksAndReportsProgress() throws Exception {
        assertEquals(201, upload(Integer.MAX_VALUE, 0).call().code());
        assertArrayEquals(_bytes, held());
        assertEquals(3, _progress.size());
        assertEquals(1.0, _progress.get(2).progress(), 0);
        assertEquals(_bytes.length, _progress.get(2).numBytesUploaded());
    }

    @Test(timeout = 30000)
    public void resumesFromTheOffsetTheServerHolds() throws Exception {
        // Half of each PUT is kept, so the upload seeks back; the second is answered 503.
        assertEquals(201, upload(512_000, 2).call().code());
        assertArrayEquals(_bytes, held());
    }

    @Test(timeout = 30000)
    public void sendsNothingAgainWhenTheServerHoldsAllAfterAFailure() throws Exception {
        // The last PUT is kept but answered 503; the status query answers 201.
        upload(Integer.MAX_VALUE, 3).call();
        // The count matches the clean run, so the status query that found everything held added no
        // report.
        assertEquals(3, _progress.size());
    }

    @Test
    public void givesUpWhenRetriesRunOut() throws Exception {
        final ResumableUpload upload = upload(Integer.MAX_VALUE, 0);
        // Once the server is stopped, every connection fails, so both retry attempts fail; the
        // test only requires some RuntimeException.
        _server.stop();

        assertThrows(RuntimeException.class, upload::call);
    }

    @Test
    public void stopsWhenItsThreadIsInterrupted() throws Exception {
        final ResumableUpload upload = upload(Integer.MAX_VALUE, 0);
        // The interrupt flag is set before call starts, and the upload stops before any byte
        // reaches the server.
        Thread.currentThread().interrupt();

        assertEquals("Upload was canceled", assertThrows(InterruptedException.class, upload::call).getMessage());
        assertEquals(0, held().length);
    }
}
