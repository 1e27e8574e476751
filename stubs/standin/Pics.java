// Stand-in helper: the pictures the stand-ins serve (avatars, captcha images, thumbnails, seed photos), drawn without fonts.
package standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

final class Pics {
    private Pics() {
    }

    static byte[] encode(BufferedImage img, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A 5x5 mirrored pattern in a colour, both taken from the hash of the seed. */
    static byte[] avatar(String seed) {
        byte[] h = StandIns.digestBytes(seed.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(240, 240, 240));
        g.fillRect(0, 0, 100, 100);
        g.setColor(Color.getHSBColor((h[0] & 255) / 255f, 0.55f, 0.85f));
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 3; x++) {
                if ((h[1 + y * 3 + x] & 1) == 1) {
                    g.fillRect(10 + x * 16, 10 + y * 16, 16, 16);
                    g.fillRect(10 + (4 - x) * 16, 10 + y * 16, 16, 16);
                }
            }
        }
        g.dispose();
        return encode(img, "png");
    }

    // 3x5 digit shapes, one row of three bits per entry
    private static final int[][] DIGITS = {
            {7, 5, 5, 5, 7}, {2, 6, 2, 2, 7}, {7, 1, 7, 4, 7}, {7, 1, 7, 1, 7}, {5, 5, 7, 1, 1},
            {7, 4, 7, 1, 7}, {7, 4, 7, 5, 7}, {7, 1, 2, 2, 2}, {7, 5, 7, 5, 7}, {7, 5, 7, 1, 7}};

    /** The digits of code drawn as blocks, with noise lines. */
    static byte[] captcha(String code) {
        Random rnd = new Random(code.hashCode());
        BufferedImage img = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(250, 246, 235));
        g.fillRect(0, 0, 120, 40);
        for (int n = 0; n < code.length(); n++) {
            int[] shape = DIGITS[code.charAt(n) - '0'];
            int ox = 10 + n * 27, oy = 6 + rnd.nextInt(6);
            g.setColor(Color.getHSBColor(rnd.nextFloat(), 0.7f, 0.5f));
            for (int y = 0; y < 5; y++)
                for (int x = 0; x < 3; x++)
                    if ((shape[y] >> (2 - x) & 1) == 1) g.fillRect(ox + x * 5, oy + y * 5, 5, 5);
        }
        g.setStroke(new BasicStroke(1.5f));
        for (int n = 0; n < 5; n++) {
            g.setColor(new Color(rnd.nextInt(200), rnd.nextInt(200), rnd.nextInt(200)));
            g.drawLine(rnd.nextInt(120), rnd.nextInt(40), rnd.nextInt(120), rnd.nextInt(40));
        }
        g.dispose();
        return encode(img, "png");
    }

    /** A landscape: sky gradient, a sun and hills, coloured from the seed. */
    static byte[] scene(int w, int h, long seed) {
        Random rnd = new Random(seed);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        float hue = rnd.nextFloat();
        for (int y = 0; y < h; y++) {
            g.setColor(Color.getHSBColor(hue, 0.3f + 0.5f * y / h, 1f - 0.3f * y / h));
            g.drawLine(0, y, w, y);
        }
        g.setColor(new Color(255, 220, 120));
        int r = h / 6;
        g.fillOval(w / 2 + rnd.nextInt(w / 3) - r, h / 3 - r, 2 * r, 2 * r);
        for (int layer = 0; layer < 3; layer++) {
            g.setColor(Color.getHSBColor((hue + 0.3f) % 1f, 0.5f, 0.25f + 0.15f * layer));
            int[] xs = new int[9], ys = new int[9];
            for (int i = 0; i < 7; i++) {
                xs[i] = i * w / 6;
                ys[i] = h / 2 + layer * h / 8 + rnd.nextInt(h / 6);
            }
            xs[7] = w;
            ys[7] = h;
            xs[8] = 0;
            ys[8] = h;
            g.fillPolygon(xs, ys, 9);
        }
        g.dispose();
        return encode(img, "png");
    }

    /** The image scaled to fit w x h, as JPEG; null when the file is no picture. */
    static byte[] thumbnail(File f, int w, int h) {
        try {
            BufferedImage src = ImageIO.read(f);
            if (src == null) return null;
            double k = Math.min(1.0, Math.min((double) w / src.getWidth(), (double) h / src.getHeight()));
            int tw = Math.max(1, (int) (src.getWidth() * k)), th = Math.max(1, (int) (src.getHeight() * k));
            BufferedImage out = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, tw, th, null);
            g.dispose();
            return encode(out, "jpg");
        } catch (IOException e) {
            return null;
        }
    }
}
