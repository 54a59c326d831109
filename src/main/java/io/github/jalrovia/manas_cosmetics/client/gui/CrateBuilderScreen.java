/*
 * Lets the user pick which cosmetics belong to a crate's pool, held as an insertion-ordered set of
 * cosmetic ids seeded from the constructor. method_25426 computes the panel geometry and adds one
 * tab button for each slot that has available cosmetics. Clicks in the centre list toggle ids in
 * and out of the pool, while clicks in the right list remove them. Rendering and hit-testing both
 * find a row as scroll offset plus row number over the same lists, so they stay aligned. Nothing
 * is sent from here; the Configure button hands the pool and name to CrateConfigScreen.
 */
package io.github.jalrovia.manas_cosmetics.client.gui;

import io.github.jalrovia.manas_cosmetics.api.CosmeticDefinition;
import io.github.jalrovia.manas_cosmetics.api.CosmeticSlot;
import io.github.jalrovia.manas_cosmetics.client.ClientCosmeticState;
import io.github.jalrovia.manas_cosmetics.network.CrateBuilderPayloads;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Screen for assembling a crate's reward pool. Slot category tabs on the left,
 * cosmetics in the selected slot in the centre, the crate's current contents on
 * the right. Click toggles membership; configuring is the {@link CrateConfigScreen}.
 */
public class CrateBuilderScreen extends class_437 {

    private static final int WIDTH  = 380;
    private static final int HEIGHT = 214;
    private static final int HEADER_H = 14;
    private static final int BOTTOM_H = 30;

    private static final int TABS_W  = 74;
    private static final int RIGHT_W = 116;
    private static final int ROW_H   = 12;

    private static final int COL_OVERLAY    = 0xA0000000;
    private static final int COL_PANEL      = 0xFF1E2E40;
    private static final int COL_INNER      = 0xFF111E2C;
    private static final int COL_HEADER     = 0xFF182437;
    private static final int COL_BORDER_DK  = 0xFF080F18;
    private static final int COL_BORDER_LT  = 0xFF4D9FE0;
    private static final int COL_DIVIDER    = 0xFF2A4A6A;
    private static final int COL_TEXT       = 0xFFE8F2FF;
    private static final int COL_TEXT_DIM   = 0xFFBBDEF7;
    private static final int COL_TITLE      = 0xFFAAE4FF;
    private static final int COL_ADDED      = 0xFF88FF88;
    private static final int COL_ROW_HOVER  = 0x40FFFFFF;

    private final String crateId;
    private String name;
    /**
     * LinkedHashSet drops duplicate ids and keeps the order in which they were added, which is
     * also the order of the right-hand list.
     */
    private final LinkedHashSet<String> selected = new LinkedHashSet<>();
    private CosmeticSlot activeSlot;
    /**
     * Both scroll values are row offsets into their lists, kept between 0 and the list size minus
     * visibleRows.
     */
    private int centreScroll = 0;
    private int rightScroll = 0;

    private int guiLeft;
    private int guiTop;
    private int contentY;
    private int contentH;
    private int listTop;
    private int visibleRows;
    private int centreX;
    private int centreW;
    private int rightX;

    /** Opened from the server's open-builder payload with the crate's current pool. */
    public CrateBuilderScreen(CrateBuilderPayloads.OpenCrateBuilderS2CPayload p) {
        this(p.crateId(), p.name(), p.pool());
    }

    public CrateBuilderScreen(String crateId, String name, List<String> pool) {
        super(class_2561.method_43470("Crate Builder"));
        this.crateId = crateId;
        this.name = name;
        // Duplicate ids in the incoming pool collapse here.
        this.selected.addAll(pool);
    }

