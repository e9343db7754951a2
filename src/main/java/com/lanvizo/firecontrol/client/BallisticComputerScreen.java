/*
 * Client-side settings screen for a ballistic computer block, drawn as a fixed 300 by 272 panel
 * with three tabbed pages: gun, targets and stats. The screen keeps its own copies of the
 * computer's settings. It loads them from the block entity once, lets widgets edit them, and sends
 * the whole set to the server as one payload. Cycle buttons send as soon as they change. Text
 * boxes are read back through readBoxes before every send and before each page switch, because
 * rebuilding the widgets throws the boxes away. Render methods read live data from the block
 * entity on every frame and draw over the widgets.
 */
package com.lanvizo.firecontrol.client;

import com.lanvizo.firecontrol.block.BallisticComputerBlockEntity;
import com.lanvizo.firecontrol.iff.Iff;
import com.lanvizo.firecontrol.iff.ShipBeacons;
import com.lanvizo.firecontrol.net.ComputerSettingsPayload;
import com.lanvizo.firecontrol.target.AutoTargeting;
import com.lanvizo.firecontrol.target.Contact;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Settings screen of the ballistic computer, split into a gun page, a targets page and a
 * stats page. Every change is sent to the server through {@link ComputerSettingsPayload}.
 */
public class BallisticComputerScreen extends Screen {
    /**
     * Panel size in GUI pixels; all widget and text positions are offsets from left/top, so
     * changing these moves or clips the layout.
     */
    private static final int W = 300;
    private static final int H = 272;

    private static final int PANEL = 0xE0101418;
    private static final int FRAME = 0xFF5A4A2A;
    private static final int SCREEN_BG = 0xFF0B1F12;
    private static final int GREEN = 0xFF6CFF8E;
    private static final int LABEL = 0xFFC8C8C8;

    /**
     * Position of the block entity this screen edits; computer() looks it up again on each call
     * rather than holding a reference.
     */
    private final BlockPos pos;
    /**
     * Set once the block entity's values have been copied in, so later init calls from page
     * switches or resizes keep the user's unsent edits.
     */
    private boolean loaded;
    /**
     * 0 selects the gun page, 1 the targets page, and any other value the stats page.
     */
    private int page;

    /**
     * Local copies of the computer's settings, sent whole by payload(); the defaults apply only if
     * the block entity was not found on the first init.
     */
    private BallisticComputerBlockEntity.ArcMode arc = BallisticComputerBlockEntity.ArcMode.AUTO;
    private BallisticComputerBlockEntity.AimPoint aim = BallisticComputerBlockEntity.AimPoint.CENTER_OF_MASS;
    private BallisticComputerBlockEntity.FireMode fire = BallisticComputerBlockEntity.FireMode.NETWORK;
    private int spread;
    private boolean manual;
    /**
     * Manual target coordinates, read from the X/Y/Z boxes on the gun page.
     */
    private int mx, my, mz;

    /**
     * Bitmask of target kinds and options, built from Contact.Kind bits and the AutoTargeting
     * constants.
     */
    private int flags = AutoTargeting.DEFAULT_FLAGS;
    /**
     * Friend names joined with ", " for editing; sent back as the raw text of the box.
     */
    private String friends = "";

    private AutoTargeting.Role role = AutoTargeting.Role.ALL;
    private AutoTargeting.Distribution distribution = AutoTargeting.Distribution.NEAREST;
    private boolean salvo;

    private String iffCode = "";

    /**
     * Only the boxes of the current page exist; the rest stay null, and parse and readBoxes then
     * keep the stored value.
     */
    private @Nullable EditBox xBox, yBox, zBox, spreadBox, friendsBox, codeBox;

    /**
     * Top-left corner of the centred panel, recomputed on each init so resizing re-centres it.
     */
    private int left, top;

    public BallisticComputerScreen(BlockPos pos) {
        this(pos, 0);
    }

    /** Opens the screen directly on the given {@code page}. */
    public BallisticComputerScreen(BlockPos pos, int page) {
        super(Component.translatable("block.firecontrol.ballistic_computer"));
        this.pos = pos;
        this.page = page;
    }

    /**
     * Returns null when there is no client or level, or when the block at pos is no longer a
     * ballistic computer, so every caller must handle null.
     */
    private @Nullable BallisticComputerBlockEntity computer() {
        return minecraft != null
                && minecraft.level != null
                && minecraft.level.getBlockEntity(pos) instanceof BallisticComputerBlockEntity be
                ? be : null;
    }

