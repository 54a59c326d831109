package io.github.jalrovia.manas_cosmetics.client.gui;

import dev.architectury.networking.NetworkManager;

import io.github.jalrovia.manas_cosmetics.api.CosmeticDefinition;
import io.github.jalrovia.manas_cosmetics.api.CosmeticSlot;
import io.github.jalrovia.manas_cosmetics.api.OrbitMotion;
import io.github.jalrovia.manas_cosmetics.client.ClientStoreInfo;
import io.github.jalrovia.manas_cosmetics.client.FirstPersonPreviewContext;
import io.github.jalrovia.manas_cosmetics.client.PersonalTransforms;
import io.github.jalrovia.manas_cosmetics.client.renderer.ClientCosmeticModelCache;
import io.github.jalrovia.manas_cosmetics.client.renderer.CosmeticLayer;
import io.github.jalrovia.manas_cosmetics.network.EditTransformPayloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1309;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * In-game cosmetic editor: a live 3D preview (left), a transform table (right), and save / reset / close.
 * Values show as plain decimals.
 */
public class CosmeticEditorScreen extends class_437 {

    private static final int WIDTH = 380;
    private static final int HEIGHT = 220;
    private static final int HEADER_H = 14;
    private static final int BOTTOM_H = 36;
    /**
     * 220 − 14 − 36 = 170 px between the title strip and the bottom button row.
     */
    private static final int CONTENT_H = HEIGHT - HEADER_H - BOTTOM_H;
    private static final int PREVIEW_W = 120;
    /** Live 3D preview scale. */
    private static final int PREVIEW_SCALE = 46;

    private static final int COL_OVERLAY = 0xA0_000000;
    private static final int COL_PANEL = 0xFF_1E2E40;
    private static final int COL_INNER = 0xFF_111E2C;
    private static final int COL_HEADER = 0xFF_182437;
    private static final int COL_BORDER_DK = 0xFF_080F18;
    private static final int COL_BORDER_LT = 0xFF_4D9FE0;
    private static final int COL_DIVIDER = 0xFF_2A4A6A;
    private static final int COL_ACCENT = 0xFF_55AAFF;
    private static final int COL_TEXT_DIM = 0xFF_BBDEF7;
    private static final int COL_TITLE = 0xFF_AAE4FF;

    /** Per-field label colour for the offset / rotation / scale rows. */
    private static final int[] COL_FIELD = {0xFF_88CCFF, 0xFF_FFCC44, 0xFF_88FF88};

    /**
     * Must keep the same length and order as STEP_LABELS; stepButtons is sized from this array.
     */
    private static final float[] STEP_VALUES = {0.1f, 0.5f, 1.0f, 5.0f};
    private static final String[] STEP_LABELS = {"0.1", "0.5", "1.0", "5.0"};
    private static final String[] FIELD_LABELS = {"Offset", "Rotation", "Scale"};
    private static final String[] AXIS_LABELS = {"X", "Y", "Z"};

    private final String cosmeticId;
    private final String cosmeticName;
    /** First-person tuning is offered for held-weapon slots only, and never for a personal edit. */
    private final boolean canEditFirstPerson;
    /** True when editing your own personal copy instead of the world piece. */
    private final boolean personal;

    // ── Transform tabs — 0 = third-person, 1 = first-person ──
    private static final int PAGE_THIRD = 0;
    private static final int PAGE_FIRST = 1;
    private static final int PAGE_COUNT = 2;
    private int page = PAGE_THIRD;

    /** The server's canonical values, indexed {@code [page][slot]} — the personal clamp anchor. */
    private final float[][] serverDefault = new float[PAGE_COUNT][9];
    /** The values the editor opened with (server canonical, or the player's own copy) — the Reset and
     *  close-without-save revert target. */
    private final float[][] original = new float[PAGE_COUNT][9];
    /** The live, editable values, indexed {@code [page][slot]}. */
    private final float[][] current = new float[PAGE_COUNT][9];
    /** The server's first-person override (null = it mirrored world) — restored when an unsaved edit is
     *  undone. */
    private final float[] originalFirstPerson;
    /**
     * Must start at one of STEP_VALUES, or no step button is highlighted.
     */
    private float step = 0.5f;
    private boolean saved = false;

    private float previewYaw = 0f;
    private float previewPitch = 0f;
    private boolean draggingPreview = false;

    // Layout — recomputed on every init.
    private int guiLeft, guiTop;
    private int ctrlX0, ctrlPad, labelW, axisTotal, minusW, valW, plusW;
    private int contentY; // top of the split panes (below the title header)
    private int rowY0, rowH, fieldGap; // the 3 field rows (label + -/+ buttons per axis)
    private int stepRowY;

    private final class_4185[] stepButtons = new class_4185[STEP_VALUES.length];

    /** True when this cosmetic is an {@link CosmeticSlot#ORBIT orbit ball}; the editor then offers a motion
     *  picker — see {@link #orbitOptions}. */
    private final boolean orbitRow;
    /** Ordered motion/clip options the picker cycles through: {@code auto}, the curated motions, then the
     *  model's own animation clips. */
    private final List<String> orbitOptions = new ArrayList<>();
    private final String orbitOriginal;
    private String orbitCurrent;
    private class_4185 orbitPrev, orbitNext;

