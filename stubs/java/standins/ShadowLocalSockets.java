package standins;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stands in for Android's local (UNIX-domain) sockets, which the Robolectric host lacks: a
 * LocalServerSocket registers its name in this process, a LocalSocket connecting to that name is
 * handed to accept(), and the two ends talk through in-memory pipes. The telepathy library's
 * client and its master service talk over such a socket (TpSystemAndroid / ForegroundServiceHandler).
 */
public final class ShadowLocalSockets {
    private ShadowLocalSockets() {
    }

    private static final Map<String, BlockingQueue<LocalSocket>> servers = new ConcurrentHashMap<>();

    /** A one-way byte pipe: write blocks never, read blocks until data or end. */
    static final class Pipe {
        private final byte[][] slot = {new byte[0]};
        private int pos;
        private boolean closed;

        final InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) <= 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                synchronized (Pipe.this) {
                    while (pos >= slot[0].length && !closed) {
                        try {
                            Pipe.this.wait();
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                    }
                    if (pos >= slot[0].length) return -1;
                    int n = Math.min(len, slot[0].length - pos);
                    System.arraycopy(slot[0], pos, b, off, n);
                    pos += n;
                    return n;
                }
            }

            @Override
            public void close() {
                Pipe.this.close();
            }
        };

        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // A real local socket has a bounded buffer, so a write can block until the peer
                // reads; this pipe's buffer just grows and a write returns at once.
                synchronized (Pipe.this) {
                    if (closed) throw new IOException("pipe closed");
                    byte[] rest = new byte[slot[0].length - pos + len];
                    System.arraycopy(slot[0], pos, rest, 0, slot[0].length - pos);
                    System.arraycopy(b, off, rest, slot[0].length - pos, len);
                    slot[0] = rest;
                    pos = 0;
                    Pipe.this.notifyAll();
                }
            }

            @Override
            public void close() {
                Pipe.this.close();
            }
        };

        synchronized void close() {
            closed = true;
            notifyAll();
        }
    }

    @Implements(LocalSocket.class)
    public static class ShadowLocalSocket {
        private InputStream in;
        private OutputStream out;
        private Pipe read, write;
        private boolean connected;

        void attach(Pipe read, Pipe write) {
            this.read = read;
            this.write = write;
            in = read.in;
            out = write.out;
            connected = true;
        }

        @Implementation
        protected void connect(LocalSocketAddress endpoint) throws IOException {
            // Servers are found by name alone, so the address's namespace is ignored; Android
            // keeps abstract, reserved and filesystem names apart.
            BlockingQueue<LocalSocket> server = servers.get(endpoint.getName());
            if (server == null) throw new IOException("connection refused: " + endpoint.getName());
            Pipe up = new Pipe(), down = new Pipe();
            attach(down, up);
            LocalSocket peer = new LocalSocket();
            ((ShadowLocalSocket) Shadow.extract(peer)).attach(up, down);
            server.add(peer);
        }

        @Implementation
        protected void connect(LocalSocketAddress endpoint, int timeout) throws IOException {
            // The timeout is ignored and the connection is made at once; Android's LocalSocket
            // throws UnsupportedOperationException from this overload.
            connect(endpoint);
        }

        @Implementation
        protected InputStream getInputStream() throws IOException {
            if (in == null) throw new IOException("not connected");
            return in;
        }

        @Implementation
        protected OutputStream getOutputStream() throws IOException {
            if (out == null) throw new IOException("not connected");
            return out;
        }

        @Implementation
        protected boolean isConnected() {
            return connected;
        }

        @Implementation
        protected void close() {
            if (read != null) read.close();
            if (write != null) write.close();
            connected = false;
        }

        @Implementation
        protected void shutdownInput() {
            if (read != null) read.close();
        }

        @Implementation
        protected void shutdownOutput() {
            if (write != null) write.close();
        }
    }

    @Implements(LocalServerSocket.class)
    public static class ShadowLocalServerSocket {
        private String name;
        private BlockingQueue<LocalSocket> queue;

        @Implementation
        protected void __constructor__(String name) throws IOException {
            BlockingQueue<LocalSocket> q = new LinkedBlockingQueue<>();
            if (servers.putIfAbsent(name, q) != null) throw new IOException("address in use: " + name);
            this.name = name;
            this.queue = q;
        }

        @Implementation
        protected LocalSocket accept() throws IOException {
            if (queue == null) throw new IOException("closed");
            try {
                LocalSocket s = queue.take();
                if (servers.get(name) != queue) throw new IOException("closed");
                return s;
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }

        @Implementation
        protected LocalSocketAddress getLocalSocketAddress() {
            return new LocalSocketAddress(name);
        }

        @Implementation
        protected void close() {
            if (queue != null && servers.remove(name, queue)) {
                queue.add(new LocalSocket());
            }
        }
    }
}
