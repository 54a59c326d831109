/*
 * Lets the player browse, equip and set up cosmetics. method_25426 works out the layout and builds
 * the current tab's widgets from the synced ClientCosmeticState. Each frame, method_25394 compares
 * syncedState with the snapshot taken at that time and calls method_41843 when a sync has changed
 * it, so toggles follow the server's answers. The cosmetic rows are not widgets: drawRows paints
 * them and the mouse handlers hit-test them, and both use the same listTop, visibleRows, scroll
 * and shownCosmetics, which must stay in step.
 */
package io.github.jalrovia.manas_cosmetics.client.gui;

import dev.architectury.networking.NetworkManager;

import io.github.jalrovia.manas_cosmetics.api.CosmeticDefinition;
import io.github.jalrovia.manas_cosmetics.api.CosmeticSlot;
import io.github.jalrovia.manas_cosmetics.api.WeaponType;
import io.github.jalrovia.manas_cosmetics.client.ClientCosmeticState;
import io.github.jalrovia.manas_cosmetics.client.ClientStoreInfo;
import io.github.jalrovia.manas_cosmetics.client.WardrobeClientConfig;
import io.github.jalrovia.manas_cosmetics.client.renderer.CosmeticLayer;
import io.github.jalrovia.manas_cosmetics.core.ManasGameRules;
import io.github.jalrovia.manas_cosmetics.network.WardrobePayloads;

import java.awt.Color;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_8710;

/**
 * The player's wardrobe. Slot tabs (and the presets) on the left, the slot's cosmetics in the
 * centre, the player preview and the slot's toggles on the right. Every change is a request to the
 * server: what the screen shows is read from the state the server's syncs keep, so it follows the
 * answer instead of guessing it.
 */
public class WardrobeScreen extends class_437 {

    /**
     * The panel is a fixed 400 by 214 box centred on the window; after the 14-pixel header and the
     * 30-pixel bottom bar, the content area is 170 pixels high.
     */
    private static final int WIDTH  = 400;
    private static final int HEIGHT = 214;
    private static final int HEADER_H = 14;
    private static final int BOTTOM_H = 30;

    private static final int TABS_W    = 74;
    private static final int RIGHT_W   = 136;
    private static final int PREVIEW_H = 84;
    /**
     * The list starts one 12-pixel row below the content top, which leaves room for the slot
     * header, giving (170 - 12) / 12 = 13 visible rows.
     */
    private static final int ROW_H     = 12;

    /** Slots whose hide flag takes the real equipment off (the armor pieces, and the helmet under ABOVE_HEAD). */
    private static final Set<CosmeticSlot> HIDE_SLOTS = EnumSet.of(CosmeticSlot.HELMET, CosmeticSlot.CHESTPLATE,
            CosmeticSlot.LEGS, CosmeticSlot.BOOTS, CosmeticSlot.ARMOR_SET, CosmeticSlot.ABOVE_HEAD);
    /** Slots drawn without a matching item when forced. The weapon tab has its flag per type. */
    private static final Set<CosmeticSlot> FORCE_SLOTS = EnumSet.of(CosmeticSlot.WEAPON_AURA);
    /** Slots the first-person view can leave out. */
    private static final Set<CosmeticSlot> FIRST_PERSON_SLOTS = EnumSet.of(CosmeticSlot.WEAPON, CosmeticSlot.GROUND,
            CosmeticSlot.AURA);

    private CosmeticSlot activeSlot;
    /**
     * When this is true, the centre shows presets instead of a slot's cosmetics, and the list's
     * wheel and click handling is off.
     */
    private boolean presets;
    /**
     * This is never ANY: it starts at SWORD or at a typed weapon, and cycleWeaponType skips ANY.
     */
    private WeaponType weaponType = WeaponType.SWORD;
    /**
     * The index of the first row drawn. The wheel handler keeps it between 0 and the list size
     * minus visibleRows, and tab and type changes reset it.
     */
    private int scroll = 0;
    /** A locked cosmetic tried on: shown on the preview, never equipped. */
    private String previewId;
    // Typed text survives the rebuilds that each sync causes.
    private String presetDraft = "";
    private String petNameDraft = "";
    /** The synced values the widgets were built from; when they change the widgets are rebuilt. */
    private List<Object> shownState;

