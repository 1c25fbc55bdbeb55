/*
 * Converts item data between Bukkit ItemStacks, SNBT text, binary NBT bytes and the server's
 * internal compound objects, through the nbtapi reflection wrappers. The byte methods pass a
 * compound through NBTReflectionUtil.writeNBT and readNBT, so bytes written by one can be read
 * back by the other. setTag applies a compound to an item, and the deprecated SerializationItem
 * path rebuilds an item from its material name, amount, durability and optional SNBT.
 */
package xyz.obvodex.marketplace.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.json.simple.JSONArray;

import xyz.obvodex.nbtapi.NBTContainer;
import xyz.obvodex.nbtapi.NBTReflectionUtil;
import xyz.obvodex.nbtapi.utils.nmsmappings.ReflectionMethod;

public class Serialization {
    public static Object SNBTtoCompound(String compound) {
        return new NBTContainer(compound).getCompound();
    }

    public static String encodeLore(List<String> lore) {
        JSONArray jsonArray = new JSONArray();
        lore.forEach(jsonArray::add);
        return jsonArray.toJSONString();
    }

    public static byte[] getItemCompressedNBT(ItemStack itemStack) {
        Object nmsItem = ReflectionMethod.ITEMSTACK_NMSCOPY.run(null, itemStack);
        // Returns null when the item carries no tag, and then nothing is written.
        Object tag = ReflectionMethod.NMSITEM_GETTAG.run(nmsItem);
        if (tag != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            NBTReflectionUtil.writeNBT(tag, new DataOutputStream(byteArrayOutputStream));

            return byteArrayOutputStream.toByteArray();
        }

        return null;
    }

    public static byte[] getCompressedNBT(Object nbtCompound) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // writeNBT's return value is only printed to standard output.
        Object obj = NBTReflectionUtil.writeNBT(nbtCompound, new DataOutputStream(byteArrayOutputStream));

        System.out.println(obj);

        return byteArrayOutputStream.toByteArray();
    }

    public static Object decompressCompound(byte[] data) {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        return NBTReflectionUtil.readNBT(new DataInputStream(byteArrayInputStream));
    }

    public static ItemStack setTag(ItemStack is, Object tag) {
        // The tag is set on the internal item object, and the ItemStack built from it by
        // ITEMSTACK_BUKKITMIRROR is returned.
        Object nmsItem = ReflectionMethod.ITEMSTACK_NMSCOPY.run(null, is);
        ReflectionMethod.ITEMSTACK_SET_TAG.run(nmsItem, tag);
        return (ItemStack) ReflectionMethod.ITEMSTACK_BUKKITMIRROR.run(null, nmsItem);
    }

    // OLD METHODS

    @Deprecated
    public static ItemStack deserialization(SerializationItem sitem) {
        // Material.valueOf throws on an unknown type name, and the tag is applied only when SNBT
        // text is present.
        ItemStack itemStack = new ItemStack(Material.valueOf(sitem.type), sitem.amount, sitem.durability);
        if (sitem.nbt != null) {
            itemStack = setTag(itemStack, SNBTtoCompound(sitem.nbt));
        }

        return itemStack;
    }

    @Deprecated
    public static class SerializationItem {
        public String type;
        public int amount;
        public short durability;

        public String nbt;


        /**
         * Each setter returns this, so the setters can be chained.
         */
        public SerializationItem setType(String type) {
            this.type = type;
            return this;
        }

        public SerializationItem setAmount(int amount) {
            this.amount = amount;
            return this;
        }

        public SerializationItem setDurability(short durability) {
            this.durability = durability;
            return this;
        }

        public SerializationItem setNBT(String nbt) {
            this.nbt = nbt;
            return this;
        }
    }
}
