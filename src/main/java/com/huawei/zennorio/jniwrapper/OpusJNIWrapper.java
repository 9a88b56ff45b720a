/*
 * Declares native decoder calls from the cloudapp library: createOpusDecoder returns a handle that
 * decode and destroy take.
 */
package com.huawei.zennorio.jniwrapper;

public class OpusJNIWrapper {
    static {
        System.loadLibrary("cloudapp");
    }

    public static native long createOpusDecoder();

    public static native int destroyOpusDecoder(long handle);

    public static native int opusDecode(long handle, byte[] in, int inOffset, short[] out, int outOffset);
}
