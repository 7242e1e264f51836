// Stand-in for Minecraft's Font: fixed-advance glyphs (6 pixels, 9 per line) and greedy word wrapping.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int ADVANCE = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        // Every code point counts as 6 pixels here, whereas Minecraft's Font adds up the width of
        // each glyph.
        return text.codePointCount(0, text.length()) * ADVANCE;
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (width(candidate) <= maxWidth) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (line.length() > 0) {
                    addLine(lines, line.toString());
                    line.setLength(0);
                }
                while (width(word) > maxWidth && word.length() > 1) {
                    int fit = Math.max(1, maxWidth / ADVANCE);
                    addLine(lines, word.substring(0, fit));
                    word = word.substring(fit);
                }
                line.append(word);
            }
            addLine(lines, line.toString());
        }
        return lines;
    }

    private static void addLine(List<FormattedCharSequence> lines, String line) {
        lines.add(() -> line);
    }
}
