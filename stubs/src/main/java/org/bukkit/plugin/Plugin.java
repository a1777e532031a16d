// Stand-in of the Paper API (org.bukkit.plugin.Plugin).
package org.bukkit.plugin;

public interface Plugin {

    boolean isEnabled();
}
