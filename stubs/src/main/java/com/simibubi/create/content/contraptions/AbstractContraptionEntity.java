// Stand-in for Create's AbstractContraptionEntity: carries a contraption and maps its local positions into the world.
package com.simibubi.create.content.contraptions;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public class AbstractContraptionEntity extends Entity {
    private final Quaterniond rotation = new Quaterniond();
    protected Contraption contraption;

    public AbstractContraptionEntity() {
    }

    public AbstractContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public Contraption getContraption() {
        return contraption;
    }

    public void setContraption(Contraption contraption) {
        this.contraption = contraption;
    }

    public Quaterniond rotation() {
        return rotation;
    }

    /**
     * partialTicks is ignored here, while Create applies the entity's rotation interpolated by it.
     */
    public Vec3 toGlobalVector(Vec3 localVec, float partialTicks) {
        Vector3d v = rotation.transform(new Vector3d(localVec.x - 0.5, localVec.y - 0.5, localVec.z - 0.5));
        Vec3 anchor = position();
        return new Vec3(v.x + 0.5 + anchor.x, v.y + 0.5 + anchor.y, v.z + 0.5 + anchor.z);
    }
}
