/*
 * Uploads a byte source to a resumable upload URI in chunks of fixed size, sending each chunk as a
 * PUT with a Content-Range header and reporting progress to registered callbacks. call() drives
 * the loop. After each chunk it takes the server's confirmed offset from a 308 response's Range
 * header, or from a 200/201 meaning the upload is complete, or by asking the server with an empty
 * PUT through the retryer when the request failed. It then seeks the chunk iterator to that
 * offset, so unconfirmed bytes are sent again.
 */
package com.obmevan.google_uploader;

import com.obmevan.cattura_commons.utilities.io.InputChunker;
import com.obmevan.oauth.clients.Client;
import com.obmevan.oauth.remote.RemoteCredentialsServiceClient;
import com.obmevan.oauth.vos.Response;
import com.obmevan.share.utils.time.Time;
import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.Retryer;
import com.google.common.base.Splitter;
import com.google.common.collect.Sets;
import com.google.common.io.ByteSource;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.scribe.exceptions.OAuthException;
import org.scribe.model.Verb;

public class ResumableUpload implements Callable<Response> {
    private static final Splitter RANGE_SPLITTER = Splitter.on('-');
    /**
     * A copy-on-write set, so registering the same callback twice keeps it once, and call()
     * iterates over a snapshot.
     */
    private final Set<Consumer<Progress>> _progressCallbacks = Sets.newCopyOnWriteArraySet();
    private final Client _client;
    private final Retryer _retryer;
    private final String _uploadURI;
    private final String _mimeType;
    private final ByteSource _source;
    private final Logger _logger;

    public ResumableUpload(Client client, String uploadURI, String mimeType, ByteSource source, Logger logger, Retryer retryer) {

        _client = client;
        _uploadURI = uploadURI;
        _source = source;
        _logger = logger;
        _mimeType = mimeType;
        _retryer = retryer;
    }

    public void onProgress(Consumer<Progress> callback) {
        _progressCallbacks.add(callback);
    }

    @Override
    public Response call() throws InterruptedException, IOException {
        final int CHUNK_SIZE = 1000 * 1024;
        // Guava's Optional.get() throws when absent, so the source must report its size up front.
        final long contentLength = _source.sizeIfKnown().get();
        Response result = null;
        long uploaded = 0;

        final InputChunker chunker = new InputChunker(CHUNK_SIZE);
        try (InputChunker.ChunkIterator iterator = (InputChunker.ChunkIterator) chunker.chunk(_source).iterator()) {

            //retry each chunk if it fails.
            while(iterator.hasNext()) {
                // Thread.interrupted() clears the flag; cancellation is seen only between chunk
                // requests.
                if(Thread.interrupted()) {
                    throw new InterruptedException("Upload was canceled");
                }

                final InputChunker.Chunk chunk = iterator.next();
                // For example, uploaded 0, a 1,024,000-byte chunk and total 3,000,000 give "bytes
                // 0-1023999/3000000".
                final String contentRange = buildContentRangeHeader(uploaded, chunk.getData().length, contentLength);

                try {
                    result = _client.execute(_client.requestTo(_uploadURI)
                        .verb(Verb.PUT)
                        .header("Content-Length", chunk.getData().length)
                        .contentType(_mimeType)
                        .header("Content-Range", contentRange)
                        .connectTimeout(Time.VO.Duration.of(30, TimeUnit.SECONDS))
                        .readTimeout(Time.VO.Duration.of(30, TimeUnit.SECONDS))
                        .body(chunk.getData())
                        );
                } catch (Client.OAuthClientException e) {
                    _logger.log(Level.WARNING, "Encountered error ({0}) when trying to upload chunk ({1}), will attempt to resume", new Object[]{e.getMessage(), contentRange});
                    // The exception's response, possibly null, goes through the same checks below,
                    // so an unsuccessful one leads to an offset query.
                    result = e.getResponse();
                } catch (RemoteCredentialsServiceClient.APIException e) {
                    _logger.log(Level.WARNING, "Encountered error ({0}) from Cattura Authentication Proxy when trying to upload chunk ({1}), will attempt to resume", new Object[]{e.getMessage(), contentRange});
                    // With no response at all, the offset is recovered by asking the server below.
                    result = null;
                } catch (OAuthException e) {
                    _logger.log(Level.WARNING, "Encountered error ({0}) from OAuth library when trying to upload chunk ({1}), will attempt to resume", new Object[]{e.getMessage(), contentRange});
                    result = null;
                }

                // A successful code other than 308, 200 or 201 leaves the offset unchanged.
                if (result != null && result.isSuccessful()) {
                    if (result.code() == 308/* resume incomplete */) {
                        uploaded = parseTotalUploaded(result);
                    } else if (result.code() == 200 || result.code() == 201) {
                        //upload is complete
                        uploaded = contentLength;
                    }
                } else {
                    // A failed or missing response gives no trustworthy offset, so the server is
                    // asked directly.
                    uploaded = requestTotalUploaded(_uploadURI, contentLength);
                }

                //seek to new offset
                if (uploaded != iterator.getTotalRead()) {
                    iterator.seek(uploaded);
                }

                // The fraction lies between 0 and 1. For example, 1,024,000 of 3,000,000 gives
                // about 0.341.
                final Progress progress = new Progress((double) uploaded / contentLength, uploaded);
                _progressCallbacks.forEach(callback -> callback.accept(progress));
            }
        }

        // This is the response to the last chunk request. It is null if that request ended in an
        // API or OAuth library exception.
        return result;
    }

    /**
     * The Range header names the last stored byte, so "bytes=0-1023999" yields 1,024,000. Without
     * the header, 0 is returned and the upload restarts from the beginning.
     */
    private static long parseTotalUploaded(Response response) {
        return response.header("Range")
                .toJavaUtil()
                .map(RANGE_SPLITTER::splitToList)
                .map(parts -> parts.get(1))
                .map(part -> Long.parseLong(part) + 1)
                .orElse(0L);
    }

    /**
     * Ask google how much data was uploaded.
     */
    private long requestTotalUploaded(String uploadURI, long contentLength) {
        final Response result;
        try {
            result = (Response) _retryer.call(() -> _client.execute(_client.requestTo(uploadURI)
                .verb(Verb.PUT)
                .header("Content-Length", 0)
                .header("Content-Range", "bytes */"+contentLength)
                .connectTimeout(Time.VO.Duration.of(30, TimeUnit.SECONDS))
                .readTimeout(Time.VO.Duration.of(30, TimeUnit.SECONDS))));
        } catch (ExecutionException |RetryException e) {
            throw new RuntimeException(e);
        }

        // A 200 or 201 here means the server already holds every byte.
        return result.code() == 200 || result.code() == 201 ? contentLength : parseTotalUploaded(result);
    }

    private String buildContentRangeHeader(long totalUploaded, int amountRead, long contentLength) {
        // The range end is inclusive: 0 + 1,024,000 − 1 = 1,023,999.
        final long rangeEnd = totalUploaded + amountRead - 1;
        return "bytes " + totalUploaded + "-" + rangeEnd + "/" + contentLength;
    }

    /**
     * An immutable snapshot handed to each progress callback after a chunk.
     */
    public static class Progress {
        private final double _progress;
        private final long _numBytesUploaded;

        Progress(double progress, long numBytesUploaded) {
            _progress = progress;
            _numBytesUploaded = numBytesUploaded;
        }

        public double progress() {
            return _progress;
        }

        public long numBytesUploaded() {
            return _numBytesUploaded;
        }
    }
}
