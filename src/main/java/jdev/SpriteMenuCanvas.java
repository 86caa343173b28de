/*
 * Unpacks one packed resource into offset tables, texts, tile and sprite data, and loads images on
 * demand from a second resource, tracking each with a reference count. On top of that it drives a
 * start countdown, a title menu, blocking menus, dialogs and a help screen for a MapManager board.
 * The constructor parses the resource, loads sprite set 0 and starts a thread. That thread's run
 * method counts down, loads the interface sprites, creates the board and then loops over screen
 * states. Key and pointer callbacks record input in fields, and the loops on the run thread poll
 * those fields through readKey and pollPointer. Each loop repaints synchronously through
 * repaintNow, so paint draws from the same shared fields the loops set: selected, pageCount,
 * wrappedLines, currentOptions, progress and transitionType.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runnable supplies the thread started in the constructor, and CommandListener handles the single
 * command. Both feed the same polled key state.
 */
public class SpriteMenuCanvas extends Canvas implements Runnable, CommandListener
{
    /**
     * Both resources are opened with getResourceAsStream relative to this class. The first holds
     * the packed data, and the second holds the encoded images at the offsets listed in
     * sections[3].
     */
    private String resourcePath;
    private String resourceImagePath;
    protected Image[] images;
    private boolean showProgress;
    /**
     * One reference count per image. updateImageRefs drops an image when its count is 0 or less
     * and loads it when the count is above 0 and the image is missing.
     */
    private byte[] imageRefCounts;
    /**
     * Offset tables read from the start of the data. Each value is a byte offset from the start of
     * dataBytes, header included. Index 1 locates text blocks, 3 the images in the image resource,
     * 4 sprite sets and 5 boards.
     */
    private int[][] sections;
    /**
     * Two packed ints per tile, decoded by drawTile and computeTileBounds.
     */
    private int[] tiles;
    /**
     * Referenced by frame entries whose top bit is set; the low 31 bits of such an entry index
     * this array.
     */
    protected int[][] tileGroups;
    /**
     * Parallel to frameIds: for each id read in the constructor, frameGroups holds that entry's
     * list of int arrays.
     */
    protected int[][][] frameGroups;
    protected int[] frameIds;
    protected String[] texts;
    protected int[] charOffsets;
    /**
     * Negative key codes that readKey returns and the loops switch on. keyMap can translate other
     * incoming codes into these.
     */
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_FIRE = -5;
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_BACK = -8;
    public static final int KEY_CLEAR = -9;
    /**
     * Defaults of 128 by 128 hold until the resource's option block replaces them. Every layout
     * and clip reset here uses these values rather than getWidth or getHeight.
     */
    static short screenWidth = 128;
    static short screenHeight = 128;
    static byte flags = 0;
    /**
     * Pairs of incoming and replacement key codes, stored as signed bytes.
     */
    private byte[] keyMap;
    private Thread thread;
    /**
     * heldKey, repeatTimer, cooldown and pendingRelease are written by keyPressed and keyReleased
     * and consumed by readKey, which turns one press into a sequence of reads.
     */
    private int heldKey;
    private byte repeatTimer;
    private byte cooldown;
    private int pendingRelease;
    /**
     * Shared clock. In run it first counts the start screen down from 50, and after that menus,
     * dialogs and the main loop advance it for paint's animations.
     */
    private int frameCounter;
    /**
     * Holds the highlighted option in showMenu and drawList, but the first visible line in dialogs
     * and on the help screen. runDialog, runTextScreen and showMenu each reset it to 0.
     */
    private int selected;
    /**
     * Number of scroll positions for a dialog or the help screen; 0 means nothing scrolls.
     */
    private int pageCount;
    private int menuX;
    private int menuY;
    /**
     * Percentage for the loading bar, drawn by paint while it is above 0. The value -1 hides the
     * bar.
     */
    private byte progress;
    private byte visibleRows;
    protected Font font;
    protected byte lineHeight;
    /**
     * Holds 0 for the start countdown, 1 for the loading screen, 2 for help text, 100 for the
     * title menu and 101 for play on the board. Both run and paint switch on it.
     */
    private byte screenState;
    /**
     * Each set is laid out as loadSprites fills it. sprites holds set 2, whose pieces
     * drawBorderBox, drawSoftKeys, drawDigits and drawList draw, and backgroundSprites holds set 0
     * or 1.
     */
    protected Vector sprites;
    protected Vector backgroundSprites;
    protected Vector spriteCache;
    private MapManager board;
    private String[] helpLines;
    private boolean exitRequested;
    protected boolean paused;
    private boolean rightSoftKeyEnabled;
    /**
     * Non-null only while showMenu runs, so drawSoftKeys draws the open list from it.
     */
    private String[] currentOptions;
    private byte[] dataBytes;
    /**
     * Non-null only while runDialog runs, so paint draws the dialog box only then.
     */
    private String[] wrappedLines;
    private short textWidth;
    private short textHeight;
    private short textTop;
    private byte dialogFlags;
    private byte dialogState;
    private int[] dialogIcons;
    static final byte FLAG_LEFT = 1;
    static final byte FLAG_RIGHT = 2;
    static final byte FLAG_CLOSE = 4;
    static final byte FLAG_REPAINT = 8;
    /**
     * The value -1 means no screen wipe; paint draws strips only while it is 0 or more.
     */
    private byte transitionType;
    private byte transitionOffset;
    /**
     * Last pointer position and pressed flag. clearPointer sets the position to -1, which
     * pollPointer reads as no input.
     */
    protected short pointerX;
    protected short pointerY;
    protected short pointerDown;
    
    public SpriteMenuCanvas() {
        this.resourcePath = "/res.png";
        this.resourceImagePath = "/resimg.png";
        this.showProgress = true;
        this.keyMap = null;
        this.heldKey = 0;
        this.repeatTimer = 0;
        this.cooldown = 0;
        this.pendingRelease = 0;
        this.frameCounter = 0;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        // Every row spacing, menu height and dialog height here derives from this value, two
        // pixels taller than the font.
        this.lineHeight = (byte)(this.font.getHeight() + 2);
        this.sprites = new Vector();
        this.backgroundSprites = new Vector();
        this.spriteCache = new Vector();
        this.exitRequested = false;
        this.paused = false;
        this.rightSoftKeyEnabled = true;
        this.currentOptions = null;
        this.wrappedLines = null;
        this.dialogIcons = null;
        this.transitionType = -1;
        this.pointerDown = 0;
        try {
            final InputStream input = this.getClass().getResourceAsStream(this.resourcePath);
            final DataInputStream in = new DataInputStream(input);
            // header: section count in the top byte, option flag in bit 23, total size in the low 23 bits
            final int header = in.readInt();
            final boolean hasOptions = (header >> 23 & 0x1) != 0x0;
            this.sections = new int[header >> 24][];
            this.dataBytes = new byte[header & 0x7FFFFF];
            // Only bytes 4 onward are read into dataBytes, so the first four stay zero. That way
            // the offsets in sections count from the start of the resource, and the second stream
            // skips those four bytes to stay aligned.
            in.readFully(this.dataBytes, 4, this.dataBytes.length - 4);
            in.close();
            final ByteArrayInputStream byteIn = new ByteArrayInputStream(this.dataBytes);
            final DataInputStream data = new DataInputStream(byteIn);
            data.skip(4L);
            // Each section is a short-counted int array, and a section stored with count 0 becomes
            // null.
            for (int i = 0; i < this.sections.length; ++i) {
                this.sections[i] = (int[])this.readArray(data, 0, 1);
            }
            // The image count is the number of offsets in section 3.
            this.images = new Image[this.sections[3].length];
            this.imageRefCounts = new byte[this.images.length];
            // Because every count starts at 1, an image keeps a count above 0 until it is released
            // once more than it is acquired, so the first pass with bit 1 loads it.
            for (int i = 0; i < this.imageRefCounts.length; ++i) {
                this.imageRefCounts[i] = 1;
            }
            // This UTF string is read and discarded only to keep the stream in step.
            data.readUTF();
            this.texts = (String[])this.readArray(data, 0, 0);
            this.charOffsets = (int[])this.readArray(data, 0, 1);
            // The short read here is the tile count, and doubling it gives the int count, which is
            // passed to readArray as a fixed length so no count prefix is read. Example: 40 tiles
            // read 80 ints.
            this.tiles = new int[data.readShort() << 1];
            this.tiles = (int[])this.readArray(data, this.tiles.length, 1);
            this.tileGroups = new int[data.readShort()][];
            for (int i = 0; i < this.tileGroups.length; ++i) {
                this.tileGroups[i] = (int[])this.readArray(data, 0, 1);
            }
            // The number of frame entries is a single byte, and each entry's array count is
            // another byte.
            this.frameIds = new int[data.readByte()];
            this.frameGroups = new int[this.frameIds.length][][];
            for (int i = 0; i < this.frameIds.length; ++i) {
                this.frameIds[i] = data.readInt();
                final byte size = data.readByte();
                this.frameGroups[i] = new int[size][];
                for (int j = 0; j < size; ++j) {
                    this.frameGroups[i][j] = (int[])this.readArray(data, 0, 1);
                }
            }
            // The stream carries the global flags, the screen size and the key remapping only when
            // bit 23 of the header is set; otherwise the static defaults stay.
            if (hasOptions) {
                SpriteMenuCanvas.flags = data.readByte();
                SpriteMenuCanvas.screenWidth = data.readShort();
                SpriteMenuCanvas.screenHeight = data.readShort();
                final byte keyPairs = data.readByte();
                if (keyPairs > 0) {
                    // keyMap holds that many pairs of incoming key code and replacement code.
                    this.keyMap = (byte[])this.readArray(data, keyPairs << 1, 3);
                }
            }
            data.close();
            // Loading set 0 with its images runs the first image load pass.
            this.loadSprites(0, this.backgroundSprites, true);
            (this.thread = new Thread(this)).start();
            // This single command is handled by commandAction as a tap of the left soft key.
            this.addCommand(new Command("\u83dc\u5355", Command.ITEM, 0));
            this.setCommandListener(this);
        }
        catch (Exception ex) {}
    }
    
    
    /**
     * Pressing and releasing at once queues exactly one left soft key: keyReleased sets
     * pendingRelease, and the next readKey returns the key and then clears it.
     */
    public void commandAction(final Command cmd, final Displayable d) {
        this.keyPressed(KEY_SOFT_LEFT);
        this.keyReleased(KEY_SOFT_LEFT);
    }
    
