// Stand-in for LangUtils: the plugin (its names come from LanguageHelper).
package com.meowj.langutils;

import org.bukkit.plugin.java.JavaPlugin;

public class LangUtils extends JavaPlugin {
}
