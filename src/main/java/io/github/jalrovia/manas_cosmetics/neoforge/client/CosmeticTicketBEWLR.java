/*
 * Gives the ticket item a NeoForge built-in item renderer whose only job is to pass each draw call
 * to the shared CosmeticTicketItemRenderer.
 */
package io.github.jalrovia.manas_cosmetics.neoforge.client;

import io.github.jalrovia.manas_cosmetics.client.renderer.CosmeticTicketItemRenderer;

import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_756;
import net.minecraft.class_811;

/** The ticket item's built-in renderer on NeoForge; it draws through the same code as Fabric's. */
public final class CosmeticTicketBEWLR extends class_756 {

	public CosmeticTicketBEWLR() {
		// Both constructor arguments come from the running client instance, so this can only be
		// built on the client once that instance exists.
		super(class_310.method_1551().method_31975(), class_310.method_1551().method_31974());
	}

	@Override
	public void method_3166(class_1799 stack, class_811 displayContext, class_4587 poseStack, class_4597 buffers,
			int packedLight, int packedOverlay) {
		// All drawing is handed over; the parent class's own drawing never runs.
		CosmeticTicketItemRenderer.render(stack, displayContext, poseStack, buffers, packedLight, packedOverlay);
	}
}
