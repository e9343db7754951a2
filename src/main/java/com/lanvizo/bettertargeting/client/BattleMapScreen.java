/*
 * Draws a client-side tactical map from the most recent BattleMapPayload, which receive stores in
 * a static field, so it persists across screen instances. tick rebuilds a 128x128 terrain texture
 * from the client level around the payload center when the zoom changes, every 100 ticks, or when
 * the center drifts. render then maps world x/z onto the square map through sx/sy, which are
 * anchored on the center the texture was built around. It draws the overlays, the blips, our
 * marker and the side panel in that order. Mouse clicks are turned back into ground points by
 * ground and sent to the server as numbered ChairActionPayload actions, and removed frees the
 * texture.
 */
package com.lanvizo.bettertargeting.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.lanvizo.bettertargeting.BetterTargeting;
import com.lanvizo.bettertargeting.block.BallisticComputerBlockEntity;
import com.lanvizo.bettertargeting.net.BattleMapPayload;
import com.lanvizo.bettertargeting.net.ChairActionPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Tactical map: shaded terrain texture, blips by side and kind, zones, plan
 * waypoints, gun paths with impact marks, radar pings, lost contacts, our
 * facing, and a sidebar with gun status. Left click on a blip picks it,
 * right click sends a map point (shift for a plan point), middle click sends
 * another map action, scroll zooms.
 */
public class BattleMapScreen extends Screen {

    /** Zoom ladder: block radius per side. */
    private static final int[] RADII = {64, 128, 256, 512};
    /** Terrain texture resolution per side. */
    private static final int PIXELS = 128;
    /** Cached terrain texture id (re-registered per screen). */
    private static final ResourceLocation TERRAIN = BetterTargeting.id("battle_map_terrain");

    /** Side colors and our own marker (ARGB). */
    private static final int ENEMY = 0xFFFF4A4A;
    private static final int FRIEND = 0xFF4CFF6A;
    private static final int UNKNOWN = 0xFFFFD24A;
    private static final int OWN = 0xFF55E6FF;

    /** Last payload received from the server. */
    @Nullable
    private static BattleMapPayload data;

    /** Zone-paint mode: next two left clicks set the corners of a zone. */
    private boolean zoneMode;
    /**
     * First zone corner as a world point, null until the first left click in zone mode; it is
     * cleared on toggle, on right click and once the second corner has been sent.
     */
    @Nullable
    private Vec3 zoneCorner;
    @Nullable private Button zoneButton;

    /**
     * Y of the top button row; renderPanel only draws help text and the legend if they end above
     * it.
     */
    private int buttonsTop;
    /**
     * Index into RADII, starting at 128 blocks; a lower index means a smaller radius, so the view
     * is closer in.
     */
    private int zoom = 1;
    /**
     * Layout in screen pixels, recomputed by init; the map is a square of mapSize with the panel
     * to its right.
     */
    private int mapX, mapY, mapSize, panelX;

    /**
     * Created on the first successful build and reused by later builds; removed sets it back to
     * null.
     */
    @Nullable
    private DynamicTexture terrain;
    /**
     * Center the current texture was built around. Projection uses it rather than data.center, so
     * blips stay aligned with the terrain even after the payload center has moved.
     */
    @Nullable
    private Vec3 terrainCenter;
    /**
     * Radius of the last build; tick compares it with radius() to rebuild after a zoom change.
     */
    private int terrainRadius;
    /**
     * Counts ticks for this screen instance and drives the periodic terrain refresh.
     */
    private int ticks;

    public BattleMapScreen() {
        super(Component.translatable("gui.createbettertargeting.map.title"));
    }

    static void receive(BattleMapPayload payload) {
        // Replaces the whole payload, with no merging; the next tick and render pick it up.
        data = payload;
    }

    /**
     * Debug dump of what this screen currently holds.
     */
    static String summary() {
        // Gives "none" before any payload arrives, otherwise counts plus one side/kind/label entry
        // per blip.
        return data == null ? "none"
                : data.blips().size() + " blips, " + data.computers() + " gun(s), marked '"
                + data.designatedKey() + "', blips "
                + data.blips().stream().map(b -> b.side() + " " + b.kind() + " " + b.label()
                        + (b.airborne() ? " (air)" : "")).toList();
    }

    private int radius() {
        // Block radius for the current zoom step, for example zoom 1 gives 128.
        return RADII[zoom];
    }

