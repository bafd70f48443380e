// Stand-in for WorkManager's androidx.work.WorkerParameters (WorkManager, a host, is not served):
// the parameters WorkManager hands a worker it creates; here only the worker's id.
package androidx.work;

import java.util.UUID;

public final class WorkerParameters {
    private final UUID id;

    public WorkerParameters(UUID id) {
        this.id = id;
    }

    public UUID getId() {
        return id;
    }
}
