// Stand-in for FML's mod loading: finds the @Mod class and @EventBusSubscriber classes, builds mod buses, posts the loading events in order.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ModLoader {
    /** Outside mods with stand-ins: mod id, class-path package, root package of its StandInRegistry. */
    private static final String[][] STAND_INS = {
            {"create", "com/simibubi/create", "com.simibubi.create"},
            {"createbigcannons", "rbasamoyai/createbigcannons", "rbasamoyai.createbigcannons"},
            {"create_radar", "com/happysg/radar", "com.happysg.radar"},
            {"sable", "dev/ryanhcode/sable", "dev.ryanhcode.sable"},
            {"cbcaeronauticsmissiles", "com/squishy/cbcaeronauticsmissiles", "com.squishy.cbcaeronauticsmissiles"},
            {"ftbteams", "dev/ftb/mods/ftbteams", "dev.ftb.mods"},
            {"ftbchunks", "dev/ftb/mods/ftbchunks", "dev.ftb.mods"},
            {"computercraft", "dan200/computercraft", "dan200.computercraft"}};
    /** Creative tab contents as built by BuildCreativeModeTabContentsEvent. */
    public static final Map<ResourceKey<CreativeModeTab>, List<ItemStack>> TAB_CONTENTS = new LinkedHashMap<>();
    private static final List<ModContainer> MODS = new ArrayList<>();

    private ModLoader() {
    }

    private static ClassLoader loader() {
        return ModLoader.class.getClassLoader();
    }

    /** The mods.toml files on the class path, parsed. */
    private static List<Config> modsTomls() {
        List<Config> out = new ArrayList<>();
        try {
            for (URL u : java.util.Collections.list(loader().getResources("META-INF/neoforge.mods.toml"))) {
                try (Reader r = new InputStreamReader(u.openStream())) {
                    out.add(new TomlParser().parse(r));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    static List<String> mixinConfigs() {
        List<String> out = new ArrayList<>();
        for (Config c : modsTomls()) {
            List<Config> mixins = c.get("mixins");
            if (mixins != null) mixins.forEach(m -> out.add(m.get("config")));
        }
        return out;
    }

    /** Posts an event on every mod's bus (the client host posts its own client events through this). */
    public static <T extends Event & IModBusEvent> T postModBus(T event) {
        for (ModContainer m : MODS) m.getEventBus().post(event);
        return event;
    }

    static void load(Dist dist) {
        ModList.get().mods().addAll(List.of("minecraft", "neoforge"));
        Set<String> registries = new LinkedHashSet<>();
        for (String[] s : STAND_INS) {
            if (loader().getResource(s[1]) == null) continue;
            ModList.get().mods().add(s[0]);
            registries.add(s[2] + ".StandInRegistry");
        }
        Scan scan = scan();
        ModList.get().mods().addAll(scan.mods.values());
        for (String r : registries) {
            try {
                Class.forName(r, true, loader()).getMethod("init").invoke(null);
            } catch (ClassNotFoundException e) {
                // this outside mod has nothing to register
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("StandInRegistry " + r + " failed", e);
            }
        }
        for (String[] s : STAND_INS) if (ModList.get().isLoaded(s[0])) construct(null, s[0], dist, scan.subscribers);
        for (var mod : scan.mods.entrySet()) construct(mod.getKey(), mod.getValue(), dist, scan.subscribers);
        // Registration: blocks, then items, then the other registries.
        List<Registry<?>> order = new ArrayList<>(List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM));
        for (var f : BuiltInRegistries.class.getFields()) {
            try {
                if (f.get(null) instanceof Registry<?> r && !order.contains(r)) order.add(r);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        for (Registry<?> r : order) postModBus(new RegisterEvent(r.key(), r));
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new HashMap<>();
        postModBus(new EntityAttributeCreationEvent(attributes));
        attributes.forEach(DefaultAttributes::put);
        postModBus(new RegisterCapabilitiesEvent());
        postModBus(new RegisterPayloadHandlersEvent());
        Path configDir = Path.of(System.getProperty("fml.configDir", "serverconfig"));
        for (ModContainer m : MODS) {
            for (ModConfig c : m.getConfigs()) {
                try {
                    c.spec().load(configDir.resolve(c.fileName()));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        for (ResourceKey<CreativeModeTab> tab : CreativeModeTabs.ALL) {
            postModBus(new BuildCreativeModeTabContentsEvent(tab, TAB_CONTENTS.computeIfAbsent(tab, k -> new ArrayList<>())));
        }
    }

    private static void construct(String className, String modId, Dist dist, List<Subscriber> subscribers) {
        IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        ModContainer container = new ModContainer(modId, bus);
        MODS.add(container);
        try {
            Constructor<?> ctor = className == null ? null : Class.forName(className, true, loader()).getDeclaredConstructors()[0];
            Object[] args = new Object[ctor == null ? 0 : ctor.getParameterCount()];
            for (int i = 0; i < args.length; i++) {
                Class<?> p = ctor.getParameterTypes()[i];
                args[i] = p == IEventBus.class ? bus : p == ModContainer.class ? container : null;
                // Only IEventBus and ModContainer parameters are filled in this stub, so a @Mod
                // constructor that asks for a Dist fails here, unlike NeoForge, whose mod
                // container also passes the Dist.
                if (args[i] == null) throw new IllegalStateException("Unsupported @Mod constructor parameter " + p);
            }
            if (ctor != null) {
                ctor.setAccessible(true);
                ctor.newInstance(args);
            }
            for (Subscriber s : subscribers) {
                if (!(s.modId.isEmpty() ? className != null && s.className.startsWith(className.substring(0, className.lastIndexOf('.') + 1)) : s.modId.equals(modId))) continue;
                if (!s.dists.isEmpty() && !s.dists.contains(dist.name())) continue;
                (s.modBus ? bus : NeoForge.EVENT_BUS).register(Class.forName(s.className, true, loader()));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod " + modId, e);
        }
    }

    private record Subscriber(String className, String modId, Set<String> dists, boolean modBus) {
    }

    private record Scan(Map<String, String> mods, List<Subscriber> subscribers, Map<String, String> gameTests) {
    }

    private static Scan scanned;

    /** Classes annotated {@code @GameTestHolder}, with their namespace. */
    public static Map<String, String> gameTestHolders() {
        return scan().gameTests;
    }

    /** Reads the annotations of the classes in class-path directories and mod jars without loading the classes. */
    private static synchronized Scan scan() {
        if (scanned != null) return scanned;
        Scan scan = scanned = new Scan(new LinkedHashMap<>(), new ArrayList<>(), new LinkedHashMap<>());
        try {
            // Class-path directories, and jars that hold a mods.toml.
            for (URL u : java.util.Collections.list(loader().getResources(""))) {
                if (u.getProtocol().equals("file")) scanRoot(Path.of(u.toURI()), scan);
            }
            for (URL u : java.util.Collections.list(loader().getResources("META-INF/neoforge.mods.toml"))) {
                URI uri = u.toURI();
                if (!uri.getScheme().equals("jar")) continue;
                try (FileSystem fs = FileSystems.newFileSystem(uri, Map.of())) {
                    scanRoot(fs.getPath("/"), scan);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Class path scan failed", e);
        }
        return scan;
    }

    private static void scanRoot(Path root, Scan scan) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                try (InputStream in = Files.newInputStream(p)) {
                    new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                        String name;

                        @Override
                        public void visit(int v, int a, String name, String sig, String sup, String[] itf) {
                            this.name = name.replace('/', '.');
                        }

                        @Override
                        public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                            boolean mod = desc.equals("Lnet/neoforged/fml/common/Mod;");
                            boolean tests = desc.equals("Lnet/neoforged/neoforge/gametest/GameTestHolder;");
                            if (!mod && !tests && !desc.equals("Lnet/neoforged/fml/common/EventBusSubscriber;")) return null;
                            Map<String, Object> values = new HashMap<>();
                            Set<String> dists = new LinkedHashSet<>();
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String key, Object value) {
                                    values.put(key, value);
                                }

                                @Override
                                public void visitEnum(String key, String d, String value) {
                                    values.put(key, value);
                                }

                                @Override
                                public AnnotationVisitor visitArray(String key) {
                                    return new AnnotationVisitor(Opcodes.ASM9) {
                                        @Override
                                        public void visitEnum(String k, String d, String value) {
                                            dists.add(value);
                                        }
                                    };
                                }

                                @Override
                                public void visitEnd() {
                                    if (mod) scan.mods.put(name, (String) values.get("value"));
                                    else if (tests) scan.gameTests.put(name, (String) values.getOrDefault("value", "minecraft"));
                                    else scan.subscribers.add(new Subscriber(name, (String) values.getOrDefault("modid", ""),
                                            dists, "MOD".equals(values.get("bus"))));
                                }
                            };
                        }
                    }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                }
            }
        }
    }
}
