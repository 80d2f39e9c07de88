package app.playback;

import util.Util;

import decoder.PlatformSupport;

/** Device specific quirks. */
public abstract class DeviceQuirks implements PlatformSupport {

    /** Whether the device is an Amazon AFTM or AFTB model. */
    public static final boolean IS_AMAZON_FIRE_TV;
    
    static {
        // Evaluated once at class load; manufacturer and model must match exactly, including case.
        IS_AMAZON_FIRE_TV ="Amazon".equals(Util.MANUFACTURER)&&
      ("AFTM".equals(Util.MODEL)||"AFTB".equals(Util.MODEL));
    }
}
