package com.lanvizo.firecontrol.missile;

import com.lanvizo.firecontrol.FcConfig;
import com.lanvizo.firecontrol.block.BallisticComputerBlockEntity;
import com.lanvizo.firecontrol.iff.Iff;
import com.lanvizo.firecontrol.target.AutoTargeting;
import com.lanvizo.firecontrol.target.Contact;
import com.squishy.cbcaeronauticsmissiles.content.mount.MissileMountBlockEntity;
import com.squishy.cbcaeronauticsmissiles.content.network.TargetSolution;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Fires a linked missile mount at a linked computer's target. Cooldown is
 * tracked per <em>mount</em> so a ready launcher is never held back by another
 * mount that just fired; repeat fires on one target respect the global delay.
 */
public final class MissileAutoLaunch {

    /** When each contact was last fired at -- so launchers spread and spaced out. */
    private static final Map<String, Long> LAST_AT_TARGET = new ConcurrentHashMap<>();

    private MissileAutoLaunch() {}

    /**
     * Try to launch from one linked computer's linked mount.
     *
     * @param mountCooldowns BlockPos &rarr; earliest tick this mount may launch again
     * @param now            current game tick
     * @return a short label of what was engaged, or null if nothing launched
     */
    @Nullable
    public static String tick(BallisticComputerBlockEntity computer, ServerLevel level, Vec3 from,
                              long now, Map<BlockPos, Long> mountCooldowns) {
        // Bit 0x40 of the computer's auto flags enables missile launch; with it clear nothing is
        // checked and null is returned.
        int flags = computer.autoFlags();
        // Missile auto-launch flag.
        if ((flags & AutoTargeting.MISSILES) == 0) return null;

        // Per-target spacing in milliseconds of wall-clock time, while the per-mount cooldown
        // below is counted in game ticks (seconds * 20).
        long atTargetMs = FcConfig.MISSILE_COOLDOWN_SECONDS.get() * 1000L;

        for (Direction d : Direction.values()) {
            BlockPos p = computer.getBlockPos().relative(d);
            if (!level.isLoaded(p)) continue;
            if (!(level.getBlockEntity(p) instanceof MissileMountBlockEntity mount)) continue;

            // This mount must be ready itself -- don't let another mount's shot lock it out.
            if (mount.getArmState() != MissileMountBlockEntity.ArmState.ARMED) continue;
            if (!mount.isReady()) continue;
            // A mount with no entry defaults to Long.MIN_VALUE, so it is always past its cooldown.
            if (mountCooldowns.getOrDefault(p, Long.MIN_VALUE) > now) continue;

            // A player-designated point takes priority over live-contact targeting.
            Vec3 point = computer.designatedPoint();
            // Contacts are only scored when no point is designated, so a designated point fully
            // overrides contact selection.
            Contact contact = (point == null) ? choose(computer, flags, from, atTargetMs) : null;
            // Returning instead of continuing is deliberate: the target choice does not depend on
            // the mount, so no later mount would find one either.
            if (contact == null && point == null) return null;   // nothing meets the rules yet

            if (point != null) {
                // One global cooldown for repeated fires on a fixed point.
                if (LAST_AT_TARGET.getOrDefault("mark", Long.MIN_VALUE) > System.currentTimeMillis() - atTargetMs) {
                    return null;
                }
            }
            // Ships with an id get a tracking solution that follows the body; any other contact is
            // aimed at its current position as a ground point.
            TargetSolution solution = (point != null)
                    ? TargetSolution.ground(level.dimension().location(), point)
                    : (contact.kind() == Contact.Kind.SHIP && contact.id() != null)
                            ? TargetSolution.track(contact.id().toString())
                            : TargetSolution.ground(level.dimension().location(), contact.pos());

            if (mount.launchFromNetwork(solution)) {
                // Cooldown is recorded only on a successful launch; a refused launch lets the next
                // adjacent mount try in the same call.
                mountCooldowns.put(p.immutable(),
                        now + FcConfig.MISSILE_COOLDOWN_SECONDS.get() * 20L);
                LAST_AT_TARGET.put(point != null ? "mark" : contact.key(), System.currentTimeMillis());
                return point != null ? "marked spot" : contact.label();
            }
        }
        return null;
    }

    /**
     * Pick the contact to shoot. One criterion ladder (rule fit &rarr; threat &rarr;
     * distance), lowest score wins. Contacts fired at within the cooldown are skipped.
     */
    @Nullable
    private static Contact choose(BallisticComputerBlockEntity computer, int flags, Vec3 from,
                                  long atTargetMs) {
        double maxRange = FcConfig.MISSILE_RANGE.get();
        double minRange = FcConfig.MIN_ENGAGE_RANGE.get();
        // Contacts last fired at after this instant are still spaced out and are skipped.
        long cutoff = System.currentTimeMillis() - atTargetMs;

        Contact best = null;
        double bestScore = Double.MAX_VALUE;
        String designatedId = computer.designatedKey();

        for (Contact c : computer.allContacts()) {
            if (c.kind() != Contact.Kind.SHIP && c.kind() != Contact.Kind.BASE) continue;
            // A player-marked contact jumps the rule gates (but never FRIEND-classified).
            boolean marked = c.key().equals(designatedId) && c.side() != Iff.Side.FRIEND;
            if (!marked && (!AutoTargeting.engageable(c, flags) || !computer.role().allows(c))) continue;
            if (LAST_AT_TARGET.getOrDefault(c.key(), Long.MIN_VALUE) > cutoff) continue;
            double dist = c.pos().distanceTo(from);
            // Range checks apply even to a marked contact.
            if (dist < minRange || dist > maxRange) continue;
            // much lower score = higher priority: marked, then threat, then distance.
            double score = (c.key().equals(designatedId) ? -1_000_000 : 0)
                    + c.kind().priority * 100_000
                    + dist;
            if (score < bestScore) {
                bestScore = score;
                best = c;
            }
        }
        return best;
    }
}
