// Stand-in of the Bukkit API, only to build and run the plug-in here; it is left out of the plug-in jar.
// A handful of entries, with no key: the plug-in's completion guesses the keys from the names.
package org.bukkit;

public enum Sound {
    AMBIENT_CAVE,
    MUSIC_CREATIVE,
    MUSIC_CREDITS,
    MUSIC_END,
    MUSIC_GAME,
    MUSIC_MENU
}
