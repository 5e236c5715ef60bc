/*
 * On BOOT_COMPLETED or QUICKBOOT_POWERON, initializes soltenex.state, calls scheduleAlarm with
 * false and then restoreState, all with the receiver's context; any other action is ignored.
 */
package com.soltenex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class DeviceBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())
                || "android.intent.action.QUICKBOOT_POWERON".equals(intent.getAction())) {
            AlarmState alarmState = soltenex.state;
            alarmState.initialize(context);
            alarmState.scheduleAlarm(context, false);
            alarmState.restoreState(context);
        }
    }
}
