// Stand-in for Minecraft's BlockBehaviour: block properties (emission, occlusion, air, liquid) and the state base.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.common.world.AuxiliaryLightManager;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour() {
        this(Properties.of());
    }

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    protected FluidState getFluidState(BlockState state) {
        if (properties.liquid) {
            int level = state.hasProperty(BlockStateProperties.LEVEL) ? state.getValue(BlockStateProperties.LEVEL) : 0;
            // Level 3 gives amount 8 - 3 = 5, as in Minecraft, but levels 8 to 15 give a flowing
            // amount of 1 here, while Minecraft's liquid block treats them as falling fluid of
            // amount 8.
            return level == 0 ? new FluidState(8, true) : new FluidState(Math.max(1, 8 - Math.min(level, 7)), false);
        }
        if (state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED)) {
            return new FluidState(8, true);
        }
        return FluidState.EMPTY;
    }

    public static class Properties {
        private ToIntFunction<BlockState> lightEmission = state -> 0;
        private boolean canOcclude = true;
        private boolean isAir;
        private boolean liquid;

        public static Properties of() {
            return new Properties();
        }

        public Properties lightLevel(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        public Properties air() {
            this.isAir = true;
            // Minecraft's air() sets only the air flag, while here it also clears occlusion, and
            // this stub's solid-render test reads nothing but canOcclude.
            this.canOcclude = false;
            return this;
        }

        public Properties liquid() {
            this.liquid = true;
            this.canOcclude = false;
            return this;
        }
    }

    public abstract static class BlockStateBase {
        private final Block owner;
        private final Map<Property<?>, Comparable<?>> values;

        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            this.owner = owner;
            this.values = values;
        }

        protected abstract BlockState asState();

        public Block getBlock() {
            return owner;
        }

        public boolean is(Block block) {
            return owner == block;
        }

        public boolean is(TagKey<Block> tag) {
            return BuiltInRegistries.BLOCK.wrapAsHolder(owner).is(tag);
        }

        public boolean isAir() {
            return owner.properties.isAir;
        }

        public boolean canOcclude() {
            return owner.properties.canOcclude;
        }

        public boolean isSolidRender(BlockGetter level, BlockPos pos) {
            // Equals canOcclude here, while Minecraft also requires the state's occlusion shape to
            // be a full block.
            return canOcclude();
        }

        public int getLightBlock(BlockGetter level, BlockPos pos) {
            if (isSolidRender(level, pos)) {
                return 15;
            }
            return getFluidState().isEmpty() ? 0 : 1;
        }

        public int getLightEmission() {
            return owner.properties.lightEmission.applyAsInt(asState());
        }

        public int getLightEmission(BlockGetter level, BlockPos pos) {
            AuxiliaryLightManager aux = level.getAuxLightManager(pos);
            int auxLight = aux == null ? 0 : aux.getLightAt(pos);
            return Math.max(getLightEmission(), auxLight);
        }

        public boolean hasDynamicLightEmission() {
            return hasBlockEntity();
        }

        public FluidState getFluidState() {
            return owner.getFluidState(asState());
        }

        public boolean hasBlockEntity() {
            return owner instanceof EntityBlock;
        }

        public Collection<Property<?>> getProperties() {
            return values.keySet();
        }

        public boolean hasProperty(Property<?> property) {
            return values.containsKey(property);
        }

        public <T extends Comparable<T>> T getValue(Property<T> property) {
            Comparable<?> value = values.get(property);
            if (value == null) {
                throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
            }
            @SuppressWarnings("unchecked")
            T typed = (T) value;
            return typed;
        }

        public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> property) {
            return hasProperty(property) ? Optional.of(getValue(property)) : Optional.empty();
        }

        public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
            Comparable<?> current = values.get(property);
            if (current == null) {
                throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
            }
            if (current.equals(value)) {
                return asState();
            }
            Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
            changed.put(property, value);
            BlockState state = owner.getStateDefinition().getState(changed);
            if (state == null) {
                throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner
                        + ", it is not an allowed value");
            }
            return state;
        }

        @Override
        public String toString() {
            if (values.isEmpty()) {
                return owner.toString();
            }
            return owner + values.entrySet().stream()
                    .map(entry -> entry.getKey().getName() + "=" + entry.getValue())
                    .collect(Collectors.joining(",", "[", "]"));
        }
    }
}
