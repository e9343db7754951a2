package com.lanvizo.bettertargeting.client.film;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.lanvizo.bettertargeting.BetterTargeting;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryUtil;

/**
 * Records the main render target to an mp4 through ffmpeg at a constant frame rate,
 * and writes timed sound and mark events to a JSON-lines file next to it.
 */
final class FilmRecorder {
    /** Output frame rate. */
    static final int FPS = 30;

    private static final String FFMPEG =
            System.getProperty("createbettertargeting.ffmpeg", "ffmpeg");

    private final Process ffmpeg;
    private final OutputStream out;
    /**
     * Frame buffer pool. Frames are read back into a free buffer on the main thread and
     * handed to the writer thread, which returns the buffer before writing to ffmpeg.
     * When no buffer is free the frame is dropped instead of waiting.
     */
    private final BlockingQueue<ByteBuffer> free = new ArrayBlockingQueue<>(6);
    private final BlockingQueue<Object[]> full = new ArrayBlockingQueue<>(6);    // {buf, count} or {null, 0} to stop
    private final Thread writer;
    private final int w, h;
    private final long t0 = System.nanoTime();
    private long written;
    private long dropped;

    private final BufferedWriter log;
    final ConcurrentLinkedQueue<String> events = new ConcurrentLinkedQueue<>();
    /** Camera position written with each sound event. */
    volatile Vec3 camPos = Vec3.ZERO;

    FilmRecorder(File mp4, int w, int h) throws IOException {
        this.w = w;
        this.h = h;
        mp4.getParentFile().mkdirs();

        ProcessBuilder pb = new ProcessBuilder(FFMPEG,
                "-y", "-hide_banner", "-loglevel", "error",
                // tag frames with their arrival time, then force constant frame rate on output
                "-use_wallclock_as_timestamps", "1",
                "-f", "rawvideo", "-pix_fmt", "rgba", "-s", w + "x" + h, "-i", "-",
                "-fps_mode", "cfr", "-r", String.valueOf(FPS),
                "-vf", "vflip", "-c:v", "h264_amf", "-quality", "speed",
                "-rc", "cqp", "-qp_i", "16", "-qp_p", "18",
                "-pix_fmt", "nv12",
                mp4.getAbsolutePath());
        pb.redirectErrorStream(true);
        // ffmpeg's combined output goes to a text file beside the mp4, so a full pipe cannot stall
        // the process.
        pb.redirectOutput(new File(mp4.getAbsolutePath() + ".ffmpeg.txt"));
        this.ffmpeg = pb.start();
        this.out = ffmpeg.getOutputStream();

        // each buffer holds one full frame — `free` starts with 6, one per buffer
        for (int i = 0; i < 6; i++) free.add(MemoryUtil.memAlloc(w * h * 4));
        // Events go next to the mp4 with ".mp4" replaced by ".events.jsonl".
        this.log = Files.newBufferedWriter(
                new File(mp4.getAbsolutePath().replace(".mp4", ".events.jsonl")).toPath(),
                StandardCharsets.UTF_8);

        writer = new Thread(this::writeLoop, "BetterTargeting-FilmWriter");
        writer.setDaemon(true);
        writer.start();
    }

    double seconds() {
        return (System.nanoTime() - t0) / 1e9;
    }

    void frame() {
        // Frames owed so far, counting frame zero: at 1.05 s, floor(31.5) + 1 = 32. A positive gap
        // means at least one frame is due.
        long due = (long) Math.floor(seconds() * FPS) + 1;
        int n = (int) (due - written);
        if (n <= 0) return;

        RenderTarget rt = Minecraft.getInstance().getMainRenderTarget();
        // Any other size would not match the -s size given to ffmpeg, so frames are skipped until
        // the window returns to the starting size.
        if (rt.width != w || rt.height != h) return;  // window resized mid-run — ffmpeg has its size

        ByteBuffer buf;
        // never wait — a stalled encoder must not freeze gameplay. If the pool's empty,
        // drop the frame and count it.
        if ((buf = free.poll()) == null) { dropped++; written = due; return; }

        // Marks the time the first frame is captured, so events can be lined up with the start of
        // the video.
        if (written == 0) mark("first frame");
        buf.clear();
        RenderSystem.bindTexture(rt.getColorTextureId());
        // Rows are tightly packed so the buffer holds exactly w*h*4 bytes, with no row padding.
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);
        RenderSystem.bindTexture(0);

