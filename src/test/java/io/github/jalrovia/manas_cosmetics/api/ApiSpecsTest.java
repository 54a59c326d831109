/*
 * Checks the parsing rules of the API value types from JSON and id strings alone, with no game
 * running. Aura and weapon-particle specs fall back to defaults, clamp out-of-range numbers, drop
 * malformed entries and survive a `toJson`/`fromJson` round trip. Orbit motion tokens, slot and
 * weapon-type lookups, and the float-mode token are checked for trimming and case handling. A
 * cosmetic definition lays its three transforms into one nine-float first-person array.
 */
package io.github.jalrovia.manas_cosmetics.api;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.Optional;
import java.util.Set;
import org.junit.jupiter.api.Test;

class ApiSpecsTest {

    /**
     * The JSON strings below use unquoted keys and single quotes, which Gson's lenient
     * `parseString` accepts.
     */
    private static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }

    @Test
    void auraSpecDefaultsClampsAndRoundTrip() {
        // An empty object yields every default: the default style, no colours, zero particles,
        // size 1, offset 0 and emissive on.
        AuraSpec plain = AuraSpec.fromJson(new JsonObject());
        assertEquals(AuraSpec.DEFAULT_STYLE, plain.styleId());
        assertNull(plain.colors());
        assertEquals(0, plain.particleCount());
        assertEquals(1f, plain.size());
        assertEquals(0f, plain.offset());
        assertTrue(plain.emissive());

        // The five colours exercise two rules: channels clamp to 0..255, so [300,-5,7] becomes
        // [255,0,7], and only the first four entries are kept. The particle count of 5000 is
        // clamped to `MAX_PARTICLES`.
        AuraSpec a = AuraSpec.fromJson(json("{style:'flame',colors:[[300,-5,7],[1,2,3],[1,2,3],[1,2,3],[9,9,9]],"
                + "particle_count:5000,emissive:false,offset:0.5}"));
        assertEquals(4, a.colors().length);
        assertArrayEquals(new int[]{255, 0, 7}, a.colors()[0]);
        assertEquals(AuraSpec.MAX_PARTICLES, a.particleCount());
        JsonObject out = a.toJson();
        // `toJson` leaves out a size still at its default. A default spec therefore serialises to
        // just one property, as the last assertion checks.
        assertFalse(out.has("size"));
        assertEquals(a.particleCount(), AuraSpec.fromJson(out).particleCount());
        assertFalse(AuraSpec.fromJson(out).emissive());
        assertEquals(1, AuraSpec.fromJson(json("{}")).toJson().size());
    }

    @Test
    void weaponParticleSpecIsLenientAndClamped() {
        assertFalse(WeaponParticleSpec.fromJson(null).active());
        // Every field is malformed on purpose: " flame " is trimmed, and of the triggers only
        // 'ATTACK' survives, as 'bogus' and the object are dropped. The count 500 caps at 64, the
        // non-numeric spread falls back to `DEFAULT_SPREAD`, a speed of -1 rises to 0, and an
        // interval of 0 rises to 1 tick.
        WeaponParticleSpec s = WeaponParticleSpec.fromJson(json(
                "{particle:' flame ',on:['ATTACK','bogus',{}],count:500,spread:'x',speed:-1,interval:0}"));
        assertEquals("flame", s.particle());
        assertEquals(Set.of(WeaponParticleSpec.Trigger.ATTACK), s.triggers());
        assertEquals(64, s.count());
        assertEquals(WeaponParticleSpec.DEFAULT_SPREAD, s.spread());
        assertEquals(0f, s.speed());
        assertEquals(1, s.intervalTicks());
        assertTrue(s.emitsOn(WeaponParticleSpec.Trigger.ATTACK));
        assertFalse(s.emitsOn(WeaponParticleSpec.Trigger.USE));
        assertEquals(s.triggers(), WeaponParticleSpec.fromJson(s.toJson()).triggers());
    }

    @Test
    void orbitMotionNormalisesTokens() {
        // Tokens are trimmed but not lowercased, so "Spin" and a bare "anim:" with no name both
        // fall back to "auto".
        assertEquals("auto", OrbitMotion.normalise(null));
        assertEquals("spin", OrbitMotion.normalise(" spin "));
        assertEquals("auto", OrbitMotion.normalise("Spin"));
        assertEquals("auto", OrbitMotion.normalise("anim:"));
        assertEquals("anim:wave", OrbitMotion.normalise("anim:wave"));
        // With "auto", the boolean flag alone flips the result; an "anim:" token never spins in
        // place.
        assertFalse(OrbitMotion.spinsInPlace("anim:wave", false));
        assertTrue(OrbitMotion.spinsInPlace("auto", false));
        assertFalse(OrbitMotion.spinsInPlace("auto", true));
    }

    @Test
    void slotAndWeaponTypeLookup() {
        // Slot ids are lowercase and matched exactly, and an unknown id gives an empty Optional.
        // Only `WEAPON`, not `WEAPON_AURA`, counts as a weapon slot.
        assertEquals(Optional.of(CosmeticSlot.WEAPON_AURA), CosmeticSlot.fromId("weapon_aura"));
        assertEquals(Optional.empty(), CosmeticSlot.fromId("WEAPON"));
        assertTrue(CosmeticSlot.WEAPON.isWeaponSlot());
        assertFalse(CosmeticSlot.WEAPON_AURA.isWeaponSlot());
        assertEquals("magic_staff", WeaponType.MAGIC_STAFF.getId());
        assertEquals(WeaponType.MAGIC_STAFF, WeaponType.fromId("magic_staff"));
        // Unlike slots, weapon-type lookup never fails: an unknown or null id resolves to `ANY`.
        assertEquals(WeaponType.ANY, WeaponType.fromId("laser"));
        assertEquals(WeaponType.ANY, WeaponType.fromId(null));
    }

    @Test
    void definitionMirrorsFirstPersonAndNormalisesFloats() {
        // A null weapon type on a weapon-slot definition becomes `ANY`, and the three float arrays
        // are laid end to end into nine values in constructor order.
        CosmeticDefinition d = new CosmeticDefinition("manas_cosmetics:blade", "Blade", CosmeticSlot.WEAPON, null,
                new float[]{1, 2, 3}, new float[]{4, 5, 6}, new float[]{7, 8, 9}, null, null, null, null, null,
                null, null, true);
        assertEquals("blade", d.path());
        assertEquals(WeaponType.ANY, d.weaponType());
        assertArrayEquals(new float[]{1, 2, 3, 4, 5, 6, 7, 8, 9}, d.effectiveFirstPerson());
        assertSame(AuraSpec.DEFAULT, d.effectiveAuraSpec());
        // `withTransform` places its first array last: ({2,2,2},{0,1,0},{0,0,90}) yields 0,1,0,
        // 0,0,90, 2,2,2.
        CosmeticDefinition moved = d.withTransform(new float[]{2, 2, 2}, new float[]{0, 1, 0}, new float[]{0, 0, 90});
        assertArrayEquals(new float[]{0, 1, 0, 0, 0, 90, 2, 2, 2}, moved.effectiveFirstPerson());
        assertNull(CosmeticDefinition.normaliseFloats(null));
        assertNull(CosmeticDefinition.normaliseFloats("sometimes"));
        // Unlike `OrbitMotion`, this token is both trimmed and lowercased, and an unknown word
        // gives null rather than a default.
        assertEquals("auto", CosmeticDefinition.normaliseFloats(" AUTO "));
    }
}
