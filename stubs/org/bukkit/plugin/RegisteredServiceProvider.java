// Stand-in for the Bukkit API: a service registration.
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> {
    private final T provider;
    final Plugin plugin;

    RegisteredServiceProvider(T provider, Plugin plugin) {
        this.provider = provider;
        this.plugin = plugin;
    }

    public T getProvider() {
        return provider;
    }
}
