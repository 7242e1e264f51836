/*
 * Checks the status overlay layer, taken from the registered GUI layers, together with its
 * screen-event handlers. Notices raised through StatusNotices are drawn by the layer while in a
 * world. While a screen is open they are drawn through the screen render event instead, and a left
 * click on a notice's close button dismisses it. Before and after each test, the hook resets the
 * screen and level and empties all notices.
 */
package xyz.telleza.contraptionlights.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import xyz.telleza.contraptionlights.StatusNotices;
import xyz.telleza.contraptionlights.TestHost;
import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;

class StatusOverlayTest {

    private static LayeredDraw.Layer layer;

    @BeforeAll
    static void start() {
        TestHost.start();
        // The layer is looked up once by its registered name; if the name is not registered, it
        // stays null and every render fails.
        layer = ModLoader.GUI_LAYERS.getLayers().get(ResourceLocation.fromNamespaceAndPath("contraptionlights", "status_overlay"));
    }

    /** Switching the overlay off and drawing once drops every notice, pending or shown. */
    @BeforeEach
    @AfterEach
    void clear() {
        Minecraft.getInstance().screen = null;
        // With no screen and no level, the clearing draw runs with nothing open.
        Minecraft.getInstance().level = null;
        ContraptionLightsConfigs.client().showStatusOverlay.set(false);
        // This GuiGraphics records the texts drawn on it, on an 854 by 480 canvas. The second
        // argument is passed as null.
        layer.render(new GuiGraphics(854, 480), null);
        ContraptionLightsConfigs.client().showStatusOverlay.set(true);
    }

    private static List<String> drawInWorld() {
        GuiGraphics graphics = new GuiGraphics(854, 480);
        layer.render(graphics, null);
        // Only the strings the layer drew are returned, in the order it drew them.
        return graphics.texts.stream().map(GuiGraphics.Text::text).toList();
    }

    private static GuiGraphics drawOverScreen() {
        GuiGraphics graphics = new GuiGraphics(854, 480);
        // The screen render event is the path that also draws the close buttons.
        NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(graphics));
        return graphics;
    }

    @Test
    void noticesAreDrawnInTheWorldAndOverScreensWhereTheCloseButtonDismissesOne() throws InterruptedException {
        // Setting a level lets the layer draw in the world.
        Minecraft.getInstance().level = new ClientLevel();
        StatusNotices.warn("First notice");
        StatusNotices.error("Second notice");
        // The first frame takes the notices in at no opacity; a moment later they fade in.
        drawInWorld();
        // The wait gives the fade time to lift the notices above zero opacity by the next draw.
        Thread.sleep(30);
        List<String> world = drawInWorld();
        // The mod's name is drawn as a heading together with both notices.
        assertTrue(world.containsAll(List.of("Contraption Lights", "First notice", "Second notice")), world.toString());
        assertFalse(world.contains("x"), "no close button in the world");

        ModContainer mod = ModLoader.MODS.get("contraptionlights");
        Minecraft.getInstance().screen = mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(mod, null);
        // Once the config screen is open, the layer stops drawing and leaves the notices to the
        // screen event.
        assertTrue(drawInWorld().isEmpty(), "the layer stays quiet while a screen draws the notices");
        GuiGraphics screen = drawOverScreen();
        List<GuiGraphics.Text> closes = screen.texts.stream().filter(t -> t.text().equals("x")).toList();
        // Each notice has its own close button, so there are two.
        assertEquals(2, closes.size());

        // The newest notice sits at the bottom; its close button is the first drawn.
        GuiGraphics.Text close = closes.get(0);
        // Button 1 is the right button: the press lands two pixels inside the close button and is
        // still not taken.
        assertFalse(press(close.x() + 2, close.y() + 2, 1), "only a left click closes");
        // Forty pixels to the left of the button, a left click misses it.
        assertFalse(press(close.x() - 40, close.y() + 2, 0), "a click beside the button closes nothing");
        assertTrue(press(close.x() + 2, close.y() + 2, 0));
        List<String> left = drawOverScreen().texts.stream().map(GuiGraphics.Text::text).toList();
        // The older warning stays, and the newer error is gone.
        assertTrue(left.contains("First notice") && !left.contains("Second notice"), left.toString());
    }

    /** Posts a mouse press over the open screen; returns whether the overlay took it. */
    private static boolean press(double x, double y, int button) {
        ScreenEvent.MouseButtonPressed.Pre event = new ScreenEvent.MouseButtonPressed.Pre(x, y, button);
        NeoForge.EVENT_BUS.post(event);
        // A press the overlay takes cancels the event, so the result is read back from the
        // cancellation.
        return event.isCanceled();
    }
}
