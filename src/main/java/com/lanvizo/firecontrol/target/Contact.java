package com.lanvizo.firecontrol.target;

import com.lanvizo.firecontrol.iff.Iff;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A thing worth firing at. One shared shape for players, ships, mobs, missiles,
 * guns and bases.
 *
 * The key is stable across ticks (e.g. {@code ship:<uuid>} / {@code ent:<uuid>}).
 */
public record Contact(Kind kind, String key, @Nullable UUID id, String label, Iff.Side side,
                      Vec3 pos,
                      /** Above the ground: a flying entity or a ship in the air. */
                      boolean airborne) {
    /**
     * Bit values must stay distinct and below bit 9 so they fit ALL_FLAGS without clashing with
     * MISSILES or UNKNOWN_HOSTILE.
     */
    public enum Kind {
        // lower priority value is engaged first
        MISSILE(0, 1 << 8),
        SHIP(1, 1 << 1),
        GUN(1, 1 << 7),
        PLAYER(2, 1 << 0),
        FLYER(3, 1 << 2),
        /**
         * 8 is bit 3.
         */
        MOB(4, 8),
        BASE(5, 1 << 4);

        /** Priority grade: lower values are preferred. */
        public final int priority;
        /** Bit in the turret's flag word. */
        public final int bit;

        Kind(int priority, int bit) {
            this.priority = priority;
            this.bit = bit;
        }

        /** The kind's display translation key. */
        public String key() {
            return "contact.firecontrol." + name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * The id is not saved, so a loaded contact always has a null id.
     */
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putString("Kind", kind.name());
        t.putString("Key", key);
        t.putString("Label", label);
        t.putString("Side", side.name());
        t.putDouble("X", pos.x);
        t.putDouble("Y", pos.y);
        t.putDouble("Z", pos.z);
        t.putBoolean("Air", airborne);
        return t;
    }

    @Nullable
    public static Contact load(CompoundTag t) {
        try {
            // A missing string reads as empty and so fails valueOf like an unknown name.
            return new Contact(Kind.valueOf(t.getString("Kind")), t.getString("Key"), null,
                    t.getString("Label"),
                    Iff.Side.valueOf(t.getString("Side")),
                    new Vec3(t.getDouble("X"), t.getDouble("Y"), t.getDouble("Z")),
                    t.getBoolean("Air"));
        } catch (IllegalArgumentException e) {
            // Unknown kind or side names drop the contact rather than failing the load.
            return null;
        }
    }
}
