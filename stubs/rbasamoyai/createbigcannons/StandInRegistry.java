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
import rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBlock;
import rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBlockEntity;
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

    public static final BlockEntityType<CannonMountBlockEntity> MOUNT_BE =
            BlockEntityType.Builder.of(CannonMountBlockEntity::new, CANNON_MOUNT).build(null);
    public static final BlockEntityType<BigCannonBlockEntity> CANNON_BE =
            BlockEntityType.Builder.of(BigCannonBlockEntity::new, SLIDING_BREECH, CHAMBER, BARREL).build(null);

    public static final EntityType<PitchOrientedContraptionEntity> CONTRAPTION = EntityType.Builder
            .<PitchOrientedContraptionEntity>of(PitchOrientedContraptionEntity::new, MobCategory.MISC)
            .sized(1f, 1f).build("createbigcannons:pitch_contraption");
    public static final EntityType<SolidShotProjectile> SHOT = EntityType.Builder
            .<SolidShotProjectile>of(SolidShotProjectile::new, MobCategory.MISC)
            .sized(0.8f, 0.8f).build("createbigcannons:shot");

    private static boolean done;

    public static void init() {
        if (done) return;
        done = true;
        block("cannon_mount", CANNON_MOUNT);
        block("cast_iron_sliding_breech", SLIDING_BREECH);
        block("cast_iron_cannon_chamber", CHAMBER);
        block("cast_iron_cannon_barrel", BARREL);
        block("powder_charge", POWDER_CHARGE);
        block("solid_shot", SOLID_SHOT);
        BuiltInRegistries.BLOCK_ENTITY_TYPE.register(id("cannon_mount"), MOUNT_BE);
        BuiltInRegistries.BLOCK_ENTITY_TYPE.register(id("cannon"), CANNON_BE);
        BuiltInRegistries.ENTITY_TYPE.register(id("pitch_contraption"), CONTRAPTION);
        BuiltInRegistries.ENTITY_TYPE.register(id("shot"), SHOT);
    }

    private static void block(String name, Block block) {
        BuiltInRegistries.BLOCK.register(id(name), block);
        BuiltInRegistries.ITEM.register(id(name), new BlockItem(block, new Item.Properties()));
    }

    private static ResourceLocation id(String name) {
        return ResourceLocation.fromNamespaceAndPath("createbigcannons", name);
    }

    private StandInRegistry() {}
}
