/*
 * Stand-in for the MSA OAID SDK (com.bun.miitmdid), which no registry serves.
 * Plain stand-in: this device offers no OAID, so no supplier is ever handed out.
 * Only the members com.sytetec.nuzad.MiitHelper uses.
 */
package com.bun.miitmdid.supplier;

/**
 * Gives the device identifiers once a request has succeeded.
 */
public interface IdSupplier {
    String getOAID();

    void shutDown();
}
