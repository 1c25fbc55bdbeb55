/*
 * Base class for marketplace subcommands, extending Helper for its messaging and parsing helpers.
 * Each subclass supplies a name and onCommand. The sender field that subclasses read is set
 * through setSender, so that call has to come before onCommand.
 */
package xyz.obvodex.marketplace.commands;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.command.CommandSender;

import xyz.obvodex.marketplace.configuration.ConfigManager;
import xyz.obvodex.marketplace.util.Helper;

public abstract class ISubCommand extends Helper {
    protected CommandSender sender;
    protected List<String> aliases = new ArrayList<>();
    protected CommandMain reference;

    public String description = "";
    public String arguments = "";
    public String autoComplete = "";

    public String getAutoComplete() {
        return autoComplete;
    }

    public boolean isEnabled() {
        return true;
    }

    public abstract boolean onCommand(String[] args);
    public abstract String getName();
    /**
     * The name and aliases both match case-insensitively.
     */
    public boolean isNameOrAlias(String name) {
        if(name.equalsIgnoreCase(getName())) return true;

        for(String alias : aliases) {
            if(alias.equalsIgnoreCase(name)) return true;
        }
        return false;
    }
    public String getPermission() { return getName(); }
    public void printHelp(CommandSender target) {
        // A HashSet drops an alias equal to the name, though the joined order is not fixed. The
        // name itself is listed only when commands.show-default-aliases is true.
        Set<String> cmds = new HashSet<>();
        if(ConfigManager.getBoolean("commands.show-default-aliases")) {
            cmds.add(getName());
        }
        cmds.addAll(aliases);
        sendMessage(target, ConfigManager.getStringReplaced("commands.help", "{name}:"+String.join("|", cmds), "{arguments}:"+arguments, "{help}:"+description));
    }

    public boolean hasPermission(CommandSender sender) {
        // Permission nodes are "market." plus getPermission(), e.g. market.search for the search
        // command by default.
        return sender.hasPermission("market."+getPermission());
    }

    public void setSender(CommandSender s) {
        sender = s;
    }

}