    /**
     * The layout values are worked out again by every method_25426 from the window size, and the
     * drawing and mouse code share them.
     */
    private int guiLeft;
    private int guiTop;
    private int contentY;
    private int contentH;
    private int listTop;
    private int visibleRows;
    private int centreX;
    private int centreW;
    private int rightX;
    private int colAccent;
    private int colPanel;
    private int colInner;
    private int colText;
    private int colDim;

    /** Opened from the server's open-wardrobe payload, which follows a sync of the player's cosmetics. */
    public WardrobeScreen() {
        super(class_2561.method_43471("gui.manas_cosmetics.wardrobe"));
        // If the starting slot lists no cosmetics, the screen opens on the presets tab instead.
        activeSlot = CrateBuilderScreen.firstPopulatedSlot();
        presets = CrateBuilderScreen.cosmeticsForSlot(activeSlot).isEmpty();
        // The type picker starts on the first typed weapon there is, so it opens on something to wear.
        for (CosmeticDefinition def : CrateBuilderScreen.cosmeticsForSlot(CosmeticSlot.WEAPON)) {
            if (def.weaponType() != WeaponType.ANY) {
                weaponType = def.weaponType();
                break;
            }
        }
    }

    @Override
    protected void method_25426() {
        guiLeft = (this.field_22789 - WIDTH) / 2;
        guiTop  = (this.field_22790 - HEIGHT) / 2;
        contentY = guiTop + HEADER_H;
        contentH = HEIGHT - HEADER_H - BOTTOM_H;
        listTop = contentY + ROW_H;
        visibleRows = (contentH - ROW_H) / ROW_H;
        // This gives centreX = guiLeft + 76 and rightX = guiLeft + 263, so the centre list is 185
        // pixels wide, with 2-pixel gaps on each side.
        centreX = guiLeft + TABS_W + 2;
        rightX  = guiLeft + WIDTH - RIGHT_W - 1;
        centreW = rightX - centreX - 2;
        // Taking the snapshot as the widgets are built means the next render rebuilds only after a
        // further change.
        shownState = syncedState();
        ClientCosmeticState state = ClientCosmeticState.get();

        int ty = contentY + 1;
        // There is one tab for each slot that has cosmetics, in declaration order, each 13 pixels
        // below the last, and the presets tab always comes after them.
        for (CosmeticSlot slot : CosmeticSlot.values()) {
            if (CrateBuilderScreen.cosmeticsForSlot(slot).isEmpty()) continue;
            button(class_2561.method_43470(CrateBuilderScreen.slotLabel(slot)), guiLeft + 2, ty, TABS_W - 4, ROW_H, () -> {
                activeSlot = slot;
                presets = false;
                scroll = 0;
                // Switching slots resets the scroll, since the old offset may be past the end of
                // the new list.
                method_41843();
            });
            ty += ROW_H + 1;
        }
        button(text("presets"), guiLeft + 2, ty, TABS_W - 4, ROW_H, () -> {
            presets = true;
            method_41843();
        });

        int by = guiTop + HEIGHT - BOTTOM_H + 6;
        button(text("close"), guiLeft + WIDTH - 96, by, 90, 20, this::method_25419);

        if (presets) {
            box(text("preset_name"), guiLeft + 6, by, 150, presetDraft, s -> presetDraft = s);
            button(text("save_preset"), guiLeft + 160, by, 90, 20, () -> {
                // The name is trimmed before sending, then the draft is emptied and the widgets
                // rebuilt, so the box shows no text.
                send(new WardrobePayloads.PresetSavePayload(presetDraft.trim()));
                presetDraft = "";
                method_41843();
            });
            List<String> names = state.getPresets();
            // Only the first visibleRows presets (at most 13) get buttons, the same ones
            // method_25394 draws, because this tab does not scroll.
            for (int i = 0; i < names.size() && i < visibleRows; i++) {
                int index = i;
                int ry = listTop + i * ROW_H;
                // Load and delete send the preset's position in the synced list, which each row
                // captures in index.
                button(text("load"), rightX - 98, ry, 46, ROW_H - 1, () -> send(new WardrobePayloads.PresetLoadPayload(index)));
                button(text("delete"), rightX - 50, ry, 46, ROW_H - 1, () -> send(new WardrobePayloads.PresetDeletePayload(index)));
            }
            return;
        }

        // These locals fix the slot and type for the lambdas, so a click acts on the values the
        // widgets were built with.
        CosmeticSlot slot = activeSlot;
        WeaponType type = weaponType;
        int rx = rightX + 2;
        // Toggles stack downward from just below the preview; each call returns the next free y.
        int ry = contentY + PREVIEW_H + 2;
        if (slot == CosmeticSlot.WEAPON) {
            // ANY is refused by every weapon handler, so it is never offered.
            button(class_2561.method_43470("<"), rightX - 30, contentY + 1, 12, 11, () -> cycleWeaponType(-1));
            button(class_2561.method_43470(">"), rightX - 16, contentY + 1, 12, 11, () -> cycleWeaponType(1));
            // The weapon layer reads the hide flag of shields only.
            if (type == WeaponType.SHIELD) ry = toggle("hide", state.isHideEquipmentWeapon(type), rx, ry,
                    on -> send(new WardrobePayloads.HideEquipmentWeaponPayload(type.getId(), on)));
            ry = toggle("force", state.isForceEquipWeapon(type), rx, ry,
                    on -> send(new WardrobePayloads.ForceEquipWeaponPayload(type.getId(), on)));
        }
        if (HIDE_SLOTS.contains(slot)) ry = toggle("hide", state.isHideEquipment(slot), rx, ry,
                on -> send(new WardrobePayloads.HideEquipmentPayload(slot.getId(), on)));
        if (FORCE_SLOTS.contains(slot)) ry = toggle("force", state.isForceEquip(slot), rx, ry,
                on -> send(new WardrobePayloads.ForceEquipPayload(slot.getId(), on)));
        // This flag lives only in the client config and is saved at once, with no request to the
        // server. Its label still updates, because syncedState includes it.
        if (FIRST_PERSON_SLOTS.contains(slot)) ry = toggle("first_person", WardrobeClientConfig.isFirstPersonHidden(slot), rx, ry, on -> {
            WardrobeClientConfig.setFirstPersonHidden(slot, on);
            WardrobeClientConfig.save();
        });
        // The pet controls sit at fixed 16-pixel steps below the last toggle and do not use the y
        // that toggle returns.
        if (slot == CosmeticSlot.PET) {
            box(text("pet_name"), rx, ry, RIGHT_W - 4, petNameDraft, s -> petNameDraft = s);
            button(text("set_pet_name"), rx, ry + 16, RIGHT_W - 4, ROW_H + 2, () -> send(new WardrobePayloads.SetPetNamePayload(petNameDraft)));
            button(text("recall"), rx, ry + 32, RIGHT_W - 4, ROW_H + 2, () -> send(new WardrobePayloads.RecallPetPayload()));
            toggle("collision", ManasGameRules.isClientPetCollisionOn(), rx, ry + 48,
                    on -> send(new WardrobePayloads.SetPetCollisionPayload(on)));
        }
    }

