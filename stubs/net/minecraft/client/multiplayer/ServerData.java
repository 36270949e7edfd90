/*
 * Stand-in for the game's (Minecraft's) server entry.
 */
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;
    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
    }

    public enum Type {
        OTHER
    }
}
