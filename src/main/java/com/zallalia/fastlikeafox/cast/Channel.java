/*
 * Carries a byte stream both ways over string messages: writes fill pooled 4096-byte buffers, and
 * each flushed buffer goes out as one message whose first character is a flush mode and whose rest
 * is Base64. Incoming messages are decoded into receive buffers and moved to a read queue, and a
 * blocked reader is woken when a message marked FLUSH_MODE_THATS_ALL_FOLKS arrives. Values are
 * big-endian, and arrays, strings and buffers carry an int count first. onMessage may run on
 * another thread than the reader, so the read queue and buffer pool are guarded by locks. Reading
 * first sends any unsent writes, so a request goes out before its reply is awaited.
 */
package com.zallalia.fastlikeafox.cast;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

public class Channel {

    ///////////////////////////////////////////////////////////////

    public static final int FLUSH_MODE_STAY_TUNED = 65;
    public static final int FLUSH_MODE_THATS_ALL_FOLKS = 66;
    static final int BUFFER_SIZE = 4096;

    ///////////////////////////////////////////////////////////////

    private CastBackend mBackend;

    ///////////////////////////////////////////////////////////////

    class Buffer {
        /**
         * Bytes from readPos up to writePos are unread; reset clears both before a buffer returns
         * to the pool.
         */
        public byte[] bytes;
        public int writePos;
        public int readPos;

        public Buffer(int size) {
            bytes = new byte[size];
        }

        public void reset() {
            writePos = 0;
            readPos = 0;
        }
    }

    ///////////////////////////////////////////////////////////////

    private ArrayList<Buffer> mReceiveBuffers = new ArrayList<Buffer>();
    /**
     * Guarded by its own monitor, which readers also wait on; its head is the buffer being read.
     */
    private ArrayList<Buffer> mReadBuffers = new ArrayList<Buffer>();
    /**
     * Unsent outgoing data; the last entry is the one being filled.
     */
    private ArrayList<Buffer> mWriteBuffers = new ArrayList<Buffer>();
    private ArrayList<Buffer> mRecycledBuffers = new ArrayList<Buffer>();
    /**
     * While non-null, always the head of mReadBuffers.
     */
    private Buffer mCurrentReadBuffer;

    ///////////////////////////////////////////////////////////////

    public Channel(CastBackend backend) {
        mBackend = backend;
    }

    ///////////////////////////////////////////////////////////////

    private Buffer getOrCreateBuffer() {
        // Locked because onMessage and the writing and reading side all take buffers from this
        // pool.
        synchronized (mRecycledBuffers) {
            Buffer buffer;
            if (!mRecycledBuffers.isEmpty()) {
                buffer = mRecycledBuffers.remove(0);
            } else {
                buffer = new Buffer(BUFFER_SIZE);
            }
            return buffer;
        }
    }

    ///////////////////////////////////////////////////////////////

    private Buffer getBufferForWriting() {
        // When the last buffer is full, everything pending is sent as a non-final part before a
        // fresh buffer is added, so at most one buffer waits unsent. E.g. the 4097th byte sends
        // the first 4096 and lands at index 0 of a new buffer.
        if (mWriteBuffers.isEmpty()) {
            mWriteBuffers.add(getOrCreateBuffer());
        }
        Buffer buffer = mWriteBuffers.get(mWriteBuffers.size() - 1);
        if (buffer.writePos == buffer.bytes.length) {
            flushOutgoingData(FLUSH_MODE_STAY_TUNED);
            mWriteBuffers.add(getOrCreateBuffer());
            buffer = mWriteBuffers.get(mWriteBuffers.size() - 1);
        }
        return buffer;
    }

    ///////////////////////////////////////////////////////////////

