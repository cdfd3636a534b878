/*
 * Stand-in for the MSA OAID SDK (com.bun.miitmdid), which no registry serves.
 * Plain stand-in: this device offers no OAID. Every request answers "unsupported device"
 * (1008612, the code MiitHelper logs as 不支持的设备) and the listener is never called.
 * Only the members com.sytetec.nuzad.MiitHelper uses.
 */
package com.bun.miitmdid.core;

import android.content.Context;

public class MdidSdkHelper {

    /** 不支持的设备 */
    static final int INIT_ERROR_DEVICE_NOSUPPORT = 1008612;

    private MdidSdkHelper() {
    }

    public static int InitSdk(Context context, boolean isSDKLogOn, IIdentifierListener listener) {
        return INIT_ERROR_DEVICE_NOSUPPORT;
    }
}
