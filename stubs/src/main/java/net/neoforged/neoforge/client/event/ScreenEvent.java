// Stand-in for NeoForge's ScreenEvent: only the screen events this project handles.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ScreenEvent extends Event {
    public abstract static class Render extends ScreenEvent {
        private final GuiGraphics guiGraphics;

        /**
         * Unlike NeoForge's events, these carry no screen, and Render keeps only the graphics,
         * with no mouse position or partial tick.
         */
        protected Render(GuiGraphics guiGraphics) {
            this.guiGraphics = guiGraphics;
        }

        public GuiGraphics getGuiGraphics() {
            return guiGraphics;
        }

        public static class Post extends Render {
            public Post(GuiGraphics guiGraphics) {
                super(guiGraphics);
            }
        }
    }

    public abstract static class MouseButtonPressed extends ScreenEvent {
        private final double mouseX;
        private final double mouseY;
        private final int button;

        protected MouseButtonPressed(double mouseX, double mouseY, int button) {
            this.mouseX = mouseX;
            this.mouseY = mouseY;
            this.button = button;
        }

        public double getMouseX() {
            return mouseX;
        }

        public double getMouseY() {
            return mouseY;
        }

        public int getButton() {
            return button;
        }

        public static class Pre extends MouseButtonPressed implements ICancellableEvent {
            public Pre(double mouseX, double mouseY, int button) {
                super(mouseX, mouseY, button);
            }
        }
    }
}
