/*
 * One daemon thread accepts connections, and each connection gets its own daemon read thread. The
 * fields socket, connected and connections always describe the latest connection, so send and
 * dropConnection act on that one only.
 */
package cloudphone;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the cloud phone, which can't be had here: a TCP server on 127.0.0.1 that takes the
 * connections of the stand-in streaming library (stubs/cloudapp), again after a reconnect. Frames
 * both ways are a channel byte, a 4-byte big-endian length and the payload; channel 0 carries
 * text lines. It keeps what it receives for its caller, sends user data (channel 18) back as the
 * cloud app's answer, and lets its caller send frames and "code message" lines, drop the
 * connection and stop listening. It runs no app and streams no screen.
 */
public class CloudPhone implements Closeable {
    private static final int CHANNEL_TEXT = 0;
    private static final int CHANNEL_USER_DATA = 18;

    public final ServerSocket server;
    public final List<String> lines = new CopyOnWriteArrayList<>();
    public final Map<Integer, List<byte[]>> frames = new ConcurrentHashMap<>();
    public volatile int connections = 0;
    public volatile boolean connected = false;
    private volatile Socket socket = null;

    /**
     * Listens on the port given, or on any free one for 0.
     */
    public CloudPhone(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptThread = new Thread(this::acceptLoop, "cloud phone");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket accepted = server.accept();
                accepted.setTcpNoDelay(true);
                socket = accepted;
                connections++;
                connected = true;
                Thread readThread = new Thread(() -> readLoop(accepted), "cloud phone connection");
                readThread.setDaemon(true);
                readThread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void readLoop(Socket from) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(from.getInputStream()))) {
            while (true) {
                int channel = in.readUnsignedByte();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                if (channel == CHANNEL_TEXT) {
                    lines.add(new String(payload, StandardCharsets.UTF_8));
                    continue;
                }
                frames.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>()).add(payload);
                if (channel == CHANNEL_USER_DATA) {
                    send(CHANNEL_USER_DATA, payload);
                }
            }
        } catch (IOException e) {
            if (from == socket) {
                connected = false;
            }
        }
    }

    /**
     * Sends one frame on a channel of the current connection.
     */
    public synchronized void send(int channel, byte[] payload) throws IOException {
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeByte(channel);
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
    }

    /**
     * Sends a state message, "code message", on the text channel.
     */
    public void sendMessage(int code, String message) throws IOException {
        send(CHANNEL_TEXT, (code + " " + message).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The first line received that starts with prefix, waiting up to timeoutMs for it.
     */
    public String awaitLine(String prefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (String line : lines) {
                if (line.startsWith(prefix)) {
                    return line;
                }
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    public void dropConnection() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }

    public void stopListening() throws IOException {
        server.close();
    }

    @Override
    public void close() throws IOException {
        stopListening();
        dropConnection();
    }
}
