// Stand-in for Minecraft's EntityModel (intermediary class_583): poses itself for an entity.
package net.minecraft;

public abstract class class_583<T extends class_1297> {
    /** setAngles: limb swing and amount, age, head yaw and pitch in degrees. */
    public abstract void method_2819(T entity, float limbAngle, float limbDistance, float age, float headYaw, float headPitch);
}
