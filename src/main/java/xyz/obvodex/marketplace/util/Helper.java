/*
 * Shared static helpers for the marketplace: they read settings through ConfigManager, send
 * prefixed chat messages, format prices and times, parse durations and command flags, and edit
 * item names, lore and glow. Several helpers build on each other. getExpireDate calls parseTime,
 * and its -1 result for "infinite" is what stringTime prints as never. checkInventorySpace lets a
 * purchase through when dropping is enabled because addItem drops any overflow at the player's
 * feet. Work that touches players runs on the server's main thread through the scheduler, while
 * sendWebhook does its network call on an async task.
 */
package xyz.obvodex.marketplace.util;

import co.aikar.taskchain.TaskChain;
import co.aikar.taskchain.TaskChainAbortAction;

import com.earth2me.essentials.Essentials;
import com.meowj.langutils.lang.LanguageHelper;

import java.awt.Color;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import xyz.obvodex.marketplace.MarketPlace;
import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.discord.Embed;
import xyz.obvodex.marketplace.discord.Field;
import xyz.obvodex.marketplace.discord.Message;
import xyz.obvodex.marketplace.util.fmt.IFormat;

public class Helper {
    /**
     * Pattern for timestamps in the text form SQL uses, e.g. 2020-01-31 13:05:09.
     */
    public static SimpleDateFormat sqlTimestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * ASCII codes of the sixteen hex digits, indexed by nibble value 0 to 15.
     */
    private final static byte[] HEX_ARRAY = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);
    public static String bytesToHex(byte[] bytes) {
        byte[] hexChars = new byte[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking turns a negative byte into 0..255 before it is split into two nibbles; for
            // example 0xAF gives 175, so index 10 writes 'A' and index 15 writes 'F'.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars, StandardCharsets.UTF_8);
    }

    /**
     * When a TaskChain is aborted with a player and a message, that message is sent to the player
     * with the configured header.
     */
    public static final TaskChainAbortAction<Player, String, ?> ABORT_MESSAGE = new TaskChainAbortAction<Player, String, Object>() {
        @Override
        public void onAbort(TaskChain<?> chain, Player player, String message) {
            Helper.sendMessage(player, message);
        }
    };

    public static boolean isBlacklisted(World world) {
        for (String blacklisted : ConfigManager.getStringList("blacklist.worlds")) {
            // World names are matched without regard to case.
            if (blacklisted.equalsIgnoreCase(world.getName())) {
                return true;
            }
        }

        return false;
    }

    // Essentials integration
    public static boolean canDeposit(OfflinePlayer offlinePlayer, double money) {
        // With no Essentials there is no upper limit, so every deposit is allowed.
        BigDecimal maxMoney = getMoneyLimit();
        if (maxMoney == null) {
            return true;
        }

        BigDecimal userMoney = new BigDecimal(MarketPlace.getInstance().economy.getBalance(offlinePlayer) + money, MathContext.DECIMAL64);
        // The deposit passes while the new balance is at most the limit; a limit of 1000, a
        // balance of 900 and a deposit of 100 compare equal and are allowed.
        return maxMoney.compareTo(userMoney) != -1;
    }

    public static BigDecimal getMoneyLimit() {
        Essentials ess = MarketPlace.getInstance().essentials;
        if (ess != null) {
            return ess.getSettings().getMaxMoney();
        }

        return null;
    }

    public static void sendMessage(CommandSender sender, IFormat<String> message) {
        Helper.sendMessage(sender, message.build());
    }

    public static void sendMessage(CommandSender sender, String message) {
        String header = ConfigManager.getString("messages.header");
        // The header is prefixed before '&' colour codes are translated, so codes in both the
        // header and the message take effect.
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', header + message));
    }

    public static boolean isAnUUID(String uuid) {
        // Only the number of dash-separated parts is checked, so any text with exactly five parts
        // passes.
        String[] uuidSplit = uuid.split("-");
        return uuidSplit.length == 5;
    }

    public static Material getMaterialFallback(String name, String fallback) {
        Material material = Material.getMaterial(name);
        if (material == null) {
            return Material.getMaterial(fallback);
        }

        return material;
    }

    /**
     * Returns slot indices spaced two apart and centred on index 4, e.g. 3 items give 2, 4 and 6;
     * any count outside 1 to 4 gives null.
     */
    public static int[] orderItemsLine(int items) {
        switch (items) {
            case 1:
                return new int[]{4};
            case 2:
                return new int[]{3, 5};
            case 3:
                return new int[]{2, 4, 6};
            case 4:
                return new int[]{1, 3, 5, 7};
            default:
                return null;
        }
    }

    /**
     * Returns a duration in milliseconds, or -1 for no expiry. Entries have the form
     * permission=duration; among the permissions the player holds, the longest duration wins, e.g.
     * 2d and 12h give 172800000. If no held permission yields a non-zero time, timeout.default is
     * used.
     */
    public static long getExpireDate(Player player) {
        long timeout = 0;
        for (String permission : ConfigManager.getStringList("timeout.permissions")) {
            String[] timeoutSplit = permission.split("=");

            if (player.hasPermission(timeoutSplit[0])) {
                // An infinite entry returns at once and overrides every finite one.
                if (timeoutSplit[1].equals("infinite")) {
                    return -1;
                }

                timeout = Math.max(Helper.parseTime(timeoutSplit[1]), timeout);
            }
        }

        if (timeout != 0) {
            return timeout;
        }

        String defaultTimeout = ConfigManager.getString("timeout.default");
        if (defaultTimeout.equals("infinite")) {
            return -1;
        }

        return Helper.parseTime(defaultTimeout);
    }

    public static double calculatePublishTax(Player player) {
        // Unlike the timeout lookup, the first matching entry wins here, so the order of the
        // configured list decides the tax.
        for (String permission : ConfigManager.getStringList("tax.publish.permissions")) {
            String[] permissionsPrice = permission.split("=");

            if (player.hasPermission(permissionsPrice[0])) {
                return Double.parseDouble(permissionsPrice[1]);
            }
        }

        return ConfigManager.getDouble("tax.publish.default");
    }

    public static String formatPrice(double price) {
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.forLanguageTag(ConfigManager.getString("money.formatLocale")));
        DecimalFormat decimalFormat = new DecimalFormat(ConfigManager.getString("money.format"), symbols);

        // FLOOR rounding cuts extra decimals rather than rounding them, so 12.999 formats as
        // 12.99.
        decimalFormat.setRoundingMode(RoundingMode.FLOOR);
        decimalFormat.setGroupingUsed(true);

        decimalFormat.setMinimumFractionDigits(2);
        decimalFormat.setMaximumFractionDigits(2);

        String formatted = decimalFormat.format(price);
        // Whole amounts drop their two zero decimals after either separator, e.g. 5 formats as
        // 5.00 and becomes 5.
        if (formatted.endsWith(".00") || formatted.endsWith(",00") || formatted.endsWith(".0") || formatted.endsWith(",0")) {
            formatted = formatted.substring(0, formatted.length() - 3);
        }

        // Trimming can leave nothing when the pattern allows zero integer digits and prints 0 as
        // .00.
        if (formatted.isEmpty()) {
            formatted = "0";
        }

        return formatted;
    }

    public static boolean isNumber(String str) {
        for (char c : str.toCharArray()) {
            if (!Character.isDigit(c) && c != '.') {
                return false;
            }
        }

        // Only digits and dots are accepted, and the length must stay under 11 characters.
        return str.length() < 11;
    }

    /**
     * A minus sign is accepted at any position and there is no length limit.
     */
    public static boolean isNumberSigned(String str) {
        for (char c : str.toCharArray()) {
            if (!Character.isDigit(c) && c != '-') {
                return false;
            }
        }

        return true;
    }

    public static String enumStringer(String str) {
        String[] words = str.split("_");

        List<String> newWords = new ArrayList<>();
        for (String word : words) {
            // The first letter keeps its case and the rest are lowercased, so DIAMOND_SWORD
            // becomes Diamond Sword.
            newWords.add(word.charAt(0) + word.substring(1).toLowerCase());
        }

        return String.join(" ", newWords);
    }

    public static String truncateString(String str, int chars) {
        if (chars < str.length() && ConfigManager.getBoolean("misc.truncateTitle")) {
            // The result is exactly chars long, since three characters are given up for the dots.
            return str.substring(0, chars - 3) + "...";
        }

        return str;
    }

    /**
     * Cache for getMCRelease; -1 means the version has not been read yet.
     */
    private static int mc_release = -1;

    public static int getMCRelease() {
        if (mc_release == -1) {
            // The minor number is taken as the second dot-separated part with only its leading
            // digits kept: 1.16.5-R0.1-SNAPSHOT gives 16, and 1.8-R0.1-SNAPSHOT gives "8-R0" and
            // then 8.
            String ver = Bukkit.getBukkitVersion().split("\\.")[1];

            String verFinal = "";
            for (char c : ver.toCharArray() ) {
                if (!Character.isDigit(c)) {
                    break;
                }
                verFinal += c;
            }

            mc_release = Integer.parseInt(verFinal);
        }

        return mc_release;
    }

    /**
     * Each word starting with '-' becomes a key, and the words after it are joined with spaces as
     * its value. For example -title Big Sword -price 5 gives {-title=Big Sword, -price=5}. A flag
     * with no words keeps a null value, and words before the first flag are stored under the null
     * key.
     */
    public static HashMap<String, String> parseArguments(String[] args) {
        HashMap<String, String> map = new HashMap<>();
        String argControl = null;
        for (int i = 0; i < args.length; i++) {
            String in = args[i];

            if (in.startsWith("-")) {
                map.put(in, null);
                argControl = in;
            } else {
                map.put(argControl, map.get(argControl) == null ? in : map.get(argControl) + " " + in);
            }
        }

        return map;
    }

    /**
     * Adds up segments made of a number and a unit letter (d, h, m or s in either case) into
     * milliseconds, e.g. 1d12h gives 86400000 + 43200000 = 129600000. Digits at the end with no
     * letter, lone letters and other letters add nothing.
     */
    public static long parseTime(String str) {
        List<String> split = new ArrayList<>();

        int segmentStart = 0;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (String.valueOf(c).matches("[a-zA-Z]")) {
                // A segment ends at each letter, so 1d12h splits into 1d and 12h.
                split.add(str.substring(segmentStart, i + 1));
                segmentStart = i + 1;
            }
        }

        long time = 0;
        for (String s : split) {
            char type = s.charAt(s.length() - 1);
            if (s.length() == 1 || !String.valueOf(type).matches("[d,h,m,s,D,H,M,S]")) {
                continue;
            }

            // The sign is dropped, so every segment adds a non-negative amount.
            long number = Math.abs(Integer.parseInt(s.substring(0, s.length() - 1)));
            switch (type) {
                case 'S':
                case 's':
                    time += number * 1000L;
                    break;
                case 'm':
                case 'M':
                    time += number * 1000L * 60L;
                    break;
                case 'h':
                case 'H':
                    time += number * 1000L * 60L * 60L;
                    break;
                case 'd':
                case 'D':
                    time += number * 1000L * 60L * 60L * 24L;
                    break;
            }
        }

        return time;
    }

    public static String itemName(ItemStack item) {
        return itemName(item, null);
    }

    public static String itemName(ItemStack item, Player player) {
        return itemName(item, player, true);
    }

    /**
     * A count above one is put in front, e.g. 3 Diamond Sword. The name is chosen in this order:
     * the display name when useItemNameFirst allows it, then the LangUtils name in the player's
     * language or the configured default, and last the material name made readable by
     * enumStringer.
     */
    public static String itemName(ItemStack item, Player player, boolean useItemNameFirst) {
        String amount = "";
        if (item.getAmount() > 1) {
            amount = item.getAmount() + " ";
        }

        if (useItemNameFirst && item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            return amount + item.getItemMeta().getDisplayName();
        }

        if (MarketPlace.getInstance().langUtils) {
            if (player == null) {
                return amount + LanguageHelper.getItemName(item, ConfigManager.getString("langutils.default"));
            } else {
                return amount + LanguageHelper.getItemName(item, player);
            }

        }

        return amount + Helper.enumStringer(item.getType().toString());
    }

    public static String timeAgo(long millis) {
        // A timestamp in the future gives a negative difference and shows as now.
        long time = System.currentTimeMillis() - millis;
        if (time < 1000L) {
            return ConfigManager.getStringReplaced("date.now");
        }
        if (time < 60 * 1000) {
            return ConfigManager.getStringReplaced("date.seconds", "{time}:" + (time / 1000));
        }

        if (time < 60 * 60 * 1000) {
            // Integer division rounds down, so 150000 ms ago shows as 2 minutes.
            return ConfigManager.getStringReplaced("date.minutes", "{time}:" + ((time / 1000) / 60));
        }

        // From one hour on, the absolute date is shown instead of a relative one.
        return stringTime(millis);
    }

    public static String stringTime(long millis) {
        if (millis == -1L) {
            // -1 is the value getExpireDate uses for listings that never expire.
            return ConfigManager.getString("date.never");
        }

        SimpleDateFormat sdf = new SimpleDateFormat(ConfigManager.getString("date.format"));
        return sdf.format(new Date(millis));
    }

    public static double percentageCalculator(double price, double percentage) {
        // For example 15 percent of 200 gives 0.15 * 200 = 30.
        return (percentage / 100) * price;
    }

    public static ItemStack glow(ItemStack item, boolean glow) {
        if (!glow) {
            return item;
        }

        // Below this release the item is returned unchanged.
        if (MarketPlace.mcRelease > 7) {
            if (Enchantment.values().length == 0) {
                return item;
            }

            // Any enchantment gives the glint; the first one registered is used at level 1.
            Enchantment enchantment = Enchantment.values()[0];

            ItemMeta meta = item.getItemMeta();
            try {
                // The ItemFlag type and addItemFlags are looked up by name through reflection, and
                // any failure is only printed, so the enchantment is still added below.
                Class<?> metaClass = Class.forName("org.bukkit.inventory.meta.ItemMeta");
                Class<?> itemFlag = Class.forName("org.bukkit.inventory.ItemFlag");
                Enum<?> hideEnchants = null;
                for (Object i : itemFlag.getEnumConstants()) {
                    hideEnchants = (Enum) i;
                    if (hideEnchants.toString().equals("HIDE_ENCHANTS")) {
                        break;
                    }
                }

                for (Method m : metaClass.getMethods()) {
                    if (m.getName().equals("addItemFlags")) {
                        Object arr = Array.newInstance(itemFlag, 1);
                        Array.set(arr, 0, hideEnchants);
                        m.invoke(meta, arr);
                        break;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            meta.addEnchant(enchantment, 1, false);
            item.setItemMeta(meta);
        }

        return item;
    }

    public static boolean checkInventorySpace(Player player) {
        // When overflow is dropped, a full inventory does not block the action.
        if (ConfigManager.getBoolean("inventory.dropItemsOnFull")) {
            return true;
        }

        if (player.getInventory().firstEmpty() == -1) {
            Helper.sendMessage(player, ConfigManager.getString("inventory.full"));
            return false;
        }

        return true;
    }

    public static void addItem(Player player, ItemStack itemStack) {
        // The inventory change runs on the main thread at a later tick, not before this method
        // returns.
        Bukkit.getScheduler().runTask(MarketPlace.getInstance(), () -> {
            HashMap<Integer, ItemStack> fullItems = player.getInventory().addItem(itemStack);

            boolean isFull = false;
            // addItem returns whatever did not fit; each leftover stack is dropped at the player's
            // location, and one message covers them all.
            for (ItemStack full : fullItems.values()) {
                player.getWorld().dropItem(player.getLocation(), full);
                isFull = true;
            }

            if (isFull) {
                sendMessage(player, ConfigManager.getString("messages.dropped"));
            }
        });
    }

    // UTILS
    public static void async(Runnable runnable) {
        Bukkit.getScheduler().runTaskAsynchronously(MarketPlace.getInstance(), runnable);
    }

    public static void sync(Runnable runnable) {
        Bukkit.getScheduler().runTask(MarketPlace.getInstance(), runnable);
    }

    /**
     * Changes the given stack in place and returns that same stack.
     */
    public static ItemStack setItemName(ItemStack item, String name) {
        ItemMeta itemMeta = item.getItemMeta();
        if (itemMeta != null) {
            itemMeta.setDisplayName(name);
            item.setItemMeta(itemMeta);
        }

        return item;
    }

    public static ItemStack setItemLore(ItemStack itemStack, List<String> lore) {
        // The clone leaves the caller's stack unchanged; setLore below changes the stack it is
        // given.
        itemStack = itemStack.clone();
        ItemMeta itemMeta = itemStack.getItemMeta();
        if (itemMeta != null) {
            itemMeta.setLore(lore);
            itemStack.setItemMeta(itemMeta);
        }

        return itemStack;
    }

    public static void setLore(ItemStack itemStack, List<String> lore) {
        ItemMeta itemMeta = itemStack.getItemMeta();
        if (itemMeta != null) {
            itemMeta.setLore(lore);
            itemStack.setItemMeta(itemMeta);
        }
    }

    /**
     * Existing lore comes first and the new lines after it; like setItemLore, it returns a changed
     * copy.
     */
    public static ItemStack appendItemLore(ItemStack itemStack, List<String> lore) {
        List<String> lines = new ArrayList<>();
        if (itemStack.hasItemMeta() && itemStack.getItemMeta().hasLore()) {
            lines.addAll(itemStack.getItemMeta().getLore());
        }

        lines.addAll(lore);
        return setItemLore(itemStack, lines);
    }

    /**
     * The single new line goes above any existing lore, and a copy is returned.
     */
    public static ItemStack prependItemLore(ItemStack itemStack, String lore) {
        List<String> lines = new ArrayList<>();
        lines.add(lore);
        if (itemStack.hasItemMeta() && itemStack.getItemMeta().hasLore()) {
            lines.addAll(itemStack.getItemMeta().getLore());
        }

        return setItemLore(itemStack, lines);
    }

    /**
     * Changes the given stack in place, unlike appendItemLore.
     */
    public static void appendLore(ItemStack itemStack, String... lore) {
        List<String> lines = new ArrayList<>();
        if (itemStack.hasItemMeta() && itemStack.getItemMeta().hasLore()) {
            lines.addAll(itemStack.getItemMeta().getLore());
        }

        lines.addAll(Arrays.asList(lore));

        setLore(itemStack, lines);
    }

    public static void sendWebhook(String action, IFormat<String> tokens) {
        // Config reads, the request and the response wait all run off the main thread, and any
        // error is only printed.
        Bukkit.getScheduler().runTaskAsynchronously(MarketPlace.getInstance(), () -> {
            try {
                // Both the global switch and the switch for this action must be on.
                boolean enabled = ConfigManager.getBoolean("discordWebhook.enabled") && ConfigManager.getBoolean("discordWebhook.notification." + action + ".enabled");
                if (enabled) {
                    String title = ConfigManager.getString("discordWebhook.notification." + action + ".title");

                    // When the tokens contain {name}, the custom-name description template is used
                    // instead of the default one.
                    IFormat<String> fmt = tokens.containsKey("{name}") ? ConfigManager.getMessageFmt("discordWebhook.notification." + action + ".description_custom_name") : ConfigManager.getMessageFmt("discordWebhook.notification." + action + ".description");
                    String description = fmt.mergeFields(tokens).build();

                    int color = Color.decode(ConfigManager.getString("discordWebhook.notification." + action + ".color")).getRGB();
                    // getRGB puts alpha in the top byte, e.g. #FF0000 gives 0xFFFF0000, and the
                    // mask leaves 0xFF0000, which is 16711680.
                    color &= 0xFFFFFF; // remove alpha

                    boolean debug = ConfigManager.getBoolean("discordWebhook.debug");
                    String webhookURL = ConfigManager.getString("discordWebhook.url");

                    String name = ConfigManager.getString("discordWebhook.botName");
                    String avatar = ConfigManager.getString("discordWebhook.botAvatar");

                    UUID requestUUID = UUID.randomUUID();
                    Message message = new Message(null, name, avatar).addEmbed(
                            new Embed(color).addField(new Field(title, description))
                    );

                    if (debug) {
                        // The webhook URL contains its access token, so it is not logged
                        MarketPlace.getInstance().getLogger().info("[WebHook-Debug] [" + requestUUID + "] Sending webhook payload");
                        MarketPlace.getInstance().getLogger().info("[WebHook-Debug] [" + requestUUID + "] Payload: " + message.getJsonString());
                    }

                    HttpURLConnection connection = message.send(webhookURL);
                    // The status code is read here but used only for debug logging.
                    int responseCode = connection.getResponseCode();

                    if (debug) {
                        MarketPlace.getInstance().getLogger().info("[WebHook-Debug] [" + requestUUID + "] Payload info received, status code: " + responseCode);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }
}
