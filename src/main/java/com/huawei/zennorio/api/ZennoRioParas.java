package com.huawei.zennorio.api;

/**
 * Holds the option enums taken by IZennoRio: DisplayMode, Resolution, and DevType, which is
 * passed to init.
 */
public class ZennoRioParas {
    /**
     *Video/Audio data display mode
     */
    public enum DisplayMode{
        DISPLAY_MODE_FIT,
        DISPLAY_MODE_FILL
    };

    /**
     *The resolution of video display
     */
    public enum Resolution {
        DISPLAY_480P,
        DISPLAY_540P,
        DISPLAY_720P,
        DISPLAY_1080P
    };

    public enum DevType{
        DEV_PAD,
        DEV_TV,
        DEV_PHONE
    };
}
