/*
 * Host stand-in (SDK): listens for the creation of a list's data provider.
 */
package kd.bos.form.events;

@FunctionalInterface
public interface BeforeCreateListDataProviderListener {
    void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args);
}
