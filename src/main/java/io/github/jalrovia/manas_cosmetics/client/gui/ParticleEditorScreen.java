/*
 * Lets a player pick a particle id, emit triggers and four numeric settings for one cosmetic, then
 * sends the result to the server. The constructor seeds the editable fields from the cached
 * definition, or from a disabled spec when there is none. Init lays out widgets whose callbacks
 * change those fields, and render paints the list text, values and status over the buttons on each
 * frame. The search box, the wheel and the page buttons share `shown` and `scroll` with the row
 * buttons and the list painter. `numericLabels` is filled during init and read by render, and
 * `save` builds the spec, serializes it and returns to `parent`.
 */
package io.github.jalrovia.manas_cosmetics.client.gui;

import com.google.gson.GsonBuilder;

import dev.architectury.networking.NetworkManager;

import io.github.jalrovia.manas_cosmetics.api.CosmeticDefinition;
import io.github.jalrovia.manas_cosmetics.api.WeaponParticleSpec;
import io.github.jalrovia.manas_cosmetics.client.renderer.ClientCosmeticModelCache;
import io.github.jalrovia.manas_cosmetics.core.WeaponParticleEmitter;
import io.github.jalrovia.manas_cosmetics.network.EditTransformPayloads;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Edits the {@link WeaponParticleSpec} of a cosmetic.
 *
 * <p>The particle is picked from a searchable list over
 * {@link WeaponParticleEmitter#spawnableIds()}; choosing none turns the effect
 * off. Emit triggers are toggle buttons and count, spread, speed and interval
 * are {@code - value +} steppers. Saving sends the spec as JSON to the server.
 */
public class ParticleEditorScreen extends class_437 {

    /**
     * Panel size in pixels; init centres it, so on a 480 by 320 screen `left` is (480 - 340) / 2 =
     * 70 and `top` is (320 - 208) / 2 = 56.
     */
    private static final int WIDTH = 340;
    private static final int HEIGHT = 208;
    private static final int HEADER_H = 14;
    private static final int BOTTOM_H = 30;
    /**
     * Shifting 0xA0 into the alpha byte gives a half-transparent black overlay; the other colours
     * OR in 0xFF000000 so they draw fully opaque.
     */
    private static final int COL_OVERLAY = 0xA0 << 24;
    private static final int COL_PANEL = 0xFF000000 | 0x1E2E40;
    private static final int COL_INNER = 0xFF000000 | 0x111E2C;
    private static final int COL_HEADER = 0xFF000000 | 0x182437;
    private static final int COL_BORDER_DK = 0xFF000000 | 0x080F18;
    private static final int COL_BORDER_LT = 0xFF000000 | 0x4D9FE0;
    private static final int COL_DIVIDER = 0xFF000000 | 0x2A4A6A;
    private static final int COL_ACCENT = 0xFF000000 | 0x55AAFF;
    private static final int COL_TEXT_DIM = 0xFF000000 | 0xBBDEF7;
    private static final int COL_TITLE = 0xFF000000 | 0xAAE4FF;
    private static final int COL_SELECTED = 0xFF000000 | 0x2A4A6A;

    /**
     * The list is ROWS * ROW_H = 96 pixels tall, and ROWS is also the page size used by the arrow
     * buttons.
     */
    private static final int ROWS = 8;
    private static final int ROW_H = 12;
    private static final int RIGHT_X = 182;
    private static final int RIGHT_W = 140;

    private final String cosmeticId;
    private final class_437 parent;

    /** All spawnable particle ids; {@link #shown} is the search-filtered view. */
    private final List<String> allIds;
    /**
     * Either `allIds` itself or a new filtered list, swapped whole by `onSearch` and never changed
     * in place; `scroll` indexes into it.
     */
    private List<String> shown;
    /**
     * A null or empty value means no particle, which the status line shows as "none (off)" and
     * `save` sends as "".
     */
    private String selected;
    private final Set<WeaponParticleSpec.Trigger> triggers = EnumSet.noneOf(WeaponParticleSpec.Trigger.class);
    /**
     * These four values are clamped only by the stepper methods; values taken from the spec in the
     * constructor are kept as they are.
     */
    private int count;
    private float spread;
    private float speed;
    private int interval;
    /** First visible row of {@code shown}. */
    private int scroll;

    private class_342 search;

    private int left;
    private int top;

    public ParticleEditorScreen(String cosmeticId, class_437 parent) {
        super(class_2561.method_43470("Particles"));
        this.cosmeticId = cosmeticId;
        this.parent = parent;
        this.allIds = WeaponParticleEmitter.spawnableIds();
        this.shown = allIds;
        // When there is no cached definition, or it has no particle spec, the fields start from
        // the disabled spec instead.
        CosmeticDefinition def = ClientCosmeticModelCache.get().getDefinition(cosmeticId).orElse(null);
        WeaponParticleSpec spec = def != null && def.particleSpec() != null
                ? def.particleSpec()
                : WeaponParticleSpec.disabled();
        this.selected = spec.particle();
        this.triggers.addAll(spec.triggers());
        this.count = spec.count();
        this.spread = spec.spread();
        this.speed = spec.speed();
        this.interval = spec.intervalTicks();
    }

    @Override
    protected void method_25426() {
        // init can run again (rebuild, resize); the stepper rows are re-added below.
        numericLabels.clear();

        // Integer division, so an odd leftover width puts the extra pixel on the right.
        this.left = (this.field_22789 - WIDTH) / 2;
        this.top = (this.field_22790 - HEIGHT) / 2;

        int listX = this.left + 10;
        int listW = 160;
        int listY = this.top + HEADER_H + 22;

        // Search box above the particle rows. A rebuild carries the query over, so the box still
        // shows the filter that shown was built with.
        String query = this.search == null ? "" : this.search.method_1882();
        // A new box is built on every init, so the old query has to be read first or a rebuild
        // would lose it.
        this.search = new class_342(this.field_22793, listX + 1, this.top + HEADER_H + 5,
                listW - 2, 14, class_2561.method_43470("Search"));
        this.search.method_47404(class_2561.method_43470("search particles"));
        this.search.method_1852(query);
        // The responder is attached only after the query is restored, so restoring the text does
        // not go through `onSearch` here and the current `scroll` is kept.
        this.search.method_1863(this::onSearch);
        method_37063(search);

        // Particle rows (click to select).
        for (int i = 0; i < ROWS; i++) {
            // The row buttons have empty labels; the index is worked out at click time from the
            // current `scroll`, so scrolling needs no rebuild, and clicks below the end of the
            // list do nothing.
            int row = i;
            method_37063(class_4185.method_46430(class_2561.method_43473(), b -> {
                        int idx = scroll + row;
                        if (idx < shown.size()) {
                            selected = shown.get(idx);
                        }
                    })
                    .method_46434(listX, listY + i * ROW_H, listW, ROW_H)
                    .method_46431());
        }
        // The arrows sit 3 pixels under the list (listY + 99) and move a whole page through
        // `scrollBy`, which clamps the result.
        int pageY = listY + ROWS * ROW_H + 3;
        method_37063(class_4185.method_46430(class_2561.method_43470("▲"), b -> scrollBy(-ROWS))
                .method_46434(listX, pageY, 20, 14).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("▼"), b -> scrollBy(ROWS))
                .method_46434(listX + listW - 20, pageY, 20, 14).method_46431());

        int rx = this.left + RIGHT_X;
        int ry = this.top + HEADER_H + 26;

        // Trigger toggles.
        for (WeaponParticleSpec.Trigger t : WeaponParticleSpec.Trigger.values()) {
            method_37063(class_4185.method_46430(triggerLabel(t), b -> {
                        // `remove` returns false when the trigger was absent, so this one branch
                        // flips membership, and the button relabels itself in place.
                        if (!this.triggers.remove(t)) {
                            this.triggers.add(t);
                        }
                        b.method_25355(triggerLabel(t));
                    })
                    .method_46434(rx, ry, RIGHT_W, 16)
                    .method_46431());
            ry += 19;
        }
        ry += 6;

        // Numeric steppers: - value + (value painted between the buttons).
        ry = numericRow(rx, ry, "Count", () -> adjustCount(-1), () -> adjustCount(1));
        ry = numericRow(rx, ry, "Spread", () -> adjustSpread(-0.05F), () -> adjustSpread(0.05F));
        ry = numericRow(rx, ry, "Speed", () -> adjustSpeed(-0.01F), () -> adjustSpeed(0.01F));
        ry = numericRow(rx, ry, "Interval", () -> adjustInterval(-1), () -> adjustInterval(1));

        // Bottom buttons.
        int by = this.top + HEIGHT - BOTTOM_H + 6;
        method_37063(class_4185.method_46430(class_2561.method_43470("Save & Reload"), b -> save())
                .method_46434(this.left + 14, by, 100, 18).method_46431());
        // Clear keeps the numeric values and only empties the particle and triggers; the rebuild
        // is needed because the trigger labels were fixed when their buttons were made.
        method_37063(class_4185.method_46430(class_2561.method_43470("Clear"), b -> {
                    this.selected = "";
                    this.triggers.clear();
                    rebuildTriggerLabels();
                })
                .method_46434(this.left + 122, by, 70, 18).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Close"), b -> method_25419())
                .method_46434(this.left + 200, by, 70, 18).method_46431());
    }

    /** Lays out a {@code - value +} stepper row and records where the value paints. */
    private int numericRow(int x, int y, String label, Runnable dec, Runnable inc) {
        // The buttons cover x+66..x+82 and x+124..x+140, so render centres the value at x+103, the
        // middle of the gap.
        method_37063(class_4185.method_46430(class_2561.method_43470("-"), b -> dec.run())
                .method_46434(x + 66, y, 16, 14).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("+"), b -> inc.run())
                .method_46434(x + 124, y, 16, 14).method_46431());
        // Render uses the label text as the key in `valueFor`, so it must match one of that
        // switch's cases exactly.
        numericLabels.add(new NumericLabel(label, x, y));
        return y + 17;
    }

    private record NumericLabel(String label, int x, int y) {
    }

    /**
     * Cleared at the start of each init so that a rebuild does not paint every stepper twice.
     */
    private final List<NumericLabel> numericLabels = new ArrayList<>();

    private class_2561 triggerLabel(WeaponParticleSpec.Trigger t) {
        // Upper-cases only the first character of the id, so an id "abc" shows as "[x] Abc" while
        // selected.
        String name = t.getId().substring(0, 1).toUpperCase(Locale.ROOT) + t.getId().substring(1);
        return class_2561.method_43470((this.triggers.contains(t) ? "[x] " : "[ ] ") + name);
    }

    private void rebuildTriggerLabels() {
        // Rebuilds all widgets so the trigger buttons pick up their new labels.
        method_41843();
    }

    private void onSearch(String query) {
        // Only the query is trimmed and lower-cased; ids are matched as stored, so "  Flame "
        // searches for "flame".
        String needle = query.trim().toLowerCase(Locale.ROOT);
        if (needle.isEmpty()) {
            this.shown = allIds;
        } else {
            List<String> out = new ArrayList<>();
            for (String id : allIds) {
                if (id.contains(needle)) {
                    out.add(id);
                }
            }
            this.shown = out;
        }
        // Reset so a shorter result list never starts past its end.
        this.scroll = 0;
    }

    private void scrollBy(int delta) {
        // With 20 ids, max is 12; from scroll 8 a page down asks for 16 and is clamped to 12,
        // showing the last 8.
        int max = Math.max(0, shown.size() - ROWS);
        this.scroll = Math.max(0, Math.min(max, this.scroll + delta));
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // Each wheel event moves one row; only a positive amount scrolls up, any other value
        // scrolls down, and the event is always reported as handled.
        scrollBy(vertical > 0 ? -1 : 1);
        return true;
    }

    private void adjustCount(int delta) {
        // Count stays within 1..64, and Interval likewise stays within 1..40.
        this.count = Math.max(1, Math.min(64, this.count + delta));
    }

    private void adjustSpread(float delta) {
        // Rounding to hundredths removes float drift: 0.1 + 0.05 gives about 0.15000001, which
        // rounds to 15 and becomes 0.15 before the 0..4 clamp.
        this.spread = Math.max(0F, Math.min(4F, Math.round((this.spread + delta) * 100F) / 100F));
    }

    private void adjustSpeed(float delta) {
        this.speed = Math.max(0F, Math.min(2F, Math.round((this.speed + delta) * 100F) / 100F));
    }

    private void adjustInterval(int delta) {
        this.interval = Math.max(1, Math.min(40, this.interval + delta));
    }

    private void save() {
        // `EnumSet.copyOf` makes a separate set, so later toggles on this screen do not reach the
        // sent spec.
        WeaponParticleSpec spec = new WeaponParticleSpec(
                this.selected == null ? "" : this.selected,
                EnumSet.copyOf(this.triggers.isEmpty() ? EnumSet.noneOf(WeaponParticleSpec.Trigger.class) : this.triggers),
                this.count,
                this.spread,
                this.speed,
                this.interval);
        // The JSON is built from `spec.toJson()` and sent with the cosmetic id; the screen closes
        // straight away without waiting for a reply.
        String json = new GsonBuilder().create().toJson(spec.toJson());
        NetworkManager.sendToServer(new EditTransformPayloads.SaveParticlesC2SPayload(this.cosmeticId, json));
        method_25419();
    }

    @Override
    public void method_25419() {
        // Returns to the screen that opened this editor.
        this.field_22787.method_1507(this.parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25420(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // No-op: the backdrop is drawn in method_25394 instead.
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Backdrop.
        guiGraphics.method_25294(0, 0, field_22789, field_22790, COL_OVERLAY);
        guiGraphics.method_25294(left - 1, top - 1, left + WIDTH + 1, top + HEIGHT + 1, COL_BORDER_DK);
        guiGraphics.method_25294(left, top, left + WIDTH, top + HEIGHT, COL_BORDER_LT);
        guiGraphics.method_25294(left + 1, top + 1, left + WIDTH - 1, top + HEIGHT - 1, COL_PANEL);
        guiGraphics.method_25294(left + 1, top + 1, left + WIDTH - 1, top + HEADER_H, COL_HEADER);
        guiGraphics.method_51433(this.field_22793, "Particles: " + cosmeticId,
                left + 6, top + 4, COL_TITLE, false);
        guiGraphics.method_25294(left + 1, top + HEIGHT - BOTTOM_H,
                left + WIDTH - 1, top + HEIGHT - BOTTOM_H + 1, COL_DIVIDER);
        int listX = this.left + 10;
        int listW = 160;
        int listY = this.top + HEADER_H + 22;
        // A dark well 1 pixel larger than the row area, drawn before the widgets so the row
        // buttons sit on it.
        guiGraphics.method_25294(listX - 1, listY - 1, listX + listW + 1, listY + ROWS * ROW_H + 1, COL_INNER);

        // Widgets draw here, and the row text and values are painted after them so they appear
        // over the label-less buttons.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);

        // Particle rows: selection highlight and id text drawn over the row buttons.
        for (int i = 0; i < ROWS; i++) {
            int idx = scroll + i;
            // Stops on the last page when fewer than ROWS ids remain.
            if (idx >= shown.size()) {
                break;
            }
            String id = shown.get(idx);
            int y = listY + i * ROW_H;
            boolean isSel = id.equals(this.selected);
            if (isSel) {
                guiGraphics.method_25294(listX, y, listX + listW, y + ROW_H, COL_SELECTED);
            }
            guiGraphics.method_51433(this.field_22793, trim(id, listW - 6), listX + 3, y + 2,
                    isSel ? COL_ACCENT : COL_TEXT_DIM, false);
        }
        int pageY = listY + ROWS * ROW_H + 3;
        // With 20 matches and scroll 12 the label reads "13-20 of 20"; the upper bound is capped
        // at the list size.
        String page = shown.isEmpty() ? "no matches"
                : (scroll + 1) + "-" + Math.min(shown.size(), scroll + ROWS) + " of " + shown.size();
        guiGraphics.method_25300(this.field_22793, page, listX + listW / 2, pageY + 3, COL_TEXT_DIM);

        int rx = this.left + RIGHT_X;
        guiGraphics.method_51433(this.field_22793, "Emit on", rx, this.top + HEADER_H + 16, COL_TITLE, false);

        // Numeric values, centred between each stepper pair.
        for (NumericLabel nl : numericLabels) {
            guiGraphics.method_51433(this.field_22793, nl.label(), nl.x(), nl.y() + 3,
                    COL_TEXT_DIM, false);
            guiGraphics.method_25300(this.field_22793, valueFor(nl.label()),
                    nl.x() + 103, nl.y() + 3, COL_ACCENT);
        }

        // Status: current selection.
        String prefix = "Selected: ";
        String sel = (this.selected == null || this.selected.isEmpty()) ? "none (off)" : this.selected;
        // The selection text gets whatever width of the right column the prefix leaves over.
        int selMax = RIGHT_W - this.field_22793.method_1727(prefix);
        guiGraphics.method_51433(this.field_22793, prefix + trim(sel, selMax),
                rx, this.top + HEADER_H + 5, COL_ACCENT, false);
    }

    private String valueFor(String label) {
        // Keyed by the stepper labels from init; any other label paints nothing.
        return switch (label) {
            case "Count" -> String.valueOf(count);
            case "Spread" -> String.format(Locale.ROOT, "%.2f", spread);
            case "Speed" -> String.format(Locale.ROOT, "%.2f", speed);
            case "Interval" -> String.valueOf(interval);
            default -> "";
        };
    }

    /** Trims from the front behind a leading ellipsis so the tail of a registry id stays visible. */
    private String trim(String text, int maxWidth) {
        if (this.field_22793.method_1727(text) <= maxWidth) {
            return text;
        }
        String out = text;
        // Drops leading characters until the ellipsis plus the rest fits, but stops at 4
        // characters, so a very narrow width can still overflow.
        while (out.length() > 4 && this.field_22793.method_1727("…" + out) > maxWidth) {
            out = out.substring(1);
        }
        return "…" + out;
    }
}