    private Buffer getBufferForReading() {
        // Pending writes go out as a finished batch first, so the other side has the whole request
        // before this thread waits.
        if (!mWriteBuffers.isEmpty()) {
            flushOutgoingData(FLUSH_MODE_THATS_ALL_FOLKS);
        }
        Buffer buffer = mCurrentReadBuffer;
        if (buffer == null || buffer.readPos == buffer.writePos) {
            synchronized (mReadBuffers) {
                if (buffer != null) {
                    // The exhausted buffer is the queue head, so it is recycled and dequeued
                    // together.
                    recycleBuffer(buffer);
                    mReadBuffers.remove(0);
                }
                mCurrentReadBuffer = null;
                // Blocks until a finished batch is delivered. An interrupt is thrown as an unchecked
                // exception, because no byte can be returned, and the thread stays interrupted.
                while (mReadBuffers.isEmpty()) {
                    try {
                        mReadBuffers.wait();
                    }
                    catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new RuntimeException(e);
                    }
                }
                if (mReadBuffers.size() > 0) {
                    buffer = mReadBuffers.get(0);
                    mCurrentReadBuffer = buffer;
                } else {
                    buffer = null;
                }
            }
        }
        return buffer;
    }

    ///////////////////////////////////////////////////////////////

    private void recycleBuffer(Buffer buffer) {
        buffer.reset();
        synchronized (mRecycledBuffers) {
            mRecycledBuffers.add(buffer);
        }
    }

    ///////////////////////////////////////////////////////////////
    
    public void flushOutgoingData(int flushMode) {
        // Each buffer but the last is sent as STAY_TUNED and the last with the given mode, so a
        // batch carries one end marker; two buffers flushed with THATS_ALL_FOLKS go out as
        // STAY_TUNED then THATS_ALL_FOLKS.
        while (!mWriteBuffers.isEmpty()) {
            Buffer buffer = mWriteBuffers.remove(0);
            int mode = mWriteBuffers.isEmpty() ? flushMode : FLUSH_MODE_STAY_TUNED;
            // Only bytes 0 to writePos are encoded; a buffer with nothing written sends just the
            // mode character.
            String data = (char)mode + Base64.encodeToString(buffer.bytes, 0, buffer.writePos,
                    Base64.NO_WRAP | Base64.NO_PADDING);
            mBackend.sendMessage(data);
            recycleBuffer(buffer);
        }
    }

    ///////////////////////////////////////////////////////////////

    private void flushIncomingData(int flushMode) {
        synchronized (mReadBuffers) {
            while (!mReceiveBuffers.isEmpty()) {
                mReadBuffers.add(mReceiveBuffers.remove(0));
            }
            if (flushMode == FLUSH_MODE_THATS_ALL_FOLKS) {
                // notify wakes one waiting thread.
                mReadBuffers.notify();
            }
        }
    }

    ///////////////////////////////////////////////////////////////

    public void onMessage(String data) {
        // First character is the flush mode, the rest is Base64 payload
        int mode = data.charAt(0);
        byte[] bytes = Base64.decode(data.substring(1), Base64.DEFAULT);
        // flushIncomingData empties mReceiveBuffers at the end of every message, so each message
        // starts in a fresh buffer.
        if (mReceiveBuffers.isEmpty()) {
            mReceiveBuffers.add(getOrCreateBuffer());
        }
        for (int i = 0; i < bytes.length; ++i) {
            Buffer buffer = mReceiveBuffers.get(mReceiveBuffers.size() - 1);
            if (buffer.writePos == buffer.bytes.length) {
                // A full buffer goes to the read queue at once, without waking readers, before the
                // next is filled.
                flushIncomingData(FLUSH_MODE_STAY_TUNED);
                mReceiveBuffers.add(getOrCreateBuffer());
                buffer = mReceiveBuffers.get(mReceiveBuffers.size() - 1);
            }
            buffer.bytes[buffer.writePos++] = bytes[i];
        }
        // Moves the last, partly filled buffer too; a mode other than THATS_ALL_FOLKS queues the
        // data without waking a reader.
        flushIncomingData(mode);
    }

    ///////////////////////////////////////////////////////////////

    public void write(byte b) {
        Buffer buffer = getBufferForWriting();
        buffer.bytes[buffer.writePos++] = b;
    }

    ///////////////////////////////////////////////////////////////

    public void write(int v) {
        // Most significant byte first: 0x01020304 is written as 01 02 03 04.
        write((byte) (v >> 24));
        write((byte) (v >> 16));
        write((byte) (v >>  8));
        write((byte) (v));
    }

    ///////////////////////////////////////////////////////////////

    public void write(float v) {
        // Raw bits keep every NaN bit pattern unchanged.
        write(Float.floatToRawIntBits(v));
    }

    ///////////////////////////////////////////////////////////////

    public void write(boolean v) {
        write((byte) (v ? 1 : 0));
    }

    ///////////////////////////////////////////////////////////////

    public void write(java.nio.Buffer buffer) {
        if (buffer == null) {
            // A null buffer is sent as length 0, the same as an empty one.
            write(0);
        } else if (buffer instanceof ByteBuffer) {
            ByteBuffer b = (ByteBuffer)buffer;
            // The bytes from the current position to limit() are sent, and the position advances.
            int bytesLeft = b.remaining();
            write(bytesLeft);
            while (bytesLeft > 0) {
                Buffer writebuf = getBufferForWriting();
                // Takes whatever room the current buffer has, e.g. 100 bytes left with 4000 free
                // go in one chunk.
                int chunkSize = Math.min(bytesLeft, writebuf.bytes.length - writebuf.writePos);
                b.get(writebuf.bytes, writebuf.writePos, chunkSize);
                writebuf.writePos += chunkSize;
                bytesLeft -= chunkSize;
                if (bytesLeft > 0) {
                    // Sends the filled buffer as a non-final part before the next chunk.
                    flushOutgoingData(FLUSH_MODE_STAY_TUNED);
                }
            }
        } else if (buffer instanceof FloatBuffer) {
            FloatBuffer b = (FloatBuffer)buffer;
            // The count is limit in elements, and elements 0 to limit - 1 are read by absolute
            // index, so the position is ignored and left as is.
            write(b.limit());
            for (int i = 0; i < b.limit(); ++i) {
                write(b.get(i));
            }
        } else if (buffer instanceof IntBuffer) {
            IntBuffer b = (IntBuffer)buffer;
            write(b.limit());
            for (int i = 0; i < b.limit(); ++i) {
                write(b.get(i));
            }
        } else {
            assert(false);
        }
    }

    ///////////////////////////////////////////////////////////////

    public void write(String value) {
        // Uses the platform default charset, as readString does; the prefix counts bytes, not
        // characters.
        byte[] bytes = value.getBytes();
        write(bytes);
    }

    ///////////////////////////////////////////////////////////////

    public void write(byte[] value) {
        write(value.length);
        for (int i = 0; i < value.length; i++) {
            write(value[i]);
        }
    }

    ///////////////////////////////////////////////////////////////

    public void write(float[] value) {
        write(value.length);
        for (int i = 0; i < value.length; i++) {
            write(value[i]);
        }
    }

    ///////////////////////////////////////////////////////////////

    public void write(int[] value) {
        write(value.length);
        for (int i = 0; i < value.length; i++) {
            write(value[i]);
        }
    }

    ///////////////////////////////////////////////////////////////

    public void read(java.nio.Buffer buffer) {
        // No length prefix is read: the caller sizes the buffer, and indexes 0 to limit - 1 are
        // filled by absolute put, leaving the position unchanged.
        if (buffer instanceof ByteBuffer) {
            ByteBuffer b = (ByteBuffer)buffer;
            for (int i = 0; i < b.limit(); ++i) {
                b.put(i, readByte());
            }
        } else if (buffer instanceof FloatBuffer) {
            FloatBuffer b = (FloatBuffer)buffer;
            for (int i = 0; i < b.limit(); ++i) {
                b.put(i, Float.intBitsToFloat(readInt()));
            }
        } else {
            assert(false);
        }
    }

    ///////////////////////////////////////////////////////////////

    public void read(IntBuffer buffer) {
        for (int i = 0; i < buffer.limit(); ++i) {
            buffer.put(i, readInt());
        }
    }

    ///////////////////////////////////////////////////////////////

    public byte readByte() {
        Buffer buffer = getBufferForReading();
        // May block inside getBufferForReading until data arrives.
        return buffer.bytes[buffer.readPos++];
    }

    ///////////////////////////////////////////////////////////////

    public int readInt() {
        // Masking stops sign extension: byte 0xFF would otherwise read as -1 and set all upper
        // bits.
        int b1 = readByte() & 0xFF;
        int b2 = readByte() & 0xFF;
        int b3 = readByte() & 0xFF;
        int b4 = readByte() & 0xFF;
        return b1 << 24 | b2 << 16 | b3 << 8 | b4;
    }

    ///////////////////////////////////////////////////////////////

    public String readString() {
        // Reads the byte count written by write(String), then that many bytes.
        int length = readInt();
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; ++i) {
            bytes[i] = readByte();
        }
        return new String(bytes);
    }

    ///////////////////////////////////////////////////////////////

    public boolean readBoolean() {
        // Any byte other than 1 reads as false.
        return readByte() == 1;
    }

    ///////////////////////////////////////////////////////////////

}