    @Override
    protected void init() {
        // The map takes the smaller of the height minus 30 and the width minus 210 (room for the
        // panel), but never less than 120. For example, in an 854x480 window min(450, 644) gives
        // 450, and mapY then centers it vertically at 15.
        mapSize = Math.max(120, Math.min(height - 30, width - 210));
        mapX = 14;
        mapY = (height - mapSize) / 2;
        panelX = mapX + mapSize + 12;
        // Panel buttons are at most 180 wide and shrink to keep a 10 px margin at the right edge.
        int bw = Math.min(180, width - panelX - 10);

        // Three rows of 20 px spaced 22 apart end 64 px below this y, so the block finishes 2 px
        // above the map bottom.
        int y = mapY + mapSize - 66;
        buttonsTop = y;
        // Both widths leave 2 px gaps between buttons; with bw 180, third is 58 and half is 89.
        int third = (bw - 4) / 3;
        int half = (bw - 2) / 2;
        // "+" lowers the zoom index, giving a smaller radius; setZoom clamps it at the ends of
        // RADII.
        addRenderableWidget(Button.builder(Component.literal("+"),
                        b -> setZoom(zoom - 1)).bounds(panelX, y, third, 20).build());
        addRenderableWidget(Button.builder(Component.literal("-"),
                        b -> setZoom(zoom + 1)).bounds(panelX + third + 2, y, third, 20).build());
        // This button only closes the screen.
        addRenderableWidget(Button.builder(Component.translatable("gui.createbettertargeting.save"),
                b -> onClose()).bounds(panelX + 2 * third + 4, y, third, 20).build());

        y += 22;
        // Closes the map first, then sends action 0 to the server.
        addRenderableWidget(Button.builder(Component.translatable("gui.createbettertargeting.map.optic"),
                b -> { onClose(); PacketDistributor.sendToServer(ChairActionPayload.of(0)); })
                .bounds(panelX, y, half, 20).build());
        // Sends action 4 and leaves the screen open.
        addRenderableWidget(Button.builder(Component.translatable("gui.createbettertargeting.map.clear"),
                        b -> PacketDistributor.sendToServer(ChairActionPayload.of(4)))
                .tooltip(Tooltip.create(Component.translatable("gui.createbettertargeting.map.clear.tip")))
                .bounds(panelX + half + 2, y, half, 20).build());

        y += 22;
        zoneButton = addRenderableWidget(Button.builder(zoneLabel(),
                b -> {
                    // Toggling also drops any half-placed corner and relabels the button to match
                    // the new mode.
                    zoneMode = !zoneMode;
                    zoneCorner = null;
                    b.setMessage(zoneLabel());
                }).bounds(panelX, y, bw, 20).build());

        // Sends action 1 every time init runs, which in Minecraft screens includes window resizes.
        PacketDistributor.sendToServer(ChairActionPayload.of(1));
    }

    private Component zoneLabel() {
        return Component.translatable(zoneMode
                ? "gui.createbettertargeting.map.zone_on"
                : "gui.createbettertargeting.map.zone_off");
    }

    private void setZoom(int z) {
        // Clamps to 0..3, so zooming past either end does nothing.
        zoom = Math.max(0, Math.min(RADII.length - 1, z));
    }

    @Override
    public void tick() {
        ticks++;
        // Closes the map once ChairControls no longer reports us seated, before any terrain work.
        if (!ChairControls.seated()) {
            onClose();
            return;
        }
        // Terrain follows our position (every 5 s) or zoom change.
        if (data != null && (terrain == null
                || terrainRadius != radius()
                || ticks % 100 == 0
                || terrainCenter == null
                || terrainCenter.distanceTo(data.center()) > radius() / 16.0)) {
            // Example of the drift test: at radius 128 a rebuild happens once the payload center
            // is more than 8 blocks from the last build center.
            buildTerrain(data.center());
        }
    }

    // Terrain ------------------------------------------------------------------

