/*
 * Polls every channel registered in RecvDispatcher.callbacks in turn and passes each received
 * payload to that channel's callback. It then sleeps 10 ms before the next round. It runs until
 * the dispatcher's stopped flag is seen, and only then sets exited.
 */
package app.recv;

import app.log.Log2;

import com.huawei.zennorio.jniwrapper.JNIWrapper;

import java.util.Iterator;
import java.util.Map;

public class RecvTask implements Runnable {

    public final RecvDispatcher dispatcher;

    public RecvTask(RecvDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        int size = 1024 * 1024;
        byte[] buff = new byte[size];
        while (!dispatcher.stopped) {
            // Iterating the concurrent map does not fail when callbacks are added or removed
            // meanwhile; entries added mid-round may be polled in the next round.
            Iterator<Map.Entry<Byte, DataCallback>> iter = RecvDispatcher.callbacks.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Byte, DataCallback> entry = iter.next();
                // channels 2 and 11 are not polled here
                if (entry.getKey().equals((byte) 2)
                        || entry.getKey().equals((byte) 11)) {
                    continue;
                }

                int len = JNIWrapper.recvData(entry.getKey(), buff, size);
                if (len > 0) {
                    byte[] content = new byte[len];
                    // The payload is copied out because buff is reused by the next recvData call.
                    System.arraycopy(buff, 0, content, 0, len);
                    entry.getValue().onData(content);
                }
            }

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Log2.info("CasRecvPktDispatcher", "sleep interrupted, it's OK");
            }
        }
        dispatcher.exited = true;
    }
}
