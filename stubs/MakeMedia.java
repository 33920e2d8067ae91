// Stands in for nothing itself: run with `java stubs/MakeMedia.java` from the project root to
// (re)make the device stand-in's seed media under stubs/resources/standins: tiny photos, channel
// logos, the device icon, two short WAV tones and one MJPEG AVI clip. Plain JDK only.
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class MakeMedia {
    static final File ROOT = new File("stubs/resources/standins");

    public static void main(String[] args) throws Exception {
        File share = new File(ROOT, "disk/disk0/share");
        new File(share, "Photos").mkdirs();
        new File(share, "Music").mkdirs();
        new File(share, "Video").mkdirs();
        new File(ROOT, "logos").mkdirs();
        ImageIO.write(gradient(64, 48, Color.ORANGE, new Color(128, 0, 128)), "jpg", new File(share, "Photos/sunset.jpg"));
        ImageIO.write(gradient(48, 64, new Color(135, 206, 235), new Color(0, 0, 128)), "jpg", new File(share, "Photos/portrait.jpg"));
        ImageIO.write(gradient(64, 48, new Color(0, 128, 128), Color.WHITE), "png", new File(share, "Photos/harbour.png"));
        BufferedImage icon = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = icon.createGraphics();
        g.setColor(Color.WHITE); g.fillRoundRect(6, 14, 36, 20, 4, 4);
        g.setColor(Color.RED); g.fillOval(34, 22, 4, 4); g.dispose();
        ImageIO.write(icon, "png", new File(ROOT, "icon.png"));
        int[] serviceIds = {1024, 1032, 101, 211};
        Color[] colors = {Color.RED, new Color(0, 128, 0), Color.BLUE, Color.ORANGE};
        for (int i = 0; i < serviceIds.length; i++) {
            BufferedImage logo = new BufferedImage(36, 20, BufferedImage.TYPE_INT_RGB);
            Graphics2D lg = logo.createGraphics();
            lg.setColor(colors[i]); lg.fillRect(0, 0, 36, 20);
            lg.setColor(Color.WHITE); lg.fillRect(4, 4, 28, 12); lg.dispose();
            ImageIO.write(logo, "png", new File(ROOT, "logos/" + serviceIds[i] + ".png"));
        }
        Files.write(new File(share, "Music/morning.wav").toPath(), wav(440, 1.5));
        Files.write(new File(share, "Music/evening.wav").toPath(), wav(330, 2.0));
        List<byte[]> frames = new ArrayList<>();
        for (int f = 0; f < 4; f++) {
            BufferedImage frame = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
            Graphics2D fg = frame.createGraphics();
            fg.setColor(Color.getHSBColor(f / 4f, 0.8f, 0.9f)); fg.fillRect(0, 0, 160, 90); fg.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(frame, "jpg", out);
            frames.add(out.toByteArray());
        }
        Files.write(new File(share, "Video/clip.avi").toPath(), avi(frames, 160, 90, 2));
    }

    static BufferedImage gradient(int w, int h, Color a, Color b) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setPaint(new GradientPaint(0, 0, a, w, h, b)); g.fillRect(0, 0, w, h); g.dispose();
        return img;
    }

    /** 8 kHz, 8-bit mono PCM sine tone in a RIFF WAVE file. */
    static byte[] wav(double freq, double secs) {
        int rate = 8000, n = (int) (rate * secs);
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes()).putInt(n);
        for (int i = 0; i < n; i++) b.put((byte) (128 + 60 * Math.sin(2 * Math.PI * freq * i / rate)));
        return b.array();
    }

    static byte[] chunk(String fourcc, byte[] data) {
        ByteBuffer b = ByteBuffer.allocate(8 + data.length + (data.length & 1)).order(ByteOrder.LITTLE_ENDIAN);
        b.put(fourcc.getBytes()).putInt(data.length).put(data);
        return b.array();
    }

    static byte[] list(String kind, byte[]... parts) {
        int len = 4; for (byte[] p : parts) len += p.length;
        ByteBuffer b = ByteBuffer.allocate(8 + len).order(ByteOrder.LITTLE_ENDIAN);
        b.put("LIST".getBytes()).putInt(len).put(kind.getBytes());
        for (byte[] p : parts) b.put(p);
        return b.array();
    }

    /** MJPEG AVI: avih (µs per frame, frame count, width, height), one video stream, the frames. */
    static byte[] avi(List<byte[]> frames, int w, int h, int fps) {
        int max = 0; for (byte[] f : frames) max = Math.max(max, f.length);
        ByteBuffer avih = ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN);
        avih.putInt(1000000 / fps).putInt(0).putInt(0).putInt(0x10).putInt(frames.size()).putInt(0).putInt(1).putInt(max).putInt(w).putInt(h);
        ByteBuffer strh = ByteBuffer.allocate(56).order(ByteOrder.LITTLE_ENDIAN);
        strh.put("vids".getBytes()).put("MJPG".getBytes()).putInt(0).putShort((short) 0).putShort((short) 0).putInt(0)
            .putInt(1).putInt(fps).putInt(0).putInt(frames.size()).putInt(max).putInt(-1).putInt(0)
            .putShort((short) 0).putShort((short) 0).putShort((short) w).putShort((short) h);
        ByteBuffer strf = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
        strf.putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24).put("MJPG".getBytes()).putInt(w * h * 3).putInt(0).putInt(0).putInt(0).putInt(0);
        byte[] hdrl = list("hdrl", chunk("avih", avih.array()), list("strl", chunk("strh", strh.array()), chunk("strf", strf.array())));
        byte[][] fs = new byte[frames.size()][];
        for (int i = 0; i < fs.length; i++) fs[i] = chunk("00dc", frames.get(i));
        byte[] movi = list("movi", fs);
        ByteBuffer riff = ByteBuffer.allocate(12 + hdrl.length + movi.length).order(ByteOrder.LITTLE_ENDIAN);
        riff.put("RIFF".getBytes()).putInt(4 + hdrl.length + movi.length).put("AVI ".getBytes()).put(hdrl).put(movi);
        return riff.array();
    }
}
