// Stand-in for Create: registers what the firecontrol mod meets of Create: seat and super glue entities, the sequenced assembly recipe type, the engineer's goggles.
package com.simibubi.create;

import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.simibubi.create.content.contraptions.glue.SuperGlueEntity;
import com.simibubi.create.content.processing.sequenced.SequencedAssemblyRecipe;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeManager;

public final class StandInRegistry {
    public static final EntityType<SeatEntity> SEAT =
            EntityType.Builder.<SeatEntity>of(SeatEntity::new, MobCategory.MISC).sized(0.25f, 0.35f).build("create:seat");
    public static final EntityType<SuperGlueEntity> SUPER_GLUE =
            EntityType.Builder.<SuperGlueEntity>of(SuperGlueEntity::new, MobCategory.MISC).sized(1f, 1f).build("create:super_glue");
    public static final Item GOGGLES = new Item(new Item.Properties());
    private static boolean done;

    public static void init() {
        if (done) return;
        done = true;
        BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath("create", "seat"), SEAT);
        BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath("create", "super_glue"), SUPER_GLUE);
        BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("create", "goggles"), GOGGLES);
        RecipeManager.SERIALIZERS.put("create:sequenced_assembly", SequencedAssemblyRecipe::fromJson);
    }
}
