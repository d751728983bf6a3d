/*
 * Holds one playing soundtrack's settings and start time, with public fields and a no-argument
 * constructor so loaded data can be filled in and then normalized. normalize folds the deprecated
 * fadeIn/fadeOut values into tick counts, and copy runs it on this instance before cloning.
 */
package com.evsario.soundtrackplugin;

public class ActiveSoundtrack {
    private static final int LEGACY_FADE_TICKS = 50;

    public String name;
    public String sound;
    public long start;
    public int fadeInTicks;
    public int fadeOutTicks;
    @Deprecated
    public Object fadeIn;
    @Deprecated
    public Object fadeOut;
    public boolean loop;
    public float volume;
    public float pitch;

    public ActiveSoundtrack() {}

    public ActiveSoundtrack(String name, String sound, long start, int fadeInTicks, int fadeOutTicks, boolean loop, float volume, float pitch) {
        this.name = name;
        this.sound = sound;
        this.start = start;
        this.fadeInTicks = Math.max(0, fadeInTicks);
        this.fadeOutTicks = Math.max(0, fadeOutTicks);
        this.loop = loop;
        this.volume = volume;
        this.pitch = pitch;
    }

    public void normalize() {
        // Only a zero tick count falls back to the legacy value; a positive count wins, and the
        // legacy fields are cleared either way.
        if (fadeInTicks <= 0) fadeInTicks = legacyTicks(fadeIn);
        if (fadeOutTicks <= 0) fadeOutTicks = legacyTicks(fadeOut);
        fadeIn = null;
        fadeOut = null;
    }

    public float elapsedSeconds(long nowEpochMs) {
        long deltaMs = Math.max(0, nowEpochMs - start);
        // Playback position scales with pitch: 3000 ms at pitch 2.0 gives 6.0 seconds, and a start
        // in the future gives 0.
        return (deltaMs / 1000.0F) * Math.max(0.01F, pitch);
    }

    public ActiveSoundtrack copy() {
        normalize();
        return new ActiveSoundtrack(name, sound, start, fadeInTicks, fadeOutTicks, loop, volume, pitch);
    }

    // Older data stored fades either as a boolean flag or as a tick count.
    private static int legacyTicks(Object value) {
        if (value instanceof Boolean enabled) return enabled ? LEGACY_FADE_TICKS : 0;
        if (value instanceof Number number) return Math.max(0, number.intValue());
        return 0;
    }
}
