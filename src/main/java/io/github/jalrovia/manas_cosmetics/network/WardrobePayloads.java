/*
 * Defines every wardrobe message as a small record with its own id and a hand-written codec.
 * Requests from the player (equip, clear, flag, preset, pet) carry slots and weapon types as plain
 * id strings, leaving any lookup to whoever handles them. The server sends back an empty
 * open-screen signal and the ordered preset names. Each codec's decoder must read fields in
 * exactly the order its encoder wrote them, since the stream has no field markers. The records
 * hold no shared state; only the `id` helper ties them to one namespace.
 */
package io.github.jalrovia.manas_cosmetics.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Wardrobe networking: the player's equip, force, hide, preset and pet requests, and the wardrobe
 * screen and preset list sent back.
 */
public final class WardrobePayloads {
    /**
     * Holder for the nested payload types only; never instantiated.
     */
    private WardrobePayloads() {
    }

    /**
     * Builds a payload id under the "manas_cosmetics" namespace; the generic `T` is inferred from
     * the field it is assigned to, so one helper serves every record. Each path must be unique, or
     * two payloads would claim the same channel.
     */
    private static <T extends class_8710> class_8710.class_9154<T> id(String path) {
        return new class_8710.class_9154<>(class_2960.method_60655("manas_cosmetics", path));
    }

    /** Player → server: equip a cosmetic in a slot, with its force-equip flag. */
    public record EquipPayload(String slotId, String cosmeticId, boolean force) implements class_8710 {
        /**
         * Id paths end in "c2s" or "s2c"; the records below follow that split.
         */
        public static final class_8710.class_9154<EquipPayload> TYPE = id("equip_c2s");
        /**
         * Fields go out as slot id, cosmetic id, then the flag. The decoder's `new
         * EquipPayload(...)` reads them in that same order because Java evaluates constructor
         * arguments left to right. Swapping the two string fields in either half would silently
         * exchange them, as both are strings.
         */
        public static final class_9139<class_9129, EquipPayload> STREAM_CODEC = class_9139.method_56437((buf, p) -> {
            buf.method_10814(p.slotId());
            buf.method_10814(p.cosmeticId());
            buf.method_52964(p.force());
        }, buf -> new EquipPayload(buf.method_19772(), buf.method_19772(), buf.readBoolean()));

