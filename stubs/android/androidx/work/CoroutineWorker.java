// Stand-in for WorkManager's androidx.work.CoroutineWorker (WorkManager, a host, is not served):
// the base a worker extends, created with its context and parameters.
package androidx.work;

import android.content.Context;

/**
 * WorkManager's CoroutineWorker extends ListenableWorker, keeps its context and parameters, and
 * declares an abstract suspend doWork; this stub has no base class and no work method, and it
 * ignores both constructor arguments.
 */
public abstract class CoroutineWorker {
    public CoroutineWorker(Context appContext, WorkerParameters params) {
    }
}
