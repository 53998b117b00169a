// Stand-in for the groupware server (used by the tests and by the README's run): draws the small
// pictures the server hands out (module icons, wallpapers, avatars, feed images) and scales
// uploaded pictures down to thumbnails, with the JDK's ImageIO only.
package stubs.server;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class Images {

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private Images() {
    }

    /** A square picture in the given colour with a short label, as "jpg" or "png". */
    public static byte[] label(int size, int rgb, String text, String format) {
        BufferedImage img = new BufferedImage(size, size, "png".equals(format) ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(rgb));
            if ("png".equals(format)) g.fillOval(0, 0, size, size);
            else g.fillRect(0, 0, size, size);
            if (text != null && !text.isEmpty()) {
                g.setColor(Color.WHITE);
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, size / (text.length() + 1))));
                int w = g.getFontMetrics().stringWidth(text);
                g.drawString(text, (size - w) / 2, size / 2 + g.getFontMetrics().getAscent() / 3);
            }
        } catch (Throwable t) {
            // No fonts on this machine: the plain colour is enough.
        } finally {
            g.dispose();
        }
        return encode(img, format);
    }

    /** A JPEG of at most size x size from an uploaded picture; null when the bytes are no picture. */
    public static byte[] thumbnail(byte[] data, int size) {
        try {
            BufferedImage src = data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
            if (src == null) return null;
            size = Math.max(16, Math.min(size, 2048));
            double scale = Math.min(1.0, Math.min(size / (double) src.getWidth(), size / (double) src.getHeight()));
            int w = Math.max(1, (int) Math.round(src.getWidth() * scale));
            int h = Math.max(1, (int) Math.round(src.getHeight() * scale));
            BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, w, h, Color.WHITE, null);
            g.dispose();
            return encode(out, "jpg");
        } catch (Throwable t) {
            return null;
        }
    }

    public static int colourOf(String text) {
        int[] palette = {0x1E88E5, 0x43A047, 0xE53935, 0x8E24AA, 0xFB8C00, 0x00897B, 0x3949AB, 0x6D4C41};
        return palette[Math.abs((text == null ? "" : text).hashCode()) % palette.length];
    }

    private static byte[] encode(BufferedImage img, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png".equals(format) ? "png" : "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
