/*
 * Decides once, when the mixin configuration loads, whether any of its mixins apply: onLoad looks
 * the required mod up in LoadingModList and stores the answer, and shouldApplyMixin returns that
 * one stored flag for every target. Subclasses name the mod and may reject it by its mod info. The
 * other plugin hooks do nothing, and returning null from getMixins adds no mixins beyond those the
 * configuration lists.
 */
package xyz.telleza.contraptionlights.mixin;

import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Applies a configuration's mixins only when the mod they target is installed and acceptable. The
 * gate is read from LoadingModList, so no game class is touched while mixins are being prepared.
 */
public abstract class ModGatedMixinPlugin implements IMixinConfigPlugin {

    /**
     * Written only by onLoad and read for every mixin of the configuration.
     */
    private boolean enabled;

    /**
     * Called twice in each onLoad, so it must give the same id both times.
     */
    protected abstract String requiredModId();

    /**
     * Lets a subclass turn down an installed mod by its info; the default accepts any.
     */
    protected boolean isModAcceptable(IModInfo info) {
        return true;
    }

    @Override
    public void onLoad(String mixinPackage) {
        boolean found = false;
        try {
            LoadingModList list = LoadingModList.get();
            ModFileInfo file = list == null ? null : list.getModFileById(requiredModId());
            if (file != null) {
                // A mod file can hold several mods, so the id is matched against each one and only
                // the first match is judged.
                for (IModInfo info : file.getMods()) {
                    if (requiredModId().equals(info.getModId())) {
                        found = isModAcceptable(info);
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure while reading the list, including a class that cannot be found, leaves
            // the configuration off.
            found = false;
        }
        this.enabled = found;
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        return enabled;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
