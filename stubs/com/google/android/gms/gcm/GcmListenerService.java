// Stand-in for Google Play services GCM (com.google.android.gms.gcm.GcmListenerService): the service that
// receives a push. A push reaches it as an Intent whose extras are the message data plus "from", the
// sender; like the real service it hands each one to onMessageReceived on a worker thread, in order.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class GcmListenerService extends Service {

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Every start Intent is taken as a message here; the real service also reports deleted and
        // sent messages through other callbacks.
        final Bundle data = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        final String from = data.getString("from");
        data.remove("from");
        worker.execute(() -> {
            onMessageReceived(from, data);
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
