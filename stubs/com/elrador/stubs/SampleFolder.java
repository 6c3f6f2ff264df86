/*
 * Makes the small media folder that the start and the tests serve through the home media server
 * stand-in: a few documents, two songs of one album and a playlist of them, a photo and a video.
 * The media files are real enough for the stand-in to read their facts: WAV tones, a PNG picture
 * and an MP4 whose header gives its length and size.
 */
package com.elrador.stubs;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class SampleFolder {

    public static final String ARTIST = "The Stand-ins";
    public static final String ALBUM = "First Light";
    public static final String SONG_1 = "Music/" + ARTIST + "/" + ALBUM + "/01 Morning.wav";
    public static final String SONG_2 = "Music/" + ARTIST + "/" + ALBUM + "/02 Evening.wav";
    public static final String PLAYLIST = "Music/Favourites.m3u";
    public static final String PHOTO = "Photos/Beach.png";
    public static final String VIDEO = "Videos/Clip.mp4";
    public static final String DOCUMENT = "Documents/Notes.txt";

    private SampleFolder() {
    }

    /** A new folder in the temporary directory, filled. */
    public static File create() throws IOException {
        return create(Files.createTempDirectory("home-media").toFile());
    }

    /** Fills the folder (made if missing) and returns it. */
    public static File create(File folder) throws IOException {
        text(new File(folder, DOCUMENT), "Shopping: bread, milk, apples.\n");
        text(new File(folder, "Documents/Readme.html"), "<html><body><p>Home media folder</p></body></html>\n");
        tone(new File(folder, SONG_1), 440, 2);
        tone(new File(folder, SONG_2), 660, 3);
        text(new File(folder, PLAYLIST), "#EXTM3U\n" + ARTIST + "/" + ALBUM + "/02 Evening.wav\n"
                + ARTIST + "/" + ALBUM + "/01 Morning.wav\n");
        picture(new File(folder, PHOTO), 64, 48);
        video(new File(folder, VIDEO), 5, 320, 240);
        return folder;
    }

    private static File parent(File file) throws IOException {
        Files.createDirectories(file.getParentFile().toPath());
        return file;
    }

    private static void text(File file, String content) throws IOException {
        Files.write(parent(file).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** A mono 8 kHz 16-bit tone of the given frequency and length. */
    private static void tone(File file, int hertz, int seconds) throws IOException {
        float rate = 8000f;
        byte[] samples = new byte[(int) rate * seconds * 2];
        for (int i = 0; i < samples.length / 2; i++) {
            short value = (short) (Math.sin(2 * Math.PI * hertz * i / rate) * 8000);
            samples[2 * i] = (byte) value;
            samples[2 * i + 1] = (byte) (value >> 8);
        }
        AudioFormat format = new AudioFormat(rate, 16, 1, true, false);
        AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(samples), format, samples.length / 2);
        AudioSystem.write(in, AudioFileFormat.Type.WAVE, parent(file));
    }

    /** Sea under sky, with a sun. */
    private static void picture(File file, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x87CEEB));
        g.fillRect(0, 0, width, height / 2);
        g.setColor(new Color(0x1E5A8C));
        g.fillRect(0, height / 2, width, height - height / 2);
        g.setColor(Color.YELLOW);
        g.fillOval(width - 20, 4, 12, 12);
        g.dispose();
        ImageIO.write(image, "png", parent(file));
    }

    /** An MP4 header: ftyp, and moov with the movie header (length) and a track header (size). */
    public static void video(File file, int seconds, int width, int height) throws IOException {
        ByteArrayOutputStream mvhd = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(mvhd);
        d.writeInt(0); // version and flags
        d.writeInt(0); // creation time
        d.writeInt(0); // modification time
        d.writeInt(1000); // timescale
        d.writeInt(seconds * 1000); // duration
        d.write(new byte[80]);
        ByteArrayOutputStream tkhd = new ByteArrayOutputStream();
        d = new DataOutputStream(tkhd);
        d.writeInt(0); // version and flags
        d.write(new byte[20 + 8 + 8 + 36]);
        d.writeInt(width << 16);
        d.writeInt(height << 16);
        byte[] trak = box("trak", box("tkhd", tkhd.toByteArray()));
        ByteArrayOutputStream moov = new ByteArrayOutputStream();
        moov.write(box("mvhd", mvhd.toByteArray()));
        moov.write(trak);
        try (FileOutputStream out = new FileOutputStream(parent(file))) {
            out.write(box("ftyp", "isom\0\0\0\0isom".getBytes(StandardCharsets.US_ASCII)));
            out.write(box("moov", moov.toByteArray()));
        }
    }

    private static byte[] box(String type, byte[] body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(body.length + 8);
        d.writeBytes(type);
        d.write(body);
        return out.toByteArray();
    }
}
