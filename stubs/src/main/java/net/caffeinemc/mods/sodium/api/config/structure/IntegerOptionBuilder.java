// Stand-in for Sodium's IntegerOptionBuilder: only the members this project calls.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.function.IntFunction;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class IntegerOptionBuilder extends OptionBuilder<Integer, IntegerOptionBuilder> {
    private int min;
    private int max;
    private int step = 1;
    private IntFunction<Component> valueFormatter;

    public IntegerOptionBuilder(ResourceLocation id) {
        super(id);
    }

    public IntegerOptionBuilder setRange(int min, int max, int step) {
        this.min = min;
        this.max = max;
        this.step = step;
        return this;
    }

    public IntegerOptionBuilder setValueFormatter(IntFunction<Component> formatter) {
        this.valueFormatter = formatter;
        return this;
    }

    public int getMin() {
        return this.min;
    }

    public int getMax() {
        return this.max;
    }

    public int getStep() {
        return this.step;
    }

    public Component formatValue(int value) {
        return this.valueFormatter != null ? this.valueFormatter.apply(value) : Component.literal(Integer.toString(value));
    }
}
