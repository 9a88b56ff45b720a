/*
 * A plain holder of one session's connector values, all as strings; CasAidlStub.setCaptureConfig
 * passes each field to the native side under its own key, e.g. serverIp as ip.
 */
package app.model;

/**
 * Connector info of a session, filled by startCloudApp and handed to the native library.
 */
public class CaptureConfig {
    public String serverIp;
    public String serverPort;
    public String appId;
    public String packageName;
    public String launcherActivity;
    public String gameTimeout;
    public String availablePlaytime;
    public String ticket;
    public String token;
    public String sessionId;
    public String authTimeStamp;
    public String aesKey;
    public String userId;
    public String sdkVersion;
    public String touchTimeout;
}
