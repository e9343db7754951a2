// Stand-in for Minecraft 1.21.1: net.minecraft.client.Minecraft, a singleplayer client: ticks, input, screens, GUI layers, text-only frames.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.SubLevel;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stands in for the client without a window, network or real rendering: input comes from direct
 * calls, and server-side effects run as tasks on the singleplayer server instead of as packets.
 */
public class Minecraft {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Camera camera = new Camera();
    public final ItemRenderer itemRenderer = new ItemRenderer();
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    /** What the player looks at, picked each frame. */
    public HitResult hitResult;
    /** Scaled GUI size (a 1920x1080 window at GUI scale 3) and the pointer in GUI coordinates. */
    public int guiWidth = 640, guiHeight = 360;
    public double mouseX, mouseY;
    /** GUI layers, bottom first: the vanilla ones, then those added through RegisterGuiLayersEvent. */
    public final Map<ResourceLocation, LayeredDraw.Layer> guiLayers = new LinkedHashMap<>();
    public final Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers = new HashMap<>();
    private static final MultiBufferSource BUFFERS = new MultiBufferSource() { };
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final RenderTarget mainRenderTarget = new RenderTarget();
    private final TextureManager textureManager = new TextureManager();
    private MinecraftServer singleplayerServer;
    private volatile boolean running = true;
    private Component overlayMessage;
    private int overlayTime;

