/*
 * Admin subcommand whose only action is to build a DocsBuilder and load its elements. Because it
 * implements AdminCommand, its help text comes from getDescription and not from configuration.
 */
package xyz.obvodex.marketplace.commands;

import xyz.obvodex.marketplace.configuration.docs.DocsBuilder;

public class CommandDebug extends ISubCommand implements AdminCommand {
    @Override
    public boolean onCommand(String[] args) {
        DocsBuilder docsBuilder = new DocsBuilder();

        docsBuilder.loadElements();

        return true;
    }

    @Override
    public String getDescription() {
        return "Debug command";
    }

    @Override
    public String getName() {
        return "debug";
    }
}
