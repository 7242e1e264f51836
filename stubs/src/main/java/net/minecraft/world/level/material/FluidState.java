// Stand-in for Minecraft's FluidState: the fluid a block state holds (amount and whether it is a source).
package net.minecraft.world.level.material;

public class FluidState {
    public static final FluidState EMPTY = new FluidState(0, false);

    private final int amount;
    private final boolean source;

    public FluidState(int amount, boolean source) {
        this.amount = amount;
        this.source = source;
    }

    public boolean isEmpty() {
        return amount == 0;
    }

    public boolean isSource() {
        return source;
    }
}
