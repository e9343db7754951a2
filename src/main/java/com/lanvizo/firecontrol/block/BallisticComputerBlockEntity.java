/*
 * Holds the state of one fire-control station block: ballistic settings, the patrol plan, no-fire
 * zones, gunner input, contact claims, statistics and the latest fire report. The server tick
 * refreshes the missile link every tick. Every 10 ticks it also sweeps sensors, runs missile
 * auto-launch, fades stale reports, toggles the block's ACTIVE state, and syncs only when
 * something shown has changed. Mutators call setChanged and then sync, which sends a block update
 * whose tag holds the settings plus transient display data that loadAdditional reads back on the
 * client. Timed inputs such as the designation, the gunner track and trigger, claims and the path
 * are stored with an expiry tick and filtered against the current game time by their accessors.
 */
package com.lanvizo.firecontrol.block;

import com.lanvizo.firecontrol.FcConfig;
import com.lanvizo.firecontrol.FireControl;
import com.lanvizo.firecontrol.control.FireReport;
import com.lanvizo.firecontrol.iff.FtbCompat;
import com.lanvizo.firecontrol.iff.Iff;
import com.lanvizo.firecontrol.iff.ShipBeacons;
import com.lanvizo.firecontrol.missile.MissileAutoLaunch;
import com.lanvizo.firecontrol.missile.MissileLinks;
import com.lanvizo.firecontrol.ship.Ships;
import com.lanvizo.firecontrol.target.AutoTargeting;
import com.lanvizo.firecontrol.target.BaseFinder;
import com.lanvizo.firecontrol.target.Contact;
import com.lanvizo.firecontrol.target.CounterBattery;
import com.lanvizo.firecontrol.target.Sensor;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import dev.ryanhcode.sable.companion.SubLevelAccess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.jetbrains.annotations.Nullable;

/**
 * The fire-control computer: ballistic settings, self-targeting, IFF, the plan
 * queue, no-fire zones and stats. Settings persist; the report syncs for the goggles.
 */
public class BallisticComputerBlockEntity extends BlockEntity implements IHaveGoggleInformation {
    /**
     * Upper bound for spread; both applySettings and readConfig clamp into 0..32.
     */
    public static final int MAX_SPREAD = 32;
    /**
     * The friends text is cut to this many characters before it is split, and parseFriends also
     * caps the result at 64 names.
     */
    public static final int MAX_FRIENDS_LENGTH = 512;
    /** Waypoints per patrol plan; each gets {@link #PLAN_SHOTS} shots. */
    public static final int MAX_PLAN = 16;
    /** No-fire zones a player can define. */
    public static final int MAX_ZONES = 8;
    /**
     * Number of planShotFired calls spent on each waypoint before planIndex moves on.
     */
    public static final int PLAN_SHOTS = 3;
    /**
     * getUpdateTag sends at most this many contacts to clients.
     */
    private static final int SHOWN_CONTACTS = 8;
    /**
     * The log keeps newest entries first and drops the oldest past this count.
     */
    private static final int LOG_SIZE = 8;

    /**
     * Stored by name; an unknown or missing name falls back to AUTO through parse.
     */
    public enum ArcMode { AUTO, LOW, HIGH }
    public enum AimPoint { CENTER_OF_MASS, MIDDLE }
    public enum FireMode { NETWORK, FREE, HOLD }
    /** A hard no-fire rectangle over world x/z (y ignored). */
    public record Zone(double x0, double z0, double x1, double z1) {
        /**
         * Sorts the corners so that x0 <= x1 and z0 <= z1. For example, a=(10,_,-5) and b=(2,_,3)
         * give Zone(2,-5,10,3), whatever order the two picks came in.
         */
        public static Zone of(Vec3 a, Vec3 b) {
            return new Zone(Math.min(a.x, b.x), Math.min(a.z, b.z),
                    Math.max(a.x, b.x), Math.max(a.z, b.z));
        }

        /**
         * Inclusive on all edges, and margin widens every side. With Zone(2,-5,10,3) and margin 2,
         * x=11, z=4 is inside. A margin of 0 still counts points exactly on the border.
         */
        public boolean contains(double x, double z, double margin) {
            return x >= x0 - margin && x <= x1 + margin && z >= z0 - margin && z <= z1 + margin;
        }
    }