    @Override
    protected void init() {
        // Integer centring; on a 427-wide window left is (427 - 300) / 2 = 63.
        left = (width - W) / 2;
        top = (height - H) / 2;

        var be = computer();
        // Copy from the block entity only on the first successful init; if it was missing then, a
        // later init retries.
        if (!loaded && be != null) {
            loaded = true;
            arc = be.arcMode();
            aim = be.aimPoint();
            fire = be.fireMode();
            spread = be.spread();
            manual = be.manual();
            mx = be.manualTarget().getX();
            my = be.manualTarget().getY();
            mz = be.manualTarget().getZ();
            flags = be.autoFlags();
            friends = String.join(", ", be.friends());
            role = be.role();
            distribution = be.distribution();
            salvo = be.salvo();
            iffCode = be.iffCode();
        }

        // Clear references to boxes from the previous page, which rebuildWidgets has removed, so
        // readBoxes cannot read stale values.
        codeBox = null;
        friendsBox = null;
        spreadBox = null;
        zBox = null;
        yBox = null;
        xBox = null;

        // Page tabs.
        int tw = 56;
        String[] tabs = {"gui.firecontrol.page.gun", "gui.firecontrol.page.targets", "gui.firecontrol.page.stats"};
        // Tabs are right-aligned, each 56 wide with 4 px gaps; for i = 0 the x is left + 300 - 3 *
        // 60 - 6 = left + 114, and the last tab ends at left + 290.
        for (int i = 0; i < tabs.length; i++) {
            final int p = i;
            Button b = Button.builder(Component.translatable(tabs[i]), x -> switchPage(p))
                    .bounds(left + W - (tabs.length - i) * (tw + 4) - 6, top + 4, tw, 16)
                    .build();
            // The tab of the current page is disabled, so clicking it again cannot trigger a
            // pointless rebuild.
            addRenderableWidget(b).active = page != i;
        }

        switch (page) {
            case 0 -> initGun();
            case 1 -> initTargets();
            // Any page number other than 0 or 1 falls through to the stats page.
            default -> initStats();
        }

        // Save sends, and onClose then sends again, so the server receives the same settings
        // twice.
        addRenderableWidget(Button.builder(Component.translatable("gui.firecontrol.save"), b -> {
                    send();
                    onClose();
                })
                .bounds(left + W / 2 - 50, top + H - 26, 100, 20)
                .build());
    }

    /**
     * Boxes are read before the rebuild, because rebuilding creates new boxes filled from the
     * fields and would drop typed text.
     */
    private void switchPage(int p) {
        readBoxes();
        page = p;
        rebuildWidgets();
    }

