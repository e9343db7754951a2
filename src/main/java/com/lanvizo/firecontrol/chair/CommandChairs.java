/*
 * Runs the command chair on the server: it finds the seat a player occupies, gathers the ballistic
 * computers reachable from it, and sends chair actions and gunner camera shots to those computers.
 * Both handle and gunner first check the player's position (seated in a chair, or near a vehicle
 * camera), and every change goes only to computers that pass mayEdit. map merges every reachable
 * computer's contacts, plan, zones and fire reports with missile, lock and hull warnings into one
 * BattleMapPayload, which handle sends on request and pushHud sends to every seated player. The
 * class keeps no mutable state, so each call recomputes from the world and from the Pings,
 * BatteryBoard and DamageMonitor helpers.
 */
package com.lanvizo.firecontrol.chair;

import com.lanvizo.firecontrol.FcConfig;
import com.lanvizo.firecontrol.FireControl;
import com.lanvizo.firecontrol.block.BallisticComputerBlockEntity;
import com.lanvizo.firecontrol.control.BatteryBoard;
import com.lanvizo.firecontrol.control.FireReport;
import com.lanvizo.firecontrol.iff.Iff;
import com.lanvizo.firecontrol.net.BattleMapPayload;
import com.lanvizo.firecontrol.net.ChairActionPayload;
import com.lanvizo.firecontrol.net.GunnerPayload;
import com.lanvizo.firecontrol.net.OpenCameraPayload;
import com.lanvizo.firecontrol.optic.CameraOptics;
import com.lanvizo.firecontrol.ship.Ships;
import com.lanvizo.firecontrol.target.Contact;
import com.lanvizo.firecontrol.target.Sensor;
import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Server side of the command chair: finds the chair a player sits in, the ballistic computers it
 * reaches, builds the battle-map picture, and handles the chair's controls.
 */
public final class CommandChairs {
    /** Search radius around a chair that is not on a vehicle. */
    private static final int NEARBY = 32;
    /**
     * Used two ways: as the gunner ray length in blocks, and in computers as a limit on squared
     * distance, where 1024 means a radius of 32 blocks.
     */
    private static final double GUNNER_RANGE = 1024.0;

    /**
     * Static helpers only; never instantiated.
     */
    private CommandChairs() {
    }

    /** The command chair the player is seated in, or null. */
    @Nullable
    public static BlockPos chairOf(ServerPlayer player) {
        // A player counts as seated only when riding a Create seat entity whose block position
        // holds a CommandChairBlock, so a plain seat or a chair without a rider gives null.
        Entity vehicle = player.getVehicle();
        if (vehicle instanceof SeatEntity
                && player.level().getBlockState(vehicle.blockPosition()).getBlock() instanceof CommandChairBlock) {
            return vehicle.blockPosition();
        }
        return null;
    }

