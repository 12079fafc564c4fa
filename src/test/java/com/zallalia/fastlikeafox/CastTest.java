/*
 * Exercises the cast channel without a device. A Receiver backend records outgoing messages, and
 * the messages one channel sends can be fed to another channel's onMessage as if a receiver had
 * answered. The tests cover how a ByteBuffer is framed, how an interrupted read fails, and how
 * queued GL replies fill a GL20Sender's out buffers. The last test checks how CastManager copes
 * when a disconnect reaches the render thread late.
 */
package com.zallalia.fastlikeafox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.zallalia.fastlikeafox.cast.CastBackend;
import com.zallalia.fastlikeafox.cast.CastManager;
import com.zallalia.fastlikeafox.cast.Channel;
import com.zallalia.fastlikeafox.cast.GL20Sender;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class CastTest {
    /** A cast transport that keeps the messages sent to it. */
    private static class Receiver implements CastBackend {
        final ArrayList<String> sent = new ArrayList<String>();
        /**
         * Kept from start so a test can call onConnected, onMessage and onDisconnected as the
         * transport would.
         */
        Listener listener;

        public void start(Listener listener) { this.listener = listener; }
        public void stop() {}
        public ArrayList<Route> routes() { return new ArrayList<Route>(); }
        public void selectRoute(Route route) {}
        public void sendMessage(String message) { sent.add(message); }
    }

    /** The messages a channel sends for what is written to it: a receiver's reply. */
    private static ArrayList<String> reply(Consumer<Channel> writes) {
        Receiver receiver = new Receiver();
        Channel channel = new Channel(receiver);
        writes.accept(channel);
        // Flushing with FLUSH_MODE_THATS_ALL_FOLKS pushes whatever is still buffered into
        // sendMessage, so sent holds every value written.
        channel.flushOutgoingData(Channel.FLUSH_MODE_THATS_ALL_FOLKS);
        return receiver.sent;
    }

    @Test
    public void byteBufferIsSentFromItsPosition() {
        Receiver receiver = new Receiver();
        Channel channel = new Channel(receiver);
        ByteBuffer data = ByteBuffer.wrap(new byte[] {1, 2, 3, 4});
        // Only the bytes from position 2 on, here 3 and 4, are expected to go out.
        data.position(2);
        channel.write(data);
        channel.flushOutgoingData(Channel.FLUSH_MODE_THATS_ALL_FOLKS);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (String message : receiver.sent) {
            // Each message's first character is skipped and the rest Base64-decoded; the decoded
            // parts are joined in order.
            bytes.writeBytes(Base64.decode(message.substring(1), Base64.DEFAULT));
        }
        // The four leading bytes 0, 0, 0, 2 carry the count of bytes sent, 2, followed by the
        // bytes 3 and 4.
        assertArrayEquals(new byte[] {0, 0, 0, 2, 3, 4}, bytes.toByteArray());
    }

    @Test
    public void interruptedReadThrowsAndKeepsTheInterrupt() {
        Channel channel = new Channel(new Receiver());
        // With the flag already set, readByte is interrupted before any data can arrive.
        Thread.currentThread().interrupt();
        try {
            channel.readByte();
            fail();
        } catch (RuntimeException e) {
            // Thread.interrupted also clears the flag, so the interrupt doesn't leak into later
            // tests on this thread.
            assertTrue(Thread.interrupted());
        }
    }

    @Test
    public void queriesFillEveryOutBufferFromTheReply() {
        Channel channel = new Channel(new Receiver());
        // The whole reply is queued before any query, in the order the calls below read it: name,
        // size and type for the attribute, the same for the uniform, then the line width.
        for (String message : reply(c -> {
            c.write("a_position"); c.write(1); c.write(GL20.GL_FLOAT_VEC4);
            c.write("u_bones"); c.write(8); c.write(GL20.GL_FLOAT_MAT4);
            c.write(1.5f);
        })) {
            channel.onMessage(message);
        }
        GL20Sender gl = new GL20Sender(channel);
        IntBuffer size = IntBuffer.allocate(1);
        IntBuffer type = IntBuffer.allocate(1);
        assertEquals("a_position", gl.glGetActiveAttrib(3, 0, size, type));
        assertEquals(1, size.get(0));
        assertEquals(GL20.GL_FLOAT_VEC4, type.get(0));
        assertEquals("u_bones", gl.glGetActiveUniform(3, 0, size, type));
        assertEquals(8, size.get(0));
        assertEquals(GL20.GL_FLOAT_MAT4, type.get(0));
        FloatBuffer width = FloatBuffer.allocate(1);
        gl.glGetFloatv(GL20.GL_LINE_WIDTH, width);
        // A delta of 0 demands the exact float back.
        assertEquals(1.5f, width.get(0), 0);
    }

    @Test
    public void disconnectBeforeTheRenderThreadHearsOfItLetsUpdateFinish() throws InterruptedException {
        Headless.start();
        final Receiver receiver = new Receiver();
        final CastManager cast = new CastManager(receiver);
        cast.start();
        receiver.listener.onConnected();
        // The runnable runs on the render thread, where a failed assertion or an exception
        // wouldn't fail the test, so any throwable is stored here and checked afterwards.
        final Throwable[] failure = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        // Runs after the posted connect: the receiver answers glGetString and disconnects while
        // the render thread is still connected.
        Gdx.app.postRunnable(() -> {
            for (String message : reply(c -> c.write("remote"))) {
                receiver.listener.onMessage(message);
            }
            receiver.listener.onDisconnected();
            try {
                cast.update(0);
            } catch (Throwable t) {
                failure[0] = t;
            }
            done.countDown();
        });
        // The timeout turns a hung render thread into a failure instead of a test that never ends.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertNull(failure[0]);
    }
}
