package io.github.jalrovia.manas_cosmetics.client.renderer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_4668;

/**
 * Render types for ground decals; extends class_1921 to reach its protected factory and state shards.
 */
public final class GroundDecalRenderTypes extends class_1921 {

   /**
    * Private so instances come only from the static factory; the subclass exists for access to the
    * parent's protected members.
    */
   private GroundDecalRenderTypes(final String name, final class_293 format, final class_293.class_5596 mode,
                                  final int bufferSize, final boolean affectsCrumbling, final boolean sortOnUpload,
                                  final Runnable setup, final Runnable clear) {
      super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
   }

   // Per-texture cache: distinct class_2960 => distinct class_1921 instance so each layer
   // binds its own texture state.
   private static final Map<class_2960, class_1921> CACHE = new HashMap<>();

   /** Translucent ground circle decal render type for the given texture, created once per texture. */
   public static class_1921 groundDecalTranslucent(final class_2960 texture) {
      // Entries are never evicted, so each texture passed in keeps its render type for the life of
      // the class. The two true flags map to affectsCrumbling and sortOnUpload in the constructor
      // above.
      return CACHE.computeIfAbsent(texture, tex -> method_24049(
            "manas_cosmetics_ground_decal_translucent",
            class_290.field_1580,
            class_293.class_5596.field_27382,
            1536,
            true,
            true,
            class_1921.class_4688.method_23598()
                  .method_34578(field_29407)
                  .method_34577(new class_4668.class_4683(tex, false, false))
                  .method_23615(field_21370)
                  .method_23608(field_21383)
                  .method_23611(field_21385)
                  .method_23616(field_21350)
                  .method_23617(true)));
   }
}
