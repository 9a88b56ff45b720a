/*
 * Double-checked lazy creation of one shared ZennoRioImpl. Volatile publishes it so later callers
 * skip the lock, and the inner check stops two threads from both creating one.
 */
package com.huawei.zennorio.api;

import app.zennorio.impl.ZennoRioImpl;

public class ZennoRioManager {

    public volatile static IZennoRio zennoRioObj = null;

    public static IZennoRio CreateZennoRioInstance() {
        if (null == zennoRioObj) {
            synchronized (ZennoRioManager.class) {
                if (null == zennoRioObj) {
                    zennoRioObj = new ZennoRioImpl();
                }
            }
        }
        return zennoRioObj;
    }
}
