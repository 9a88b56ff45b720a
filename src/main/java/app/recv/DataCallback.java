/*
 * Receives one payload per call, as a byte array sized exactly to the received length.
 */
package app.recv;

public interface DataCallback {
    void onData(byte[] content);
}
