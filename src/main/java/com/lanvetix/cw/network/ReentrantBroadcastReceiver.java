/*
 * Moves broadcast handling off the main thread. The final onReceive hands the context and intent
 * to a new AsyncTask, whose background work calls the subclass's onReceiveAsync, so onReceive
 * returns before the handling runs.
 */
package com.lanvetix.cw.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

// ReentrantBroadcastReceiver is a broadcast receiver that automatically runs incoming broadcasts
// through AsyncTask.
public abstract class ReentrantBroadcastReceiver extends BroadcastReceiver {

    private ReentrantBroadcastReceiver self = this;

    @Override
    public final void onReceive(Context context, Intent intent) {
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                // params[0] and params[1] are the context and intent, in the order given to
                // execute.
                self.onReceiveAsync((Context) params[0], (Intent) params[1]);
                return null;
            }
        }.execute(context, intent);
    }

    public abstract void onReceiveAsync(Context context, Intent intent);
}
