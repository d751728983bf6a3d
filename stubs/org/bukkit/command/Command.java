// Stand-in of the Bukkit API, only to build and run the plug-in here; it is left out of the plug-in jar.
package org.bukkit.command;

public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