    private ArcMode arcMode = ArcMode.AUTO;
    private AimPoint aimPoint = AimPoint.CENTER_OF_MASS;
    private FireMode fireMode = FireMode.NETWORK;
    /**
     * Kept within 0..MAX_SPREAD by every setter.
     */
    private int spread;
    private boolean manual;
    private BlockPos manualTarget = BlockPos.ZERO;
    /**
     * Bitmask of target priorities, always masked with AutoTargeting.ALL_FLAGS. When it is zero,
     * sweep scans nothing.
     */
    private int autoFlags = AutoTargeting.DEFAULT_FLAGS;
    private AutoTargeting.Role role = AutoTargeting.Role.ALL;
    private AutoTargeting.Distribution distribution = AutoTargeting.Distribution.NEAREST;
    private boolean salvo;
    // Which IFF code this station's transponder answers
    private String iffCode = "";
    // What the player picked on the map for the linked guns, and until when it's honoured
    @Nullable private String designatedKey;
    @Nullable private Vec3 designatedPoint;
    /**
     * The far-past sentinel makes the expiry comparison fail at once, so the designation accessors
     * return null.
     */
    private long designatedUntil = -1_000_000L;
    // Patrol plan queue
    private final List<Vec3> plan = new ArrayList<>();
    /**
     * Index of the current waypoint, in 0..plan.size(); a value equal to the size means no
     * waypoint is active.
     */
    private int planIndex;
    /**
     * Shots already fired at the current waypoint, in 0..PLAN_SHOTS-1 between calls.
     */
    private int planShotsDone;
    private final List<Zone> zones = new ArrayList<>();
    // Gunner track and trigger handed in by a turret, with the ticks until they lapse
    @Nullable private String gunnerKey;
    @Nullable private Vec3 gunnerPoint;
    private long gunnerUntil = -1_000_000L;
    private long gunnerFireUntil = -1_000_000L;
    // Contacts claimed by linked guns, with the tick of the claim
    private final Map<String, Long> engaged = new HashMap<>();
    private List<String> friends = new ArrayList<>();
    @Nullable private UUID owner;
    private String ownerName = "";
    private int shots;
    private int hits;
    private int kills;
    private final List<String> log = new ArrayList<>();
    /** Game tick of the last confirmed kill. */
    private long lastKillTick = -1_000_000L;
    /**
     * Paired with pathTick, and served by path(now) only for 20 ticks after setPath.
     */
    private List<Vec3> path = List.of();
    private long pathTick = -1_000_000L;
    private FireReport report = FireReport.IDLE;
    /**
     * The report as it stood at the last sync. report(FireReport) compares against it to decide
     * whether clients need a new copy.
     */
    private FireReport sentReport = FireReport.IDLE;
    private boolean missileLinked;
    /**
     * Game tick of the last sync, used to throttle report-only updates to one every 10 ticks.
     */
    private long lastSync;
    private List<Contact> contacts = List.of();
    private List<Contact> bases = List.of();
    @Nullable private Iff.Allegiance allegiance;
    /**
     * Tick of the last allegiance computation; the cache is rebuilt after 200 ticks.
     */
    private long allegianceTick = -1_000_000L;
    /**
     * Tick of the last base scan. Resetting it to the sentinel forces a rescan on the next sweep.
     */
    private long basesTick = -1_000_000L;
    /**
     * Counts of hostile, friendly and unknown contacts as "h/f/u". A change in this string
     * triggers a sync, and describe splits it back on "/".
     */
    private String contactSummary = "";
    private String lastLaunch = "";
    private long lastLaunchTick = -1_000_000L;
    /**
     * Per-position launch cooldowns handed to MissileAutoLaunch.tick. They are kept only in
     * memory, never written to NBT.
     */
    private final Map<BlockPos, Long> missileCooldowns = new HashMap<>();


    public BallisticComputerBlockEntity(BlockPos pos, BlockState state) {
        super(FireControl.COMPUTER_BE.get(), pos, state);
    }

    public ArcMode arcMode() { return arcMode; }
    public AimPoint aimPoint() { return aimPoint; }
    public FireMode fireMode() { return fireMode; }
    public int spread() { return spread; }
    public boolean manual() { return manual; }
    public BlockPos manualTarget() { return manualTarget; }
    public int autoFlags() { return autoFlags; }
    public AutoTargeting.Role role() { return role; }
    public AutoTargeting.Distribution distribution() { return distribution; }
    public boolean salvo() { return salvo; }
    public String iffCode() { return iffCode; }

    /**
     * Returns null when there is no level or once game time reaches designatedUntil, so an old
     * pick stops steering the guns without being cleared.
     */
    public @Nullable String designatedKey() {
        return level != null && level.getGameTime() < designatedUntil ? designatedKey : null;
    }

    public @Nullable Vec3 designatedPoint() {
        return level != null && level.getGameTime() < designatedUntil ? designatedPoint : null;
    }

    /** A map pick for the linked guns. */
    public void designate(@Nullable String key, @Nullable Vec3 point) {
        designatedKey = key;
        designatedPoint = point;
        // An empty pick clears immediately, a live one holds for 2400 ticks
        designatedUntil = key == null && point == null || level == null ? -1_000_000L : level.getGameTime() + 2400;
        // Because && binds tighter than ||, the pick expires at once when both key and point are
        // null or when there is no level. The fields are still overwritten, but the accessors hide
        // them.
        setChanged();
        sync();
    }

    public List<Vec3> plan() { return plan; }
    public int planIndex() { return planIndex; }

    /** Append a waypoint, up to {@link #MAX_PLAN}. */
    public void addPlanPoint(Vec3 p) {
        // At MAX_PLAN points further waypoints are silently ignored, and nothing is synced.
        if (plan.size() < MAX_PLAN) {
            plan.add(p);
            setChanged();
            sync();
        }
    }

    public void clearPlan() {
        // Resetting the index and shot count makes the next plan start at its first waypoint with
        // a full volley.
        plan.clear();
        planIndex = 0;
        planShotsDone = 0;
        setChanged();
        sync();
    }

