/*
 * Sends the boot broadcast and runs the main looper so that the receiver starts a service, then
 * checks that the started service is DeviceService. It then creates and starts that service, binds
 * it with the name extra set to "root", reads the sync component's connection timeout, and finally
 * checks that the service stopped itself.
 */
package com.vallevel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DeviceServiceTest {

    @Test
    public void bootStartsDeviceServiceWhichStartsTheFactoryComponents() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is only delivered when the main looper is idled.
        shadowOf(app.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DeviceService.class.getName(), started.getComponent().getClassName());

        ServiceController<DeviceService> controller = Robolectric.buildService(DeviceService.class, started);
        // startCommand is given flags 0 and start id 1.
        DeviceService service = controller.create().startCommand(0, 1).get();

        Intent root = new Intent().putExtra("com.vallevel.service.name", "root");
        ServiceComponentSync sync = (ServiceComponentSync) ((IDeviceService) service.onBind(root)).getSyncService();
        // started with the parameters of the service-factory XML
        assertEquals(90000, sync.syncParam.connectionTimeout);
        // no component needs to run in background after boot
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