    @Override
    protected void method_25426() {
        // Geometry is recomputed on every call, so it follows field_22789 and field_22790 whenever
        // they change.
        guiLeft = (this.field_22789 - WIDTH) / 2;
        guiTop  = (this.field_22790 - HEIGHT) / 2;

        contentY = guiTop + HEADER_H;
        contentH = HEIGHT - HEADER_H - BOTTOM_H;
        listTop = contentY + ROW_H;
        // With HEIGHT 214, contentH is 214 − 14 − 30 = 170. The first row holds the column
        // headings, which leaves (170 − 12) / 12 = 13 list rows.
        visibleRows = (contentH - ROW_H) / ROW_H;
        centreX = guiLeft + TABS_W + 2;
        rightX  = guiLeft + WIDTH - RIGHT_W - 1;
        // rightX sits 263 px from guiLeft and centreX 76 px, so centreW is 263 − 76 − 2 = 185.
        centreW = rightX - centreX - 2;

        // Only set when null, so a repeated method_25426 call on the same screen keeps the chosen
        // tab.
        if (activeSlot == null) activeSlot = firstPopulatedSlot();

        int ty = contentY + 1;
        for (CosmeticSlot slot : CosmeticSlot.values()) {
            // Slots with no available cosmetics get no tab, and each tab sits 13 px below the
            // previous one.
            if (cosmeticsForSlot(slot).isEmpty()) continue;
            method_37063(class_4185.method_46430(class_2561.method_43470(slotLabel(slot)), b -> {
                activeSlot = slot;
                // Switching tabs resets the centre scroll because the new list may be shorter.
                centreScroll = 0;
            }).method_46434(guiLeft + 2, ty, TABS_W - 4, ROW_H).method_46431());
            ty += ROW_H + 1;
        }

        int by = guiTop + HEIGHT - BOTTOM_H + 6;
        method_37063(class_4185.method_46430(class_2561.method_43470("Configure →"), b -> openConfig())
                .method_46434(guiLeft + WIDTH - 220, by, 120, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Close"), b -> method_25419())
                .method_46434(guiLeft + WIDTH - 96, by, 90, 20).method_46431());
    }

    private void openConfig() {
        // Keep the in-memory pool and name so "back" restores what was built.
        class_310.method_1551().method_1507(new CrateConfigScreen(crateId, new ArrayList<>(selected), name));
    }

    /**
     * Filters the client's available cosmetics to one slot and sorts them by display name,
     * ignoring case. The list is rebuilt on every call, including once per frame from rendering.
     */
    static List<CosmeticDefinition> cosmeticsForSlot(CosmeticSlot slot) {
        List<CosmeticDefinition> out = new ArrayList<>();
        for (CosmeticDefinition def : ClientCosmeticState.get().getAvailableCosmetics()) {
            if (def.slot() == slot) out.add(def);
        }
        out.sort(Comparator.comparing(CosmeticDefinition::displayName, String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    static CosmeticSlot firstPopulatedSlot() {
        for (CosmeticSlot slot : CosmeticSlot.values()) {
            if (!cosmeticsForSlot(slot).isEmpty()) return slot;
        }
        // Falls back to AURA when no slot has any cosmetics, so activeSlot is never null after
        // method_25426.
        return CosmeticSlot.AURA;
    }

    /**
     * Linear lookup by id; an id that is not among the client's available cosmetics is shown as
     * the raw id.
     */
    private static String displayName(String id) {
        return ClientCosmeticState.get().getAvailableCosmetics().stream()
                .filter(d -> d.id().equals(id)).findFirst()
                .map(CosmeticDefinition::displayName).orElse(id);
    }

    static String slotLabel(CosmeticSlot slot) {
        // Splits on underscores and capitalises each part, so an id like ab_cd becomes "Ab Cd";
        // empty parts from repeated underscores are skipped.
        String[] parts = slot.getId().split("_");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1));
        }
        return sb.toString();
    }

    @Override
    public boolean method_25401(double mx, double my, double sx, double sy) {
        // Outside the list rows the event goes to the base class.
        if (my < listTop || my > listTop + visibleRows * ROW_H) return super.method_25401(mx, my, sx, sy);
        if (mx >= centreX && mx < rightX) {
            int max = Math.max(0, cosmeticsForSlot(activeSlot).size() - visibleRows);
            // Subtracting sy means a positive sy scrolls toward the top. With 20 cosmetics and 13
            // rows, the offset is capped at 7.
            centreScroll = clamp((int) (centreScroll - sy), 0, max);
            return true;
        }
        if (mx >= rightX) {
            int max = Math.max(0, selected.size() - visibleRows);
            rightScroll = clamp((int) (rightScroll - sy), 0, max);
            return true;
        }
        return super.method_25401(mx, my, sx, sy);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        if (button == 0 && my >= listTop && my < listTop + visibleRows * ROW_H) {
            // Row index from the pointer: a click 30 px below listTop is row 2, and with
            // centreScroll at 5 that picks list entry 7.
            int row = (int) ((my - listTop) / ROW_H);
            if (mx >= centreX && mx < rightX) {
                List<CosmeticDefinition> list = cosmeticsForSlot(activeSlot);
                int idx = centreScroll + row;
                if (idx >= 0 && idx < list.size()) {
                    String id = list.get(idx).id();
                    // remove returns false when the id was absent, so the same click adds it
                    // instead; a newly added id goes to the end of the right list.
                    if (!selected.remove(id)) selected.add(id);
                    // A shorter pool keeps its last page full, as the wheel's cap does.
                    rightScroll = clamp(rightScroll, 0, Math.max(0, selected.size() - visibleRows));
                    return true;
                }
            } else if (mx >= rightX) {
                // Copied in the set's iteration order, the same order the render pass uses, so row
                // idx maps to the entry drawn there.
                List<String> list = new ArrayList<>(selected);
                int idx = rightScroll + row;
                if (idx >= 0 && idx < list.size()) {
                    selected.remove(list.get(idx));
                    rightScroll = clamp(rightScroll, 0, Math.max(0, selected.size() - visibleRows));
                    return true;
                }
            }
        }
        return super.method_25402(mx, my, button);
    }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
        // No-op: the base render calls this before the widgets, over the panel; the backdrop is
        // drawn first in method_25394 instead.
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // The backdrop and panel are drawn here first, since method_25420 does nothing.
        g.method_25294(0, 0, this.field_22789, this.field_22790, COL_OVERLAY);
        drawPanel(g, guiLeft, guiTop, WIDTH, HEIGHT);
        g.method_25294(guiLeft + 1, guiTop + 1, guiLeft + WIDTH - 1, guiTop + HEADER_H, COL_HEADER);
        g.method_51433(this.field_22793,
                "Crate Builder: " + crateId + "  (" + selected.size() + " in pool)",
                guiLeft + 5, guiTop + 3, COL_TITLE, true);

        g.method_25294(centreX, contentY, rightX - 2, contentY + contentH, COL_INNER);
        g.method_25294(rightX, contentY, guiLeft + WIDTH - 1, contentY + contentH, COL_INNER);
        g.method_25294(rightX - 2, contentY, rightX - 1, contentY + contentH, COL_DIVIDER);

        g.method_51433(this.field_22793, slotLabel(activeSlot), centreX + 3, contentY + 2, COL_TEXT_DIM, true);
        g.method_51433(this.field_22793, "In crate", rightX + 3, contentY + 2, COL_TEXT_DIM, true);

        List<CosmeticDefinition> list = cosmeticsForSlot(activeSlot);
        for (int i = 0; i < visibleRows; i++) {
            int idx = centreScroll + i;
            // Stops early when the list is shorter than visibleRows.
            if (idx >= list.size()) break;
            CosmeticDefinition def = list.get(idx);
            int ry = listTop + i * ROW_H;
            boolean in = selected.contains(def.id());
            if (mouseX >= centreX && mouseX < rightX && mouseY >= ry && mouseY < ry + ROW_H) {
                g.method_25294(centreX, ry, rightX - 2, ry + ROW_H, COL_ROW_HOVER);
            }
            g.method_51433(this.field_22793, in ? "[-]" : "[+]", centreX + 3, ry + 2,
                    in ? COL_ADDED : COL_TEXT_DIM, false);
            // The name is trimmed to centreW less 30 px to leave room for the [+] or [-] marker at
            // the start of the row.
            g.method_51433(this.field_22793, trim(def.displayName(), centreW - 30), centreX + 24, ry + 2,
                    in ? COL_ADDED : COL_TEXT, false);
        }

        List<String> sel = new ArrayList<>(selected);
        for (int i = 0; i < visibleRows; i++) {
            int idx = rightScroll + i;
            if (idx >= sel.size()) break;
            int ry = listTop + i * ROW_H;
            if (mouseX >= rightX && mouseY >= ry && mouseY < ry + ROW_H) {
                g.method_25294(rightX, ry, guiLeft + WIDTH - 1, ry + ROW_H, COL_ROW_HOVER);
            }
            g.method_51433(this.field_22793, "x", rightX + 3, ry + 2, 0xFFFF6666, false);
            // The right pane resolves each pooled id through the linear displayName lookup on
            // every frame.
            g.method_51433(this.field_22793, trim(displayName(sel.get(idx)), RIGHT_W - 18), rightX + 12, ry + 2,
                    COL_TEXT, false);
        }

        // Called last so the tab and bottom buttons draw over the panel.
        super.method_25394(g, mouseX, mouseY, delta);
    }

    private String trim(String s, int maxW) {
        if (this.field_22793.method_1727(s) <= maxW) return s;
        // Cuts the string to maxW minus the width of "..", then appends "..", so the result stays
        // within maxW.
        return this.field_22793.method_27523(s, maxW - this.field_22793.method_1727("..")) + "..";
    }

    private static void drawPanel(class_332 g, int x, int y, int w, int h) {
        g.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, COL_BORDER_DK);
        g.method_25294(x,     y,     x + w,     y + h,     COL_BORDER_LT);
        g.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, COL_PANEL);
    }

    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    @Override
    public boolean method_25421() { return false; }
}
