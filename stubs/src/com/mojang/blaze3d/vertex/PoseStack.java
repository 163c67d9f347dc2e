// Stand-in for Minecraft 1.21.1 (host program, not rebuilt): a 2D affine pose stack that GuiGraphics honours.
package com.mojang.blaze3d.vertex;

import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<AffineTransform> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new AffineTransform());
    }

    public void pushPose() {
        stack.push(new AffineTransform(stack.peek()));
    }

    public void popPose() {
        stack.pop();
    }

    public void translate(float x, float y, float z) {
        stack.peek().translate(x, y); // z (depth) has no meaning in the 2D stand-in
    }

    public void scale(float x, float y, float z) {
        stack.peek().scale(x, y);
    }

    /** Stand-in only: the current transform in GUI pixels, read by GuiGraphics. */
    public AffineTransform standinTransform() {
        return stack.peek();
    }
}