    /**
     * Mode 0 only decrements the board's image counts and runs no load pass, so the pass in the
     * next loadBoard frees whatever reached 0 while keeping shared images. Every reference is
     * nulled so that a read that fails partway leaves fields null rather than holding the old
     * board.
     */
    void resetBoard(final MapManager board) {
        board.sprites.removeAllElements();
        board.entities.removeAllElements();
        this.updateImageRefs(board.imageIds, 0);
        board.imageIds = null;
        board.label = null;
        board.tileParams = null;
        board.bitMasks = null;
        board.tileIds = null;
        board.labels = null;
        board.actionTables = null;
        board.grid = null;
    }
    
    /**
     * Loads the board at index from the offset in sections[5]. Returns false only for a bad index.
     * Read errors are swallowed and still return true, with whatever fields were filled.
     */
    boolean loadBoard(final int index, final MapManager board, final boolean load) {
        // The old board's images are released before the new ones are counted and, with load set,
        // loaded. Images both boards share keep a positive count and stay in memory.
        this.resetBoard(board);
        // Shows a 5 percent bar before parsing, since paint draws the bar while progress is above
        // 0.
        this.progress = 5;
        this.repaintNow();
        if (this.sections[5] == null || index < 0 || index >= this.sections[5].length) {
            return false;
        }
        final ByteArrayInputStream byteIn = new ByteArrayInputStream(this.dataBytes);
        final DataInputStream in = new DataInputStream(byteIn);
        try {
            try {
                // Since dataBytes includes the header bytes, the stored offset can be skipped to
                // directly from the start.
                in.skip(this.sections[5][index]);
                board.label = in.readUTF();
                board.imageIds = (short[])this.readArray(in, 0, 2);
                final String[] labels = (String[])this.readArray(in, 0, 0);
                final int[] commands = (int[])this.readArray(in, 0, 1);
                // tileParams is always 12 bytes and bitMasks always 5 ints; neither has a count
                // prefix.
                board.tileParams = new byte[12];
                in.read(board.tileParams);
                board.bitMasks = (int[])this.readArray(in, 5, 1);
                // The short read first is a pair count, and doubling it gives the number of
                // shorts. Example: 6 pairs read 12 shorts.
                board.tileIds = (short[])this.readArray(in, in.readShort() * 2, 2);
                // Exactly two index arrays follow, each prefixed with a short byte count.
                for (int i = 0; i < 2; ++i) {
                    final short count = in.readShort();
                    board.tileIndexes[i] = new byte[count];
                    in.read(board.tileIndexes[i]);
                }
                final short tableCount = in.readShort();
                // Slot 0 takes the labels and actions read at the top of the record, and the
                // tableCount further pairs follow.
                board.labels = new String[tableCount + 1][];
                board.actionTables = new int[tableCount + 1][];
                board.labels[0] = labels;
                board.actionTables[0] = commands;
                for (int j = 0; j < tableCount; ++j) {
                    board.labels[j + 1] = (String[])this.readArray(in, 0, 0);
                    board.actionTables[j + 1] = (int[])this.readArray(in, 0, 1);
                }
                // Columns and rows are single bytes, and each grid row is read as exactly that
                // many ints with no count prefix.
                final byte columns = in.readByte();
                final byte rows = in.readByte();
                board.grid = new int[rows][];
                for (int k = 0; k < rows; ++k) {
                    board.grid[k] = (int[])this.readArray(in, columns, 1);
                }
                // Slots 8 and 9 take the map size in pixels and slots 10 and 11 the size in cells.
                // Example: 20 columns with tileParams[6] of 8 gives 160.
                board.viewport[8] = (short)(columns * board.tileParams[6]);
                board.viewport[9] = (short)(rows * board.tileParams[8]);
                board.viewport[10] = columns;
                board.viewport[11] = rows;
            }
            catch (Exception ex) {}
            in.close();
            // This runs even after a failed read. With load false the images are only counted
            // (mode 1) and stay unloaded until a later pass with bit 1.
            this.updateImageRefs(board.imageIds, load ? 3 : 1);
        }
        catch (Exception ex2) {}
        // Clears the bar on every path that got past the index check.
        this.progress = -1;
        return true;
    }
    
    /**
     * Type codes: 0 UTF strings, 1 ints, 2 shorts, 3 raw bytes. If count is 0 or less, a short
     * count is read from the stream instead. A stored count of 0 or less yields null, never an
     * empty array.
     */
    protected Object readArray(final DataInputStream in, int count, final int type) throws Exception {
        if (count <= 0) {
            count = in.readShort();
        }
        if (count <= 0) {
            return null;
        }
        switch (type) {
            case 0: {
                final String[] strings = new String[count];
                for (int i = 0; i < count; ++i) {
                    strings[i] = in.readUTF();
                }
                return strings;
            }
            case 1: {
                final int[] ints = new int[count];
                for (int j = 0; j < count; ++j) {
                    ints[j] = in.readInt();
                }
                return ints;
            }
            case 2: {
                final short[] shorts = new short[count];
                for (int k = 0; k < count; ++k) {
                    shorts[k] = in.readShort();
                }
                return shorts;
            }
            case 3: {
                final byte[] bytes = new byte[count];
                in.read(bytes);
                return bytes;
            }
            default: {
                return null;
            }
        }
    }
    
    /**
     * Writes the same short-count layout that readArray reads. A null value becomes count 0, which
     * readArray turns back into null. Only types 1 and 2 are written, and any other type writes
     * nothing for a non-null value.
     */
    protected void writeArray(final DataOutputStream out, final Object values, final int type) throws Exception {
        if (values == null) {
            out.writeShort(0);
            return;
        }
        switch (type) {
            case 1: {
                final int[] ints = (int[])values;
                out.writeShort(ints.length);
                for (int j = 0; j < ints.length; ++j) {
                    out.writeInt(ints[j]);
                }
                break;
            }
            case 2: {
                final short[] shorts = (short[])values;
                out.writeShort(shorts.length);
                for (int k = 0; k < shorts.length; ++k) {
                    out.writeShort(shorts[k]);
                }
                break;
            }
        }
    }
    
    /**
     * Reads one value from a table filled by loadTextBlock. Element 1 holds descriptors, and row
     * sits at elements 2 * row + 2 (strings) and 2 * row + 3 (ints). Descriptor bytes from low to
     * high are type, int index, shift (or string index when the type is 0), and bit width. Example:
     * 0x04030201 yields (ints[2] >> 3) & 0xF.
     */
    int readPacked(final Vector table, final int row, final int field, final String[] text) {
        final int element = row * 2 + 2;
        // Returns 0 if there are fewer elements than the row needs, or if the descriptor index is
        // past the end.
        if (element + 1 >= table.size()) {
            return 0;
        }
        final int[] descriptors = (int[])table.elementAt(1);
        if (field >= descriptors.length) {
            return 0;
        }
        final int descriptor = descriptors[field];
        final int intIndex = descriptor >> 8 & 0xFF;
        final int shift = descriptor >> 16 & 0xFF;
        final int width = descriptor >> 24 & 0xFF;
        if ((descriptor & 0xFF) == 0x0) {
            // String values go out through text[0], and the return value is then 0.
            if (text != null) {
                text[0] = ((String[])table.elementAt(element))[shift];
            }
            return 0;
        }
        int value = ((int[])table.elementAt(element + 1))[intIndex] >> shift;
        // The width check matters because in Java 1 << 32 wraps to 1, which would turn the mask
        // into 0; widths of 32 or more keep every shifted bit.
        if (width < 32) {
            value &= (1 << width) - 1;
        }
        return value;
    }
    
    /**
     * With bit 0 of mode set, each listed image gains one reference; otherwise it loses one.
     * Indexes outside the image table are ignored. Bit 1 then drops every image whose count is 0 or
     * less and loads every counted image that is still missing. This lets a release (bit 1 clear)
     * followed by an acquire keep shared images.
     */
    void updateImageRefs(final short[] imageIds, final int mode) {
        if (imageIds != null) {
            for (int i = 0; i < imageIds.length; ++i) {
                final short image = imageIds[i];
                if (image >= 0 && image < this.images.length) {
                    if ((mode & 0x1) != 0x0) {
                        ++this.imageRefCounts[image];
                    }
                    else {
                        --this.imageRefCounts[image];
                    }
                }
            }
        }
        if ((mode & 0x2) != 0x0) {
            int missing = 0;
            for (int j = 0; j < this.imageRefCounts.length; ++j) {
                // A count at or below 0 drops this canvas's reference to the image. Counted images
                // with no image are tallied first so that progress can be shown as a fraction of
                // them.
                if (this.imageRefCounts[j] <= 0) {
                    this.images[j] = null;
                }
                else if (this.images[j] == null) {
                    ++missing;
                }
            }
            if (missing > 0) {
                // The bar appears only after startup, when screenState is above 1.
                if (this.screenState > 1) {
                    this.progress = 10;
                    this.repaintNow();
                }
                int loaded = 0;
                try {
                    final InputStream input = this.getClass().getResourceAsStream(this.resourceImagePath);
                    final DataInputStream in = new DataInputStream(input);
                    // Images are stored in index order, and the stream moves to the first one's
                    // offset.
                    in.skipBytes(this.sections[3][0]);
                    for (int k = 0; k < this.imageRefCounts.length; ++k) {
                        if (this.imageRefCounts[k] > 0 && this.images[k] == null) {
                            // Each record is a short length and then the encoded bytes that
                            // Image.createImage decodes. After a read the stream sits at the next
                            // offset only if each offset gap equals 2 plus that record's length.
                            final short length = in.readShort();
                            final byte[] bytes = new byte[length];
                            in.readFully(bytes);
                            this.images[k] = Image.createImage(bytes, 0, length);
                            if (this.screenState > 1) {
                                // Example: with 4 missing images the first load sets 10 + 90 * 1 /
                                // 4 = 32, and the fourth sets 100.
                                this.progress = (byte)(10 + 90 * ++loaded / missing);
                                this.repaintNow();
                            }
                        }
                        else if (k + 1 < this.imageRefCounts.length) {
                            // A skipped image moves the stream by the gap to the next offset, and
                            // the last image needs no skip.
                            in.skipBytes(this.sections[3][k + 1] - this.sections[3][k]);
                        }
                    }
                    // Hides the bar and repaints unless progress was already -1; a progress of 0
                    // also counts here.
                    if (this.progress >= 0) {
                        this.progress = -1;
                        this.repaintNow();
                    }
                    in.close();
                }
                catch (Exception ex) {}
            }
        }
    }
    
