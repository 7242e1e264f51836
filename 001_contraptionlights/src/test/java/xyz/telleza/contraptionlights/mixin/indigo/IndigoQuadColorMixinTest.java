/*
 * Checks that the hook injected at the tail of Indigo's shadeQuad gives an ambient-occlusion quad
 * the hue of a configured emitter next to the lit cell. A ColorTestWorld level is loaded with a
 * colour table, blocks and a fixed block light are set, and a render context built from the
 * mixin-applied class is pointed at that level through its private blockInfo field. The shade
 * helper runs the real shadeQuad and then the injected handler on the same quad, so each assertion
 * reads the lightmap after both steps. The last part uses IndigoAoLightMixin's helper to show why
 * the quad check can only see plain light.
 */
package xyz.telleza.contraptionlights.mixin.indigo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.fabricmc.fabric.impl.client.indigo.renderer.mesh.MutableQuadViewImpl;
import net.fabricmc.fabric.impl.client.indigo.renderer.render.AbstractBlockRenderContext;
import net.fabricmc.fabric.impl.client.indigo.renderer.render.BlockRenderInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xyz.telleza.contraptionlights.light.color.ColorLightFeature;
import xyz.telleza.contraptionlights.light.color.ColorLightPayload;
import xyz.telleza.contraptionlights.light.color.ColorTestWorld;
import xyz.telleza.contraptionlights.mixin.AppliedMixin;

class IndigoQuadColorMixinTest {

    /**
     * Runs once for the class, before any test, so the shared colour world exists when the tests
     * start.
     */
    @BeforeAll
    static void start() {
        ColorTestWorld.start();
    }

    /**
     * Undoes what a test enabled or loaded, so a colour table from one test cannot leak into the
     * next.
     */
    @AfterEach
    void restore() {
        ColorTestWorld.restore();
    }

    @Test
    void aoQuadBesideARedEmitterTakesItsHue() throws Exception {
        ColorTestWorld.enable();
        // The table gives glowstone the hue #FF0000, so the glowstone placed below is the only
        // coloured emitter.
        ColorTestWorld.load("""
                {"values": [{"block": "minecraft:glowstone", "color": "#FF0000"}]}""");
        ClientLevel level = ColorTestWorld.enter();
        ColorTestWorld.place(level, 0, 64, 0, Blocks.GLOWSTONE);
        // The redstone block is the block being shaded; its top face looks into the lit cell at
        // (1, 64, 0), which sits beside the glowstone at (0, 64, 0).
        ColorTestWorld.place(level, 1, 63, 0, Blocks.REDSTONE_BLOCK);
        BlockPos above = new BlockPos(1, 64, 0);
        // Block light 14 in the cell above is the AO light; LightTexture.pack(14, 0) is 14 << 4 =
        // 224, the plain value the vertices should carry.
        level.getLightEngine().setLightValue(LightLayer.BLOCK, above, 14);

        // AppliedMixin.of yields the target class with the mixin merged in, so the injected
        // handler exists as a method on this instance.
        AbstractBlockRenderContext context = AppliedMixin.of(IndigoQuadColorMixin.class, AbstractBlockRenderContext.class)
                .getDeclaredConstructor().newInstance();
        Field field = AbstractBlockRenderContext.class.getDeclaredField("blockInfo");
        field.setAccessible(true);
        BlockRenderInfo info = (BlockRenderInfo) field.get(context);
        // shadeQuad reads the world and position from blockInfo, so both must be set before the
        // first shade call.
        info.blockView = level;
        info.blockPos = new BlockPos(1, 63, 0);

        // The top face of the block below the lit cell takes red on every vertex over its plain light.
        MutableQuadViewImpl quad = shade(context, 0);
        for (int i = 0; i < 4; i++) {
            // BASE_MASK keeps only the plain lightmap bits, so the colour payload packed beside
            // them does not disturb this comparison.
            assertEquals(LightTexture.pack(14, 0), quad.lightmap(i) & ColorLightPayload.BASE_MASK);
            assertEquals(0xF00, ColorLightPayload.levelsOf(quad.lightmap(i)));
        }
        // A vertex brighter of its own than the AO light stays plain, and so does a face with no hue.
        quad = shade(context, LightTexture.pack(15, 0));
        // Vertex 0's own light pack(15, 0) = 240 is above the AO value 224, so it keeps exactly
        // its own value with no payload bits.
        assertEquals(LightTexture.pack(15, 0), quad.lightmap(0));
        // Vertex 1 had no light of its own, so it still picks up the red levels even when vertex 0
        // does not.
        assertEquals(0xF00, ColorLightPayload.levelsOf(quad.lightmap(1)));
        // Position (40, 63, 0) is far from the glowstone, so the face there has no hue and every
        // payload bit stays zero.
        info.blockPos = new BlockPos(40, 63, 0);
        assertEquals(0, shade(context, 0).lightmap(0) & ColorLightPayload.MASK);

        // Indigo's AO samples lose the payload, so the quad check above sees a plain light.
        int tagged = ColorLightFeature.tag(LightTexture.pack(14, 0), level, above);
        assertNotEquals(0, tagged & ColorLightPayload.MASK);
        // The helper is private and static, so it is made accessible and invoked with a null
        // receiver.
        Method plain = IndigoAoLightMixin.class.getDeclaredMethod("contraptionlights$plainLight", int.class);
        plain.setAccessible(true);
        // Stripping the payload from the tagged value leaves exactly the plain 224, which is the
        // light the quad check above starts from.
        assertEquals(LightTexture.pack(14, 0), plain.invoke(null, tagged));
    }

    /** Runs shadeQuad on an AO top face, vertex 0 with its own light, then the handler injected at its tail. */
    private static MutableQuadViewImpl shade(AbstractBlockRenderContext context, int ownLight) throws Exception {
        // Only vertex 0 gets ownLight; the other three keep the default of zero.
        MutableQuadViewImpl quad = new MutableQuadViewImpl().lightFace(Direction.UP).lightmap(0, ownLight);
        Method shadeQuad = AbstractBlockRenderContext.class.getDeclaredMethod("shadeQuad", MutableQuadViewImpl.class,
                boolean.class, boolean.class, boolean.class);
        shadeQuad.setAccessible(true);
        // shadeQuad runs first with the same arguments the handler then receives, as an injection
        // at its tail would see them.
        shadeQuad.invoke(context, quad, true, false, true);
        Method handler = context.getClass().getDeclaredMethod("contraptionlights$colorAoQuad", MutableQuadViewImpl.class,
                boolean.class, boolean.class, boolean.class, CallbackInfo.class);
        handler.setAccessible(true);
        // The CallbackInfo is named after the target method and is not cancellable, matching a
        // tail injection.
        handler.invoke(context, quad, true, false, true, new CallbackInfo("shadeQuad", false));
        return quad;
    }
}
