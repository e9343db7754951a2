/*
 * Starts a client with its integrated server once for the class and builds a small ship carrying a
 * chair, a computer and an optic, with a hovering blaze nearby. The numbered tests share this
 * world, and each leaves the player, screen and view state the next one relies on. Input goes
 * through clicks, key presses, scrolls and mouse moves. The client is ticked after each input so
 * payloads can reach the server and come back before the asserts.
 */
package com.lanvizo.firecontrol.client;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvizo.firecontrol.FireControl;
import com.lanvizo.firecontrol.block.BallisticComputerBlockEntity;
import com.lanvizo.firecontrol.block.BallisticComputerBlockEntity.ArcMode;
import com.lanvizo.firecontrol.net.BattleMapPayload;
import com.mojang.authlib.GameProfile;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.*;
import org.lwjgl.glfw.GLFW;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.Launcher;

/** The client joined to its integrated server: clicks and keys through the stand-in Minecraft, payloads both ways. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientTest {
    /**
     * These fields are set once in boot and shared by every test.
     */
    static Minecraft mc;
    static ServerPlayer sp;
    static ServerLevel level;
    /**
     * This is the computer as found on the assembled ship, not the block first placed in the
     * world, because assembly moves the blocks into the ship's plot.
     */
    static BallisticComputerBlockEntity shipComputer;

    @BeforeAll
    static void boot() {
        Launcher.boot(Dist.CLIENT);
        mc = Main.start(new File("client"));
        // Takes the first player on the integrated server, the one this client controls.
        sp = mc.getSingleplayerServer().getPlayerList().getPlayers().get(0);
        level = sp.serverLevel();
        // A ship 6 blocks ahead: deck, command chair, computer (ours) and optic; a blaze to see.
        BlockPos deck = new BlockPos(0, 64, 6);
        List<BlockPos> blocks = new ArrayList<>();
        // The loops lay a five-by-five deck centred on deck.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) blocks.add(deck.offset(x, 0, z));
        blocks.forEach(p -> level.setBlockAndUpdate(p, Blocks.SPRUCE_PLANKS.defaultBlockState()));
        level.setBlockAndUpdate(deck.above(), FireControl.CHAIR.get().defaultBlockState());
        level.setBlockAndUpdate(deck.offset(1, 1, 0), FireControl.COMPUTER.get().defaultBlockState());
        level.setBlockAndUpdate(deck.offset(-1, 1, 0), FireControl.CAMERA.get().defaultBlockState());
        ((BallisticComputerBlockEntity) level.getBlockEntity(deck.offset(1, 1, 0))).setOwner(sp);
        // The chair, computer and optic join the same list so that assembleBlocks moves them
        // together with the deck.
        blocks.addAll(List.of(deck.above(), deck.offset(1, 1, 0), deck.offset(-1, 1, 0)));
        var ship = SubLevelAssemblyHelper.assembleBlocks(level, deck, blocks, new BoundingBox3i(-3, 63, 3, 3, 66, 9));
        var bb = ship.getPlot().getBoundingBox();
        // Scans every position of the ship's plot for the moved computer. The deck carries only
        // one, so the single match is kept.
        for (BlockPos p : BlockPos.betweenClosed(bb.minX(), bb.minY(), bb.minZ(), bb.maxX(), bb.maxY(), bb.maxZ()))
            if (level.getBlockEntity(p) instanceof BallisticComputerBlockEntity c) shipComputer = c;
        Blaze blaze = EntityType.BLAZE.create(level);
        // The blaze hovers 30 blocks east of the deck and 14 above it, with no AI and no gravity
        // so it stays where the map tests expect it.
        blaze.moveTo(30.5, 78, 6.5, 0, 0);
        blaze.setNoAi(true);
        blaze.setNoGravity(true);
        level.addFreshEntity(blaze);
        sp.moveTo(0.5, 64, 3.5, 0, 0);
        // Two ticks let the client see the new blocks and the player's position before any test
        // runs.
        ticks(2);
    }

    @AfterAll
    static void stop() {
        Main.stop(mc);
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) Main.tick(mc);
    }

    static void lookAt(double x, double y, double z) {
        // Yaw is atan2(-dx, dz) in degrees, so facing +z gives 0 and facing +x gives -90. Pitch is
        // negated because a positive pitch looks down.
        Vec3 d = new Vec3(x, y, z).subtract(sp.getEyePosition());
        sp.moveTo(sp.getX(), sp.getY(), sp.getZ(), (float) Math.toDegrees(Math.atan2(-d.x, d.z)),
                (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z))));
        ticks(1);
    }

    /** Turns the player toward a world point, then right-clicks. */
    static void useAt(double x, double y, double z) {
        lookAt(x, y, z);
        mc.mouseClick(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        mc.mouseRelease(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        ticks(2);
    }

    static void click(double x, double y, int button) {
        mc.mouseX = x;
        mc.mouseY = y;
        mc.mouseClick(button);
        ticks(1);
    }

    static void key(int key) {
        mc.keyPress(key);
        mc.keyRelease(key);
        ticks(1);
    }

    @Test
    @Order(1)
    void computerScreenEditsSettingsAndRefusesOthers() {
        // This second computer stands off the ship, so the screen test does not touch
        // shipComputer.
        BlockPos pos = new BlockPos(3, 64, 1);
        level.setBlockAndUpdate(pos, FireControl.COMPUTER.get().defaultBlockState());
        BallisticComputerBlockEntity be = (BallisticComputerBlockEntity) level.getBlockEntity(pos);
        be.setOwner(sp);
        ticks(1);
        useAt(3.5, 64.5, 1.5);
        BallisticComputerScreen screen = assertInstanceOf(BallisticComputerScreen.class, mc.screen);
        // The first CycleButton among the screen's children is the one clicked as the arc control.
        AbstractWidget arc = screen.children().stream().filter(w -> w instanceof CycleButton).findFirst().orElseThrow();
        click(arc.getX() + 2, arc.getY() + 2, 0);
        // The first click cycles the value away from AUTO, so seeing a different value on the
        // server proves the edit arrived.
        ArcMode changed = be.arcMode();
        assertNotEquals(ArcMode.AUTO, changed, "the arc change must reach the server");

        // Once another player owns the computer, the same click must be refused: arcMode keeps its
        // value and the not_yours message appears in the frame.
        be.setOwner(new ServerPlayer(mc.getSingleplayerServer(), level, new GameProfile(UUID.randomUUID(), "Other")));
        click(arc.getX() + 2, arc.getY() + 2, 0);
        assertEquals(changed, be.arcMode());
        assertTrue(mc.getMainRenderTarget().frame.stream().anyMatch(s -> s.contains("This computer belongs to Other")),
                "not_yours must show: " + mc.getMainRenderTarget().frame);
        // Closes the screen so the next test starts with none open.
        mc.setScreen(null);
    }

    @Test
    @Order(2)
    void gogglesShowLookedAtComputer() {
        lookAt(3.5, 64.5, 1.5);
        String name = Component.translatable("block.firecontrol.ballistic_computer").getString();
        // Without goggles in the head slot, no rendered line may name the computer.
        assertFalse(mc.getMainRenderTarget().frame.stream().anyMatch(s -> s.contains(name)), "no goggles, no lines");
        mc.player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("create", "goggles"))));
        ticks(1);
        assertTrue(mc.getMainRenderTarget().frame.stream().anyMatch(s -> s.contains(name)), "goggle lines: " + mc.getMainRenderTarget().frame);
        // Takes the goggles off again so later frames lack these lines.
        mc.player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
    }

    @Test
    @Order(3)
    void opticOnShipOpensZoomsAndSendsGunnerTrack() {
        // Right-clicks the optic on the ship, at deck offset (-1, 1, 0).
        useAt(-0.5, 65.5, 6.5);
        assertTrue(CameraView.active(), "the sight must open");
        mc.scroll(1);
        assertEquals(2, CameraView.zoom());
        float yaw = mc.player.getYRot(), pitch = mc.player.getXRot(), bearing = CameraView.view(1f).angles().yaw();
        mc.mouseMove(40, 0);
        float turned = CameraView.view(1f).angles().yaw() - bearing;
        // A 40-pixel move at 0.15 degrees per pixel turns 6 degrees at 1x and 3 at 2x. The wrap
        // maps the difference into -180 to 180, so a bearing that crosses the 0/360 seam still
        // passes; for example, -357 becomes 3.
        assertEquals(40 * 0.15 / 2, ((turned % 360) + 540) % 360 - 180, 1e-3, "the sight turns by turn's amount at 2x");
        // The mixin drops the player's own turn while the sight is open, so yaw and pitch must be
        // unchanged.
        assertEquals(yaw, mc.player.getYRot());
        assertEquals(pitch, mc.player.getXRot());
        key(GLFW.GLFW_KEY_G);
        assertTrue(CameraView.gunner());
        // Five ticks give the gunner payload time to reach the ship's computer, and either a
        // tracked key or a point counts as arrival.
        ticks(5);
        assertTrue(shipComputer.gunnerKey() != null || shipComputer.gunnerPoint() != null, "the gunner track must reach the computer");
        key(GLFW.GLFW_KEY_O);
        assertFalse(CameraView.active());
        mc.mouseMove(40, 0);
        ticks(1);
        // With the sight closed, the same 40 pixels turn the player by 40 × 0.15 = 6 degrees.
        assertEquals(yaw + 6, mc.player.getYRot(), 1e-3, "with the sight closed the player turns");
    }

    @Test
    @Order(4)
    void chairSeatsHudArrivesAndBOpensMap() {
        // Uses the chair at the ship's centre, which seats the player.
        useAt(0.5, 65.5, 6.5);
        assertTrue(ChairControls.seated(), "the player must sit in the chair");
        // Eleven ticks span at least one ten-tick battle-map send.
        ticks(11);
        BattleMapPayload hud = ChairHud.data();
        assertNotNull(hud, "the HUD payload must arrive");
        key(GLFW.GLFW_KEY_B);
        assertInstanceOf(BattleMapScreen.class, mc.screen);
    }

    @Test
    @Order(5)
    void mapClickDesignatesAndShiftRightClickAddsPlanPoint() throws Exception {
        BattleMapScreen map = (BattleMapScreen) mc.screen;
        // Thirty ticks let the map data refresh, so it includes the blaze's blip.
        ticks(30);
        BattleMapPayload.Blip blaze = ChairHud.data().blips().stream().filter(b -> b.key().startsWith("ent:")).findFirst().orElseThrow();
        // sx and sy are private, so they are reached by reflection to turn the blip's world x and
        // z into screen coordinates for the click.
        Method sx = BattleMapScreen.class.getDeclaredMethod("sx", double.class), sy = BattleMapScreen.class.getDeclaredMethod("sy", double.class);
        sx.setAccessible(true);
        sy.setAccessible(true);
        mc.render(1f);
        click((int) sx.invoke(map, blaze.pos().x), (int) sy.invoke(map, blaze.pos().z), 0);
        BallisticComputerBlockEntity c = shipComputer;
        // A left-click on the blip must designate that entity on the ship's computer.
        assertEquals(blaze.key(), c.designatedKey());
        mc.keyPress(GLFW.GLFW_KEY_LEFT_SHIFT);
        // Button 1 is the right button, and the point is 10 blocks toward lower x from the blaze.
        click((int) sx.invoke(map, blaze.pos().x - 10), (int) sy.invoke(map, blaze.pos().z), 1);
        mc.keyRelease(GLFW.GLFW_KEY_LEFT_SHIFT);
        assertEquals(1, c.plan().size(), "shift+right-click must add one plan point");
    }

    @Test
    void practiceDroneHasItsRenderer() {
        EntityRendererProvider<?> p = mc.entityRenderers.get(FireControl.PRACTICE_DRONE.get());
        assertInstanceOf(PracticeDroneRenderer.class, p.create(new EntityRendererProvider.Context(mc.itemRenderer)));
    }
}
