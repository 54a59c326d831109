// Stand-in for NeoForge FML's FMLEnvironment: the physical side, set by the host before the mod is built.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /**
     * Mutable here, with a server default; NeoForge's is final and set by the loader.
     */
    public static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {}
}