        // Advances by the whole gap, so frames skipped between calls are not owed again. The frame
        // is queued with a count of 1 and ffmpeg fills the gap from its wallclock timestamp.
        written += n;
        // the frame is written once; its wallclock timestamp lets ffmpeg fill the gap
        full.add(new Object[]{buf, 1});
    }

    private void writeLoop() {
        byte[] bytes = new byte[w * h * 4];
        try {
            while (true) {
                Object[] job = full.take();
                // The stop job carries a null buffer.
                if (job[0] == null) return;
                ByteBuffer buf = (ByteBuffer) job[0];
                // Reads exactly one frame of w*h*4 bytes from the start of the buffer, whatever
                // position getTexImage left it at.
                buf.position(0).limit(w * h * 4);
                buf.get(bytes);                           // getTexImage rows are bottom-up; vflip undoes it
                // The bytes are already copied out, so the buffer can return to the pool before
                // the pipe write that may block.
                free.add(buf);                            // recycle before the slow pipe write
                for (int i = 0; i < (Integer) job[1]; i++) out.write(bytes);
            }
        } catch (InterruptedException | IOException e) {
            BetterTargeting.LOGGER.warn("[BetterTargeting/film] writer stopped: {}", e.toString());
        }
    }

    void sound(SoundInstance s) {
        Sound snd = s.getSound();
        if (snd == null) return;
        Vec3 c = camPos;
        events.add(String.format(Locale.ROOT,
                "{\"t\":%.4f,\"type\":\"sound\",\"file\":\"%s\",\"vol\":%.3f,\"pitch\":%.3f"
                + ",\"x\":%.2f,\"y\":%.2f,\"z\":%.2f,\"att\":%d,\"lin\":%s,\"rel\":%s"
                + ",\"cx\":%.2f,\"cy\":%.2f,\"cz\":%.2f,\"src\":\"%s\"}",
                seconds(), snd.getPath(), s.getVolume(), s.getPitch(),
                s.getX(), s.getY(), s.getZ(), snd.getAttenuationDistance(),
                s.getAttenuation() == SoundInstance.Attenuation.LINEAR, s.isRelative(),
                c.x, c.y, c.z, s.getSource().getName()));
    }

    void mark(String what) {
        // Double quotes become single quotes so the text cannot end the JSON string.
        events.add(String.format(Locale.ROOT, "{\"t\":%.4f,\"type\":\"mark\",\"what\":\"%s\"}",
                seconds(), what.replace("\"", "'")));
    }

    /**
     * Runs on the caller's thread and drains everything queued so far. Write errors are ignored.
     */
    void flushEvents() {
        try {
            String e;
            while ((e = events.poll()) != null) { log.write(e); log.newLine(); }
            log.flush();
        } catch (IOException ignored) {}
    }

    void stop() {
        flushEvents();
        try {
            // The {null, 0} job ends the writer loop. offer waits up to 20 s for room, so every frame
            // queued before it is written first, and a writer that died early cannot hang the game.
            full.offer(new Object[]{null, 0}, 20, TimeUnit.SECONDS);
            // After the writer finishes or times out, closing stdin lets ffmpeg finish the file.
            writer.join(20_000);
            // Once the writer has ended no thread touches the buffers: free the pool and any frames
            // still queued.
            if (!writer.isAlive()) {
                free.forEach(MemoryUtil::memFree);
                full.forEach(job -> { if (job[0] != null) MemoryUtil.memFree((ByteBuffer) job[0]); });
            }
            out.close();
            ffmpeg.waitFor(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            BetterTargeting.LOGGER.warn("[BetterTargeting/film] stop: {}", e.toString());
        } finally {
            try { log.close(); } catch (IOException ignored) {}
        }
        BetterTargeting.LOGGER.info("[BetterTargeting/film] recorded {} frames ({} s), {} dropped",
                written, String.format(Locale.ROOT, "%.1f", seconds()), dropped);
    }

    @Nullable
    static FilmRecorder start(File mp4) {
        RenderTarget rt = Minecraft.getInstance().getMainRenderTarget();
        try {
            return new FilmRecorder(mp4, rt.width, rt.height);
        } catch (IOException e) {
            BetterTargeting.LOGGER.warn("[BetterTargeting/film] could not start ffmpeg: {}", e.toString());
            return null;
        }
    }
}
