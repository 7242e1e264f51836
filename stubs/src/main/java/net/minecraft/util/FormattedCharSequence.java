// Stand-in for Minecraft's FormattedCharSequence: one line of plain text.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    String text();
}
