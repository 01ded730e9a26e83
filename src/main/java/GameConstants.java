/**
 * Collects shared numeric settings as static fields: mostly final bytes, some final ints, and one
 * mutable int, frameDelay. FrameData.drawFrame reads the TRANSFORM_ values to turn its combined
 * flip bits into the transform argument for HudRenderer.drawImageClipped. Many names simply spell
 * their own value, so several differently named constants share a number. Changing one of those
 * constants does not change its twins.
 */
public class GameConstants {
    /**
     * Every byte constant must fit in -128 to 127. STATE_100 and IMAGE_MODE_34 do, but a value
     * above 127 would need an int field.
     */
    public static final byte STATE_100 = 100;
    public static final byte STATE_1 = 1;
    public static final byte STATE_2 = 2;
    public static final byte STATE_3 = 3;
    public static final byte STATE_4 = 4;
    public static final byte STATE_7 = 7;
    public static final byte STATE_8 = 8;
    public static final byte STATE_9 = 9;
    public static final byte STATE_10 = 10;
    public static final byte STATE_12 = 12;
    public static final byte STATE_13 = 13;
    public static final byte STATE_16 = 16;
    public static final byte STATE_20 = 20;
    public static final byte STATE_30 = 30;
    public static final byte STATE_31 = 31;
    public static final byte STATE_40 = 40;
    public static final byte STATE_41 = 41;
    /**
     * The only non-final field, so it is shared mutable state. Its initial 80 is 40 below
     * MAX_FRAME_DELAY.
     */
    public static int frameDelay = 80;
    public static final int MAX_FRAME_DELAY = 120;
    // Draw transforms indexed by the flip flags (1 = horizontal, 2 = vertical, 4 = rotated)
    public static final byte TRANSFORM_NONE = 0;
    /**
     * The values do not follow flag order: flipBits 1 selects 2, and flipBits 2 selects 1. The
     * table must therefore be kept as a mapping and cannot be computed from the flags.
     */
    public static final byte TRANSFORM_MIRROR_X = 2;
    public static final byte TRANSFORM_MIRROR_Y = 1;
    public static final byte TRANSFORM_MIRROR_XY = 3;
    /**
     * With bit 4 set, flipBits 5 selects 4 and flipBits 7 selects 6. Together with the unrotated
     * values, the numbers 0 to 7 are each used exactly once, so every flag combination gets a
     * distinct transform.
     */
    public static final byte TRANSFORM_ROTATED = 5;
    public static final byte TRANSFORM_ROTATED_MIRROR_X = 4;
    public static final byte TRANSFORM_ROTATED_MIRROR_Y = 7;
    public static final byte TRANSFORM_ROTATED_MIRROR_XY = 6;
    /**
     * The area is 128 by 128. Its width equals SCREEN_WIDTH, and its height is 32 less than
     * SCREEN_HEIGHT.
     */
    public static final short AREA_WIDTH = 128;
    public static final short AREA_HEIGHT = 128;
    public static final byte IMAGE_MODE_0 = 0;
    public static final byte IMAGE_MODE_1 = 1;
    public static final byte IMAGE_MODE_2 = 2;
    public static final byte IMAGE_MODE_3 = 3;
    public static final byte IMAGE_MODE_4 = 4;
    public static final byte IMAGE_MODE_5 = 5;
    public static final byte IMAGE_MODE_6 = 6;
    public static final byte IMAGE_MODE_7 = 7;
    public static final byte IMAGE_MODE_8 = 8;
    /**
     * FrameData.mapImageId turns a stored 2 into 8 and a stored 6 into 23.
     */
    public static final byte IMAGE_MODE_23 = 23;
    public static final byte IMAGE_MODE_34 = 34;
    /**
     * The NONE values use -1, outside the numbered ranges that start at 0, so they cannot collide
     * with a real choice or action number.
     */
    public static final byte CHOICE_NONE = -1;
    public static final byte CHOICE_0 = 0;
    public static final byte CHOICE_1 = 1;
    public static final byte CHOICE_2 = 2;
    public static final byte ACTION_NONE = -1;
    public static final byte ACTION_0 = 0;
    public static final byte ACTION_1 = 1;
    public static final byte ACTION_2 = 2;
    public static final byte ACTION_3 = 3;
    public static final byte ACTION_4 = 4;
    public static final byte ACTION_5 = 5;
    public static final byte ACTION_6 = 6;
    public static final byte ACTION_7 = 7;
    public static final byte ACTION_8 = 8;
    public static final byte ACTION_9 = 9;
    public static final byte ACTION_10 = 10;
    public static final byte ACTION_11 = 11;
    public static final byte ACTION_12 = 12;
    public static final byte ACTION_13 = 13;
    public static final byte ACTION_14 = 14;
    /**
     * Both codes are negative. Byte-to-int widening keeps the sign, so they still compare equal to
     * int values -6 and -7.
     */
    public static final byte KEY_SOFT_LEFT = -6;
    public static final byte KEY_SOFT_RIGHT = -7;
    public static final byte STATUS_0 = 0;
    public static final byte STATUS_MINUS_1 = -1;
    public static final byte STATUS_MINUS_2 = -2;
    /**
     * DEFAULT_ITEM and ITEM_0 are both 0, so code comparing against either one matches the same
     * item.
     */
    public static final byte DEFAULT_ITEM = 0;
    public static final byte ITEM_0 = 0;
    public static final byte ITEM_1 = 1;
    public static final byte ITEM_2 = 2;
    public static final byte ITEM_3 = 3;
    public static final byte ITEM_4 = 4;
    public static final byte ITEM_5 = 5;
    public static final byte ITEM_6 = 6;
    public static final byte ITEM_7 = 7;
    public static final byte ITEM_8 = 8;
    public static final byte ITEM_9 = 9;
    public static final byte ITEM_10 = 10;
    public static final byte ITEM_11 = 11;
    public static final byte ITEM_12 = 12;
    public static final byte ITEM_STEP = 1;
    public static final byte SLOT_0 = 0;
    public static final byte SLOT_1 = 1;
    public static final byte SLOT_2 = 2;
    public static final byte SLOT_3 = 3;
    public static final byte SLOT_4 = 4;
    public static final byte SLOT_5 = 5;
    public static final byte SLOT_6 = 6;
    public static final byte SLOT_7 = 7;
    /**
     * SLOT_DEFAULT has the same value as SLOT_2, just as PHASE_DEFAULT below has the same value as
     * PHASE_3.
     */
    public static final byte SLOT_DEFAULT = 2;
    public static final byte PHASE_0 = 0;
    public static final byte PHASE_1 = 1;
    public static final byte PHASE_2 = 2;
    public static final byte PHASE_3 = 3;
    public static final byte PHASE_4 = 4;
    public static final byte PHASE_5 = 5;
    public static final byte PHASE_DEFAULT = 3;
    /**
     * These bound the values 0 to 4, which is one fewer than the PHASE_ values run to.
     */
    public static final byte RANGE_MIN = 0;
    public static final byte RANGE_MAX = 4;
    public static final byte EVENT_0 = 0;
    public static final byte EVENT_1 = 1;
    public static final byte EVENT_2 = 2;
    public static final byte EVENT_3 = 3;
    public static final byte EVENT_4 = 4;
    public static final byte EVENT_5 = 5;
    public static final byte EVENT_6 = 6;
    public static final byte EVENT_7 = 7;
    public static final byte EVENT_8 = 8;
    public static final byte EVENT_9 = 9;
    public static final byte EVENT_10 = 10;
    public static final byte EVENT_11 = 11;
    public static final byte EVENT_12 = 12;
    public static final byte EVENT_13 = 13;
    public static final byte EVENT_14 = 14;
    public static final byte EVENT_15 = 15;
    public static final byte EVENT_16 = 16;
    /**
     * The two list sizes differ by one, 5 and 6, and both count from LIST_START, 0.
     */
    public static final byte LIST_SIZE_SHORT = 5;
    public static final byte LIST_START = 0;
    public static final byte LIST_SIZE_LONG = 6;
    public static final byte TOGGLE_OFF = 0;
    public static final byte TOGGLE_ON = 1;
    /**
     * 8192 is 0x2000 and 16384 is 0x4000, each a single distinct bit. Both can be set in one int
     * without overlapping each other or the ROTATE_ angles, which are all below 0x2000.
     */
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    public static final int SPACING_1 = 1;
    public static final int SPACING_6 = 6;
    public static final int SPACING_2 = 2;
    public static final int SPACING_5 = 5;
    public static final int LINE_HEIGHT_22 = 22;
    public static final int LINE_HEIGHT_21 = 21;
    public static final int LINE_HEIGHT_20 = 20;
    /**
     * Colours are 0xRRGGBB ints: 0xFFFFFF, 0xFF0000, 0x000000 and 0x04C0EF. COLOR_TEXT repeats the
     * white value.
     */
    public static final int COLOR_WHITE = 16777215;
    public static final int COLOR_RED = 16711680;
    public static final int COLOR_BLACK = 0;
    public static final int COLOR_BLUE = 311535;
    public static final int COLOR_TEXT = 16777215;
    /**
     * ROW_HEIGHT is a byte with the same value as the int LINE_HEIGHT_22.
     */
    public static final byte ROW_HEIGHT = 22;
    public static final byte ROW_PADDING = 4;
    /**
     * The screen size is 160 high by 128 wide, as ints, unlike most of the byte fields here.
     */
    public static final int SCREEN_HEIGHT = 160;
    public static final int SCREEN_WIDTH = 128;
    public static final byte LAYOUT_10 = 10;
    public static final byte LAYOUT_5 = 5;
    public static final byte LAYOUT_20 = 20;
    public static final byte LAYOUT_24 = 24;
    public static final byte LAYOUT_17 = 17;
    public static final byte LAYOUT_36 = 36;
    public static final byte LAYOUT_40 = 40;
    public static final byte LAYOUT_33 = 33;
}