    /** Pet flight modes the picker cycles through: {@code false} (walker), {@code true} (always hovers),
     *  {@code auto} (walks + flies). */
    private static final List<String> PET_FLOAT_MODES = List.of("false", "true", "auto");
    /** True when this cosmetic is a {@link CosmeticSlot#PET}. */
    private final boolean petRow;
    private final String petFloatsOriginal;
    private String petFloatsCurrent;
    private class_4185 petPrev, petNext;

    /** True when the editor has a store-url input row — every resolved, non-personal cosmetic. */
    private final boolean storeRow;
    private final String storeUrlOriginal;
    private class_342 storeUrlBox;
    private String storeUrlDraft;

    /** One "Third person" / "First person" tab per slot of {@link #PAGE_COUNT}. */
    private final class_4185[] pageButtons = new class_4185[PAGE_COUNT];

    /** Personal-edit clamp: position (offset + scale) within ±this of the server piece; rotation is never moved. */
    private static final float PERSONAL_MAX_DELTA = 1.0f;

    public CosmeticEditorScreen(String cosmeticId) {
        this(cosmeticId, false);
    }

    /** {@code personal} edits your own personal copy; otherwise it edits the world piece. */
    public CosmeticEditorScreen(String cosmeticId, boolean personal) {
        super(class_2561.method_43471(
                personal ? "gui.manas_cosmetics.editor.personal" : "gui.manas_cosmetics.editor"));
        this.cosmeticId = cosmeticId;
        this.personal = personal;

        CosmeticDefinition def = ClientCosmeticModelCache.get().getDefinition(cosmeticId).orElse(null);
        if (def != null) {
            cosmeticName = def.displayName();
            serverDefault[PAGE_THIRD][0] = def.offset()[0];
            serverDefault[PAGE_THIRD][1] = def.offset()[1];
            serverDefault[PAGE_THIRD][2] = def.offset()[2];
            serverDefault[PAGE_THIRD][3] = def.rotation()[0];
            serverDefault[PAGE_THIRD][4] = def.rotation()[1];
            serverDefault[PAGE_THIRD][5] = def.rotation()[2];
            serverDefault[PAGE_THIRD][6] = def.scale()[0];
            serverDefault[PAGE_THIRD][7] = def.scale()[1];
            serverDefault[PAGE_THIRD][8] = def.scale()[2];
            // FP defaults to the effective first-person transform; an absent override mirrors world,
            // so the editor starts from world values, not zeros.
            System.arraycopy(def.effectiveFirstPerson(), 0, serverDefault[PAGE_FIRST], 0, 9);
            // Cloned so the restore target can't follow later writes to the definition's array.
            // Null means the piece mirrors world, and that null is what gets restored.
            originalFirstPerson = def.firstPerson() == null ? null : def.firstPerson().clone();
        } else {
            cosmeticName = cosmeticId;
            // No definition: offset and rotation stay 0 and scale 1 on both pages, and every
            // optional row below is off, since each needs a definition.
            serverDefault[PAGE_THIRD][6] = serverDefault[PAGE_THIRD][7] = serverDefault[PAGE_THIRD][8] = 1f;
            serverDefault[PAGE_FIRST][6] = serverDefault[PAGE_FIRST][7] = serverDefault[PAGE_FIRST][8] = 1f;
            originalFirstPerson = null;
        }

        // First-person tuning only for held weapons, and never while editing a personal copy.
        canEditFirstPerson = !personal && def != null && def.slot().isWeaponSlot();

        // Personal edit starts from your saved local transform (or the server piece's, if none yet); the
        // server piece (serverDefault) stays the ±PERSONAL_MAX_DELTA clamp anchor.
        java.util.Optional<float[]> localOpt = personal
                ? PersonalTransforms.getLocal(cosmeticId)
                : java.util.Optional.empty();
        // A local copy must hold at least nine floats or the copy below throws. Copying rather
        // than keeping the reference keeps original from sharing an array with PersonalTransforms
        // or serverDefault.
        float[] start = localOpt.orElse(serverDefault[PAGE_THIRD]);
        System.arraycopy(start, 0, original[PAGE_THIRD], 0, 9);
        // FP starts from the server's effective first-person values; first-person values are only
        // offered for non-personal edits anyway.
        System.arraycopy(serverDefault[PAGE_FIRST], 0, original[PAGE_FIRST], 0, 9);
        // Each page gets its own copy, so nudging current never touches original.
        for (int pg = 0; pg < PAGE_COUNT; pg++) System.arraycopy(original[pg], 0, current[pg], 0, 9);

        // Orbit balls pick a motion — but only when not editing a personal copy (which only carries a
        // transform nudge).
        orbitRow = !personal && def != null && def.slot() == CosmeticSlot.ORBIT;
        orbitOriginal = OrbitMotion.normalise(def != null ? def.orbitMotion() : null);
        orbitCurrent = orbitOriginal;

        // Flight-mode row for pets — normalise the loaded floats to one of the canonical modes; default walker.
        petRow = !personal && def != null && def.slot() == CosmeticSlot.PET;
        String petMode = def != null ? CosmeticDefinition.normaliseFloats(def.floats()) : null;
        // Defaults to walker when there is no definition or the stored value doesn't normalise.
        petFloatsOriginal = petMode != null ? petMode : "false";
        petFloatsCurrent = petFloatsOriginal;
        // Store-url row — every resolved (non-personal) cosmetic.
        storeRow = !personal && def != null;
        java.util.Optional<String> urlOpt = ClientStoreInfo.storeUrl(cosmeticId);
        // An absent link becomes the empty string, which save compares the trimmed field against.
        storeUrlOriginal = urlOpt.orElse("");
        storeUrlDraft = storeUrlOriginal;
        if (orbitRow) {
            // Curated motions, then the model's own clips, then the current value pinned if it isn't
            // among them.
            orbitOptions.add("auto");
            orbitOptions.add("spin");
            orbitOptions.add("still");
            orbitOptions.add("bob");
            orbitOptions.add("sway");
            ClientCosmeticModelCache.get().getModel(cosmeticId).ifPresent(model ->
                    model.animations().keySet().forEach(name ->
                            orbitOptions.add(OrbitMotion.forClip(name))));
            // Pinning the opened-with value keeps it reachable by cycling and lets the first
            // indexOf find it.
            if (!orbitOptions.contains(orbitOriginal)) orbitOptions.add(orbitOriginal);
        }
    }

