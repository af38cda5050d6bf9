// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.GuiGraphics: paints one frame into an image with Java2D and keeps what it wrote.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    /** Something written in the frame: a string, or an item as "[item id]", at GUI coordinates. */
    public record Drawn(int x, int y, String text) {
    }

    private final BufferedImage image;
    private final Graphics2D g2;
    private final double guiScale;
    private final PoseStack pose = new PoseStack();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private final List<Drawn> drawn = new ArrayList<>();
    private static final Map<Integer, java.awt.Font> fonts = new HashMap<>();

    /** A frame of width × height window pixels; GUI coordinates are pixels / guiScale. */
    public GuiGraphics(int width, int height, double guiScale) {
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        this.g2 = image.createGraphics();
        this.guiScale = guiScale;
    }

    public BufferedImage image() {
        return image;
    }

    public List<Drawn> drawn() {
        return drawn;
    }

    public int guiWidth() {
        return (int) Math.ceil(image.getWidth() / guiScale);
    }

    public int guiHeight() {
        return (int) Math.ceil(image.getHeight() / guiScale);
    }

    public PoseStack pose() {
        return pose;
    }

    private int px(float x) {
        return Math.round((float) (pose.x(x) * guiScale));
    }

    private int py(float y) {
        return Math.round((float) (pose.y(y) * guiScale));
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        int left = px(Math.min(x1, x2)), top = py(Math.min(y1, y2));
        g2.setColor(new Color(color, true));
        g2.fillRect(left, top, px(Math.max(x1, x2)) - left, py(Math.max(y1, y2)) - top);
    }

    /** Clips to the rectangle (GUI coordinates, not posed) within the current clip until disableScissor. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle rect = new Rectangle(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
        scissors.push(scissors.isEmpty() ? rect : rect.intersection(scissors.peek()));
        clip();
    }

    public void disableScissor() {
        // With no matching enableScissor this throws NoSuchElementException; Minecraft throws
        // IllegalStateException for a scissor stack underflow.
        scissors.pop();
        clip();
    }

    private void clip() {
        Rectangle r = scissors.peek();
        g2.setClip(r == null ? null : new Rectangle((int) Math.round(r.x * guiScale), (int) Math.round(r.y * guiScale),
                (int) Math.round(r.width * guiScale), (int) Math.round(r.height * guiScale)));
    }

    /** Kept for the frame when it lies at least partly in the clip and on the screen. */
    private void keep(float x, float y, int width, String text) {
        int gx = Math.round(pose.x(x)), gy = Math.round(pose.y(y));
        Rectangle on = new Rectangle(0, 0, guiWidth(), guiHeight());
        Rectangle area = scissors.isEmpty() ? on : on.intersection(scissors.peek());
        if (!text.isBlank() && area.intersects(gx, gy, Math.max(1, width * pose.scaleX()), 8 * pose.scaleX())) {
            drawn.add(new Drawn(gx, gy, text));
        }
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        return drawString(font, FormattedText.of(text), x, y, color, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, (FormattedText) text, x, y, color, shadow);
    }

    private int drawString(Font font, FormattedText text, int x, int y, int color, boolean shadow) {
        return drawString(font, Language.getInstance().getVisualOrder(text), x, y, color, shadow);
    }

    /** Glyphs about 6 × 9 GUI pixels at the scale k. */
    private static java.awt.Font awtFont(boolean bold, float k) {
        int size = Math.max(1, Math.round(9 * k));
        return fonts.computeIfAbsent(size * 2 + (bold ? 1 : 0),
                key -> new java.awt.Font(java.awt.Font.MONOSPACED, bold ? java.awt.Font.BOLD : java.awt.Font.PLAIN, size));
    }

    /** Draws the characters on the 6 px grid; a style colour replaces the colour's RGB; returns the end x. */
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        int base = (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
        StringBuilder string = new StringBuilder();
        float k = (float) (pose.scaleX() * guiScale);
        float[] at = {x};
        text.accept((pos, style, cp) -> {
            int argb = style.getColor() == null ? base : (base & 0xFF000000) | style.getColor().getValue();
            g2.setFont(awtFont(style.isBold(), k));
            String glyph = Character.toString(cp);
            if (shadow) {
                g2.setColor(new Color((argb & 0xFF000000) | (argb & 0xFCFCFC) >> 2, true));
                g2.drawString(glyph, px(at[0] + 1), py(y + 1) + Math.round(7 * k));
            }
            g2.setColor(new Color(argb, true));
            g2.drawString(glyph, px(at[0]), py(y) + Math.round(7 * k));
            at[0] += Font.advance(style);
            string.appendCodePoint(cp);
            return true;
        });
        keep(x, y, Math.round(at[0] - x), string.toString());
        return Math.round(at[0]) + (shadow ? 1 : 0);
    }

    /** An item is a 16 × 16 square in a colour of its id, with the first letter of its name. */
    public void renderItem(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) {
            return;
        }
        // Minecraft renders the item's model at this spot instead.
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        fill(x + 1, y + 1, x + 15, y + 15, 0xFF000000 | (id.hashCode() & 0x7F7F7F) + 0x404040);
        String name = stack.getHoverName().getString();
        g2.setColor(Color.WHITE);
        float k = (float) (pose.scaleX() * guiScale);
        g2.setFont(awtFont(true, k));
        g2.drawString(name.isEmpty() ? "?" : name.substring(0, 1), px(x + 5), py(y + 4) + Math.round(7 * k));
        keep(x, y, 16, "[item " + id + "]");
    }

    /** The count when it is not 1, at the slot's bottom right. */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        if (stack.isEmpty()) {
            return;
        }
        // Minecraft also draws the durability bar and the cooldown overlay here; only the count is
        // drawn.
        if (stack.getCount() != 1) {
            String count = String.valueOf(stack.getCount());
            drawString(font, count, x + 17 - font.width(count), y + 9, 0xFFFFFFFF, true);
        }
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        int width = 0;
        for (Component line : lines) {
            width = Math.max(width, font.width(line));
        }
        // Lines are 10 px apart with no extra gap; Minecraft adds 2 px below the first line when
        // there are several.
        int height = lines.size() * 10 - 2;
        // Past the right edge the box is pushed back inside, while Minecraft moves it to the
        // cursor's left: mouse x 300, width 100 and GUI width 320 give left 216 here (320 − 100 −
        // 4) but 176 there (300 − 24 − 100).
        int left = Math.max(4, Math.min(x + 12, guiWidth() - width - 4));
        int top = Math.max(4, Math.min(y - 12, guiHeight() - height - 4));
        fill(left - 3, top - 3, left + width + 3, top + height + 3, 0xF0100010);
        fill(left - 3, top - 3, left + width + 3, top - 2, 0xFF5000FF);
        fill(left - 3, top + height + 2, left + width + 3, top + height + 3, 0xFF28007F);
        for (int i = 0; i < lines.size(); i++) {
            drawString(font, lines.get(i), left, top + i * 10, 0xFFFFFFFF, true);
        }
    }

    public void renderTooltip(Font font, List<Component> lines, Optional<TooltipComponent> image, ItemStack stack,
            int x, int y) {
        // The image part and the stack are ignored; Minecraft also draws the image component, such
        // as a bundle's contents, in the tooltip.
        renderComponentTooltip(font, lines, x, y);
    }
}