        /**
         * Hands back this record's own `TYPE`; every record repeats this override with its own
         * constant.
         */
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Player → server: clear a slot. */
    public record UnequipPayload(String slotId) implements class_8710 {
        public static final class_8710.class_9154<UnequipPayload> TYPE = id("unequip_c2s");
        /**
         * A single string field; an empty slot id still encodes and decodes, and any validation
         * happens after receipt.
         */
        public static final class_9139<class_9129, UnequipPayload> STREAM_CODEC = class_9139.method_56437(
                (buf, p) -> buf.method_10814(p.slotId()), buf -> new UnequipPayload(buf.method_19772()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Player → server: show a slot's cosmetic even over equipment. */
    public record ForceEquipPayload(String slotId, boolean value) implements class_8710 {
        /**
         * Shares its exact wire layout with `HideEquipmentPayload`: a string then a boolean. Only
         * the distinct id keeps the two requests apart, so the paths must not collide.
         */
        public static final class_8710.class_9154<ForceEquipPayload> TYPE = id("force_equip_c2s");
        public static final class_9139<class_9129, ForceEquipPayload> STREAM_CODEC = class_9139.method_56437((buf, p) -> {
            buf.method_10814(p.slotId());
            buf.method_52964(p.value());
        }, buf -> new ForceEquipPayload(buf.method_19772(), buf.readBoolean()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Player → server: hide the real equipment under a slot's cosmetic. */
    public record HideEquipmentPayload(String slotId, boolean value) implements class_8710 {
        /**
         * The slot id is written first and the flag second, matching the `ForceEquipPayload`
         * layout.
         */
        public static final class_8710.class_9154<HideEquipmentPayload> TYPE = id("hide_equipment_c2s");
        public static final class_9139<class_9129, HideEquipmentPayload> STREAM_CODEC = class_9139.method_56437((buf, p) -> {
            buf.method_10814(p.slotId());
            buf.method_52964(p.value());
        }, buf -> new HideEquipmentPayload(buf.method_19772(), buf.readBoolean()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Player → server: equip a cosmetic for a weapon type, with its force-equip flag. */
    public record EquipWeaponPayload(String weaponTypeId, String cosmeticId, boolean force) implements class_8710 {
        /**
         * Mirrors `EquipPayload` field for field, but the first string is a weapon type id and the
         * payload has its own path.
         */
        public static final class_8710.class_9154<EquipWeaponPayload> TYPE = id("equip_weapon_c2s");
        public static final class_9139<class_9129, EquipWeaponPayload> STREAM_CODEC = class_9139.method_56437((buf, p) -> {
            buf.method_10814(p.weaponTypeId());
            buf.method_10814(p.cosmeticId());
            buf.method_52964(p.force());
        }, buf -> new EquipWeaponPayload(buf.method_19772(), buf.method_19772(), buf.readBoolean()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Player → server: clear a weapon type's cosmetic. */
    public record UnequipWeaponPayload(String weaponTypeId) implements class_8710 {
        /**
         * Weapon-type counterpart of `UnequipPayload`, with the same single-string layout.
         */
        public static final class_8710.class_9154<UnequipWeaponPayload> TYPE = id("unequip_weapon_c2s");
        public static final class_9139<class_9129, UnequipWeaponPayload> STREAM_CODEC = class_9139.method_56437(
                (buf, p) -> buf.method_10814(p.weaponTypeId()), buf -> new UnequipWeaponPayload(buf.method_19772()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Player → server: show a weapon type's cosmetic whatever is held. */
    public record ForceEquipWeaponPayload(String weaponTypeId, boolean value) implements class_8710 {
        /**
         * The weapon-type flag pair, this one and `HideEquipmentWeaponPayload`, share one layout
         * and differ only by id path.
         */
        public static final class_8710.class_9154<ForceEquipWeaponPayload> TYPE = id("force_equip_weapon_c2s");
        public static final class_9139<class_9129, ForceEquipWeaponPayload> STREAM_CODEC = class_9139.method_56437((buf, p) -> {
            buf.method_10814(p.weaponTypeId());
            buf.method_52964(p.value());
        }, buf -> new ForceEquipWeaponPayload(buf.method_19772(), buf.readBoolean()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Player → server: hide the held weapon under its type's cosmetic. */
    public record HideEquipmentWeaponPayload(String weaponTypeId, boolean value) implements class_8710 {
        /**
         * Same string then boolean layout as the slot hide flag, keyed by weapon type id.
         */
        public static final class_8710.class_9154<HideEquipmentWeaponPayload> TYPE = id("hide_equipment_weapon_c2s");
        public static final class_9139<class_9129, HideEquipmentWeaponPayload> STREAM_CODEC = class_9139.method_56437((buf, p) -> {
            buf.method_10814(p.weaponTypeId());
            buf.method_52964(p.value());
        }, buf -> new HideEquipmentWeaponPayload(buf.method_19772(), buf.readBoolean()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Player → server: save the current loadout as a named preset. */
    public record PresetSavePayload(String name) implements class_8710 {
        /**
         * The name travels as-is; empty or duplicate names are not rejected by the codec.
         */
        public static final class_8710.class_9154<PresetSavePayload> TYPE = id("preset_save_c2s");
        public static final class_9139<class_9129, PresetSavePayload> STREAM_CODEC = class_9139.method_56437(
                (buf, p) -> buf.method_10814(p.name()), buf -> new PresetSavePayload(buf.method_19772()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Player → server: apply the preset at {@code index}. */
    public record PresetLoadPayload(int index) implements class_8710 {
        public static final class_8710.class_9154<PresetLoadPayload> TYPE = id("preset_load_c2s");
        /**
         * The index is written and read as an int with no range check here, so a stale or negative
         * index reaches the handler unchanged.
         */
        public static final class_9139<class_9129, PresetLoadPayload> STREAM_CODEC = class_9139.method_56437(
                (buf, p) -> buf.method_10804(p.index()), buf -> new PresetLoadPayload(buf.method_10816()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Player → server: delete the preset at {@code index}. */
    public record PresetDeletePayload(int index) implements class_8710 {
        public static final class_8710.class_9154<PresetDeletePayload> TYPE = id("preset_delete_c2s");
        /**
         * Same index encoding as `PresetLoadPayload`; only the id says whether to apply or delete.
         */
        public static final class_9139<class_9129, PresetDeletePayload> STREAM_CODEC = class_9139.method_56437(
                (buf, p) -> buf.method_10804(p.index()), buf -> new PresetDeletePayload(buf.method_10816()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Player → server: whether the player's pet may push them. */
    public record SetPetCollisionPayload(boolean collide) implements class_8710 {
        public static final class_8710.class_9154<SetPetCollisionPayload> TYPE = id("set_pet_collision_c2s");
        /**
         * Carries one boolean.
         */
        public static final class_9139<class_9129, SetPetCollisionPayload> STREAM_CODEC = class_9139.method_56437(
                (buf, p) -> buf.method_52964(p.collide()), buf -> new SetPetCollisionPayload(buf.readBoolean()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Player → server: name the pet ("" clears the name). */
    public record SetPetNamePayload(String name) implements class_8710 {
        public static final class_8710.class_9154<SetPetNamePayload> TYPE = id("set_pet_name_c2s");
        /**
         * Same string encoding as the other string fields in this class.
         */
        public static final class_9139<class_9129, SetPetNamePayload> STREAM_CODEC = class_9139.method_56437(
                (buf, p) -> buf.method_10814(p.name()), buf -> new SetPetNamePayload(buf.method_19772()));

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Player → server: bring the pet back to its owner. */
    public record RecallPetPayload() implements class_8710 {
        public static final class_8710.class_9154<RecallPetPayload> TYPE = id("recall_pet_c2s");
        /**
         * No fields: the encoder writes nothing and the decoder builds a fresh empty record, so
         * the id alone carries the request.
         */
        public static final class_9139<class_9129, RecallPetPayload> STREAM_CODEC = class_9139.method_56437(
                (buf, p) -> {}, buf -> new RecallPetPayload());

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Server → player: open the wardrobe screen. */
    public record OpenWardrobeS2CPayload() implements class_8710 {
        public static final class_8710.class_9154<OpenWardrobeS2CPayload> TYPE = id("open_wardrobe_s2c");
        /**
         * Likewise empty on the wire; receiving the id is the whole message.
         */
        public static final class_9139<class_9129, OpenWardrobeS2CPayload> STREAM_CODEC = class_9139.method_56437(
                (buf, p) -> {}, buf -> new OpenWardrobeS2CPayload());

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Server → player: the names of the player's presets, in index order. */
    public record SyncPresetsPayload(List<String> names) implements class_8710 {
        public static final class_8710.class_9154<SyncPresetsPayload> TYPE = id("sync_presets_s2c");
        /**
         * Layout is an int count followed by that many strings; for example ["Day", "Night"] goes
         * out as 2, "Day", "Night" and comes back in the same order, so list positions line up
         * with the preset indices used by load and delete.
         */
        public static final class_9139<class_9129, SyncPresetsPayload> STREAM_CODEC = class_9139.method_56437((buf, p) -> {
            buf.method_10804(p.names().size());
            for (String name : p.names()) buf.method_10814(name);
        }, buf -> {
            // The count read here must come from the same int encoding the writer used for
            // `size()`.
            int n = buf.method_10816();
            // The count comes off the wire, so capacity is capped by the bytes left.
            List<String> names = new ArrayList<>(Math.min(n, buf.readableBytes()));
            // The loop runs the full count whatever capacity was reserved, so the list still grows
            // past the cap when needed.
            for (int i = 0; i < n; i++) names.add(buf.method_19772());
            return new SyncPresetsPayload(names);
        });

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }
}
