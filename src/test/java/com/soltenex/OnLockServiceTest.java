/*
 * Tests of OnLock_Service driven by the commands that ClockWidgetProvider.launcher sends. Each
 * launcher call records a started-service intent on the application shadow, and deliver hands it
 * to the one service instance built for the test. torchOn therefore carries over between commands
 * as in a running service. Before each test a fake camera "0" is added and camera mode is set on.
 */
package com.soltenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.camera2.CameraManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class OnLockServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final CameraManager cameras = context.getSystemService(CameraManager.class);
    private final ClockWidgetProvider.OnLockLauncher launcher = ClockWidgetProvider.launcher;
    /**
     * One controller per test instance, so every deliver reaches the same service object.
     */
    private final ServiceController<OnLock_Service> service = Robolectric.buildService(OnLock_Service.class).create();
    private final ShadowService shadow = shadowOf(service.get());
    private int startId;

    @Before
    public void addCamera() {
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        soltenex.state.setCameraMode(true);
    }

    /** Hands the service the command that the launcher just started it with, as Android would. */
    private void deliver() {
        // Each command gets a new start id, as Android gives. getNextStartedService consumes the
        // recorded intent, so each call delivers exactly one command.
        service.withIntent(shadowOf(context).getNextStartedService()).startCommand(0, ++startId);
        // onStartCommand calls startForeground before anything else, so every delivery must leave
        // a foreground notification.
        assertTrue(shadow.getLastForegroundNotificationId() != 0);
    }

    private boolean torchAfterDelivery() {
        deliver();
        // "0" is the only camera added, so it is the first listed id, which setTorch switches.
        return shadowOf(cameras).getTorchMode("0");
    }

    @Test
    public void torchKeepsTheServiceInTheForegroundUntilTurnedOff() {
        launcher.sendFlashOrCamera(context);
        assertTrue(torchAfterDelivery());
        launcher.sendStopService(context);
        // The torch stays lit and torchOn stays true, so the service neither stops nor leaves the
        // foreground.
        assertTrue(torchAfterDelivery());
        assertFalse(shadow.isStoppedBySelf() || shadow.isForegroundStopped());

        launcher.sendFlashOff(context);
        assertFalse(torchAfterDelivery());
        // With the torch off, both stopForeground and stopSelf run.
        assertTrue(shadow.isStoppedBySelf() && shadow.isForegroundStopped());
        launcher.sendFlashOrCamera(context);
        assertTrue(torchAfterDelivery());
        launcher.sendEnd(context);
        assertFalse(torchAfterDelivery());
    }

    @Test
    public void stopWithTheTorchOffOrWithoutACameraStops() {
        launcher.sendStopService(context);
        deliver();
        // The torch was never lit, so torchOn is false and the service stops right away.
        assertTrue(shadow.isStoppedBySelf());

        // Without a camera, setTorch catches the failed lookup and leaves torchOn false, so the
        // service drops out of the foreground.
        shadowOf(cameras).removeCamera("0");
        launcher.sendFlashOrCamera(context);
        deliver();
        assertTrue(shadow.isForegroundStopped());
    }

    @Test
    public void permissionRequestsOpenTheSettingsScreens() {
        launcher.sendPermissionRequest(context, true);
        deliver();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(context).getNextStartedActivity().getAction());
        launcher.sendBatteryPermissionRequest(context, true);
        deliver();
        // peek leaves the intent in place, so the next get reads the same battery-settings intent.
        assertEquals("package:com.soltenex", shadowOf(context).peekNextStartedActivity().getDataString());
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(context).getNextStartedActivity().getAction());
        // No torch is lit, so the service stops after opening the screens.
        assertTrue(shadow.isStoppedBySelf());
    }
}