    /**
     * Only the counts are released (mode 0). The images are freed by the next pass that has bit 1
     * set, such as the one in a following loadSprites.
     */
    void releaseSprites(final Vector spriteSet) {
        if (spriteSet.size() > 0) {
            this.updateImageRefs((short[])spriteSet.elementAt(0), 0);
        }
        spriteSet.removeAllElements();
    }
    
    /**
     * Element 0 of the set holds the image indexes, and element 1 holds the frame ints that
     * drawSpriteSet uses. The old set is released first, and images are loaded only when load is
     * set. Always returns true.
     */
    boolean loadSprites(final int index, final Vector spriteSet, final boolean load) {
        // Releasing before counting matters when the same Vector is reloaded: images that the old
        // and new set share stay above 0 through the pass and are not reloaded.
        this.releaseSprites(spriteSet);
        final ByteArrayInputStream byteIn = new ByteArrayInputStream(this.dataBytes);
        final DataInputStream in = new DataInputStream(byteIn);
        short[] imageIds = null;
        try {
            try {
                // An index outside sections[4] throws into the catch below, which leaves the set
                // empty so drawSpriteSet draws nothing.
                in.skip(this.sections[4][index]);
                imageIds = (short[])this.readArray(in, 0, 2);
                final int[] frames = (int[])this.readArray(in, 0, 1);
                spriteSet.addElement(imageIds);
                spriteSet.addElement(frames);
            }
            catch (Exception ex) {}
            in.close();
            // A null imageIds after a failed read skips the counting, but with load set the pass
            // still runs.
            this.updateImageRefs(imageIds, load ? 3 : 1);
        }
        catch (Exception ex2) {}
        return true;
    }
    
    /**
     * Layout: a count, a block count, that many strings and descriptor ints, then per-block string
     * and int counts, followed by every block. The resulting table is what readPacked indexes.
     */
    boolean loadTextBlock(final int index, final Vector table) {
        // The table is cleared first, so after a failed read it holds only what was read from this
        // block.
        table.removeAllElements();
        final ByteArrayInputStream byteIn = new ByteArrayInputStream(this.dataBytes);
        final DataInputStream in = new DataInputStream(byteIn);
        try {
            try {
                // The block is found by its offset in sections[1].
                in.skip(this.sections[1][index]);
                final short fieldCount = in.readShort();
                final short rowCount = in.readShort();
                final String[] fieldNames = (String[])this.readArray(in, fieldCount, 0);
                final int[] descriptors = (int[])this.readArray(in, fieldCount, 1);
                table.addElement(fieldNames);
                table.addElement(descriptors);
                final short stringCount = in.readShort();
                final short intCount = in.readShort();
                // Each row adds two elements, strings then ints, which is why readPacked finds a
                // row at 2 * row + 2 and 2 * row + 3.
                for (int i = 0; i < rowCount; ++i) {
                    final String[] strings = new String[stringCount];
                    for (int j = 0; j < stringCount; ++j) {
                        strings[j] = in.readUTF();
                    }
                    table.addElement(strings);
                    final int[] ints = new int[intCount];
                    for (int k = 0; k < intCount; ++k) {
                        ints[k] = in.readInt();
                    }
                    table.addElement(ints);
                }
            }
            catch (Exception ex) {}
            in.close();
        }
        catch (Exception ex2) {}
        return true;
    }
    
    /**
     * The frame wraps modulo the frame count, so a growing frame counter loops the animation. If
     * entry is below 0, every tile of a group is drawn; otherwise only that entry.
     */
    void drawTiles(final Graphics g, final int[] frames, int x, int y, final int frame, int entry, final short[] clip) {
        // Example: with 4 frames, frame 9 draws frames[1].
        final int index = frame % frames.length;
        // A single entry is wrapped in an array so that plain tiles and groups go through the same
        // loop.
        int[] entries = { frames[index] };
        // a set top bit refers to a group of tiles; each entry packs tile index (11 bits) and x/y offsets (10 bits each, biased by 512)
        if (entries[0] >> 31 != 0) {
            entries = this.tileGroups[entries[0] & Integer.MAX_VALUE];
        }
        for (int i = 0; i < entries.length; ++i) {
            if (entry < 0 || i == entry) {
                // Example: an x field of 500 places the tile 12 pixels left of x.
                this.drawTile(g, entries[i] >> 20 & 0x7FF, x + (entries[i] >> 10 & 0x3FF) - 512, y + (entries[i] & 0x3FF) - 512, clip, 0);
            }
        }
    }
    
    void drawSpriteSet(final Graphics g, final Vector spriteSet, final int x, final int y, final int frame, final int entry) {
        // A set with fewer than two elements, such as one that failed to load or was released,
        // draws nothing.
        if (spriteSet.size() < 2) {
            return;
        }
        final int[] frames = (int[])spriteSet.elementAt(1);
        this.drawTiles(g, frames, x, y, frame, entry, null);
    }
    
    /**
     * Each tile takes two ints in tiles. The first packs the image index (top byte) and source x
     * and y (12 bits each, biased by 2048). The second packs width and height (12 bits each). The
     * tile is centred on (x, y), and shiftX shifts the source x. Example: a source x field of 2058
     * means 10.
     */
    protected void drawTile(final Graphics g, final int tile, final int x, final int y, final short[] clip, final int shiftX) {
        // The index is doubled because each tile takes two ints.
        final int index = tile << 1;
        final Image image = this.images[this.tiles[index] >> 24 & 0xFF];
        final int srcX = (this.tiles[index] >> 12 & 0xFFF) - 2048 + shiftX;
        final int srcY = (this.tiles[index] & 0xFFF) - 2048;
        final int width = this.tiles[index + 1] >> 12 & 0xFFF;
        final int height = this.tiles[index + 1] & 0xFFF;
        if (image == null) {
            return;
        }
        // Halving with a shift centres the tile, with the extra pixel of an odd size going right
        // or down. Example: width 7 at x 20 spans 17 to 24.
        final int left = x - (width >> 1);
        final int top = y - (height >> 1);
        int clipLeft = left;
        int clipTop = top;
        int clipRight = clipLeft + width;
        int clipBottom = clipTop + height;
        // When given, clip is a left, top, right, bottom clip rectangle in screen pixels.
        if (clip != null) {
            if (clipLeft < clip[0]) {
                clipLeft = clip[0];
            }
            if (clipTop < clip[1]) {
                clipTop = clip[1];
            }
            if (clipRight > clip[2]) {
                clipRight = clip[2];
            }
            if (clipBottom > clip[3]) {
                clipBottom = clip[3];
            }
        }
        if (clipRight <= clipLeft || clipBottom <= clipTop) {
            return;
        }
        g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        // The whole image is drawn shifted by the source position, and the clip limits what shows
        // to the tile's rectangle.
        g.drawImage(image, left - srcX, top - srcY, Graphics.TOP | Graphics.LEFT);
        // The clip is reset to the full screen afterwards, so a clip the caller set before this
        // call does not survive it.
        g.setClip(0, 0, SpriteMenuCanvas.screenWidth, SpriteMenuCanvas.screenHeight);
    }
    
    /**
     * Writes the tile's rectangle centred on (x, y) as left, top, right, bottom, using the same
     * halving as drawTile. The results are cast to short.
     */
    void computeTileBounds(final int x, final int y, final int tile, final short[] bounds) {
        final int index = tile << 1;
        final int width = this.tiles[index + 1] >> 12 & 0xFFF;
        final int height = this.tiles[index + 1] & 0xFFF;
        bounds[0] = (short)(x - (width >> 1));
        bounds[1] = (short)(y - (height >> 1));
        bounds[2] = (short)(bounds[0] + width);
        bounds[3] = (short)(bounds[1] + height);
    }
    
    /**
     * Writes the union of the tiles' rectangles into bounds as left, top, right, bottom. The first
     * tile sets it and the rest widen it. An empty group leaves bounds unchanged.
     */
    void computeGroupBounds(final int x, final int y, final int entry, final short[] bounds) {
        final short[] tileBounds = { 0, 0, 0, 0 };
        int[] entries = { entry };
        // Uses the same top-bit test as drawTiles: a group is looked up in tileGroups, and
        // otherwise the single entry is used.
        if (entry >> 31 != 0) {
            entries = this.tileGroups[entry & Integer.MAX_VALUE];
        }
        if (entries.length <= 0) {
            return;
        }
        for (int i = 0; i < entries.length; ++i) {
            final int tile = entries[i] >> 20 & 0x7FF;
            final int dx = (entries[i] >> 10 & 0x3FF) - 512;
            final int dy = (entries[i] & 0x3FF) - 512;
            // The first tile overwrites bounds, so whatever bounds held before is ignored for a
            // non-empty group.
            if (i == 0) {
                this.computeTileBounds(x + dx, y + dy, tile, bounds);
            }
            else {
                this.computeTileBounds(x + dx, y + dy, tile, tileBounds);
                if (bounds[0] > tileBounds[0]) {
                    bounds[0] = tileBounds[0];
                }
                if (bounds[1] > tileBounds[1]) {
                    bounds[1] = tileBounds[1];
                }
                if (bounds[2] < tileBounds[2]) {
                    bounds[2] = tileBounds[2];
                }
                if (bounds[3] < tileBounds[3]) {
                    bounds[3] = tileBounds[3];
                }
            }
        }
    }
    
