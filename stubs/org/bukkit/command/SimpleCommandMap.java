// Stand-in for the Bukkit API: the server's command map (labels, aliases, prefix:label), dispatch and completion.
package org.bukkit.command;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.plugin.Plugin;

public class SimpleCommandMap implements CommandMap {
    private final Map<String, Command> known = new TreeMap<>();

    /**
     * Every alias and name is put with no conflict check, so a later command replaces an earlier
     * one on the same label. Bukkit instead keeps the existing command and gives the newcomer only
     * its prefix:label.
     */
    public synchronized void register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase().trim();
        for (String label : command.getAliases()) {
            known.put(label.toLowerCase(), command);
            known.put(prefix + ":" + label.toLowerCase(), command);
        }
        known.put(command.getName().toLowerCase(), command);
        known.put(prefix + ":" + command.getName().toLowerCase(), command);
    }

    // The commands of a plugin's plugin.yml, with their aliases, as the server registers them at load.
    @SuppressWarnings("unchecked")
    public void registerCommands(Plugin plugin) {
        plugin.getDescription().getCommands().forEach((name, options) -> {
            PluginCommand command = new PluginCommand(name, plugin);
            Object aliases = options == null ? null : options.get("aliases");
            if (aliases instanceof List<?> list) list.forEach(a -> command.getAliases().add(String.valueOf(a)));
            else if (aliases != null) command.getAliases().add(String.valueOf(aliases));
            register(plugin.getName(), command);
        });
    }

    public synchronized Command getCommand(String label) {
        return known.get(label.toLowerCase());
    }

    // False when no command has that label.
    public boolean dispatch(CommandSender sender, String line) {
        String[] parts = line.split(" ");
        Command command = getCommand(parts[0]);
        if (command == null) return false;
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable e) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            e.printStackTrace();
        }
        return true;
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        int space = line.indexOf(' ');
        if (space < 0) {
            synchronized (this) {
                // Unlike Bukkit, labels are offered without testing the sender's permission for
                // each command.
                return known.keySet().stream().filter(l -> !l.contains(":") && l.startsWith(line.toLowerCase())).toList();
            }
        }
        Command command = getCommand(line.substring(0, space));
        return command == null ? List.of() : command.tabComplete(sender, line.substring(0, space), line.substring(space + 1).split(" ", -1));
    }
}