    /** The current waypoint, or null when no plan runs. */
    public @Nullable Vec3 planPoint() {
        // Null both for an empty plan and once planIndex has run past the end.
        return planIndex < plan.size() ? plan.get(planIndex) : null;
    }

    /** A turret loosed a shot of the patrol: after the volley, move to the next waypoint. */
    public void planShotFired() {
        // Pre-increment: with PLAN_SHOTS 3, the third call advances. For a plan of two waypoints,
        // the sixth call clears the plan and logs a "P" entry. Intermediate shot counts neither
        // mark the block changed nor sync.
        if (++planShotsDone >= PLAN_SHOTS) {
            planShotsDone = 0;
            planIndex++;
            if (planIndex >= plan.size()) {
                plan.clear();
                planIndex = 0;
                addLog("P", "", 0);
            }
            setChanged();
            sync();
        }
    }

    /** Skip the current waypoint. */
    public void skipPlanPoint() {
        // Setting the count to one short of a volley lets the increment in planShotFired reach
        // PLAN_SHOTS, so skipping reuses the same advance and end-of-plan handling.
        planShotsDone = PLAN_SHOTS - 1;
        planShotFired();
    }

    public List<Zone> zones() { return zones; }

    public void addZone(Zone z) {
        // A zone is rejected when eight already exist, or when either side is under one block. An
        // unsorted Zone also fails here because its difference is negative.
        if (zones.size() < MAX_ZONES && z.x1 - z.x0 >= 1 && z.z1 - z.z0 >= 1) {
            zones.add(z);
            setChanged();
            sync();
        }
    }

    /** Drop every zone containing the point; true if any went. */
    public boolean removeZoneAt(double x, double z) {
        // Margin 0, so a point on a shared edge removes every zone touching it.
        boolean removed = zones.removeIf(zone -> zone.contains(x, z, 0));
        if (removed) {
            setChanged();
            sync();
        }
        return removed;
    }

    /**
     * Returns true at the first zone that, widened by margin, contains the point's x and z; height
     * is never checked.
     */
    public boolean inNoFireZone(Vec3 p, double margin) {
        for (Zone z : zones) if (z.contains(p.x, p.z, margin)) return true;
        return false;
    }

    /** Track and trigger handed in by a turret gunner. */
    public void gunner(@Nullable String key, @Nullable Vec3 point, boolean fire) {
        // With no level there is no clock for the expiry, so the input is dropped.
        if (level == null) return;
        long now = level.getGameTime();
        // Key and point are replaced on every call, nulls included, which clears the track while
        // still refreshing its expiry.
        gunnerKey = key;
        gunnerPoint = point;
        gunnerUntil = now + 30; // 1.5 s of tolerance
        // Only a call with fire set extends the trigger. A later call without it leaves the
        // earlier 15-tick window to run out on its own.
        if (fire) {
            gunnerFireUntil = now + 15; // trigger held for 15 ticks
        }
    }

    public @Nullable String gunnerKey() {
        // Null once 30 ticks pass without a fresh gunner call.
        return level != null && level.getGameTime() < gunnerUntil ? gunnerKey : null;
    }

    public @Nullable Vec3 gunnerPoint() {
        return level != null && level.getGameTime() < gunnerUntil ? gunnerPoint : null;
    }

    public boolean gunnerTrigger() {
        // True only inside the trigger window opened by gunner(..., true).
        return level != null && level.getGameTime() < gunnerFireUntil;
    }

    /** Consumed by a firing gun. */
    public void gunnerFired() {
        // Pushing the expiry into the far past makes gunnerTrigger read false until the next
        // gunner call with fire set.
        gunnerFireUntil = -1_000_000L;
    }

    /** A turret claims a contact; claims lapse after 40 ticks. */
    public void noteEngaged(String key, long now) {
        // A repeated claim on the same key only refreshes its tick.
        engaged.put(key, now);
    }

    public Set<String> engagedKeys(long now) {
        // Prunes claims strictly older than 40 ticks: a claim at tick 100 still counts at 140 and
        // is gone at 141. A copy of the keys is returned, so callers cannot alter the map.
        engaged.values().removeIf(t -> now - t > 40);
        return new HashSet<>(engaged.keySet());
    }

    public void setPath(List<Vec3> path, long now) {
        // The list is stored as given and stamped with the supplied tick.
        this.path = path;
        pathTick = now;
    }

    public List<Vec3> path(long now) {
        // Empty once more than 20 ticks have passed. A path set at tick 500 is served through tick
        // 520.
        return now - pathTick <= 20 ? path : List.of();
    }

    public int shots() { return shots; }
    public int hits() { return hits; }
    public int kills() { return kills; }
    public List<String> log() { return log; }
    public long lastKillTick() { return lastKillTick; }

    /** Counts a shot and logs it with its miss distance. */
    public void recordShot(boolean hit, String label, double miss, long now) {
        // Hits also count as shots, so hits never exceed shots under this method.
        shots++;
        if (hit) hits++;
        addLog(hit ? "H" : "M", label, miss);
        setChanged();
        sync();
    }

