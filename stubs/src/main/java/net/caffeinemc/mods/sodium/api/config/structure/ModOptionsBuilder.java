// Stand-in for Sodium's per-mod options builder: only the members this project calls.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

public class ModOptionsBuilder {
    private String name;
    private ResourceLocation icon;
    private final List<OptionPageBuilder> pages = new ArrayList<>();

    public ModOptionsBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public ModOptionsBuilder setNonTintedIcon(ResourceLocation icon) {
        this.icon = icon;
        return this;
    }

    public ModOptionsBuilder addPage(OptionPageBuilder page) {
        this.pages.add(page);
        return this;
    }

    public String getName() {
        return this.name;
    }

    public ResourceLocation getIcon() {
        return this.icon;
    }

    public List<OptionPageBuilder> getPages() {
        return this.pages;
    }
}
