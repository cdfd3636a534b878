/*
 * Stand-in for the MSA OAID SDK (com.bun.miitmdid), which no registry serves.
 * Plain stand-in: this device offers no OAID, so the SDK never calls this listener.
 * Only the members com.sytetec.nuzad.MiitHelper uses.
 */
package com.bun.miitmdid.core;

import com.bun.miitmdid.supplier.IdSupplier;

/**
 * Receives the result of an identifier request started with MdidSdkHelper.InitSdk or
 * MdidSdk.InitSdk.
 */
public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
