/*
 * Builds a ballistic description of a mounted cannon's next shot and the world-space pivot and
 * barrel axis used to aim it. loadout picks a path by contraption kind: big cannons walk the bore
 * and total charge from the propellant and the first complete projectile, laser cannons get a
 * fixed flat shell, and other cannons read the autocannon breech's next round and ammo count.
 * Gravity and drag come from the projectile's ballistic properties, read through a cached
 * reflective getter, and are scaled by the dimension's multipliers. Spawn distances are measured
 * along the bore with alongBore, and aim maps its result through a ship's pose when the cannon
 * sits on one.
 */
package com.lanvizo.firecontrol.cannon;

import com.happysg.radar.compat.cbc.CannonUtil;
import com.lanvizo.firecontrol.FireControl;
import com.lanvizo.firecontrol.ballistics.ShellModel;
import com.lanvizo.firecontrol.ballistics.V3;
import com.lanvizo.firecontrol.ship.Ships;

import dev.ryanhcode.sable.companion.SubLevelAccess;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import rbasamoyai.createbigcannons.cannon_control.contraption.AbstractMountedCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.MountedAutocannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.MountedBigCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;
import rbasamoyai.createbigcannons.cannons.autocannon.IAutocannonBlockEntity;
import rbasamoyai.createbigcannons.cannons.autocannon.breech.AbstractAutocannonBreechBlockEntity;
import rbasamoyai.createbigcannons.cannons.big_cannons.IBigCannonBlockEntity;
import rbasamoyai.createbigcannons.config.CBCConfigs;
import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import rbasamoyai.createbigcannons.munitions.autocannon.AutocannonAmmoItem;
import rbasamoyai.createbigcannons.munitions.autocannon.ammo_container.AutocannonAmmoContainerItem;
import rbasamoyai.createbigcannons.munitions.big_cannon.AbstractBigCannonProjectile;
import rbasamoyai.createbigcannons.munitions.big_cannon.ProjectileBlock;
import rbasamoyai.createbigcannons.munitions.big_cannon.propellant.BigCannonPropellantBlock;
import rbasamoyai.createbigcannons.munitions.big_cannon.propellant.IntegratedPropellantProjectile;
import rbasamoyai.createbigcannons.munitions.config.DimensionMunitionProperties;
import rbasamoyai.createbigcannons.munitions.config.DimensionMunitionPropertiesHandler;
import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;

/** Reads a mounted cannon's setup (loaded ammo, what is in the bore, and where the muzzle is) and
 * turns it into a {@link ShellModel} for the fire-control maths.
 *
 * For big cannons the bore is walked from the start position while barrel blocks continue, summing
 * the loaded propellant and reading the rammed projectile from the blocks on the way.
 */
public final class CannonProbe {

  /**
   * Ballistics used for autocannons when the breech has no readable next round, or when that
   * round's properties cannot be read.
   */
  private static final BallisticPropertiesComponent AUTOCANNON_FALLBACK =
      new BallisticPropertiesComponent(-0.025, 0.01, false, 0, 0, 0, 0);

  /** The loaded round as a shell, its ammo name, whether the cannon is a laser, and the rounds
   * available (negative when not counted). */
  public record Loadout(ShellModel shell, String ammo, boolean laser, int rounds) {
    /**
     * Leaves rounds at -1, the value used for laser and non-cannon loadouts.
     */
    public Loadout(ShellModel shell, String ammo, boolean laser) {
      this(shell, ammo, laser, -1);
    }
  }

