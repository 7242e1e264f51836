// Stand-in for Minecraft's SimpleJsonResourceReloadListener: reads every JSON file under a directory and applies them.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimpleJsonResourceReloadListener implements PreparableReloadListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleJsonResourceReloadListener.class);
    private static final String SUFFIX = ".json";

    private final Gson gson;
    private final String directory;

    public SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    protected abstract void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler);

    @Override
    public void reload(ResourceManager manager) {
        Map<ResourceLocation, JsonElement> files = new HashMap<>();
        String prefix = directory + "/";
        for (var entry : manager.listResources(directory, id -> id.getPath().endsWith(SUFFIX)).entrySet()) {
            ResourceLocation file = entry.getKey();
            String path = file.getPath();
            if (!path.startsWith(prefix) || !path.endsWith(SUFFIX)) continue;
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                    file.getNamespace(), path.substring(prefix.length(), path.length() - SUFFIX.length()));
            try (Reader reader = entry.getValue().openAsReader()) {
                // An empty file parses to null and is stored as a null entry here, whereas the
                // game rejects it as empty JSON and logs the error.
                JsonElement json = gson.fromJson(reader, JsonElement.class);
                if (files.putIfAbsent(id, json) != null) throw new IllegalStateException("Duplicate data file ignored with ID " + id);
            } catch (IOException | JsonParseException | IllegalStateException e) {
                LOGGER.error("Couldn't parse data file {} from {}", id, file, e);
            }
        }
        // This passes a profiler that records nothing, where the game hands over its live one.
        apply(files, manager, new ProfilerFiller() {
        });
    }
}
