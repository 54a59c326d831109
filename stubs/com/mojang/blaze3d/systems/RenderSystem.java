// Stand-in for Blaze3D's RenderSystem: the model-view stack and the matrix last applied from it,
// and the shader fog start, kept as a value.
package com.mojang.blaze3d.systems;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class RenderSystem {
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static float shaderFogStart;

    private RenderSystem() {}

    public static Matrix4f getModelViewMatrix() { return MODEL_VIEW; }
    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW_STACK; }
    public static void applyModelViewMatrix() { MODEL_VIEW.set(MODEL_VIEW_STACK); }
    public static float getShaderFogStart() { return shaderFogStart; }
    /**
     * No render-thread check is made here, unlike Blaze3D, which asserts it is on the render
     * thread.
     */
    public static void setShaderFogStart(float start) { shaderFogStart = start; }
}
