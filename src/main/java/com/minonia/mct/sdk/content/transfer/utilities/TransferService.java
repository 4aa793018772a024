package com.minonia.mct.sdk.content.transfer.utilities;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The transfer service that Mct.connectService binds: it holds one ServiceWrapper and hands out
 * its ServiceStub as the binder.
 */
public class TransferService extends Service {

    private ServiceWrapper wrapper;

    @Override
    public void onCreate() {
        super.onCreate();
        wrapper = new ServiceWrapper(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return wrapper.serviceStub;
    }
}