    public void recordKill(String label, long now) {
        kills++;
        // Stamps the kill tick that lastKillTick exposes.
        lastKillTick = now;
        addLog("K", label, 0);
        setChanged();
        sync();
    }

    public void resetStats() {
        shots = 0;
        hits = 0;
        kills = 0;
        log.clear();
        setChanged();
        sync();
    }

    private void addLog(String kind, String label, double metres) {
        // Entry format: kind|label|metres; metres is -1 beyond 9999
        String l = label.length() > 40 ? label.substring(0, 40) : label;
        // Example: label "A|B" with miss 12.6 becomes "H|A/B|13". A miss of 10000 is stored as -1.
        // The pipe is replaced so the three fields stay separable.
        log.add(0, kind + "|" + l.replace('|', '/')
                + "|" + (metres > 9999 ? -1 : (int) Math.round(metres)));
        while (log.size() > LOG_SIZE) log.remove(log.size() - 1);
    }

    /** Any auto-targeting switched on for this station's priorities? */
    public boolean autoTargeting() {
        // Builds the mask of every Contact.Kind bit and tests autoFlags against it, so bits
        // outside the contact kinds do not count as auto-targeting.
        int kinds = 0;
        for (Contact.Kind k : Contact.Kind.values()) kinds |= k.bit;
        return (autoFlags & kinds) != 0;
    }

    public List<String> friends() { return friends; }
    public @Nullable UUID owner() { return owner; }
    public String ownerName() { return ownerName; }

    /** Makes the player the owner. */
    public void setOwner(Player player) {
        // Fake players never claim a machine
        if (player instanceof FakePlayer) return;
        // A new owner changes allegiance, so the cached verdict is dropped and rebuilt on next
        // use.
        owner = player.getUUID();
        ownerName = player.getGameProfile().getName();
        allegiance = null;
        setChanged();
        sync();
    }

    /** Whether this player may edit the computer (unowned machines are open to all). */
    public boolean mayEdit(ServerPlayer player) {
        // Ownership is checked by UUID; op level also passes
        if (owner == null || owner.equals(player.getUUID()) || player.hasPermissions(2)) {
            return true;
        }
        // An FTB teammate may edit too
        if (FtbCompat.teamFriend(owner, player.getUUID())) return true;
        // Friends additionally match by (case-insensitive) current name
        String name = player.getGameProfile().getName();
        // Each stored name is trimmed and compared ignoring case with the player's current profile
        // name.
        return friends.stream().anyMatch(f -> f.trim().equalsIgnoreCase(name));
    }

    public void applySettings(ArcMode arc, AimPoint aim, FireMode fire, int spread,
                              boolean manual, BlockPos target, int autoFlags,
                              String friendList, AutoTargeting.Role role) {
        // The short overload keeps the current distribution, salvo and IFF code.
        applySettings(arc, aim, fire, spread, manual, target, autoFlags, friendList,
                role, distribution, salvo, iffCode);
    }

    public void applySettings(ArcMode arc, AimPoint aim, FireMode fire, int spread,
                              boolean manual, BlockPos target, int autoFlags,
                              String friendList, AutoTargeting.Role role,
                              AutoTargeting.Distribution distribution, boolean salvo,
                              String iffCode) {
        this.role = role;
        this.arcMode = arc;
        this.aimPoint = aim;
        this.fireMode = fire;
        // Out-of-range input is clamped, not rejected: 40 becomes 32 and -3 becomes 0.
        this.spread = Mth.clamp(spread, 0, MAX_SPREAD);
        this.manual = manual;
        // immutable() keeps a mutable position passed by the caller from changing the stored
        // target later.
        this.manualTarget = target.immutable();
        // Unknown flag bits are dropped here, so later code sees only known priorities.
        this.autoFlags = autoFlags & AutoTargeting.ALL_FLAGS;
        this.friends = parseFriends(friendList);
        this.distribution = distribution;
        this.salvo = salvo;
        this.iffCode = ShipBeacons.normalize(iffCode);
        // Membership/teams/beacons may have changed since the cached verdict: next use re-asks
        this.allegiance = null;
        // The sentinel makes now - basesTick exceed 100, so the next sweep rescans bases with the
        // new settings.
        this.basesTick = -1_000_000L;
        setChanged();
        sync();
    }

    /** The friends-list field as names: split on commas, semicolons or whitespace, trimmed, bounded. */
    public static List<String> parseFriends(String text) {
        List<String> out = new ArrayList<>();
        String clipped = text.length() > MAX_FRIENDS_LENGTH
                ? text.substring(0, MAX_FRIENDS_LENGTH) : text;
        // Runs of commas, semicolons and whitespace split the text: "x, y;  z" gives [x, y, z]. A
        // leading separator yields an empty first part, which the isBlank check skips.
        for (String part : clipped.split("[,;\\s]+")) {
            if (!part.isBlank() && out.size() < 64) out.add(part.trim());
        }
        return out;
    }

    public List<Contact> contacts() { return contacts; }
    public List<Contact> bases() { return bases; }

