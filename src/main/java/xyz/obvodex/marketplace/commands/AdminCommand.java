/*
 * Marks a subcommand whose description comes from code instead of from configuration.
 */
package xyz.obvodex.marketplace.commands;

public interface AdminCommand {
    String getDescription();
}
