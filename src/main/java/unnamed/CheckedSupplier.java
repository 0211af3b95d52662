/*
 * Functional factory that may throw IOException, with helpers that turn any exception into a
 * default value; asSupplier adapts it to a plain Supplier that yields null on failure.
 */
package unnamed;

import java.io.IOException;
import java.util.function.Supplier;

@FunctionalInterface
public interface CheckedSupplier<T>
{
    T create() throws IOException;

    static <T> T createOrDefault(CheckedSupplier<T> factory, T defaultValue)
    {
        try
        {
            return factory.create();
        }
        catch (Exception e)
        {
            // Suppress the exception
        }
        return defaultValue;
    }

    static <T> Supplier<T> asSupplier(CheckedSupplier<T> factory)
    {
        return () -> createOrDefault(factory, null);
    }
}
