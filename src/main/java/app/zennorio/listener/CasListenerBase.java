package app.zennorio.listener;

import app.zennorio.aidl.CasAidlListener;

/**
 * Base of the listener that the SDK registers with the CAS service.
 */
public abstract class CasListenerBase extends CasAidlListener.Stub {
}
