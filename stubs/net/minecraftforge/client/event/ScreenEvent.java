/*
 * Stand-in for Forge's screen events: after a screen is initialized, listeners may add widgets.
 */
package net.minecraftforge.client.event;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.bus.EventBus;

public abstract class ScreenEvent {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return this.screen;
    }

    public abstract static class Init extends ScreenEvent {
        protected Init(Screen screen) {
            super(screen);
        }

        public static class Post extends Init {
            public static final EventBus<Post> BUS = new EventBus<>();

            public Post(Screen screen) {
                super(screen);
            }

            /**
             * Only an AbstractWidget is taken, and it goes only into children(), where Forge takes
             * any GuiEventListener.
             */
            public void addListener(AbstractWidget listener) {
                getScreen().children().add(listener);
            }
        }
    }
}
