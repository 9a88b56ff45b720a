/*
 * Keeps the callback registered for each channel id in a static map shared by all instances.
 * ReceiverTask polls a single channel and hands each payload to its callback. The volatile stopped
 * flag ends polling loops from another thread, and RecvTask sets exited when its loop ends.
 */
package app.recv;

import com.huawei.zennorio.jniwrapper.JNIWrapper;

import app.log.Log2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RecvDispatcher {

    /**
     * A concurrent map, so callbacks can change while a polling thread iterates; registering an id
     * again replaces its callback.
     */
    public static Map<Byte, DataCallback> callbacks = new ConcurrentHashMap<>();

    public volatile boolean stopped = false;

    public volatile boolean exited = false;

    public void addCallback(Byte channelId, DataCallback callback) {
        Log2.error("CasRecvPktDispatcher", "callback added " + channelId);
        callbacks.put(channelId, callback);
    }

    public void removeCallback(Byte channelId) {
        Log2.error("CasRecvPktDispatcher", "callback removed " + channelId);
        callbacks.remove(channelId);
    }

    public class ReceiverTask implements Runnable {

        public DataCallback callback;

        public Byte channelId;

        public ReceiverTask(Byte channelId, DataCallback callback) {
            this.callback = callback;
            this.channelId= channelId;
        }

        public void run() {
            int size = 1024 * 1024;
            byte[] buff = new byte[size];
            while (!stopped) {
                // An empty read means a 3 ms sleep; an interrupt only prints the trace, so only
                // stopped ends the loop.
                int len = JNIWrapper.recvData(this.channelId, buff, size);
                if (len <= 0) {
                    try {
                        Thread.sleep(3);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                byte[] content = new byte[len];
                System.arraycopy(buff, 0, content, 0, len);
                this.callback.onData(content);
            }
        }
    }
}
