/*
 * Parses one binary sprite description from a DataInputStream and draws its frames piece by piece.
 * read must run first, since every other method indexes the arrays it allocates. It fills a table
 * of source rectangles, then one command list per frame, then a list of entries with byte pairs
 * and optional extra shorts. drawFrame places each part of a frame's command list relative to an
 * anchor point, applies mirroring, and passes the chosen rectangle to
 * HudRenderer.drawImageClipped. getFirstValue and getSecondValue read the entry pairs with bounds
 * checks.
 */
import java.io.DataInputStream;

public class FrameData {

    /**
     * Stays -1 until read runs; mapImageId only rewrites values 0 to 6.
     */
    byte imageId = -1;
    short[] rects;
    byte[] offsets;
    byte[][] commands;
    byte[][] pairs;
    byte[] counts;
    byte[] flags;
    short[] extras;

    public void read(DataInputStream dis) throws Exception {
        // Values 128 to 255 turn negative after the byte cast.
        imageId = (byte) dis.readUnsignedByte();

        // Each rectangle is four unsigned shorts: source x, y, width and height, in the order
        // drawFrame reads them.
        rects = new short[dis.readUnsignedShort() * 4];

        for (int i = 0; i < rects.length; i++) {
            rects[i] = (short) dis.readUnsignedShort();
        }

        int subCommandCount = dis.readUnsignedShort();

        // Eight bytes per frame in two optional 4-byte halves; a half whose flag bit is clear
        // stays zero.
        offsets = new byte[subCommandCount * 8];
        
        commands = new byte[subCommandCount][];

        for (int i = 0; i < subCommandCount; i++) {
            int partCount = dis.readUnsignedByte();
            int partFlags = dis.readUnsignedByte();
            // Each part is 4 bytes: rectangle index, flip bits, signed x offset, signed y offset.
            commands[i] = new byte[partCount * 4];
            dis.readFully(commands[i], 0, partCount * 4);
            if ((partFlags & 1) != 0) {
                dis.readFully(offsets, i * 8, 4);
            }

            if ((partFlags & 2) != 0) {
                dis.readFully(offsets, i * 8 + 4, 4);
            }
        }

        int entryCount = dis.readUnsignedShort();
        
        counts = new byte[entryCount];
        
        pairs = new byte[entryCount][];
        
        flags = new byte[entryCount];
        
        // Four slots per entry, one per flag bit 1, 2, 4 and 8; slots whose bit is clear stay 0.
        extras = new short[entryCount * 4];

        for (int i = 0; i < entryCount; i++) {
            int value = dis.readUnsignedByte();
            counts[i] = (byte) value;
            pairs[i] = new byte[value * 2];
            dis.readFully(pairs[i], 0, value * 2);
            flags[i] = (byte) dis.readUnsignedByte();
            if ((flags[i] & 1) != 0) {
                extras[i * 4] = (short) dis.readUnsignedShort();
            }

            if ((flags[i] & 2) != 0) {
                extras[i * 4 + 1] = (short) dis.readUnsignedShort();
            }

            if ((flags[i] & 4) != 0) {
                extras[i * 4 + 2] = (short) dis.readUnsignedShort();
            }

            if ((flags[i] & 8) != 0) {
                extras[i * 4 + 3] = (short) dis.readUnsignedShort();
            }
        }
    }

    /**
     * Rewrites imageId in place: 2 becomes 8 and 6 becomes 23, while 0, 1, 3, 4 and 5 stay as they
     * are. Any other value is left unchanged, so a second call changes nothing.
     */
    public void mapImageId() {
        switch (imageId) {
            case 0:
                imageId = 0;
                break;
            case 1:
                imageId = 1;
                break;
            case 2:
                imageId = 8;
                break;
            case 3:
                imageId = 3;
                break;
            case 4:
                imageId = 4;
                break;
            case 5:
                imageId = 5;
                break;
            case 6:
                imageId = 23;
        }
    }

    /**
     * Returns the odd byte of the pair at position, or -1 when index or position is out of range.
     * The byte is signed, so a stored 0xFF also returns -1.
     */
    public int getSecondValue(int index, int position) {
        if (index >= 0 && index < counts.length) {
            if (position >= 0 && position < (counts[index] & 0xFF)) {
                return pairs[index][position * 2 + 1];
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    public int getFirstValue(int index, int position) {
        if (index >= 0 && index < counts.length) {
            if (position >= 0 && position < (counts[index] & 0xFF)) {
                return pairs[index][position * 2];
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * frameIdx must lie in 0 to commands.length - 1; the method does no range check on it.
     */
    public void drawFrame(int x, int y, boolean mirror, boolean flip, int frameIdx) {
        byte[] cmds = commands[frameIdx];
        for (int k = 0; k < cmds.length; k += 4) {
            // The index byte is masked to 0 to 255, and multiplying by 4 gives its start in rects.
            int rectIndex = (cmds[k] & 0xFF) * 4;
            // Bit 1 = mirrored horizontally, bit 2 = flipped vertically
            byte flipBits = cmds[k + 1];
            int x1 = rects[rectIndex] & 0xFFFF;
            int y1 = rects[rectIndex + 1] & 0xFFFF;
            int w = rects[rectIndex + 2] & 0xFFFF;
            int h = rects[rectIndex + 3] & 0xFFFF;
            int px = x;
            int py = y;
            if (mirror) { 
                // Mirroring reflects the part about x. With x=50, dx=10 and w=20, the part would
                // normally cover 60 to 80; mirrored, px = 50 - 30 = 20, so it covers 20 to 40.
                px -= cmds[k + 2] + w;
                // XOR toggles the bit, so mirroring a part that is already stored mirrored cancels
                // out.
                flipBits ^= 1;
            } else {
                px += cmds[k + 2];
            }
            if (flip) {
                py -= cmds[k + 3] + h;
                flipBits ^= 2;
            } else {
                py += cmds[k + 3];
            }
            int transform = 0;
            // The 0 and any value above 7 keep transform 0. For example, stored bit 1 drawn with
            // mirror true becomes 0.
            switch (flipBits) {
                case 1:
                    transform = GameConstants.TRANSFORM_MIRROR_X;
                    break;
                case 2:
                    transform = GameConstants.TRANSFORM_MIRROR_Y;
                    break;
                case 3:
                    transform = GameConstants.TRANSFORM_MIRROR_XY;
                    break;
                case 4:
                    transform = GameConstants.TRANSFORM_ROTATED;
                    break;
                case 5:
                    transform = GameConstants.TRANSFORM_ROTATED_MIRROR_X;
                    break;
                case 6:
                    transform = GameConstants.TRANSFORM_ROTATED_MIRROR_Y;
                    break;
                case 7:
                    transform = GameConstants.TRANSFORM_ROTATED_MIRROR_XY;
            }

            HudRenderer.drawImageClipped(px, py, x1, y1, w, h, transform, imageId);
        }
    }

}
