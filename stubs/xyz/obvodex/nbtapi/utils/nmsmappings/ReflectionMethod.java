// Stand-in for the NBT API: the item calls, with a copy of the Bukkit stack as the "NMS item" and
// its meta as the tag: {display:{Name:"..",Lore:[..]},Enchantments:[{id:"..",lvl:1s}],HideFlags:1,SkullOwner:".."}.
package xyz.obvodex.nbtapi.utils.nmsmappings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public enum ReflectionMethod {
    ITEMSTACK_NMSCOPY, NMSITEM_GETTAG, ITEMSTACK_SET_TAG, ITEMSTACK_BUKKITMIRROR;

    public Object run(Object target, Object... args) {
        return switch (this) {
            // Gives a Bukkit clone instead of a Minecraft item stack. The mirror case returns its
            // argument unchanged.
            case ITEMSTACK_NMSCOPY -> ((ItemStack) args[0]).clone();
            case NMSITEM_GETTAG -> getTag((ItemStack) target);
            case ITEMSTACK_SET_TAG -> setTag((ItemStack) target, (Map<?, ?>) args[0]);
            case ITEMSTACK_BUKKITMIRROR -> args[0];
        };
    }

    /**
     * Only the name, lore, enchantments, hide flags and skull owner reach the tag. Other item data
     * that the real tag holds is left out.
     */
    private static Object getTag(ItemStack item) {
        if (!item.hasItemMeta()) return null;
        ItemMeta meta = item.getItemMeta();
        TreeMap<String, Object> tag = new TreeMap<>();
        TreeMap<String, Object> display = new TreeMap<>();
        if (meta.hasDisplayName()) display.put("Name", meta.getDisplayName());
        if (meta.hasLore()) display.put("Lore", meta.getLore());
        if (!display.isEmpty()) tag.put("display", display);
        List<Object> enchants = new ArrayList<>();
        meta.getEnchants().forEach((enchantment, level) -> {
            TreeMap<String, Object> entry = new TreeMap<>();
            entry.put("id", enchantment.getName().toLowerCase());
            entry.put("lvl", level.shortValue());
            enchants.add(entry);
        });
        if (!enchants.isEmpty()) tag.put("Enchantments", enchants);
        int hideFlags = 0;
        for (ItemFlag flag : meta.getItemFlags()) hideFlags |= 1 << flag.ordinal();
        if (hideFlags != 0) tag.put("HideFlags", hideFlags);
        if (meta instanceof SkullMeta skull && skull.getOwner() != null) tag.put("SkullOwner", skull.getOwner());
        return tag;
    }

    private static Object setTag(ItemStack item, Map<?, ?> tag) {
        // Starts from blank meta for the item type, so data under any other key is dropped.
        ItemMeta meta = new ItemStack(item.getType()).getItemMeta();
        if (tag != null && meta != null) {
            if (tag.get("display") instanceof Map<?, ?> display) {
                if (display.get("Name") != null) meta.setDisplayName(display.get("Name").toString());
                if (display.get("Lore") instanceof List<?> lore) meta.setLore(lore.stream().map(String::valueOf).toList());
            }
            if (tag.get("Enchantments") instanceof List<?> enchants) {
                for (Object entry : enchants) {
                    Map<?, ?> map = (Map<?, ?>) entry;
                    Enchantment enchantment = Enchantment.getByName(String.valueOf(map.get("id")).toUpperCase());
                    if (enchantment != null) meta.addEnchant(enchantment, ((Number) map.get("lvl")).intValue(), true);
                }
            }
            if (tag.get("HideFlags") instanceof Number hideFlags) {
                for (ItemFlag flag : ItemFlag.values()) {
                    if ((hideFlags.intValue() & 1 << flag.ordinal()) != 0) meta.addItemFlags(flag);
                }
            }
            if (tag.get("SkullOwner") != null && meta instanceof SkullMeta skull) skull.setOwner(tag.get("SkullOwner").toString());
        }
        item.setItemMeta(meta);
        return null;
    }
}
