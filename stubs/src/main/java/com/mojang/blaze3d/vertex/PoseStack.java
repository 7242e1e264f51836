// Stand-in for Minecraft's PoseStack: a stack of JOML pose matrices.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;

public class PoseStack {
    private final Deque<Matrix4f> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.add(new Matrix4f());
    }

    public void pushPose() {
        poses.addLast(new Matrix4f(poses.getLast()));
    }

    public void popPose() {
        poses.removeLast();
    }

    public void translate(float x, float y, float z) {
        poses.getLast().translate(x, y, z);
    }

    /** One entry of the stack, as vertex consumers are handed it; nothing here reads its matrices. */
    public static final class Pose {
    }
}