    /** Topographic shading of the surface around the given center. */
    private void buildTerrain(Vec3 center) {
        ClientLevel level = Minecraft.getInstance().level;
        // Without a level there is nothing to sample; tick keeps retrying because the recorded
        // state stays stale.
        if (level == null) {
            return;
        }
        if (terrain == null) {
            // Created and registered under TERRAIN only once; later builds overwrite its pixels in
            // place.
            terrain = new DynamicTexture(PIXELS, PIXELS, false);
            Minecraft.getInstance().getTextureManager().register(TERRAIN, terrain);
        }
        NativeImage img = terrain.getPixels();
        if (img == null) {
            return;
        }
        int r = radius();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Rows run along z within each column, so prevH always holds the height of the pixel just
        // above. A pixel higher than that neighbour is drawn bright and a lower one dark, which
        // gives the relief shading.
        for (int px = 0; px < PIXELS; px++) {
            int prevH = Integer.MIN_VALUE;
            for (int py = 0; py < PIXELS; py++) {
                // Samples the center of each pixel: (px + 0.5) / 128 * 2 - 1 runs from about
                // -0.992 to +0.992. At radius 128 the first column lands 127 blocks left of center
                // and the last one 127 blocks right.
                int x = (int) Math.floor(center.x + ((px + 0.5) / PIXELS * 2 - 1) * r);
                int z = (int) Math.floor(center.z + ((py + 0.5) / PIXELS * 2 - 1) * r);
                // Unloaded chunks are painted dark grey and break the shading chain, so the next
                // loaded pixel starts at NORMAL brightness.
                if (!level.hasChunk(x >> 4, z >> 4)) {
                    img.setPixelRGBA(px, py, 0xFF1A1A1A);
                    prevH = Integer.MIN_VALUE;
                    continue;
                }
                // WORLD_SURFACE returns the first free block above the top one, so subtracting 1
                // reads the top block itself.
                int h = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
                pos.set(x, h, z);
                BlockState st = level.getBlockState(pos);
                MapColor mc = st.getMapColor(level, pos);
                MapColor.Brightness b = MapColor.Brightness.NORMAL;
                if (prevH != Integer.MIN_VALUE) {
                    b = h > prevH ? MapColor.Brightness.HIGH
                            : h < prevH ? MapColor.Brightness.LOW : MapColor.Brightness.NORMAL;
                }
                prevH = h;
                // Blocks with no map color get near-black instead of being skipped.
                img.setPixelRGBA(px, py, mc == MapColor.NONE ? 0xFF101010 : mc.calculateRGBColor(b));
            }
        }
        // Sends the pixels to the GPU. Center and radius are recorded only after this, so any
        // early return above leaves tick's rebuild conditions true.
        terrain.upload();
        terrainCenter = center;
        terrainRadius = r;
    }

    @Override
    public void removed() {
        super.removed();
        // Only frees the texture when one was built.
        if (terrain != null) {
            Minecraft.getInstance().getTextureManager().release(TERRAIN);
            terrain.close(); // release keeps it registered: closed now, its id is not deleted again later
            terrain = null;
        }
    }

    // Projection ---------------------------------------------------------------

    private int sx(double wx) {
        // Scales linearly, mapSize/2 pixels per radius blocks from the anchor. Example: with
        // mapSize 450, radius 128, mapX 14 and a point 64 blocks east, 64/128*225 = 112.5 rounds
        // to 113, giving screen x 352. This needs data to be set when no texture has been built
        // yet.
        Vec3 c = terrainCenter != null ? terrainCenter : data.center();
        return mapX + mapSize / 2 + (int) Math.round((wx - c.x) / radius() * (mapSize / 2.0));
    }

    private int sy(double wz) {
        // Larger z maps further down the screen, so north (negative z) is up, matching the "N"
        // label.
        Vec3 c = terrainCenter != null ? terrainCenter : data.center();
        return mapY + mapSize / 2 + (int) Math.round((wz - c.z) / radius() * (mapSize / 2.0));
    }

    private boolean onMap(int x, int y) {
        // Half-open bounds, so mapX + mapSize is already off the map.
        return x >= mapX && y >= mapY && x < mapX + mapSize && y < mapY + mapSize;
    }

    // Render -------------------------------------------------------------------

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Runs first, so everything drawn below paints over it.
        super.render(g, mouseX, mouseY, partialTick);
        // Casing + map background.
        g.fill(mapX - 2, mapY - 2, mapX + mapSize + 2, mapY + mapSize + 2, 0xFF5A4A2A);
        g.fill(mapX, mapY, mapX + mapSize, mapY + mapSize, 0xFF0E1410);
        g.drawString(font, title, panelX, mapY, 0xFFE8D9A8, false);

        // Until a payload arrives, only the casing and a waiting message are shown.
        if (data == null) {
            g.drawString(font, Component.translatable("gui.createbettertargeting.map.waiting"),
                    mapX + 8, mapY + 8, 0xFFB0B0B0, false);
            return;
        }

        if (terrain != null) {
            // Stretches the 128-pixel texture over the whole map square.
            g.blit(TERRAIN, mapX, mapY, mapSize, mapSize, 0, 0, PIXELS, PIXELS, PIXELS, PIXELS);
        }
        // Clips rings, overlays and blips to the map; it is switched off again before the panel
        // and tooltips.
        g.enableScissor(mapX, mapY, mapX + mapSize, mapY + mapSize);

