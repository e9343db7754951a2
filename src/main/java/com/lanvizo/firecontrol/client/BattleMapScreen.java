/*
 * Shows a top-down tactical chart while the player is seated, built from the latest server
 * payload, which sits in a static field so it outlives any one screen. Each tick may rebuild a
 * 128×128 terrain texture from the chunks the client has loaded around the payload centre. Each
 * frame draws that texture, then the range rings, zones, plan, shell paths, pings and losses, then
 * the contact blips and the player's own heading, and finally a side panel with gun status, stats,
 * hull and warnings. Clicks on the map turn screen points into world points with the inverse of
 * the sx/sy scale and send chair actions to the server. The screen asks for map data when it is
 * laid out and frees its texture when it is removed.
 */
package com.lanvizo.firecontrol.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.lanvizo.firecontrol.FireControl;
import com.lanvizo.firecontrol.net.BattleMapPayload;
import com.lanvizo.firecontrol.net.ChairActionPayload;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/** The chair's tactical chart. Drawn top-down over a terrain texture:
 *  each pixel takes the map colour of the surface block at that spot, shaded
 *  by the height change from its northern neighbour. The texture is built
 *  client-side from the chunks the client already has loaded.
 *  The mouse wheel or +/- zooms. */
public class BattleMapScreen extends Screen {

    /**
     * Half-widths in blocks of the square of world shown, one per zoom step. Index 0 is the
     * closest view, and setZoom keeps the index within 0..3.
     */
    private static final int[] RADII = {64, 128, 256, 512};
    /**
     * Side of the terrain texture in pixels. At radius 128 each pixel covers 2 blocks (256/128);
     * at radius 512 it covers 8.
     */
    private static final int PIXELS = 128;
    /**
     * Texture id that buildTerrain registers, render blits and removed releases.
     */
    private static final net.minecraft.resources.ResourceLocation TERRAIN =
            FireControl.id("battle_map_terrain");

    /**
     * ARGB side colours with full alpha, shared by the blips and the legend; color() picks one
     * from a side string.
     */
    private static final int ENEMY = 0xFFFF4A4A;
    private static final int FRIEND = 0xFF4CFF6A;
    private static final int UNKNOWN = 0xFFFFD24A;
    /**
     * Marks the payload centre and the player's heading line.
     */
    private static final int OWN = 0xFF55E6FF;

    /**
     * Latest payload, replaced whole by receive and read by every draw and click path. While it is
     * null, render shows only the waiting note, and tick and mouseClicked do nothing with it.
     */
    @Nullable
    private static BattleMapPayload data;

    /**
     * Toggled by the zone button. While it is on, left-clicks draw rectangles instead of
     * designating contacts.
     */
    private boolean zoneMode;
    /**
     * First corner of a zone being drawn, as a world point; null until the first left-click and
     * again after the second.
     */
    @Nullable
    private Vec3 zoneCorner;
    @Nullable
    private Button zoneButton;
    /**
     * Screen y of the first button row; renderPanel stops its text above it.
     */
    private int buttonsTop;

    private int zoom = 1;            // index into RADII; default 128
    /**
     * Screen position and side of the map square, all set in init.
     */
    private int mapX, mapY, mapSize;
    private int panelX;
    @Nullable private DynamicTexture terrain;
    /**
     * Centre and radius the current texture was built for. sx/sy project around this centre, so
     * blips stay aligned with the terrain even when the payload centre has moved since the last
     * rebuild.
     */
    @Nullable private Vec3 terrainCenter;
    private int terrainRadius;
    /**
     * Frame tick count; drives the rebuild every 100 ticks.
     */
    private int ticks;

    public BattleMapScreen() {
        super(Component.translatable("gui.firecontrol.map.title"));
    }

    /**
     * Replaces any earlier payload; an open screen uses it on its next tick and frame.
     */
    static void receive(BattleMapPayload p) {
        data = p;
    }

    /** One-line description of the last received payload. */
    static String summary() {
        // Before any payload this gives "none"; otherwise it joins the blip count, gun count,
        // designated key and, for each blip, its side, kind, label and an "(air)" mark.
        return data == null ? "none" : data.blips().size() + " blips, "
                + data.computers() + " gun(s), marked '" + data.designatedKey() + "', blips "
                + data.blips().stream().map(b -> b.side() + " " + b.kind() + " " + b.label()
                + (b.airborne() ? " (air)" : "")).toList();
    }
    private int radius() {
        // Always in range, because setZoom is the only writer of zoom and it clamps.
        return RADII[zoom];
    }

