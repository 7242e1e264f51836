// Stand-in for Minecraft's Component: plain text, only the members this project calls.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static Component literal(String text) {
        return () -> text;
    }

    static Component translatable(String key) {
        return () -> key;
    }
}
