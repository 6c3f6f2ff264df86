/*
 * Part of the home media server stand-in: the facts it reads from the files (digest, size, length).
 */
package com.elrador.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * Part of the home media server stand-in (see HomeServerStub): reads what the server reports
 * about a file from the file itself - its MD5 digest, picture size (ImageIO), the size and
 * duration of MP4/MOV/3GP/M4A files (their box headers), the duration of WAV/AIFF/AU (Java
 * Sound) and constant-bitrate MP3 files - and scales pictures for thumbnails and previews.
 * Results are kept per path until the file's size or modification time changes.
 */
final class MediaProbe {

    /** What is known about one file; -1 means "could not be read". */
    static final class Facts {
        String digest;
        int width = -1;
        int height = -1;
        double seconds = -1;
    }

    private static final class Key {
        final long size;
        final long modified;

        Key(long size, long modified) {
            this.size = size;
            this.modified = modified;
        }
    }

    private final Map<String, Key> keys = new HashMap<String, Key>();
    private final Map<String, Facts> facts = new HashMap<String, Facts>();

    /**
     * @param kind "photo", "video", "music" or anything else (digest only)
     */
    synchronized Facts probe(File file, String kind) {
        String path = file.getAbsolutePath();
        Key key = keys.get(path);
        Facts known = facts.get(path);
        if (key != null && known != null && key.size == file.length() && key.modified == file.lastModified()) {
            return known;
        }
        Facts f = new Facts();
        f.digest = md5(file);
        if ("photo".equals(kind)) {
            int[] size = imageSize(file);
            if (size != null) {
                f.width = size[0];
                f.height = size[1];
            }
        } else if ("video".equals(kind) || "music".equals(kind)) {
            String name = file.getName().toLowerCase();
            if (isIsoMedia(name)) {
                readIsoMedia(file, f);
            } else if (name.endsWith(".mp3")) {
                f.seconds = mp3Seconds(file);
            } else {
                f.seconds = javaSoundSeconds(file);
            }
        }
        keys.put(path, new Key(file.length(), file.lastModified()));
        facts.put(path, f);
        return f;
    }

    private static boolean isIsoMedia(String name) {
        return name.endsWith(".mp4") || name.endsWith(".m4v") || name.endsWith(".m4a")
                || name.endsWith(".mov") || name.endsWith(".3gp") || name.endsWith(".3gpp")
                || name.endsWith(".3g2");
    }

