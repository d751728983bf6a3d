// Stand-in of the Bukkit API, only to build and run the plug-in here; it is left out of the plug-in jar.
package org.bukkit;

public enum ChatColor {
    GREEN('a'),
    RED('c'),
    YELLOW('e');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00A7" + code;
    }
}