    /**
     * Every action is ignored unless the sender is seated in a command chair at the moment the
     * payload arrives, so the client cannot act on a chair it has left.
     */
    public static void handle(ServerPlayer player, ChairActionPayload payload) {
        BlockPos chair = chairOf(player);
        if (chair == null) {
            return;
        }
        ServerLevel level = player.serverLevel();
        switch (payload.action()) {
            case ChairActionPayload.OPTIC -> openOptic(player, level, chair);
            case ChairActionPayload.MAP -> PacketDistributor.sendToPlayer(player,
                    map(level, chair, player.getUUID(), player.getGameProfile().getName()));
            case ChairActionPayload.MARK_CONTACT -> mark(player, level, chair, payload.key(), null);
            case ChairActionPayload.MARK_POINT -> mark(player, level, chair, null, payload.point());
            // Plans are cleared first, then mark with no key and no point removes the designation
            // and reports the count as cleared.
            case ChairActionPayload.CLEAR -> {
                for (BallisticComputerBlockEntity computer : editable(player, level, chair)) {
                    computer.clearPlan();
                }
                mark(player, level, chair, null, null);
            }
            // plan and zone edits only reach computers the player may edit
            case ChairActionPayload.PLAN_ADD -> {
                // Ends as the plan size of the last editable computer in iteration order, or 0
                // when none may be edited, so the message still shows even if nothing changed.
                int points = 0;
                for (BallisticComputerBlockEntity computer : editable(player, level, chair)) {
                    computer.addPlanPoint(payload.point());
                    points = computer.plan().size();
                }
                player.displayClientMessage(Component.translatable(
                        "message.firecontrol.plan_added", points).withStyle(ChatFormatting.AQUA), true);
            }
            case ChairActionPayload.ZONE_ADD -> {
                BallisticComputerBlockEntity.Zone zone = BallisticComputerBlockEntity.Zone.of(
                        payload.point(), payload.point2());
                editable(player, level, chair).forEach(computer -> computer.addZone(zone));
                player.displayClientMessage(Component.translatable(
                        "message.firecontrol.zone_added").withStyle(ChatFormatting.GOLD), true);
            }
            case ChairActionPayload.ZONE_REMOVE -> {
                boolean removed = false;
                for (BallisticComputerBlockEntity computer : editable(player, level, chair)) {
                    // The compound assignment always calls removeZoneAt, so every computer drops
                    // the zone, where a short-circuit or would stop after the first success.
                    removed |= computer.removeZoneAt(payload.point().x, payload.point().z);
                }
                if (removed) {
                    player.displayClientMessage(Component.translatable(
                            "message.firecontrol.zone_removed").withStyle(ChatFormatting.GRAY), true);
                }
            }
            // a shared map marker
            case ChairActionPayload.PING -> Pings.add(player, payload.point());
            default -> {
            }
        }
    }

    /** The ballistic computers reachable from this chair that the player may edit. */
    private static List<BallisticComputerBlockEntity> editable(ServerPlayer player, ServerLevel level, BlockPos chair) {
        // Filtering on mayEdit here is what restricts every edit path, including gunner, which
        // passes the camera position instead of a chair.
        return computers(level, chair).stream().filter(c -> c.mayEdit(player)).toList();
    }

