/*
 * Generic one-method mapping from a value of type T to a value of type R.
 */
package app.analytics;

public interface Converter<T, R>
{
    public R convert(T value);
}
