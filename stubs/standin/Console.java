// Stand-in for the server host: builds the stand-in server and plugins, loads MarketPlace from plugin.yml
// and runs console lines (see STANDINS.md).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.earth2me.essentials.Essentials;
import com.meowj.langutils.LangUtils;
import me.clip.placeholderapi.PlaceholderAPI;
import net.milkbowl.vault.Vault;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Console {
    private final Server server;
    private boolean stopped;

    public Console(File serverDir, List<String> plugins, BigDecimal maxMoney, PrintStream out) {
        server = new Server(out);
        Bukkit.setServer(server);
        List<JavaPlugin> loaded = new ArrayList<>();
        for (String name : plugins) {
            JavaPlugin plugin = switch (name) {
                case "Vault" -> new Vault();
                case "PlaceholderAPI" -> new PlaceholderAPI();
                case "Essentials" -> new Essentials(maxMoney);
                case "LangUtils" -> new LangUtils();
                default -> null;
            };
            if (plugin == null) server.print("[error] unknown stand-in plugin " + name);
            else load(serverDir, plugin, Map.of("name", name, "version", "1.0-standin", "main", plugin.getClass().getName()));
            if (plugin != null) loaded.add(plugin);
        }
        try (InputStream in = Console.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            Map<String, Object> yml = new Yaml().load(in);
            JavaPlugin main = (JavaPlugin) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
            loaded.add(load(serverDir, main, yml));
        } catch (Exception e) {
            throw new IllegalStateException("cannot load plugin.yml", e);
        }
        onMainThread(() -> loaded.forEach(p -> server.getPluginManager().enablePlugin(p)));
    }

    private JavaPlugin load(File serverDir, JavaPlugin plugin, Map<String, Object> yml) {
        PluginDescriptionFile description = new PluginDescriptionFile(yml);
        server.getPluginManager().loadPlugin(plugin, description, new File(serverDir, "plugins/" + description.getName()));
        return plugin;
    }

    private void onMainThread(Runnable action) {
        server.getScheduler().runTask(null, action);
        awaitIdle();
    }

    private void awaitIdle() {
        try {
            server.getScheduler().awaitIdle();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void run(String line) {
        server.print("> " + line);
        String[] a = line.stripLeading().split(" ", 3);
        if (stopped) {
            server.print("[error] the server is stopped");
        } else if (a[0].equals("stop")) {
            stop();
        } else if (a[0].equals("chat") && a.length == 3) {
            chat(a[1], a[2]);
        } else if (a[0].equals("wait")) {
            try {
                if (a.length > 1) Thread.sleep(Long.parseLong(a[1].trim()) * 50);
            } catch (InterruptedException | NumberFormatException e) {
                server.print("[error] wait [TICKS]");
            }
            awaitIdle();
        } else {
            onMainThread(() -> {
                try {
                    execute(a);
                } catch (RuntimeException e) {
                    server.print("[error] " + e.getMessage());
                }
            });
        }
    }

    // Fired off the main thread, as a client's chat is.
    private void chat(String name, String text) {
        Player p = online(name);
        if (p == null) return;
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(p, text);
        server.getPluginManager().callEvent(event);
        awaitIdle();
        // Prints the typed text rather than the event's message and format, which Bukkit uses for
        // the broadcast line.
        if (!event.isCancelled()) server.print("<" + p.getName() + "> " + text);
    }

    private void execute(String[] a) {
        if (a.length < 2) throw new IllegalArgumentException("unknown or incomplete line");
        String rest = a.length > 2 ? a[2] : "";
        String[] args = rest.trim().isEmpty() ? new String[0] : rest.trim().split(" +");
        switch (a[0]) {
            case "join" -> {
                Player p = server.getOrCreatePlayer(a[1]);
                if (p.isOnline()) throw new IllegalArgumentException(p.getName() + " is already online");
                if (rest.trim().equals("op")) p.setOp(true);
                p.setOnline(true);
                server.getPluginManager().callEvent(new PlayerJoinEvent(p));
            }
            case "cmd" -> command(a[1], rest);
            case "tab" -> {
                List<String> options = server.getCommandMap().tabComplete(sender(a[1]), rest);
                server.print("[tab] " + String.join(", ", options == null ? List.of() : options));
            }
            case "perm" -> {
                if (args.length < 1) throw new IllegalArgumentException("perm NAME NODE [false]");
                server.getOrCreatePlayer(a[1]).setPermission(args[0], args.length < 2 || !args[1].equalsIgnoreCase("false"));
            }
            case "money" -> money(a[1], args);
            default -> playerLine(a[0], online(a[1]), rest, args);
        }
    }

    private void playerLine(String what, Player p, String rest, String[] args) {
        if (p == null) return;
        switch (what) {
            case "quit" -> {
                p.closeInventory();
                server.getPluginManager().callEvent(new PlayerQuitEvent(p));
                p.setOnline(false);
            }
            case "hand" -> {
                Material material = args.length < 1 ? null : Material.getMaterial(args[0].toUpperCase());
                if (material == null) throw new IllegalArgumentException("unknown material " + rest);
                p.setItemInHand(new ItemStack(material, args.length > 1 ? Integer.parseInt(args[1]) : 1));
            }
            case "name", "lore" -> {
                ItemStack hand = p.getItemInHand();
                if (hand == null) throw new IllegalArgumentException(p.getName() + " holds nothing");
                ItemMeta meta = hand.getItemMeta();
                String text = ChatColor.translateAlternateColorCodes('&', rest);
                if (what.equals("name")) {
                    meta.setDisplayName(text);
                } else {
                    List<String> lore = meta.hasLore() ? meta.getLore() : new ArrayList<>();
                    lore.add(text);
                    meta.setLore(lore);
                }
                hand.setItemMeta(meta);
            }
            case "click" -> click(p, args);
            case "close" -> p.closeInventory();
            case "view" -> view(p);
            case "world" -> p.setWorld(server.getWorld(rest.trim()));
            case "papi" -> {
                if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) throw new IllegalArgumentException("PlaceholderAPI is not present");
                server.print("[papi] " + ChatColor.stripColor(PlaceholderAPI.setPlaceholders(p, rest)));
            }
            default -> throw new IllegalArgumentException("unknown line " + what);
        }
    }

    private CommandSender sender(String name) {
        return name.equalsIgnoreCase("console") ? server.getConsoleSender() : online(name);
    }

    private Player online(String name) {
        Player p = Bukkit.getPlayerExact(name);
        if (p == null) server.print("[error] " + name + " is not online");
        return p;
    }

    private void command(String name, String line) {
        CommandSender sender = sender(name);
        if (sender == null) return;
        // Only players get a preprocess event, while a Bukkit server fires ServerCommandEvent for
        // console commands.
        if (sender instanceof Player p) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(p, "/" + line);
            server.getPluginManager().callEvent(event);
            if (event.isCancelled()) return;
            line = event.getMessage().substring(1);
        }
        if (!server.getCommandMap().dispatch(sender, line)) sender.sendMessage("Unknown command. Type \"/help\" for help.");
    }

    private void money(String name, String[] args) {
        var registration = server.getServicesManager().getRegistration(Economy.class);
        if (registration == null) throw new IllegalArgumentException("no economy");
        Economy economy = registration.getProvider();
        OfflinePlayer p = Bukkit.getOfflinePlayer(name);
        if (args.length > 0) {
            double diff = Double.parseDouble(args[0]) - economy.getBalance(p);
            if (diff > 0) economy.depositPlayer(p, diff);
            else economy.withdrawPlayer(p, -diff);
        }
        server.print("[money] " + name + ": " + BigDecimal.valueOf(economy.getBalance(p)).stripTrailingZeros().toPlainString());
    }

    private void click(Player p, String[] args) {
        Inventory top = p.getOpenInventory();
        if (top == null) throw new IllegalArgumentException(p.getName() + " has no menu open");
        if (args.length < 1) throw new IllegalArgumentException("click NAME SLOT [LEFT|RIGHT|SHIFT_LEFT|SHIFT_RIGHT]");
        int raw = Integer.parseInt(args[0]);
        ClickType type = args.length > 1 ? ClickType.valueOf(args[1].toUpperCase()) : ClickType.LEFT;
        boolean inTop = raw < top.getSize();
        Inventory clicked = inTop ? top : p.getInventory();
        int slot = inTop ? raw : raw - top.getSize();
        if (slot < 0 || slot >= clicked.getSize()) throw new IllegalArgumentException("no slot " + raw);
        server.getPluginManager().callEvent(new InventoryClickEvent(p, top, clicked, slot, type));
    }

    private void view(Player p) {
        Inventory top = p.getOpenInventory();
        server.print("[view] " + (top == null ? "(no menu)" : ChatColor.stripColor(top.getTitle())));
        for (int i = 0; top != null && i < top.getSize(); i++) {
            ItemStack item = top.getItem(i);
            if (item != null && !isFiller(item)) server.print("  " + i + ": " + describe(item));
        }
        ItemStack hand = p.getItemInHand();
        server.print("  hand: " + (hand == null ? "empty" : describe(hand)));
        for (int i = 1; i < p.getInventory().getSize(); i++) {
            ItemStack item = p.getInventory().getItem(i);
            if (item != null) server.print("  inv " + i + ": " + describe(item));
        }
    }

    private static boolean isFiller(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        return item.getType().name().endsWith("GLASS_PANE") && !meta.hasLore()
                && (!meta.hasDisplayName() || ChatColor.stripColor(meta.getDisplayName()).isEmpty());
    }

    private static String describe(ItemStack item) {
        StringBuilder s = new StringBuilder(item.getType().name());
        if (item.getDurability() != 0) s.append(':').append(item.getDurability());
        s.append(" x").append(item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta.hasDisplayName()) s.append(" \"").append(ChatColor.stripColor(meta.getDisplayName())).append('"');
        if (meta.hasLore()) meta.getLore().forEach(l -> s.append(" | ").append(ChatColor.stripColor(l)));
        return s.toString();
    }

    public void stop() {
        if (stopped) return;
        stopped = true;
        onMainThread(() -> server.getPluginManager().disablePlugins());
        try {
            server.getScheduler().shutdown();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws Exception {
        String data = "server";
        String plugins = "Vault,PlaceholderAPI";
        BigDecimal maxMoney = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--data" -> data = args[i + 1];
                case "--plugins" -> plugins = args[i + 1];
                case "--max-money" -> maxMoney = new BigDecimal(args[i + 1]);
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        List<String> names = Arrays.stream(plugins.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
        Console console = new Console(new File(data), names, maxMoney, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.replace("\r", "");
            if (line.isBlank() || line.strip().startsWith("#")) continue;
            console.run(line);
            if (line.strip().equals("stop")) return;
        }
        console.stop();
    }
}
