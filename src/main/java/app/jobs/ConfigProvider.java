/*
 * Zero-argument Kotlin function that asks the ServiceLocator for the Config each time it is
 * invoked; the job bases pass its shared INSTANCE to LazyKt.lazy.
 */
package app.jobs;

import com.app.sdk.core.common.config.model.Config;
import com.app.sdk.core.common.di.ServiceLocator;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ConfigProvider extends Lambda<Config> implements Function0<Config> {
    public static final ConfigProvider INSTANCE = new ConfigProvider();
    public ConfigProvider() {
        // Arity 0 matches the Function0 interface it implements.
        super(0);
    }

    @Override
    public final Config invoke() {
        return ServiceLocator.INSTANCE.provideConfig();
    }
}
