// Stand-in for the Bukkit API: an in-memory configuration of nested sections.
package org.bukkit.configuration;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemoryConfiguration implements ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();

    @Override
    public Set<String> getKeys(boolean deep) {
        // The deep flag is ignored, so only top-level keys come back, whereas Bukkit includes
        // every nested path when deep is true.
        return new LinkedHashSet<>(map.keySet());
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return map.get(path);
        return map.get(path.substring(0, dot)) instanceof MemoryConfiguration section
                ? section.get(path.substring(dot + 1)) : null;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) map.remove(path);
            else map.put(path, value);
            return;
        }
        String key = path.substring(0, dot);
        if (!(map.get(key) instanceof MemoryConfiguration)) {
            if (value == null) return;
            map.put(key, new MemoryConfiguration());
        }
        ((MemoryConfiguration) map.get(key)).set(path.substring(dot + 1), value);
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character ? value.toString() : def;
    }

    private Number number(String path) {
        Object value = get(path);
        if (value instanceof Number n) return n;
        // A numeric string is parsed here, unlike Bukkit, whose number getters give 0 for any
        // value that is not already a Number.
        if (value instanceof String s) {
            try {
                return new BigDecimal(s.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public int getInt(String path) {
        Number n = number(path);
        return n == null ? 0 : n.intValue();
    }

    @Override
    public long getLong(String path) {
        Number n = number(path);
        return n == null ? 0 : n.longValue();
    }

    @Override
    public double getDouble(String path) {
        Number n = number(path);
        return n == null ? 0 : n.doubleValue();
    }

    @Override
    public boolean getBoolean(String path) {
        Object value = get(path);
        return value instanceof Boolean b && b;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> items) {
            for (Object item : items) {
                if (item != null && !(item instanceof Map || item instanceof List)) list.add(item.toString());
            }
        }
        return list;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }
}
