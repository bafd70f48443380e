/*
 * Platform JobService base for API 21 and up that plays the same RecoverableJob role as the
 * coroutine worker base. DataSource and Config come lazily from the ServiceLocator through the
 * provider singletons. Recovery checks and job running are passed to RecoverableJob.Defaults, with
 * this service acting as the job.
 */
package app.jobs;

import android.app.job.JobService;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.app.sdk.core.background.data.job.JobData;
import com.app.sdk.core.common.config.model.Config;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import lib.shared.platform.api.common.data.DataSource;
import lib.shared.platform.api.common.operation.result.Outcome;

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class BaseJobService extends JobService implements RecoverableJob {

    public final Lazy<DataSource> dataSource = LazyKt.lazy(DataSourceProvider.INSTANCE);
    public final Lazy<Config> config = LazyKt.lazy(ConfigProvider.INSTANCE);

    @Override
    public DataSource getDataSource() {
        return dataSource.getValue();
    }

    @Override
    public Config getConfigInfo() {
        // This narrows the return type to Config, which is allowed because Config is usable as the
        // interface's ConfigInfo.
        return config.getValue();
    }

    @Override
    public boolean cannotBeRecovered(Outcome.Failure failed) {
        return RecoverableJob.Defaults.cannotBeRecovered(this, failed);
    }

    /**
     * The job's Outcome reaches the caller only through the result callback, because runJob itself
     * returns nothing.
     */
    public void runJob(JobData data, Function1<? super Outcome<Unit>, Unit> result) {
        RecoverableJob.Defaults.runJob(this, data, result);
    }
}
