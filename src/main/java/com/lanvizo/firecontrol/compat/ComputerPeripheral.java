/*
 * Exposes one ballistic computer block entity to ComputerCraft Lua programs under the peripheral
 * type "ballistic_computer". Read functions copy the computer's report, contacts, statistics and
 * settings into fresh maps and lists, with enum values as lowercase names, so scripts get plain
 * tables. Each settings setter reads every current setting, swaps in one parsed value and pushes
 * the whole set back through apply, which also carries over the aim point, spread, manual target
 * and friends. Every Lua function is marked to run on the server main thread.
 */
package com.lanvizo.firecontrol.compat;

import com.lanvizo.firecontrol.block.BallisticComputerBlockEntity;
import com.lanvizo.firecontrol.control.FireReport;
import com.lanvizo.firecontrol.target.AutoTargeting;
import com.lanvizo.firecontrol.target.Contact;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.IPeripheral;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/**
 * Computer access to a ballistic computer: status, contacts, settings,
 * designation, the stored plan, no-fire zones, and the hit statistics.
 */
public final class ComputerPeripheral implements IPeripheral {
    private final BallisticComputerBlockEntity computer;

    public ComputerPeripheral(BallisticComputerBlockEntity computer) {
        this.computer = computer;
    }

    @Override
    public String getType() {
        return "ballistic_computer";
    }

    @Override
    public boolean equals(IPeripheral other) {
        // Two wrappers are equal only when they wrap the very same block entity instance, not
        // merely an equal one.
        return other instanceof ComputerPeripheral p && p.computer == computer;
    }

    @Override
    public Object getTarget() {
        return computer;
    }

    @LuaFunction(mainThread = true)
    public final Map<String, Object> getStatus() {
        FireReport r = computer.report();
        Map<String, Object> m = new HashMap<>();
        m.put("status", r.status().name().toLowerCase(Locale.ROOT));
        m.put("target", r.target());
        m.put("range", r.range());
        // The report's time of flight is in game ticks; dividing by 20 ticks per second gives
        // seconds, so 30 ticks becomes 1.5.
        m.put("flightTime", r.flightTicks() / 20.0);
        m.put("lead", r.lead());
        m.put("pitch", r.pitch());
        m.put("bearing", r.bearing());
        m.put("miss", r.miss());
        m.put("arc", r.arc());
        m.put("ammo", r.ammo());
        // Maps the report's special round counts to numbers a script can compare: a real count
        // passes through, LOADED (-2) becomes 1, EMPTY (-3) becomes 0, and anything else, such as
        // UNKNOWN_ROUNDS, becomes -1.
        m.put("rounds", r.rounds() >= 0 ? r.rounds()
                : r.rounds() == FireReport.LOADED ? 1 : r.rounds() == FireReport.EMPTY ? 0 : -1);
        m.put("lowAmmo", r.lowAmmo());
        m.put("missileLinked", computer.missileLinked());
        return m;
    }

    /** Every contact the computer currently knows about. */
    @LuaFunction(mainThread = true)
    public final List<Map<String, Object>> getContacts() {
        List<Map<String, Object>> out = new ArrayList<>();
        // The center is read once, so every contact's distance is measured from the same point.
        Vec3 c = computer.worldCenter();
        for (Contact k : computer.allContacts()) {
            Map<String, Object> m = new HashMap<>();
            m.put("key", k.key());
            m.put("kind", k.kind().name().toLowerCase(Locale.ROOT));
            m.put("side", k.side().name().toLowerCase(Locale.ROOT));
            m.put("name", k.label());
            m.put("x", k.pos().x);
            m.put("y", k.pos().y);
            m.put("z", k.pos().z);
            m.put("distance", k.pos().distanceTo(c));
            m.put("airborne", k.airborne());
            out.add(m);
        }
        return out;
    }

