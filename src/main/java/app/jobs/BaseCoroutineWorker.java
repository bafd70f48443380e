/*
 * Base for WorkManager coroutine workers that meets the RecoverableJob contract. Recovery checks
 * are handed to RecoverableJob.Defaults with this worker as the job. DataSource and Config are
 * fetched from the ServiceLocator through the two provider singletons, and only on first access.
 */
package app.jobs;

import android.content.Context;

import androidx.work.CoroutineWorker;
import androidx.work.WorkerParameters;

import com.app.sdk.core.common.config.model.Config;
import com.app.sdk.core.common.config.model.ConfigInfo;

import kotlin.Lazy;
import kotlin.LazyKt;

import lib.shared.platform.api.common.data.DataSource;
import lib.shared.platform.api.common.operation.result.Outcome;

public abstract class BaseCoroutineWorker extends CoroutineWorker implements RecoverableJob {

    /**
     * LazyKt.lazy runs the provider once, on the first getValue call, and then keeps the result
     * for this worker.
     */
    public Lazy<DataSource> dataSource = LazyKt.lazy(DataSourceProvider.INSTANCE);
    public Lazy<Config> config = LazyKt.lazy(ConfigProvider.INSTANCE);

    public BaseCoroutineWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public boolean cannotBeRecovered(Outcome.Failure failed) {
        return RecoverableJob.Defaults.cannotBeRecovered(this, failed);
    }

    @Override
    public ConfigInfo getConfigInfo() {
        // Config is returned where a ConfigInfo is expected, so Config must be a ConfigInfo
        // subtype for this to compile.
        return getConfig();
    }

    @Override
    public DataSource getDataSource() {
        return dataSource.getValue();
    }

    public Config getConfig() {
        return config.getValue();
    }
}