    /** Bases and ships together: everything the station can tell a player about. */
    public List<Contact> allContacts() {
        // Without bases the contacts list itself is returned; otherwise a new list holds ships
        // first and then bases.
        if (bases.isEmpty()) return contacts;
        List<Contact> all = new ArrayList<>(contacts);
        all.addAll(bases);
        return all;
    }

    /** The station's cached allegiance, re-asked every 10 s so membership changes apply on the fly. */
    public Iff.Allegiance allegiance(ServerLevel level) {
        // Rebuilt when the cache was cleared (by setOwner, applySettings, pasteConfig or load) or
        // is more than 200 ticks old.
        if (allegiance == null || level.getGameTime() - allegianceTick > 200) {
            allegiance = Iff.Allegiance.of(level, owner, ownerName, friends, iffCode);
            allegianceTick = level.getGameTime();
        }
        return allegiance;
    }

    /** Where the station sits, in world space (it may live on a moving ship). */
    public Vec3 worldCenter() {
        // The block centre is passed through Ships.toWorld, so a station on a moving ship reports
        // its current world position.
        Vec3 c = Vec3.atCenterOf(worldPosition);
        return level == null ? c : Ships.toWorld(Ships.containing(level, worldPosition), c);
    }

    /** Radar sweep: marks the ship's beacons, then scans contacts and bases. */
    private void sweep(ServerLevel level, long now) {
        SubLevelAccess ship = Ships.containing(level, worldPosition);
        UUID shipId = ship == null ? null : ship.getUniqueId();
        // Sweeps run on ticks divisible by 10, so this beacon refresh happens on every other
        // sweep, once per 20 ticks.
        if (ship != null && now % 20 == 0) {
            if (owner != null) ShipBeacons.mark(shipId, owner);
            ShipBeacons.markCode(shipId, iffCode); // the station's own code travels with the hull
        }
        // No priorities set: nothing is scanned
        boolean wantsContacts = autoFlags != 0;
        if (!wantsContacts) {
            // Clearing both lists keeps old contacts from lingering in the summary or the update
            // tag after all priorities are switched off.
            contacts = List.of();
            bases = List.of();
            return;
        }
        Iff.Allegiance a = allegiance(level);
        Vec3 center = worldCenter();
        double range = FcConfig.SENSOR_RANGE.get();
        // Missiles are scanned only when the MISSILE priority bit is set.
        List<Contact> seen = Sensor.scan(level, center, range, a, shipId,
                (autoFlags & Contact.Kind.MISSILE.bit) != 0);
        // Gun contacts come from counter-battery tracking
        if ((autoFlags & Contact.Kind.GUN.bit) != 0) {
            // Counter-battery returns the list that replaces the sensor result.
            seen = CounterBattery.apply(
                    level, seen, center, range, a, shipId);
        }
        contacts = seen;
        // With the BASE bit off, bases are cleared. With it on, the previous bases stay until 100
        // ticks have passed since the last scan.
        if ((autoFlags & Contact.Kind.BASE.bit) == 0) {
            bases = List.of();
        } else if (now - basesTick >= 100) { // base scan every 5 s
            basesTick = now;
            bases = BaseFinder.scan(level, center, FcConfig.BASE_RANGE.get(),
                    FcConfig.HOME_RADIUS.get(), FcConfig.BASE_SCORE.get(), a);
        }
    }

    /** The three shown counts (hostile/friend/unknown), formatted once per sweep for sync on change. */
    private String summarize() {
        // Counts run over ships and bases. For example, two enemies and one friend give "2/1/0".
        int hostile = 0, friendly = 0, unknown = 0;
        for (Contact c : allContacts()) {
            switch (c.side()) {
                case ENEMY -> hostile++;
                case FRIEND -> friendly++;
                case UNKNOWN -> unknown++;
            }
        }
        return hostile + "/" + friendly + "/" + unknown;
    }

    public FireReport report() {
        return report;
    }

    public boolean missileLinked() {
        return missileLinked;
    }