    /**
     * Two columns each (300 - 30) / 2 = 135 wide, 10 apart; row y values must match the labels
     * drawn in renderGun.
     */
    private void initGun() {
        int x = left + 10;
        int y = top + 104;
        int bw = (W - 30) / 2;

        addRenderableWidget(CycleButton
                .builder((BallisticComputerBlockEntity.ArcMode m) ->
                        Component.translatable("gui.firecontrol.arc." + lower(m)))
                .withValues(BallisticComputerBlockEntity.ArcMode.values())
                .withInitialValue(arc)
                .create(x, y, bw, 20, Component.translatable("gui.firecontrol.arc"), (b, v) -> {
                    arc = v;
                    // send() also reads the text boxes, so a cycle click sends any typed numbers
                    // along with the new value.
                    send();
                }));

        addRenderableWidget(CycleButton
                .builder((BallisticComputerBlockEntity.FireMode m) ->
                        Component.translatable("gui.firecontrol.fire." + lower(m)))
                .withValues(BallisticComputerBlockEntity.FireMode.values())
                .withInitialValue(fire)
                .create(x + bw + 10, y, bw, 20, Component.translatable("gui.firecontrol.fire"), (b, v) -> {
                    fire = v;
                    send();
                }));

        y += 24;
        addRenderableWidget(CycleButton
                .builder((BallisticComputerBlockEntity.AimPoint m) ->
                        Component.translatable("gui.firecontrol.aimpoint." + lower(m)))
                .withValues(BallisticComputerBlockEntity.AimPoint.values())
                .withInitialValue(aim)
                .create(x, y, bw, 20, Component.translatable("gui.firecontrol.aimpoint"), (b, v) -> {
                    aim = v;
                    send();
                }));

        // Offset 70 past the right column leaves room for the spread label that renderGun draws at
        // the same row (top + 128, text at + 6).
        spreadBox = number(x + bw + 10 + 70, y, bw - 70, String.valueOf(spread));

        y += 30;
        addRenderableWidget(CycleButton.onOffBuilder(manual)
                .create(x, y, bw, 20, Component.translatable("gui.firecontrol.mission"), (b, v) -> {
                    manual = v;
                    send();
                }));
        // Fills the coordinate boxes from the block the player is looking at; see lookTarget.
        addRenderableWidget(Button.builder(Component.translatable("gui.firecontrol.look"), b -> lookTarget())
                .bounds(x + bw + 10, y, bw, 20)
                .tooltip(Tooltip.create(Component.translatable("gui.firecontrol.look.tip")))
                .build());

        // Coordinate row at top + 182, matching the X/Y/Z letters drawn in renderGun 2 px left of
        // each box's offset.
        y += 24;
        int fw = 75;
        xBox = number(x + 14, y, fw, String.valueOf(mx));
        yBox = number(x + 14 + fw + 20, y, fw, String.valueOf(my));
        zBox = number(x + 14 + 2 * (fw + 20), y, fw, String.valueOf(mz));

        y += 24;
        addRenderableWidget(CycleButton.onOffBuilder(salvo)
                .withTooltip(v -> Tooltip.create(Component.translatable("gui.firecontrol.salvo.tip")))
                .create(x, y, bw, 20, Component.translatable("gui.firecontrol.salvo"), (b, v) -> {
                    salvo = v;
                    send();
                }));
        addRenderableWidget(CycleButton
                .builder((AutoTargeting.Distribution d) ->
                        Component.translatable("gui.firecontrol.distribution." + lower(d)))
                .withValues(AutoTargeting.Distribution.values())
                .withInitialValue(distribution)
                .withTooltip(v -> Tooltip.create(Component.translatable(
                        "gui.firecontrol.distribution." + lower(v) + ".tip")))
                .create(x + bw + 10, y, bw, 20, Component.translatable("gui.firecontrol.distribution"), (b, v) -> {
                    distribution = v;
                    send();
                }));
    }

    /**
     * Reset sends the current settings with resetStats set to true; boxes are read first so the
     * payload still carries up-to-date values.
     */
    private void initStats() {
        addRenderableWidget(Button.builder(Component.translatable("gui.firecontrol.stats.reset"), b -> {
                    readBoxes();
                    PacketDistributor.sendToServer(payload(true));
                })
                .bounds(left + W - 110, top + 30, 100, 18)
                .build());
    }

