/*
 * Stand-in for Forge, the game's mod loader: the context of the mod being loaded. The stand-in
 * has no server list to show the display test in.
 */
package net.minecraftforge.fml;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public void registerDisplayTest(IExtensionPoint.DisplayTest displayTest) {
    }
}