  /** The loaded round as a predictor shell; an empty, velocity-less shell if the barrel is unloaded. */
  public static Loadout loadout(ServerLevel level, PitchOrientedContraptionEntity poce) {
    // A contraption that is not a mounted cannon gets a zero-speed shell with undimensioned
    // gravity, no spawn offset and no inherited velocity.
    if (!(poce.getContraption() instanceof AbstractMountedCannonContraption cannon)) {
      return new Loadout(new ShellModel(0, -0.05, 0, false, 0, false, 0), "", false);
    }
    DimensionMunitionProperties dim = DimensionMunitionPropertiesHandler.getProperties(level);
    // The same config flag goes into every big cannon and autocannon shell, so callers can add the
    // carrier's velocity to the shot.
    boolean inherit = CBCConfigs.server().compat.sableProjectilesInheritPhysicsObjectVelocity.get();
    Direction o = cannon.initialOrientation();

    // -------- big cannon: walk the bore, sum the propellant, find any loaded shell --------
    if (cannon instanceof MountedBigCannonContraption) {
      BlockPos pos = cannon.getStartPos();
      float charges = 0;
      List<StructureTemplate.StructureBlockInfo> projectileBlocks = new ArrayList<>();
      AbstractBigCannonProjectile projectile = null;
      String ammo = "";
      // The walk stops at the first position without a big cannon block entity, or after 256
      // steps, leaving pos on that first non-barrel position.
      for (int i = 0;
          i < 256 && cannon.presentBlockEntities.get(pos) instanceof IBigCannonBlockEntity cbe;
          i++, pos = pos.relative(o)) {
        StructureTemplate.StructureBlockInfo info = cbe.cannonBehavior().block();
        Block block = info.state().getBlock();
        if (info.state().isAir()) {
          // an air gap after propellant but before any projectile costs one unit of charge
          if (projectile == null && projectileBlocks.isEmpty() && charges > 0)
            charges = Math.max(charges - 1, 0);
        } else if (!(block instanceof BigCannonPropellantBlock prop)
            || block instanceof ProjectileBlock<?>) {
          // Only the first projectile counts: its blocks gather until isComplete reports a whole
          // shell, and projectile blocks found after that are ignored.
          if (block instanceof ProjectileBlock<?> projBlock && projectile == null) {
            projectileBlocks.add(info);
            if (projBlock.isComplete(projectileBlocks, o)) {
              projectile = projBlock.getProjectile(level, projectileBlocks);
              // A completed projectile can add its own charge power, and integrated-propellant
              // shells add their built-in charge, clamped at zero.
              charges += projectile.addedChargePower();
              if (projectile instanceof IntegratedPropellantProjectile pro)
                charges += Math.max(0, pro.getChargePower());
              // The ammo name comes from the block that completed the projectile.
              ammo = info.state().getBlock().getName().getString();
            }
          }
        } else if (projectile == null) charges += Math.max(0, prop.getChargePower(info));
      }
      // Spawn is the bore coordinate two blocks past the first non-barrel position, less 2; for
      // example, facing +Z with barrel blocks at z=0..4, pos ends at z=5, alongBore(z=6) is 6 and
      // spawn is 4.
      double spawn = alongBore(pos.relative(o), o) - 2;
      BallisticPropertiesComponent bp = projectile == null ? null : ballistics(projectile);
      // An unloaded barrel, unreadable ballistics or zero charge keeps gravity and spawn but has
      // zero speed, and is flagged with rounds -3.
      if (projectile == null || bp == null || charges <= 0)
        return new Loadout(
            new ShellModel(
                0,
                -0.05 * dim.gravityMultiplier(),
                0,
                false,
                Math.max(0, spawn),
                inherit,
                0),
            ammo,
            false,
            -3);
      // A loaded big cannon passes the summed charges as the shell's speed value and is flagged
      // with rounds -2.
      return new Loadout(
          new ShellModel(
              charges,
              bp.gravity() * dim.gravityMultiplier(),
              bp.drag() * dim.dragMultiplier(),
              bp.isQuadraticDrag(),
              Math.max(0, spawn),
              inherit,
              0),
          ammo,
          false,
          -2);
    }

    // -------- laser and autocannon --------
    if (CannonUtil.isLaserCannon(cannon))
      return new Loadout(new ShellModel(64, 0, 0, false, 1, false, 0), "laser", true);

    // Autocannon muzzle speed comes from the cannon as a whole, not from the round in the breech.
    float speed = CannonUtil.getInitialVelocity(cannon, level);
    BallisticPropertiesComponent bp = AUTOCANNON_FALLBACK;
    String ammo = "";
    int rounds = -1;
    // Ammo and round counts are read only when the start position holds an autocannon breech;
    // otherwise rounds stays -1 and the fallback ballistics apply.
    if (cannon instanceof MountedAutocannonContraption
        && cannon.presentBlockEntities.get(cannon.getStartPos())
            instanceof AbstractAutocannonBreechBlockEntity breech) {
      // The first stack in the input buffer is the next round, and its projectile supplies the
      // ballistics and hover name.
      ItemStack next = breech.getInputBuffer().peekFirst();
      if (next != null && next.getItem() instanceof AutocannonAmmoItem round) {
        AbstractCannonProjectile projectile = round.getAutocannonProjectile(next, level);
        BallisticPropertiesComponent found = ballistics(projectile);
        if (found != null) bp = found;
        ammo = next.getHoverName().getString();
      }
      // The total counts every stack in the input buffer plus the attached magazine's ammo, so a
      // magazine-only breech still reports rounds.
      rounds = 0;
      for (ItemStack s : breech.getInputBuffer()) rounds += s.getCount();
      ItemStack mag = breech.getMagazine();
      if (!mag.isEmpty()) rounds += AutocannonAmmoContainerItem.getTotalAmmoCount(mag);
    }
    // bore position one block past the first non-barrel block after the breech, less half a block
    double spawn =
        muzzleDistance(cannon, o, be -> be instanceof IAutocannonBlockEntity, cannon.getStartPos().relative(o)) - 0.5;
    // The autocannon's lifetime in ticks goes to the shell model.
    int life = CannonUtil.getAutocannonLifetimeTicks(cannon);
    return new Loadout(
        new ShellModel(
            speed,
            bp.gravity() * dim.gravityMultiplier(),
            bp.drag() * dim.dragMultiplier(),
            bp.isQuadraticDrag(),
            Math.max(0, spawn),
            inherit,
            life),
        ammo,
        false,
        rounds);
  }