        int cx = mapX + mapSize / 2, cy = mapY + mapSize / 2;
        // Range rings.
        for (int i = 1; i <= 4; i++) {
            // Four rings at quarter radii, for example 32, 64, 96 and 128 blocks at zoom 1.
            ring(g, cx, cy, (mapSize / 2) * i / 4, 0x60FFFFFF);
        }
        g.drawString(font, "N", cx - 2, mapY + 3, 0xFFFFFFFF, true);

        // Overlays are drawn before the blips, so blips stay on top.
        drawOverlays(g, mouseX, mouseY);

        // Goto marker.
        if (data.designatedPoint() != null) {
            cross(g, sx(data.designatedPoint().x), sy(data.designatedPoint().z), 6, 0xFFFFFFFF);
        }

        // Blips (nearest one under the cursor gets a tooltip).
        BattleMapPayload.Blip hover = null;
        // Squared pick distance of 6 px; the nearest blip inside it wins the tooltip.
        double hoverD = 6 * 6;
        // Changes every 250 ms; its parity makes the engaged box alternate between red and white.
        long blink = System.currentTimeMillis() / 250;
        for (BattleMapPayload.Blip b : data.blips()) {
            int x = sx(b.pos().x), y = sy(b.pos().z);
            int col = color(b.side());
            // Kinds other than the four listed get a plain 3x3 dot.
            switch (b.kind()) {
                case "SHIP" -> {
                    g.fill(x - 4, y - 4, x + 5, y + 5, 0xFF000000);
                    g.fill(x - 3, y - 3, x + 4, y + 4, col);
                }
                case "BASE" -> box(g, x, y, 5, col);
                case "PLAYER" -> {
                    g.fill(x - 3, y, x + 4, y + 1, col);
                    g.fill(x, y - 3, x + 1, y + 4, col);
                    g.fill(x - 1, y - 1, x + 2, y + 2, col);
                }
                case "FLYER" -> {
                    for (int k = 0; k <= 3; k++) {
                        g.fill(x - k, y - 3 + k, x + k + 1, y - 2 + k, col);
                        g.fill(x - k, y + 3 - k, x + k + 1, y + 4 - k, col);
                    }
                }
                default -> g.fill(x - 1, y - 1, x + 2, y + 2, col);
            }
            if (b.airborne()) {
                g.drawString(font, "^", x + 5, y - 9, col, true);
            }
            if (b.engaged()) {
                box(g, x, y, 8, blink % 2 == 0 ? 0xFFFF2020 : 0xFFFFFFFF);
            }
            // The blip whose key matches the designated one gets a large cross.
            if (b.key().equals(data.designatedKey())) {
                cross(g, x, y, 10, 0xFFFFFFFF);
            }
            // Squared distance is computed in int arithmetic before the compare with hoverD.
            double d = (mouseX - x) * (mouseX - x) + (mouseY - y) * (mouseY - y);
            if (d < hoverD) {
                hoverD = d;
                hover = b;
            }
        }

        // Our ship: square at center + short facing tick.
        LocalPlayer player = Minecraft.getInstance().player;
        // Our marker is placed at the payload center, so it sits off the map center while
        // terrainCenter lags behind.
        int ox = sx(data.center().x), oy = sy(data.center().z);
        g.fill(ox - 2, oy - 2, ox + 3, oy + 3, OWN);
        if (player != null) {
            // With yaw 0 the tick points down (south, +z), and with yaw 90 it points left (west),
            // matching Minecraft's yaw convention on a north-up map; dots run 3 to 11 px out.
            double angle = Math.toRadians(player.getYRot());
            for (int i = 3; i < 12; i++) {
                int px = ox + (int) Math.round(-Math.sin(angle) * i);
                int py = oy + (int) Math.round(Math.cos(angle) * i);
                g.fill(px, py, px + 1, py + 1, OWN);
            }
        }

        g.disableScissor();

        renderPanel(g);

