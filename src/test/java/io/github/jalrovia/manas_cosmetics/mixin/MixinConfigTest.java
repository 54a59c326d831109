/*
 * Reads the mixin config the way a mod loader does and checks each listed mixin against its target
 * class. Every @Inject reference must name a method the target declares, by name and descriptor.
 * Each handler's parameters must be the target's followed by one callback argument, and each
 * @Shadow field must match a target field's type. It also checks that the Fabric and NeoForge
 * metadata both point at that config. Finally, once a host has started, items and the pet entity
 * must take their display names from the language file.
 */
package io.github.jalrovia.manas_cosmetics.mixin;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import host.Host;
import io.github.jalrovia.manas_cosmetics.entity.EntityRegistry;
import io.github.jalrovia.manas_cosmetics.item.ItemRegistry;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import net.minecraft.class_1799;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.Inject;

/** The mixin config as the loader reads it against the stand-in targets, and the lang file's names. */
class MixinConfigTest {
    static JsonObject json(String resource) throws Exception {
        try (InputStreamReader r = new InputStreamReader(MixinConfigTest.class.getResourceAsStream(resource), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    /** @Mixin stays in the class file only, so it is read there, as the loader does. */
    static Class<?> target(Class<?> mixin) throws Exception {
        ClassNode node = new ClassNode();
        try (InputStream in = mixin.getResourceAsStream(mixin.getSimpleName() + ".class")) {
            // SKIP_CODE reads only declarations and annotations, which is enough to reach the
            // @Mixin values.
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        // descriptorString gives the annotation type's descriptor, the same form ASM stores in
        // desc.
        AnnotationNode a = node.invisibleAnnotations.stream().filter(n -> n.desc.equals(Mixin.class.descriptorString())).findFirst().orElseThrow();
        // ASM keeps annotation values as a flat list of names and values, so the entry after
        // "value" is the list of target types; only the first target is loaded, by its dotted
        // class name.
        return Class.forName(((Type) ((List<?>) a.values.get(a.values.indexOf("value") + 1)).get(0)).getClassName());
    }

    static String descriptor(Method m) {
        StringBuilder d = new StringBuilder(m.getName()).append('(');
        for (Class<?> p : m.getParameterTypes()) d.append(p.descriptorString());
        return d.append(')').append(m.getReturnType().descriptorString()).toString();
    }

    @Test
    void everyListedMixinInjectsIntoAMethodItsTargetDeclares() throws Exception {
        // fabric.mod.json must list the config first, and the NeoForge mods.toml must name the
        // same file.
        assertEquals("manas_cosmetics.mixins.json", json("/fabric.mod.json").getAsJsonArray("mixins").get(0).getAsString());
        try (InputStream toml = getClass().getResourceAsStream("/META-INF/neoforge.mods.toml")) {
            assertTrue(new String(toml.readAllBytes(), StandardCharsets.UTF_8).contains("config = \"manas_cosmetics.mixins.json\""));
        }
        JsonObject config = json("/manas_cosmetics.mixins.json");
        int listed = 0;
        // Both the common and the client arrays are checked; each listed name is relative to the
        // config's package.
        for (String side : List.of("mixins", "client")) {
            for (JsonElement name : config.getAsJsonArray(side)) {
                Class<?> mixin = Class.forName(config.get("package").getAsString() + "." + name.getAsString());
                Class<?> target = target(mixin);
                for (Method handler : mixin.getDeclaredMethods()) {
                    Inject inject = handler.getAnnotation(Inject.class);
                    if (inject == null) continue;
                    for (String ref : inject.method()) {
                        Optional<Method> m = Arrays.stream(target.getDeclaredMethods())
                                .filter(t -> !t.isBridge() && descriptor(t).equals(ref)).findFirst();
                        assertTrue(m.isPresent(), name + ": " + target.getSimpleName() + " has no " + ref);
                        // The handler takes the target's arguments, then its callback info.
                        assertArrayEquals(m.get().getParameterTypes(),
                                Arrays.copyOf(handler.getParameterTypes(), handler.getParameterCount() - 1), name + "." + handler.getName());
                    }
                }
                for (Field f : mixin.getDeclaredFields())
                    if (f.isAnnotationPresent(Shadow.class)) assertEquals(f.getType(), target.getDeclaredField(f.getName()).getType());
                listed++;
            }
        }
        // Pins the total number of mixins across both arrays, so adding or removing one means
        // changing this count.
        assertEquals(5, listed);
    }

    @Test
    void itemsAndPetAreNamedByTheLangFile(@TempDir Path run) throws Exception {
        // The registries and the language file are read only after the host has started.
        Host host = Host.start(run, "Steve", false);
        // Stacks without a bound id fall back to the item's own name.
        assertEquals("Cosmetic Ticket", ItemRegistry.COSMETIC_TICKET.get().method_7864(new class_1799(ItemRegistry.COSMETIC_TICKET.get(), 1)).getString());
        assertEquals("Crate Key", ItemRegistry.CRATE_KEY.get().method_7864(new class_1799(ItemRegistry.CRATE_KEY.get(), 1)).getString());
        assertEquals("Cosmetic Pet", EntityRegistry.PET_COSMETIC.get().method_5897().getString());
        host.stop();
    }
}