    /** What the widgets show of the synced state; a sync that changes it rebuilds them. */
    private List<Object> syncedState() {
        ClientCosmeticState state = ClientCosmeticState.get();
        // List.equals compares element by element, so a change in the presets or in any of these
        // flags for the current slot and type makes the snapshot differ. Changes for other slots
        // or weapon types are not in it and cause no rebuild.
        return List.of(state.getPresets(), state.isHideEquipment(activeSlot), state.isForceEquip(activeSlot),
                state.isHideEquipmentWeapon(weaponType), state.isForceEquipWeapon(weaponType),
                ManasGameRules.isClientPetCollisionOn(), WardrobeClientConfig.isFirstPersonHidden(activeSlot));
    }

    private void cycleWeaponType(int step) {
        // n counts every constant except ANY, which is declared last. From SWORD (ordinal 0), a
        // step of -1 gives floorMod(-1, 16) = 15, which is PICKAXE, and +1 from PICKAXE wraps back
        // to 0.
        int n = WeaponType.values().length - 1;
        weaponType = WeaponType.values()[Math.floorMod(weaponType.ordinal() + step, n)];
        scroll = 0;
        method_41843();
    }

    private static class_2561 text(String key) {
        return class_2561.method_43471("gui.manas_cosmetics.wardrobe." + key);
    }