    static String md5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) {
                md.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    /** Width and height from the picture's header, without decoding its pixels. */
    static int[] imageSize(File file) {
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            if (in == null) {
                return null;
            }
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                return null;
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(in, true, true);
                return new int[] {reader.getWidth(0), reader.getHeight(0)};
            } finally {
                reader.dispose();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * The picture scaled to fit maxWidth x maxHeight (never enlarged), as JPEG bytes; null when
     * the file is not a picture ImageIO can read.
     */
    static byte[] scaledJpeg(File file, int maxWidth, int maxHeight) {
        try {
            BufferedImage source = ImageIO.read(file);
            if (source == null) {
                return null;
            }
            double scale = Math.min(1.0, Math.min(maxWidth / (double) source.getWidth(),
                    maxHeight / (double) source.getHeight()));
            int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
            int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
            // JPEG has no alpha: draw onto an opaque white canvas.
            BufferedImage target = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = target.createGraphics();
            try {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, width, height);
                g.drawImage(source, 0, 0, width, height, null);
            } finally {
                g.dispose();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(target, "jpg", out)) {
                return null;
            }
            return out.toByteArray();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // ISO base media files (MP4, MOV, 3GP, M4A): moov/mvhd gives the duration, the first
    // moov/trak/tkhd with a picture size gives width and height.
    // ---------------------------------------------------------------------------------------

    private static void readIsoMedia(File file, Facts f) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            walkBoxes(in, 0, in.length(), f, 0);
        } catch (IOException | RuntimeException e) {
            // leave what was found
        }
    }

    private static void walkBoxes(RandomAccessFile in, long start, long end, Facts f, int depth) throws IOException {
        long pos = start;
        while (pos + 8 <= end && depth < 4) {
            in.seek(pos);
            long size = in.readInt() & 0xffffffffL;
            int type = in.readInt();
            long header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < header) {
                return;
            }
            String name = fourCC(type);
            if (name.equals("moov") || name.equals("trak")) {
                walkBoxes(in, pos + header, Math.min(end, pos + size), f, depth + 1);
            } else if (name.equals("mvhd")) {
                in.seek(pos + header);
                int version = in.readUnsignedByte();
                in.skipBytes(3);
                long timescale;
                long duration;
                if (version == 1) {
                    in.skipBytes(16);
                    timescale = in.readInt() & 0xffffffffL;
                    duration = in.readLong();
                } else {
                    in.skipBytes(8);
                    timescale = in.readInt() & 0xffffffffL;
                    duration = in.readInt() & 0xffffffffL;
                }
                if (timescale > 0) {
                    f.seconds = duration / (double) timescale;
                }
            } else if (name.equals("tkhd") && f.width <= 0) {
                in.seek(pos + header);
                int version = in.readUnsignedByte();
                in.skipBytes(3);
                // times, track id, reserved, duration, reserved, layer, group, volume, reserved,
                // matrix: then width and height as 16.16 fixed point.
                in.skipBytes(version == 1 ? 32 : 20);
                in.skipBytes(8 + 8 + 36);
                int width = (int) ((in.readInt() & 0xffffffffL) >> 16);
                int height = (int) ((in.readInt() & 0xffffffffL) >> 16);
                if (width > 0 && height > 0) {
                    f.width = width;
                    f.height = height;
                }
            }
            pos += size;
        }
    }

    private static String fourCC(int type) {
        return new String(new char[] {(char) ((type >> 24) & 0xff), (char) ((type >> 16) & 0xff),
                (char) ((type >> 8) & 0xff), (char) (type & 0xff)});
    }

    // ---------------------------------------------------------------------------------------
    // MP3: the first frame header after any ID3v2 tag; a Xing/Info frame count gives the
    // exact length, otherwise the bitrate of that frame is taken as constant.
    // ---------------------------------------------------------------------------------------

    private static final int[][] MP3_BITRATES = {
        // MPEG-1 layer III
        {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0},
        // MPEG-2/2.5 layer III
        {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0},
    };
    private static final int[][] MP3_RATES = {
        {44100, 48000, 32000}, // MPEG-1
        {22050, 24000, 16000}, // MPEG-2
        {11025, 12000, 8000},  // MPEG-2.5
    };

    private static double mp3Seconds(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long pos = 0;
            byte[] id3 = new byte[10];
            in.readFully(id3);
            if (id3[0] == 'I' && id3[1] == 'D' && id3[2] == '3') {
                pos = 10 + (((id3[6] & 0x7f) << 21) | ((id3[7] & 0x7f) << 14) | ((id3[8] & 0x7f) << 7) | (id3[9] & 0x7f));
            }
            long limit = Math.min(in.length() - 4, pos + 65536);
            for (; pos < limit; pos++) {
                in.seek(pos);
                int header = in.readInt();
                if ((header & 0xffe00000) != 0xffe00000) {
                    continue;
                }
                int versionBits = (header >> 19) & 3;  // 3 = MPEG-1, 2 = MPEG-2, 0 = MPEG-2.5
                int layerBits = (header >> 17) & 3;    // 1 = layer III
                int bitrateIndex = (header >> 12) & 15;
                int rateIndex = (header >> 10) & 3;
                if (versionBits == 1 || layerBits != 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                    continue;
                }
                boolean mpeg1 = versionBits == 3;
                int bitrate = MP3_BITRATES[mpeg1 ? 0 : 1][bitrateIndex] * 1000;
                int rate = MP3_RATES[mpeg1 ? 0 : (versionBits == 2 ? 1 : 2)][rateIndex];
                int samplesPerFrame = mpeg1 ? 1152 : 576;
                boolean mono = ((header >> 6) & 3) == 3;
                int sideInfo = mpeg1 ? (mono ? 17 : 32) : (mono ? 9 : 17);
                in.seek(pos + 4 + sideInfo);
                int tag = in.readInt();
                if (tag == 0x58696e67 || tag == 0x496e666f) { // "Xing" / "Info"
                    int flags = in.readInt();
                    if ((flags & 1) != 0) {
                        long frames = in.readInt() & 0xffffffffL;
                        return frames * samplesPerFrame / (double) rate;
                    }
                }
                return (in.length() - pos) * 8.0 / bitrate;
            }
        } catch (IOException | RuntimeException e) {
            // unknown
        }
        return -1;
    }

    private static double javaSoundSeconds(File file) {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
            long frames = format.getFrameLength();
            float rate = format.getFormat().getFrameRate();
            if (frames > 0 && rate > 0) {
                return frames / (double) rate;
            }
        } catch (Exception e) {
            // not a format Java Sound knows
        }
        return -1;
    }
}
