// Stand-in for Blaze3D's RenderSystem: the shader fog start, kept as a value.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static float shaderFogStart;

    private RenderSystem() {}

    public static float getShaderFogStart() { return shaderFogStart; }

    public static void setShaderFogStart(float start) { shaderFogStart = start; }
}
