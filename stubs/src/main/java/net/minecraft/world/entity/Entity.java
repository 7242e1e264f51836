// Stand-in for Minecraft's Entity: only the members this project calls.
package net.minecraft.world.entity;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private final Level level;
    private final int id = ENTITY_COUNTER.incrementAndGet();
    private Vec3 position = Vec3.ZERO;
    /**
     * The size is fixed here, whereas in the game width and height come from the entity type's
     * dimensions.
     */
    private float width = 0.6f;
    private float height = 1.8f;
    private int remainingFireTicks;
    private boolean removed;

    public Entity() {
        this(null, null);
    }

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position);
    }

    public AABB getBoundingBox() {
        double half = width / 2.0;
        return new AABB(position.x - half, position.y, position.z - half, position.x + half, position.y + height, position.z + half);
    }

    /**
     * This gives mid-height here, whereas the game returns the entity's eye position.
     */
    public Vec3 getLightProbePosition(float partialTicks) {
        return position.add(0.0, height / 2.0, 0.0);
    }

    public void setRemainingFireTicks(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    public boolean isAlive() {
        return !removed;
    }

    public void discard() {
        this.removed = true;
    }
}