    /**
     * The game builds its window, renderer and resources from launch settings; here only the
     * directory is kept, and every vanilla GUI layer except the action-bar message draws nothing.
     */
    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
        for (ResourceLocation id : VanillaGuiLayers.ORDER) {
            guiLayers.put(id, id.equals(VanillaGuiLayers.OVERLAY_MESSAGE) ? (g, d) -> {
                if (overlayTime > 0 && overlayMessage != null) {
                    g.drawCenteredString(font, overlayMessage, g.guiWidth() / 2, g.guiHeight() - 68, 0xFFFFFFFF);
                }
            } : (g, d) -> { });
        }
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public void joinSingleplayer(MinecraftServer server, ClientLevel level, LocalPlayer player) {
        this.singleplayerServer = server;
        this.level = level;
        this.player = player;
    }

    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    /**
     * Unlike the game, a null screen stays null even with no level or a dead player, where the
     * game opens the title or death screen.
     */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) {
            for (KeyMapping k : options.keyMappings) k.setDown(false);
            next.init(this, guiWidth, guiHeight);
        }
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** One client tick (20 a second): screen tick, key-driven interactions, movement input. */
    public void tick() {
        if (overlayTime > 0) overlayTime--;
        if (screen != null) screen.tick();
        if (player != null && level != null) {
            if (screen == null) {
                while (options.keyAttack.consumeClick()) interact(0);
                while (options.keyUse.consumeClick()) interact(1);
            }
            player.input.tick(options);
            NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(player, player.input));
            // The sneak state goes to the server each tick, as the game's player command does.
            boolean sneak = player.input.shiftKeyDown;
            player.setShiftKeyDown(sneak);
            ServerPlayer sp = singleplayerServer.getPlayerList().getPlayer(player.getUUID());
            singleplayerServer.execute(() -> sp.setShiftKeyDown(sneak));
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Attack (0) or use (1) in the world: the event may cancel it; use on a block runs on the client, then on the server. */
    private void interact(int button) {
        var e = NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(button));
        if (e.isCanceled()) return;
        LOGGER.debug("{} in the world{}", button == 0 ? "attack" : "use", e.shouldSwingHand() ? ", swinging" : "");
        // Attack stops here after logging, where the game hits entities or starts breaking blocks;
        // use covers only blocks, not items used in the air or on entities.
        if (button != 1 || !(pick() instanceof BlockHitResult hit) || hit.getType() == HitResult.Type.MISS) return;
        ItemStack stack = player.getMainHandItem();
        BlockState state = level.getBlockState(hit.getBlockPos());
        if (!(player.isShiftKeyDown() && !stack.isEmpty())
                && state.useItemOn(stack, level, player, InteractionHand.MAIN_HAND, hit) == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
            state.useWithoutItem(level, player, hit);
        }
        ServerPlayer sp = singleplayerServer.getPlayerList().getPlayer(player.getUUID());
        singleplayerServer.execute(() -> sp.gameMode.useItemOn(sp, sp.serverLevel(), sp.getMainHandItem(), InteractionHand.MAIN_HAND, hit));
    }

    /** The block looked at within 5 blocks, in the world or (as Sable's client hook adds) in a sub-level's plot. */
    private HitResult pick() {
        // Entities are never picked, unlike the game's pick, which also finds entities within
        // reach.
        HitResult best = player.pick(5, 1f, false);
        Vec3 eye = player.getEyePosition(), end = eye.add(player.getLookAngle().scale(5));
        for (SubLevelContainer c : SubLevelContainer.all()) {
            for (SubLevel s : c.queryIntersecting(new BoundingBox3d(eye.x - 6, eye.y - 6, eye.z - 6, eye.x + 6, eye.y + 6, eye.z + 6))) {
                HitResult h = level.clip(new ClipContext(s.logicalPose().transformPositionInverse(eye),
                        s.logicalPose().transformPositionInverse(end), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
                if (h.getType() != HitResult.Type.MISS && (best.getType() == HitResult.Type.MISS
                        || h.getLocation().distanceToSqr(s.logicalPose().transformPositionInverse(eye)) < best.getLocation().distanceToSqr(eye))) best = h;
            }
        }
        return best;
    }

    /** One frame: camera, FOV, hand, the GUI layers and the screen; the strings drawn become the frame record. */
    public void render(float partialTick) {
        GuiGraphics g = new GuiGraphics(guiWidth, guiHeight);
        List<String> frame = new ArrayList<>();
        if (player != null && level != null) {
            CameraType type = options.getCameraType();
            camera.setup(level, player, !type.isFirstPerson(), type.isMirrored(), partialTick);
            hitResult = pick();
            double fov = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(options.fov)).getFOV();
            int drawn = renderEntities(partialTick);
            boolean hand = type.isFirstPerson() && !NeoForge.EVENT_BUS.post(new RenderHandEvent()).isCanceled();
            frame.add(String.format(Locale.ROOT, "camera %.2f %.2f %.2f yaw %.1f pitch %.1f roll %.1f fov %.1f %s, %d entities drawn%s",
                camera.getPosition().x, camera.getPosition().y, camera.getPosition().z, camera.getYRot(),
                camera.getXRot(), camera.getRoll(), fov, type.name().toLowerCase(Locale.ROOT), drawn, hand ? ", hand" : ""));
            if (!options.hideGui) {
                DeltaTracker delta = runsNormally -> partialTick;
                for (Map.Entry<ResourceLocation, LayeredDraw.Layer> e : List.copyOf(guiLayers.entrySet())) {
                    if (NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(e.getKey())).isCanceled()) continue;
                    e.getValue().render(g, delta);
                }
            }
        }
        if (screen != null) screen.render(g, (int) mouseX, (int) mouseY, partialTick);
        frame.addAll(g.strings);
        mainRenderTarget.frame = frame;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private int renderEntities(float partialTick) {
        int drawn = 0;
        for (Entity e : level.getAllEntities()) {
            if (e == player && options.getCameraType().isFirstPerson()) continue;
            EntityRenderer r = renderers.computeIfAbsent(e.getType(), t -> {
                EntityRendererProvider<?> p = entityRenderers.get(t);
                return p == null ? null : p.create(new EntityRendererProvider.Context(itemRenderer));
            });
            if (r == null) continue;
            PoseStack pose = new PoseStack();
            // Light is fixed at full brightness and nothing is culled, where the game computes
            // each entity's light from the level and skips those out of view.
            r.render(e, e.getYRot(), partialTick, pose, BUFFERS, 0xF000F0);
            if (!pose.clear()) throw new IllegalStateException("Pose stack not empty after rendering " + e);
            drawn++;
        }
        return drawn;
    }

    public void keyPress(int key) {
        InputConstants.set(key, true);
        if (screen != null) screen.keyPressed(key, 0, 0);
        else for (KeyMapping k : options.keyMappings) if (k.matches(InputConstants.Type.KEYSYM, key)) k.click();
    }

    public void keyRelease(int key) {
        InputConstants.set(key, false);
        for (KeyMapping k : options.keyMappings) if (k.matches(InputConstants.Type.KEYSYM, key)) k.setDown(false);
    }

    public void mouseClick(int button) {
        if (screen != null) screen.mouseClicked(mouseX, mouseY, button);
        else for (KeyMapping k : options.keyMappings) if (k.matches(InputConstants.Type.MOUSE, button)) k.click();
    }

    public void mouseRelease(int button) {
        for (KeyMapping k : options.keyMappings) if (k.matches(InputConstants.Type.MOUSE, button)) k.setDown(false);
    }

    /** The mouse moved by (dx, dy) pixels: with no screen open the player turns, and its look goes to the server. */
    public void mouseMove(double dx, double dy) {
        if (screen != null || player == null) return;
        mouseHandler.turnPlayer(dx, dy);
        float yRot = player.getYRot(), xRot = player.getXRot();
        ServerPlayer sp = singleplayerServer.getPlayerList().getPlayer(player.getUUID());
        singleplayerServer.execute(() -> {
            sp.setYRot(yRot);
            sp.setXRot(xRot);
        });
    }

    public void scroll(double delta) {
        if (screen != null) screen.mouseScrolled(mouseX, mouseY, 0, delta);
        else NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(delta));
    }

    /** Chat and action-bar messages: logged; the action bar also shows for 3 seconds. */
    public void showMessage(Component message, boolean actionBar) {
        LOGGER.info("[{}] {}", actionBar ? "ACTIONBAR" : "CHAT", message.getString());
        if (actionBar) {
            overlayMessage = message;
            overlayTime = 60;
        }
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        LOGGER.info("[SOUND] {} volume {} pitch {}", sound.getLocation(), volume, pitch);
    }
}
