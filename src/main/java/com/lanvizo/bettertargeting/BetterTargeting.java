/*
 * Declares every block, item, block entity and entity type of the mod through deferred registers,
 * then the constructor attaches those registers and all event listeners to the mod bus and the
 * game bus. Entries that depend on another entry, such as block items and the block entity type,
 * call get() only inside their supplier, so the dependency resolves when the registry fills and
 * not when the class loads. At run time, shell tracking is driven by join, leave, death and
 * per-level tick events, and the solver pool is shut down when the server stops. One server-tick
 * listener pushes the chair HUD every 10 ticks and prunes the tracking tables every 100.
 */
package com.lanvizo.bettertargeting;

import com.mojang.logging.LogUtils;
import com.lanvizo.bettertargeting.ballistics.SolverPool;
import com.lanvizo.bettertargeting.block.BallisticComputerBlock;
import com.lanvizo.bettertargeting.block.BallisticComputerBlockEntity;
import com.lanvizo.bettertargeting.chair.CommandChairBlock;
import com.lanvizo.bettertargeting.chair.CommandChairs;
import com.lanvizo.bettertargeting.chair.DamageMonitor;
import com.lanvizo.bettertargeting.compat.CcCompat;
import com.lanvizo.bettertargeting.control.BatteryBoard;
import com.lanvizo.bettertargeting.control.ShellTracker;
import com.lanvizo.bettertargeting.control.TargetTracker;
import com.lanvizo.bettertargeting.iff.ShipBeacons;
import com.lanvizo.bettertargeting.item.PracticeDroneItem;
import com.lanvizo.bettertargeting.item.TargetingCardItem;
import com.lanvizo.bettertargeting.net.Network;
import com.lanvizo.bettertargeting.optic.CameraOpticBlock;
import com.lanvizo.bettertargeting.practice.PracticeDrone;
import com.simibubi.create.content.processing.sequenced.SequencedAssemblyItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

@Mod(BetterTargeting.MODID)
public final class BetterTargeting {

