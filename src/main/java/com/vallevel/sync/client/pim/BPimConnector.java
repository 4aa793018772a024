package com.vallevel.sync.client.pim;

/**
 * Switches of the PIM connectors.
 */
public class BPimConnector
{
    public static final boolean LOCAL_DEBUG = false;
}
