/*
 * Serves as the mod's entry point. It declares every block, item, block entity and entity type as
 * a deferred registry entry and attaches those registers to the mod event bus in the constructor.
 * The constructor also hooks game-bus listeners for shell tracking, solver shutdown, periodic
 * chair HUD updates and pruning of tracker state, then registers the server config, network
 * payloads and creative-tab contents. Item suppliers call the block holders' get(). That works
 * because Minecraft registers blocks before items, so the blocks exist by the time the item
 * suppliers run.
 */
package com.lanvizo.firecontrol;

import com.mojang.logging.LogUtils;
import com.lanvizo.firecontrol.ballistics.SolverPool;
import com.lanvizo.firecontrol.block.BallisticComputerBlock;
import com.lanvizo.firecontrol.block.BallisticComputerBlockEntity;
import com.lanvizo.firecontrol.chair.CommandChairBlock;
import com.lanvizo.firecontrol.chair.CommandChairs;
import com.lanvizo.firecontrol.chair.DamageMonitor;
import com.lanvizo.firecontrol.compat.CcCompat;
import com.lanvizo.firecontrol.control.BatteryBoard;
import com.lanvizo.firecontrol.control.ShellTracker;
import com.lanvizo.firecontrol.control.TargetTracker;
import com.lanvizo.firecontrol.iff.ShipBeacons;
import com.lanvizo.firecontrol.item.FireControlCardItem;
import com.lanvizo.firecontrol.item.PracticeDroneItem;
import com.lanvizo.firecontrol.net.Network;
import com.lanvizo.firecontrol.optic.CameraOpticBlock;
import com.lanvizo.firecontrol.practice.PracticeDrone;
import com.simibubi.create.content.processing.sequenced.SequencedAssemblyItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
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

/**
 * NeoForge finds this class through the annotation and calls the constructor below, passing the
 * mod event bus and container.
 */
@Mod(FireControl.MODID)
public final class FireControl {
    public static final String MODID = "firecontrol";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Each register only collects suppliers here. Nothing is created until the register is
     * attached to the mod bus in the constructor and the registry event fires.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MODID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(
            Registries.BLOCK_ENTITY_TYPE, MODID);
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(
            Registries.ENTITY_TYPE, MODID);

