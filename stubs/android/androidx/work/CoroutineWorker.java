// Stand-in for WorkManager's androidx.work.CoroutineWorker (WorkManager, a host, is not served):
// the base a worker extends, keeping the context and parameters it was created with.
package androidx.work;

import android.content.Context;

public abstract class CoroutineWorker {
    private final Context applicationContext;
    private final WorkerParameters params;

    public CoroutineWorker(Context appContext, WorkerParameters params) {
        this.applicationContext = appContext.getApplicationContext();
        this.params = params;
    }

    public final Context getApplicationContext() {
        return applicationContext;
    }

    public final WorkerParameters getParams() {
        return params;
    }
}
