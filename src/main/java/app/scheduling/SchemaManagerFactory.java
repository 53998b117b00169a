/*
 * Reads the config from its single provider on every get() and builds the schema manager through
 * provideSchemaManager, which passes the result of c0.f_2.a with a message to d_2.c.
 */
package app.scheduling;

import d0.f_2;
import u7.a_2;
import y.b_2;
import y.d_2;

/**
 * Factory that provides the non-null result of {@code c0.f_2.a}.
 */
public final class SchemaManagerFactory implements b_2 {

    public final a_2 provider;

    public SchemaManagerFactory(final a_2 provider) {
        this.provider = provider;
    }

    @Override
    public f_2 get() {
        return provideSchemaManager((g0.a_2) this.provider.get());
    }

    public static SchemaManagerFactory create(final a_2 provider) {
        return new SchemaManagerFactory(provider);
    }

    public static f_2 provideSchemaManager(final g0.a_2 config) {
        return (f_2) d_2.c(c0.f_2.a(config),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