    @LuaFunction(mainThread = true)
    public final Map<String, Object> getStats() {
        Map<String, Object> m = new HashMap<>();
        m.put("shots", computer.shots());
        m.put("hits", computer.hits());
        m.put("kills", computer.kills());
        // Percentage of shots that hit, for example 3 hits of 4 shots gives 75.0; it reports 0.0
        // when no shots have been fired instead of dividing by zero.
        m.put("accuracy", computer.shots() == 0 ? 0.0 : computer.hits() * 100.0 / computer.shots());
        // The log and friends are copied into new lists, so the returned table is a snapshot.
        m.put("log", new ArrayList<>(computer.log()));
        return m;
    }

    @LuaFunction(mainThread = true)
    public final Map<String, Object> getSettings() {
        Map<String, Object> m = new HashMap<>();
        m.put("arc", lower(computer.arcMode()));
        m.put("fireMode", lower(computer.fireMode()));
        m.put("role", lower(computer.role()));
        m.put("distribution", lower(computer.distribution()));
        m.put("salvo", computer.salvo());
        m.put("spread", computer.spread());
        m.put("iffCode", computer.iffCode());
        m.put("owner", computer.ownerName());
        m.put("friends", new ArrayList<>(computer.friends()));
        Map<String, Object> auto = new HashMap<>();
        // autoTargets holds one boolean per contact kind, keyed by its lowercase name, true when
        // that kind's bit is set in the auto-targeting flags.
        for (Contact.Kind k : Contact.Kind.values()) {
            auto.put(lower(k), (computer.autoFlags() & k.bit) != 0);
        }
        // Two flags that are not contact kinds use the fixed keys "unknown" and "launch", the same
        // names setAutoTarget accepts.
        auto.put("unknown", (computer.autoFlags() & AutoTargeting.UNKNOWN_HOSTILE) != 0);
        auto.put("launch", (computer.autoFlags() & AutoTargeting.MISSILES) != 0);
        m.put("autoTargets", auto);
        return m;
    }

    @LuaFunction(mainThread = true)
    public final void setFireMode(String mode) throws LuaException {
        // Each setter rebuilds the full argument list from the current values and replaces just
        // one; parse throws a LuaException for an unrecognised name before apply is reached.
        apply(computer.arcMode(), parse(BallisticComputerBlockEntity.FireMode.class, mode), computer.autoFlags(),
                computer.role(), computer.distribution(), computer.salvo(), computer.iffCode());
    }

    @LuaFunction(mainThread = true)
    public final void setArc(String arc) throws LuaException {
        apply(parse(BallisticComputerBlockEntity.ArcMode.class, arc), computer.fireMode(), computer.autoFlags(),
                computer.role(), computer.distribution(), computer.salvo(), computer.iffCode());
    }

    @LuaFunction(mainThread = true)
    public final void setRole(String role) throws LuaException {
        apply(computer.arcMode(), computer.fireMode(), computer.autoFlags(), parse(AutoTargeting.Role.class, role),
                computer.distribution(), computer.salvo(), computer.iffCode());
    }

    @LuaFunction(mainThread = true)
    public final void setDistribution(String d) throws LuaException {
        apply(computer.arcMode(), computer.fireMode(), computer.autoFlags(), computer.role(),
                parse(AutoTargeting.Distribution.class, d), computer.salvo(), computer.iffCode());
    }

    @LuaFunction(mainThread = true)
    public final void setSalvo(boolean on) {
        apply(computer.arcMode(), computer.fireMode(), computer.autoFlags(), computer.role(), computer.distribution(),
                on, computer.iffCode());
    }

    @LuaFunction(mainThread = true)
    public final void setIffCode(String code) {
        apply(computer.arcMode(), computer.fireMode(), computer.autoFlags(), computer.role(), computer.distribution(),
                computer.salvo(), code);
    }

    @LuaFunction(mainThread = true)
    public final void setAutoTarget(String kind, boolean on) throws LuaException {
        // The two extra keys are matched first, case-insensitively; any other name must parse as a
        // contact kind and supplies that kind's bit.
        int bit = switch (kind.toLowerCase(Locale.ROOT)) {
            case "unknown" -> AutoTargeting.UNKNOWN_HOSTILE;
            case "launch" -> AutoTargeting.MISSILES;
            default -> parse(Contact.Kind.class, kind).bit;
        };
        // Turning a flag on ORs the bit in and turning it off masks it out, leaving other bits
        // alone: flags 0b0101 with bit 0b0100 switched off gives 0b0001.
        int flags = on ? computer.autoFlags() | bit : computer.autoFlags() & ~bit;
        apply(computer.arcMode(), computer.fireMode(), flags, computer.role(), computer.distribution(),
                computer.salvo(), computer.iffCode());
    }