    @Override
    protected void init() {
        // The map takes the screen height less 30, but leaves 210 pixels of width for the panel
        // and margins, and never drops below 120. Example: an 854×480 screen gives min(450, 644) =
        // 450.
        mapSize = Math.max(120, Math.min(height - 30, width - 210));
        mapX = 14;
        mapY = (height - mapSize) / 2;
        panelX = mapX + mapSize + 12;
        // Buttons are at most 180 wide and never reach past 10 pixels from the right edge.
        int bw = Math.min(180, width - panelX - 10);
        // Three rows of 20 pixels with 2-pixel gaps span 64, so starting 66 above the map bottom
        // ends the last row 2 pixels above it.
        int y = mapY + mapSize - 66; // the panel text above must end before this row
        buttonsTop = y;
        // Splits the row into thirds or halves with 2-pixel gaps. For bw 180 this gives thirds of
        // 58 and halves of 89.
        int third = (bw - 4) / 3;
        int half = (bw - 2) / 2;
        // Zoom in, zoom out, close.
        addRenderableWidget(Button.builder(Component.literal("+"), b -> setZoom(zoom - 1))
                .bounds(panelX, y, third, 20).build());
        addRenderableWidget(Button.builder(Component.literal("-"), b -> setZoom(zoom + 1))
                .bounds(panelX + third + 2, y, third, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.firecontrol.save"),
                        b -> onClose()).bounds(panelX + 2 * third + 4, y, third, 20).build());
        y += 22;
        // The map closes before the optic request goes out.
        addRenderableWidget(Button.builder(Component.translatable("gui.firecontrol.map.optic"), b -> {
            onClose();
            PacketDistributor.sendToServer(ChairActionPayload.of(ChairActionPayload.OPTIC));
        }).bounds(panelX, y, half, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.firecontrol.map.clear"),
                        b -> PacketDistributor.sendToServer(ChairActionPayload.of(ChairActionPayload.CLEAR)))
                .tooltip(net.minecraft.client.gui.components.Tooltip.create(
                        Component.translatable("gui.firecontrol.map.clear.tip")))
                .bounds(panelX + half + 2, y, half, 20).build());
        // Zone mode: two left-clicks on the map mark opposite corners of a
        // rectangle; a right-click sends a clear.
        y += 22;
        // Toggling also drops any half-drawn corner and relabels the button to match the new mode.
        zoneButton = addRenderableWidget(Button.builder(zoneLabel(), b -> {
            zoneMode = !zoneMode;
            zoneCorner = null;
            b.setMessage(zoneLabel());
        }).bounds(panelX, y, bw, 20).build());
        // Requests fresh map data every time the screen lays out its widgets.
        PacketDistributor.sendToServer(ChairActionPayload.of(ChairActionPayload.MAP));
    }

    private Component zoneLabel() {
        return Component.translatable(zoneMode
                ? "gui.firecontrol.map.zone_on" : "gui.firecontrol.map.zone_off");
    }

    private void setZoom(int z) {
        // Out-of-range steps are clamped. Example: at zoom 0, "+" asks for -1 and stays at 0.
        zoom = Math.max(0, Math.min(RADII.length - 1, z));
    }

    @Override
    public void tick() {
        ticks++;
        // Closes as soon as the player is no longer seated.
        if (!ChairControls.seated()) {
            onClose();
            return;
        }
        // The terrain rebuilds when there is none yet, when the radius changes,
        // every 100 ticks, or when the centre has moved more than radius/16.
        if (data != null && (terrain == null || terrainRadius != radius() || ticks % 100 == 0
                || terrainCenter == null
                || terrainCenter.distanceTo(data.center()) > radius() / 16.0)) {
            buildTerrain(data.center());
        }
    }