    /** Takes a new fire report. */
    public void report(FireReport r) {
        report = r;
        // Visible changes sync at most every 10 ticks, measured from the last sync;
        // a status change always syncs at once.
        if (level != null && ((!r.looksLike(sentReport) && level.getGameTime() - lastSync >= 10)
                || r.status() != sentReport.status())) {
            sync();
        }
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, BallisticComputerBlockEntity be) {
        // Game time is read before the side check; the client returns without doing any work.
        long now = level.getGameTime();
        if (!(level instanceof ServerLevel server)) return;
        // Refreshed on every server tick, so a link change reaches clients within one tick.
        boolean linkedNow = MissileLinks.refresh(be);
        // Full sweep every 10 ticks; in between only the missile link is kept in sync
        if (now % 10 != 0) {
            // On off ticks, sync happens only if the link state changed.
            if (linkedNow != be.missileLinked) {
                be.missileLinked = linkedNow;
                be.sync();
            }
            return;
        }
        be.sweep(server, now);
        // Records whether the link changed, so this sweep can sync once for everything at the end.
        boolean changed = linkedNow != be.missileLinked;
        be.missileLinked = linkedNow;
        // Auto-launch missiles when the missiles mod is loaded
        if (ModList.get().isLoaded("cbcaeronauticsmissiles")) {
            // A non-null result becomes lastLaunch. getUpdateTag shows it for 200 ticks after the
            // launch tick.
            String launched = MissileAutoLaunch.tick(be, server, be.worldCenter(), now,
                    be.missileCooldowns);
            if (launched != null) {
                be.lastLaunch = launched;
                be.lastLaunchTick = now;
                changed = true;
            }
        }
        String summary = be.summarize();
        if (!summary.equals(be.contactSummary)) {
            be.contactSummary = summary;
            changed = true;
        }
        // A report older than 2 s fades to idle.
        if (be.report.status() != FireReport.Status.IDLE && now - be.report.tick() > 40) {
            // Replaced by a fresh IDLE report stamped now, so the fade does not repeat on later
            // sweeps.
            be.report = FireReport.simple(FireReport.Status.IDLE, now);
            changed = true;
        }
        // Only FIRING and ON_TARGET light the block. The state is written only when it differs,
        // which avoids a block update on every sweep.
        boolean active = be.report.status() == FireReport.Status.FIRING
                || be.report.status() == FireReport.Status.ON_TARGET;
        if (state.getValue(BallisticComputerBlock.ACTIVE) != active) {
            level.setBlock(pos, state.setValue(BallisticComputerBlock.ACTIVE, active), 3);
        }
        // At most one sync per sweep, whatever changed.
        if (changed) be.sync();
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Tells MissileLinks to drop this entity once the block is removed.
        MissileLinks.forget(this);
    }

