/*
 * Receives battle-map payloads, keeps the latest one in static state, and turns it into warning
 * sounds and a top-right radar HUD while the player is seated. receive records the payload and its
 * arrival time and fires one-shot cues for a rising kill count or a newly raised low-ammo bit.
 * data() hands the payload out only within two seconds of arrival, so tick and render go quiet
 * once updates stop. tick repeats the missile and lock tones on their own timers, and render draws
 * the disc, rings, sweep, blips and heading, then a right-aligned stack of text rows. forget
 * resets the edge detection so the next payload counts as a first one.
 */
package com.lanvizo.firecontrol.client;

import com.lanvizo.firecontrol.net.BattleMapPayload;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Seat HUD: warning tones plus a top-right radar (dark disc, range rings,
 * thin crosshair, rotating sweep, side-coded blips, pings) with warnings,
 * hull and gun ammo stacked below it. Drawing and sound only; the map data
 * arrives as a payload.
 */
public final class ChairHud {

    private static final int SIZE = 72;      // radar disc diameter
    /**
     * A point this many blocks from the center maps onto the rim radius.
     */
    private static final double RADAR_RANGE = 160.0; // blocks per radius

    private static @Nullable BattleMapPayload data;
    /**
     * Starts far in the past so the freshness test in data() fails until a first payload arrives.
     */
    private static long received = -1_000_000;
    /**
     * -1 means no baseline yet, so the first payload after start or forget() only records its
     * count and plays no kill tone.
     */
    private static int lastKills = -1;
    /**
     * Warning bits of the previous payload, kept to detect newly raised warnings.
     */
    private static int lastWarnings;
    /**
     * Millisecond times before which the matching repeat tone stays silent.
     */
    private static long nextMissileBeep;
    private static long nextLockBeep;
    /**
     * The kill row is drawn until this time.
     */
    private static long killFlashUntil;

    private ChairHud() {}

    public static void receive(BattleMapPayload payload) {
        long now = System.currentTimeMillis();
        // Compares against the previous count, so a jump from 3 to 5 kills plays one tone and
        // restarts the 2.5 s banner.
        if (lastKills >= 0 && payload.kills() > lastKills) {
            play(SoundEvents.PLAYER_LEVELUP, 0.6F, 1.6F); // kill tone
            killFlashUntil = now + 2500;
        }
        lastKills = payload.kills();
        // Ammo warning (bit 4): low bass cue on the rising edge only
        int rising = payload.warnings() & ~lastWarnings;
        if ((rising & BattleMapPayload.WARN_LOW_AMMO) != 0) {
            play(SoundEvents.NOTE_BLOCK_BASS.value(), 1.0F, 0.6F);
        }
        // Stored after the check so a warning that stays on never re-triggers; it has to clear and
        // rise again.
        lastWarnings = payload.warnings();
        data = payload;
        received = now;
    }

    public static @Nullable BattleMapPayload data() {
        // Payloads older than two seconds count as stale and read as null.
        return System.currentTimeMillis() - received < 2000 ? data : null;
    }

    /**
     * Latest payload regardless of age.
     */
    static @Nullable BattleMapPayload last() { return data; }

    static void forget() { data = null; lastKills = -1; lastWarnings = 0; }

    public static void tick() {
        BattleMapPayload d = data();
        // Tones play only while the payload is fresh and the player is seated.
        if (d == null || !ChairControls.seated()) return;
        long now = System.currentTimeMillis();
        // The deadline moves only when a tone plays, so a held missile warning beeps every 400 ms
        // and a lock every 1500 ms.
        if ((d.warnings() & BattleMapPayload.WARN_MISSILE) != 0 && now >= nextMissileBeep) {
            play(SoundEvents.NOTE_BLOCK_BELL.value(), 1.0F, 2.0F);
            nextMissileBeep = now + 400;
        }
        if ((d.warnings() & BattleMapPayload.WARN_LOCKED) != 0 && now >= nextLockBeep) {
            play(SoundEvents.NOTE_BLOCK_PLING.value(), 0.8F, 1.2F);
            nextLockBeep = now + 1500;
        }
    }

    private static void play(SoundEvent sound, float volume, float pitch) {
        LocalPlayer player = Minecraft.getInstance().player;
        // The player is null outside a world, so the cue is dropped.
        if (player != null) player.playSound(sound, volume, pitch);
    }

