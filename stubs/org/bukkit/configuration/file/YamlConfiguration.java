// Stand-in for the Bukkit API: a configuration kept as YAML text through snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(options), options);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (file.isFile()) config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException e) {
            System.err.println("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    @Override
    public String saveToString() {
        Map<String, Object> tree = plain(this);
        return tree.isEmpty() ? "" : yaml().dump(tree);
    }

    private static Map<String, Object> plain(MemoryConfiguration section) {
        Map<String, Object> tree = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            if (value instanceof MemoryConfiguration sub) value = plain(sub);
            else if (value instanceof Object[] array) value = new ArrayList<>(Arrays.asList(array));
            tree.put(key, value);
        }
        return tree;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object root;
        try {
            root = yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException("Invalid YAML", e);
        }
        if (root != null && !(root instanceof Map)) throw new InvalidConfigurationException("Top level is not a map", null);
        for (String key : getKeys(false)) set(key, null);
        if (root != null) fill(this, (Map<?, ?>) root);
    }

    private static void fill(MemoryConfiguration section, Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map<?, ?> map) {
                MemoryConfiguration sub = new MemoryConfiguration();
                fill(sub, map);
                value = sub;
            }
            section.set(String.valueOf(entry.getKey()), value);
        }
    }

    /**
     * Builds the item from a plain section with type, amount, damage and meta keys. Bukkit's
     * getItemStack instead returns only a value already deserialized as an ItemStack, and never
     * builds one from a section.
     */
    public ItemStack getItemStack(String path) {
        ConfigurationSection stack = getConfigurationSection(path);
        Material type = stack == null ? null : Material.getMaterial(String.valueOf(stack.getString("type")));
        if (type == null) return null;
        ItemStack item = new ItemStack(type, stack.contains("amount") ? stack.getInt("amount") : 1,
                (short) stack.getInt("damage"));
        ConfigurationSection meta = stack.getConfigurationSection("meta");
        ItemMeta itemMeta = item.getItemMeta();
        if (meta == null || itemMeta == null) return item;
        if (meta.contains("display-name")) itemMeta.setDisplayName(meta.getString("display-name"));
        if (meta.contains("lore")) itemMeta.setLore(meta.getStringList("lore"));
        ConfigurationSection enchants = meta.getConfigurationSection("enchants");
        if (enchants != null) {
            for (String name : enchants.getKeys(false)) {
                Enchantment enchantment = Enchantment.getByName(name);
                if (enchantment != null) itemMeta.addEnchant(enchantment, enchants.getInt(name), true);
            }
        }
        item.setItemMeta(itemMeta);
        return item;
    }
}