    /** Pixel (px,py) → world column → the map colour of its top block, from
     *  the WORLD_SURFACE heightmap. Shaded one notch by the height change from
     *  the previous pixel in the column, so slopes read as slopes. */
    private void buildTerrain(Vec3 center) {
        var level = Minecraft.getInstance().level;
        // With no level nothing is built; terrain stays as it was and the next tick tries again.
        if (level == null) return;
        // Created and registered only once, then reused by every rebuild. The pixel count is
        // fixed, so a zoom change needs no new texture.
        if (terrain == null) {
            terrain = new DynamicTexture(PIXELS, PIXELS, false);
            Minecraft.getInstance().getTextureManager().register(TERRAIN, terrain);
        }
        NativeImage img = terrain.getPixels();
        // Without a pixel buffer the rebuild is skipped, and terrainCenter and terrainRadius keep
        // their old values.
        if (img == null) return;
        int r = radius();
        net.minecraft.core.BlockPos.MutableBlockPos pos = new net.minecraft.core.BlockPos.MutableBlockPos();
        // px runs east along x and py runs south along z. The inner loop walks one column from
        // north to south, so prevH always holds the northern neighbour.
        for (int px = 0; px < PIXELS; px++) {
            int prevH = Integer.MIN_VALUE;
            for (int py = 0; py < PIXELS; py++) {
                // Maps the pixel centre to -1..1, then scales it by r. Example: r=128 and px=0
                // gives (0.5/128·2−1)·128 = −127, so x = floor(center.x − 127); px=127 gives +127.
                int x = (int) Math.floor(center.x + ((px + 0.5) / PIXELS * 2 - 1) * r);
                int z = (int) Math.floor(center.z + ((py + 0.5) / PIXELS * 2 - 1) * r);
                // Chunk coordinates are block coordinates shifted right by 4. An unloaded chunk is
                // drawn dark grey, and the shading resets so the next loaded pixel draws at normal
                // brightness.
                if (!level.hasChunk(x >> 4, z >> 4)) {
                    img.setPixelRGBA(px, py, 0xFF1A1A1A); // unloaded chunk
                    prevH = Integer.MIN_VALUE;
                    continue;
                }
                // The WORLD_SURFACE heightmap gives the first free y above the column, so
                // subtracting 1 reaches the top block itself.
                int h = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE, x, z) - 1;
                pos.set(x, h, z);
                net.minecraft.world.level.block.state.BlockState st = level.getBlockState(pos);
                net.minecraft.world.level.material.MapColor mc = st.getMapColor(level, pos);
                net.minecraft.world.level.material.MapColor.Brightness b =
                        net.minecraft.world.level.material.MapColor.Brightness.NORMAL;
                // Rising ground to the south draws brighter, falling ground darker, and level
                // ground normal. The first pixel of a column, or the first after unloaded ground,
                // stays normal.
                if (prevH != Integer.MIN_VALUE) {
                    b = h > prevH ? net.minecraft.world.level.material.MapColor.Brightness.HIGH
                            : (h < prevH ? net.minecraft.world.level.material.MapColor.Brightness.LOW
                            : net.minecraft.world.level.material.MapColor.Brightness.NORMAL);
                }
                prevH = h;
                // Blocks whose map colour is NONE, air among them, draw near black instead of
                // through calculateRGBColor.
                img.setPixelRGBA(px, py, mc == net.minecraft.world.level.material.MapColor.NONE
                        ? 0xFF101010 : mc.calculateRGBColor(b)); // no map colour: near black
            }
        }
        // Pushes the pixels to the GPU, then records what they show for the rebuild test in tick
        // and for sx/sy.
        terrain.upload();
        terrainCenter = center;
        terrainRadius = r;
    }

    @Override
    public void removed() {
        // Releases the id and closes the texture, then drops the reference so a later rebuild
        // creates a fresh one.
        super.removed();
        if (terrain != null) {
            Minecraft.getInstance().getTextureManager().release(TERRAIN);
            terrain.close(); // release keeps it registered: closed now, its id is not deleted again later
            terrain = null;
        }
    }

    private int sx(double wx) {
        // Falls back to the payload centre until terrain has been built.
        Vec3 c = terrainCenter != null ? terrainCenter : data.center();
        // The offset from the centre, divided by the radius, lands in -1..1 across the map;
        // multiplying by half the map side turns it into pixels. Example: mapSize 450, radius 128,
        // a point 64 blocks east is round(0.5·225) = 113 pixels right of centre.
        return mapX + mapSize / 2 + (int) Math.round((wx - c.x) / radius() * mapSize / 2);
    }

    private int sy(double wz) {
        Vec3 c = terrainCenter != null ? terrainCenter : data.center();
        // Larger z draws lower, so north is at the top, which the "N" label relies on.
        return mapY + mapSize / 2 + (int) Math.round((wz - c.z) / radius() * mapSize / 2);
    }

    private boolean onMap(int x, int y) {
        // Half-open bounds: the pixel at mapX + mapSize is already off the map.
        return x >= mapX && y >= mapY && x < mapX + mapSize && y < mapY + mapSize;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // A brown frame 2 pixels wider on every side, then a dark base that shows wherever no
        // terrain has been drawn.
        g.fill(mapX - 2, mapY - 2, mapX + mapSize + 2, mapY + mapSize + 2, 0xFF5A4A2A);
        g.fill(mapX, mapY, mapX + mapSize, mapY + mapSize, 0xFF0E1410);
        g.drawString(font, title, panelX, mapY, 0xFFE8D9A8, false);

        if (data == null) {
            g.drawString(font, Component.translatable("gui.firecontrol.map.waiting"),
                    mapX + 8, mapY + 8, 0xFFB0B0B0, false);
            return;
        }

        // Stretches the 128×128 texture over the whole map square.
        if (terrain != null) g.blit(TERRAIN, mapX, mapY, mapSize, mapSize, 0, 0, PIXELS, PIXELS, PIXELS, PIXELS);
        // Everything up to disableScissor is clipped to the map square, so contacts beyond the
        // radius vanish at the edge.
        g.enableScissor(mapX, mapY, mapX + mapSize, mapY + mapSize);
        int cx = mapX + mapSize / 2, cy = mapY + mapSize / 2;
        // Rings at quarter, half, three-quarter and full radius; at radius 256 they mark 64, 128,
        // 192 and 256 blocks.
        for (int i = 1; i <= 4; i++) ring(g, cx, cy, mapSize / 2 * i / 4, 0x60FFFFFF);
        g.drawString(font, "N", cx - 2, mapY + 3, 0xFFFFFFFF, true);

        // Drawn before the designation cross and blips, so those stay on top.
        drawOverlays(g, mouseX, mouseY); // drawn under the blips

        // Designation cross.
        if (data.designatedPoint() != null) {
            cross(g, sx(data.designatedPoint().x), sy(data.designatedPoint().z), 6, 0xFFFFFFFF);
        }

        BattleMapPayload.Blip hover = null;
        // 36 is 6 pixels squared. A later blip takes over only if it is strictly closer.
        double hoverD = 36;
        // Flips between 0 and 1 every 250 ms to blink the engaged box.
        long blink = System.currentTimeMillis() / 250 % 2;
        for (BattleMapPayload.Blip b : data.blips()) {
            int x = sx(b.pos().x), y = sy(b.pos().z);
            int col = color(b.side());
            // Shape by contact kind.
            switch (b.kind()) {
                case "SHIP" -> {
                    // A black 9×9 square under a 7×7 coloured one gives the ship a dark outline.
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
                    // Each k draws one row of a top half and one of a bottom half, 2k+1 wide,
                    // building a diamond from y−3 to y+3.
                    for (int k = 0; k <= 3; k++) {
                        g.fill(x - k, y - 3 + k, x + k + 1, y - 2 + k, col);
                        g.fill(x - k, y + 3 - k, x + k + 1, y + 4 - k, col);
                    }
                }
                default -> g.fill(x - 1, y - 1, x + 2, y + 2, col);
            }
            if (b.airborne()) g.drawString(font, "^", x + 5, y - 9, col, true);
            // A square outline 17 pixels across that alternates red and white with blink.
            if (b.engaged()) box(g, x, y, 8, blink == 0 ? 0xFFFF2020 : 0xFFFFFFFF);
            // Designation: a cross on the designated blip.
            if (b.key().equals(data.designatedKey())) cross(g, x, y, 10, 0xFFFFFFFF);
            // Squared pixel distance, compared with hoverD without a square root.
            double d = (mouseX - x) * (mouseX - x) + (mouseY - y) * (mouseY - y);
            if (d < hoverD) { hoverD = d; hover = b; }
        }
        // Own position and heading.
        net.minecraft.client.player.LocalPlayer player = Minecraft.getInstance().player;
        // The own marker is drawn at the payload centre, not at the player entity's position.
        int ox = sx(data.center().x), oy = sy(data.center().z);
        g.fill(ox - 2, oy - 2, ox + 3, oy + 3, OWN);
        if (player != null) {
            // Yaw is in degrees; −sin and cos turn it into a direction on the x/z plane. Example:
            // yaw 90 gives (−1, 0), so the dots run west, from 3 to 11 pixels out.
            double a = Math.toRadians(player.getYRot());
            for (int i = 3; i < 12; i++) {
                int px = ox + (int) Math.round(-Math.sin(a) * i), py = oy + (int) Math.round(Math.cos(a) * i);
                g.fill(px, py, px + 1, py + 1, OWN);
            }
        }
        // Clipping ends before the panel and tooltip, which draw outside the map.
        g.disableScissor();

        renderPanel(g);

        if (hover != null) {
            java.util.List<net.minecraft.util.FormattedCharSequence> tip = new java.util.ArrayList<>();
            tip.add(Component.literal(hover.label()).getVisualOrderText());
            // Besides side, kind and height, the tooltip shows the whole-block 3D distance to the
            // payload centre.
            tip.add(Component.translatable("gui.firecontrol.map.blip",
                    Component.translatable("side.firecontrol." + hover.side().toLowerCase(Locale.ROOT)),
                    Component.translatable("contact.firecontrol." + hover.kind().toLowerCase(Locale.ROOT)),
                    (int) hover.pos().distanceTo(data.center()), (int) hover.pos().y).getVisualOrderText());
            if (hover.airborne()) tip.add(Component.translatable("gui.firecontrol.map.airborne").getVisualOrderText());
            if (hover.engaged()) tip.add(Component.translatable("gui.firecontrol.map.engaged").getVisualOrderText());
            g.renderTooltip(font, tip, mouseX, mouseY);
        } else if (onMap(mouseX, mouseY)) {
            // World coordinates under the pointer.
            Vec3 c = terrainCenter != null ? terrainCenter : data.center();
            // The map centre reads c.x; the right edge reads c.x + radius.
            double wx = c.x + (mouseX - mapX - mapSize / 2.0) / (mapSize / 2.0) * radius();
            double wz = c.z + (mouseY - mapY - mapSize / 2.0) / (mapSize / 2.0) * radius();
            g.drawString(font, String.format(Locale.ROOT, "%d, %d", (int) Math.floor(wx), (int) Math.floor(wz)),
                    mapX + 4, mapY + mapSize - 12, 0xFFFFFFFF, true);
        }
    }

    /** Zones, the zone being drawn, the plan, shell paths, pings and losses. */
    private void drawOverlays(GuiGraphics g, int mouseX, int mouseY) {
        // Each zone gets a translucent fill, a solid outline and a hatch.
        for (var z : data.zones()) {
            int x0 = sx(z.x0()), y0 = sy(z.z0()), x1 = sx(z.x1()), y1 = sy(z.z1());
            g.fill(x0, y0, x1, y1, 0x40FF2020);
            rect(g, x0, y0, x1, y1, 0xFFFF4040);
            // d starts at minus the height so every 6-pixel diagonal that crosses the box gets
            // drawn. Each step of s moves one pixel right and one up from the bottom edge, and the
            // px test keeps the hatch inside the width.
            for (int d = -(y1 - y0); d < x1 - x0; d += 6) // 45° hatch
                for (int s = 0; s < y1 - y0; s++) {
                    int px = x0 + d + s, py = y1 - 1 - s;
                    if (px >= x0 && px < x1) g.fill(px, py, px + 1, py + 1, 0x60FF4040);
                }
        }
        // min/max keep the outline valid whichever way the pointer sits from the first corner.
        if (zoneMode && zoneCorner != null && onMap(mouseX, mouseY)) {
            // The rectangle you're drawing, following the pointer.
            rect(g, Math.min(sx(zoneCorner.x), mouseX), Math.min(sy(zoneCorner.z), mouseY),
                    Math.max(sx(zoneCorner.x), mouseX), Math.max(sy(zoneCorner.z), mouseY), 0xFFFFA040);
        }
        // Plan waypoints, numbered and joined by dotted lines; the current one
        // is white, passed and upcoming ones have their own colours.
        var plan = data.plan();
        for (int i = 0; i < plan.size(); i++) {
            int x = sx(plan.get(i).x), y = sy(plan.get(i).z);
            // Joins each waypoint to the one before it.
            if (i > 0) dotted(g, sx(plan.get(i - 1).x), sy(plan.get(i - 1).z), x, y, 0xA07FD8FF);
            // The waypoint at planIndex is white, earlier ones dim and later ones light blue; the
            // labels count from 1.
            int col = i == data.planIndex() ? 0xFFFFFFFF : (i < data.planIndex() ? 0xFF557788 : 0xFF7FD8FF);
            ring(g, x, y, 4, col);
            g.drawString(font, String.valueOf(i + 1), x + 5, y - 4, col, true);
        }
        // Shell paths, with a mark where each one ends.
        for (var path : data.paths()) {
            // Each path is drawn from its x/z points alone; height plays no part.
            for (int i = 1; i < path.size(); i++)
                line(g, sx(path.get(i - 1).x), sy(path.get(i - 1).z), sx(path.get(i).x), sy(path.get(i).z), 0xC0FFA030);
            // The last point of each path is treated as where it lands; four corner squares and a
            // centre dot form the X.
            var hit = path.get(path.size() - 1); // landing X
            int hx = sx(hit.x), hy = sy(hit.z);
            g.fill(hx - 3, hy - 3, hx - 1, hy - 1, 0xFFFF3030); g.fill(hx + 2, hy - 3, hx + 4, hy - 1, 0xFFFF3030);
            g.fill(hx - 3, hy + 2, hx - 1, hy + 4, 0xFFFF3030); g.fill(hx + 2, hy + 2, hx + 4, hy + 4, 0xFFFF3030);
            g.fill(hx, hy, hx + 1, hy + 1, 0xFFFF3030);
        }
        // Pings: a diamond plus the name.
        for (var p : data.pings()) {
            int x = sx(p.pos().x), y = sy(p.pos().z);
            // A diamond of radius 4 spanning rows y−4 to y+4, with the name to its right.
            for (int k = 0; k <= 4; k++) {
                g.fill(x - k, y - 4 + k, x + k + 1, y - 3 + k, 0xFFD86CFF);
                g.fill(x - k, y + 4 - k, x + k + 1, y + 5 - k, 0xFFD86CFF);
            }
            g.drawString(font, p.name(), x + 6, y - 4, 0xFFE8B0FF, true);
        }
        // Losses: red x where your assets went dark.
        for (var l : data.lost()) {
            int x = sx(l.pos().x), y = sy(l.pos().z);
            // Two 5-pixel diagonals through the point form the x.
            for (int k = -2; k <= 2; k++) {
                g.fill(x + k, y + k, x + k + 1, y + k + 1, 0xFFFF2020);
                g.fill(x + k, y - k, x + k + 1, y - k + 1, 0xFFFF2020);
            }
        }
    }

    /**
     * A 1-pixel outline just inside the half-open box from (x0, y0) to (x1, y1).
     */
    private static void rect(GuiGraphics g, int x0, int y0, int x1, int y1, int col) {
        g.fill(x0, y0, x1, y0 + 1, col);
        g.fill(x0, y1 - 1, x1, y1, col);
        g.fill(x0, y0, x0 + 1, y1, col);
        g.fill(x1 - 1, y0, x1, y1, col);
    }

    private static void line(GuiGraphics g, int x0, int y0, int x1, int y1, int col) {
        // n is the larger of the two spans, so each step moves at most one pixel along the main
        // axis; integer division truncates. Example: (0,0) to (4,2) plots (0,0), (1,0), (2,1),
        // (3,1), (4,2). When n is 0, a single pixel is drawn.
        int n = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= n; i++) {
            int x = x0 + (n == 0 ? 0 : (x1 - x0) * i / n), y = y0 + (n == 0 ? 0 : (y1 - y0) * i / n);
            g.fill(x, y, x + 1, y + 1, col);
        }
    }

    private static void dotted(GuiGraphics g, int x0, int y0, int x1, int y1, int col) {
        int n = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        // Plots every third step. Example: n=10 gives steps 0, 3, 6 and 9, so the end point itself
        // may be left out.
        for (int i = 0; i <= n; i += 3) {
            int x = x0 + (n == 0 ? 0 : (x1 - x0) * i / n), y = y0 + (n == 0 ? 0 : (y1 - y0) * i / n);
            g.fill(x, y, x + 1, y + 1, col);
        }
    }

    private void renderPanel(GuiGraphics g) {
        // Starts one line below the title.
        int y = mapY + 14;
        // Text width from the panel's left edge to 8 pixels short of the screen edge.
        int w = width - panelX - 8;
        // Current map radius.
        g.drawString(font, Component.translatable("gui.firecontrol.map.range", radius()), panelX, y, 0xFFC8C8C8, false);
        y += 12;
        if (data.computers() == 0) {
            // Wrapped note; the space reserved below it is a fixed 30 pixels.
            g.drawWordWrap(font, Component.translatable("gui.firecontrol.map.no_guns"), panelX, y, w, 0xFFFFB060); y += 30;
        } else {
            g.drawString(font, Component.translatable("gui.firecontrol.map.guns", data.computers()), panelX, y, 0xFFC8C8C8, false);
            y += 11;
            // One entry per gun: "status|role|text|...", lines with fewer than
            // three fields are skipped.
            for (String line : data.guns()) {
                // The -1 limit keeps trailing empty fields, so "a|b|" splits into three fields
                // with empty text and still draws. Role and status become translation keys built
                // from the lowercased fields.
                String[] p = line.split("\\|", -1);
                if (p.length < 3) continue;
                String role = Component.translatable("gui.firecontrol.role." + p[1].toLowerCase(Locale.ROOT)).getString();
                String status = Component.translatable("status.firecontrol." + p[0].toLowerCase(Locale.ROOT)).getString();
                // Truncated to the panel width instead of wrapped, so each gun takes a fixed
                // number of lines.
                g.drawString(font, font.plainSubstrByWidth("[" + role + "] " + status, w - 4), panelX + 4, y, 0xFF9AE6A8, false);
                y += 10;
                // The text line appears only when the third field is not empty.
                if (!p[2].isEmpty()) {
                    g.drawString(font, font.plainSubstrByWidth("> " + p[2], w - 6), panelX + 8, y, 0xFFFFFFFF, false);
                    y += 10;
                }
                // ammoShort receives the whole raw line; when it returns an empty string, no ammo
                // line is drawn.
                String ammo = ChairHud.ammoShort(line);
                if (!ammo.isEmpty()) {
                    g.drawString(font, font.plainSubstrByWidth(ammo, w - 6), panelX + 8, y, 0xFFB0C8B8, false);
                    y += 10;
                }
            }
        }
        // Shot, hit and kill counts.
        if (data.shots() > 0) {
            g.drawString(font, Component.translatable("gui.firecontrol.stats_line",
                    data.shots(), data.hits(), data.kills()), panelX, y + 2, 0xFF7FD8FF, false);
            y += 12;
        }
        // Hull integrity and up to three of the latest losses.
        if (data.integrity() >= 0) {
            int col = data.integrity() < 60 ? 0xFFFF5050 : (data.integrity() < 100 ? 0xFFFFC040 : 0xFF9AE6A8);
            g.drawString(font, Component.translatable("gui.firecontrol.hull", data.integrity()), panelX, y + 2, col, false);
            y += 12;
            // Shows the first three entries of the lost list at most.
            for (int i = 0; i < Math.min(3, data.lost().size()); i++) {
                g.drawString(font, font.plainSubstrByWidth("x " + data.lost().get(i).name(), w - 6),
                        panelX + 4, y, 0xFFFF7070, false);
                y += 10;
            }
        }
        // Warning lines while a warning bit is set.
        if ((data.warnings() & BattleMapPayload.WARN_MISSILE) != 0) {
            g.drawString(font, Component.translatable("gui.firecontrol.warn.missile"), panelX, y + 2, 0xFFFF3030, false);
            y += 12;
        }
        if ((data.warnings() & BattleMapPayload.WARN_LOCKED) != 0) {
            g.drawString(font, Component.translatable("gui.firecontrol.warn.locked"), panelX, y + 2, 0xFFFF7A30, false);
            y += 12;
        }
        // Zone-mode instructions.
        if (zoneMode) {
            // The hint changes once the first corner is placed.
            g.drawWordWrap(font, Component.translatable(zoneCorner == null
                    ? "gui.firecontrol.map.zone_help1" : "gui.firecontrol.map.zone_help2"),
                    panelX, y + 2, w, 0xFFFFA040);
            y += 22;
        }
        y += 4;
        // The full help if it fits above the buttons, otherwise the short form.
        Component help = Component.translatable("gui.firecontrol.map.help");
        // The full help must fit with 16 pixels to spare, or the short form is used instead; even
        // the short form draws only if it fits with 2 pixels to spare. Example: y=200, buttonsTop
        // 240, full help 36 pixels high gives 252 > 240, so the short form is chosen; at 18 pixels
        // high it gives 220 ≤ 240 and is drawn.
        if (y + font.wordWrapHeight(help, w) + 16 > buttonsTop)
            help = Component.translatable("gui.firecontrol.map.help_short");
        if (y + font.wordWrapHeight(help, w) + 2 <= buttonsTop) {
            g.drawWordWrap(font, help, panelX, y, w, 0xFF8FA6B8);
            y += font.wordWrapHeight(help, w) + 6;
        }
        // Colour legend, if there is room.
        if (y + 10 <= buttonsTop) {
            legend(g, panelX, y, ENEMY, "side.firecontrol.enemy");
            legend(g, panelX + 60, y, FRIEND, "side.firecontrol.friend");
            legend(g, panelX + 120, y, UNKNOWN, "side.firecontrol.unknown");
        }
    }

    private void legend(GuiGraphics g, int x, int y, int col, String key) {
        // A 6×6 swatch with the translated side name beside it.
        g.fill(x, y + 1, x + 6, y + 7, col);
        g.drawString(font, Component.translatable(key), x + 9, y, 0xFFC8C8C8, false);
    }

    private static int color(String side) {
        // Any side string other than ENEMY or FRIEND is drawn as unknown.
        return switch (side) {
            case "ENEMY" -> ENEMY;
            case "FRIEND" -> FRIEND;
            default -> UNKNOWN;
        };
    }

    /**
     * A square outline 2r+1 pixels across, centred on (x, y).
     */
    private static void box(GuiGraphics g, int x, int y, int r, int col) {
        g.fill(x - r, y - r, x + r + 1, y - r + 1, col);
        g.fill(x - r, y + r, x + r + 1, y + r + 1, col);
        g.fill(x - r, y - r, x - r + 1, y + r + 1, col);
        g.fill(x + r, y - r, x + r + 1, y + r + 1, col);
    }

    /**
     * The arms stop short of the centre, leaving a 5-pixel gap from x−2 to x+2 so the blip under
     * the cross stays visible.
     */
    private static void cross(GuiGraphics g, int x, int y, int r, int col) {
        g.fill(x - r, y, x - 2, y + 1, col);
        g.fill(x + 3, y, x + r + 1, y + 1, col);
        g.fill(x, y - r, x + 1, y - 2, col);
        g.fill(x, y + 3, x + 1, y + r + 1, col);
    }

    private static void ring(GuiGraphics g, int cx, int cy, int r, int col) {
        // At least 24 dots, or 3 per pixel of radius, so large rings stay dense. Example: r=100
        // draws 300 dots.
        int steps = Math.max(24, r * 3);
        for (int i = 0; i < steps; i++) {
            double a = i * Math.PI * 2 / steps;
            int x = cx + (int) Math.round(Math.cos(a) * r), y = cy + (int) Math.round(Math.sin(a) * r);
            g.fill(x, y, x + 1, y + 1, col);
        }
    }

    // The wheel zooms: up zooms in, down zooms out.
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Each event moves exactly one step, whatever its size. A scrollY of zero counts as
        // downward and zooms out. Returning true consumes the event.
        setZoom(zoom + (scrollY > 0 ? -1 : 1));
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Handles only map clicks with buttons 0 to 2, and only once data has arrived; anything
        // else goes to super and reaches the widgets.
        if (data != null && onMap((int) mouseX, (int) mouseY) && button <= 2) {
            // One world point serves every action below.
            Vec3 spot = ground(mouseX, mouseY);
            if (button == 2) { // middle-click
                PacketDistributor.sendToServer(new ChairActionPayload(ChairActionPayload.PING, "", spot));
                return true;
            }
            if (zoneMode) { // right clears, first left opens a corner, second left closes the rectangle
                if (button == 1) {
                    PacketDistributor.sendToServer(new ChairActionPayload(ChairActionPayload.ZONE_REMOVE, "", spot));
                    zoneCorner = null;
                } else if (zoneCorner == null) {
                    // Holds the first corner until the second left-click or a zone toggle.
                    zoneCorner = spot;
                } else {
                    // Sends the two corners in click order, then resets for the next rectangle.
                    PacketDistributor.sendToServer(new ChairActionPayload(ChairActionPayload.ZONE_ADD, "", zoneCorner, spot));
                    zoneCorner = null;
                }
                return true;
            }
            // Left-click designates the nearest blip within 7 pixels.
            if (button == 0) {
                BattleMapPayload.Blip best = null;
                // 49 is 7 pixels squared; a blip farther away cannot be designated.
                double bestD = 49;
                for (BattleMapPayload.Blip b : data.blips()) {
                    double d = Math.pow(mouseX - sx(b.pos().x), 2) + Math.pow(mouseY - sy(b.pos().z), 2);
                    if (d < bestD) { bestD = d; best = b; }
                }
                if (best != null) {
                    // The contact travels by key alone, with a zero point.
                    PacketDistributor.sendToServer(new ChairActionPayload(ChairActionPayload.MARK_CONTACT, best.key(), Vec3.ZERO));
                    return true;
                }
                return super.mouseClicked(mouseX, mouseY, button);
            }
            // Right-click: one action on the spot, another with shift held.
            int action = hasShiftDown() ? ChairActionPayload.PLAN_ADD : ChairActionPayload.MARK_POINT;
            PacketDistributor.sendToServer(new ChairActionPayload(action, "", spot));
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /** The world point under the cursor: height from the loaded heightmap,
     *  or the map centre's height where the chunk is not loaded. */
    private Vec3 ground(double mouseX, double mouseY) {
        Vec3 c = terrainCenter != null ? terrainCenter : data.center();
        // The inverse of sx/sy around the same centre the terrain was drawn for.
        double wx = c.x + (mouseX - mapX - mapSize / 2.0) / (mapSize / 2.0) * radius();
        double wz = c.z + (mouseY - mapY - mapSize / 2.0) / (mapSize / 2.0) * radius();
        var level = Minecraft.getInstance().level;
        // Uses the MOTION_BLOCKING height plus half a block; over an unloaded chunk, or with no
        // level, it falls back to the payload centre's height.
        double wy = level != null && level.hasChunk((int) Math.floor(wx) >> 4, (int) Math.floor(wz) >> 4)
                ? level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                (int) Math.floor(wx), (int) Math.floor(wz)) + 0.5
                : data.center().y;
        return new Vec3(wx, wy, wz);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the chart is open.
        return false;
    }
}
