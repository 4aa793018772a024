/*
 * Points the SDK's core database provider at the same service-factory XML resource that
 * SdkAccess.init passes to createInstance.
 */
package com.minonia.syncdrive.android.nab.vox;

import com.vallevel.service.CoreDatabaseProvider;

public class SyncSdkCoreDatabaseProvider extends CoreDatabaseProvider {

    @Override
    protected int getServiceFactoryResId() {
        return R$xml.serviceFactoryXml;
    }
}
