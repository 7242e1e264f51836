/*
 * Exercises the mod-gated mixin plugins against the test mod list: each plugin is loaded with the
 * mixin package and then asked whether a mixin applies to a dummy target. TestHost.start runs once
 * before any test. The flywheel and asyncparticles tests change the shared LoadingModList and
 * restore it in finally blocks, since the other tests read the same list.
 */
package xyz.telleza.contraptionlights.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.LoadingModList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.telleza.contraptionlights.TestHost;
import xyz.telleza.contraptionlights.mixin.asyncparticles.AsyncParticlesMixinPlugin;
import xyz.telleza.contraptionlights.mixin.create.CreateMixinPlugin;
import xyz.telleza.contraptionlights.mixin.flywheel.FlywheelMixinPlugin;
import xyz.telleza.contraptionlights.mixin.indigo.IndigoMixinPlugin;
import xyz.telleza.contraptionlights.mixin.offgrid.OffgridMixinPlugin;

class ModGatedMixinPluginTest {

    private static final String PACKAGE = "xyz.telleza.contraptionlights.mixin.";

    @BeforeAll
    static void start() {
        TestHost.start();
    }

    /**
     * A fresh plugin per call, with onLoad before shouldApplyMixin, so each answer reflects the
     * mod list as it is at that moment.
     */
    private static boolean applies(ModGatedMixinPlugin plugin, String mixin) {
        plugin.onLoad(PACKAGE);
        return plugin.shouldApplyMixin("target.Target", PACKAGE + mixin);
    }

    @Test
    void mixinsApplyOnlyWhenTheirModIsInstalled() {
        // Passes only while the test host lists Create but neither Offgrid nor Indigo.
        assertTrue(applies(new CreateMixinPlugin(), "create.PlacardBlockEntityLightMixin"));
        assertFalse(applies(new OffgridMixinPlugin(), "offgrid.OffgridClientCellsMixin"));
        assertFalse(applies(new IndigoMixinPlugin(), "indigo.IndigoAoLightMixin"));
    }

    @Test
    void flywheelMixinsNeedFlywheel106OrNewer() {
        try {
            // Maven ordering: 1.0.10 is newer than 1.0.6, a 1.0.6 pre-release is older.
            String[] versions = {"0.6.11", "1.0.5", "1.0.6-beta", "1.0.6", "1.0.10", "2.0"};
            // Paired by index with versions: only 1.0.6 and the later releases are accepted.
            boolean[] accepted = {false, false, false, true, true, true};
            for (int i = 0; i < versions.length; i++) {
                // Each pass registers flywheel at the next version before asking a new plugin.
                LoadingModList.add("flywheel", versions[i]);
                assertEquals(accepted[i], applies(new FlywheelMixinPlugin(), "flywheel.FlywheelVisualLightMixin"), versions[i]);
            }
        } finally {
            // Leaves flywheel at 1.0.10, a version the table accepts, for the tests that follow.
            LoadingModList.add("flywheel", "1.0.10");
        }
    }

    @Test
    void asyncParticlesPluginPicksTheMixinByThePipelineResource(@TempDir Path jar) throws Exception {
        String plain = "asyncparticles.GpuParticleLightMixin";
        String pipeline = "asyncparticles.GpuParticlePipelineLightMixin";
        try {
            // Before the mod is added neither variant applies.
            assertFalse(applies(new AsyncParticlesMixinPlugin(), plain));
            assertFalse(applies(new AsyncParticlesMixinPlugin(), pipeline));

            // With the mod present but its jar, the temporary folder, lacking the pipeline class,
            // only the plain mixin applies.
            LoadingModList.add("asyncparticles", "1.0.0", jar);
            assertTrue(applies(new AsyncParticlesMixinPlugin(), plain));
            assertFalse(applies(new AsyncParticlesMixinPlugin(), pipeline));

            Path type = jar.resolve("neoforge/fun/qu_an/minecraft/asyncparticles/client/core/particle/gpu_acceleration/IParticlePipeline.class");
            Files.createDirectories(type.getParent());
            // The class file is empty, so the switch to the pipeline mixin rests on the resource
            // existing at that path.
            Files.write(type, new byte[0]);
            assertFalse(applies(new AsyncParticlesMixinPlugin(), plain));
            assertTrue(applies(new AsyncParticlesMixinPlugin(), pipeline));
        } finally {
            // Removing the mod keeps later tests from seeing it.
            LoadingModList.remove("asyncparticles");
        }
    }
}