    /** Patch the seat's view through a camera on the same vehicle. */
    private static void openOptic(ServerPlayer player, ServerLevel level, BlockPos chair) {
        SubLevel containing = Sable.HELPER.getContaining(level, chair);
        // A chair on the ground, or inside a sublevel that is not a server sublevel, has no
        // vehicle cameras to offer.
        if (!(containing instanceof ServerSubLevel vehicle)) {
            player.displayClientMessage(Component.translatable("message.firecontrol.optic.not_vehicle")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        List<BlockPos> cameras = CameraOptics.camerasOn(level, vehicle);
        if (cameras.isEmpty()) {
            player.displayClientMessage(Component.translatable("message.firecontrol.chair.no_optics")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // The client is given every camera on the vehicle and starts at index 0.
        PacketDistributor.sendToPlayer(player, new OpenCameraPayload(cameras, 0));
    }

    /** Every ballistic computer reachable from this chair: on the same vehicle, or within 32. */
    public static List<BallisticComputerBlockEntity> computers(ServerLevel level, BlockPos chair) {
        List<BallisticComputerBlockEntity> out = new ArrayList<>();
        SubLevel vehicle = Sable.HELPER.getContaining(level, chair);
        int x0;
        int z0;
        int x1;
        int z1;
        // On a vehicle the search covers the chunks of its whole plot; otherwise a box 32 blocks
        // each way around the chair. Example: a chair at x=100 spans (68>>4)=4 to (132>>4)=8,
        // chunks 4 through 8. Arithmetic shift floors negatives, so x=-1 maps to chunk -1.
        if (vehicle instanceof ServerSubLevel server) {
            BoundingBox3ic plot = server.getPlot().getBoundingBox();
            x0 = plot.minX() >> 4;
            z0 = plot.minZ() >> 4;
            x1 = plot.maxX() >> 4;
            z1 = plot.maxZ() >> 4;
        } else {
            x0 = (chair.getX() - NEARBY) >> 4;
            z0 = (chair.getZ() - NEARBY) >> 4;
            x1 = (chair.getX() + NEARBY) >> 4;
            z1 = (chair.getZ() + NEARBY) >> 4;
        }
        for (int cx = x0; cx <= x1; cx++) {
            for (int cz = z0; cz <= z1; cz++) {
                // getChunkNow returns only chunks already loaded, so unloaded chunks are skipped
                // and never loaded by this search.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) {
                    continue;
                }
                for (BlockEntity entity : chunk.getBlockEntities().values()) {
                    if (!(entity instanceof BallisticComputerBlockEntity computer) || entity.isRemoved()) {
                        continue;
                    }
                    // Off a vehicle the chunk box is square, so this squared-distance check trims
                    // it to a sphere of radius 32 around the chair.
                    if (vehicle == null && entity.getBlockPos().distSqr(chair) > GUNNER_RANGE) {
                        continue;
                    }
                    // On a vehicle the sublevel objects are compared by identity, so a computer on
                    // another vehicle whose plot shares chunks is left out.
                    if (vehicle != null && Sable.HELPER.getContaining(level, entity.getBlockPos()) != vehicle) {
                        continue;
                    }
                    out.add(computer);
                }
            }
        }
        return out;
    }

    /** The map picture for a chair (also the HUD push for seated players). */
    public static BattleMapPayload map(ServerLevel level, BlockPos chair, UUID viewer, String viewerName) {
        SubLevel vehicle = Sable.HELPER.getContaining(level, chair);
        // The chair's plot position is turned into world space, which is the centre for every
        // distance sort and threat check below.
        Vec3 origin = Ships.toWorld(vehicle, Vec3.atCenterOf(chair));
        List<BallisticComputerBlockEntity> computers = computers(level, chair);
        long now = level.getGameTime();

        // every gun's contact list, de-duplicated by key
        Map<String, Contact> merged = new LinkedHashMap<>();
        Set<String> engaged = new HashSet<>();
        String designatedKey = "";
        Vec3 designatedPoint = null;
        List<String> turretStatus = new ArrayList<>();
        List<List<Vec3>> turretPaths = new ArrayList<>();
        List<Vec3> plan = List.of();
        int planIndex = 0;
        List<BallisticComputerBlockEntity.Zone> zones = new ArrayList<>();
        int flags = 0;
        int shots = 0;
        int hits = 0;
        int kills = 0;
        // Computers come in chunk and block-entity order, and for contacts, designated key and
        // point and plan the first value found wins; shot counts are summed over all computers,
        // not only the first eight.
        for (BallisticComputerBlockEntity computer : computers) {
            for (Contact contact : computer.allContacts()) {
                // putIfAbsent keeps the first computer's copy of a contact seen by several guns,
                // and the LinkedHashMap keeps first-seen order until the sort.
                merged.putIfAbsent(contact.key(), contact);
            }
            engaged.addAll(computer.engagedKeys(now));
            if (designatedKey.isEmpty() && computer.designatedKey() != null) {
                designatedKey = computer.designatedKey();
            }
            if (designatedPoint == null) {
                designatedPoint = computer.designatedPoint();
            }
            // first mount holding a plan wins
            if (plan.isEmpty() && !computer.plan().isEmpty()) {
                plan = List.copyOf(computer.plan());
                planIndex = computer.planIndex();
            }
            for (BallisticComputerBlockEntity.Zone zone : computer.zones()) {
                // Zones are de-duplicated by the record's equals, so an identical zone held by
                // several computers appears once.
                if (!zones.contains(zone)) {
                    zones.add(zone);
                }
            }
            FireReport report = computer.report();
            // at most eight turret status lines and paths
            if (turretStatus.size() < BattleMapPayload.MAX_GUNS) {
                // One pipe-separated line per gun: status, role, target, rounds, ammo, then
                // shots/hits/kills.
                turretStatus.add(report.status().name() + "|" + computer.role().name()
                        + "|" + report.target() + "|" + report.rounds() + "|" + report.ammo()
                        + "|" + computer.shots() + "/" + computer.hits() + "/" + computer.kills());
                List<Vec3> path = computer.path(now);
                // A path is added only when non-empty, so turretPaths can be shorter than
                // turretStatus and its entries need not line up by index with the status lines.
                if (!path.isEmpty() && turretPaths.size() < BattleMapPayload.MAX_GUNS) {
                    turretPaths.add(path);
                }
            }
            // Low ammo raises the warning only for a gun that is active, so an idle mount or one
            // without a cannon does not raise it.
            if (report.status() != FireReport.Status.IDLE
                    && report.status() != FireReport.Status.NO_CANNON && report.lowAmmo()) {
                flags |= BattleMapPayload.WARN_LOW_AMMO;
            }
            shots += computer.shots();
            hits += computer.hits();
            kills += computer.kills();
        }

        // no guns: a scan from the chair itself at half the sensor range
        Iff.Allegiance viewerAllegiance = Iff.Allegiance.of(level, viewer, viewerName, List.of());
        if (computers.isEmpty()) {
            // Example: a sensor range of 600 gives a 300-block scan from the chair's world
            // position; the vehicle id, or null, is passed on to the scan.
            double range = FcConfig.SENSOR_RANGE.get() / 2.0;
            for (Contact contact : Sensor.scan(level, origin, range, viewerAllegiance,
                    vehicle == null ? null : vehicle.getUniqueId())) {
                merged.putIfAbsent(contact.key(), contact);
            }
        }

        List<BattleMapPayload.Blip> blips = new ArrayList<>();
        List<Contact> sorted = new ArrayList<>(merged.values());
        // Nearest first, by squared distance from the chair, so the MAX_BLIPS cut below drops the
        // farthest contacts.
        sorted.sort((a, b) -> Double.compare(a.pos().distanceToSqr(origin), b.pos().distanceToSqr(origin)));
        for (Contact contact : sorted) {
            if (blips.size() >= BattleMapPayload.MAX_BLIPS) {
                break;
            }
            // Labels longer than 90 characters are cut to their first 90.
            String label = contact.label().length() > 90 ? contact.label().substring(0, 90) : contact.label();
            blips.add(new BattleMapPayload.Blip(contact.key(), contact.kind().name(),
                    contact.side().name(), label, contact.pos(), contact.airborne(),
                    engaged.contains(contact.key())));
        }
        // pings visible to this viewer, with their age in seconds
        List<BattleMapPayload.Ping> pingOut = new ArrayList<>();
        for (Pings.Ping ping : Pings.visibleTo(level, viewer, viewerName)) {
            pingOut.add(new BattleMapPayload.Ping(ping.name(), ping.pos(),
                    (int) ((now - ping.tick()) / 20)));
        }

        UUID vehicleId = vehicle == null ? null : vehicle.getUniqueId();
        if (incomingMissile(level, origin, vehicleId)) {
            flags |= BattleMapPayload.WARN_MISSILE;
        }
        if (lockedOn(level, viewerAllegiance, vehicleId, viewer, now)) {
            flags |= BattleMapPayload.WARN_LOCKED;
        }
        // hull integrity + a parts report: the structure monitor
        int integrity = -1;
        List<BattleMapPayload.Lost> lost = new ArrayList<>();
        if (vehicle instanceof ServerSubLevel server) {
            DamageMonitor.Report damage = DamageMonitor.report(level, server, now);
            integrity = damage.integrity();
            for (DamageMonitor.Lost piece : damage.lost()) {
                lost.add(new BattleMapPayload.Lost(piece.name(),
                        Ships.toWorld(server, Vec3.atCenterOf(piece.plotPos()))));
            }
        }

        return new BattleMapPayload(origin, vehicle != null, computers.size(), blips,
                designatedKey, designatedPoint, turretStatus, plan, planIndex,
                zones, pingOut, turretPaths, flags, shots, hits, kills, integrity, lost);
    }

    /** Is a missile sublevel within 300 blocks threatening this position? */
    static boolean incomingMissile(ServerLevel level, Vec3 origin, @Nullable UUID vehicleId) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return false;
        }
        // The query box is a cube of side 600 around the origin, and the first missile Sensor
        // judges a threat ends the search.
        double radius = 300.0;
        for (SubLevel sub : container.queryIntersecting(new BoundingBox3d(
                origin.x - radius, origin.y - radius, origin.z - radius,
                origin.x + radius, origin.y + radius, origin.z + radius))) {
            if (!sub.isRemoved() && Sensor.isMissile(sub)
                    && Sensor.missileThreat(level, sub, origin, vehicleId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Is anyone who is not a friend engaging our vehicle, its crew, or (off a vehicle) the viewer?
     */
    public static boolean lockedOn(ServerLevel level, Iff.Allegiance mine,
                                   @Nullable UUID vehicle, UUID viewer, long now) {
        // Engagement keys use the same prefixes as contact keys: ship: plus the vehicle id, ent:
        // plus a player id.
        List<String> ours = new ArrayList<>();
        if (vehicle != null) {
            ours.add("ship:" + vehicle);
            // On a vehicle the crew Sensor reports for it is covered along with the ship; off a
            // vehicle only the viewer is covered.
            for (ServerPlayer crew : Sensor.crews(level).getOrDefault(vehicle, List.of())) {
                ours.add("ent:" + crew.getUUID());
            }
        } else {
            ours.add("ent:" + viewer);
        }
        for (String key : ours) {
            for (String engager : BatteryBoard.engagers(key, now)) {
                try {
                    // friendlies painting us is assistance, not a lock
                    if (Iff.playerId(level, mine, UUID.fromString(engager)) != Iff.Side.FRIEND) {
                        return true;
                    }
                } catch (IllegalArgumentException e) {
                    // Any engager string that does not parse as a UUID ends the search with a
                    // lock.
                    return true; // an engager that is not a player id counts as hostile
                }
            }
        }
        return false;
    }

    /** Push the HUD picture to every player in a command chair. */
    public static void pushHud(MinecraftServer server) {
        // Each seated player gets a full map rebuild, including the computer search and sensor
        // checks, on every call.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            BlockPos chair = chairOf(player);
            if (chair != null) {
                PacketDistributor.sendToPlayer(player, map(player.serverLevel(), chair,
                        player.getUUID(), player.getGameProfile().getName()));
            }
        }
    }

    private static void mark(ServerPlayer player, ServerLevel level, BlockPos chair,
                             @Nullable String key, @Nullable Vec3 point) {
        // Counts the computers designated, the editable ones reachable from the chair, shown in
        // the message even when it is 0.
        int designated = 0;
        for (BallisticComputerBlockEntity computer : editable(player, level, chair)) {
            // An empty key is treated like null, so a contact mark and a point mark never both
            // reach a computer as a key.
            computer.designate(key == null || key.isEmpty() ? null : key, point);
            designated++;
        }
        if ((key == null || key.isEmpty()) && point == null) {
            player.displayClientMessage(Component.translatable(
                    "message.firecontrol.chair.cleared", designated).withStyle(ChatFormatting.GRAY), true);
        } else {
            player.displayClientMessage(Component.translatable(
                    "message.firecontrol.chair.marked", designated).withStyle(ChatFormatting.GOLD), true);
        }
    }

    /**
     * The gunner's trigger: a ray from a camera on a vehicle, checked against the player's reach
     * and the lens position, and cut at the first solid block.
     */
    public static void gunner(ServerPlayer player, GunnerPayload payload) {
        ServerLevel level = player.serverLevel();
        // isLoaded is checked first so that reading the block state does not reach into an
        // unloaded position.
        if (!level.isLoaded(payload.optic()) || !level.getBlockState(payload.optic()).is(FireControl.CAMERA.get())) {
            return;
        }
        SubLevel opticShip = Sable.HELPER.getContaining(level, payload.optic());
        if (!(opticShip instanceof ServerSubLevel)) {
            return; // only a camera on a vehicle directs guns
        }
        // the player must be near the camera, and the ray must start at its lens
        Vec3 lens = Ships.toWorld(opticShip, Vec3.atCenterOf(payload.optic()));
        double reach = 68.0;
        if (Sable.HELPER.distanceSquaredWithSubLevels(level, player.getEyePosition(),
                Vec3.atCenterOf(payload.optic())) > reach * reach) {
            return;
        }
        // The ray origin the client sends may lie at most 4 blocks from the lens in world space.
        if (payload.origin().distanceTo(lens) > 4.0) {
            return;
        }
        // Direction vectors with squared length under 0.5 are rejected before normalize, so a zero
        // or near-zero vector never becomes the aim.
        if (payload.dir().lengthSqr() < 0.5) {
            return;
        }
        Vec3 dir = payload.dir().normalize();
        Vec3 far = payload.origin().add(dir.scale(GUNNER_RANGE));
        // The clip starts 2 blocks along the ray, so solid blocks in the first 2 blocks never stop
        // it; it ends at the first collider or 1024 blocks out, and fluids are ignored.
        HitResult wall = level.clip(new ClipContext(payload.origin().add(dir.scale(2.0)), far,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 end = wall.getType() == HitResult.Type.MISS ? far : wall.getLocation();

        // Computers are looked up from the camera's position, which is on a vehicle, so only
        // editable computers on that same vehicle receive the gunner input.
        List<BallisticComputerBlockEntity> computers = editable(player, level, payload.optic());
        String key = lookedAt(level, computers, payload.origin(), dir, end, opticShip.getUniqueId());
        for (BallisticComputerBlockEntity computer : computers) {
            // a target under the crosshair goes by key, otherwise the aim point
            computer.gunner(key, key == null ? end : null, payload.fire());
        }
    }

    /** The known target nearest the crosshair ray: within 6 blocks of it for ships, 3 otherwise. */
    @Nullable
    private static String lookedAt(ServerLevel level, List<BallisticComputerBlockEntity> computers,
                                   Vec3 origin, Vec3 dir, Vec3 end, UUID opticShip) {
        // Contacts up to 2 blocks past the wall hit still count, so a target just behind the
        // struck surface can be picked.
        double length = end.distanceTo(origin) + 2.0;
        String best = null;
        double bestScore = Double.MAX_VALUE;
        for (BallisticComputerBlockEntity computer : computers) {
            for (Contact contact : computer.allContacts()) {
                if (contact.side() == Iff.Side.FRIEND) {
                    continue; // friendlies are never picked
                }
                if (opticShip.equals(contact.id())) {
                    continue; // never our own ship
                }
                Vec3 rel = contact.pos().subtract(origin);
                // along is the projection onto the unit direction; negative means behind the
                // origin.
                double along = rel.dot(dir);
                if (along < 0 || along > length) {
                    continue;
                }
                // off is the perpendicular distance from the contact to the ray line.
                double off = rel.subtract(dir.scale(along)).length();
                double allowed = contact.kind() == Contact.Kind.SHIP ? 6.0 : 3.0;
                // The score adds 0.001 per block along the ray, so near ties go to the closer
                // contact. Example: off 2.0 at 500 blocks scores 2.5, off 2.2 at 100 blocks scores
                // 2.3, and the second wins.
                if (off <= allowed && off + along * 0.001 < bestScore) {
                    bestScore = off + along * 0.001;
                    best = contact.key();
                }
            }
        }
        if (best == null) {
            // no known contact on the ray: the first living entity at the aim point
            for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(end, end).inflate(2.0), LivingEntity::isAlive)) {
                return "ent:" + entity.getUUID();
            }
        }
        return best;
    }
}
