// Stand-in for the Bukkit API: services (such as Vault's economy) registered by plugins.
package org.bukkit.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServicesManager {
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new ConcurrentHashMap<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin) {
        // Keeps one provider per service, so the latest registration wins, while Bukkit keeps them
        // all and chooses by priority.
        services.put(service, new RegisteredServiceProvider<>(provider, plugin));
    }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }

    public void unregisterAll(Plugin plugin) {
        services.values().removeIf(r -> r.plugin == plugin);
    }
}
