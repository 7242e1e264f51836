/*
 * Draws queued status notices as toasts stacked upward from the bottom-right corner. On each draw,
 * new notices are taken from StatusNotices, wrapped to a fixed width and kept with their start
 * time. Each toast fades in, holds, fades out and is dropped after its lifetime, and a repeat of a
 * shown notice restarts its timer. In game it draws as a GUI layer; while a screen is open the
 * screen render hook draws instead and adds a close button. That button's hit box is recorded
 * during drawing and checked on left click.
 */
package xyz.telleza.contraptionlights.client;

import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

import xyz.telleza.contraptionlights.ContraptionLights;
import xyz.telleza.contraptionlights.StatusNotices;
import xyz.telleza.contraptionlights.config.ContraptionLightsClientConfig;
import xyz.telleza.contraptionlights.config.ContraptionLightsConfigs;

/**
 * Sits on the mod bus for layer registration and client setup; the nested Screens class listens on
 * the game bus.
 */
@EventBusSubscriber(modid = ContraptionLights.MODID, value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class StatusOverlay implements LayeredDraw.Layer {

    private static final StatusOverlay INSTANCE = new StatusOverlay();

    private static final int MARGIN = 6;

    private static final int GAP = 3;

    private static final int PAD = 5;

    private static final int ACCENT_WIDTH = 2;

    private static final int MAX_TEXT_WIDTH = 190;

    private static final int CLOSE_SIZE = 9;

    private static final int CLOSE_GAP = 4;

    private static final String CLOSE_GLYPH = "x";

    private static final int CLOSE_IDLE = 0x9B9B9B;

    private static final int CLOSE_HOVER = 0xFFFFFF;

    private static final long FADE_IN_MS = 250L;

    private static final long HOLD_MS = 14_000L;
    private static final long FADE_OUT_MS = 700L;
    /**
     * 250 + 14000 + 700 = 14950 ms from start until an entry is removed.
     */
    private static final long LIFETIME_MS = FADE_IN_MS + HOLD_MS + FADE_OUT_MS;

    private static final int BACKGROUND = 0x000000;

    private static final int TITLE = 0xFFFFFF;

    private static final int BODY = 0xC8C8C8;

    /**
     * Font draws text whose alpha is below 4 as fully opaque, so nearly invisible entries are
     * skipped instead of flashing solid.
     */
    private static final int MIN_TEXT_ALPHA = 4;

    /**
     * Used only while a level is loaded; menus without a level get a fully opaque background.
     */
    private static final float BACKGROUND_ALPHA_IN_WORLD = 0.72F;

    /**
     * Pushes the overlay above screen content drawn at lower depth.
     */
    private static final float OVERLAY_Z = 200F;

    /**
     * A displayed notice: wrapped lines, and a width equal to the widest line or the title,
     * whichever is larger. start is reset when the same notice is raised again. The close box, in
     * GUI-scaled coordinates, is valid only when closeVisible was set by the last draw.
     */
    private static final class Shown {
        final StatusNotices.Level level;
        final String text;
        final List<FormattedCharSequence> lines;
        final int width;
        long start;

        boolean closeVisible;
        int closeX0, closeY0, closeX1, closeY1;

        Shown(StatusNotices.Level level, String text, List<FormattedCharSequence> lines, int width, long start) {
            this.level = level;
            this.text = text;
            this.lines = lines;
            this.width = width;
            this.start = start;
        }

        /**
         * Half-open box: the right and bottom edges do not count as hits.
         */
        boolean closeHit(double mouseX, double mouseY) {
            return closeVisible && mouseX >= closeX0 && mouseX < closeX1 && mouseY >= closeY0 && mouseY < closeY1;
        }
    }

    private final List<Shown> shown = new ArrayList<>();

    private StatusOverlay() {
    }

    @SubscribeEvent
    public static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath(ContraptionLights.MODID, "status_overlay"), INSTANCE);
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        ContraptionLightsClientConfig config = ContraptionLightsConfigs.client();
        
        if (config != null)
            config.reportSetupState();
    }

    private static int accent(StatusNotices.Level level) {
        return switch (level) {
            case ERROR -> 0xFF5555;
            case WARN -> 0xFFAA00;
            case INFO -> 0x55AAFF;
        };
    }

    /**
     * Linear ramps, for example age 125 gives 0.5. The fade-out starts at 14250, so age 14600
     * gives 1 - 350/700 = 0.5.
     */
    private static float opacity(long age) {
        if (age < FADE_IN_MS) return age / (float) FADE_IN_MS;

        long fadeOutStart = FADE_IN_MS + HOLD_MS;

        if (age > fadeOutStart) return 1F - (age - fadeOutStart) / (float) FADE_OUT_MS;

        return 1F;
    }

    private static int withAlpha(int rgb, float opacity, float baseAlpha) {
        // Clamping keeps alpha in 0..255 whatever opacity is passed, for example a 0.72 base at
        // full opacity gives (int) 183.6 = 183.
        int alpha = Mth.clamp((int) (255 * baseAlpha * opacity), 0, 255);

        return (alpha << 24) | (rgb & 0xFFFFFF);
    }

    @Override
    public void render(GuiGraphics graphics, DeltaTracker delta) {
        // With a screen open, Screens draws the overlay after the screen instead, so skipping here
        // avoids drawing it twice.
        if (Minecraft.getInstance().screen != null) return;

        draw(graphics);
    }

    @EventBusSubscriber(modid = ContraptionLights.MODID, value = Dist.CLIENT)
    public static final class Screens {

        private Screens() {
        }

        @SubscribeEvent
        public static void onScreenRender(ScreenEvent.Render.Post event) {
            INSTANCE.draw(event.getGuiGraphics());
        }

        @SubscribeEvent
        public static void onMousePressed(ScreenEvent.MouseButtonPressed.Pre event) {
            // Only the left button dismisses.
            if (event.getButton() != 0) return;
            // Cancelling stops a click on the close box from also reaching the screen's widgets.
            if (INSTANCE.dismissAt(event.getMouseX(), event.getMouseY())) event.setCanceled(true);
        }
    }

    /**
     * Walks from the newest entry and removes only the first whose close box contains the point.
     */
    private boolean dismissAt(double mouseX, double mouseY) {
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).closeHit(mouseX, mouseY)) {
                shown.remove(i);

                return true;
            }
        }

        return false;
    }

    /**
     * Shows the overlay when the config is absent or its value cannot be read, so notices are not
     * lost to a config problem.
     */
    private static boolean enabled() {
        ContraptionLightsClientConfig config = ContraptionLightsConfigs.client();
        
        if (config == null) return true;

        try {
            return config.showStatusOverlay.get();
        } catch (Throwable t) {
            return true;
        }
    }

    private void draw(GuiGraphics graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.font == null) return;

        // While disabled, pending notices are drained and thrown away, so they do not pile up and
        // appear later.
        if (!enabled()) {
            StatusNotices.drain();
            shown.clear();

            return;
        }

        // Cheap exit on the common frame with nothing shown or queued.
        if (shown.isEmpty() && !StatusNotices.hasPending()) return;

        long now = Util.getMillis();
        accept(minecraft.font, now);

        // Expiry runs after accept, so an entry whose timer was just restarted by a repeat
        // survives.
        shown.removeIf(entry -> now - entry.start >= LIFETIME_MS);
        if (shown.isEmpty()) return;

        Font font = minecraft.font;
        int lineHeight = font.lineHeight;

        float backgroundAlpha = minecraft.level == null ? 1F : BACKGROUND_ALPHA_IN_WORLD;

        boolean interactive = minecraft.screen != null;
        double mouseX = -1D;
        double mouseY = -1D;

        if (interactive) {
            Window window = minecraft.getWindow();
            // Converts raw window pixels to GUI-scaled coordinates, for example xpos 960 on a
            // 1920-wide window scaled to 480 gives 240.
            mouseX = minecraft.mouseHandler.xpos() * window.getGuiScaledWidth() / window.getScreenWidth();
            mouseY = minecraft.mouseHandler.ypos() * window.getGuiScaledHeight() / window.getScreenHeight();
        }

        graphics.pose().pushPose();
        graphics.pose().translate(0F, 0F, OVERLAY_Z);

        int bottom = graphics.guiHeight() - MARGIN;
        // Newest entries are drawn lowest; each drawn box moves bottom up by its height plus GAP,
        // so older ones stack above.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Shown entry = shown.get(i);
            // Cleared first, so an entry skipped below keeps no stale hit box from an earlier
            // frame.
            entry.closeVisible = false;

            float opacity = opacity(now - entry.start);
            if (255 * opacity < MIN_TEXT_ALPHA) continue;

            // The close button's 13 px slot is reserved only when a screen is open and clicks can
            // reach it.
            int closeSlot = interactive ? CLOSE_SIZE + CLOSE_GAP : 0;
            // For example, width 190 with a screen open gives 2 + 5 + 190 + 13 + 5 = 215. Two
            // lines at lineHeight 9 give a height of 5 + 27 + 5 = 37, since the title takes one
            // extra line.
            int boxWidth = ACCENT_WIDTH + PAD + entry.width + closeSlot + PAD;
            int boxHeight = PAD + (1 + entry.lines.size()) * lineHeight + PAD;

            int x = graphics.guiWidth() - MARGIN - boxWidth;
            int y = bottom - boxHeight;

            graphics.fill(x, y, x + boxWidth, y + boxHeight, withAlpha(BACKGROUND, opacity, backgroundAlpha));

            // The accent bar ignores the in-world background alpha and fades only with opacity.
            graphics.fill(x, y, x + ACCENT_WIDTH, y + boxHeight, withAlpha(accent(entry.level), opacity, 1F));

            int textX = x + ACCENT_WIDTH + PAD;
            int textY = y + PAD;

            // INFO titles are white; WARN and ERROR titles take their accent colour.
            graphics.drawString(font, "Contraption Lights", textX, textY, withAlpha(entry.level == StatusNotices.Level.INFO ? TITLE : accent(entry.level), opacity, 1F), false);

            textY += lineHeight;
            for (FormattedCharSequence line : entry.lines) {
                graphics.drawString(font, line, textX, textY, withAlpha(BODY, opacity, 1F), false);
                textY += lineHeight;
            }

            if (interactive) {
                int closeLeft = x + boxWidth - PAD - CLOSE_SIZE;
                int closeTop = y + PAD;

                // The hit box extends 1 px past the 9 px glyph area on each side, making it 11 x
                // 11.
                entry.closeX0 = closeLeft - 1;
                entry.closeY0 = closeTop - 1;
                entry.closeX1 = closeLeft + CLOSE_SIZE + 1;
                entry.closeY1 = closeTop + CLOSE_SIZE + 1;
                entry.closeVisible = true;
                
                boolean hover = entry.closeHit(mouseX, mouseY);

                // Centres the glyph horizontally within the close area.
                int glyphX = closeLeft + (CLOSE_SIZE - font.width(CLOSE_GLYPH)) / 2;
                graphics.drawString(font, CLOSE_GLYPH, glyphX, closeTop, withAlpha(hover ? CLOSE_HOVER : CLOSE_IDLE, opacity, 1F), false);
            }

            bottom = y - GAP;
        }

        graphics.pose().popPose();
    }

    /**
     * A notice already shown restarts its timer instead of adding a second box.
     */
    private void accept(Font font, long now) {
        if (!StatusNotices.hasPending()) return;

        for (StatusNotices.Notice notice : StatusNotices.drain()) {
            Shown existing = find(notice);
            if (existing != null) {
                existing.start = now;
                continue;
            }

            List<FormattedCharSequence> lines = font.split(Component.literal(notice.text()), MAX_TEXT_WIDTH);

            int width = 0;
            for (FormattedCharSequence line : lines) width = Math.max(width, font.width(line));
            // The box is at least as wide as the title, so a short message does not clip it.
            width = Math.max(width, font.width("Contraption Lights"));

            shown.add(new Shown(notice.level(), notice.text(), lines, width, now));
        }
    }

    private Shown find(StatusNotices.Notice notice) {
        for (Shown entry : shown)
            if (entry.level == notice.level() && entry.text.equals(notice.text())) return entry;

        return null;
    }
}
