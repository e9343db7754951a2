// Stand-in for Create Big Cannons: registers the CBC blocks, block entities, items and entities the firecontrol mod meets under "createbigcannons".
package rbasamoyai.createbigcannons;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlock;
import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlockEntity;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;
import rbasamoyai.createbigcannons.cannons.autocannon.AutocannonBlock;
import rbasamoyai.createbigcannons.cannons.autocannon.AutocannonBlockEntity;
import rbasamoyai.createbigcannons.cannons.autocannon.breech.AutocannonBreechBlockEntity;
import rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBlock;
import rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBlockEntity;
import rbasamoyai.createbigcannons.munitions.autocannon.AutocannonAmmoItem;
import rbasamoyai.createbigcannons.munitions.autocannon.ammo_container.AutocannonAmmoContainerItem;
import rbasamoyai.createbigcannons.munitions.autocannon.ap_round.APAutocannonProjectile;
import rbasamoyai.createbigcannons.munitions.big_cannon.propellant.PowderChargeBlock;
import rbasamoyai.createbigcannons.munitions.big_cannon.solid_shot.SolidShotBlock;
import rbasamoyai.createbigcannons.munitions.big_cannon.solid_shot.SolidShotProjectile;

public final class StandInRegistry {
    public static final CannonMountBlock CANNON_MOUNT = new CannonMountBlock(BlockBehaviour.Properties.of());
    public static final BigCannonBlock SLIDING_BREECH = new BigCannonBlock(BlockBehaviour.Properties.of(), true);
    public static final BigCannonBlock CHAMBER = new BigCannonBlock(BlockBehaviour.Properties.of(), false);
    public static final BigCannonBlock BARREL = new BigCannonBlock(BlockBehaviour.Properties.of(), false);
    public static final PowderChargeBlock POWDER_CHARGE = new PowderChargeBlock(BlockBehaviour.Properties.of());
    public static final SolidShotBlock SOLID_SHOT = new SolidShotBlock(BlockBehaviour.Properties.of());
    public static final AutocannonBlock AUTOCANNON_BREECH = new AutocannonBlock(BlockBehaviour.Properties.of(), AutocannonBlock.Part.BREECH);
    public static final AutocannonBlock AUTOCANNON_SPRING = new AutocannonBlock(BlockBehaviour.Properties.of(), AutocannonBlock.Part.RECOIL_SPRING);
    public static final AutocannonBlock AUTOCANNON_BARREL = new AutocannonBlock(BlockBehaviour.Properties.of(), AutocannonBlock.Part.BARREL);

    public static final BlockEntityType<CannonMountBlockEntity> MOUNT_BE =
            BlockEntityType.Builder.of(CannonMountBlockEntity::new, CANNON_MOUNT).build(null);
    public static final BlockEntityType<BigCannonBlockEntity> CANNON_BE =
            BlockEntityType.Builder.of(BigCannonBlockEntity::new, SLIDING_BREECH, CHAMBER, BARREL).build(null);
    public static final BlockEntityType<AutocannonBlockEntity> AUTOCANNON_BE =
            BlockEntityType.Builder.of(AutocannonBlockEntity::new, AUTOCANNON_SPRING, AUTOCANNON_BARREL).build(null);
    public static final BlockEntityType<AutocannonBreechBlockEntity> AUTOCANNON_BREECH_BE =
            BlockEntityType.Builder.of(AutocannonBreechBlockEntity::new, AUTOCANNON_BREECH).build(null);

    public static final EntityType<PitchOrientedContraptionEntity> CONTRAPTION = EntityType.Builder
            .<PitchOrientedContraptionEntity>of(PitchOrientedContraptionEntity::new, MobCategory.MISC)
            .sized(1f, 1f).build("createbigcannons:pitch_contraption");
    public static final EntityType<SolidShotProjectile> SHOT = EntityType.Builder
            .<SolidShotProjectile>of(SolidShotProjectile::new, MobCategory.MISC)
            .sized(0.8f, 0.8f).build("createbigcannons:shot");
    public static final EntityType<APAutocannonProjectile> AP_AUTOCANNON = EntityType.Builder
            .<APAutocannonProjectile>of(APAutocannonProjectile::new, MobCategory.MISC)
            .sized(0.2f, 0.2f).build("createbigcannons:ap_autocannon");

    private static boolean done;

    /**
     * Registers straight into the built-in registries, on the first call only, where Create Big
     * Cannons registers its content through registry events.
     */
    public static void init() {
        if (done) return;
        done = true;
        block("cannon_mount", CANNON_MOUNT);
        block("cast_iron_sliding_breech", SLIDING_BREECH);
        block("cast_iron_cannon_chamber", CHAMBER);
        block("cast_iron_cannon_barrel", BARREL);
        block("powder_charge", POWDER_CHARGE);
        block("solid_shot", SOLID_SHOT);
        block("cast_iron_autocannon_breech", AUTOCANNON_BREECH);
        block("cast_iron_autocannon_recoil_spring", AUTOCANNON_SPRING);
        block("cast_iron_autocannon_barrel", AUTOCANNON_BARREL);
        BuiltInRegistries.ITEM.register(id("ap_autocannon_round"), new AutocannonAmmoItem(new Item.Properties(), AP_AUTOCANNON));
        BuiltInRegistries.ITEM.register(id("autocannon_ammo_container"), new AutocannonAmmoContainerItem(new Item.Properties().stacksTo(1)));
        BuiltInRegistries.BLOCK_ENTITY_TYPE.register(id("cannon_mount"), MOUNT_BE);
        BuiltInRegistries.BLOCK_ENTITY_TYPE.register(id("cannon"), CANNON_BE);
        BuiltInRegistries.BLOCK_ENTITY_TYPE.register(id("autocannon"), AUTOCANNON_BE);
        BuiltInRegistries.BLOCK_ENTITY_TYPE.register(id("autocannon_breech"), AUTOCANNON_BREECH_BE);
        BuiltInRegistries.ENTITY_TYPE.register(id("pitch_contraption"), CONTRAPTION);
        BuiltInRegistries.ENTITY_TYPE.register(id("shot"), SHOT);
        BuiltInRegistries.ENTITY_TYPE.register(id("ap_autocannon"), AP_AUTOCANNON);
    }

    private static void block(String name, Block block) {
        BuiltInRegistries.BLOCK.register(id(name), block);
        BuiltInRegistries.ITEM.register(id(name), new BlockItem(block, new Item.Properties()));
    }

    private static ResourceLocation id(String name) {
        return ResourceLocation.fromNamespaceAndPath("createbigcannons", name);
    }
}
