/*
 * Stand-in for the game's (Minecraft's) game modes.
 */
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL
}
