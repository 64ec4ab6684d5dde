/*
 * Splits a Guava ByteSource into fixed-size byte-array chunks that are read lazily during
 * iteration. Each iterator opens its own stream at the offset it has handed out so far. After seek
 * or close, further iteration therefore reopens the source at that offset rather than ending.
 */
package com.obmevan.cattura_commons.utilities.io;

import com.google.common.io.ByteSource;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Iterator;

public class InputChunker {
    private final int _chunkSize;

    public InputChunker(int chunkSize) {
        _chunkSize = chunkSize;
    }

    public Iterable<Chunk> chunk(ByteSource source) {
        return () -> new ChunkIterator(source);
    }

    public class ChunkIterator implements Iterator<Chunk>, Closeable {
        private final ByteSource _source;
        private InputStream _input;
        private byte[] _next;
        private long _totalRead;

        private ChunkIterator(ByteSource source) {
            _source = source;
        }

        @Override
        public boolean hasNext() {
            if (_next == null) {
                try {
                    if (_input == null) {
                        _input = _source.slice(_totalRead, Long.MAX_VALUE).openStream();
                    }
                    // readNBytes fills the chunk unless the stream ends, so only the last chunk
                    // can be short; a chunk size of 0 yields no chunks at all.
                    _next = _input.readNBytes(_chunkSize);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            return _next.length > 0;
        }

        @Override
        public Chunk next() {
            // Past the end this gives a zero-length chunk and leaves the offset unchanged.
            hasNext();
            final Chunk chunk = new Chunk(_next);
            _next = null;
            _totalRead += chunk.getData().length;
            return chunk;
        }

        // The bytes handed out so far: the source offset of the next chunk.
        public long getTotalRead() {
            return _totalRead;
        }

        /**
         * With chunk size 1000, the offset is 2000 after two chunks; seek(1500) then makes the
         * next chunk cover bytes 1500 to 2499.
         */
        public void seek(long offset) throws IOException {
            close();
            _totalRead = offset;
        }

        @Override
        public void close() throws IOException {
            if (_input != null) {
                _input.close();
            }
            _input = null;
            _next = null;
        }
    }

    public static class Chunk {
        private final byte[] _data;

        Chunk(byte[] data) {
            _data = data;
        }

        public byte[] getData() {
            return _data;
        }
    }
}
