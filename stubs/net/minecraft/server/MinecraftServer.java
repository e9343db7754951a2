// Stand-in for Minecraft 1.21.1: net.minecraft.server.MinecraftServer, the server the host ticks: levels, task queue, players, scoreboard.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Scoreboard scoreboard = new Scoreboard();
    private final RecipeManager recipeManager = new RecipeManager();
    private final GameProfileCache profileCache = new GameProfileCache();
    private final PlayerList playerList;
    private final Thread serverThread = Thread.currentThread();
    private int tickCount;
    private int runningTasks;

    public MinecraftServer() {
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        playerList = new PlayerList(this);
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public int getTickCount() { return tickCount; }
    public PlayerList getPlayerList() { return playerList; }
    public Scoreboard getScoreboard() { return scoreboard; }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public GameProfileCache getProfileCache() { return profileCache; }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Runs the task now when called on the server thread outside another task, else queues it for the server thread. */
    public void execute(Runnable task) {
        if (!isSameThread() || runningTasks > 0) tasks.add(task);
        else task.run();
    }

    /** Runs the queued tasks (the real server does this while waiting for the next tick). */
    public void runAllTasks() {
        Runnable t;
        while ((t = tasks.poll()) != null) {
            runningTasks++;
            try {
                t.run();
            } finally {
                runningTasks--;
            }
        }
    }

    /** One server tick: ServerTickEvent.Pre, every level's tick, ServerTickEvent.Post. */
    public void tickServer(BooleanSupplier hasTime) {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTime, this));
        for (ServerLevel level : levels.values()) level.tick(hasTime);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTime, this));
    }

    /**
     * This stub does nothing; the real server stops and, when asked, waits for its thread to end.
     */
    public void halt(boolean waitForServer) {}
}