    private static void send(class_8710 payload) {
        NetworkManager.sendToServer(payload);
    }

    private void button(class_2561 message, int x, int y, int w, int h, Runnable onPress) {
        method_37063(class_4185.method_46430(message, b -> onPress.run()).method_46434(x, y, w, h).method_46431());
    }

    /** A "[x] Name" button showing the synced flag; a click asks for the other value. */
    private int toggle(String key, boolean on, int x, int y, Consumer<Boolean> set) {
        // The label shows the synced state and a click asks for the opposite; the button does not
        // flip itself but waits for the rebuild after the sync.
        button(class_2561.method_43470(on ? "[x] " : "[ ] ").method_10852(text(key)), x, y, RIGHT_W - 4, ROW_H + 2,
                () -> set.accept(!on));
        // Each toggle is ROW_H + 2 = 14 pixels high and the next one starts 16 lower, leaving a
        // 2-pixel gap.
        return y + ROW_H + 4;
    }

    private void box(class_2561 message, int x, int y, int w, String draft, Consumer<String> responder) {
        class_342 box = new class_342(this.field_22793, x, y, w, 14, message);
        box.method_47404(message);
        box.method_1852(draft);
        box.method_1863(responder);
        method_37063(box);
    }

    private List<CosmeticDefinition> shownCosmetics() {
        // On the WEAPON tab the list is filtered in place, keeping a cosmetic when its type
        // matches the picker or is ANY, so untyped weapons appear under every type.
        List<CosmeticDefinition> list = CrateBuilderScreen.cosmeticsForSlot(activeSlot);
        if (activeSlot == CosmeticSlot.WEAPON) {
            list.removeIf(d -> d.weaponType() != weaponType && d.weaponType() != WeaponType.ANY);
        }
        return list;
    }

    private boolean isEquipped(String id) {
        ClientCosmeticState state = ClientCosmeticState.get();
        // Weapons are worn per type, so on the WEAPON tab this asks whether the id is equipped for
        // the selected type.
        Optional<String> worn = activeSlot == CosmeticSlot.WEAPON
                ? state.getEquippedWeapon(weaponType) : state.getEquipped(activeSlot);
        return worn.filter(id::equals).isPresent();
    }

    private void select(String id) {
        ClientCosmeticState state = ClientCosmeticState.get();
        // A locked cosmetic only becomes the try-on preview, and no request is sent.
        if (!state.getUnlocked().contains(id)) {
            previewId = id;
            CosmeticLayer.setPreviewOverlay(id);
            return;
        }
        previewId = null;
        CosmeticLayer.clearPreviewOverlay();
        // Clicking the worn cosmetic unequips it. Clicking any other sends an equip that carries
        // the slot's or type's force flag as this client currently sees it.
        boolean worn = isEquipped(id);
        if (activeSlot == CosmeticSlot.WEAPON) {
            String type = weaponType.getId();
            send(worn ? new WardrobePayloads.UnequipWeaponPayload(type)
                    : new WardrobePayloads.EquipWeaponPayload(type, id, state.isForceEquipWeapon(weaponType)));
        } else {
            String slot = activeSlot.getId();
            send(worn ? new WardrobePayloads.UnequipPayload(slot)
                    : new WardrobePayloads.EquipPayload(slot, id, state.isForceEquip(activeSlot)));
        }
    }

