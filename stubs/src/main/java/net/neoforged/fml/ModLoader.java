// Stand-in for FML's mod loading: the host's part that finds, constructs and starts the mods on the class path.
package net.neoforged.fml;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import dev.lambdaurora.lambdynlights.LambDynLights;
import dev.lambdaurora.lambdynlights.api.DynamicLightsInitializer;
import net.caffeinemc.mods.sodium.api.config.ConfigEntryPoint;
import net.caffeinemc.mods.sodium.api.config.structure.ConfigBuilder;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ModLoader {
    private static final String METADATA = "META-INF/neoforge.mods.toml";

    /** The own mods found on the class path, by id, each with its container, in load order. */
    public static final Map<String, ModContainer> MODS = new LinkedHashMap<>();
    /** Mod properties from the metadata: mod id to key to value. */
    public static final Map<String, Map<String, String>> PROPERTIES = new LinkedHashMap<>();
    public static final RegisterGuiLayersEvent GUI_LAYERS = new RegisterGuiLayersEvent();
    public static final RegisterClientReloadListenersEvent RELOAD_LISTENERS = new RegisterClientReloadListenersEvent();
    /** What Sodium's config entry points built, or null without Sodium. */
    public static ConfigBuilder sodiumConfig;

    private ModLoader() {
    }

    /**
     * Starts every mod whose metadata is on the class path, on the given side, beside the other installed mods
     * named as "id" or "id@version".
     */
    public static void start(Dist dist, String... installed) {
        FMLEnvironment.dist = dist;
        for (String mod : installed) {
            int at = mod.indexOf('@');
            // A name without "@" gets the fixed version 1.0.0. Such mods are only listed, and none
            // of their classes is loaded.
            LoadingModList.add(at < 0 ? mod : mod.substring(0, at), at < 0 ? "1.0.0" : mod.substring(at + 1));
        }
        Map<String, List<String>> classesByMod = new LinkedHashMap<>();
        try {
            Enumeration<URL> found = ModLoader.class.getClassLoader().getResources(METADATA);
            while (found.hasMoreElements()) {
                URL url = found.nextElement();
                String modId = readMetadata(url);
                classesByMod.put(modId, classNames(url));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read the mods' metadata", e);
        }
        for (String modId : classesByMod.keySet()) {
            MODS.put(modId, ModList.get().getModContainerById(modId).orElseThrow());
        }
        for (Map.Entry<String, List<String>> mod : classesByMod.entrySet()) {
            ModContainer container = MODS.get(mod.getKey());
            for (String name : mod.getValue()) {
                load(name, container, dist);
            }
        }
        // Each mod gets its whole event sequence before the next mod gets any, whereas FML sends
        // each lifecycle event to all mods before the next one.
        for (ModContainer container : MODS.values()) {
            IEventBus bus = container.getEventBus();
            bus.post(new RegisterEvent());
            for (ModConfig config : container.getConfigs()) {
                bus.post(new ModConfigEvent.Loading(config));
            }
            bus.post(new FMLCommonSetupEvent());
            if (dist.isClient()) {
                bus.post(new FMLClientSetupEvent());
            }
            bus.post(new RegisterPayloadHandlersEvent());
            if (dist.isClient()) {
                bus.post(GUI_LAYERS);
                bus.post(RELOAD_LISTENERS);
            }
        }
        callEntryPoints(dist);
    }

    private static void callEntryPoints(Dist dist) {
        for (Map<String, String> properties : PROPERTIES.values()) {
            String lamb = properties.get("lambdynlights:initializer");
            if (lamb != null && dist.isClient() && ModList.get().isLoaded("lambdynlights")) {
                ((DynamicLightsInitializer) instantiate(lamb)).onInitializeDynamicLights(LambDynLights.get());
            }
            String sodium = properties.get("sodium:config_api_user");
            if (sodium != null && dist.isClient() && ModList.get().isLoaded("sodium")) {
                sodiumConfig = new ConfigBuilder();
                ((ConfigEntryPoint) instantiate(sodium)).registerConfigLate(sodiumConfig);
            }
        }
    }

    private static Object instantiate(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create " + className, e);
        }
    }

    /** Registers the mod in the mod list and keeps its properties; returns its id. */
    private static String readMetadata(URL url) throws IOException {
        String modId = null;
        String table = "";
        boolean inText = false;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
            String version = "1.0.0";
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.contains("'''")) {
                    // Any line holding a ''' marker is skipped whole, so a key opening a
                    // multi-line string is dropped. FML reads the file with a full TOML parser.
                    inText = line.indexOf("'''") == line.lastIndexOf("'''") != inText;
                    continue;
                }
                if (inText || line.isEmpty() || line.startsWith("#")) continue;
                if (line.startsWith("[")) {
                    table = line.replaceAll("[\\[\\]]", "");
                    continue;
                }
                int eq = line.indexOf('=');
                if (eq < 0) continue;
                String key = line.substring(0, eq).trim().replace("\"", "");
                String value = line.substring(eq + 1).trim().replace("\"", "");
                // Only the first modId is kept, whereas FML registers every [[mods]] entry of a
                // file.
                if (table.equals("mods") && key.equals("modId") && modId == null) modId = value;
                if (table.equals("mods") && key.equals("version")) version = value;
                if (table.startsWith("modproperties.")) {
                    PROPERTIES.computeIfAbsent(table.substring("modproperties.".length()), k -> new LinkedHashMap<>()).put(key, value);
                }
            }
            LoadingModList.add(modId, version);
        }
        return modId;
    }

    /** The classes beside the metadata, in the same directory tree or jar. */
    private static List<String> classNames(URL metadata) throws IOException {
        List<String> names = new ArrayList<>();
        if (metadata.getProtocol().equals("jar")) {
            try (JarFile jar = ((JarURLConnection) metadata.openConnection()).getJarFile()) {
                jar.stream().map(e -> e.getName()).filter(n -> n.endsWith(".class")).forEach(n -> names.add(toClassName(n)));
            }
        } else {
            Path root;
            try {
                root = Paths.get(metadata.toURI()).getParent().getParent();
            } catch (java.net.URISyntaxException e) {
                throw new IOException(e);
            }
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(p -> p.toString().endsWith(".class"))
                        .forEach(p -> names.add(toClassName(root.relativize(p).toString().replace(File.separatorChar, '/'))));
            }
        }
        return names;
    }

    private static String toClassName(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }

    private static void load(String name, ModContainer container, Dist dist) {
        Class<?> type;
        try {
            // Classes are loaded, uninitialised, to read their annotations, and failures are
            // skipped. FML finds annotated classes by scanning bytecode.
            type = Class.forName(name, false, ModLoader.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return;
        }
        Mod mod = type.getAnnotation(Mod.class);
        if (mod != null && Arrays.asList(mod.dist()).contains(dist)) {
            construct(type, container, dist);
        }
        EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
        if (subscriber != null && Arrays.asList(subscriber.value()).contains(dist)) {
            for (Method method : type.getDeclaredMethods()) {
                SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
                if (subscribe != null && Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 1) {
                    subscribe(method, subscribe, container);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Event> void subscribe(Method method, SubscribeEvent subscribe, ModContainer container) {
        Class<T> event = (Class<T>) method.getParameterTypes()[0];
        IEventBus bus = IModBusEvent.class.isAssignableFrom(event) ? container.getEventBus() : NeoForge.EVENT_BUS;
        method.setAccessible(true);
        Consumer<T> listener = e -> {
            try {
                method.invoke(null, e);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(method + " failed", ex.getCause() != null ? ex.getCause() : ex);
            }
        };
        bus.addListener(subscribe.priority(), subscribe.receiveCanceled(), event, listener);
    }

    private static void construct(Class<?> type, ModContainer container, Dist dist) {
        try {
            // Takes the first declared constructor and passes null for parameter types other than
            // these three. FML rejects unsupported constructor parameters.
            Constructor<?> constructor = type.getDeclaredConstructors()[0];
            Object[] args = Arrays.stream(constructor.getParameterTypes()).map(p -> p == IEventBus.class ? container.getEventBus()
                    : p == ModContainer.class ? container : p == Dist.class ? dist : null).toArray();
            constructor.setAccessible(true);
            constructor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not construct " + type.getName(), e.getCause() != null ? e.getCause() : e);
        }
    }
}