    /** Applies the given settings, keeping the current aim point, spread, manual target and friends. */
    private void apply(BallisticComputerBlockEntity.ArcMode arc, BallisticComputerBlockEntity.FireMode fire,
                       int flags, AutoTargeting.Role role,
                       AutoTargeting.Distribution distribution, boolean salvo,
                       String code) {
        // applySettings takes the friends as one comma-separated string, so the current list is
        // joined back into that form, for example [a, b] becomes "a,b".
        computer.applySettings(arc, computer.aimPoint(), fire, computer.spread(), computer.manual(),
                computer.manualTarget(), flags, String.join(",", computer.friends()), role, distribution, salvo, code);
    }

    @LuaFunction(mainThread = true)
    public final void designate(double x, double y, double z) {
        // A null key with a position designates a world point; designateContact passes a key with
        // no position, and clearDesignation passes neither.
        computer.designate(null, new Vec3(x, y, z));
    }

    /** Designates a contact by its key. */
    @LuaFunction(mainThread = true)
    public final void designateContact(String key) {
        computer.designate(key, null);
    }

    @LuaFunction(mainThread = true)
    public final void clearDesignation() {
        computer.designate(null, null);
    }

    /** Appends a point to the plan and returns the plan's new size. */
    @LuaFunction(mainThread = true)
    public final int addPlanPoint(double x, double y, double z) {
        computer.addPlanPoint(new Vec3(x, y, z));
        // The plan size is read back after addPlanPoint returns, so the result reflects whatever
        // that call changed.
        return computer.plan().size();
    }

    @LuaFunction(mainThread = true)
    public final void clearPlan() {
        computer.clearPlan();
    }

    @LuaFunction(mainThread = true)
    public final int addNoFireZone(double x0, double z0, double x1, double z1) {
        // The zone is given by two x/z corners; y is set to 0 for both, and the zone count after
        // adding is returned.
        computer.addZone(BallisticComputerBlockEntity.Zone.of(new Vec3(x0, 0, z0), new Vec3(x1, 0, z1)));
        return computer.zones().size();
    }

    @LuaFunction(mainThread = true)
    public final void clearNoFireZones() {
        // Clears by repeatedly removing the first zone through removeZoneAt at its center, the
        // midpoint of its x and z bounds (x0 10 and x1 20 give x 15), re-reading the list each
        // pass until it is empty.
        while (!computer.zones().isEmpty()) {
            BallisticComputerBlockEntity.Zone z = computer.zones().get(0);
            computer.removeZoneAt((z.x0() + z.x1()) / 2.0, (z.z0() + z.z1()) / 2.0);
        }
    }

    @LuaFunction(mainThread = true)
    public final void resetStats() {
        computer.resetStats();
    }

    private static String lower(Enum<?> e) {
        return e.name().toLowerCase(Locale.ROOT);
    }

    private static <E extends Enum<E>> E parse(Class<E> type, String name) throws LuaException {
        try {
            // Normalises the script's text to an enum constant name: trimmed, uppercased, with
            // spaces and hyphens turned into underscores, so "No-Fire zone" becomes NO_FIRE_ZONE.
            return Enum.valueOf(type, name.trim().toUpperCase(Locale.ROOT).replace(' ', '_').replace('-', '_'));
        } catch (IllegalArgumentException e) {
            // On no match the error lists every accepted value in the same lowercase form the
            // getters return.
            List<String> names = new ArrayList<>();
            for (E v : type.getEnumConstants()) {
                names.add(lower(v));
            }
            throw new LuaException("unknown value '" + name + "', expected one of " + String.join(", ", names));
        }
    }
}
