package com.caldanex.receiptscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startedServiceIsStickyInForegroundWithTheAppsNotification() {
        KeepAliveService.start(app);
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<KeepAliveService> c = Robolectric.buildService(KeepAliveService.class, started).create();
        assertEquals(Service.START_STICKY, c.get().onStartCommand(started, 0, 1));
        Notification n = shadowOf(c.get()).getLastForegroundNotification();
        assertNotNull(n);
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void bootStartsServiceAndScreenAndOtherActionsNothing() {
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON"}) {
            app.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
            assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
