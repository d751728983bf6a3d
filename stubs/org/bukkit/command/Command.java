// Stand-in of the Bukkit API, only to build and run the plug-in here; it is left out of the plug-in jar.
package org.bukkit.command;

public abstract class Command {
}