    /**
     * Seven kind toggles laid out in two columns, 22 px per row.
     */
    private void initTargets() {
        int x = left + 10;
        int y = top + 26;
        int bw = 135;

        var kinds = new Contact.Kind[]{
                Contact.Kind.SHIP, Contact.Kind.PLAYER, Contact.Kind.FLYER,
                Contact.Kind.MOB, Contact.Kind.BASE, Contact.Kind.MISSILE, Contact.Kind.GUN
        };

        for (int i = 0; i < kinds.length; i++) {
            Contact.Kind kind = kinds[i];
            int bit = kind.bit;
            // Index 6 lands in row 3, left column (y + 66), which leaves the right column of that
            // row free for the unknown-contacts toggle.
            int bx = x + (i % 2) * (bw + 10);
            int by = y + (i / 2) * 22;
            addRenderableWidget(CycleButton.onOffBuilder((flags & bit) != 0)
                    .withTooltip(v -> Tooltip.create(
                            Component.translatable("gui.firecontrol.auto." + lower(kind) + ".tip")))
                    .create(bx, by, bw, 20, Component.translatable("gui.firecontrol.auto." + lower(kind)), (b, v) -> {
                        // Sets or clears only this kind's bit and leaves the other flags
                        // untouched.
                        flags = v ? flags | bit : flags & ~bit;
                        send();
                    }));
        }

        // Unknown contacts toggle, next to the last kind button.
        int by = y + 66;
        addRenderableWidget(CycleButton.onOffBuilder((flags & AutoTargeting.UNKNOWN_HOSTILE) != 0)
                .withTooltip(v -> Tooltip.create(Component.translatable("gui.firecontrol.unknown.tip")))
                .create(x + bw + 10, by, bw, 20, Component.translatable("gui.firecontrol.unknown"), (b, v) -> {
                    flags = v ? flags | AutoTargeting.UNKNOWN_HOSTILE : flags & ~AutoTargeting.UNKNOWN_HOSTILE;
                    send();
                }));
        by += 22;
        addRenderableWidget(CycleButton.builder((AutoTargeting.Role r) ->
                        Component.translatable("gui.firecontrol.role." + lower(r)))
                .withValues(AutoTargeting.Role.values())
                .withInitialValue(role)
                .withTooltip(v -> Tooltip.create(Component.translatable("gui.firecontrol.role." + lower(v) + ".tip")))
                .create(x, by, bw, 20, Component.translatable("gui.firecontrol.role"), (b, v) -> {
                    role = v;
                    send();
                }));
        addRenderableWidget(CycleButton.onOffBuilder((flags & AutoTargeting.MISSILES) != 0)
                .withTooltip(v -> Tooltip.create(Component.translatable("gui.firecontrol.missiles.tip")))
                .create(x + bw + 10, by, bw, 20, Component.translatable("gui.firecontrol.missiles"), (b, v) -> {
                    flags = v ? flags | AutoTargeting.MISSILES : flags & ~AutoTargeting.MISSILES;
                    send();
                }));

        by += 34;
        // Friends box is 184 wide; the IFF code box starts at left + 202 and is 88 wide, leaving
        // an 8 px gap and ending at the panel's inner right edge.
        friendsBox = new EditBox(font, x, by, W - 20 - 96, 18,
                Component.translatable("gui.firecontrol.friends"));
        // Length limits come from the block entity and ShipBeacons, so the client cannot type more
        // than those limits allow.
        friendsBox.setMaxLength(BallisticComputerBlockEntity.MAX_FRIENDS_LENGTH);
        friendsBox.setValue(friends);
        friendsBox.setTooltip(Tooltip.create(Component.translatable("gui.firecontrol.friends.tip")));
        addRenderableWidget(friendsBox);

        codeBox = new EditBox(font, x + W - 20 - 88, by, 88, 18,
                Component.translatable("gui.firecontrol.iff_code"));
        codeBox.setMaxLength(ShipBeacons.MAX_CODE_LENGTH);
        codeBox.setValue(iffCode);
        codeBox.setTooltip(Tooltip.create(Component.translatable("gui.firecontrol.iff_code.tip")));
        addRenderableWidget(codeBox);
    }

    /**
     * Creates and registers a whole-number box. Length 9 fits a minus sign plus 8 digits, which
     * keeps the value within int range.
     */
    private EditBox number(int x, int y, int w, String value) {
        EditBox box = new EditBox(font, x, y, w, 18, Component.empty());
        box.setMaxLength(9);
        box.setValue(value);
        // "" and "-" are accepted so the user can type a negative number; parse treats both as
        // invalid and keeps the fallback.
        box.setFilter(s -> s.isEmpty() || s.equals("-") || s.matches("-?\\d{1,8}"));
        addRenderableWidget(box);
        return box;
    }

    private static String lower(Enum<?> e) {
        return e.name().toLowerCase(Locale.ROOT);
    }