    @Override
    public boolean method_25401(double mx, double my, double sx, double sy) {
        // On the presets tab, or outside the list area, the wheel goes to the default handling.
        if (presets || mx < centreX || mx >= rightX || my < listTop || my >= listTop + visibleRows * ROW_H) {
            return super.method_25401(mx, my, sx, sy);
        }
        // Scrolling is clamped to the last full page: 20 cosmetics and 13 rows give max 7, and sy
        // = 1 lowers scroll by one row.
        int max = Math.max(0, shownCosmetics().size() - visibleRows);
        scroll = Math.max(0, Math.min(max, (int) (scroll - sy)));
        return true;
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // The presets tab has buttons on its rows, so its clicks go to the widgets.
        if (!presets && button == 0 && mx >= centreX && mx < rightX
                && my >= listTop && my < listTop + visibleRows * ROW_H) {
            List<CosmeticDefinition> list = shownCosmetics();
            // This uses the same row arithmetic as drawRows: with scroll 7, a click 30 pixels
            // below listTop hits row 2, so index 9. Clicks below the last cosmetic fall through to
            // the widgets.
            int idx = scroll + (int) ((my - listTop) / ROW_H);
            if (idx < list.size()) {
                select(list.get(idx).id());
                return true;
            }
        }
        return super.method_25402(mx, my, button);
    }

    @Override
    public void method_25432() {
        // Leaving the screen ends the try-on, so the overlay set by select does not outlast it.
        previewId = null;
        CosmeticLayer.clearPreviewOverlay();
    }