        // The tooltip adds the horizontal distance from our center and the blip's y, both
        // truncated to int.
        if (hover != null) {
            List<FormattedCharSequence> tip = new ArrayList<>();
            tip.add(Component.literal(hover.label()).getVisualOrderText());
            tip.add(Component.translatable("gui.createbettertargeting.map.blip",
                            Component.translatable("side.createbettertargeting." + hover.side().toLowerCase(Locale.ROOT)),
                            Component.translatable("contact.createbettertargeting." + hover.kind().toLowerCase(Locale.ROOT)),
                            (int) hover.pos().distanceTo(data.center()), (int) hover.pos().y)
                    .getVisualOrderText());
            if (hover.airborne()) {
                tip.add(Component.translatable("gui.createbettertargeting.map.airborne").getVisualOrderText());
            }
            if (hover.engaged()) {
                tip.add(Component.translatable("gui.createbettertargeting.map.engaged").getVisualOrderText());
            }
            g.renderTooltip(font, tip, mouseX, mouseY);
        } else if (onMap(mouseX, mouseY)) {
            // Cursor coordinate readout.
            Vec3 c = terrainCenter != null ? terrainCenter : data.center();
            // Inverse of sx/sy, the same math that ground uses for clicks.
            double wx = c.x + ((mouseX - mapX - mapSize / 2.0) / (mapSize / 2.0)) * radius();
            double wz = c.z + ((mouseY - mapY - mapSize / 2.0) / (mapSize / 2.0)) * radius();
            g.drawString(font, String.format(Locale.ROOT, "%d, %d", (int) Math.floor(wx), (int) Math.floor(wz)),
                    mapX + 4, mapY + mapSize - 12, 0xFFFFFFFF, true);
        }
    }

    /** Zones, the plan route, gun paths, pings, lost contacts. */
    private void drawOverlays(GuiGraphics g, int mouseX, int mouseY) {
        // Zones: translucent striped boxes.
        for (BallisticComputerBlockEntity.Zone z : data.zones()) {
            // Each zone is a translucent fill with a solid outline and diagonal stripes every 6
            // px.
            int x0 = sx(z.x0()), y0 = sy(z.z0());
            int x1 = sx(z.x1()), y1 = sy(z.z1());
            g.fill(x0, y0, x1, y1, 0x40FF2020);
            rect(g, x0, y0, x1, y1, 0xFFFF4040);
            // The stripe start d begins at minus the box height, so stripes rising from left of
            // the box still cross its upper-left part. The px test trims each stripe to the box
            // width; for a 30x20 box, d runs from -20 to 28.
            for (int d = -(y1 - y0); d < x1 - x0; d += 6) {
                for (int s = 0; s < y1 - y0; s++) {
                    int px = x0 + d + s, py = y1 - 1 - s;
                    if (px >= x0 && px < x1) {
                        g.fill(px, py, px + 1, py + 1, 0x60FF4040);
                    }
                }
            }
        }
        // Corner being armed, if any.
        if (zoneMode && zoneCorner != null && onMap(mouseX, mouseY)) {
            // Previews the zone from the stored first corner to the cursor, with min/max keeping
            // the rectangle upright.
            rect(g, Math.min(sx(zoneCorner.x), mouseX), Math.min(sy(zoneCorner.z), mouseY),
                    Math.max(sx(zoneCorner.x), mouseX), Math.max(sy(zoneCorner.z), mouseY), 0xFFFFA040);
        }

        // Route: dotted chain with numbered nodes; the active node is white.
        List<Vec3> plan = data.plan();
        // Nodes before planIndex are dimmed, the active node is white and later ones cyan, each
        // linked to the previous node by a dotted line.
        for (int i = 0; i < plan.size(); i++) {
            int x = sx(plan.get(i).x), y = sy(plan.get(i).z);
            if (i > 0) {
                dotted(g, sx(plan.get(i - 1).x), sy(plan.get(i - 1).z), x, y, 0xA07FD8FF);
            }
            int col = i == data.planIndex() ? 0xFFFFFFFF
                    : i < data.planIndex() ? 0xFF557788 : 0xFF7FD8FF;
            ring(g, x, y, 4, col);
            g.drawString(font, String.valueOf(i + 1), x + 5, y - 4, col, true);
        }

        // Gun paths + impact marks.
        for (List<Vec3> path : data.paths()) {
            // Each path is drawn as solid segments between consecutive points.
            for (int i = 1; i < path.size(); i++) {
                line(g, sx(path.get(i - 1).x), sy(path.get(i - 1).z),
                        sx(path.get(i).x), sy(path.get(i).z), 0xC0FFA030);
            }
            // The last point is taken as the impact; an empty path makes this get throw.
            Vec3 hit = path.get(path.size() - 1);
            int hx = sx(hit.x), hy = sy(hit.z);
            // The impact mark is four 2x2 corner squares around a single center pixel.
            g.fill(hx - 3, hy - 3, hx - 1, hy - 1, 0xFFFF3030);
            g.fill(hx + 2, hy - 3, hx + 4, hy - 1, 0xFFFF3030);
            g.fill(hx - 3, hy + 2, hx - 1, hy + 4, 0xFFFF3030);
            g.fill(hx + 2, hy + 2, hx + 4, hy + 4, 0xFFFF3030);
            g.fill(hx, hy, hx + 1, hy + 1, 0xFFFF3030);
        }

        // Radar pings: diamond marker, named.
        for (BattleMapPayload.Ping ping : data.pings()) {
            int x = sx(ping.pos().x), y = sy(ping.pos().z);
            // Nine rows widening to 9 px at the middle form the diamond.
            for (int k = 0; k <= 4; k++) {
                g.fill(x - k, y - 4 + k, x + k + 1, y - 3 + k, 0xFFD86CFF);
                g.fill(x - k, y + 4 - k, x + k + 1, y + 5 - k, 0xFFD86CFF);
            }
            g.drawString(font, ping.name(), x + 6, y - 4, 0xFFE8B0FF, true);
        }

        // Lost contacts: X at the last known spot.
        for (BattleMapPayload.Lost l : data.lost()) {
            int x = sx(l.pos().x), y = sy(l.pos().z);
            // Two diagonals of 5 pixels cross at the lost contact's last position.
            for (int k = -2; k <= 2; k++) {
                g.fill(x + k, y + k, x + k + 1, y + k + 1, 0xFFFF2020);
                g.fill(x + k, y - k, x + k + 1, y - k + 1, 0xFFFF2020);
            }
        }
    }

    private static void rect(GuiGraphics g, int x0, int y0, int x1, int y1, int col) {
        // Draws one-pixel edges; x1 and y1 are exclusive, like fill.
        g.fill(x0, y0, x1, y0 + 1, col);
        g.fill(x0, y1 - 1, x1, y1, col);
        g.fill(x0, y0, x0 + 1, y1, col);
        g.fill(x1 - 1, y0, x1, y1, col);
    }

    private static void line(GuiGraphics g, int x0, int y0, int x1, int y1, int col) {
        // Steps along the longer axis with integer interpolation. From (0,0) to (4,2), n = 4 and y
        // goes 0,0,1,1,2. When n = 0 it draws a single pixel.
        int n = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= n; i++) {
            int x = x0 + (n == 0 ? 0 : (x1 - x0) * i / n);
            int y = y0 + (n == 0 ? 0 : (y1 - y0) * i / n);
            g.fill(x, y, x + 1, y + 1, col);
        }
    }

    private static void dotted(GuiGraphics g, int x0, int y0, int x1, int y1, int col) {
        int n = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        // Same stepping as line, but only every third step is drawn.
        for (int i = 0; i <= n; i += 3) {
            int x = x0 + (n == 0 ? 0 : (x1 - x0) * i / n);
            int y = y0 + (n == 0 ? 0 : (y1 - y0) * i / n);
            g.fill(x, y, x + 1, y + 1, col);
        }
    }

    private void renderPanel(GuiGraphics g) {
        // Starts one text row under the title.
        int y = mapY + 14;
        int w = width - panelX - 8;
        g.drawString(font, Component.translatable("gui.createbettertargeting.map.range", radius()),
                panelX, y, 0xFFC8C8C8, false);
        y += 12;

        // With no guns, a wrapped notice takes a fixed 30 px instead of the list.
        if (data.computers() == 0) {
            g.drawWordWrap(font, Component.translatable("gui.createbettertargeting.map.no_guns"),
                    panelX, y, w, 0xFFFFB060);
            y += 30;
        } else {
            g.drawString(font, Component.translatable("gui.createbettertargeting.map.guns", data.computers()),
                    panelX, y, 0xFFC8C8C8, false);
            y += 11;
            for (String line : data.guns()) {
                // Gun lines are pipe-separated: status, role, then an optional third field. A
                // limit of -1 keeps trailing empty fields, so a line ending in "|" still counts as
                // three parts; lines with fewer parts are skipped.
                String[] parts = line.split("\\|", -1);
                if (parts.length < 3) {
                    continue;
                }
                String role = Component.translatable("gui.createbettertargeting.role." + parts[1].toLowerCase(Locale.ROOT)).getString();
                String status = Component.translatable("status.createbettertargeting." + parts[0].toLowerCase(Locale.ROOT)).getString();
                g.drawString(font, font.plainSubstrByWidth("[" + role + "] " + status, w - 4),
                        panelX + 4, y, 0xFF9AE6A8, false);
                y += 10;
                // The third field gets its own indented row only when it is not empty.
                if (!parts[2].isEmpty()) {
                    g.drawString(font, font.plainSubstrByWidth("> " + parts[2], w - 6),
                            panelX + 8, y, 0xFFFFFFFF, false);
                    y += 10;
                }
                // ChairHud.ammoShort gets the whole raw line; its result is drawn only when not
                // empty.
                String ammo = ChairHud.ammoShort(line);
                if (!ammo.isEmpty()) {
                    g.drawString(font, font.plainSubstrByWidth(ammo, w - 6), panelX + 8, y, 0xFFB0C8B8, false);
                    y += 10;
                }
            }
        }

        // Combat stats + hull integrity + loss list.
        if (data.shots() > 0) {
            g.drawString(font, Component.translatable("gui.createbettertargeting.stats_line",
                    data.shots(), data.hits(), data.kills()), panelX, y + 2, 0xFF7FD8FF, false);
            y += 12;
        }
        // A negative integrity hides both the hull line and the loss list. Colors: below 60 red,
        // 60 to 99 amber, 100 and up green. At most three lost names are listed.
        if (data.integrity() >= 0) {
            int col = data.integrity() < 60 ? 0xFFFF5050 : data.integrity() < 100 ? 0xFFFFC040 : 0xFF9AE6A8;
            g.drawString(font, Component.translatable("gui.createbettertargeting.hull", data.integrity()),
                    panelX, y + 2, col, false);
            y += 12;
            for (int i = 0; i < Math.min(3, data.lost().size()); i++) {
                g.drawString(font, font.plainSubstrByWidth("x " + data.lost().get(i).name(), w - 6),
                        panelX + 4, y, 0xFFFF7070, false);
                y += 10;
            }
        }

        // Incoming warnings (bit 1 = missile, bit 2 = locked on).
        if ((data.warnings() & 1) != 0) {
            g.drawString(font, Component.translatable("gui.createbettertargeting.warn.missile"),
                    panelX, y + 2, 0xFFFF3030, false);
            y += 12;
        }
        if ((data.warnings() & 2) != 0) {
            g.drawString(font, Component.translatable("gui.createbettertargeting.warn.locked"),
                    panelX, y + 2, 0xFFFF7A30, false);
            y += 12;
        }
        // Help text changes once the first corner is placed.
        if (zoneMode) {
            g.drawWordWrap(font, Component.translatable(zoneCorner == null
                            ? "gui.createbettertargeting.map.zone_help1"
                            : "gui.createbettertargeting.map.zone_help2"),
                    panelX, y + 2, w, 0xFFFFA040);
            y += 22;
        }

        // Help + legend, wedged between the dynamic content and the static
        // button block when there's room.
        y += 4;
        Component help = Component.translatable("gui.createbettertargeting.map.help");
        // The full help is kept only if it leaves 16 px spare above the buttons, otherwise the
        // short one is used. Either is then drawn only if it ends at least 2 px above buttonsTop;
        // if not, it is dropped.
        if (y + font.wordWrapHeight(help, w) + 16 > buttonsTop) {
            help = Component.translatable("gui.createbettertargeting.map.help_short");
        }
        if (y + font.wordWrapHeight(help, w) + 2 <= buttonsTop) {
            g.drawWordWrap(font, help, panelX, y, w, 0xFF8FA6B8);
            y += font.wordWrapHeight(help, w) + 6;
        }
        // The legend needs one 10 px row free above the buttons.
        if (y + 10 <= buttonsTop) {
            legend(g, panelX, y, ENEMY, "side.createbettertargeting.enemy");
            legend(g, panelX + 60, y, FRIEND, "side.createbettertargeting.friend");
            legend(g, panelX + 120, y, UNKNOWN, "side.createbettertargeting.unknown");
        }
    }

    private void legend(GuiGraphics g, int x, int y, int col, String key) {
        g.fill(x, y + 1, x + 6, y + 7, col);
        g.drawString(font, Component.translatable(key), x + 9, y, 0xFFC8C8C8, false);
    }

    private static int color(String side) {
        // Any side string other than ENEMY or FRIEND is shown in the unknown color.
        return switch (side) {
            case "ENEMY" -> ENEMY;
            case "FRIEND" -> FRIEND;
            default -> UNKNOWN;
        };
    }

    private static void box(GuiGraphics g, int x, int y, int r, int col) {
        // Hollow square of side 2r+1 centered on the point.
        g.fill(x - r, y - r, x + r + 1, y - r + 1, col);
        g.fill(x - r, y + r, x + r + 1, y + r + 1, col);
        g.fill(x - r, y - r, x - r + 1, y + r + 1, col);
        g.fill(x + r, y - r, x + r + 1, y + r + 1, col);
    }

    private static void cross(GuiGraphics g, int x, int y, int r, int col) {
        // Four arms leave a 5 px gap (x-2 to x+2) so the marked blip stays visible.
        g.fill(x - r, y, x - 2, y + 1, col);
        g.fill(x + 3, y, x + r + 1, y + 1, col);
        g.fill(x, y - r, x + 1, y - 2, col);
        g.fill(x, y + 3, x + 1, y + r + 1, col);
    }

    private static void ring(GuiGraphics g, int cx, int cy, int r, int col) {
        // Uses three dots per pixel of radius, at least 24, so larger rings stay closed.
        int steps = Math.max(24, r * 3);
        for (int i = 0; i < steps; i++) {
            double angle = Math.PI * 2 * i / steps;
            int x = cx + (int) Math.round(Math.cos(angle) * r);
            int y = cy + (int) Math.round(Math.sin(angle) * r);
            g.fill(x, y, x + 1, y + 1, col);
        }
    }

    // Input --------------------------------------------------------------------

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left, middle and right clicks on the map are handled here; all other clicks go to
        // the widgets through super.
        if (data != null && onMap((int) mouseX, (int) mouseY) && button <= 2) {
            Vec3 spot = ground(mouseX, mouseY);
            // Middle click sends action 8 with the ground point, even in zone mode.
            if (button == 2) {
                PacketDistributor.sendToServer(new ChairActionPayload(8, "", spot));
                return true;
            }
            if (zoneMode) {
                // In zone mode, right click sends action 7 with the point and drops any pending
                // corner.
                if (button == 1) {
                    PacketDistributor.sendToServer(new ChairActionPayload(7, "", spot));
                    zoneCorner = null;
                    return true;
                }
                // The first left click stores a corner; the second sends action 6 with both world
                // points. Corners are world points, so a recentre between clicks does not move
                // them.
                if (zoneCorner == null) {
                    zoneCorner = spot;
                } else {
                    PacketDistributor.sendToServer(new ChairActionPayload(
                            6, "", zoneCorner, spot));
                    zoneCorner = null;
                }
                return true;
            }
            if (button == 0) {
                // Left click picks the nearest blip under the cursor.
                BattleMapPayload.Blip best = null;
                // Picks within 7 px, a little wider than the 6 px hover radius.
                double bestD = 7 * 7.0;
                for (BattleMapPayload.Blip b : data.blips()) {
                    double d = Math.pow(mouseX - sx(b.pos().x), 2) + Math.pow(mouseY - sy(b.pos().z), 2);
                    if (d < bestD) {
                        bestD = d;
                        best = b;
                    }
                }
                if (best != null) {
                    // Sends action 2 with the blip key and Vec3.ZERO in place of a point.
                    PacketDistributor.sendToServer(new ChairActionPayload(
                            2, best.key(), Vec3.ZERO));
                    return true;
                }
                // A left click that hits no blip falls through to the widgets.
                return super.mouseClicked(mouseX, mouseY, button);
            }
            // Right click sends action 5 with shift held, otherwise action 3.
            int action = hasShiftDown() ? 5 : 3;
            PacketDistributor.sendToServer(new ChairActionPayload(action, "", spot));
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /** Map pixel -> world point on the ground (heightmap under it). */
    private Vec3 ground(double mouseX, double mouseY) {
        Vec3 c = terrainCenter != null ? terrainCenter : data.center();
        // Inverts sx/sy from the same anchor, so a click lands where the terrain shows it.
        double wx = c.x + ((mouseX - mapX - mapSize / 2.0) / (mapSize / 2.0)) * radius();
        double wz = c.z + ((mouseY - mapY - mapSize / 2.0) / (mapSize / 2.0)) * radius();
        ClientLevel level = Minecraft.getInstance().level;
        // Flooring before the chunk shift handles negative coordinates, for example -0.5 floors to
        // -1 and chunk -1. A loaded column gives the MOTION_BLOCKING height + 0.5; otherwise our
        // center's y is used.
        double wy = level != null && level.hasChunk((int) Math.floor(wx) >> 4, (int) Math.floor(wz) >> 4)
                ? level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(wx), (int) Math.floor(wz)) + 0.5
                : data.center().y;
        return new Vec3(wx, wy, wz);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel up zooms in, whatever the mouse position, and the scroll is always consumed.
        setZoom(zoom + (scrollY > 0 ? -1 : 1));
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        // The map does not pause the game while open.
        return false;
    }
}