    /**
     * The light level is computed per block state, giving 9 when the ACTIVE property is true and 4
     * otherwise. The block's state definition therefore has to include ACTIVE.
     */
    public static final DeferredBlock<BallisticComputerBlock> COMPUTER = BLOCKS.register("ballistic_computer",
            () -> new BallisticComputerBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.TERRACOTTA_ORANGE)
                    .strength(3.0f, 6.0f)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.COPPER)
                    .noOcclusion()
                    .lightLevel(s -> s.getValue(BallisticComputerBlock.ACTIVE) ? 9 : 4)));

    /**
     * An anonymous BlockItem subclass that adds tooltip lines. The rarity is set to UNCOMMON, so
     * the item name is shown in the rarity's colour.
     */
    public static final DeferredItem<BlockItem> COMPUTER_ITEM = ITEMS.register("ballistic_computer",
            () -> new BlockItem(COMPUTER.get(), new Item.Properties().rarity(Rarity.UNCOMMON)) {
                @Override
                public void appendHoverText(ItemStack stack, Item.TooltipContext ctx,
                                            List<Component> tooltip, TooltipFlag flag) {
                    // Adds the keys ballistic_computer.1 through .4 in order. A key that is
                    // missing from the language file shows up as the raw key text.
                    for (int i = 1; i <= 4; i++) {
                        tooltip.add(Component.translatable("tooltip.firecontrol.ballistic_computer." + i)
                                .withStyle(ChatFormatting.GRAY));
                    }
                }
            });

    public static final DeferredItem<Item> PROCESSOR = ITEMS.register("targeting_processor",
            () -> new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));

    /**
     * This is the intermediate item of a Create sequenced assembly. It stacks to 1 and is not
     * added to any creative tab below.
     */
    public static final DeferredItem<SequencedAssemblyItem> INCOMPLETE_PROCESSOR =
            ITEMS.register("incomplete_targeting_processor",
                    () -> new SequencedAssemblyItem(new Item.Properties().stacksTo(1)));

    public static final DeferredBlock<CameraOpticBlock> CAMERA = BLOCKS.register("camera_optic",
            () -> new CameraOpticBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.TERRACOTTA_ORANGE)
                    .strength(2.0f, 6.0f)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.COPPER)
                    .noOcclusion()));

    public static final DeferredItem<BlockItem> CAMERA_ITEM = ITEMS.register("camera_optic",
            () -> new BlockItem(CAMERA.get(), new Item.Properties()) {
                @Override
                public void appendHoverText(ItemStack stack, Item.TooltipContext ctx,
                                            List<Component> tooltip, TooltipFlag flag) {
                    for (int i = 1; i <= 2; i++) {
                        tooltip.add(Component.translatable("tooltip.firecontrol.camera_optic." + i)
                                .withStyle(ChatFormatting.GRAY));
                    }
                }
            });

    public static final DeferredBlock<CommandChairBlock> CHAIR = BLOCKS.register("command_chair",
            () -> new CommandChairBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_RED)
                    .strength(2.0f, 6.0f)
                    .sound(SoundType.COPPER)
                    .noOcclusion()));

    public static final DeferredItem<BlockItem> CHAIR_ITEM = ITEMS.register("command_chair",
            () -> new BlockItem(CHAIR.get(), new Item.Properties()) {
                @Override
                public void appendHoverText(ItemStack stack, Item.TooltipContext ctx,
                                            List<Component> tooltip, TooltipFlag flag) {
                    for (int i = 1; i <= 2; i++) {
                        tooltip.add(Component.translatable("tooltip.firecontrol.command_chair." + i)
                                .withStyle(ChatFormatting.GRAY));
                    }
                }
            });

    public static final DeferredItem<FireControlCardItem> CARD = ITEMS.register("fire_control_card",
            () -> new FireControlCardItem(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<PracticeDroneItem> PRACTICE_DRONE_ITEM =
            ITEMS.register("practice_drone", () -> new PracticeDroneItem(new Item.Properties().stacksTo(16)));

    /**
     * The hitbox is 1.6 blocks wide and 0.6 tall, and the entity is tracked by clients within 16
     * chunks. An update interval of 1 sends its position every tick, which keeps a fast-moving
     * target smooth on clients. The string passed to build is the entity id.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PracticeDrone>> PRACTICE_DRONE =
            ENTITIES.register("practice_drone",
                    () -> EntityType.Builder.of(PracticeDrone::new, MobCategory.MISC)
                            .sized(1.6f, 0.6f)
                            .clientTrackingRange(16)
                            .updateInterval(1)
                            .fireImmune()
                            .build("practice_drone"));

    /**
     * Only the ballistic computer block is listed as a valid block for this type. Passing null
     * skips the data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BallisticComputerBlockEntity>> COMPUTER_BE =
            BLOCK_ENTITIES.register("ballistic_computer",
                    () -> BlockEntityType.Builder.of(BallisticComputerBlockEntity::new, COMPUTER.get()).build(null));

    public FireControl(IEventBus modBus, ModContainer container) {
        // Attaching the four registers is what makes the suppliers above run. The static holders
        // would stay empty without these calls.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        ENTITIES.register(modBus);
        // Supplies the attribute map for the drone entity type. Living entities need one
        // registered before they can be created.
        modBus.addListener((EntityAttributeCreationEvent e) ->
                e.put(PRACTICE_DRONE.get(), PracticeDrone.attributes().build()));
        // The method reference is created only inside this check, so the compat class is not
        // touched when the computercraft mod is absent.
        if (ModList.get().isLoaded("computercraft")) {
            modBus.addListener(CcCompat::registerCapabilities);
        }
        // Calls shutdown on the solver pool each time a server stops, so its workers do not
        // outlive that server instance.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> SolverPool.shutdown());
        // These listeners go on the game bus, and each handler's parameter type selects the event
        // it receives.
        NeoForge.EVENT_BUS.addListener(ShellTracker::onJoin);
        NeoForge.EVENT_BUS.addListener(ShellTracker::onLeave);
        NeoForge.EVENT_BUS.addListener(ShellTracker::onDeath);
        // The level tick event fires on both client and server. The instanceof check limits shell
        // tracking to server levels and runs it once per dimension after that level's tick.
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> {
            if (e.getLevel() instanceof ServerLevel level) ShellTracker.tick(level);
        });
        // As a SERVER config, the values are stored per world and are only read once a world has
        // loaded.
        container.registerConfig(ModConfig.Type.SERVER, FcConfig.SPEC);
        modBus.addListener(Network::register);
        modBus.addListener(FireControl::addToCreativeTabs);
        // Scheduling is based on the server tick counter. At 20 ticks per second, the HUD push
        // runs every 10 ticks (half a second) and the prune block every 100 ticks (5 seconds).
        // Tick 0 satisfies both checks.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            int t = e.getServer().getTickCount();
            if (t % 10 == 0) CommandChairs.pushHud(e.getServer());
            if (t % 100 == 0) {
                // The overworld game time is used as the clock, not the server tick counter. Only
                // the battery board and the damage monitor receive this timestamp.
                long now = e.getServer().overworld().getGameTime();
                TargetTracker.prune();
                ShipBeacons.prune();
                BatteryBoard.prune(now);
                DamageMonitor.prune(now);
            }
        });
    }

    /**
     * Builds a resource location in this mod's namespace, so id("x") gives firecontrol:x.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }

    /**
     * The same five items go into both the functional and the redstone tabs, so each one appears
     * twice in the creative menu. The processor goes only into the ingredients tab.
     */
    private static void addToCreativeTabs(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS
                || event.getTabKey() == CreativeModeTabs.REDSTONE_BLOCKS) {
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