    /**
     * Namespace for every registry entry and for id(); translation keys in this file, such as
     * tooltip.createbettertargeting..., use the same string, so both must change together.
     */
    public static final String MODID = "createbettertargeting";
    /**
     * Shared logger for the whole mod, named after this class.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Each register only collects suppliers; nothing is created until the register is attached to
     * the mod bus in the constructor.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MODID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MODID);
    public static final DeferredRegister<EntityType<?>> ENTITIES =
        DeferredRegister.create(Registries.ENTITY_TYPE, MODID);

    /**
     * Hardness 3 and blast resistance 6; drops only with the correct tool. Light is read from each
     * block state: 9 while ACTIVE is true, 4 otherwise. noOcclusion stops neighbouring faces from
     * being culled against this block.
     */
    public static final DeferredBlock<BallisticComputerBlock> COMPUTER = BLOCKS.register("ballistic_computer",
        () -> new BallisticComputerBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.TERRACOTTA_ORANGE)
            .strength(3f, 6f).requiresCorrectToolForDrops()
            .sound(SoundType.COPPER).noOcclusion()
            .lightLevel(s -> s.getValue(BallisticComputerBlock.ACTIVE) ? 9 : 4)));

    /**
     * COMPUTER.get() runs only inside the supplier, after blocks are registered. The overridden
     * tooltip adds four gray lines with keys ending .1 to .4, so the language file needs all four
     * indices.
     */
    public static final DeferredItem<BlockItem> COMPUTER_ITEM = ITEMS.register("ballistic_computer",
        () -> new BlockItem(COMPUTER.get(), new Item.Properties().rarity(Rarity.UNCOMMON)) {
            @Override
            public void appendHoverText(ItemStack s, Item.TooltipContext ctx, List<Component> out, TooltipFlag f) {
                for (int i = 1; i <= 4; i++)
                    out.add(Component.translatable("tooltip.createbettertargeting.ballistic_computer." + i)
                        .withStyle(ChatFormatting.GRAY));
            }
        });

    public static final DeferredItem<Item> PROCESSOR = ITEMS.register("targeting_processor",
        () -> new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));

    /**
     * Intermediate item for Create's sequenced assembly; stacksTo(1) holds it to single stacks.
     */
    public static final DeferredItem<SequencedAssemblyItem> INCOMPLETE_PROCESSOR =
        ITEMS.register("incomplete_targeting_processor", () -> new SequencedAssemblyItem(new Item.Properties().stacksTo(1)));

    public static final DeferredBlock<CameraOpticBlock> CAMERA = BLOCKS.register("camera_optic",
        () -> new CameraOpticBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.TERRACOTTA_ORANGE)
            .strength(2f, 6f).requiresCorrectToolForDrops()
            .sound(SoundType.COPPER).noOcclusion()));

    /**
     * Two gray tooltip lines with keys ending .1 and .2; the loop bound must match the language
     * file.
     */
    public static final DeferredItem<BlockItem> CAMERA_ITEM = ITEMS.register("camera_optic",
        () -> new BlockItem(CAMERA.get(), new Item.Properties()) {
            @Override
            public void appendHoverText(ItemStack s, Item.TooltipContext ctx, List<Component> out, TooltipFlag f) {
                for (int i = 1; i <= 2; i++)
                    out.add(Component.translatable("tooltip.createbettertargeting.camera_optic." + i)
                        .withStyle(ChatFormatting.GRAY));
            }
        });

    /**
     * Unlike the other two blocks, no correct tool is required for drops.
     */
    public static final DeferredBlock<CommandChairBlock> CHAIR = BLOCKS.register("command_chair",
        () -> new CommandChairBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_RED)
            .strength(2f, 6f)
            .sound(SoundType.COPPER).noOcclusion()));

    /**
     * Same two-line tooltip pattern as the camera, under the command_chair keys.
     */
    public static final DeferredItem<BlockItem> CHAIR_ITEM = ITEMS.register("command_chair",
        () -> new BlockItem(CHAIR.get(), new Item.Properties()) {
            @Override
            public void appendHoverText(ItemStack s, Item.TooltipContext ctx, List<Component> out, TooltipFlag f) {
                for (int i = 1; i <= 2; i++)
                    out.add(Component.translatable("tooltip.createbettertargeting.command_chair." + i)
                        .withStyle(ChatFormatting.GRAY));
            }
        });

    public static final DeferredItem<TargetingCardItem> CARD = ITEMS.register("targeting_card",
        () -> new TargetingCardItem(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<PracticeDroneItem> PRACTICE_DRONE_ITEM =
        ITEMS.register("practice_drone", () -> new PracticeDroneItem(new Item.Properties().stacksTo(16)));
    /**
     * Hitbox 1.6 wide and 0.6 tall; clients track it within 16 chunks and get position updates
     * every tick; it takes no fire damage.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PracticeDrone>> PRACTICE_DRONE =
        ENTITIES.register("practice_drone", () -> EntityType.Builder.<PracticeDrone>of(
                PracticeDrone::new, MobCategory.MISC)
            .sized(1.6f, 0.6f)
            .clientTrackingRange(16)
            .updateInterval(1)
            .fireImmune()
            .build("practice_drone"));

    /**
     * The block entity is valid only on COMPUTER; build(null) passes no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BallisticComputerBlockEntity>> COMPUTER_BE =
        BLOCK_ENTITIES.register("ballistic_computer",
            () -> BlockEntityType.Builder.of(BallisticComputerBlockEntity::new, COMPUTER.get()).build(null));

    /**
     * Each register must be attached here, or its entries are never created and their get() fails.
     */
    public BetterTargeting(IEventBus modBus, ModContainer container) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        ENTITIES.register(modBus);
        // EntityAttributeCreationEvent takes only living entity types, and such a type needs its
        // attribute set registered before an instance can spawn.
        modBus.addListener((EntityAttributeCreationEvent event) ->
            event.put(PRACTICE_DRONE.get(), PracticeDrone.attributes().build()));

        // The ComputerCraft capability hook is added only when that mod is loaded, so CcCompat is
        // never referenced otherwise.
        if (ModList.get().isLoaded("computercraft")) modBus.addListener(CcCompat::registerCapabilities);
        // Releases the solver worker threads when a server stops, so a later world starts a new
        // pool.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> SolverPool.shutdown());
        NeoForge.EVENT_BUS.addListener(ShellTracker::onJoin);
        NeoForge.EVENT_BUS.addListener(ShellTracker::onLeave);
        NeoForge.EVENT_BUS.addListener(ShellTracker::onDeath);
        // LevelTickEvent fires for client and server levels; the instanceof check keeps
        // ShellTracker server-side and runs it once per server level each tick.
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> {
            if (e.getLevel() instanceof net.minecraft.server.level.ServerLevel level) ShellTracker.tick(level);
        });
        // SERVER configs are loaded per world when a server starts, so FcConfig values are not
        // readable before then.
        container.registerConfig(ModConfig.Type.SERVER, FcConfig.SPEC);
        modBus.addListener(Network::register);
        modBus.addListener(BetterTargeting::addToCreativeTabs);

        // With t = 200, both branches run: the HUD is pushed (200 % 10 == 0) and all four prunes
        // run (200 % 100 == 0); at 20 ticks a second that is every half second and every five
        // seconds. BatteryBoard and DamageMonitor take overworld game time, while the other two
        // prune without a timestamp.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            int t = e.getServer().getTickCount();
            if (t % 10 == 0) CommandChairs.pushHud(e.getServer());
            if (t % 100 == 0) {
                long now = e.getServer().overworld().getGameTime();
                TargetTracker.prune();
                ShipBeacons.prune();
                BatteryBoard.prune(now);
                DamageMonitor.prune(now);
            }
        });
    }

    /**
     * For example, id("command_chair") gives createbettertargeting:command_chair.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }

    /**
     * The event fires once per tab, so the five placeable items appear in both the functional and
     * redstone tabs. The processor goes only into ingredients, and the incomplete processor into
     * no tab.
     */
    private static void addToCreativeTabs(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS || event.getTabKey() == CreativeModeTabs.REDSTONE_BLOCKS) {
            event.accept(COMPUTER_ITEM.get());
            event.accept(CAMERA_ITEM.get());
            event.accept(CHAIR_ITEM.get());
            event.accept(CARD.get());
            event.accept(PRACTICE_DRONE_ITEM.get());
        } else if (event.getTabKey() == CreativeModeTabs.INGREDIENTS) {
            event.accept(PROCESSOR.get());
        }
    }
}
