// Stand-in for the Bukkit API: the handler list each event type declares (dispatch itself is done by the plugin manager).
package org.bukkit.event;

public class HandlerList {
}
