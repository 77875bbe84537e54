/*
 * Starts TabService whenever this receiver gets a broadcast. setClass makes the intent explicit,
 * so the action string does not choose the service.
 */
package dave.drawers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent("dave.drawers.TabService");
        service.setClass(context, TabService.class);
        context.startService(service);
    }
}