    /**
     * Intersects rect with clip in place and returns whether the result is non-empty. When the
     * horizontal range is empty, the vertical fields are not touched.
     */
    static boolean clipRect(final short[] clip, final short[] rect) {
        rect[0] = (short)Math.max(clip[0], rect[0]);
        rect[2] = (short)Math.min(clip[2], rect[2]);
        if (rect[2] <= rect[0]) {
            return false;
        }
        rect[1] = (short)Math.max(clip[1], rect[1]);
        rect[3] = (short)Math.min(clip[3], rect[3]);
        return rect[3] > rect[1];
    }
    
    // replaces %0..%9 with the matching argument
    String formatTemplate(final String template, final String[] args) {
        // Example: "a%0b%1" with {"x"} gives "axb", since %1 has no argument, and "%%" gives "%".
        // A '%' must always be followed by another character.
        String result = "";
        for (int i = 0; i < template.length(); ++i) {
            final char c = template.charAt(i);
            if (c != '%') {
                result = result.concat(String.valueOf(c));
            }
            else {
                final char next = template.charAt(++i);
                if (next >= '0' && next <= '9') {
                    final int arg = next - '0';
                    if (arg < args.length && args[arg] != null) {
                        result = result.concat(args[arg]);
                    }
                }
                else {
                    result = result.concat(String.valueOf(next));
                }
            }
        }
        return result;
    }
    
