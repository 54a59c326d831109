package io.github.jalrovia.manas_cosmetics.client.gui;

import io.github.jalrovia.manas_cosmetics.api.CosmeticDefinition;
import io.github.jalrovia.manas_cosmetics.api.CosmeticSlot;
import io.github.jalrovia.manas_cosmetics.client.ClientCosmeticState;
import io.github.jalrovia.manas_cosmetics.network.KitBuilderPayloads;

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
 * The admin kit builder, drawn with flat fills over a translucent dark backdrop and
 * fixed-size scrolling lists.
 *
 * <p>Left: slot tabs. Centre: cosmetics for the active slot (click to toggle). Right: what's
 * in the kit (click to remove). Configuration (name, cooldown, claim ranks) is a separate
 * step on {@link KitConfigScreen}.
 */
public class KitBuilderScreen extends class_437 {
    // Window + layout metrics.
    private static final int WIDTH = 380;
    private static final int HEIGHT = 214;
    private static final int HEADER_H = 14;
    /** Reserved strip at the bottom for the action buttons. */
    private static final int BOTTOM_H = 30;
    private static final int TABS_W = 74;
    private static final int RIGHT_W = 116;

    /** One list row's height. */
    private static final int ROW_H = 12;

    // Theme colours (ARGB).
    private static final int COL_OVERLAY = 0xA0000000;
    private static final int COL_PANEL = 0xFF1E2E40;
    private static final int COL_INNER = 0xFF111E2C;
    private static final int COL_HEADER = 0xFF182437;
    private static final int COL_BORDER_DK = 0xFF080F18;
    private static final int COL_BORDER_LT = 0xFF4D9FE0;
    private static final int COL_DIVIDER = 0xFF2A4A6A;
    private static final int COL_TEXT = 0xFFE8F2FF;
    private static final int COL_TEXT_DIM = 0xFFBBDEF7;
    private static final int COL_TITLE = 0xFFAAE4FF;
    private static final int COL_ADDED = 0xFF88FF88;
    private static final int COL_ROW_HOVER = 0x40FFFFFF;

        private final String kitId;
        private String name;
        private final List<String> groups;
        private final List<String> availableGroups;     // full rank roster, passed through to config
        private int cooldownSeconds;
        private final LinkedHashSet<String> selected = new LinkedHashSet<>();

        private CosmeticSlot activeSlot;
        private int centreScroll = 0;
        private int rightScroll = 0;

        // Resolved per-init geometry, shared with render + scroll/click handling.
        private int guiLeft;
        private int guiTop;
        private int contentY;
        private int contentH;
        private int listTop;
        private int visibleRows;
        private int centreX;
        private int centreW;
        private int rightX;

        public KitBuilderScreen(final KitBuilderPayloads.OpenKitBuilderS2CPayload payload) {
            this(payload.kitId(), payload.name(), payload.cosmetics(), payload.groups(), payload.availableGroups(),
                    payload.cooldownSeconds());
        }

        public KitBuilderScreen(final String kitId, final String name, final List<String> cosmetics,
                                final List<String> groups, final List<String> availableGroups, final int cooldownSeconds) {
            super(class_2561.method_43470("Kit Builder"));
            this.kitId = kitId;
            this.name = name;
            this.groups = new ArrayList<>(groups);
            this.availableGroups = new ArrayList<>(availableGroups);
            this.cooldownSeconds = cooldownSeconds;
            this.selected.addAll(cosmetics);
        }