    static void render(GuiGraphics g) {
        Minecraft mc = Minecraft.getInstance();
        BattleMapPayload d = data();
        // Hidden while any screen is open or the GUI is switched off.
        if (d == null || !ChairControls.seated() || mc.screen != null || mc.options.hideGui) return;
        if (mc.player == null) return;

        int r = SIZE / 2;
        // With SIZE 72 the radius is 36, so the center sits at 44 px from the top and right edges.
        int cx = g.guiWidth() - r - 8, cy = r + 8;
        // radar disc: dark translucent fill + grey-green ring
        disc(g, cx, cy, r + 2, 0xC0101814); // dark, ~75% alpha
        ring(g, cx, cy, r, 0xFF4E7A5A);
        ring(g, cx, cy, r / 2, 0x704E7A5A); // half-range ring
        // thin translucent crosshair
        g.fill(cx, cy - r, cx + 1, cy + r, 0x404E7A5A);
        g.fill(cx - r, cy, cx + r, cy + 1, 0x404E7A5A);
        g.drawString(mc.font, "N", cx - 2, cy - r - 1, 0xFFB8D8C0, true);

        // sweep line, one turn every 3 seconds
        double sweep = (System.currentTimeMillis() % 3000) / 3000.0 * Math.PI * 2;
        // Starting at 2 leaves the center pixels clear of the sweep.
        for (int i = 2; i < r; i++) {
            int x = cx + (int) Math.round(Math.sin(sweep) * i);
            int y = cy - (int) Math.round(Math.cos(sweep) * i);
            g.fill(x, y, x + 1, y + 1, 0x8066FF88);
        }

        // Blips are placed relative to the payload's center, not the player's position.
        Vec3 c = d.center();
        // Pings go first so blips drawn afterwards sit on top of them.
        for (BattleMapPayload.Ping ping : d.pings()) {
            plot(g, cx, cy, r, c, ping.pos(), 0xFFD86CFF, 2); // ping
        }
        for (BattleMapPayload.Blip b : d.blips()) {
            int col = switch (b.side()) {
                case "ENEMY" -> 0xFFFF4A4A;  // red
                case "FRIEND" -> 0xFF4CFF6A; // green
                default -> 0xFFFFD24A;       // unknown
            };
            // Size 2 gives a 3×3 square for ships and missiles; size 1 gives a single pixel.
            plot(g, cx, cy, r, c, b.pos(), col, "SHIP".equals(b.kind()) || "MISSILE".equals(b.kind()) ? 2 : 1);
        }
        // ownship heading line from the center
        double a = Math.toRadians(mc.player.getYRot());
        for (int i = 0; i < 7; i++) {
            int x = cx + (int) Math.round(-Math.sin(a) * i);
            int y = cy + (int) Math.round(Math.cos(a) * i);
            g.fill(x, y, x + 1, y + 1, 0xFF55E6FF);
        }

        // warning strings stack right-aligned below the radar
        int y = cy + r + 6;
        int right = g.guiWidth() - 8;
        // Toggles every 300 ms to blink the missile row.
        boolean blink = (System.currentTimeMillis() / 300) % 2 == 0;
        if ((d.warnings() & BattleMapPayload.WARN_MISSILE) != 0)
            y = rightText(g, Component.translatable("gui.firecontrol.warn.missile"), right, y, blink ? 0xFFFF3030 : 0xFFFFFFFF);
        if ((d.warnings() & BattleMapPayload.WARN_LOCKED) != 0)
            y = rightText(g, Component.translatable("gui.firecontrol.warn.locked"), right, y, 0xFFFF7A30);
        // Driven by the timer set in receive, not by a warning bit.
        if (System.currentTimeMillis() < killFlashUntil)
            y = rightText(g, Component.translatable("gui.firecontrol.warn.kill"), right, y, 0xFF7CFF9A);
        if ((d.warnings() & BattleMapPayload.WARN_LOW_AMMO) != 0)
            y = rightText(g, Component.translatable("gui.firecontrol.warn.ammo"), right, y, 0xFFFFC040);
        // hull is shown only when damaged; red below 60
        if (d.integrity() >= 0 && d.integrity() < 100)
            y = rightText(g, Component.translatable("gui.firecontrol.hull", d.integrity()), right, y,
                    d.integrity() < 60 ? 0xFFFF5050 : 0xFFE0E0E0);
        // per-gun ammo readout
        for (String line : d.guns()) {
            String ammo = ammoShort(line);
            // Guns whose summary is empty get no row.
            if (!ammo.isEmpty()) y = rightText(g, Component.literal(ammo), right, y, 0xFFB0C8B8);
        }
    }

