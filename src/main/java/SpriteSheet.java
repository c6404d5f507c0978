/*
 * Loads a sprite sheet from a stream and draws its frames, either from one image through per-frame
 * atlas origins or from per-frame images. A paletted sheet keeps the raw PNG bytes plus one
 * palette strip per palette; setPalette copies the chosen strip into a PNG chunk, rewrites that
 * chunk's CRC-32 and decodes the result, caching one Image per palette. Once every palette has
 * been decoded, the raw bytes are released.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

    /**
     * No-op for sheets without palette strips or when the palette is already selected; an index
     * outside 0 to paletteCount - 1 throws. With preloaded set, singleImage stays null, so
     * drawFrame falls back to frameImages.
     */
    public final void setPalette(int i) {

        if (stripCount <= 0) {
            return;
        }
        if (i == currentPalette) {
            return;
        }

        if (i < 0 || i >= paletteCount) {
            throw new IllegalArgumentException("ContractionMLG->setPallette():Pallette index is illegal!");
        }

        if (i == this.currentPalette) {
            return;
        }

        this.currentPalette = i;
        singleImage = null;
        if (preloaded) {
            return;
        }

        if (paletteImages[currentPalette] != null) {
            singleImage = paletteImages[currentPalette];
            return;
        }

        // pngData is patched in place, so each palette is decoded from the same buffer after its
        // own strip is written in.
        patchPngChunk(pngData, paletteData, currentPalette, stripCount);
        singleImage = paletteImages[currentPalette] = Image.createImage(pngData, 0, pngData.length);
        // The raw bytes are kept until every palette has an Image; from then on setPalette only
        // reads the cache.
        for (int k = 0; k < paletteCount; k++) {
            if (paletteImages[k] == null) {
                return;
            }
        }

        paletteData = null;
        pngData = null;
    }

    /**
     * Walks PNG chunks from byte 8, past the signature; each chunk is a 4-byte big-endian length,
     * 4 type bytes, data and a 4-byte CRC, hence the step of 8 + chunkLen + 4. A palette's strip
     * starts at index * length, so strip length 48 and palette 2 start at 96, and chunkLen bytes
     * are copied. The loop ends only at a matching chunk.
     */
    private void patchPngChunk(byte[] targetPng, byte[] paletteBytes, int index, int length) {

        int pos = 8;
        while (true) {

            int chunkLen = ((targetPng[pos] & 0xff) << 24) + ((targetPng[pos + 1] & 0xff) << 16) + ((targetPng[pos + 2] & 0xff) << 8) + (targetPng[pos + 3] & 0xff);
            if (targetPng[pos + 4] == 80 && targetPng[pos + 5] == 76 && targetPng[pos + 6] == 84 && targetPng[pos + 7] == 69) {

                System.arraycopy(paletteBytes, index * length, targetPng, pos + 4 + 4, chunkLen);
                writeCrc(targetPng, pos + 4, 4 + chunkLen);

                return;
            } else {
                pos += 8 + chunkLen + 4;
            }
        }
    }

    /**
     * Fills the standard reflected CRC-32 lookup table used for PNG chunk checksums; writeCrc
     * builds it lazily on first use.
     */
    private static void buildCrcTable() {

        crcTable = new int[256];
        for (int table = 0; table < 256; table++) {

            int crc = table;
            for (int loop = 0; loop < 8; loop++) {
                if ((crc & 1) == 1) {
                    crc = 0xedb88320 ^ crc >>> 1;
                } else {
                    crc >>>= 1;
                }
            }

            crcTable[table] = crc;
        }
    }

    /**
     * Computes CRC-32 over length bytes from start, the chunk type and data, and stores it
     * big-endian in the four bytes right after them, where the chunk's CRC field sits.
     */
    private static void writeCrc(byte[] targetPng, int start, int length) {

        int c = 0xffffffff;
        int end = start + length;

        if (crcTable == null) {
            buildCrcTable();
        }

        for (int k = start; k < end; k++) {
            c = crcTable[(c ^ targetPng[k]) & 0xff] ^ (c >>> 8);
        }

        int d = c ^ -1;
        // Each masked value is shifted and cast to byte, keeping only its low 8 bits, so the sign
        // spread by >> does not matter.
        targetPng[end] = (byte) ((-16777216 & d) >> 24);
        targetPng[end + 1] = (byte) ((16711680 & d) >> 16);
        targetPng[end + 2] = (byte) ((65280 & d) >> 8);
        targetPng[end + 3] = (byte) (255 & d);
    }

    /**
     * Only for sheets read without their own tables: the other sheet's origin arrays are shared by
     * reference, then the palette is selected.
     */
    public final void copyFrom(SpriteSheet sf, int nPal) {
        if (!hasColorTable) {

            frameOrigins = sf.frameOrigins;
            atlasOrigins = sf.atlasOrigins;
            setPalette(nPal);
        }
    }

    public final void drawFrame(Graphics g, int frameIndex, int px, int py, int origX, int origY, int extW, int extH) {
        // A negative origin means the frame's stored one; origins are x,y pairs, so frame 3 reads
        // indices 6 and 7.
        if (origX < 0) {
            origX = frameOrigins[frameIndex << 1];
        }

        if (origY < 0) {
            origY = frameOrigins[(frameIndex << 1) + 1];
        }

        if (singleImage == null) {
            // Per-frame images are laid out palette by palette: frameCount 10, palette 2, frame 3
            // gives index 23.
            GameUtil.drawRegion(g, frameImages[frameIndex + frameCount * currentPalette], 0, 0, origX, origY, px, py, extW, extH);
            return;
        }

        short atlasX = atlasOrigins[frameIndex << 1];
        short atlasY = atlasOrigins[(frameIndex << 1) + 1];
        GameUtil.drawRegion(g, singleImage, atlasX, atlasY, origX, origY, px, py, extW, extH);
    }

    public final int getFrameX(int frameIndex) {
        return frameOrigins[frameIndex << 1];
    }

    public final int getFrameY(int frameIndex) {
        return frameOrigins[(frameIndex << 1) + 1];
    }

    public static final SpriteSheet read(DataInputStream iS) throws Exception {

        SpriteSheet sf = new SpriteSheet();
        // The flag is set when the first byte is zero, and only then are the origin tables read.
        sf.hasColorTable = iS.readByte() == 0;
        sf.frameCount = iS.readShort();
        if (sf.hasColorTable) {

            sf.frameOrigins = new short[sf.frameCount << 1];
            for (int l = 0; l < sf.frameCount; l++) {
                sf.frameOrigins[l << 1] = iS.readShort();
                sf.frameOrigins[(l << 1) + 1] = iS.readShort();
            }

            sf.atlasOrigins = new short[sf.frameCount << 1];
            for (int l = 0; l < sf.frameCount; l++) {
                sf.atlasOrigins[l << 1] = iS.readShort();
                sf.atlasOrigins[(l << 1) + 1] = iS.readShort();
            }
        }

        sf.paletteCount = iS.readByte();
        sf.paletteImages = new Image[sf.paletteCount];
        sf.stripCount = iS.readShort();
        if (sf.stripCount > 0) {

            sf.paletteData = new byte[sf.paletteCount * sf.stripCount];
            iS.readFully(sf.paletteData);
            sf.pngData = new byte[iS.readInt()];
            iS.readFully(sf.pngData);
            sf.frameImages = new Image[sf.frameCount * sf.paletteCount];
            // Starting from -1 keeps setPalette(0) from returning early on the equal-index check,
            // so the first palette is decoded.
            sf.currentPalette = -1;
            sf.setPalette(0);
        } else {

            byte[] data = new byte[iS.readInt()];
            iS.readFully(data);
            sf.singleImage = Image.createImage(data, 0, data.length);
        }

        return sf;
    }

    public final void dispose() {

        frameOrigins = null;
        atlasOrigins = null;
        paletteData = null;
        pngData = null;
        paletteImages = null;
        frameImages = null;
        paletteData = null;
        pngData = null;
        singleImage = null;
        frameImages = null;
    }

    private boolean hasColorTable;
    private short frameCount;
    private short[] frameOrigins;
    private short[] atlasOrigins;
    private byte paletteCount;
    private short stripCount;
    private byte[] paletteData;
    private byte[] pngData;
    private Image[] paletteImages;
    private Image[] frameImages;
    private int currentPalette;
    private Image singleImage;
    private boolean preloaded;
    private static int[] crcTable;
}
