// Stand-in for NeoForge FML's @EventBusSubscriber: the loader registers the class's static
// @SubscribeEvent methods on the physical sides it names. As in NeoForge from 21.1.181 on, mod-bus
// events reach them without a bus being named; the host registers them on the mod bus.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import net.neoforged.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    String modid();

    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};
}