    /** "Name rounds", "Name Loaded" for a loaded gun without a count (-2),
     *  "Name Empty" when exhausted (-3), or "" for an unarmed/unknown gun
     *  (-1) or a malformed line. */
    static String ammoShort(String gunLine) {
        // The -1 limit keeps trailing empty fields, so "a|b|c|7|" still has five parts with an
        // empty name, which falls back to the translated default.
        String[] parts = gunLine.split("\\|", -1);
        if (parts.length < 5) return "";
        int rounds;
        // "a|b|c|12|Cannon" gives "Cannon 12"; a non-numeric count yields no row.
        try { rounds = Integer.parseInt(parts[3]); } catch (NumberFormatException e) { return ""; }
        String name = parts[4].isEmpty()
                ? Component.translatable("gui.firecontrol.gun").getString() : parts[4];
        String count = switch (rounds) {
            case -1 -> ""; // unarmed/unknown — no row
            case -2 -> Component.translatable("gui.firecontrol.ammo.loaded").getString();
            case -3 -> Component.translatable("gui.firecontrol.ammo.empty").getString();
            // Negative values other than -1, -2 and -3 print as plain numbers.
            default -> String.valueOf(rounds);
        };
        return count.isEmpty() ? "" : name + " " + count;
    }

    private static int rightText(GuiGraphics g, Component text, int right, int y, int color) {
        Font font = Minecraft.getInstance().font;
        int w = font.width(text);
        // translucent backdrop behind the text
        g.fill(right - w - 3, y - 2, right + 2, y + 9, 0x90000000);
        g.drawString(font, text, right - w, y, color, false);
        return y + 12;
    }

    private static void plot(GuiGraphics g, int cx, int cy, int r, Vec3 c, Vec3 pos, int col, int size) {
        // Scales world offsets to pixels: 80 blocks east with r 36 gives dx = 80 / 160 × 36 = 18.
        double dx = (pos.x - c.x) / RADAR_RANGE * r;
        double dz = (pos.z - c.z) / RADAR_RANGE * r;
        double len = Math.sqrt(dx * dx + dz * dz);
        // With r 36, anything beyond 34 px, about 151 blocks, is dropped so blips stay inside the
        // rim.
        if (len > r - 2) return; // off-radar
        // +Z points down, so north (-Z) points up.
        int x = cx + (int) Math.round(dx), y = cy + (int) Math.round(dz); // north = up
        g.fill(x - size + 1, y - size + 1, x + size, y + size, col);
    }

    private static void disc(GuiGraphics g, int cx, int cy, int r, int col) {
        for (int dy = -r; dy <= r; dy++) {
            // Half-width of this row from the circle equation, truncated; the fill end is
            // exclusive, hence the +1.
            int w = (int) Math.sqrt(r * r - dy * dy);
            g.fill(cx - w, cy + dy, cx + w + 1, cy + dy + 1, col);
        }
    }

    private static void ring(GuiGraphics g, int cx, int cy, int r, int col) {
        // Four points per pixel of radius, at least 24: r 36 gives 144 and r 18 gives 72.
        int steps = Math.max(24, r * 4);
        for (int i = 0; i < steps; i++) {
            double a = i * Math.PI * 2 / steps;
            int x = cx + (int) Math.round(Math.cos(a) * r);
            int y = cy + (int) Math.round(Math.sin(a) * r);
            g.fill(x, y, x + 1, y + 1, col);
        }
    }

    /** Debug dump of the latest payload state, stale or not. */
    static String summary() {
        // Reads the field directly, ignoring the two-second staleness test.
        BattleMapPayload d = data;
        return d == null ? "none"
                : "warnings " + d.warnings() + ", paths " + d.paths().size()
                + ", plan " + d.plan().size() + ", zones " + d.zones().size()
                + ", pings " + d.pings().size()
                + ", hull " + d.integrity() + ", lost " + d.lost().size()
                + ", stats " + d.shots() + "/" + d.hits() + "/" + d.kills()
                + ", guns " + d.guns();
    }

    /** Predicted trajectories from the fresh payload; empty when stale. */
    static List<List<Vec3>> paths() {
        BattleMapPayload d = data();
        return d == null ? List.of() : d.paths();
    }

    /** Whole-number, locale-independent formatting. */
    static String fmt(double v) {
        // Locale.ROOT keeps digits and signs the same in every client language; 2.5 prints as "3".
        return String.format(Locale.ROOT, "%.0f", v);
    }

}
