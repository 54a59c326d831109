// Stand-in for Architectury's DeferredRegister: entries named now, created and put in the game's
// registry when register() runs (at once for entries added after that).
package dev.architectury.registry.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7923;

public final class DeferredRegister<T> {
    private final String modId;
    private final class_5321<class_2378<T>> key;
    private final List<Runnable> pending = new ArrayList<>();
    private boolean registered;

    private DeferredRegister(String modId, class_5321<class_2378<T>> key) {
        this.modId = modId;
        this.key = key;
    }

    public static <T> DeferredRegister<T> create(String modId, class_5321<class_2378<T>> key) {
        return new DeferredRegister<>(modId, key);
    }

    public <R extends T> RegistrySupplier<R> register(String name, Supplier<? extends R> supplier) {
        RegistrySupplier<R> entry = new RegistrySupplier<>(class_2960.method_60655(modId, name));
        Runnable create = () -> entry.value = class_2378.method_10230(class_7923.byKey(key), entry.getId(), supplier.get());
        if (registered) create.run();
        else pending.add(create);
        return entry;
    }

    public void register() {
        if (registered) throw new IllegalStateException("Already registered " + modId + " entries for " + key.method_29177());
        registered = true;
        pending.forEach(Runnable::run);
        pending.clear();
    }
}
