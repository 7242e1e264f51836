// Stand-in for NeoForge's LevelEvent: a level is loaded or unloaded.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.BlockAndTintGetter;
import net.neoforged.bus.api.Event;

public abstract class LevelEvent extends Event {
    private final BlockAndTintGetter level;

    /**
     * Takes any BlockAndTintGetter, where NeoForge's event holds a LevelAccessor.
     */
    protected LevelEvent(BlockAndTintGetter level) {
        this.level = level;
    }

    public BlockAndTintGetter getLevel() {
        return level;
    }

    public static class Load extends LevelEvent {
        public Load(BlockAndTintGetter level) {
            super(level);
        }
    }

    public static class Unload extends LevelEvent {
        public Unload(BlockAndTintGetter level) {
            super(level);
        }
    }
}
