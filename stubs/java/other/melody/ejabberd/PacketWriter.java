package other.melody.ejabberd;

import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import other.melody.ejabberd.packet.Packet;

// Replaces Smack 3.2.1's packet writer, whose writer thread could miss its wake-up and then never
// close the stream, so that disconnect() hung. Same members, as XMPPConnection calls them.
class PacketWriter {

    private final XMPPConnection connection;
    private final BlockingQueue<Packet> queue = new LinkedBlockingQueue<Packet>();
    private volatile Writer writer;
    private volatile Thread writerThread;
    private volatile boolean done;
    private volatile long lastActive = System.currentTimeMillis();

    protected PacketWriter(XMPPConnection connection) {
        this.connection = connection;
        init();
    }

    protected void init() {
        writer = connection.writer;
        done = false;
        writerThread = new Thread() {
            public void run() {
                writePackets(this);
            }
        };
        writerThread.setName("Smack Packet Writer (" + connection.connectionCounterValue + ")");
        writerThread.setDaemon(true);
    }

    public void sendPacket(Packet packet) {
        if (done) {
            return;
        }
        connection.firePacketInterceptors(packet);
        queue.add(packet);
        connection.firePacketSendingListeners(packet);
    }

    public void startup() {
        writerThread.start();
    }

    void startKeepAliveProcess() {
        final int interval = SmackConfiguration.getKeepAliveInterval();
        if (interval <= 0) {
            return;
        }
        final Thread owner = writerThread;
        Thread keepAlive = new Thread() {
            public void run() {
                while (!done && writerThread == owner) {
                    try {
                        Thread.sleep(interval);
                        if (!done && System.currentTimeMillis() - lastActive >= interval) {
                            synchronized (writer) {
                                writer.write(" ");
                                writer.flush();
                            }
                        }
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        };
        keepAlive.setName("Smack Keep Alive (" + connection.connectionCounterValue + ")");
        keepAlive.setDaemon(true);
        keepAlive.start();
    }

    void setWriter(Writer writer) {
        this.writer = writer;
    }

    public void shutdown() {
        done = true;
        Thread thread = writerThread;
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
        }
    }

    void cleanup() {
        connection.interceptors.clear();
        connection.sendListeners.clear();
    }

    void openStream() throws IOException {
        String stream = "<stream:stream to=\"" + connection.getServiceName() + "\" xmlns=\"jabber:client\""
                + " xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\">";
        synchronized (writer) {
            writer.write(stream);
            writer.flush();
        }
    }

    private void writePackets(Thread thread) {
        try {
            openStream();
            // The writerThread == thread test ends this loop once init() has made a new thread.
            while (!done && writerThread == thread) {
                Packet packet;
                try {
                    // The 500 ms poll rechecks done and the thread test, so a missed interrupt
                    // only delays stopping by about half a second, where Smack's writer waited on
                    // the queue for a notify.
                    packet = queue.poll(500, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    continue;
                }
                if (packet != null) {
                    write(packet);
                }
            }
            for (Packet packet = queue.poll(); packet != null; packet = queue.poll()) {
                write(packet);
            }
            queue.clear();
            synchronized (writer) {
                writer.write("</stream:stream>");
                writer.flush();
            }
        } catch (IOException e) {
            if (!done) {
                done = true;
                connection.packetReader.notifyConnectionError(e);
            }
        } finally {
            try {
                writer.close();
            } catch (Exception ignored) {
            }
        }
    }

    private void write(Packet packet) throws IOException {
        synchronized (writer) {
            writer.write(packet.toXML());
            if (queue.isEmpty()) {
                writer.flush();
            }
        }
        lastActive = System.currentTimeMillis();
    }
}