    /** Pushes the block entity to clients (server side only). */
    private void sync() {
        // Does nothing on the client. On the server it records the time and report that report()
        // throttles against.
        if (level != null && !level.isClientSide()) {
            lastSync = level.getGameTime();
            sentReport = report;
            BlockState s = getBlockState();
            // Sending the same state for old and new asks the level to push this block's update
            // packet to clients.
            level.sendBlockUpdated(worldPosition, s, s, 3);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        writeConfig(tag);
        writeOwner(tag);
        writeState(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        readConfig(tag);
        // A tag without Owner leaves the machine unowned, and so editable by anyone.
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        ownerName = tag.getString("OwnerName");
        readState(tag);
        // Membership may have changed while the chunk was unloaded: re-ask on first use
        allegiance = null;
        // Only the update tag carries the report + shown contacts
        if (tag.contains("Report")) {
            // Reached on clients receiving an update tag. Saved data has no Report, so a world
            // load starts from the field defaults.
            report = FireReport.load(tag.getCompound("Report"));
            missileLinked = tag.getBoolean("MissileLinked");
            contactSummary = tag.getString("Contacts");
            lastLaunch = tag.getString("LastLaunch");
            List<Contact> shown = new ArrayList<>();
            // Entries for which Contact.load returns null are skipped. Because bases were merged
            // before sending, the client sees them inside contacts.
            for (Tag t : tag.getList("Shown", Tag.TAG_COMPOUND)) {
                Contact c = Contact.load((CompoundTag) t);
                if (c != null) shown.add(c);
            }
            contacts = shown;
        }
    }

    // -------- config (also the pasted configuration payload) --------

    /** Writes the portable configuration: settings and filters, never identity. */
    public void writeConfig(CompoundTag tag) {
        // Enums are stored by name, so readConfig can fall back when a name is unknown.
        tag.putString("Arc", arcMode.name());
        tag.putString("AimPoint", aimPoint.name());
        tag.putString("FireMode", fireMode.name());
        tag.putInt("Spread", spread);
        tag.putBoolean("Manual", manual);
        // The target is packed into one long and unpacked by BlockPos.of.
        tag.putLong("ManualTarget", manualTarget.asLong());
        tag.putInt("AutoFlags", autoFlags);
        tag.putString("Role", role.name());
        tag.putString("Distribution", distribution.name());
        tag.putBoolean("Salvo", salvo);
        tag.putString("IffCode", iffCode);
        ListTag list = new ListTag();
        friends.forEach(f -> list.add(StringTag.valueOf(f)));
        tag.put("Friends", list);
        ListTag zl = new ListTag();
        for (Zone z : zones) {
            CompoundTag t = new CompoundTag();
            t.putDouble("X0", z.x0);
            t.putDouble("Z0", z.z0);
            t.putDouble("X1", z.x1);
            t.putDouble("Z1", z.z1);
            zl.add(t);
        }
        tag.put("Zones", zl);
    }

    public void readConfig(CompoundTag tag) {
        // A missing key reads as "", which parse turns into the given default.
        arcMode = parse(ArcMode.class, tag.getString("Arc"), ArcMode.AUTO);
        aimPoint = parse(AimPoint.class, tag.getString("AimPoint"), AimPoint.CENTER_OF_MASS);
        fireMode = parse(FireMode.class, tag.getString("FireMode"), FireMode.NETWORK);
        // Clamped again because a pasted tag can carry any value.
        spread = Mth.clamp(tag.getInt("Spread"), 0, MAX_SPREAD);
        manual = tag.getBoolean("Manual");
        manualTarget = BlockPos.of(tag.getLong("ManualTarget"));
        // Tags without flags fall back to the default priorities
        autoFlags = tag.contains("AutoFlags")
                ? tag.getInt("AutoFlags") & AutoTargeting.ALL_FLAGS : AutoTargeting.DEFAULT_FLAGS;
        role = parse(AutoTargeting.Role.class, tag.getString("Role"), AutoTargeting.Role.ALL);
        distribution = parse(AutoTargeting.Distribution.class, tag.getString("Distribution"),
                AutoTargeting.Distribution.NEAREST);
        salvo = tag.getBoolean("Salvo");
        iffCode = ShipBeacons.normalize(tag.getString("IffCode")); // absent: no code
        friends = new ArrayList<>();
        // Names are taken as stored, without the splitting or limits of parseFriends.
        for (Tag t : tag.getList("Friends", Tag.TAG_STRING)) friends.add(t.getAsString());
        // Existing zones are replaced. Only the count is capped here, at MAX_ZONES; the size check
        // of addZone is not applied.
        zones.clear();
        for (Tag t : tag.getList("Zones", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            if (zones.size() < MAX_ZONES) {
                zones.add(new Zone(c.getDouble("X0"), c.getDouble("Z0"),
                        c.getDouble("X1"), c.getDouble("Z1")));
            }
        }
    }

    /** Applies a pasted configuration live. */
    public void pasteConfig(CompoundTag tag) {
        // Unlike a load, a paste must also invalidate the caches and sync, which the following
        // lines do.
        readConfig(tag);
        // A pasted friends list changes the allegiance: re-ask on next use
        allegiance = null;
        basesTick = -1_000_000L; // base tags depend on the same list: rescan now
        setChanged();
        sync();
    }

    private void writeOwner(CompoundTag tag) {
        // The owner key is omitted when unowned, which loadAdditional detects with hasUUID.
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putString("OwnerName", ownerName);
    }

    private void writeState(CompoundTag tag) {
        ListTag pl = new ListTag();
        for (Vec3 p : plan) {
            CompoundTag t = new CompoundTag();
            t.putDouble("X", p.x);
            t.putDouble("Y", p.y);
            t.putDouble("Z", p.z);
            pl.add(t);
        }
        tag.put("Plan", pl);
        // The index and shot count are saved with the plan, so a volley resumes mid-waypoint after
        // a reload.
        tag.putInt("PlanIndex", planIndex);
        tag.putInt("PlanShots", planShotsDone);
        tag.putInt("Shots", shots);
        tag.putInt("Hits", hits);
        tag.putInt("Kills", kills);
        ListTag ll = new ListTag();
        log.forEach(l -> ll.add(StringTag.valueOf(l)));
        tag.put("Log", ll);
    }

    private void readState(CompoundTag tag) {
        plan.clear();
        for (Tag t : tag.getList("Plan", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            if (plan.size() < MAX_PLAN) {
                plan.add(new Vec3(c.getDouble("X"), c.getDouble("Y"), c.getDouble("Z")));
            }
        }
        // Clamped to 0..size against an edited or shorter plan. A value equal to the size leaves
        // planPoint returning null.
        planIndex = Mth.clamp(tag.getInt("PlanIndex"), 0, Math.max(0, plan.size()));
        planShotsDone = tag.getInt("PlanShots");
        shots = tag.getInt("Shots");
        hits = tag.getInt("Hits");
        kills = tag.getInt("Kills");
        log.clear();
        for (Tag t : tag.getList("Log", Tag.TAG_STRING)) log.add(t.getAsString());
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Carries everything saveAdditional writes, plus the transient display fields that only
        // clients need.
        CompoundTag tag = super.getUpdateTag(registries);
        writeConfig(tag);
        writeOwner(tag);
        writeState(tag);
        tag.put("Report", report.save());
        tag.putBoolean("MissileLinked", missileLinked);
        tag.putString("Contacts", contactSummary);
        // The launch name is sent for 200 ticks after the launch tick, and as an empty string
        // afterwards.
        tag.putString("LastLaunch", level != null && level.getGameTime() - lastLaunchTick < 200
                ? lastLaunch : "");
        // Ship the first eight contacts, sorted by side, then by distance
        Vec3 c = worldCenter();
        List<Contact> sorted = new ArrayList<>(allContacts());
        sorted.sort((x, y) -> {
            // The side whose ordinal is 1 sorts first and all other sides tie. Within a group,
            // contacts are ordered by squared distance from the station's world centre.
            int s = Integer.compare(x.side().ordinal() == 1 ? 0 : 1, y.side().ordinal() == 1 ? 0 : 1);
            return s != 0 ? s : Double.compare(x.pos().distanceToSqr(c), y.pos().distanceToSqr(c));
        });
        ListTag shown = new ListTag();
        // Only the first SHOWN_CONTACTS entries are sent, bounding the packet size.
        for (int i = 0; i < Math.min(SHOWN_CONTACTS, sorted.size()); i++) shown.add(sorted.get(i).save());
        tag.put("Shown", shown);
        return tag;
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the tag built by getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    private static <E extends Enum<E>> E parse(Class<E> type, String name, E fallback) {
        // An empty or unknown name yields the fallback. For example, a tag without "Arc" gives ""
        // and so AUTO.
        try { return Enum.valueOf(type, name); } catch (IllegalArgumentException e) { return fallback; }
    }

    // Goggles: the block name followed by the status lines.
    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // The header is indented four spaces and each status line five, to match the goggle
        // tooltip layout.
        tooltip.add(Component.literal("    ")
                .append(Component.translatable("block.firecontrol.ballistic_computer")));
        describe().forEach(c -> tooltip.add(Component.literal("     ").append(c)));
        return true;
    }

    /** The status lines: report, contact counts, plan, stats and last launch. */
    public List<Component> describe() {
        List<Component> out = describe(report, missileLinked);
        if (!contactSummary.isEmpty()) {
            // The summary is rebuilt from "h/f/u". Anything not splitting into exactly three parts
            // adds no line.
            String[] n = contactSummary.split("/");
            if (n.length == 3) {
                out.add(Component.translatable("gui.firecontrol.contacts",
                                n[0], n[1], n[2]).withStyle(ChatFormatting.GRAY));
            }
        }
        if (!plan.isEmpty()) {
            // Shown 1-based and capped at the plan size: index 2 of 5 reads as 3 of 5.
            out.add(Component.translatable("gui.firecontrol.plan_status",
                    Math.min(planIndex + 1, plan.size()), plan.size()).withStyle(ChatFormatting.AQUA));
        }
        // Statistics appear only after the first recorded shot.
        if (shots > 0) {
            out.add(Component.translatable("gui.firecontrol.stats_line", shots, hits, kills)
                    .withStyle(ChatFormatting.DARK_AQUA));
        }
        // On clients this is empty once the last update tag was sent more than 200 ticks after the
        // launch.
        if (!lastLaunch.isEmpty()) {
            out.add(Component.translatable("gui.firecontrol.missile_away", lastLaunch)
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        return out;
    }

    /** Status lines for a fire report. */
    public static List<Component> describe(FireReport r, boolean missileLinked) {
        List<Component> out = new ArrayList<>();
        out.add(Component.translatable(r.status().key()).withStyle(r.status().color));
        if (!r.target().isEmpty()) {
            out.add(Component.translatable("gui.firecontrol.target", r.target())
                    .withStyle(ChatFormatting.WHITE));
        }
        // Flight time is converted from ticks to seconds: 60 ticks shows as "3.0".
        if (r.range() > 0) {
            out.add(Component.translatable("gui.firecontrol.range",
                    fmt(r.range()), fmt(r.flightTicks() / 20.0)).withStyle(ChatFormatting.GRAY));
        }
        // Aim and lead/miss lines appear only when the report has a solution.
        if (r.hasSolution()) {
            MutableComponent aim = Component.translatable("gui.firecontrol.aim",
                    r.arc(), fmt(r.pitch()), fmt(r.bearing()));
            out.add(aim.withStyle(ChatFormatting.GRAY));
            out.add(Component.translatable("gui.firecontrol.lead_miss",
                    fmt(r.lead()), fmt(r.miss())).withStyle(ChatFormatting.GRAY));
        }
        // An ammo line appears when either the ammo name or the round count is known.
        if (!r.ammo().isEmpty() || r.rounds() != FireReport.UNKNOWN_ROUNDS) {
            out.add(ammoLine(r));
        }
        if (missileLinked) {
            out.add(Component.translatable("gui.firecontrol.missile_linked")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        return out;
    }

    /** The ammo line: name and rounds, dark grey, red once reserve runs low. */
    public static Component ammoLine(FireReport r) {
        // EMPTY, LOADED and UNKNOWN_ROUNDS are sentinel values; any other value is shown as a
        // round count.
        String rounds = switch (r.rounds()) {
            case FireReport.EMPTY -> Component.translatable("gui.firecontrol.ammo.empty").getString();
            case FireReport.LOADED -> Component.translatable("gui.firecontrol.ammo.loaded").getString();
            case FireReport.UNKNOWN_ROUNDS -> "";
            default -> Component.translatable("gui.firecontrol.ammo.rounds", r.rounds()).getString();
        };
        String name = r.ammo().isEmpty() ? "-" : r.ammo();
        MutableComponent line = Component.translatable("gui.firecontrol.ammo",
                rounds.isEmpty() ? name : name + " (" + rounds + ")");
        return line.withStyle(r.lowAmmo() ? ChatFormatting.RED : ChatFormatting.DARK_GRAY);
    }

    private static String fmt(double v) {
        // Locale.ROOT keeps a dot as the decimal separator on every client: 12.345 becomes "12.3".
        return String.format(Locale.ROOT, "%.1f", v);
    }

    /** First computer found on the 6 faces around a control block. */
    public static @Nullable BallisticComputerBlockEntity findAround(Level level, BlockPos pos) {
        // Faces are tried in Direction order and the first match wins. The isLoaded check avoids
        // touching unloaded neighbours.
        for (Direction d : Direction.values()) {
            BlockPos p = pos.relative(d);
            if (level.isLoaded(p) && level.getBlockEntity(p) instanceof BallisticComputerBlockEntity be
                    && !be.isRemoved()) {
                return be;
            }
        }
        return null;
    }
}
