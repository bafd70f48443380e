/*
 * Concrete worker that adds nothing to BaseCoroutineWorker and only forwards the WorkManager
 * constructor arguments.
 */
package app.jobs;

import android.content.Context;

import androidx.work.WorkerParameters;

public final class WorkerImpl extends BaseCoroutineWorker {

    public WorkerImpl(Context context, WorkerParameters params) {
        super(context, params);
    }
}