    /** The panel's colours follow the hue, saturation, value and light mode in wardrobe_client.json. */
    private void pickColours() {
        float hue = WardrobeClientConfig.guiHue / 360f;
        float sat = WardrobeClientConfig.guiSat;
        boolean light = WardrobeClientConfig.lightMode;
        // These are worked out every frame, so config changes show without reopening the screen.
        // Light mode lowers saturation and raises brightness: the panel uses sat × 0.2 at value
        // 0.9 in light mode and sat × 0.6 at 0.25 in dark mode.
        colAccent = 0xFF000000 | Color.HSBtoRGB(hue, sat, WardrobeClientConfig.guiVal);
        colPanel  = 0xFF000000 | Color.HSBtoRGB(hue, sat * (light ? 0.2f : 0.6f), light ? 0.9f : 0.25f);
        colInner  = 0xFF000000 | Color.HSBtoRGB(hue, sat * (light ? 0.1f : 0.6f), light ? 1.0f : 0.17f);
        colText   = light ? 0xFF1A1A1A : 0xFFE8F2FF;
        colDim    = light ? 0xFF707070 : 0xFF8898A8;
    }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
        // No-op: the base render calls this before the widgets, over the panel; the backdrop is
        // drawn first in method_25394 instead.
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // Rebuilding before drawing means a sync that arrived since the last frame shows up in
        // this frame.
        if (!syncedState().equals(shownState)) method_41843();
        pickColours();
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xA0000000);
        // The layers are painted back to front: the window dim, the outer frame, the accent, then
        // the panel one pixel inside it, so the accent shows as a 1-pixel border.
        g.method_25294(guiLeft - 1, guiTop - 1, guiLeft + WIDTH + 1, guiTop + HEIGHT + 1, 0xFF080F18);
        g.method_25294(guiLeft, guiTop, guiLeft + WIDTH, guiTop + HEIGHT, colAccent);
        g.method_25294(guiLeft + 1, guiTop + 1, guiLeft + WIDTH - 1, guiTop + HEIGHT - 1, colPanel);
        g.method_51433(this.field_22793, this.field_22785.getString(), guiLeft + 5, guiTop + 3, colAccent, true);
        g.method_25294(centreX, contentY, rightX - 2, contentY + contentH, colInner);
        g.method_25294(rightX, contentY, guiLeft + WIDTH - 1, contentY + contentH, colInner);

        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            // The preview fills the top 84 pixels of the right panel and is skipped while
            // field_1724 is null.
            PreviewEntityRenderer.render(g, rightX + 1, contentY + 1, guiLeft + WIDTH - 2, contentY + PREVIEW_H,
                    34, 0f, 0f, mc.field_1724);
        }

        if (presets) {
            g.method_51433(this.field_22793, text("presets").getString(), centreX + 3, contentY + 2, colDim, true);
            List<String> names = ClientCosmeticState.get().getPresets();
            for (int i = 0; i < names.size() && i < visibleRows; i++) {
                // Preset names are cut short to leave 110 pixels for the load and delete buttons
                // on the row's right.
                g.method_51433(this.field_22793, trim(names.get(i), centreW - 110), centreX + 3, listTop + i * ROW_H + 2, colText, false);
            }
        } else {
            String header = CrateBuilderScreen.slotLabel(activeSlot)
                    + (activeSlot == CosmeticSlot.WEAPON ? ": " + weaponType.getId() : "");
            g.method_51433(this.field_22793, header, centreX + 3, contentY + 2, colDim, true);
            drawRows(g, mouseX, mouseY);
        }
        // The where-to-get lines appear only for a try-on outside the presets tab, in the bottom
        // bar's space.
        if (previewId != null && !presets) drawWhereToGet(g);

        super.method_25394(g, mouseX, mouseY, delta);
    }

    private void drawRows(class_332 g, int mouseX, int mouseY) {
        List<CosmeticDefinition> list = shownCosmetics();
        for (int i = 0; i < visibleRows && scroll + i < list.size(); i++) {
            CosmeticDefinition def = list.get(scroll + i);
            int ry = listTop + i * ROW_H;
            boolean owned = ClientCosmeticState.get().getUnlocked().contains(def.id());
            if (mouseX >= centreX && mouseX < rightX && mouseY >= ry && mouseY < ry + ROW_H) {
                g.method_25294(centreX, ry, rightX - 2, ry + ROW_H, 0x40FFFFFF);
            }
            // Names start 24 pixels in, to leave room for the [x] mark, and are cut at centreW -
            // 80 so they stop short of the right-aligned locked label.
            g.method_51433(this.field_22793, trim(def.displayName(), centreW - 80), centreX + 24, ry + 2,
                    owned ? colText : colDim, false);
            if (owned) {
                boolean worn = isEquipped(def.id());
                g.method_51433(this.field_22793, worn ? "[x]" : "[ ]", centreX + 3, ry + 2, worn ? colAccent : colText, false);
            } else {
                String locked = text("locked").getString();
                g.method_51433(this.field_22793, locked, rightX - 4 - this.field_22793.method_1727(locked), ry + 2, colDim, false);
            }
        }
    }

    /** The tried-on piece's sources and store link, under the lists. */
    private void drawWhereToGet(class_332 g) {
        int maxW = WIDTH - 110;
        int y = guiTop + HEIGHT - BOTTOM_H + 6;
        List<String> sources = ClientStoreInfo.sourcesFor(previewId);
        String from = text("sources").getString() + (sources.isEmpty() ? "-" : String.join(", ", sources));
        g.method_51433(this.field_22793, trim(from, maxW), guiLeft + 6, y, colText, false);
        // A cosmetic's own store URL wins over the global one; when both are empty, the store line
        // is left out.
        String url = ClientStoreInfo.storeUrl(previewId).orElse(ClientStoreInfo.globalStoreUrl());
        if (!url.isEmpty()) {
            g.method_51433(this.field_22793, trim(text("store").getString() + url, maxW), guiLeft + 6, y + 11, colAccent, false);
        }
    }

    private String trim(String s, int maxW) {
        if (this.field_22793.method_1727(s) <= maxW) return s;
        // Cuts the text to maxW minus the width of ".." and appends "..", so the result stays
        // within maxW.
        return this.field_22793.method_27523(s, maxW - this.field_22793.method_1727("..")) + "..";
    }

    @Override
    public boolean method_25421() { return false; }
}
