/*
 * Resource ids for XML configuration; SdkAccess.init and SyncSdkCoreDatabaseProvider hand these to
 * the SDK.
 */
package com.minonia.syncdrive.android.nab.vox;

public final class R$xml {
    public static final int apiConfigXml = 2131034112;
    public static final int apiConfigXmlSecondary = 2131034113;
    public static final int serviceFactoryXml = 2131034126;
}
