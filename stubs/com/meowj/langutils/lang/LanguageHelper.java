// Stand-in for LangUtils: names an item's material for a locale.
package com.meowj.langutils.lang;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class LanguageHelper {
    public static String getItemName(ItemStack item, Player player) {
        return getItemName(item, player.getLocale());
    }

    // English locales get the title-cased material name ("Diamond Sword"), others the client key.
    public static String getItemName(ItemStack item, String locale) {
        String key = item.getType().name().toLowerCase();
        if (locale != null && locale.toLowerCase().startsWith("en")) {
            return Arrays.stream(key.split("_")).map(w -> Character.toUpperCase(w.charAt(0)) + w.substring(1))
                    .collect(Collectors.joining(" "));
        }
        return (item.getType().isBlock() ? "block" : "item") + ".minecraft." + key;
    }
}
