/*
 * Stand-in for Forge, the game's mod loader: what a mod declares about itself.
 */
package net.minecraftforge.fml;

public interface IExtensionPoint {
    enum DisplayTest {
        IGNORE_ALL_VERSION
    }
}