  /** Bore position just past the barrel blocks matching {@code barrel}, starting at {@code from}. */
  private static double muzzleDistance(
      AbstractMountedCannonContraption cannon, Direction o, Predicate<BlockEntity> barrel, BlockPos from) {
    // A null block entity fails an instanceof test, so the walk ends at the first empty position
    // or after 256 steps.
    BlockPos pos = from;
    for (int i = 0; i < 256 && barrel.test(cannon.presentBlockEntities.get(pos)); i++, pos = pos.relative(o))
      ;
    // Like the big cannon path, the result is measured one position beyond where the walk stopped.
    return alongBore(pos.relative(o), o);
  }

  /**
   * Projects a block position onto the bore axis as a signed coordinate; for NORTH the step is z =
   * -1, so (2, 0, -5) gives 5.
   */
  private static double alongBore(BlockPos pos, Direction o) {
    return pos.getX() * o.getStepX() + pos.getY() * o.getStepY() + pos.getZ() * o.getStepZ();
  }

  /** Cached reflective handle to the projectile's non-accessible getBallisticProperties method. */
  private static Method ballisticsGetter;

  /**
   * Returns null for a null projectile or when the reflective lookup or call fails, logging at
   * debug; callers treat null as no usable ballistics.
   */
  private static @Nullable BallisticPropertiesComponent ballistics(@Nullable AbstractCannonProjectile projectile) {
    if (projectile == null) return null;
    try {
      // The Method is looked up and made accessible once, then reused for later calls.
      if (ballisticsGetter == null) {
        Method m = AbstractCannonProjectile.class.getDeclaredMethod("getBallisticProperties");
        m.setAccessible(true);
        ballisticsGetter = m;
      }
      return (BallisticPropertiesComponent) ballisticsGetter.invoke(projectile);
    } catch (ReflectiveOperationException | RuntimeException e) {
      FireControl.LOGGER.debug("Could not read ballistic properties of {}", projectile, e);
      return null;
    }
  }

  /**
   * Pivot is the world position of the contraption's local origin block centre; barrel is a unit
   * vector along the bore.
   */
  public record Aim(V3 pivot, V3 barrel) {}

  /** World pivot and unit barrel axis of the contraption. */
  public static Aim aim(ServerLevel level, PitchOrientedContraptionEntity poce) {
    // Non-cannon contraptions fall back to a north-facing axis.
    Direction o =
        poce.getContraption() instanceof AbstractMountedCannonContraption c ? c.initialOrientation() : Direction.NORTH;
    // Both points are block centres in contraption space, one block apart along the orientation,
    // so their normalized difference is the barrel direction after rotation.
    Vec3 origin = poce.toGlobalVector(Vec3.atCenterOf(BlockPos.ZERO), 0);
    Vec3 tip = poce.toGlobalVector(Vec3.atCenterOf(BlockPos.ZERO.relative(o)), 0);
    Vec3 barrel = tip.subtract(origin).normalize();
    // on a ship, map the pivot and axis through the ship's logical pose
    SubLevelAccess sub = Ships.containing(level, origin);
    // Positions inside a ship sub-level are mapped by the pose as points, and the axis as a
    // direction, so the ship's translation does not skew the barrel vector.
    if (sub != null) {
      origin = sub.logicalPose().transformPosition(origin);
      barrel = sub.logicalPose().transformNormal(barrel);
    }
    return new Aim(Ships.v3(origin), Ships.v3(barrel));
  }

  /**
   * Static utility; no instances.
   */
  private CannonProbe() {}
}