    /**
     * serviceRepaints waits until the queued paint has run, so a loop on the run thread sees each
     * frame drawn before it continues.
     */
    void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }
    
    void sleep(final int millis) {
        try {
            Thread.sleep(millis);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Returns the given line of texts[text], split at newlines. A text or line out of range yields
     * an empty string.
     */
    String getLine(final int text, final int line) {
        if (text < 0 || text >= this.texts.length) {
            return "";
        }
        String rest = this.texts[text];
        int skip = line;
        while (rest.length() > 0) {
            final int index = rest.indexOf('\n');
            String current;
            if (index < 0) {
                current = rest;
                rest = "";
            }
            else {
                current = rest.substring(0, index);
                rest = rest.substring(index + 1);
            }
            if (skip <= 0) {
                return current;
            }
            --skip;
        }
        return "";
    }
    
    /**
     * lines must hold at least one string, and widths, when given, at least as many slots. Returns
     * the widest width.
     */
    int measureWidth(final String[] lines, final int[] widths) {
        if (lines == null) {
            return 0;
        }
        int widest = this.font.stringWidth(lines[0]);
        if (widths != null) {
            widths[0] = widest;
        }
        for (int i = 1; i < lines.length; ++i) {
            final int width = this.font.stringWidth(lines[i]);
            if (widths != null) {
                widths[i] = width;
            }
            if (widest < width) {
                widest = width;
            }
        }
        return widest;
    }
    
    /**
     * Unlike wrapText, this always returns at least one element and keeps a trailing empty line:
     * "a\n" gives {"a", ""}.
     */
    String[] splitLines(String text) {
        int index;
        final Vector lines = new Vector();
        while ((index = text.indexOf('\n')) >= 0) {
            lines.addElement(text.substring(0, index));
            text = text.substring(index + 1);
        }
        lines.addElement(text);
        final String[] result = new String[lines.size()];
        for (int i = 0; i < lines.size(); ++i) {
            result[i] = (String)lines.elementAt(i);
        }
        lines.removeAllElements();
        return result;
    }
    
    /**
     * Breaks before any character that would push the line past maxWidth pixels. Newlines always
     * break, and a trailing empty line is dropped.
     */
    String[] wrapText(final String text, final int maxWidth) {
        final Vector lines = new Vector();
        final int length = text.length();
        String line = "";
        for (int i = 0; i < length; ++i) {
            final char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(line);
                line = "";
            }
            else {
                final String longer = line.concat(String.valueOf(c));
                // Each character is measured by adding it to the line, so the check matches the
                // font exactly at the cost of one stringWidth call per character.
                if (this.font.stringWidth(longer) > maxWidth) {
                    lines.addElement(line);
                    line = String.valueOf(c);
                }
                else {
                    line = longer;
                }
            }
        }
        if (line.length() > 0) {
            lines.addElement(line);
        }
        final String[] result = new String[lines.size()];
        for (int j = 0; j < lines.size(); ++j) {
            result[j] = (String)lines.elementAt(j);
        }
        lines.removeAllElements();
        return result;
    }
    
    /**
     * The shadow goes first, one pixel right and down, so the main colour lands on top. The
     * graphics colour is left set to color.
     */
    static void drawShadowString(final String text, final int x, final int y, final Graphics graphics, final int color, final int shadowColor) {
        graphics.setColor(shadowColor);
        graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(color);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Text starts right of the icon, if any, and from line firstLine on. One row less is used when
     * the dialog shows buttons, and lines after the first get a separator.
     */
    void drawTextBox(final Graphics g, final int x, int y, final int width, final int height, final String[] lines, final int firstLine, final int[] dialogIcons) {
        // The fill and edge pieces come from drawBorderBox, so the sprites set must already be
        // loaded.
        drawBorderBox(g, x, y, width, height, 0xEBFFB4);
        int indent = 0;
        if (dialogIcons != null) {
            final short[] iconBounds = { 0, 0, 0, 0 };
            this.computeGroupBounds(0, 0, dialogIcons[0], iconBounds);
            // Drawing at x minus the group's left and y minus its top moves the icon group's
            // top-left corner onto the box corner, and indent then becomes the group's width.
            this.drawTiles(g, dialogIcons, x - iconBounds[0], y - iconBounds[1], this.frameCounter, -1, null);
            indent += iconBounds[2] - iconBounds[0];
        }
        g.setClip(x, y, width, height);
        ++y;
        int rows = height / this.lineHeight;
        // Dialog buttons take the last row, so one text row fewer is drawn while a dialog with a
        // button flag is open. The help screen draws with wrappedLines null and gets every row.
        if (this.wrappedLines != null && (this.dialogFlags & (FLAG_LEFT | FLAG_RIGHT | FLAG_CLOSE)) != 0x0) {
            --rows;
        }
        for (int row = 0; row < rows; ++row) {
            final int line = row + firstLine;
            if (line >= lines.length) {
                break;
            }
            if (row > 0) {
                g.setColor(0xD1E599);
                g.drawLine(x + indent, y - 1, x + width - 1, y - 1);
            }
            // lines starting with '#' are headings
            if (lines[line].length() > 0 && lines[line].charAt(0) == '#') {
                // Headings are drawn one pixel lower and push the rows after them down two pixels
                // in total.
                drawShadowString(lines[line].substring(1), x + indent + 1, ++y, g, 0x00007F, 0xCFCFCF);
                ++y;
            }
            else {
                drawShadowString(lines[line], indent + x + 1, y, g, 0x005F00, 0xCFCFCF);
            }
            y += this.lineHeight;
        }
        g.setClip(0, 0, SpriteMenuCanvas.screenWidth, SpriteMenuCanvas.screenHeight);
        // The scroll arrows depend on selected and pageCount as set by runDialog or runTextScreen:
        // one shows once scrolled past the top, the other while more positions remain.
        if (this.selected > 0) {
            this.drawSpriteSet(g, this.sprites, SpriteMenuCanvas.screenWidth / 2 + 1, SpriteMenuCanvas.screenHeight - 1, 1, 0);
        }
        if (this.selected + 1 < this.pageCount) {
            this.drawSpriteSet(g, this.sprites, SpriteMenuCanvas.screenWidth / 2 - 1, SpriteMenuCanvas.screenHeight - 1, 1, 3);
        }
    }
    
    /**
     * Digits plus '-', '/' and '+' (glyphs 10, 11, 12) come from one tile whose source x moves 5
     * pixels per glyph, so '+' reads from 60 pixels to the right. Each character advances 6
     * pixels, and other characters leave a gap. With alignRight set, x is the right edge.
     */
    protected void drawDigits(final Graphics graphics, int x, final int y, final String text, final boolean alignRight, final short[] clip) {
        if (alignRight) {
            x -= text.length() * 6;
        }
        // Reads frame 3 of the interface set directly, so sprites must already hold set 2; with
        // fewer than four frames nothing is drawn.
        final int[] frames = (int[])this.sprites.elementAt(1);
        if (frames.length < 4) {
            return;
        }
        final int tile = frames[3] >> 20 & 0x7FF;
        final int dx = (frames[3] >> 10 & 0x3FF) - 512;
        final int dy = (frames[3] & 0x3FF) - 512;
        for (int i = 0; i < text.length(); ++i) {
            final char c = text.charAt(i);
            int glyph = c - '0';
            switch (c) {
                case '+': {
                    glyph = 12;
                    break;
                }
                case '-': {
                    glyph = 10;
                    break;
                }
                case '/': {
                    glyph = 11;
                    break;
                }
            }
            // Characters outside the glyph table, such as a space, still advance 6 pixels.
            if (glyph < 0 || glyph > 12) {
                x += 6;
            }
            else {
                this.drawTile(graphics, tile, dx + x, dy + y, clip, glyph * 5);
                x += 6;
            }
        }
    }
    
    /**
     * Fills the box, then draws corner pieces 0 to 3 of frame 0 clockwise from the top-left. Piece
     * 4 repeats along the top and bottom every 10 pixels and piece 5 along the sides every 8.
     * Example: width 40 places top pieces at x + 10 and x + 20. The bottom and right pieces sit 4
     * pixels further out than the top and left ones.
     */
    protected void drawBorderBox(final Graphics g, final int x, final int y, final int width, final int height, final int color) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
        this.drawSpriteSet(g, this.sprites, x, y, 0, 0);
        this.drawSpriteSet(g, this.sprites, x + width, y, 0, 1);
        this.drawSpriteSet(g, this.sprites, x + width, y + height, 0, 2);
        this.drawSpriteSet(g, this.sprites, x, y + height, 0, 3);
        for (int i = 10; i < width - 10; i += 10) {
            this.drawSpriteSet(g, this.sprites, i + x, y, 0, 4);
            this.drawSpriteSet(g, this.sprites, i + x, y + height + 4, 0, 4);
        }
        for (int j = 8; j < height - 8; j += 8) {
            this.drawSpriteSet(g, this.sprites, x, y + j, 0, 5);
            this.drawSpriteSet(g, this.sprites, width + x + 4, y + j, 0, 5);
        }
    }
    
    /**
     * Flags: bit 0 lets left and right move, bit 1 up and down, and bit 2 wraps at both ends. Down
     * and right move forward. With count = 3 and wrap, index 2 plus down becomes 0.
     */
    static int moveSelection(int index, final int count, final int key, final int flags) {
        if ((key == KEY_DOWN && (flags & 0x2) != 0x0) || (key == KEY_RIGHT && (flags & 0x1) != 0x0)) {
            if (index + 1 < count) {
                ++index;
            }
            else if ((flags & 0x4) != 0x0) {
                index = 0;
            }
        }
        if ((key == KEY_UP && (flags & 0x2) != 0x0) || (key == KEY_LEFT && (flags & 0x1) != 0x0)) {
            if (index > 0) {
                --index;
            }
            else if ((flags & 0x4) != 0x0) {
                index = count - 1;
            }
        }
        return index;
    }
    
    /**
     * Blocks the calling thread until fire or the left soft key returns the selected index, or
     * back or the right soft key (when allowed) returns -1. A negative x or y centres the list.
     * Needs the board created in run(), since it writes board.dirtyFlags.
     */
    int showMenu(final String[] currentOptions, int visibleRows, final int x, final int y, final boolean rightSoftKeyEnabled) {
        // A row count of 0, a negative count or one above the number of options shows every
        // option.
        if (visibleRows > currentOptions.length || visibleRows <= 0) {
            visibleRows = currentOptions.length;
        }
        this.rightSoftKeyEnabled = rightSoftKeyEnabled;
        this.currentOptions = currentOptions;
        this.selected = 0;
        this.frameCounter = 0;
        this.visibleRows = (byte)visibleRows;
        this.menuX = x;
        this.menuY = y;
        final int[] widths = new int[this.currentOptions.length];
        // The list is as wide as its widest option plus 16 pixels. drawList measures again with
        // the same rule when painting.
        final int width = this.measureWidth(this.currentOptions, widths) + 16;
        final int height = this.lineHeight * visibleRows;
        int left = x;
        int top = y;
        if (left < 0) {
            left = SpriteMenuCanvas.screenWidth - width >> 1;
        }
        if (top < 0) {
            top = SpriteMenuCanvas.screenHeight - height >> 1;
        }
        // The board's dirtyFlags is set to 127 before the loop and again after it, as each overlay
        // here does when it opens or closes.
        this.board.dirtyFlags = 127;
        // Clearing the key state first keeps the key that opened the menu from acting inside it.
        this.readKey(true);
        boolean running = true;
        while (running) {
            ++this.frameCounter;
            final int pollPointer = this.pollPointer();
            this.clearPointer();
            if (pollPointer != -1) {
                final int px = pollPointer >> 16;
                final int py = pollPointer & 0xFFFF;
                // The list scrolls so the selected option sits on the last visible row: 5 options,
                // 3 rows and selected 4 give first row 2, showing options 2, 3 and 4. Pointer rows
                // use the same layout that drawList paints.
                int firstRow = this.selected - visibleRows + 1;
                if (firstRow < 0) {
                    firstRow = 0;
                }
                int rowTop = top + 1;
                // Strips 8 pixels tall just above and below the list act as the up and down
                // arrows.
                if (contains(new int[] { left + 2, top - 8, left + width - 4, top }, px, py)) {
                    this.keyPressed(KEY_UP);
                    this.keyReleased(KEY_UP);
                }
                if (contains(new int[] { left + 2, top + height, left + width - 4, top + height + 8 }, px, py)) {
                    this.keyPressed(KEY_DOWN);
                    this.keyReleased(KEY_DOWN);
                }
                for (int i = 0; i < visibleRows; ++i) {
                    final int option = (i + firstRow) % this.currentOptions.length;
                    if (contains(new int[] { left + 2, rowTop, left + width - 4, rowTop + this.lineHeight }, px, py)) {
                        // A tap on the selected row confirms it like the left soft key, while a
                        // tap on another row only selects it.
                        if (this.selected == option) {
                            this.keyPressed(KEY_SOFT_LEFT);
                            this.keyReleased(KEY_SOFT_LEFT);
                        }
                        else {
                            this.selected = option;
                        }
                    }
                    rowTop += this.lineHeight;
                }
            }
            final int key = this.readKey(false);
            if (key != 0) {
                // Flag value 7 lets all four directions move and wrap, so up from option 0 goes to
                // the last option.
                this.selected = moveSelection(this.selected, this.currentOptions.length, key, 7);
                switch (key) {
                    case KEY_BACK:
                    case KEY_SOFT_RIGHT: {
                        if (!this.rightSoftKeyEnabled) {
                            break;
                        }
                        running = false;
                        this.selected = -1;
                        break;
                    }
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE: {
                        running = false;
                        break;
                    }
                }
                // The key state is cleared after each handled key, so a held key moves the
                // selection once per press and does not repeat.
                this.readKey(true);
            }
            if (running) {
                this.repaintNow();
                this.sleep(50);
            }
        }
        this.readKey(true);
        this.currentOptions = null;
        this.board.dirtyFlags = 127;
        // No closing repaint is made while the title screen (state 100) is showing.
        if (this.screenState != 100) {
            this.repaintNow();
        }
        // Returns -1 after a cancel and the chosen option index otherwise.
        return this.selected;
    }
    
    void showMessage(final String text, final int[] icons) {
        // No buttons, so the right soft key or back dismisses it.
        this.runDialog(text, FLAG_REPAINT, 0, icons);
    }
    
    boolean confirm(final String text) {
        // Left and right buttons plus a board repaint. Only the left choice counts as yes.
        return this.runDialog(text, FLAG_LEFT | FLAG_RIGHT | FLAG_REPAINT, 0, null) == 1;
    }
    
    /**
     * Flags: bit 0 is the left button (fire or left soft key returns 1), bit 1 the right button
     * (right soft key or back returns 2), bit 2 the close button (returns 4). Bit 3 marks the board
     * dirty and repaints when the dialog closes. With none of the low three bits, the right soft
     * key, back, or a tap in the lower right corner returns 4. If closeAfter is above 0, a plain or
     * close-only dialog closes after that many frames.
     */
    int runDialog(final String text, final int flags, final int closeAfter, final int[] dialogIcons) {
        // The dialog is the screen width less 4 pixels on each side. An icon narrows the wrap
        // width by its own width and can raise the minimum height to its own height.
        this.textWidth = (short)(SpriteMenuCanvas.screenWidth - 8);
        this.dialogIcons = dialogIcons;
        int wrapWidth = this.textWidth;
        int minHeight = this.lineHeight * 2;
        if (this.dialogIcons != null) {
            final short[] iconBounds = { 0, 0, 0, 0 };
            this.computeGroupBounds(0, 0, this.dialogIcons[0], iconBounds);
            wrapWidth -= iconBounds[2] - iconBounds[0];
            minHeight = Math.max(minHeight, iconBounds[3] - iconBounds[1]);
        }
        this.dialogFlags = (byte)flags;
        this.wrappedLines = this.wrapText(text, wrapWidth);
        // The height is whichever is larger: the wrapped lines, or the minimum of two lines or the
        // icon.
        this.textHeight = (short)Math.max(this.wrappedLines.length * this.lineHeight, minHeight);
        if ((this.dialogFlags & (FLAG_LEFT | FLAG_RIGHT | FLAG_CLOSE)) != 0x0) {
            this.textHeight += this.lineHeight + 8;
        }
        // Example: with screen height 128, lineHeight 16, ten lines and no buttons, the height is
        // 160, over the 104 limit. pageCount becomes (160 - 104) / 16 = 3 and the box is clamped
        // to 104; with buttons, two more positions are added.
        if (this.textHeight > SpriteMenuCanvas.screenHeight - 24) {
            this.pageCount = (this.textHeight - SpriteMenuCanvas.screenHeight + 24) / this.lineHeight;
            this.textHeight = (short)(SpriteMenuCanvas.screenHeight - 24);
            if ((this.dialogFlags & (FLAG_LEFT | FLAG_RIGHT | FLAG_CLOSE)) != 0x0) {
                this.pageCount += 2;
            }
        }
        else {
            this.pageCount = 0;
        }
        int result = 0;
        this.selected = 0;
        this.dialogState = 0;
        // The box sits 4 pixels above the bottom of the screen.
        this.textTop = (short)(SpriteMenuCanvas.screenHeight - this.textHeight - 4);
        int ticks = 0;
        this.readKey(true);
        while (result == 0) {
            final int key = this.readKey(false);
            final int pollPointer = this.pollPointer();
            this.clearPointer();
            if (pollPointer != -1) {
                final int px = pollPointer >> 16;
                final int py = pollPointer & 0xFFFF;
                final int bottom = this.textTop + this.textHeight;
                // Scroll taps become up or down key presses that readKey returns on a later pass.
                this.handleScrollKeys(px, py);
                if ((this.dialogFlags & (FLAG_LEFT | FLAG_RIGHT | FLAG_CLOSE)) == 0x0 && contains(new int[] { SpriteMenuCanvas.screenWidth - 16, bottom - 16, SpriteMenuCanvas.screenWidth, bottom }, px, py)) {
                    result = 4;
                }
                // Button widths come from texts[5]. Close and right share one hit rectangle at the
                // right edge, and right is tested later, so a tap there returns 2 when both flags
                // are set.
                final String[] splitLines = this.splitLines(this.texts[5]);
                int buttonTop = bottom - this.lineHeight - 6;
                int buttonBottom = bottom - 2;
                if ((this.dialogFlags & FLAG_CLOSE) != 0) {
                    final int buttonWidth = this.font.stringWidth(splitLines[3]) + 6;
                    if (contains(new int[] { SpriteMenuCanvas.screenWidth - 8 - buttonWidth, buttonTop, SpriteMenuCanvas.screenWidth - 8, buttonBottom }, px, py)) {
                        result = 4;
                    }
                }
                if ((this.dialogFlags & FLAG_RIGHT) != 0) {
                    final int buttonWidth = this.font.stringWidth(splitLines[1]) + 6;
                    if (contains(new int[] { SpriteMenuCanvas.screenWidth - 8 - buttonWidth, buttonTop, SpriteMenuCanvas.screenWidth - 8, buttonBottom }, px, py)) {
                        result = 2;
                    }
                }
                if ((this.dialogFlags & FLAG_LEFT) != 0) {
                    final int buttonWidth = this.font.stringWidth(splitLines[0]) + 6;
                    if (contains(new int[] { 8, buttonTop, 8 + buttonWidth, buttonBottom }, px, py)) {
                        result = 1;
                    }
                }
            }
            if (key != 0) {
                if (this.pageCount > 0) {
                    // Up and down move the first visible line through 0 to pageCount - 1 without
                    // wrapping.
                    this.selected = moveSelection(this.selected, this.pageCount, key, 2);
                }
                switch (key) {
                    case KEY_BACK:
                    case KEY_SOFT_RIGHT: {
                        if ((this.dialogFlags & FLAG_RIGHT) != 0) {
                            result = 2;
                        }
                        else if ((this.dialogFlags & (FLAG_LEFT | FLAG_RIGHT | FLAG_CLOSE)) == 0x0) {
                            result = 4;
                        }
                        break;
                    }
                    case KEY_SOFT_LEFT:
                    // Fire and the left soft key return 1 whatever flags are set.
                    case KEY_FIRE: {
                        result = 1;
                        break;
                    }
                }
            }
            this.repaintNow();
            this.sleep(50);
            ++ticks;
            ++this.frameCounter;
            // plain and close-only dialogs dismiss themselves after the given number of frames
            if (closeAfter > 0 && ticks > closeAfter && ((this.dialogFlags & FLAG_CLOSE) != 0 || this.dialogFlags == 0)) {
                // Example: closeAfter 20 closes on the 21st frame, at 50 ms of sleep per frame
                // plus drawing time.
                result = 1;
            }
        }
        // Clearing the input and the dialog fields stops paint from drawing the box. The board is
        // repainted only when bit 3 was given.
        this.readKey(true);
        this.dialogIcons = null;
        this.wrappedLines = null;
        if ((flags & FLAG_REPAINT) != 0x0) {
            this.board.dirtyFlags = 127;
            this.repaintNow();
        }
        return result;
    }
    
    /**
     * The selected row is drawn in its own colour, with arrows that bounce 1 to 3 pixels as frame
     * advances.
     */
    protected void drawList(final Graphics graphics, final String[] options, int x, int y, int rows, final int frame) {
        // Mirrors the geometry showMenu uses: the widest option plus 16, a negative x or y
        // centred, and a row count of 0 or less showing every option.
        final int[] widths = new int[options.length];
        final int width = this.measureWidth(options, widths) + 16;
        if (rows <= 0) {
            rows = options.length;
        }
        final int height = this.lineHeight * rows;
        if (x < 0) {
            x = SpriteMenuCanvas.screenWidth - width >> 1;
        }
        if (y < 0) {
            y = SpriteMenuCanvas.screenHeight - height >> 1;
        }
        drawBorderBox(graphics, x, y, width, height, 0xEBFFB4);
        // Uses the same first-row rule as showMenu and reads the shared selected field.
        int firstRow = this.selected - rows + 1;
        if (firstRow < 0) {
            firstRow = 0;
        }
        ++y;
        final int centerX = x + width / 2;
        for (int i = 0; i < rows; ++i) {
            final int option = (i + firstRow) % options.length;
            drawShadowString(options[option], centerX - widths[option] / 2, y, graphics, (option == this.selected) ? 0xC40000 : 0x103F3F, 0xCFCFCF);
            if (i > 0) {
                graphics.setColor(0xD1E599);
                graphics.drawLine(x, y - 1, x + width - 1, y - 1);
            }
            if (option == this.selected) {
                // The arrows sit just outside the text and step out by 1, 2, 3 pixels as frame
                // cycles. Example: frame 4 adds 2 pixels to half the text width.
                final int arrowOffset = frame % 3 + 1 + widths[option] / 2;
                this.drawSpriteSet(graphics, this.sprites, centerX - arrowOffset, y + this.lineHeight / 2, 2, 0);
                this.drawSpriteSet(graphics, this.sprites, centerX + arrowOffset, y + this.lineHeight / 2, 2, 1);
            }
            y += this.lineHeight;
        }
    }
    
    public void run() {
        // The countdown runs 50 passes of 100 ms each while paint shows frameCounter / 5. A key or
        // tap in state 0 sets the counter to 1, which ends the countdown on the next pass.
        this.frameCounter = 50;
        while (this.frameCounter > 0) {
            --this.frameCounter;
            if (this.frameCounter <= 0) {
                // At zero, the loading background (set 1) replaces set 0 and the state becomes 1
                // before the last repaint.
                this.loadSprites(1, this.backgroundSprites, true);
                this.screenState = 1;
            }
            this.sleep(100);
            this.repaintNow();
        }
        // Set 2 holds the interface pieces that nearly every drawing helper uses, so it loads
        // before the title menu can open.
        this.loadSprites(2, this.sprites, true);
        this.helpLines = this.wrapText(this.texts[3], SpriteMenuCanvas.screenWidth - 8);
        // texts[3] is dropped once wrapped; from here on only helpLines holds it.
        this.texts[3] = null;
        // The board is created with the number of board records in sections[5]. showMenu, the
        // dialogs and paint in state 101 all use it from here on.
        this.board = new MapManager(this, this.sections[5].length);
        this.screenState = 100;
        this.repaintNow();
        try {
            long lastTime = System.currentTimeMillis();
            while (!this.exitRequested) {
                if (this.paused) {
                    this.sleep(100);
                }
                else {
                    final int pollPointer = this.pollPointer();
                    switch (this.screenState) {
                        case 100: {
                            // The title menu is anchored four rows plus 10 pixels above the bottom
                            // and cannot be cancelled. Its choice goes to handleMenuChoice, which
                            // may change screenState or exit.
                            this.handleMenuChoice(this.showMenu(this.splitLines(this.texts[0]), 0, -1, SpriteMenuCanvas.screenHeight - this.lineHeight * 4 - 10, false));
                            this.readKey(true);
                            break;
                        }
                        case 101: {
                            final int key = this.readKey(false);
                            // The board receives each key and the polled pointer. When handleKey
                            // returns true, control goes back to the title and its background is
                            // reloaded.
                            if (this.board.handleKey(key, pollPointer)) {
                                this.screenState = 100;
                                this.loadSprites(1, this.backgroundSprites, true);
                                break;
                            }
                            // The in-game menu opens on the left soft key or KEY_CLEAR, only while
                            // board.isIdle() is false, and it can be cancelled.
                            if (key != 0 && !this.board.isIdle()) {
                                switch (key) {
                                    case KEY_CLEAR:
                                    case KEY_SOFT_LEFT: {
                                        this.handleMenuChoice(this.showMenu(this.splitLines(this.texts[1]), 0, -1, -1, true));
                                        this.readKey(true);
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
                // cap the loop at roughly one iteration per 60 ms
                final long now = System.currentTimeMillis();
                if (now - lastTime < 60) {
                    Thread.sleep(60 - (now - lastTime));
                }
                lastTime = System.currentTimeMillis();
                ++this.frameCounter;
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Runs the help loop on the calling thread. Up and down move selected, the first help line
     * shown, through 0 to steps - 1, and back, fire or either soft key restores returnState and
     * marks the board dirty.
     */
    private void runTextScreen(final int steps, final byte returnState) {
        this.pageCount = steps;
        this.selected = 0;
        boolean running = true;
        this.frameCounter = 0;
        this.repaintNow();
        while (running) {
            final int key = this.readKey(false);
            final int pollPointer = this.pollPointer();
            this.clearPointer();
            if (pollPointer != -1) {
                this.handleScrollKeys(pollPointer >> 16, pollPointer & 0xFFFF);
            }
            if (key != 0) {
                this.selected = moveSelection(this.selected, steps, key, 2);
                switch (key) {
                    case KEY_BACK:
                    case KEY_SOFT_RIGHT:
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE: {
                        running = false;
                        this.screenState = returnState;
                        this.readKey(true);
                        this.board.dirtyFlags = 127;
                        break;
                    }
                }
                this.repaintNow();
            }
            ++this.frameCounter;
            this.sleep(50);
        }
    }
    
    /**
     * Option indexes act differently by state. On the title menu, 0 calls board.reset, 1
     * board.loadGame, 2 the text screen, 3 exits. In play, 0 goes to board.onActionKey, 1
     * board.saveGame, 3 board.saveOnExit. A -1 from a cancelled menu matches no case.
     */
    private void handleMenuChoice(final int choice) {
        switch (choice) {
            case 0: {
                if (this.screenState == 101) {
                    this.board.onActionKey(choice);
                    break;
                }
                this.repaintNow();
                // The background's counts are released before board.reset, so images it shares
                // with nothing else can be dropped at the board's next load pass.
                this.releaseSprites(this.backgroundSprites);
                if (!this.board.reset()) {
                    this.loadSprites(1, this.backgroundSprites, true);
                    this.showMessage(this.getLine(4, 2), null);
                    if (!this.board.loadGame(false)) {
                        this.loadSprites(1, this.backgroundSprites, true);
                        break;
                    }
                    this.screenState = 101;
                }
                this.screenState = 101;
                break;
            }
            case 1: {
                if (this.screenState == 101) {
                    if (this.board.saveGame()) {
                        this.showMessage(this.getLine(4, 4), null);
                        break;
                    }
                    this.showMessage(this.getLine(4, 5), null);
                    break;
                }
                this.repaintNow();
                if (this.board.loadGame(false)) {
                    this.screenState = 101;
                    break;
                }
                this.showMessage(this.getLine(4, 3), null);
                break;
            }
            case 2: {
                // The current state is saved, so help returns to whichever screen opened it.
                final byte previousState = this.screenState;
                this.screenState = 2;
                // The scroll positions are the help lines plus 5, minus the rows that fit.
                // Example: 20 lines, height 128 and lineHeight 16 give 20 + 5 - 8 = 17.
                int steps = this.helpLines.length + 5 - SpriteMenuCanvas.screenHeight / this.lineHeight;
                if (steps < 0) {
                    steps = 0;
                }
                this.runTextScreen(steps, previousState);
                break;
            }
            case 3: {
                if (this.screenState == 101) {
                    if (this.board.saveOnExit(true)) {
                        this.loadSprites(1, this.backgroundSprites, true);
                        this.screenState = 100;
                    }
                    break;
                }
                // Sets the flag that ends run's main loop, then calls CatMID.exitApp.
                this.exitRequested = true;
                CatMID.exitApp();
                break;
            }
        }
    }
    
    /**
     * With no menu open, pieces 0 and 3 of sprite frame 1 go in the bottom corners. With a menu
     * open, pieces 1 and, when cancelling is allowed, 2 are drawn, followed by the list itself.
     */
    private void drawSoftKeys(final Graphics g) {
        if (this.currentOptions == null) {
            this.drawSpriteSet(g, this.sprites, 1, SpriteMenuCanvas.screenHeight - 1, 1, 0);
            this.drawSpriteSet(g, this.sprites, SpriteMenuCanvas.screenWidth - 1, SpriteMenuCanvas.screenHeight - 1, 1, 3);
        }
        else {
            this.drawSpriteSet(g, this.sprites, 1, SpriteMenuCanvas.screenHeight - 1, 1, 1);
            if (this.rightSoftKeyEnabled) {
                this.drawSpriteSet(g, this.sprites, SpriteMenuCanvas.screenWidth - 1, SpriteMenuCanvas.screenHeight - 1, 1, 2);
            }
            this.drawList(g, this.currentOptions, this.menuX, this.menuY, this.visibleRows, this.frameCounter);
        }
    }
    
    /**
     * If step is above 0, the strips shrink from 9 pixels by 2 * step per frame, uncovering the
     * screen; step = 1 gives 9, 7, 5, 3, 1. If step is below 0, they grow from 1 until past 10,
     * covering it; step = -1 gives 1, 3, 5, 7, 9.
     */
    void playTransition(final int step) {
        // Types 0 to 3 pick the wipe direction in paint: 0 brings strips from the left, 2 from the
        // right, 1 from the top and 3 from the bottom.
        this.transitionType = (byte)this.board.randomInt(4);
        if (step > 0) {
            this.transitionOffset = 9;
            while (this.transitionOffset >= 0) {
                // While uncovering, the board is marked dirty on every frame so that it redraws
                // beneath the shrinking strips.
                this.board.dirtyFlags = 127;
                this.repaintNow();
                this.sleep(10);
                this.transitionOffset -= step * 2;
            }
            this.board.dirtyFlags = 127;
        }
        else {
            this.transitionOffset = 1;
            while (this.transitionOffset <= 10) {
                this.repaintNow();
                this.sleep(10);
                this.transitionOffset -= step * 2;
            }
        }
        this.transitionType = -1;
    }
    
    protected void paint(final Graphics g) {
        g.setFont(this.font);
        switch (this.screenState) {
            case 0:
            case 1:
            case 100: {
                if (this.backgroundSprites.size() > 0) {
                    // State 0 draws the set on white, and states 1 and 100 draw it on black. The
                    // set is centred and animated by frameCounter, and nothing is cleared when the
                    // set is empty.
                    g.setColor((this.screenState != 0) ? 0 : 0xFFFFFF);
                    g.fillRect(0, 0, SpriteMenuCanvas.screenWidth, SpriteMenuCanvas.screenHeight);
                    this.drawSpriteSet(g, this.backgroundSprites, SpriteMenuCanvas.screenWidth / 2, SpriteMenuCanvas.screenHeight / 2, this.frameCounter, -1);
                }
                if (this.screenState == 100) {
                    this.drawSoftKeys(g);
                    break;
                }
                String text;
                if (this.screenState == 0) {
                    text = this.formatTemplate(this.getLine(4, 0), new String[] { String.valueOf(this.frameCounter / 5) });
                }
                else {
                    text = this.getLine(4, 1);
                }
                drawShadowString(text, 2, SpriteMenuCanvas.screenHeight - this.lineHeight, g, 0x305030, 0xE0E0E0);
                break;
            }
            case 2: {
                this.drawTextBox(g, 4, 4, SpriteMenuCanvas.screenWidth - 8, SpriteMenuCanvas.screenHeight - 8, this.helpLines, this.selected, null);
                this.drawSpriteSet(g, this.sprites, SpriteMenuCanvas.screenWidth - 4, SpriteMenuCanvas.screenHeight - 1, 1, 2);
                break;
            }
            case 101: {
                this.board.paint(g);
                // During play the soft keys are hidden while the board is idle and no menu is
                // open.
                if (this.board.isIdle() && this.currentOptions == null) {
                    break;
                }
                this.drawSoftKeys(g);
                break;
            }
        }
        // The progress bar takes priority: while it shows, an open dialog is not drawn.
        if (this.progress > 0 && this.showProgress) {
            final String text = this.getLine(4, 1);
            final int width = this.font.stringWidth(text) + 4;
            final int x = SpriteMenuCanvas.screenWidth - width >> 1;
            final int y = SpriteMenuCanvas.screenHeight - this.lineHeight - 16;
            this.drawBorderBox(g, x, y, width, this.lineHeight, 0xEBFFB4);
            g.setColor(0xBBCF84);
            // The fill is proportional to progress. Example: width 80 at 32 percent fills 25
            // pixels.
            g.fillRect(x, y, width * this.progress / 100, this.lineHeight);
            drawShadowString(text, x + 2, y + 1, g, 0x005F00, 0xCFCFCF);
        }
        else if (this.wrappedLines != null) {
            final int x = (SpriteMenuCanvas.screenWidth - this.textWidth) / 2;
            final short y = this.textTop;
            final int bottom = y + this.textHeight;
            this.drawTextBox(g, x, y, this.textWidth, this.textHeight, this.wrappedLines, this.selected, this.dialogIcons);
            g.setClip(x, y, this.textWidth, this.textHeight);
            final int buttonBottom = bottom - 2;
            g.setClip(0, 0, SpriteMenuCanvas.screenWidth, SpriteMenuCanvas.screenHeight);
            final String[] labels = this.splitLines(this.texts[5]);
            // A dialog without buttons blinks an indicator at the bottom right: frameCounter / 3 %
            // 3 is 0 for the first 3 of every 9 frames, which hides it then.
            if ((this.dialogFlags & (FLAG_LEFT | FLAG_RIGHT | FLAG_CLOSE)) == 0x0 && this.frameCounter / 3 % 3 != 0) {
                this.drawSpriteSet(g, this.sprites, SpriteMenuCanvas.screenWidth - 1, bottom + 2, 1, 3);
            }
            if ((this.dialogFlags & FLAG_RIGHT) != 0) {
                this.drawButton(SpriteMenuCanvas.screenWidth - 8, buttonBottom, g, labels[1], true, 0xDDF59D);
            }
            if ((this.dialogFlags & FLAG_LEFT) != 0) {
                this.drawButton(8, buttonBottom, g, labels[0], false, 0xDDF59D);
            }
        }
        // screen wipe: black strips of the current offset every 10 pixels
        if (this.transitionType >= 0) {
            boolean more = true;
            int offset = 0;
            while (more) {
                int x;
                int y;
                short w;
                short h;
                switch (this.transitionType) {
                    case 1:
                    case 3: {
                        // Strips are drawn every 10 pixels until one starts within 10 pixels of
                        // the far edge, so a 128-pixel side takes 13 strips, at offsets 0 to 120.
                        if (offset + 10 >= SpriteMenuCanvas.screenHeight) {
                            more = false;
                        }
                        y = (this.transitionType == 1) ? offset : (SpriteMenuCanvas.screenHeight - offset - this.transitionOffset);
                        x = 0;
                        w = SpriteMenuCanvas.screenWidth;
                        h = this.transitionOffset;
                        break;
                    }
                    default: {
                        if (offset + 10 >= SpriteMenuCanvas.screenWidth) {
                            more = false;
                        }
                        x = (this.transitionType == 0) ? offset : (SpriteMenuCanvas.screenWidth - offset - this.transitionOffset);
                        y = 0;
                        w = this.transitionOffset;
                        h = SpriteMenuCanvas.screenHeight;
                        break;
                    }
                }
                g.setColor(0);
                g.fillRect(x, y, w, h);
                offset += 10;
            }
        }
    }
    
    /**
     * Same geometry as drawButton, so keep the two in step. x is the left edge, or the right edge
     * when alignRight is set, and y is the bottom.
     */
    boolean drawButtonHit(int x, final int y, final String label, final boolean alignRight, final int px, final int py) {
        final int width = this.font.stringWidth(label) + 8;
        final int height = this.lineHeight + 4;
        if (alignRight) {
            x -= width;
        }
        final int top = y - height;
        return contains(new int[] { x, top, x + width, top + height }, px, py);
    }
    
    /**
     * x and y work as in drawButtonHit. The label sits in a raised, outlined panel (style 3) 8
     * pixels wider and 4 taller than a text line.
     */
    void drawButton(int x, final int y, final Graphics g, final String label, final boolean alignRight, final int color) {
        final int width = this.font.stringWidth(label) + 8;
        final int height = this.lineHeight + 4;
        if (alignRight) {
            x -= width;
        }
        final int top = y - height;
        this.drawPanel(x, top, width, height, g, 3, color);
        drawShadowString(label, x + 4, top + 3, g, 0x3F3F3F, 0xFFFFFF);
    }
    
    /**
     * Shifts each channel of a 0xRRGGBB colour by shift and clamps it to 0..255. For example,
     * 0x808080 with 40 becomes 0xA8A8A8.
     */
    void setShadedColor(final Graphics graphics, final int color, final int shift) {
        final int[] channels = { 0, 0, 0 };
        for (int i = 0; i < 3; ++i) {
            channels[i] = (color >> i * 8 & 0xFF);
            channels[i] += shift;
            channels[i] = Math.min(255, Math.max(0, channels[i]));
        }
        // Channel 0 is blue, which is why the setColor arguments run in reverse order.
        graphics.setColor(channels[2], channels[1], channels[0]);
    }
    
    /**
     * Style bit 0 draws a raised panel in the given colour, light at top and left and dark at
     * bottom and right. Bit 1 adds a darker outline 1 pixel outside. Without bit 0, the panel is
     * sunken with a fixed fill.
     */
    void drawPanel(final int x, final int y, final int width, final int height, final Graphics g, final int style, final int color) {
        if ((style & 0x1) != 0x0) {
            if ((style & 0x2) != 0x0) {
                this.setShadedColor(g, color, -120);
                g.drawRect(x - 1, y - 1, width + 1, height + 1);
            }
            g.setColor(color);
            g.fillRect(x, y, width, height);
            this.setShadedColor(g, color, 40);
            // Each edge line stops one pixel short of the corners.
            g.fillRect(x, y + 1, 1, height - 2);
            g.fillRect(x + 1, y, width - 2, 1);
            this.setShadedColor(g, color, -60);
            g.fillRect(x + 1, y + height - 1, width - 2, 1);
            g.fillRect(x + width - 1, y + 1, 1, height - 2);
        }
        else {
            g.setColor(0x002F2F);
            g.fillRect(x + 1, y + 1, width - 2, height - 2);
            this.setShadedColor(g, color, -60);
            g.fillRect(x, y + 1, 1, height - 2);
            g.fillRect(x + 1, y, width - 2, 1);
            this.setShadedColor(g, color, 40);
            g.fillRect(x + 1, y + height - 1, width - 2, 1);
            g.fillRect(x + width - 1, y + 1, 1, height - 2);
        }
    }
    
    /**
     * With reset set, all key state is cleared and 0 is returned. Otherwise the loops call this
     * once per pass. A fresh press (repeatTimer -1) returns the key and arms a two-read delay, the
     * next two calls return -1000, which matches no key case, and every later call returns the
     * held key. A pending release still lets this call return its key, then clears the key and
     * starts a 16-read cooldown.
     */
    protected int readKey(final boolean reset) {
        if (reset) {
            this.heldKey = (this.repeatTimer = (this.cooldown = 0));
            this.pendingRelease = 0;
            return 0;
        }
        int key = 0;
        if (this.cooldown > 0) {
            --this.cooldown;
        }
        if (this.repeatTimer > 0) {
            --this.repeatTimer;
            key = -1000;
        }
        else if (this.heldKey != 0) {
            key = this.heldKey;
            if (this.repeatTimer < 0) {
                this.repeatTimer = 2;
            }
        }
        if (this.pendingRelease != 0) {
            this.pendingRelease = 0;
            this.heldKey = (this.repeatTimer = 0);
            this.cooldown = 16;
        }
        return key;
    }
    
    protected void keyReleased(final int keyCode) {
        // A release is recorded only for a held key and takes effect in the next readKey, so a
        // press and release between two reads still delivers the key once.
        if (this.heldKey != 0) {
            this.pendingRelease = -1;
        }
    }
    
    protected void keyPressed(int keyCode) {
        if (this.keyMap != null) {
            // The first matching pair wins, and its replacement code is used from here on.
            for (int i = 0; i < this.keyMap.length; i += 2) {
                if (keyCode == this.keyMap[i]) {
                    keyCode = this.keyMap[i + 1];
                    break;
                }
            }
        }
        // During the countdown a press only shortens it and is not recorded as a key.
        if (this.screenState == 0 && this.frameCounter > 1) {
            this.frameCounter = 1;
        }
        else if (this.heldKey != keyCode) {
            // Only a press with no key held and the cooldown over gets the initial delay. A key
            // changed while another is held, or pressed within the cooldown, repeats from the very
            // next read.
            if (this.heldKey == 0 && this.cooldown <= 0) {
                this.repeatTimer = -1;
            }
            else {
                this.repeatTimer = 0;
            }
            this.heldKey = keyCode;
            this.pendingRelease = 0;
        }
    }
    
    protected void hideNotify() {
        // While paused, run's main loop only sleeps, so neither the board nor input is processed
        // there.
        this.paused = true;
    }
    
    protected void showNotify() {
        this.paused = false;
        // board stays null until run creates it; after that, a full board redraw is requested.
        if (this.board != null) {
            this.board.dirtyFlags = 127;
        }
    }
    
    protected void pointerDragged(final int x, final int y) {
        // Moves are tracked only while the pointer is pressed.
        if (this.pointerDown <= 0) {
            return;
        }
        this.pointerX = (short)x;
        this.pointerY = (short)y;
    }
    
    protected void pointerPressed(final int x, final int y) {
        // As with keys, a tap during the countdown only shortens it.
        if (this.screenState == 0 && this.frameCounter > 1) {
            this.frameCounter = 1;
            return;
        }
        this.pointerX = (short)x;
        this.pointerY = (short)y;
        this.pointerDown = 1;
    }
    
    protected void pointerReleased(final int x, final int y) {
        // The position is kept, so pollPointer still reports the tap once after the release.
        this.pointerDown = 0;
    }
    
    /**
     * rect is left, top, right, bottom, and both edges count as inside.
     */
    static boolean contains(final int[] rect, final int x, final int y) {
        return x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3];
    }
    
    void handleScrollKeys(final int x, final int y) {
        // Two 16-pixel squares at the bottom centre sit where drawTextBox puts the arrows: the one
        // left of centre means down and the one right of centre means up. Each tap queues one key
        // press, and only when that direction can still move.
        final int centerX = SpriteMenuCanvas.screenWidth / 2;
        if (this.selected + 1 < this.pageCount && contains(new int[] { centerX - 16, SpriteMenuCanvas.screenHeight - 16, centerX - 1, SpriteMenuCanvas.screenHeight }, x, y)) {
            this.keyPressed(KEY_DOWN);
            this.keyReleased(KEY_DOWN);
        }
        if (this.selected > 0 && contains(new int[] { centerX + 1, SpriteMenuCanvas.screenHeight - 16, centerX + 16, SpriteMenuCanvas.screenHeight }, x, y)) {
            this.keyPressed(KEY_UP);
            this.keyReleased(KEY_UP);
        }
    }
    
    // returns the pending pointer position packed as x << 16 | y, or -1; taps on the soft key corners become key events
    protected int pollPointer() {
        // A negative x means no pending input.
        if (this.pointerX < 0) {
            return -1;
        }
        // The bottom-left 24 by 20 pixels act as the left soft key and use up the tap.
        if (contains(new int[] { 0, SpriteMenuCanvas.screenHeight - 20, 24, SpriteMenuCanvas.screenHeight }, this.pointerX, this.pointerY)) {
            this.keyPressed(KEY_SOFT_LEFT);
            this.keyReleased(KEY_SOFT_LEFT);
            this.clearPointer();
            return -1;
        }
        // The bottom-right corner acts as the right soft key, and the position is still returned
        // afterwards.
        if (contains(new int[] { SpriteMenuCanvas.screenWidth - 24, SpriteMenuCanvas.screenHeight - 20, SpriteMenuCanvas.screenWidth, SpriteMenuCanvas.screenHeight }, this.pointerX, this.pointerY)) {
            this.keyPressed(KEY_SOFT_RIGHT);
            this.keyReleased(KEY_SOFT_RIGHT);
            this.clearPointer();
        }
        // Example: (30, 100) packs to 0x001E0064, and callers unpack it with >> 16 and & 0xFFFF.
        final int packed = this.pointerX << 16 | this.pointerY;
        // A released pointer is cleared after being reported once, while a held one keeps being
        // reported until a caller clears it.
        if (this.pointerDown <= 0) {
            this.clearPointer();
        }
        return packed;
    }
    
    protected void clearPointer() {
        this.pointerX = -1;
        this.pointerY = -1;
        this.pointerDown = 0;
    }
}
