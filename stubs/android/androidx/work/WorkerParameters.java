// Stand-in for WorkManager's androidx.work.WorkerParameters (WorkManager, a host, is not served):
// the parameters WorkManager hands a worker it creates; nothing of them is read here.
package androidx.work;

/**
 * Empty here, unlike WorkManager's WorkerParameters, which carries the work id, input data, tags
 * and run attempt count.
 */
public final class WorkerParameters {
}
