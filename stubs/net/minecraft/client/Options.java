// Stand-in for Minecraft 1.21.1's net.minecraft.client.Options: the language and the registered key mappings.
package net.minecraft.client;

public class Options {
    public String languageCode = "en_us";
    public KeyMapping[] keyMappings = new KeyMapping[0];
}
