// Stand-in for FML's launcher (FMLLoader + the game's launch targets): sets up Mixin with a class-file agent, then loads the mods.
package net.neoforged.fml.loading;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.neoforged.api.distmarker.Dist;

public final class Launcher {
    private static Dist dist;

    private Launcher() {
    }

    /** Boots the host for the side, then calls {@code mainClass.run(String[])}; the main class is loaded only after Mixin is ready. */
    public static void launch(Dist side, String mainClass, String[] args) throws Throwable {
        boot(side);
        try {
            Class.forName(mainClass).getMethod("run", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    public static synchronized void boot(Dist side) {
        if (dist != null) {
            if (dist != side) throw new IllegalStateException("Host already booted as " + dist);
            return;
        }
        dist = side;
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(side == Dist.CLIENT ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        ModLoader.mixinConfigs().forEach(Mixins::addConfiguration);
        MixinExtrasBootstrap.init();
        gotoPhase(MixinEnvironment.Phase.INIT);
        gotoPhase(MixinEnvironment.Phase.DEFAULT);
        if (HostMixinService.transformer == null) throw new IllegalStateException("Mixin did not offer a transformer");
        // Classes are transformed here by a JVM agent, not by FML's class loader, so classes
        // already loaded before this line stay untransformed.
        Instrumentation inst = ByteBuddyAgent.install();
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
                if (loader == null || loader == ClassLoader.getPlatformClassLoader() || redefined != null || name == null) return null;
                String dotted = name.replace('/', '.');
                try {
                    byte[] out = HostMixinService.transformer.transformClassBytes(dotted, dotted, bytes);
                    return out == bytes ? null : out;
                } catch (Throwable t) {
                    // The JVM would drop this silently and load the class untransformed.
                    System.err.println("[host] Mixin failed on " + dotted + ": " + t);
                    t.printStackTrace();
                    return null;
                }
            }
        });
        ModLoader.load(side);
    }

    private static void gotoPhase(MixinEnvironment.Phase phase) {
        try {
            Method m = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            m.setAccessible(true);
            m.invoke(null, phase);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
