/*
 * Stand-in for the MSA OAID SDK (com.bun.miitmdid), which no registry serves.
 * Plain stand-in: this device offers no OAID. Every request answers "unsupported device"
 * and the listener is never called. Only the members com.sytetec.nuzad.MiitHelper uses.
 */
package com.bun.miitmdid.core;

import android.content.Context;

public class MdidSdk {

    public MdidSdk() {
    }

    /**
     * Returns MdidSdkHelper.INIT_ERROR_DEVICE_NOSUPPORT: no OAID on this device.
     */
    public int InitSdk(Context context, IIdentifierListener listener) {
        return MdidSdkHelper.INIT_ERROR_DEVICE_NOSUPPORT;
    }
}