    /**
     * A null box means the field is not on the current page, so the stored value is kept. Text
     * that is not a number, such as "-", also returns the fallback.
     */
    private static int parse(@Nullable EditBox box, int fallback) {
        if (box == null) return fallback;
        try {
            return Integer.parseInt(box.getValue().trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Casts up to 512 blocks without hitting fluids and copies the hit block's position into the
     * boxes, then sends at once.
     */
    private void lookTarget() {
        if (minecraft == null || minecraft.player == null || xBox == null) return;
        HitResult hit = minecraft.player.pick(512.0, 1.0F, false);
        // A pick that hits nothing still returns a block hit result of type MISS, so the type
        // check is what rejects those.
        if (hit instanceof BlockHitResult bhr && hit.getType() == HitResult.Type.BLOCK) {
            var p = bhr.getBlockPos();
            xBox.setValue(String.valueOf(p.getX()));
            yBox.setValue(String.valueOf(p.getY()));
            zBox.setValue(String.valueOf(p.getZ()));
            send();
        }
    }

    private void readBoxes() {
        mx = parse(xBox, mx);
        my = parse(yBox, my);
        mz = parse(zBox, mz);
        // Spread is clamped to 0..MAX_SPREAD; typing -5 stores 0, and an empty box keeps the
        // previous spread.
        spread = Math.max(0, Math.min(BallisticComputerBlockEntity.MAX_SPREAD, parse(spreadBox, spread)));
        if (friendsBox != null) friends = friendsBox.getValue();
        if (codeBox != null) iffCode = codeBox.getValue();
    }

    private void send() {
        readBoxes();
        PacketDistributor.sendToServer(payload(false));
    }

    /**
     * Enums travel as ordinals, so the server must decode them against the same values() order.
     */
    private ComputerSettingsPayload payload(boolean resetStats) {
        return new ComputerSettingsPayload(pos, arc.ordinal(), aim.ordinal(), fire.ordinal(),
                spread, manual, new BlockPos(mx, my, mz), flags, friends,
                role.ordinal(), distribution.ordinal(), salvo, iffCode, resetStats);
    }

    @Override
    public void onClose() {
        // Closing by any route, including Escape, sends the current settings before the screen
        // goes away.
        send();
        super.onClose();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Widgets are drawn first; the page text below is drawn on top of them.
        super.render(g, mouseX, mouseY, partialTick);
        g.drawString(font, title, left + 10, top + 8, 0xFFE8D9A8, false);

        var be = computer();
        switch (page) {
            case 0 -> renderGun(g, be);
            case 1 -> renderTargets(g, be);
            default -> renderStats(g, be);
        }
    }

    /**
     * The green readout holds 74 px; lines start at + 4, 10 px apart, and stop once y passes + 65,
     * so at most 7 lines of describe() show.
     */
    private void renderGun(GuiGraphics g, @Nullable BallisticComputerBlockEntity be) {
        int sx = left + 10, sy = top + 24;
        int sw = W - 20, sh = 74;
        g.fill(sx - 1, sy - 1, sx + sw + 1, sy + sh + 1, 0xFF2E5A3A);
        g.fill(sx, sy, sx + sw, sy + sh, SCREEN_BG);
        if (be != null) {
            int ly = sy + 4;
            for (Component line : be.describe()) {
                if (ly > sy + sh - 9) break;
                g.drawString(font, line, sx + 5, ly, GREEN, false);
                ly += 10;
            }
        }
        g.drawString(font, Component.translatable("gui.firecontrol.spread"),
                left + 10 + 135 + 10, top + 134, LABEL, false);

        int y = top + 182;
        int fw = 75;
        g.drawString(font, "X", left + 12, y + 5, LABEL, false);
        g.drawString(font, "Y", left + 12 + fw + 20, y + 5, LABEL, false);
        g.drawString(font, "Z", left + 12 + 2 * (fw + 20), y + 5, LABEL, false);
    }

    /**
     * Nothing is drawn without a block entity, though the reset button still exists.
     */
    private void renderStats(GuiGraphics g, @Nullable BallisticComputerBlockEntity be) {
        if (be == null) return;
        int x = left + 10, y = top + 30;
        int shots = be.shots(), hits = be.hits(), kills = be.kills();
        // Accuracy is rounded: 3 hits from 8 shots gives 37.5, shown as 38%; with no shots it
        // shows "-".
        String acc = shots == 0 ? "-" : Math.round(hits * 100.0 / shots) + "%";
        g.drawString(font, Component.translatable("gui.firecontrol.stats.shots", shots), x, y, LABEL, false);
        g.drawString(font, Component.translatable("gui.firecontrol.stats.hits", hits, acc), x, y + 12, GREEN, false);
        g.drawString(font, Component.translatable("gui.firecontrol.stats.kills", kills), x, y + 24, 0xFFFF8A6C, false);

        // Accuracy bar.
        int bw = W - 20;
        int by = y + 40;
        g.fill(x, by, x + bw, by + 6, 0xFF2A2A2A);
        if (shots > 0) {
            // Filled width is proportional to accuracy: 3 of 8 on a 280 px bar gives 105 px.
            g.fill(x, by, x + (int) Math.round(bw * (double) hits / shots), by + 6, 0xFF4FD86A);
        }

        // Log box height fills down to 30 px above the panel bottom: 272 - 30 - 84 = 158 px.
        int sx = x, sy = by + 14, sh = H - 30 - (sy - top);
        g.fill(sx - 1, sy - 1, sx + bw + 1, sy + sh + 1, 0xFF2E5A3A);
        g.fill(sx, sy, sx + bw, sy + sh, SCREEN_BG);
        g.drawString(font, Component.translatable("gui.firecontrol.stats.log"), sx + 4, sy + 3, LABEL, false);
        int ly = sy + 15;
        if (be.log().isEmpty()) {
            g.drawString(font, Component.translatable("gui.firecontrol.stats.none"), sx + 4, ly, 0xFF7FA98A, false);
        }
        for (String entry : be.log()) {
            if (ly > sy + sh - 9) break;
            // Each entry is translated, then cut to the box's inner width, so long lines are
            // truncated rather than wrapped.
            g.drawString(font, font.plainSubstrByWidth(logLine(entry).getString(), bw - 8),
                    sx + 4, ly, logColor(entry), false);
            ly += 11;
        }
    }

    /** Turns a {@code type|label|detail} log entry into a translated line. */
    static Component logLine(String entry) {
        // Split limit 3 keeps any further '|' inside detail. Missing parts become "", and an empty
        // entry falls through to the default case.
        String[] parts = entry.split("\\|", 3);
        String gun = parts.length > 1 ? parts[1] : "";
        String detail = parts.length > 2 ? parts[2] : "";
        return switch (parts[0]) {
            case "H" -> Component.translatable("gui.firecontrol.log.hit", gun, detail);
            case "K" -> Component.translatable("gui.firecontrol.log.kill", gun);
            case "P" -> Component.translatable("gui.firecontrol.log.plan_done");
            // A miss whose detail is exactly "-1" uses the lost message instead of the miss
            // message; for example "M|Gun 2|-1" takes this path.
            case "M" -> "-1".equals(detail)
                    ? Component.translatable("gui.firecontrol.log.lost", gun)
                    : Component.translatable("gui.firecontrol.log.miss", gun, detail);
            // Unknown type codes show the raw entry unchanged.
            default -> Component.literal(entry);
        };
    }

    /**
     * Only the first character is checked; 'M' and empty entries get the default grey.
     */
    private static int logColor(String entry) {
        return switch (entry.isEmpty() ? ' ' : entry.charAt(0)) {
            case 'H' -> GREEN;
            case 'K' -> 0xFFFF8A6C;
            case 'P' -> 0xFF7FD8FF;
            default -> 0xFFB0B0B0;
        };
    }

    private void renderTargets(GuiGraphics g, @Nullable BallisticComputerBlockEntity be) {
        g.drawString(font, Component.translatable("gui.firecontrol.friends"), left + 10, top + 137, LABEL, false);
        g.drawString(font, Component.translatable("gui.firecontrol.iff_code"),
                left + W - 10 - 88, top + 137, LABEL, false);

        // Contact box height is 272 - 26 - 172 - 4 = 70, which leaves room above the save button.
        int sx = left + 10, sy = top + 172;
        int sw = W - 20, sh = H - 26 - (sy - top) - 4;
        g.fill(sx - 1, sy - 1, sx + sw + 1, sy + sh + 1, 0xFF2E5A3A);
        g.fill(sx, sy, sx + sw, sy + sh, SCREEN_BG);
        if (be == null) return;

        // The owner line always comes first, then one contact per 10 px until y passes the box's
        // bottom margin.
        int ly = sy + 3;
        String owner = be.ownerName().isEmpty() ? "-" : be.ownerName();
        g.drawString(font, Component.translatable("gui.firecontrol.owner", owner), sx + 4, ly, LABEL, false);
        ly += 10;

        Vec3 c = be.worldCenter();
        var shown = be.contacts();
        if (shown.isEmpty()) {
            g.drawString(font, Component.translatable("gui.firecontrol.no_contacts"), sx + 4, ly, 0xFF7FA98A, false);
        }
        for (Contact k : shown) {
            if (ly > sy + sh - 9) break;
            // Enemies are red, friends green, and any other side yellow.
            ChatFormatting col = k.side() == Iff.Side.ENEMY ? ChatFormatting.RED
                    : k.side() == Iff.Side.FRIEND ? ChatFormatting.GREEN : ChatFormatting.YELLOW;
            Component line = Component.translatable("side.firecontrol." + lower(k.side())).withStyle(col)
                    .append(Component.literal(" ").append(Component.translatable(k.kind().key()))
                            .withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(" " + k.label() + "  " + (int) k.pos().distanceTo(c) + " m")
                            .withStyle(ChatFormatting.WHITE));
            g.drawString(font, line, sx + 4, ly, GREEN, false);
            ly += 10;
        }
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        // Frame and panel are filled after the default background, so they sit under the widgets
        // drawn by render.
        g.fill(left - 2, top - 2, left + W + 2, top + H + 2, FRAME);
        g.fill(left, top, left + W, top + H, PANEL);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player world running while the screen is open.
        return false;
    }
}
