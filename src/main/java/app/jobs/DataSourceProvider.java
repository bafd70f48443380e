/*
 * Zero-argument Kotlin function that asks the ServiceLocator for the DataSource on every invoke;
 * the job bases wrap its shared INSTANCE in LazyKt.lazy.
 */
package app.jobs;

import com.app.sdk.core.common.di.ServiceLocator;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import lib.shared.platform.api.common.data.DataSource;

public final class DataSourceProvider extends Lambda<DataSource> implements Function0<DataSource> {
    public static final DataSourceProvider INSTANCE = new DataSourceProvider();
    public DataSourceProvider() {
        // Arity 0 matches the Function0 interface it implements.
        super(0);
    }

    @Override
    public final DataSource invoke() {
        return ServiceLocator.INSTANCE.provideDataSource();
    }
}