    @Override
    protected void method_25426() {
        // Preview only the cosmetic being edited.
        CosmeticLayer.setPreviewOnly(cosmeticId);
        if (canEditFirstPerson) {
            // Set on every rebuild and cleared only in method_25432.
            FirstPersonPreviewContext.set(cosmeticId);
        }
        // Personal edit shows the live-applied result (canonical world + your local nudge) on the preview.
        if (personal) applyPreview();
        boolean fpPage = page == PAGE_FIRST;
        // Must match the width picked in method_25394, since layout and drawing each compute it.
        int panelW = fpPage ? 260 : WIDTH;
        if (fpPage) {
            // Stay out of the first-person viewport; sit in the top-right so the weapon behind shows.
            // No backdrop dim here (see method_25394).
            guiLeft = this.field_22789 - panelW - 8;
            guiTop = 8;
        } else {
            guiLeft = (this.field_22789 - panelW) / 2;
            guiTop = (this.field_22790 - HEIGHT) / 2;
        }

        // Controls start right of the preview pane (or at the panel edge on the first-person page).
        ctrlX0 = fpPage ? guiLeft + 1 : guiLeft + PREVIEW_W + 4;
        ctrlPad = 6;

        int ctrlW = guiLeft + panelW - 1 - ctrlX0;
        int innerW = ctrlW - ctrlPad * 2;
        labelW = 52; // "Offset" / "Rotation" / "Scale".
        // Third-person page: controls span 380 − 1 − 124 = 255, inner 243, so each axis gets (243
        // − 52) / 3 = 63 px; on the 260-wide first-person page it is (246 − 52) / 3 = 64.
        axisTotal = (innerW - labelW) / 3; // X/Y/Z
        minusW = 14;
        plusW = 14;
        // The 4 covers the two 2 px gaps beside the value, so the axis fills exactly: 14 + 2 + 31
        // + 2 + 14 = 63.
        valW = axisTotal - minusW - plusW - 4;

        // Rows step down from the header: axis headers, the three field rows, the step row, then the
        // picker and store rows.
        contentY = guiTop + HEADER_H;
        rowH = 16; // -/+ buttons
        fieldGap = 4; // (between field groups)
        rowY0 = contentY + ctrlPad + 12; // below the axis headers

        // Field rows — buttons aligned column-for-column under their axis.
        for (int f = 0; f < 3; f++) {
            // Personal edit locks rotation: only position (offset + scale) is user-movable.
            boolean lock = personal && f == 1;
            for (int a = 0; a < 3; a++) {
                int i = f * 3 + a;
                int rowY = rowY0 + f * (rowH + fieldGap);
                // Slot = field × 3 + axis: 0–2 offset, 3–5 rotation, 6–8 scale. The nudge lock and
                // clamp use the same ranges.
                int axisX = ctrlX0 + ctrlPad + labelW + a * axisTotal;
                int bY = rowY + 1;
                int bH = rowH - 2;
                class_4185 minus = class_4185.method_46430(class_2561.method_43470("-"), btn -> nudge(i, -step))
                        .method_46434(axisX, bY, minusW, bH).method_46431();
                class_4185 plus = class_4185.method_46430(class_2561.method_43470("+"), btn -> nudge(i, step))
                        .method_46434(axisX + minusW + 2 + valW + 2, bY, plusW, bH).method_46431();
                // nudge refuses rotation slots for a personal edit as well, so both guards must
                // change together.
                if (lock) {
                    minus.field_22763 = false;
                    plus.field_22763 = false;
                }
                method_37063(minus);
                method_37063(plus);
            }
        }

        // Step selector.
        stepRowY = rowY0 + 3 * (rowH + fieldGap) + 6;
        int stepBtnW = 28;
        int stepBtnH = 14;
        int stepStartX = ctrlX0 + ctrlPad + labelW;
        for (int i = 0; i < STEP_VALUES.length; i++) {
            float s = STEP_VALUES[i];
            stepButtons[i] = class_4185.method_46430(class_2561.method_43470(STEP_LABELS[i]), btn -> step = s)
                    .method_46434(stepStartX + i * (stepBtnW + 3), stepRowY, stepBtnW, stepBtnH)
                    .method_46431();
            method_37063(stepButtons[i]);
        }

        // "Third person" / "First person" tabs in the title bar (top right).
        if (canEditFirstPerson) {
            int tabW = 62;
            int tabH = 12;
            // Both tabs take 2 × 62 + 3 = 127 px and end 5 px inside the panel's right edge; the
            // title truncation in method_25394 reserves the same 127.
            int tabX = guiLeft + panelW - 1 - (tabW * 2 + 3) - 4;
            String[] tabKeys = {"gui.manas_cosmetics.editor.tab.third", "gui.manas_cosmetics.editor.tab.first"};
            for (int i = 0; i < PAGE_COUNT; i++) {
                final int target = i;
                pageButtons[i] = class_4185.method_46430(class_2561.method_43471(tabKeys[i]), btn -> setPage(target))
                        .method_46434(tabX + i * (tabW + 3), guiTop + 1, tabW, tabH).method_46431();
                pageButtons[i].field_22763 = page != i; // active = the inactive tab you can switch to
                method_37063(pageButtons[i]);
            }
        }

        // First-person tab: one-shot "copy third person into the editor" (seeds the FP fields,
        // unsaved) — next to the step selector.
        if (fpPage) {
            int copyW = 72;
            // On the first-person page this is guiLeft + 181, right where the step buttons end
            // (they start at guiLeft + 59 and span 4 × 28 + 3 × 3 = 121 px).
            int copyX = guiLeft + panelW - 1 - ctrlPad - copyW;
            method_37063(class_4185.method_46430(class_2561.method_43471(
                            "gui.manas_cosmetics.editor.copy_from_third"),
                    btn -> copyFromThirdPerson())
                    .method_46434(copyX, stepRowY, copyW, stepBtnH).method_46431());
        }

        // Orbit balls: a "Motion < value >" picker cycling the curated motions + the model's animations
        // (saved + live-applied).
        if (orbitRow) {
            int oy = stepRowY + 22;
            int ox0 = ctrlX0 + ctrlPad + labelW;
            int ox1 = guiLeft + panelW - 1 - ctrlPad - 14;
            orbitPrev = class_4185.method_46430(class_2561.method_43470("<"), btn -> cycleOrbit(-1))
                    .method_46434(ox0, oy, 14, 14).method_46431();
            orbitNext = class_4185.method_46430(class_2561.method_43470(">"), btn -> cycleOrbit(1))
                    .method_46434(ox1, oy, 14, 14).method_46431();
            method_37063(orbitPrev);
            method_37063(orbitNext);
        }

        // Pets: a "Flight < mode >" picker toggling walker / hover / auto (sent on save).
        if (petRow) {
            int py = stepRowY + 22;
            int px0 = ctrlX0 + ctrlPad + labelW;
            int px1 = guiLeft + panelW - 1 - ctrlPad - 14;
            petPrev = class_4185.method_46430(class_2561.method_43470("<"), btn -> cyclePetFloats(-1))
                    .method_46434(px0, py, 14, 14).method_46431();
            petNext = class_4185.method_46430(class_2561.method_43470(">"), btn -> cyclePetFloats(1))
                    .method_46434(px1, py, 14, 14).method_46431();
            method_37063(petPrev);
            method_37063(petNext);
        }

        // Store-url row: the cosmetic's shop link, sent on save when changed.
        if (storeRow) {
            int sy = stepRowY + 44;
            int sx0 = ctrlX0 + ctrlPad + labelW;
            int sx1 = guiLeft + panelW - 1 - ctrlPad;
            storeUrlBox = new class_342(field_22793, sx0, sy, sx1 - sx0, 14,
                    class_2561.method_43470("Store link"));
            storeUrlBox.method_1880(300);
            storeUrlBox.method_47404(class_2561.method_43470("https://your-store/..."));
            // Seeded from the draft, not the original, so text typed before a rebuild such as a
            // page switch survives it.
            storeUrlBox.method_1852(storeUrlDraft);
            storeUrlBox.method_1863(text -> storeUrlDraft = text);
            method_37063(storeUrlBox);
        }

        // Bottom row — Save / Reset / Close centered under both panes.
        int btnH = 20;
        // guiTop + 14 + 170 + 8 = guiTop + 192; with height 20 the row ends 8 px above the panel
        // bottom.
        int bY = guiTop + HEADER_H + CONTENT_H + 8; // 8px below the content panes
        int gap = 6;
        int btnCount = 3;
        // Third person: (380 − 16 − 12) / 3 = 117, capped at 100, so the row is 312 wide and
        // starts 34 px in. First person: (260 − 16 − 12) / 3 = 77, row 243 wide, 8 px in.
        int btnW = Math.min(100, (panelW - 16 - (btnCount - 1) * gap) / btnCount);
        int totalW = btnCount * btnW + (btnCount - 1) * gap;
        int bX = guiLeft + (panelW - totalW) / 2;
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.manas_cosmetics.editor.save"), btn -> save())
                .method_46434(bX, bY, btnW, btnH).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.manas_cosmetics.editor.reset"), btn -> resetValues())
                .method_46434(bX + btnW + gap, bY, btnW, btnH).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.manas_cosmetics.editor.close"), btn -> method_25419())
                .method_46434(bX + 2 * (btnW + gap), bY, btnW, btnH).method_46431());
        if (canEditFirstPerson) {
            method_37063(class_4185.method_46430(class_2561.method_43470("Particles…"),
                            btn -> field_22787.method_1507(
                                    new ParticleEditorScreen(cosmeticId, this)))
                    .method_46434(bX + 2 * (btnW + gap), bY - btnH - 4, btnW, btnH).method_46431());
        }

    }

    // ── Page (transform tab) ─────────────────────────────────────────────────────

    private void setPage(int target) {
        // Ignored when the tab is already showing or first-person tuning is off, so a personal
        // edit always stays on the third-person page.
        if (target == page || !canEditFirstPerson) return;
        page = target;
        // Widgets and layout are per-page, so rebuild them for the new page.
        this.method_41843();
    }

    /** One-shot: seed the FP editor fields from the live third-person values (unsaved until Save). */
    private void copyFromThirdPerson() {
        // Copies the live third-person values, unsaved nudges included; Reset on this page goes
        // back to the opened-with first-person values, not to this copy.
        System.arraycopy(current[PAGE_THIRD], 0, current[PAGE_FIRST], 0, 9);
        applyPreview();
    }

    // ── Manipulation ─────────────────────────────────────────────────────────────

    private void nudge(int idx, float delta) {
        // Personal edit locks rotation (indices 3–5); only offset (0–2) + scale (6–8) are user-editable.
        if (personal && idx >= 3 && idx <= 5) return;
        float next = snap2dp(current[page][idx] + delta);
        // Personal edit clamps to ±PERSONAL_MAX_DELTA of the server piece (offset + scale only).
        if (personal && (idx <= 2 || idx >= 6)) {
            float min = serverDefault[page][idx] - PERSONAL_MAX_DELTA;
            float max = serverDefault[page][idx] + PERSONAL_MAX_DELTA;
            next = Math.max(min, Math.min(max, next));
        }
        current[page][idx] = next;
        applyPreview();
    }

    /** Round to 2 decimal places — per-click nudges never accumulate float cruft. */
    private static float snap2dp(float v) {
        // Example: 1.234 becomes 123.4, rounds to 123, giving 1.23. Math.round returns an int
        // here, so only values below about 21 million in magnitude round correctly; larger ones
        // saturate.
        return Math.round(v * 100f) / 100f;
    }

    /** Pushes the canonical definition with the values under edit overlaid into the model cache, so the
     *  worn piece and the preview show them live. Called after every nudge. */
    private void applyPreview() {
        // The base read back is whatever the last preview stored. That is harmless because the
        // overlay replaces all nine transform values, plus the orbit and first-person values when
        // those are edited, so repeated nudges never compound. Without a cached definition nothing
        // is shown.
        ClientCosmeticModelCache.get().getDefinition(cosmeticId)
                .ifPresent(def -> ClientCosmeticModelCache.get().updateDefinition(previewDefinition(def)));
    }

    /** The given canonical base with the live editor values overlaid: the third-person transform, the
     *  orbit motion for orbit balls, and the first-person values when they are editable. */
    private CosmeticDefinition previewDefinition(CosmeticDefinition def) {
        CosmeticDefinition out = withTransform(def, current[PAGE_THIRD]);
        if (orbitRow) out = out.withOrbitMotion(orbitCurrent);
        return canEditFirstPerson ? out.withFirstPerson(current[PAGE_FIRST]) : out;
    }

    /** Step the orbit-motion override through {@link #orbitOptions} (wrapping) and live-apply it. */
    private void cycleOrbit(int delta) {
        int n = orbitOptions.size();
        int idx = orbitOptions.indexOf(orbitCurrent);
        // An unknown current value counts as index 0. Adding n before the modulo keeps the left
        // side non-negative, since Java's % keeps the dividend's sign: with five options, index 0
        // and delta −1 give (0 − 1 + 5) % 5 = 4, the last entry. The list is filled whenever this
        // picker exists, so n is never zero here.
        orbitCurrent = orbitOptions.get(((idx < 0 ? 0 : idx) + delta + n) % n);
        applyPreview();
    }

    /** Step the pet flight mode through {@link #PET_FLOAT_MODES} (wrapping); it is sent on save. */
    private void cyclePetFloats(int delta) {
        int n = PET_FLOAT_MODES.size();
        int idx = PET_FLOAT_MODES.indexOf(petFloatsCurrent);
        // Same wrap over three modes: from "false", −1 gives (0 − 1 + 3) % 3 = 2, "auto". No
        // preview is pushed; the mode only goes out on save.
        petFloatsCurrent = PET_FLOAT_MODES.get(((idx < 0 ? 0 : idx) + delta + n) % n);
    }

    private static String petFloatsLabel(String mode) {
        return switch (mode) {
            case "true" -> "Always hover";
            case "auto" -> "Auto (walks + flies)";
            default -> "Walk (ground)";
        };
    }

    private static String orbitLabel(String motion) {
        // An animation-clip override shows as "Clip: <clip>"; otherwise a curated motion.
        String clip = OrbitMotion.clipName(motion);
        if (clip != null) return "Clip: " + clip;
        return switch (motion) {
            case "spin" -> "Spin in place";
            case "still" -> "Still";
            case "bob" -> "Bob (float)";
            case "sway" -> "Sway (drift)";
            default -> "Auto (model default)";
        };
    }

    /** Reset: revert the current page (and, on the third-person page, the orbit / pet pickers) to the
     *  opened-with values ({@link #original}) without saving. */
    private void resetValues() {
        // Only the visible page is reverted; the store-link draft is never reset here.
        System.arraycopy(original[page], 0, current[page], 0, 9);
        if (orbitRow && page == PAGE_THIRD) orbitCurrent = orbitOriginal;
        if (petRow && page == PAGE_THIRD) petFloatsCurrent = petFloatsOriginal;
        applyPreview();
    }

    private void save() {
        // Set first so that, once the screen closes, method_25432 leaves the saved world-piece
        // preview in place.
        saved = true;
        float[] third = current[PAGE_THIRD];
        if (personal) {
            // Values are compared after rounding to two decimals, so float drift from repeated
            // nudges doesn't keep a redundant override alive.
            if (matchesServerDefault(third)) {
                // Back to the canonical piece — drop the local override rather than store a redundant copy.
                PersonalTransforms.removeLocalOptimistic(cosmeticId);
                NetworkManager.sendToServer(
                        new EditTransformPayloads.ResetPersonalTransformC2SPayload(cosmeticId));
            } else {
                // Store the local copy and send it; a personal edit persists only the scalar transform.
                PersonalTransforms.putLocalOptimistic(cosmeticId, third);
                NetworkManager.sendToServer(
                        new EditTransformPayloads.SavePersonalTransformC2SPayload(
                                cosmeticId,
                                third[0], third[1], third[2],
                                third[3], third[4], third[5],
                                third[6], third[7], third[8]));
            }
            // A personal save returns here, so orbit, pet and store values are never sent for a
            // personal edit.
            this.method_25419();
            return;
        }
        // The first-person array is cloned so the payload holds its own copy rather than the live
        // editor array; it is null when first-person tuning isn't offered.
        NetworkManager.sendToServer(
                new EditTransformPayloads.SaveTransformC2SPayload(
                        cosmeticId,
                        third[0], third[1], third[2],
                        third[3], third[4], third[5],
                        third[6], third[7], third[8],
                        canEditFirstPerson ? current[PAGE_FIRST].clone() : null));
        // Orbit-ball motion override — only when the picker actually changed it.
        if (orbitRow && !orbitCurrent.equals(orbitOriginal)) {
            NetworkManager.sendToServer(
                    new EditTransformPayloads.SaveOrbitMotionC2SPayload(cosmeticId, orbitCurrent));
        }
        // Pet flight mode — only when it actually changed.
        if (petRow && !petFloatsCurrent.equals(petFloatsOriginal)) {
            NetworkManager.sendToServer(
                    new EditTransformPayloads.SavePetFloatsC2SPayload(cosmeticId, petFloatsCurrent));
        }
        // Store link — only when the trimmed field actually changed.
        if (storeRow) {
            // The trimmed text is compared against the untrimmed original, and clearing a
            // non-empty link sends an empty string.
            String url = storeUrlDraft.trim();
            if (!url.equals(storeUrlOriginal)) {
                NetworkManager.sendToServer(
                        new EditTransformPayloads.SaveStoreUrlC2SPayload(cosmeticId, url));
            }
        }
        this.method_25419();
    }

    /** True when the (rounded) current values equal the server canonical — i.e. the edit is a no-op. */
    private boolean matchesServerDefault(float[] vals) {
        for (int i = 0; i < 9; i++) if (snap2dp(vals[i]) != snap2dp(serverDefault[PAGE_THIRD][i])) return false;
        return true;
    }

    /** Overlay 9 transform floats onto a canonical definition. */
    private static CosmeticDefinition withTransform(CosmeticDefinition def, float[] vals) {
        // Scale slots 6–8 go first, then offset 0–2, then rotation 3–5; the slot layout must keep
        // matching the row order of FIELD_LABELS.
        return def.withTransform(
                new float[]{vals[6], vals[7], vals[8]},
                new float[]{vals[0], vals[1], vals[2]},
                new float[]{vals[3], vals[4], vals[5]});
    }

    @Override
    public void method_25432() {
        CosmeticLayer.clearPreviewOnly();
        FirstPersonPreviewContext.clear();
        // For a personal edit the cache is put back to the server piece whether or not Save was
        // pressed; the saved values travel only through PersonalTransforms and the payload.
        // orbitRow and canEditFirstPerson are both false here, so only the transform is restored.
        if (personal) {
            // Restore the canonical definition the live preview overwrote.
            ClientCosmeticModelCache.get().getDefinition(cosmeticId)
                    .ifPresent(def -> ClientCosmeticModelCache.get().updateDefinition(restoredDefinition(def, serverDefault[PAGE_THIRD])));
            return;
        }
        // A saved world-piece edit leaves its preview in the cache; only an unsaved one is rolled
        // back to original, which equals the server values when not personal. A null
        // originalFirstPerson is passed through, so the piece goes back to mirroring world.
        if (!saved) {
            // Undo only the unsaved world-piece live preview. Restore the server's FP override too,
            // or an FP preview could leave its changes behind locally.
            ClientCosmeticModelCache.get().getDefinition(cosmeticId)
                    .ifPresent(def -> ClientCosmeticModelCache.get().updateDefinition(
                            restoredDefinition(def, original[PAGE_THIRD])));
        }
    }

    /** The canonical definition reverted to a server/original transform plus its server-side presentation
     *  overrides (first-person + orbit motion). */
    private CosmeticDefinition restoredDefinition(CosmeticDefinition def, float[] thirdPerson) {
        CosmeticDefinition out = withTransform(def, thirdPerson);
        if (orbitRow) out = out.withOrbitMotion(orbitOriginal);
        return canEditFirstPerson ? out.withFirstPerson(originalFirstPerson) : out;
    }

    // ── Preview camera (drag to orbit) ───────────────────────────────────────────

    /** Drag-to-orbit only on the third-person page, over the preview pane. */
    private boolean inPreview(double mx, double my) {
        // Bounds match the preview fill drawn in method_25394: x from guiLeft + 1 to guiLeft +
        // 121, y over the 170 px content area.
        if (page == PAGE_FIRST) return false;
        return mx >= guiLeft + 1 && mx <= guiLeft + PREVIEW_W + 1
                && my >= contentY && my <= contentY + CONTENT_H;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button == 0 && inPreview(mouseX, mouseY)) {
            draggingPreview = true;
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingPreview && button == 0) {
            // Yaw accumulates without bound; only pitch is clamped.
            previewYaw += (float) dragX;
            previewPitch = PreviewEntityRenderer.clampPitch(previewPitch + (float) dragY);
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // The drag ends on release anywhere, even outside the preview.
        if (button == 0 && draggingPreview) {
            draggingPreview = false;
            return true;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    // ── Render ───────────────────────────────────────────────────────────────────

    @Override
    public void method_25420(class_332 guiGraphics, int mouseX, int mouseY, float delta) {
        // No-op: the base render calls this before the widgets, over the panel; the backdrop is
        // drawn first in method_25394 instead.
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float delta) {
        // The backdrop goes first and the widgets last, through the super call at the end, so
        // hand-drawn fills never cover buttons.
        // The first-person tab carries no backdrop: the panel floats over the real first-person
        // viewport and the world keeps its own lighting. Third person keeps its translucent dim.
        if (page != PAGE_FIRST) guiGraphics.method_25294(0, 0, this.field_22789, this.field_22790, COL_OVERLAY);

        boolean fpPage = page == PAGE_FIRST; // the editor shrinks to a corner; the FP viewport stays clear
        // Must match the width picked in method_25426, where the widgets are placed.
        int panelW = fpPage ? 260 : WIDTH; // narrower in the first-person corner view, so less of the weapon hides

        // Main panel.
        drawPanel(guiGraphics, guiLeft, guiTop, panelW, HEIGHT);

        // Title bar — tinted strip so the title reads as its own region; names the cosmetic being edited,
        // and marks a personal edit so the player knows this won't change others' copy.
        guiGraphics.method_25294(guiLeft + 1, guiTop + 1, guiLeft + panelW - 1, guiTop + HEADER_H, COL_HEADER);
        String title = (personal ? "Edit (yours): " : "Edit: ") + cosmeticName;
        if (canEditFirstPerson) {
            // Keep the title clear of the tab buttons (2 × tabW + gap).
            int titleRoom = panelW - 10 - (62 * 2 + 3) - 4;
            title = this.field_22793.method_27523(title, Math.max(0, titleRoom));
        }
        guiGraphics.method_51433(this.field_22793, title,
                guiLeft + 5, guiTop + 3, COL_TITLE, true);

        // Active-tab indicator — a light frame around the "on" tab.
        if (canEditFirstPerson && pageButtons[page] != null) {
            // Drawn before the widgets, so the button covers the fill and only a 1 px frame shows.
            class_4185 b = pageButtons[page];
            guiGraphics.method_25294(b.method_46426() - 1, b.method_46427() - 1,
                    b.method_46426() + b.method_25368() + 1, b.method_46427() + b.method_25364() + 1, COL_BORDER_LT);
        }

        // Split view — preview pane (left) | table pane (right), divided by one seam line. On the
        // first-person page the table fills the panel (no preview pane) so the weapon in the game
        // viewport stays unobstructed.
        int cy = contentY;
        int cyh = CONTENT_H;
        if (!fpPage) {
            guiGraphics.method_25294(guiLeft + 1, cy, guiLeft + PREVIEW_W + 1, cy + cyh, COL_INNER);
            guiGraphics.method_51433(this.field_22793, "Preview",
                    guiLeft + 4, cy + 2, COL_TEXT_DIM, true);
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 != null) {
                renderPreviewEntity(guiGraphics,
                        guiLeft + 2, cy + 12, guiLeft + PREVIEW_W, cy + cyh - 2,
                        PREVIEW_SCALE, previewYaw, previewPitch, mc.field_1724);
            }
            // Seam between the two panes.
            guiGraphics.method_25294(guiLeft + PREVIEW_W + 2, cy, guiLeft + PREVIEW_W + 3, cy + cyh, COL_DIVIDER);
        }

        // Controls pane — the whole right side (the only pane on the first-person page).
        guiGraphics.method_25294(ctrlX0, cy, guiLeft + panelW - 1, cy + cyh, COL_INNER);

        // Axis headers.
        int headerY = cy + ctrlPad - 2;
        for (int a = 0; a < 3; a++) {
            int centerX = ctrlX0 + ctrlPad + labelW + a * axisTotal + axisTotal / 2;
            guiGraphics.method_25300(this.field_22793, AXIS_LABELS[a], centerX, headerY, COL_TEXT_DIM);
        }

        // Field labels — left-aligned, then each value centred between its ± buttons.
        for (int f = 0; f < 3; f++) {
            int rowY = rowY0 + f * (rowH + fieldGap);
            guiGraphics.method_51433(this.field_22793, FIELD_LABELS[f],
                    ctrlX0 + ctrlPad, rowY + (rowH - 8) / 2, COL_FIELD[f], true);
            for (int a = 0; a < 3; a++) {
                int i = f * 3 + a;
                int axisX = ctrlX0 + ctrlPad + labelW + a * axisTotal;
                int valCx = axisX + minusW + 2 + valW / 2;
                guiGraphics.method_25300(this.field_22793,
                        String.format("%.2f", current[page][i]),
                        valCx, rowY + (rowH - 8) / 2, COL_ACCENT);
            }
        }

        // Step selector.
        guiGraphics.method_51433(this.field_22793, "Step:",
                ctrlX0 + ctrlPad, stepRowY + 3, COL_TEXT_DIM, true);

        // Orbit-ball motion row — edge label, value centred between the < and >.
        if (orbitRow) {
            int oy = stepRowY + 22;
            int vx0 = ctrlX0 + ctrlPad + labelW + 14 + 2;
            int vx1 = guiLeft + panelW - 1 - ctrlPad - 14 - 2;
            guiGraphics.method_51433(this.field_22793, "Motion", ctrlX0 + ctrlPad, oy + 3, COL_TEXT_DIM, true);
            guiGraphics.method_25300(this.field_22793,
                    this.field_22793.method_27523(orbitLabel(orbitCurrent), vx1 - vx0),
                    (vx0 + vx1) / 2, oy + 3, COL_ACCENT);
        }

        // Pet flight row — edge label, value centred between the < and > widgets.
        if (petRow) {
            int py = stepRowY + 22;
            int vx0 = ctrlX0 + ctrlPad + labelW + 14 + 2;
            int vx1 = guiLeft + panelW - 1 - ctrlPad - 14 - 2;
            guiGraphics.method_51433(this.field_22793, "Flight", ctrlX0 + ctrlPad, py + 3, COL_TEXT_DIM, true);
            guiGraphics.method_25300(this.field_22793, this.field_22793.method_27523(petFloatsLabel(petFloatsCurrent), vx1 - vx0),
                    (vx0 + vx1) / 2, py + 3, COL_ACCENT);
        }
        // Store-link row label (the editable box itself is a real widget, drawn by the super call below).
        if (storeRow) {
            guiGraphics.method_51433(this.field_22793, "Store", ctrlX0 + ctrlPad, stepRowY + 44 + 3, COL_TEXT_DIM, true);
        }
        // Highlight active step button.
        for (int i = 0; i < STEP_VALUES.length; i++) {
            // Exact float comparison holds because step is only ever assigned values taken from
            // STEP_VALUES, or the matching 0.5f start.
            if (stepButtons[i] != null && STEP_VALUES[i] == step) {
                class_4185 b = stepButtons[i];
                guiGraphics.method_25294(b.method_46426() - 1, b.method_46427() - 1,
                        b.method_46426() + b.method_25368() + 1, b.method_46427() + b.method_25364() + 1, COL_BORDER_LT);
            }
        }

        // Widgets (buttons, store box).
        super.method_25394(guiGraphics, mouseX, mouseY, delta);
    }

    /**
     * Draw the entity preview inside the given box, turned by {@code previewYaw} and tilted by
     * {@code previewPitch}. Delegates to the shared {@link PreviewEntityRenderer}.
     */
    static void renderPreviewEntity(class_332 guiGraphics, int x0, int y0, int x1, int y1,
                                    int scale, float previewYaw, float previewPitch, class_1309 entity) {
        PreviewEntityRenderer.render(guiGraphics, x0, y0, x1, y1, scale, previewYaw, previewPitch, entity);
    }

    /** Draw the panel — dark outline, light border, face fill. */
    private static void drawPanel(class_332 guiGraphics, int x, int y, int w, int h) {
        // The dark outline reaches 1 px outside the given box; each later fill nests one pixel
        // further in.
        guiGraphics.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, COL_BORDER_DK);
        guiGraphics.method_25294(x, y, x + w, y + h, COL_BORDER_LT);
        guiGraphics.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, COL_PANEL);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
