/*
 * Connects the mod to the Ponder system: the nested Setup subscriber adds a plugin instance to the
 * ponder index during client setup. The index then calls back for the mod id and for scene and tag
 * registration, which are handed to FcPonderScenes and FcPonderTags.
 */
package com.lanvizo.bettertargeting.client.ponder;

import com.lanvizo.bettertargeting.BetterTargeting;

import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.registration.PonderTagRegistrationHelper;
import net.createmod.ponder.foundation.PonderIndex;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Ponder plugin: registers the mod's scenes and tags, and is added to the ponder index
 * during client setup.
 */
public final class FcPonderPlugin implements PonderPlugin {

    @Override
    public String getModId() { return BetterTargeting.MODID; }

    @Override
    public void registerScenes(PonderSceneRegistrationHelper<ResourceLocation> helper) {
        FcPonderScenes.register(helper);
    }

    @Override
    public void registerTags(PonderTagRegistrationHelper<ResourceLocation> helper) {
        FcPonderTags.register(helper);
    }

    /**
     * Dist.CLIENT keeps this subscriber off dedicated servers, and Bus.MOD puts it on the mod
     * event bus, where FMLClientSetupEvent is posted.
     */
    @EventBusSubscriber(modid = "createbettertargeting",
            value = Dist.CLIENT,
            bus = EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void clientSetup(FMLClientSetupEvent e) {
            // Each call adds a new plugin instance, so this should run once per client setup.
            PonderIndex.addPlugin(new FcPonderPlugin());
        }
    }
}
