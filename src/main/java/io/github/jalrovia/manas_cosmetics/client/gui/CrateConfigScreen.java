/*
 * Second step of crate building: it edits the crate's display name and shows a price hint for a
 * fixed pool. The pool arrives from CrateBuilderScreen and is only carried along. Save sends the
 * crate id, trimmed name and pool in a SaveCrateC2SPayload, then closes the screen. Back opens a
 * new CrateBuilderScreen with the name as currently typed, so edits survive the round trip.
 */
package io.github.jalrovia.manas_cosmetics.client.gui;

import dev.architectury.networking.NetworkManager;

import io.github.jalrovia.manas_cosmetics.network.CrateBuilderPayloads;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Second step of the crate builder: the crate's display name and the key price
 * suggestion. Opened from {@link CrateBuilderScreen}; "back" returns there with
 * the selected pool intact.
 */
public class CrateConfigScreen extends class_437 {

    private static final int WIDTH  = 300;
    private static final int HEIGHT = 150;
    private static final int HEADER_H = 14;

    private static final int COL_OVERLAY    = 0xA0000000;
    private static final int COL_PANEL      = 0xFF1E2E40;
    private static final int COL_HEADER     = 0xFF182437;
    private static final int COL_BORDER_DK  = 0xFF080F18;
    private static final int COL_BORDER_LT  = 0xFF4D9FE0;
    private static final int COL_TITLE      = 0xFFAAE4FF;
    private static final int COL_TEXT_DIM   = 0xFFBBDEF7;
    private static final int COL_ACCENT     = 0xFF88FF88;

    private final String crateId;
    private final List<String> pool;
    private String name;

    private class_342 nameBox;

    private int guiLeft;
    private int guiTop;

    public CrateConfigScreen(String crateId, List<String> pool, String name) {
        super(class_2561.method_43470("Crate Settings"));
        this.crateId = crateId;
        // This screen keeps its own copy of the pool and never changes it.
        this.pool = new ArrayList<>(pool);
        this.name = name;
    }

    @Override
    protected void method_25426() {
        guiLeft = (this.field_22789 - WIDTH) / 2;
        guiTop  = (this.field_22790 - HEIGHT) / 2;

        // The text box sits 14 px below the header, under the "Display name" label drawn 3 px
        // below it.
        nameBox = new class_342(this.field_22793, guiLeft + 12, guiTop + HEADER_H + 14, WIDTH - 24, 16,
                class_2561.method_43470("Display name"));
        nameBox.method_1880(128);
        // A null name starts the box empty.
        nameBox.method_1852(name == null ? "" : name);
        method_37063(nameBox);

        int by = guiTop + HEIGHT - 26;
        method_37063(class_4185.method_46430(class_2561.method_43470("← Back"), b -> back())
                .method_46434(guiLeft + 12, by, 80, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Save"), b -> save())
                .method_46434(guiLeft + WIDTH - 132, by, 120, 20).method_46431());
    }

    /** Suggested key price, shown only as a hint. */
    private String priceHint() {
        // 0.30 per pool entry with a floor of 4.99: 10 entries give 3.00, so the hint shows 4.99,
        // while 20 entries give 6.00. Locale.ROOT keeps the decimal point regardless of the user's
        // locale.
        double raw = pool.size() * 0.30D;
        double price = Math.max(4.99D, raw);
        return String.format(Locale.ROOT, "Pool: %d  ·  suggested key price €%.2f",
                pool.size(), price);
    }

    private void save() {
        NetworkManager.sendToServer(new CrateBuilderPayloads.SaveCrateC2SPayload(
                crateId, nameBox.method_1882().trim(), pool));
        // The screen closes right after sending, without waiting for any reply.
        method_25419();
    }

    private void back() {
        // Passing the typed name means the builder, and a later Configure from it, reopen with
        // that name; the pool order is kept by the builder's LinkedHashSet.
        class_310.method_1551().method_1507(new CrateBuilderScreen(crateId, nameBox.method_1882().trim(), pool));
    }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
        // No-op: the base render calls this before the widgets, over the panel; the backdrop is
        // drawn first in method_25394 instead.
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // Draw order is overlay, dark border, light border, panel, header, then text; the widgets
        // come last through super.
        g.method_25294(0, 0, this.field_22789, this.field_22790, COL_OVERLAY);
        g.method_25294(guiLeft - 1, guiTop - 1, guiLeft + WIDTH + 1, guiTop + HEIGHT + 1, COL_BORDER_DK);
        g.method_25294(guiLeft,     guiTop,     guiLeft + WIDTH,     guiTop + HEIGHT,     COL_BORDER_LT);
        g.method_25294(guiLeft + 1, guiTop + 1, guiLeft + WIDTH - 1, guiTop + HEIGHT - 1, COL_PANEL);
        g.method_25294(guiLeft + 1, guiTop + 1, guiLeft + WIDTH - 1, guiTop + HEADER_H, COL_HEADER);

        g.method_51433(this.field_22793, "Crate Settings: " + crateId, guiLeft + 5, guiTop + 3, COL_TITLE, true);

        g.method_51433(this.field_22793, "Display name", guiLeft + 12, guiTop + HEADER_H + 3, COL_TEXT_DIM, false);

        // The hint is recomputed every frame, though it only depends on the pool size, which never
        // changes here.
        g.method_51433(this.field_22793, priceHint(), guiLeft + 12, guiTop + HEADER_H + 40, COL_ACCENT, false);
        g.method_51433(this.field_22793, "Equal odds, never a duplicate. Reserved cosmetics never drop.",
                guiLeft + 12, guiTop + HEADER_H + 54, COL_TEXT_DIM, false);

        super.method_25394(g, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25421() { return false; }
}
