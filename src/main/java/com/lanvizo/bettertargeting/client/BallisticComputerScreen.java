/*
 * Client-side settings screen for one ballistic computer block, opened on the gun, targets or
 * stats page. On the first init that finds the block entity, it copies that entity's settings into
 * local fields. Widgets edit those fields, and every toggle change, look-pick, save and close
 * calls send, which pulls the text boxes into the fields through readBoxes and posts a
 * ComputerSettingsPayload to the server. Switching pages rebuilds every widget, so only the active
 * page's boxes exist and parse falls back to the stored field for the rest. Each frame, render
 * reads live data from the block entity: its description, its contact list or its shot log.
 */
package com.lanvizo.bettertargeting.client;

import com.lanvizo.bettertargeting.block.BallisticComputerBlockEntity;
import com.lanvizo.bettertargeting.iff.Iff;
import com.lanvizo.bettertargeting.net.ComputerSettingsPayload;
import com.lanvizo.bettertargeting.target.AutoTargeting;
import com.lanvizo.bettertargeting.target.Contact;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public class BallisticComputerScreen extends Screen {

    /**
     * Fixed panel size in GUI pixels; init centres it, so a 400-wide window gives left = (400 -
     * 300) / 2 = 50.
     */
    private static final int W = 300;
    private static final int H = 272;

    /**
     * ARGB colours; PANEL's 0xE0 alpha leaves the background slightly visible through the panel.
     */
    private static final int PANEL = 0xE0101418;
    private static final int FRAME = 0xFF5A4A2A;
    private static final int SCREEN_BG = 0xFF0B1F12;
    private static final int GREEN = 0xFF6CFF8E;
    private static final int LABEL = 0xFFC8C8C8;

    private final BlockPos pos;
    /**
     * Set once the block entity's values are copied, so later init calls from resizing or page
     * switches keep the unsaved edits held in the fields.
     */
    private boolean loaded;
    /**
     * 0 selects the gun page, 1 the targets page, and any other value the stats page, in both init
     * and render.
     */
    private int page;

    private BallisticComputerBlockEntity.ArcMode arc = BallisticComputerBlockEntity.ArcMode.AUTO;
    private BallisticComputerBlockEntity.AimPoint aim = BallisticComputerBlockEntity.AimPoint.CENTER_OF_MASS;
    private BallisticComputerBlockEntity.FireMode fire = BallisticComputerBlockEntity.FireMode.NETWORK;
    /**
     * Clamped to 0..32 by readBoxes before it is ever sent.
     */
    private int spread;
    private boolean manual;
    private int mx;
    private int my;
    private int mz;
    /**
     * Bitmask toggled by the per-kind buttons (each kind's own bit) and by the two extra toggles
     * at 0x20 and 0x40.
     */
    private int flags = AutoTargeting.DEFAULT_FLAGS;
    /**
     * Kept as one raw text line; init builds it by joining the entity's list with ", ", and it is
     * sent unsplit.
     */
    private String friends = "";
    private AutoTargeting.Role role = AutoTargeting.Role.ALL;
    private AutoTargeting.Distribution distribution = AutoTargeting.Distribution.NEAREST;
    private boolean salvo;
    private String iffCode = "";

    /**
     * Each box is null whenever its page is not the one shown, and readBoxes and parse treat null
     * as "keep the field".
     */
    @Nullable private EditBox xBox;
    @Nullable private EditBox yBox;
    @Nullable private EditBox zBox;
    @Nullable private EditBox spreadBox;
    @Nullable private EditBox friendsBox;
    @Nullable private EditBox codeBox;

    private int left;
    private int top;

    public BallisticComputerScreen(BlockPos pos) {
        this(pos, 0);
    }

    /**
     * Lets a caller open straight onto a page.
     */
    public BallisticComputerScreen(BlockPos pos, int page) {
        super(Component.translatable("block.createbettertargeting.ballistic_computer"));
        this.pos = pos;
        this.page = page;
    }

    /**
     * Looked up on every call rather than cached, so a broken or replaced block yields null and
     * the screen degrades instead of holding a stale entity.
     */
    @Nullable
    private BallisticComputerBlockEntity computer() {
        return minecraft != null && minecraft.level != null
            && minecraft.level.getBlockEntity(pos) instanceof BallisticComputerBlockEntity be ? be : null;
    }

    @Override
    protected void init() {
        left = (width - W) / 2;
        top = (height - H) / 2;

        BallisticComputerBlockEntity be = computer();
        // If the entity is not loaded yet, the defaults stay and loaded stays false, so the next
        // init tries the copy again.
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

        // rebuildWidgets discards the old widgets, so stale references are cleared here; otherwise
        // readBoxes would keep reading boxes from a page no longer shown.
        codeBox = null;
        friendsBox = null;
        spreadBox = null;
        zBox = null;
        yBox = null;
        xBox = null;

        // Tabs are right-aligned 60-pixel slots: tab i starts at left + 300 - (3 - i) * 60 - 6,
        // giving left + 114, left + 174 and left + 234, with the last ending at left + 290.
        int tw = 56;
        String[] tabs = {"gui.createbettertargeting.page.gun", "gui.createbettertargeting.page.targets",
            "gui.createbettertargeting.page.stats"};
        for (int i = 0; i < tabs.length; i++) {
            final int p = i;
            Button tab = addRenderableWidget(Button.builder(
                Component.translatable(tabs[i]), b -> switchPage(p))
                .bounds(left + W - (tabs.length - i) * (tw + 4) - 6, top + 4, tw, 16).build());
            // The current page's tab is disabled, so it reads as selected and cannot trigger a
            // useless rebuild.
            tab.active = page != i;
        }

        switch (page) {
            case 0 -> initGun();
            case 1 -> initTargets();
            default -> initStats();
        }

        // Save sends and then closes, and onClose sends again, so saving posts the same settings
        // twice.
        addRenderableWidget(Button.builder(Component.translatable("gui.createbettertargeting.save"), b -> {
            send();
            onClose();
        }).bounds(left + W / 2 - 50, top + H - 26, 100, 20).build());
    }

    /**
     * Box contents are read into the fields before the rebuild destroys the boxes; nothing is sent
     * here, so the typed text is only held locally until the next send.
     */
    private void switchPage(int p) {
        readBoxes();
        page = p;
        rebuildWidgets();
    }

    /**
     * Rows start at top + 104, just under the description screen that renderGun draws from top +
     * 24 with height 74.
     */
    private void initGun() {
        int x = left + 10;
        int y = top + 104;
        int bw = 135;

        addRenderableWidget(CycleButton.builder((BallisticComputerBlockEntity.ArcMode m) ->
                Component.translatable("gui.createbettertargeting.arc." + lower(m)))
            .withValues(BallisticComputerBlockEntity.ArcMode.values()).withInitialValue(arc)
            .create(x, y, bw, 20, Component.translatable("gui.createbettertargeting.arc"), (b, v) -> {
                arc = v;
                send();
            }));

        addRenderableWidget(CycleButton.builder((BallisticComputerBlockEntity.FireMode m) ->
                Component.translatable("gui.createbettertargeting.fire." + lower(m)))
            .withValues(BallisticComputerBlockEntity.FireMode.values()).withInitialValue(fire)
            .create(x + bw + 10, y, bw, 20, Component.translatable("gui.createbettertargeting.fire"), (b, v) -> {
                fire = v;
                send();
            }));

        y += 24;
        addRenderableWidget(CycleButton.builder((BallisticComputerBlockEntity.AimPoint m) ->
                Component.translatable("gui.createbettertargeting.aimpoint." + lower(m)))
            .withValues(BallisticComputerBlockEntity.AimPoint.values()).withInitialValue(aim)
            .create(x, y, bw, 20, Component.translatable("gui.createbettertargeting.aimpoint"), (b, v) -> {
                aim = v;
                send();
            }));
        // The box sits 70 pixels into the right column, leaving room for the spread label drawn by
        // renderGun at (left + 155, top + 134).
        spreadBox = number(x + bw + 10 + 70, y, bw - 70, String.valueOf(spread));

        y += 30;
        addRenderableWidget(CycleButton.onOffBuilder(manual)
            .create(x, y, bw, 20, Component.translatable("gui.createbettertargeting.mission"), (b, v) -> {
                manual = v;
                send();
            }));
        // Fills the coordinate boxes from the block the player is looking at; see lookTarget.
        addRenderableWidget(Button.builder(Component.translatable("gui.createbettertargeting.look"),
            b -> lookTarget()).bounds(x + bw + 10, y, bw, 20)
            .tooltip(net.minecraft.client.gui.components.Tooltip.create(Component.translatable("gui.createbettertargeting.look.tip")))
            .build());

        y += 24;
        int fw = 75;
        // This row lands at top + 182, matching the X, Y and Z letters renderGun draws 2 pixels
        // left of each box.
        xBox = number(x + 14, y, fw, String.valueOf(mx));
        yBox = number(x + 14 + fw + 20, y, fw, String.valueOf(my));
        zBox = number(x + 14 + 2 * (fw + 20), y, fw, String.valueOf(mz));

        y += 24;
        addRenderableWidget(CycleButton.onOffBuilder(salvo)
            .withTooltip(v -> net.minecraft.client.gui.components.Tooltip.create(Component.translatable("gui.createbettertargeting.salvo.tip")))
            .create(x, y, bw, 20, Component.translatable("gui.createbettertargeting.salvo"), (b, v) -> {
                salvo = v;
                send();
            }));
        addRenderableWidget(CycleButton.builder((AutoTargeting.Distribution d) ->
                Component.translatable("gui.createbettertargeting.distribution." + lower(d)))
            .withValues(AutoTargeting.Distribution.values()).withInitialValue(distribution)
            .withTooltip(d -> net.minecraft.client.gui.components.Tooltip.create(
                Component.translatable("gui.createbettertargeting.distribution." + lower(d) + ".tip")))
            .create(x + bw + 10, y, bw, 20, Component.translatable("gui.createbettertargeting.distribution"), (b, v) -> {
                distribution = v;
                send();
            }));
    }

    /**
     * Reset sends a payload with resetStats true. readBoxes finds no boxes on this page, so the
     * payload carries the stored field values unchanged.
     */
    private void initStats() {
        addRenderableWidget(Button.builder(Component.translatable("gui.createbettertargeting.stats.reset"), b -> {
            readBoxes();
            PacketDistributor.sendToServer(payload(true));
        }).bounds(left + W - 110, top + 30, 100, 18).build());
    }

    private void initTargets() {
        int x = left + 10;
        int y = top + 26;
        int bw = 135;

        // Laid out in two columns, with i % 2 as the column and i / 2 as the row. The seventh kind
        // ends alone in row 3, left column, which frees the right slot for the 0x20 toggle.
        Contact.Kind[] kinds = {Contact.Kind.SHIP, Contact.Kind.PLAYER, Contact.Kind.FLYER, Contact.Kind.MOB,
            Contact.Kind.BASE, Contact.Kind.MISSILE, Contact.Kind.GUN};
        for (int i = 0; i < kinds.length; i++) {
            Contact.Kind kind = kinds[i];
            final int bit = kind.bit;
            int bx = x + (i % 2) * (bw + 10);
            int by = y + (i / 2) * 22;
            addRenderableWidget(CycleButton.onOffBuilder((flags & bit) != 0)
                .withTooltip(v -> net.minecraft.client.gui.components.Tooltip.create(Component.translatable("gui.createbettertargeting.auto." + lower(kind) + ".tip")))
                .create(bx, by, bw, 20,
                Component.translatable("gui.createbettertargeting.auto." + lower(kind)), (b, v) -> {
                    // Sets or clears only this kind's bit and leaves the other flags as they were.
                    flags = v ? flags | bit : flags & ~bit;
                    send();
                }));
        }
        // Shares the last kind row, next to the final toggle
        int by = y + 3 * 22;
        // Same set-or-clear pattern as the kind toggles, but on the fixed 0x20 bit.
        addRenderableWidget(CycleButton.onOffBuilder((flags & 0x20) != 0)
            .withTooltip(v -> net.minecraft.client.gui.components.Tooltip.create(Component.translatable("gui.createbettertargeting.unknown.tip")))
            .create(x + bw + 10, by, bw, 20,
            Component.translatable("gui.createbettertargeting.unknown"), (b, v) -> {
                flags = v ? flags | 0x20 : flags & ~0x20;
                send();
            }));

        by += 22;
        // The role selector starts the next row, at by = top + 26 + 88.
        addRenderableWidget(CycleButton.builder((AutoTargeting.Role r) ->
                Component.translatable("gui.createbettertargeting.role." + lower(r)))
            .withValues(AutoTargeting.Role.values()).withInitialValue(role)
            .withTooltip(r -> net.minecraft.client.gui.components.Tooltip.create(Component.translatable("gui.createbettertargeting.role." + lower(r) + ".tip")))
            .create(x, by, bw, 20, Component.translatable("gui.createbettertargeting.role"), (b, v) -> {
                role = v;
                send();
            }));
        // Fixed 0x40 bit, toggled like the others.
        addRenderableWidget(CycleButton.onOffBuilder((flags & 0x40) != 0)
            .withTooltip(v -> net.minecraft.client.gui.components.Tooltip.create(Component.translatable("gui.createbettertargeting.missiles.tip")))
            .create(x + bw + 10, by, bw, 20,
            Component.translatable("gui.createbettertargeting.missiles"), (b, v) -> {
                flags = v ? flags | 0x40 : flags & ~0x40;
                send();
            }));

        by += 34;
        // Sits at top + 148, under the labels renderTargets draws at top + 137. Its width is 300 -
        // 20 - 88 - 8 = 184, leaving an 8-pixel gap before the 88-wide code box.
        friendsBox = new EditBox(font, x, by, W - 20 - 88 - 8, 18, Component.translatable("gui.createbettertargeting.friends"));
        friendsBox.setMaxLength(512);
        friendsBox.setValue(friends);
        friendsBox.setTooltip(net.minecraft.client.gui.components.Tooltip.create(Component.translatable("gui.createbettertargeting.friends.tip")));
        addRenderableWidget(friendsBox);
        codeBox = new EditBox(font, x + W - 20 - 88, by, 88, 18, Component.translatable("gui.createbettertargeting.iff_code"));
        // Both length caps apply in the box itself, so longer text cannot be typed or pasted into
        // the box.
        codeBox.setMaxLength(16);
        codeBox.setValue(iffCode);
        codeBox.setTooltip(net.minecraft.client.gui.components.Tooltip.create(Component.translatable("gui.createbettertargeting.iff_code.tip")));
        addRenderableWidget(codeBox);
    }

    /**
     * The filter accepts an empty text, a lone "-", or an optional minus with 1 to 8 digits, so
     * any accepted number fits in an int. The 9-character cap allows "-" plus 8 digits. The
     * partial inputs "" and "-" make parse fail, and the previous value is then kept.
     */
    private EditBox number(int x, int y, int w, String value) {
        EditBox box = new EditBox(font, x, y, w, 18, Component.empty());
        box.setMaxLength(9);
        box.setValue(value);
        box.setFilter(s -> s.isEmpty() || s.equals("-") || s.matches("-?\\d{1,8}"));
        addRenderableWidget(box);
        return box;
    }

    /**
     * Locale.ROOT keeps the lower-casing independent of the player's locale, so the built
     * translation keys match on every system.
     */
    private static String lower(Enum<?> e) {
        return e.name().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Null boxes and unparsable text ("", "-") both return the fallback, which callers pass as the
     * field's current value.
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
     * Ray picks up to 512 blocks from the player's eye without hitting fluids. Only a block hit
     * changes the boxes and sends; a miss leaves everything as it was. yBox and zBox are created
     * alongside xBox, so checking xBox is enough.
     */
    private void lookTarget() {
        if (minecraft == null || minecraft.player == null || xBox == null) return;
        HitResult hit = minecraft.player.pick(512, 1.0F, false);
        if (hit instanceof BlockHitResult bhr && hit.getType() == HitResult.Type.BLOCK) {
            BlockPos p = bhr.getBlockPos();
            xBox.setValue(String.valueOf(p.getX()));
            yBox.setValue(String.valueOf(p.getY()));
            zBox.setValue(String.valueOf(p.getZ()));
            send();
        }
    }

    /**
     * Spread is clamped after parsing, so 50 becomes 32 and -3 becomes 0.
     */
    private void readBoxes() {
        mx = parse(xBox, mx);
        my = parse(yBox, my);
        mz = parse(zBox, mz);
        spread = Math.max(0, Math.min(32, parse(spreadBox, spread)));
        if (friendsBox != null) friends = friendsBox.getValue();
        if (codeBox != null) iffCode = codeBox.getValue();
    }

    private void send() {
        readBoxes();
        PacketDistributor.sendToServer(payload(false));
    }

    /**
     * Enums travel as ordinal indices, so reordering their constants changes the values sent.
     */
    private ComputerSettingsPayload payload(boolean resetStats) {
        return new ComputerSettingsPayload(pos, arc.ordinal(), aim.ordinal(), fire.ordinal(), spread, manual,
            new BlockPos(mx, my, mz), flags, friends, role.ordinal(), distribution.ordinal(), salvo, iffCode, resetStats);
    }

    /**
     * Escape and any other close also send, so edits are kept even without pressing Save.
     */
    @Override
    public void onClose() {
        send();
        super.onClose();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Widgets and background are drawn first, so the text below lands on top of them.
        super.render(g, mouseX, mouseY, partialTick);
        g.drawString(font, title, left + 10, top + 8, 0xFFE8D9A8, false);

        BallisticComputerBlockEntity be = computer();
        switch (page) {
            case 0 -> renderGun(g, be);
            case 1 -> renderTargets(g, be);
            default -> renderStats(g, be);
        }
    }

    /**
     * Lines start at sy + 4 and step by 10 until one would start below sy + 65, which fits at most
     * seven lines (offsets 4 to 64) in the 74-pixel screen.
     */
    private void renderGun(GuiGraphics g, @Nullable BallisticComputerBlockEntity be) {
        int sx = left + 10;
        int sy = top + 24;
        int sw = W - 20;
        int sh = 74;
        // A 1-pixel border is made by filling a larger rectangle and then drawing the inner screen
        // over it.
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
        // Spread label coordinates mirror initGun's spread row (x + bw + 10, y + 30).
        g.drawString(font, Component.translatable("gui.createbettertargeting.spread"), left + 10 + 135 + 10, top + 104 + 30, LABEL, false);

        int y = top + 182;
        int fw = 75;
        g.drawString(font, "X", left + 12, y + 5, LABEL, false);
        g.drawString(font, "Y", left + 12 + fw + 20, y + 5, LABEL, false);
        g.drawString(font, "Z", left + 12 + 2 * (fw + 20), y + 5, LABEL, false);
    }

    private void renderStats(GuiGraphics g, @Nullable BallisticComputerBlockEntity be) {
        if (be == null) return;
        int x = left + 10;
        int y = top + 30;
        int shots = be.shots();
        int hits = be.hits();
        int kills = be.kills();
        // Percentage is rounded, e.g. 2 hits of 3 shots gives 66.67, shown as 67%. Zero shots
        // shows "-" to avoid dividing by zero.
        String acc = shots == 0 ? "-" : Math.round(hits * 100.0 / shots) + "%";
        g.drawString(font, Component.translatable("gui.createbettertargeting.stats.shots", shots), x, y, LABEL, false);
        g.drawString(font, Component.translatable("gui.createbettertargeting.stats.hits", hits, acc), x, y + 12, GREEN, false);
        g.drawString(font, Component.translatable("gui.createbettertargeting.stats.kills", kills), x, y + 24, 0xFFFF8A6C, false);

        int bw = W - 20;
        int by = y + 40;
        g.fill(x, by, x + bw, by + 6, 0xFF2A2A2A);
        // The bar scales hits over shots across 280 pixels: 2 of 3 gives round(560 / 3) = 187.
        // Multiplying before dividing keeps the precision.
        if (shots > 0) g.fill(x, by, x + (int) Math.round((double) (bw * hits) / shots), by + 6, 0xFF4FD86A);

        int sx = x;
        int sy = by + 14;
        // sy works out to top + 84, so sh = 158 and the log box ends at top + 242, above the Save
        // button at top + 246.
        int sh = 242 - (sy - top);
        g.fill(sx - 1, sy - 1, sx + bw + 1, sy + sh + 1, 0xFF2E5A3A);
        g.fill(sx, sy, sx + bw, sy + sh, SCREEN_BG);
        g.drawString(font, Component.translatable("gui.createbettertargeting.stats.log"), sx + 4, sy + 3, LABEL, false);
        int ly = sy + 15;
        if (be.log().isEmpty()) g.drawString(font, Component.translatable("gui.createbettertargeting.stats.none"), sx + 4, ly, 0xFF7FA98A, false);
        for (String entry : be.log()) {
            if (ly > sy + sh - 9) break;
            // Each entry is cut to the box width minus padding, and entries stop once the next one
            // would cross the box bottom.
            g.drawString(font, font.plainSubstrByWidth(logLine(entry).getString(), bw - 8), sx + 4, ly, logColor(entry), false);
            ly += 11;
        }
    }

    // Log entries have the form "TYPE|label|value"
    static Component logLine(String entry) {
        // A limit of 3 keeps any further '|' inside the value. Missing parts become "".
        // "M|name|-1" renders the lost message, "M|name|3" the miss message with 3, and an unknown
        // type renders the raw entry.
        String[] p = entry.split("\\|", 3);
        String label = p.length > 1 ? p[1] : "";
        String m = p.length > 2 ? p[2] : "";
        return switch (p[0]) {
            case "H" -> Component.translatable("gui.createbettertargeting.log.hit", label, m);
            case "M" -> "-1".equals(m) ? Component.translatable("gui.createbettertargeting.log.lost", label) : Component.translatable("gui.createbettertargeting.log.miss", label, m);
            case "K" -> Component.translatable("gui.createbettertargeting.log.kill", label);
            case "P" -> Component.translatable("gui.createbettertargeting.log.plan_done");
            default -> Component.literal(entry);
        };
    }

    private static int logColor(String entry) {
        // Colour depends only on the first character; an empty entry maps to ' ' and gets the
        // default grey, like misses.
        return switch (entry.isEmpty() ? ' ' : entry.charAt(0)) {
            case 'H' -> GREEN;
            case 'K' -> 0xFFFF8A6C;
            case 'P' -> 0xFF7FD8FF;
            default -> 0xFFB0B0B0;
        };
    }

    /**
     * The field labels are drawn above the boxes initTargets places at top + 148.
     */
    private void renderTargets(GuiGraphics g, @Nullable BallisticComputerBlockEntity be) {
        g.drawString(font, Component.translatable("gui.createbettertargeting.friends"), left + 10, top + 137, LABEL, false);
        g.drawString(font, Component.translatable("gui.createbettertargeting.iff_code"), left + W - 10 - 88, top + 137, LABEL, false);

        int sx = left + 10;
        int sy = top + 172;
        int sw = W - 20;
        // With sy at top + 172, sh is 70, ending 4 pixels above top + 246. The frame is drawn even
        // when the entity is missing.
        int sh = 246 - (sy - top) - 4;
        g.fill(sx - 1, sy - 1, sx + sw + 1, sy + sh + 1, 0xFF2E5A3A);
        g.fill(sx, sy, sx + sw, sy + sh, SCREEN_BG);
        if (be == null) return;

        int ly = sy + 3;
        // An empty owner name is shown as "-".
        String owner = be.ownerName().isEmpty() ? "-" : be.ownerName();
        g.drawString(font, Component.translatable("gui.createbettertargeting.owner", owner), sx + 4, ly, LABEL, false);
        ly += 10;

        // Distances are measured from the entity's world centre and truncated to whole metres by
        // the int cast.
        Vec3 c = be.worldCenter();
        List<Contact> shown = be.contacts();
        if (shown.isEmpty()) g.drawString(font, Component.translatable("gui.createbettertargeting.no_contacts"), sx + 4, ly, 0xFF7FA98A, false);
        for (Contact k : shown) {
            if (ly > sy + sh - 9) break;
            // Enemies are red, friends green, and any other side yellow.
            net.minecraft.ChatFormatting color = k.side() == Iff.Side.ENEMY ? net.minecraft.ChatFormatting.RED
                : k.side() == Iff.Side.FRIEND ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.YELLOW;
            Component line = Component.translatable("side.createbettertargeting." + lower(k.side())).withStyle(color)
                .append(Component.literal(" ").append(Component.translatable(k.kind().key())).withStyle(net.minecraft.ChatFormatting.GRAY))
                .append(Component.literal(" " + k.label() + "  " + (int) k.pos().distanceTo(c) + " m").withStyle(net.minecraft.ChatFormatting.WHITE));
            // GREEN is only the base colour; the styles set on each part of the line override it.
            g.drawString(font, line, sx + 4, ly, GREEN, false);
            ly += 10;
        }
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        // A 2-pixel frame is filled first, then the translucent panel is drawn inside it.
        g.fill(left - 2, top - 2, left + W + 2, top + H + 2, FRAME);
        g.fill(left, top, left + W, top + H, PANEL);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