        @Override
        protected void method_25426() {
            this.guiLeft = (this.field_22789 - WIDTH) / 2;
            this.guiTop = (this.field_22790 - HEIGHT) / 2;
            this.contentY = this.guiTop + HEADER_H;
            this.contentH = HEIGHT - HEADER_H - BOTTOM_H;      // sits strictly above the button strip
            this.listTop = this.contentY + ROW_H;                // under a one-row column header
            // 13 rows: (214 - 14 - 30 - 12) / 12 = 158 / 12, rounded down. Click, scroll and draw
            // all bound their rows by this value.
            this.visibleRows = (this.contentH - ROW_H) / ROW_H;

            // At WIDTH 380 the centre list starts 76px in, the right column 263px in, and the
            // centre is 185px wide. The 2px gaps hold the divider.
            this.centreX = this.guiLeft + TABS_W + 2;
            this.rightX = this.guiLeft + WIDTH - RIGHT_W - 1;
            this.centreW = this.rightX - this.centreX - 2;

            // Set only when unset, so the chosen tab and its scroll offset survive a re-layout.
            if (this.activeSlot == null) this.activeSlot = firstPopulatedSlot();

            // Vertical slot tabs on the left, one per slot that has cosmetics.
            int ty = this.contentY + 1;
            // Tabs are built only here, one per slot with cosmetics, stacked 13px apart.
            for (CosmeticSlot slot : CosmeticSlot.values()) {
                if (cosmeticsForSlot(slot).isEmpty()) continue;
                this.method_37063(class_4185.method_46430(class_2561.method_43470(slotLabel(slot)), b -> {
                    this.activeSlot = slot;
                    // A different slot has a different list length, so the old offset could point
                    // past its end.
                    this.centreScroll = 0;
                }).method_46434(this.guiLeft + 2, ty, TABS_W - 4, ROW_H).method_46431());
                ty += ROW_H + 1;
            }

            // Bottom action buttons, in the strip beneath the content area.
            final int by = this.guiTop + HEIGHT - BOTTOM_H + 6;
            // Buttons sit 6px into the 30px strip (y = guiTop + 190). From guiLeft, Configure
            // spans x 160–280 and Close spans 284–374.
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Configure →"), b -> this.openConfig())
                    .method_46434(this.guiLeft + WIDTH - 220, by, 120, 20).method_46431());
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Close"), b -> this.method_25419())
                    .method_46434(this.guiLeft + WIDTH - 96, by, 90, 20).method_46431());
        }

        private void openConfig() {
            // The config page gets its own copy of the selection. Name, groups and cooldown pass
            // through unchanged because this page does not edit them.
            class_310.method_1551().method_1507(new KitConfigScreen(this.kitId, new ArrayList<>(this.selected), this.name,
                    this.groups, this.availableGroups, this.cooldownSeconds));
        }

        /* ----------------------------------------------------- data + logic -- */

        private static List<CosmeticDefinition> cosmeticsForSlot(CosmeticSlot slot) {
            // Rebuilt and re-sorted on every call. Draw and click both index into this
            // case-insensitive display-name order, so on-screen row N is element scroll + N here.
            List<CosmeticDefinition> out = new ArrayList<>();
            for (CosmeticDefinition def : ClientCosmeticState.get().getAvailableCosmetics()) {
                if (def.slot() == slot)
                    out.add(def);
            }
            out.sort(Comparator.comparing(CosmeticDefinition::displayName, String.CASE_INSENSITIVE_ORDER));
            return out;
        }

        /** First slot (in canonical order) that actually has cosmetics, so the panel isn't empty by default. */
        private static CosmeticSlot firstPopulatedSlot() {
            for (CosmeticSlot slot : CosmeticSlot.values()) {
                if (!cosmeticsForSlot(slot).isEmpty()) return slot;
            }
            // Returned when no cosmetic is available at all, so activeSlot is never null after
            // layout.
            return CosmeticSlot.AURA;
        }

        private static String displayName(String id) {
            // Falls back to the raw id for a selected cosmetic that is not in the available list.
            return ClientCosmeticState.get().getAvailableCosmetics().stream()
                    .filter(d -> d.id().equals(id))
                    .findFirst()
                    .map(CosmeticDefinition::displayName)
                    .orElse(id);
        }

        private static String slotLabel(CosmeticSlot slot) {
            // An id such as "left_hand" becomes "Left Hand". Empty parts from doubled or edge
            // underscores are skipped.
            String[] parts = slot.getId().split("_");
            StringBuilder sb = new StringBuilder();
            for (String part : parts) {
                if (part.isEmpty()) continue;
                if (sb.length() > 0) sb.append(' ');
                sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
            return sb.toString();
        }

        /** Scroll whichever column list the cursor is over. */
        @Override
        public boolean method_25401(double mx, double my, double sx, double sy) {
            // Wheel up (positive sy) lowers the offset, and a delta of 1.0 moves one row. The cap
            // keeps the last page full: with 20 items and 13 rows the offset stops at 7.
            if (my >= this.listTop && my <= this.listTop + this.visibleRows * ROW_H) {
                if (mx >= this.centreX && mx < this.rightX) {
                    int max = Math.max(0, cosmeticsForSlot(this.activeSlot).size() - this.visibleRows);
                    this.centreScroll = clamp((int) (this.centreScroll - sy), 0, max);
                    return true;
                } else if (mx >= this.rightX) {
                    // Same cap for the kit column, measured against the selection size.
                    int max = Math.max(0, this.selected.size() - this.visibleRows);
                    this.rightScroll = clamp((int) (this.rightScroll - sy), 0, max);
                    return true;
                }
            }
            return super.method_25401(mx, my, sx, sy);
        }

        /** Click a centre row to toggle its cosmetic, or a right row to remove it from the kit. */
        @Override
        public boolean method_25402(double mx, double my, int button) {
            // Only the left button acts. row is the on-screen row; adding the scroll offset turns
            // it into a list index.
            if (button == 0 && my >= this.listTop && my < this.listTop + this.visibleRows * ROW_H) {
                int row = (int) ((my - this.listTop) / ROW_H);
                if (mx >= this.centreX && mx < this.rightX) {
                    List<CosmeticDefinition> list = cosmeticsForSlot(this.activeSlot);
                    int idx = this.centreScroll + row;
                    // Rows below the end of a short list fall through to the widgets.
                    if (idx >= 0 && idx < list.size()) {
                        String id = list.get(idx).id();
                        // Toggle: click an added cosmetic to remove it, click it again to re-add.
                        if (!this.selected.remove(id)) this.selected.add(id);
                        // A shorter kit column keeps its last page full, as the wheel's cap does.
                        this.rightScroll = clamp(this.rightScroll, 0, Math.max(0, this.selected.size() - this.visibleRows));
                        return true;
                    }
                } else if (mx >= this.rightX) {
                    // Snapshot in insertion order, the same order the right column draws, so the
                    // clicked row maps to the id shown there.
                    List<String> list = new ArrayList<>(this.selected);
                    int idx = this.rightScroll + row;
                    if (idx >= 0 && idx < list.size()) {
                        this.selected.remove(list.get(idx));
                        this.rightScroll = clamp(this.rightScroll, 0, Math.max(0, this.selected.size() - this.visibleRows));
                        return true;
                    }
                }
            }
            return super.method_25402(mx, my, button);
        }

        /* ------------------------------------------------------------- drawing -- */

        // No-op: the base render calls this before the widgets, over the panel; the translucent
        // backdrop over the whole screen is drawn first in method_25394 instead.
        @Override
        public void method_25420(final class_332 graphics, final int mouseX, final int mouseY, final float partialTick) {
        }

        @Override
        public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
            g.method_25294(0, 0, this.field_22789, this.field_22790, COL_OVERLAY);
            this.drawFrame(g);
            this.drawHeader(g);
            this.drawContent(g, mouseX, mouseY);
            // Widgets are drawn last so the tab and action buttons paint over the panels.
            super.method_25394(g, mouseX, mouseY, partialTick);
        }

        /** Centred window with a light/dark bevel - a clean flat panel in place of a vanilla frame. */
        private void drawFrame(class_332 graphics) {
            // Three nested fills, each 1px inside the last, leave a dark outer ring and a light
            // inner ring around the panel.
            graphics.method_25294(this.guiLeft - 1, this.guiTop - 1, this.guiLeft + WIDTH + 1, this.guiTop + HEIGHT + 1, COL_BORDER_DK);
            graphics.method_25294(this.guiLeft, this.guiTop, this.guiLeft + WIDTH, this.guiTop + HEIGHT, COL_BORDER_LT);
            graphics.method_25294(this.guiLeft + 1, this.guiTop + 1, this.guiLeft + WIDTH - 1, this.guiTop + HEIGHT - 1, COL_PANEL);
        }

        private void drawHeader(class_332 graphics) {
            graphics.method_25294(this.guiLeft + 1, this.guiTop + 1, this.guiLeft + WIDTH - 1, this.guiTop + HEADER_H, COL_HEADER);
            // (14 - 8) / 2 = 3 centres 8px-high text in the header.
            graphics.method_51433(this.field_22793, "Kit Builder: " + this.kitId + "  (" + this.selected.size() + " selected)",
                    this.guiLeft + 5, this.guiTop + (HEADER_H - 8) / 2, COL_TITLE, true);
        }

        private void drawContent(class_332 graphics, int mouseX, int mouseY) {
            // Panels + dividers (the area above the button strip).
            graphics.method_25294(this.centreX, this.contentY, this.rightX - 2, this.contentY + this.contentH, COL_INNER);
            graphics.method_25294(this.rightX, this.contentY, this.guiLeft + WIDTH - 1, this.contentY + this.contentH, COL_INNER);
            // The divider is the 1px column at rightX - 2, between the two inner panels.
            graphics.method_25294(this.rightX - 2, this.contentY, this.rightX - 1, this.contentY + this.contentH, COL_DIVIDER);

            // Column titles in their own one-row band, with the list rows beneath them.
            graphics.method_51433(this.field_22793, slotLabel(this.activeSlot), this.centreX + 3, this.contentY + (ROW_H - 8) / 2, COL_TEXT_DIM, true);
            graphics.method_51433(this.field_22793, "In kit", this.rightX + 3, this.contentY + (ROW_H - 8) / 2, COL_TEXT_DIM, true);

            // Centre: cosmetics available for the active slot - green [-] means added-and-click-to-remove,
            // dim [+] means click to add.
            List<CosmeticDefinition> list = cosmeticsForSlot(this.activeSlot);
            for (int i = 0; i < this.visibleRows; i++) {
                int idx = this.centreScroll + i;
                if (idx >= list.size()) break;
                CosmeticDefinition def = list.get(idx);
                int ry = this.listTop + i * ROW_H;
                boolean in = this.selected.contains(def.id());
                // Hover uses the same row bounds as the click handler, so the highlighted row is
                // the one a click hits.
                if (mouseX >= this.centreX && mouseX < this.rightX && mouseY >= ry && mouseY < ry + ROW_H) {
                    graphics.method_25294(this.centreX, ry, this.rightX - 2, ry + ROW_H, COL_ROW_HOVER);
                }
                graphics.method_51433(this.field_22793, in ? "[-]" : "[+]", this.centreX + 3, ry + 2, in ? COL_ADDED : COL_TEXT_DIM, false);
                // Names start 24px in, after the marker, and are trimmed to centreW - 30 (155px at
                // this width).
                graphics.method_51433(this.field_22793, trim(def.displayName(), this.centreW - 30), this.centreX + 24, ry + 2, in ? COL_ADDED : COL_TEXT, false);
            }

            // Right: what's currently in the kit (click to remove).
            List<String> sel = new ArrayList<>(this.selected);
            for (int i = 0; i < this.visibleRows; i++) {
                int idx = this.rightScroll + i;
                if (idx >= sel.size()) break;
                int ry = this.listTop + i * ROW_H;
                if (mouseX >= this.rightX && mouseY >= ry && mouseY < ry + ROW_H) {
                    graphics.method_25294(this.rightX, ry, this.guiLeft + WIDTH - 1, ry + ROW_H, COL_ROW_HOVER);
                }
                graphics.method_51433(this.field_22793, "x", this.rightX + 3, ry + 2, 0xFFFF6666, false);
                // RIGHT_W - 18 = 98px for names after the 12px "x" column.
                graphics.method_51433(this.field_22793, trim(displayName(sel.get(idx)), RIGHT_W - 18), this.rightX + 12, ry + 2, COL_TEXT, false);
            }
        }

        /** Truncate {@code s} with ".." so it fits within {@code maxW} pixels. */
        private String trim(String s, int maxW) {
            if (this.field_22793.method_1727(s) <= maxW) return s;
            // Cuts to maxW minus the width of "..", so the result plus the suffix still fits.
            return this.field_22793.method_27523(s, maxW - this.field_22793.method_1727("..")) + "..";
        }

        @Override
        public boolean method_25421() {
            return false;
        }

        private static int clamp(int v, int lo, int hi) {
            // The lower bound is checked first. Callers pass hi >= lo because every max is floored
            // at 0.
            return v < lo ? lo : Math.min(v, hi);
        }
    }
