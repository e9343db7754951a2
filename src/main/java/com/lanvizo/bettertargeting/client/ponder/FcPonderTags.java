/*
 * Registers the addon's single Ponder tag, shown in the index under the computer item's icon, and
 * fills it with the same five component ids that FcPonderScenes attaches scenes to.
 */
package com.lanvizo.bettertargeting.client.ponder;

import com.lanvizo.bettertargeting.BetterTargeting;

import net.createmod.ponder.api.registration.PonderTagRegistrationHelper;
import net.minecraft.resources.ResourceLocation;

public final class FcPonderTags {

    public static final ResourceLocation TARGETING = BetterTargeting.id("better_targeting");

    private FcPonderTags() {
    }

    public static void register(PonderTagRegistrationHelper<ResourceLocation> helper) {
        helper.registerTag(TARGETING)
                .addToIndex()
                .item(BetterTargeting.COMPUTER_ITEM.get(), true, false)
                .title("Better Targeting")
                .description("Ballistic Computers, optics, the Command Chair and everything that helps your guns hit")
                .register();

        // These ids must match the constants used in FcPonderScenes.register, or the tag lists
        // components without scenes.
        helper.addToTag(TARGETING)
                .add(FcPonderScenes.COMPUTER)
                .add(FcPonderScenes.OPTIC)
                .add(FcPonderScenes.CHAIR)
                .add(FcPonderScenes.CARD)
                .add(FcPonderScenes.DRONE);
    }
}
