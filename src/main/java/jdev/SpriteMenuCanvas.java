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

public class SpriteMenuCanvas extends Canvas implements Runnable, CommandListener
{
    private String resourcePath;
    private String resourceImagePath;
    protected Image[] images;
    private boolean showProgress;
    private byte[] imageRefCounts;
    private int[][] sections;
    private int[] tiles;
    protected int[][] tileGroups;
    protected int[][][] frameGroups;
    protected int[] frameIds;
    protected String[] texts;
    protected int[] charOffsets;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_FIRE = -5;
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_BACK = -8;
    public static final int KEY_CLEAR = -9;
    static short screenWidth = 128;
    static short screenHeight = 128;
    static byte flags = 0;
    private byte[] keyMap;
    private Thread thread;
    private int heldKey;
    private byte repeatTimer;
    private byte cooldown;
    private int pendingRelease;
    private int frameCounter;
    private int selected;
    private int pageCount;
    private int menuX;
    private int menuY;
    private byte progress;
    private byte visibleRows;
    protected Font font;
    protected byte lineHeight;
    private byte screenState;
    protected Vector sprites;
    protected Vector backgroundSprites;
    protected Vector spriteCache;
    private MapManager dialog;
    private String[] loadingText;
    private boolean exitRequested;
    protected boolean paused;
    private boolean rightSoftKeyEnabled;
    private String[] currentOptions;
    private byte[] dataBytes;
    private String[] wrappedLines;
    private short textWidth;
    private short textHeight;
    private short textTop;
    private byte dialogFlags;
    private byte dialogState;
    private int[] dialogIcons;
    static final byte FLAG_LEFT = 1;
    static final byte FLAG_RIGHT = 2;
    static final byte FLAG_CENTER = 4;
    static final byte FLAG_TIMED = 8;
    private byte transitionType;
    private byte transitionOffset;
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
            final int n = in.readInt();
            final boolean b = (n >> 23 & 0x1) != 0x0;
            this.sections = new int[n >> 24][];
            this.dataBytes = new byte[n & 0x7FFFFF];
            // The header int is already consumed, so the file is copied from byte 4 on. Offsets
            // stored in sections therefore count from the start of the file, header included, and
            // the reader skips those 4 bytes.
            in.readFully(this.dataBytes, 4, this.dataBytes.length - 4);
            in.close();
            final ByteArrayInputStream byteIn = new ByteArrayInputStream(this.dataBytes);
            final DataInputStream data = new DataInputStream(byteIn);
            data.skip(4L);
            // As used below, sections[1] holds text block offsets, [3] image offsets, [4] sprite
            // set offsets and [5] board offsets.
            for (int i = 0; i < this.sections.length; ++i) {
                this.sections[i] = (int[])this.readArray(data, 0, 1);
            }
            this.images = new Image[this.sections[3].length];
            // Every image starts at one reference, so the first pass with bit 1 set loads every
            // image. A count falls to 0 only after more releases than acquisitions.
            this.imageRefCounts = new byte[this.images.length];
            for (int i = 0; i < this.imageRefCounts.length; ++i) {
                this.imageRefCounts[i] = 1;
            }
            // This string is read only to move past it.
            data.readUTF();
            this.texts = (String[])this.readArray(data, 0, 0);
            this.charOffsets = (int[])this.readArray(data, 0, 1);
            // Tiles take two ints each. The array made here only supplies the count to readArray.
            this.tiles = new int[data.readShort() << 1];
            this.tiles = (int[])this.readArray(data, this.tiles.length, 1);
            this.tileGroups = new int[data.readShort()][];
            for (int i = 0; i < this.tileGroups.length; ++i) {
                this.tileGroups[i] = (int[])this.readArray(data, 0, 1);
            }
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
            // Bit 23 of the header marks an optional block with flags, screen size and key map.
            // Without it, the static defaults of 128 by 128 stay.
            if (b) {
                SpriteMenuCanvas.flags = data.readByte();
                SpriteMenuCanvas.screenWidth = data.readShort();
                SpriteMenuCanvas.screenHeight = data.readShort();
                final byte size2 = data.readByte();
                if (size2 > 0) {
                    // keyMap holds size2 pairs of incoming key code and replacement code.
                    this.keyMap = (byte[])this.readArray(data, size2 << 1, 3);
                }
            }
            data.close();
            // Set 0 with b true runs the first image load pass.
            this.loadSprites(0, this.backgroundSprites, true);
            (this.thread = new Thread(this)).start();
            this.addCommand(new Command("\u83dc\u5355", Command.ITEM, 0));
            this.setCommandListener(this);
        }
        catch (Exception ex) {}
    }
    
    
    public void commandAction(final Command cmd, final Displayable d) {
        // Any command acts as a tap of the left soft key.
        this.keyPressed(KEY_SOFT_LEFT);
        this.keyReleased(KEY_SOFT_LEFT);
    }
    
    /**
     * Releases the board's image references without unloading, so the next load can keep shared
     * images.
     */
    void resetDialog(final MapManager dialog) {
        dialog.sprites.removeAllElements();
        dialog.entities.removeAllElements();
        this.updateImageRefs(dialog.tileBuffer, 0);
        dialog.tileBuffer = null;
        dialog.label = null;
        dialog.tileParams = null;
        dialog.bitMasks = null;
        dialog.tileIds = null;
        dialog.labels = null;
        dialog.actionTables = null;
        dialog.grid = null;
    }
    
    /**
     * Loads board n from the offset in sections[5]. Returns false only for a bad index. Read
     * errors are swallowed and still return true, with whatever fields were filled.
     */
    boolean loadDialog(final int n, final MapManager dialog, final boolean b) {
        // The old board's images are released before the new ones are counted and, with b set,
        // loaded. Images both boards share keep a positive count and stay in memory.
        this.resetDialog(dialog);
        // Progress above 0 makes paint draw the loading bar; -1 hides it again.
        this.progress = 5;
        this.repaintNow();
        if (this.sections[5] == null || n < 0 || n >= this.sections[5].length) {
            return false;
        }
        final ByteArrayInputStream byteIn = new ByteArrayInputStream(this.dataBytes);
        final DataInputStream in = new DataInputStream(byteIn);
        try {
            try {
                in.skip(this.sections[5][n]);
                dialog.label = in.readUTF();
                dialog.tileBuffer = (short[])this.readArray(in, 0, 2);
                final String[] array = (String[])this.readArray(in, 0, 0);
                final int[] array2 = (int[])this.readArray(in, 0, 1);
                dialog.tileParams = new byte[12];
                in.read(dialog.tileParams);
                dialog.bitMasks = (int[])this.readArray(in, 5, 1);
                // The stored count is a number of pairs, so twice as many shorts are read.
                dialog.tileIds = (short[])this.readArray(in, in.readShort() * 2, 2);
                for (int i = 0; i < 2; ++i) {
                    final short n2 = in.readShort();
                    dialog.tileIndexes[i] = new byte[n2];
                    in.read(dialog.tileIndexes[i]);
                }
                final short n3 = in.readShort();
                // Slot 0 takes the labels and actions read at the top of the record, and the n3
                // further pairs follow.
                dialog.labels = new String[n3 + 1][];
                dialog.actionTables = new int[n3 + 1][];
                dialog.labels[0] = array;
                dialog.actionTables[0] = array2;
                for (int j = 0; j < n3; ++j) {
                    dialog.labels[j + 1] = (String[])this.readArray(in, 0, 0);
                    dialog.actionTables[j + 1] = (int[])this.readArray(in, 0, 1);
                }
                final byte b2 = in.readByte();
                final byte b3 = in.readByte();
                dialog.grid = new int[b3][];
                for (int k = 0; k < b3; ++k) {
                    dialog.grid[k] = (int[])this.readArray(in, b2, 1);
                }
                // Map size in pixels is columns times tileParams[6] and rows times tileParams[8].
                // For example, 20 columns of 16 pixels give 320.
                dialog.viewport[8] = (short)(b2 * dialog.tileParams[6]);
                dialog.viewport[9] = (short)(b3 * dialog.tileParams[8]);
                dialog.viewport[10] = b2;
                dialog.viewport[11] = b3;
            }
            catch (Exception ex) {}
            in.close();
            this.updateImageRefs(dialog.tileBuffer, b ? 3 : 1);
        }
        catch (Exception ex2) {}
        this.progress = -1;
        return true;
    }
    
    /**
     * Type codes: 0 UTF strings, 1 ints, 2 shorts, 3 raw bytes. If n is 0 or less, a short count
     * is read from the stream instead. A stored count of 0 or less yields null, never an empty
     * array.
     */
    protected Object readArray(final DataInputStream in, int n, final int n2) throws Exception {
        if (n <= 0) {
            n = in.readShort();
        }
        if (n <= 0) {
            return null;
        }
        switch (n2) {
            case 0: {
                final String[] array = new String[n];
                for (int i = 0; i < n; ++i) {
                    array[i] = in.readUTF();
                }
                return array;
            }
            case 1: {
                final int[] array2 = new int[n];
                for (int j = 0; j < n; ++j) {
                    array2[j] = in.readInt();
                }
                return array2;
            }
            case 2: {
                final short[] array3 = new short[n];
                for (int k = 0; k < n; ++k) {
                    array3[k] = in.readShort();
                }
                return array3;
            }
            case 3: {
                final byte[] array4 = new byte[n];
                in.read(array4);
                return array4;
            }
            default: {
                return null;
            }
        }
    }
    
    /**
     * Writes a short count plus the values for types 1 and 2; other type codes write nothing. Null
     * writes a count of 0, which readArray reads back as null.
     */
    protected void writeArray(final DataOutputStream out, final Object o, final int i) throws Exception {
        if (o == null) {
            out.writeShort(0);
            return;
        }
        switch (i) {
            case 1: {
                final int[] array = (int[])o;
                out.writeShort(array.length);
                for (int j = 0; j < array.length; ++j) {
                    out.writeInt(array[j]);
                }
                break;
            }
            case 2: {
                final short[] array2 = (short[])o;
                out.writeShort(array2.length);
                for (int k = 0; k < array2.length; ++k) {
                    out.writeShort(array2[k]);
                }
                break;
            }
        }
    }
    
    /**
     * Reads one value from a vector filled by loadTextBlock. Element 1 holds descriptors, and
     * block n sits at elements 2n+2 (strings) and 2n+3 (ints). Descriptor bytes from low to high
     * are type, int index, shift (or string index when the type is 0), and bit width. Example:
     * 0x04030201 yields (ints[2] >> 3) & 0xF.
     */
    int readPacked(final Vector vector, final int n, final int n2, final String[] array) {
        final int n3 = n * 2 + 2;
        // Returns 0 if there are fewer elements than block n needs, or if the descriptor index is
        // past the end.
        if (n3 + 1 >= vector.size()) {
            return 0;
        }
        final int[] array2 = (int[])vector.elementAt(1);
        if (n2 >= array2.length) {
            return 0;
        }
        final int n4 = array2[n2];
        final int n5 = n4 >> 8 & 0xFF;
        final int n6 = n4 >> 16 & 0xFF;
        final int n7 = n4 >> 24 & 0xFF;
        if ((n4 & 0xFF) == 0x0) {
            // String values go out through array[0], and the return value is then 0.
            if (array != null) {
                array[0] = ((String[])vector.elementAt(n3))[n6];
            }
            return 0;
        }
        int n8 = ((int[])vector.elementAt(n3 + 1))[n5] >> n6;
        // A width of 32 or more keeps all shifted bits, since in Java 1 << 32 is 1 and the mask
        // would be 0.
        if (n7 < 32) {
            n8 &= (1 << n7) - 1;
        }
        return n8;
    }
    
    /**
     * With bit 0 of n set, each listed image gains one reference; otherwise it loses one. Indexes
     * outside the image table are ignored. Bit 1 then drops every image whose count is 0 or less
     * and loads every counted image that is still missing. This lets a release (bit 1 clear)
     * followed by an acquire keep shared images.
     */
    void updateImageRefs(final short[] array, final int n) {
        if (array != null) {
            for (int i = 0; i < array.length; ++i) {
                final short n2 = array[i];
                if (n2 >= 0 && n2 < this.images.length) {
                    if ((n & 0x1) != 0x0) {
                        ++this.imageRefCounts[n2];
                    }
                    else {
                        --this.imageRefCounts[n2];
                    }
                }
            }
        }
        if ((n & 0x2) != 0x0) {
            int n5 = 0;
            for (int j = 0; j < this.imageRefCounts.length; ++j) {
                if (this.imageRefCounts[j] <= 0) {
                    this.images[j] = null;
                }
                else if (this.images[j] == null) {
                    ++n5;
                }
            }
            if (n5 > 0) {
                // The bar is shown only after the splash, when screenState is above 1.
                if (this.screenState > 1) {
                    this.progress = 10;
                    this.repaintNow();
                }
                int n6 = 0;
                try {
                    final InputStream input = this.getClass().getResourceAsStream(this.resourceImagePath);
                    final DataInputStream in = new DataInputStream(input);
                    // Image k starts at sections[3][k] in the image resource, and each record is a
                    // short length followed by that many bytes. A loaded record must end exactly
                    // at the next offset, or every later skip lands in the wrong place.
                    in.skipBytes(this.sections[3][0]);
                    for (int k = 0; k < this.imageRefCounts.length; ++k) {
                        if (this.imageRefCounts[k] > 0 && this.images[k] == null) {
                            final short n7 = in.readShort();
                            final byte[] b = new byte[n7];
                            in.readFully(b);
                            this.images[k] = Image.createImage(b, 0, n7);
                            if (this.screenState > 1) {
                                // Progress runs from 10 to 100 across the images to load. With 4
                                // to load, the second gives 10 + 90 * 2 / 4 = 55.
                                this.progress = (byte)(10 + 90 * ++n6 / n5);
                                this.repaintNow();
                            }
                        }
                        else if (k + 1 < this.imageRefCounts.length) {
                            in.skipBytes(this.sections[3][k + 1] - this.sections[3][k]);
                        }
                    }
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
     * Drops one reference per image of the set without unloading. Images go only on a later pass
     * with bit 1 of updateImageRefs set.
     */
    void releaseSprites(final Vector vector) {
        if (vector.size() > 0) {
            this.updateImageRefs((short[])vector.elementAt(0), 0);
        }
        vector.removeAllElements();
    }
    
    /**
     * Element 0 of the vector holds the image indexes, and element 1 holds the frame ints that
     * drawSpriteSet uses. The old set is released first, and images are loaded only when b is set.
     * Always returns true.
     */
    boolean loadSprites(final int n, final Vector vector, final boolean b) {
        this.releaseSprites(vector);
        final ByteArrayInputStream byteIn = new ByteArrayInputStream(this.dataBytes);
        final DataInputStream in = new DataInputStream(byteIn);
        short[] array = null;
        try {
            try {
                in.skip(this.sections[4][n]);
                array = (short[])this.readArray(in, 0, 2);
                final int[] array2 = (int[])this.readArray(in, 0, 1);
                vector.addElement(array);
                vector.addElement(array2);
            }
            catch (Exception ex) {}
            in.close();
            this.updateImageRefs(array, b ? 3 : 1);
        }
        catch (Exception ex2) {}
        return true;
    }
    
    /**
     * Layout: a count, a block count, that many strings and descriptor ints, then per-block string
     * and int counts, followed by every block. The resulting vector is what readPacked indexes.
     */
    boolean loadTextBlock(final int n, final Vector vector) {
        vector.removeAllElements();
        final ByteArrayInputStream byteIn = new ByteArrayInputStream(this.dataBytes);
        final DataInputStream in = new DataInputStream(byteIn);
        try {
            try {
                in.skip(this.sections[1][n]);
                final short n2 = in.readShort();
                final short n3 = in.readShort();
                final String[] array = (String[])this.readArray(in, n2, 0);
                final int[] array2 = (int[])this.readArray(in, n2, 1);
                vector.addElement(array);
                vector.addElement(array2);
                final short n4 = in.readShort();
                final short n5 = in.readShort();
                for (int i = 0; i < n3; ++i) {
                    final String[] array3 = new String[n4];
                    for (int j = 0; j < n4; ++j) {
                        array3[j] = in.readUTF();
                    }
                    vector.addElement(array3);
                    final int[] array4 = new int[n5];
                    for (int k = 0; k < n5; ++k) {
                        array4[k] = in.readInt();
                    }
                    vector.addElement(array4);
                }
            }
            catch (Exception ex) {}
            in.close();
        }
        catch (Exception ex2) {}
        return true;
    }
    
    /**
     * n3 picks the frame, wrapping modulo the frame count, so a growing frame counter loops the
     * animation. If n4 is below 0, every tile of a group is drawn; otherwise only entry n4.
     */
    void drawTiles(final Graphics g, final int[] array, int n, int n2, final int n3, int n4, final short[] array2) {
        final int n5 = n3 % array.length;
        int[] array3 = { array[n5] };
        // a set top bit refers to a group of tiles; each entry packs tile index (11 bits) and x/y offsets (10 bits each, biased by 512)
        if (array3[0] >> 31 != 0) {
            array3 = this.tileGroups[array3[0] & Integer.MAX_VALUE];
        }
        for (int i = 0; i < array3.length; ++i) {
            if (n4 < 0 || i == n4) {
                this.drawTile(g, array3[i] >> 20 & 0x7FF, n + (array3[i] >> 10 & 0x3FF) - 512, n2 + (array3[i] & 0x3FF) - 512, array2, 0);
            }
        }
    }
    
    void drawSpriteSet(final Graphics g, final Vector vector, final int n, final int n2, final int n3, final int n4) {
        if (vector.size() < 2) {
            return;
        }
        final int[] tiles = (int[])vector.elementAt(1);
        this.drawTiles(g, tiles, n, n2, n3, n4, null);
    }
    
    /**
     * Each tile takes two ints in tiles. The first packs the image index (top byte) and source x
     * and y (12 bits each, biased by 2048). The second packs width and height (12 bits each). The
     * tile is centred on (x, y), and x2 shifts the source x. Example: a source x field of 2058
     * means 10.
     */
    protected void drawTile(final Graphics g, final int n, final int x, final int y, final short[] array, final int x2) {
        final int n2 = n << 1;
        final Image image = this.images[this.tiles[n2] >> 24 & 0xFF];
        final int n3 = (this.tiles[n2] >> 12 & 0xFFF) - 2048 + x2;
        final int n4 = (this.tiles[n2] & 0xFFF) - 2048;
        final int n5 = this.tiles[n2 + 1] >> 24 & 0xFF;
        final int n6 = this.tiles[n2 + 1] >> 12 & 0xFFF;
        final int n7 = this.tiles[n2 + 1] & 0xFFF;
        if (image == null) {
            return;
        }
        final int n8 = x - (n6 >> 1);
        final int n9 = y - (n7 >> 1);
        int n10 = n8;
        int n11 = n9;
        int i = n10 + n6;
        int n12 = n11 + n7;
        // When given, array is a left, top, right, bottom clip rectangle in screen pixels.
        if (array != null) {
            if (n10 < array[0]) {
                n10 = array[0];
            }
            if (n11 < array[1]) {
                n11 = array[1];
            }
            if (i > array[2]) {
                i = array[2];
            }
            if (n12 > array[3]) {
                n12 = array[3];
            }
        }
        if (i <= n10 || n12 <= n11) {
            return;
        }
        g.setClip(n10, n11, i - n10, n12 - n11);
        // The sheet is placed so the tile's source rectangle lands inside the clip, and the clip
        // keeps the rest of the sheet out.
        g.drawImage(image, n8 - n3, n9 - n4, Graphics.TOP | Graphics.LEFT);
        // The clip is reset to the full screen, so any clip the caller set is lost.
        g.setClip(0, 0, SpriteMenuCanvas.screenWidth, SpriteMenuCanvas.screenHeight);
    }
    
    void computeTileBounds(final int n, final int n2, final int n3, final short[] array) {
        final int n4 = n3 << 1;
        final int n5 = this.tiles[n4 + 1] >> 12 & 0xFFF;
        final int n6 = this.tiles[n4 + 1] & 0xFFF;
        array[0] = (short)(n - (n5 >> 1));
        array[1] = (short)(n2 - (n6 >> 1));
        array[2] = (short)(array[0] + n5);
        array[3] = (short)(array[1] + n6);
    }
    
    /**
     * Writes the union of the tiles' rectangles into array as left, top, right, bottom. The first
     * tile sets it and the rest widen it. An empty group leaves array unchanged.
     */
    void computeGroupBounds(final int n, final int n2, final int n3, final short[] array) {
        final short[] array2 = { 0, 0, 0, 0 };
        int[] array3 = { n3 };
        if (n3 >> 31 != 0) {
            array3 = this.tileGroups[n3 & Integer.MAX_VALUE];
        }
        if (array3.length <= 0) {
            return;
        }
        for (int i = 0; i < array3.length; ++i) {
            final int n4 = array3[i] >> 20 & 0x7FF;
            final int n5 = (array3[i] >> 10 & 0x3FF) - 512;
            final int n6 = (array3[i] & 0x3FF) - 512;
            if (i == 0) {
                this.computeTileBounds(n + n5, n2 + n6, n4, array);
            }
            else {
                this.computeTileBounds(n + n5, n2 + n6, n4, array2);
                if (array[0] > array2[0]) {
                    array[0] = array2[0];
                }
                if (array[1] > array2[1]) {
                    array[1] = array2[1];
                }
                if (array[2] < array2[2]) {
                    array[2] = array2[2];
                }
                if (array[3] < array2[3]) {
                    array[3] = array2[3];
                }
            }
        }
    }
    
    /**
     * Intersects array2 with array in place and returns whether the result is non-empty. When the
     * horizontal range is empty, the vertical fields are not touched.
     */
    static boolean clipRect(final short[] array, final short[] array2) {
        array2[0] = (short)Math.max(array[0], array2[0]);
        array2[2] = (short)Math.min(array[2], array2[2]);
        if (array2[2] <= array2[0]) {
            return false;
        }
        array2[1] = (short)Math.max(array[1], array2[1]);
        array2[3] = (short)Math.min(array[3], array2[3]);
        return array2[3] > array2[1];
    }
    
    // replaces %0..%9 with the matching argument
    String formatTemplate(final String s, final String[] array) {
        String s2 = "";
        for (int i = 0; i < s.length(); ++i) {
            final char char1 = s.charAt(i);
            if (char1 != '%') {
                s2 = s2.concat(String.valueOf(char1));
            }
            else {
                // Every '%' must be followed by a character. "%%" and any non-digit yield that
                // following character.
                final char char2 = s.charAt(++i);
                if (char2 >= '0' && char2 <= '9') {
                    final int n = char2 - '0';
                    // Missing or null arguments are dropped.
                    if (n < array.length && array[n] != null) {
                        s2 = s2.concat(array[n]);
                    }
                }
                else {
                    s2 = s2.concat(String.valueOf(char2));
                }
            }
        }
        return s2;
    }
    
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
     * Returns line n2 of texts[n], split at newlines. A text or line out of range yields an empty
     * string.
     */
    String getLine(final int n, final int n2) {
        if (n < 0 || n >= this.texts.length) {
            return "";
        }
        String substring = this.texts[n];
        int n3 = n2;
        while (substring.length() > 0) {
            final int index = substring.indexOf('\n');
            String substring2;
            if (index < 0) {
                substring2 = substring;
                substring = "";
            }
            else {
                substring2 = substring.substring(0, index);
                substring = substring.substring(index + 1);
            }
            if (n3 <= 0) {
                return substring2;
            }
            --n3;
        }
        return "";
    }
    
    /**
     * array must hold at least one string, and array2, when given, at least as many slots. Returns
     * the widest width.
     */
    int measureWidth(final String[] array, final int[] array2) {
        if (array == null) {
            return 0;
        }
        int n = this.font.stringWidth(array[0]);
        if (array2 != null) {
            array2[0] = n;
        }
        for (int i = 1; i < array.length; ++i) {
            final int stringWidth = this.font.stringWidth(array[i]);
            if (array2 != null) {
                array2[i] = stringWidth;
            }
            if (n < stringWidth) {
                n = stringWidth;
            }
        }
        return n;
    }
    
    String[] splitLines(String substring) {
        int index;
        final Vector strings = new Vector();
        while ((index = substring.indexOf('\n')) >= 0) {
            strings.addElement(substring.substring(0, index));
            substring = substring.substring(index + 1);
        }
        strings.addElement(substring);
        final String[] array = new String[strings.size()];
        for (int i = 0; i < strings.size(); ++i) {
            array[i] = (String)strings.elementAt(i);
        }
        strings.removeAllElements();
        return array;
    }
    
    /**
     * Breaks before any character that would push the line past n pixels. Newlines always break,
     * and a trailing empty line is dropped.
     */
    String[] wrapText(final String s, final int n) {
        final Vector strings = new Vector();
        final int length = s.length();
        String substring = "";
        for (int i = 0; i < length; ++i) {
            final char char1 = s.charAt(i);
            if (char1 == '\n') {
                strings.addElement(substring);
                substring = "";
            }
            else {
                final String s2 = substring.concat(String.valueOf(char1));
                if (this.font.stringWidth(s2) > n) {
                    strings.addElement(substring);
                    substring = String.valueOf(char1);
                }
                else {
                    substring = s2;
                }
            }
        }
        if (substring.length() > 0) {
            strings.addElement(substring);
        }
        final String[] array = new String[strings.size()];
        for (int j = 0; j < strings.size(); ++j) {
            array[j] = (String)strings.elementAt(j);
        }
        strings.removeAllElements();
        return array;
    }
    
    static void drawShadowString(final String s, final int n, final int n2, final Graphics graphics, final int color, final int color2) {
        graphics.setColor(color2);
        graphics.drawString(s, n + 1, n2 + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(color);
        graphics.drawString(s, n, n2, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Text starts right of the icon, if any, and from line n3 on. One row less is used when the
     * dialog shows buttons, and lines after the first get a separator.
     */
    void drawTextBox(final Graphics g, final int x, int y, final int n, final int n2, final String[] array, final int n3, final int[] dialogIcons) {
        drawBorderBox(g, x, y, n, n2, 0xEBFFB4);
        int n4 = 0;
        if (dialogIcons != null) {
            final short[] array2 = { 0, 0, 0, 0 };
            this.computeGroupBounds(0, 0, dialogIcons[0], array2);
            this.drawTiles(g, dialogIcons, x - array2[0], y - array2[1], this.frameCounter, -1, null);
            n4 += array2[2] - array2[0];
        }
        g.setClip(x, y, n, n2);
        ++y;
        int n5 = n2 / this.lineHeight;
        if (this.wrappedLines != null && (this.dialogFlags & 0x7) != 0x0) {
            --n5;
        }
        for (int n6 = 0; n6 < n5; ++n6) {
            final int n7 = n6 + n3;
            if (n7 >= array.length) {
                break;
            }
            if (n6 > 0) {
                g.setColor(0xD1E599);
                g.drawLine(x + n4, y - 1, x + n - 1, y - 1);
            }
            // lines starting with '#' are headings
            if (array[n7].length() > 0 && array[n7].charAt(0) == '#') {
                drawShadowString(array[n7].substring(1), x + n4 + 1, ++y, g, 0x00007F, 0xCFCFCF);
                ++y;
            }
            else {
                drawShadowString(array[n7], n4 + x + 1, y, g, 0x005F00, 0xCFCFCF);
            }
            y += this.lineHeight;
        }
        g.setClip(0, 0, SpriteMenuCanvas.screenWidth, SpriteMenuCanvas.screenHeight);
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
     * pixels, and other characters leave a gap. With b set, x is the right edge.
     */
    protected void drawDigits(final Graphics graphics, int n, final int n2, final String s, final boolean b, final short[] array) {
        if (b) {
            n -= s.length() * 6;
        }
        final int[] array2 = (int[])this.sprites.elementAt(1);
        // The glyph tile is entry 3 of the loaded UI sprite frames. With fewer entries, nothing is
        // drawn.
        if (array2.length < 4) {
            return;
        }
        final int n3 = array2[3] >> 20 & 0x7FF;
        final int n4 = (array2[3] >> 10 & 0x3FF) - 512;
        final int n5 = (array2[3] & 0x3FF) - 512;
        for (int i = 0; i < s.length(); ++i) {
            final char char1 = s.charAt(i);
            int n6 = char1 - '0';
            switch (char1) {
                case 43: {
                    n6 = 12;
                    break;
                }
                case 45: {
                    n6 = 10;
                    break;
                }
                case 47: {
                    n6 = 11;
                    break;
                }
            }
            if (n6 < 0 || n6 > 12) {
                n += 6;
            }
            else {
                this.drawTile(graphics, n3, n4 + n, n5 + n2, array, n6 * 5);
                n += 6;
            }
        }
    }
    
    /**
     * Fills, then draws corners (frame 0 entries 0 to 3) and repeats edge pieces every 10 pixels
     * across and every 8 down, keeping clear of the corners.
     */
    protected void drawBorderBox(final Graphics g, final int n, final int n2, final int n3, final int n4, final int color) {
        g.setColor(color);
        g.fillRect(n, n2, n3, n4);
        this.drawSpriteSet(g, this.sprites, n, n2, 0, 0);
        this.drawSpriteSet(g, this.sprites, n + n3, n2, 0, 1);
        this.drawSpriteSet(g, this.sprites, n + n3, n2 + n4, 0, 2);
        this.drawSpriteSet(g, this.sprites, n, n2 + n4, 0, 3);
        for (int i = 10; i < n3 - 10; i += 10) {
            this.drawSpriteSet(g, this.sprites, i + n, n2, 0, 4);
            this.drawSpriteSet(g, this.sprites, i + n, n2 + n4 + 4, 0, 4);
        }
        for (int j = 8; j < n4 - 8; j += 8) {
            this.drawSpriteSet(g, this.sprites, n, n2 + j, 0, 5);
            this.drawSpriteSet(g, this.sprites, n3 + n + 4, n2 + j, 0, 5);
        }
    }
    
    /**
     * Flags: bit 0 lets left and right move, bit 1 up and down, and bit 2 wraps at both ends. Down
     * and right move forward. With n = 3 and wrap, index 2 plus down becomes 0.
     */
    static int moveSelection(int i, final int n, final int n2, final int n3) {
        if ((n2 == KEY_DOWN && (n3 & 0x2) != 0x0) || (n2 == KEY_RIGHT && (n3 & 0x1) != 0x0)) {
            if (i + 1 < n) {
                ++i;
            }
            else if ((n3 & 0x4) != 0x0) {
                i = 0;
            }
        }
        if ((n2 == KEY_UP && (n3 & 0x2) != 0x0) || (n2 == KEY_LEFT && (n3 & 0x1) != 0x0)) {
            if (i > 0) {
                --i;
            }
            else if ((n3 & 0x4) != 0x0) {
                i = n - 1;
            }
        }
        return i;
    }
    
    /**
     * Blocks the calling thread until fire or the left soft key returns the selected index, or
     * back or the right soft key (when allowed) returns -1. A negative x or y centres the list.
     * Needs the board created in run(), since it writes dialog.dirtyFlags.
     */
    int showMenu(final String[] currentOptions, int visibleRows, final int n, final int n2, final boolean rightSoftKeyEnabled) {
        if (visibleRows > currentOptions.length || visibleRows <= 0) {
            visibleRows = currentOptions.length;
        }
        this.rightSoftKeyEnabled = rightSoftKeyEnabled;
        this.currentOptions = currentOptions;
        this.selected = 0;
        this.frameCounter = 0;
        this.visibleRows = (byte)visibleRows;
        this.menuX = n;
        this.menuY = n2;
        final int[] array = new int[this.currentOptions.length];
        final int width = this.measureWidth(this.currentOptions, array) + 16;
        final int n3 = this.lineHeight * visibleRows;
        int n4 = n;
        int n5 = n2;
        if (n4 < 0) {
            n4 = SpriteMenuCanvas.screenWidth - width >> 1;
        }
        if (n5 < 0) {
            n5 = SpriteMenuCanvas.screenHeight - n3 >> 1;
        }
        this.dialog.dirtyFlags = 127;
        this.readKey(true);
        boolean b = true;
        while (b) {
            ++this.frameCounter;
            final int pollPointer = this.pollPointer();
            this.clearPointer();
            if (pollPointer != -1) {
                final int n6 = pollPointer >> 16;
                final int n7 = pollPointer & 0xFFFF;
                // The visible window ends at the selected row, and rows wrap modulo the option
                // count, matching drawList.
                int n8 = this.selected - visibleRows + 1;
                if (n8 < 0) {
                    n8 = 0;
                }
                int n9 = n5 + 1;
                // Taps just above or below the list act as up and down.
                if (contains(new int[] { n4 + 2, n5 - 8, n4 + width - 4, n5 }, n6, n7)) {
                    this.keyPressed(KEY_UP);
                    this.keyReleased(KEY_UP);
                }
                if (contains(new int[] { n4 + 2, n5 + n3, n4 + width - 4, n5 + n3 + 8 }, n6, n7)) {
                    this.keyPressed(KEY_DOWN);
                    this.keyReleased(KEY_DOWN);
                }
                for (int i = 0; i < visibleRows; ++i) {
                    final int n10 = (i + n8) % this.currentOptions.length;
                    // A tap on the selected row activates it; a tap on another row only selects
                    // it.
                    if (contains(new int[] { n4 + 2, n9, n4 + width - 4, n9 + this.lineHeight }, n6, n7)) {
                        if (this.selected == n10) {
                            this.keyPressed(KEY_SOFT_LEFT);
                            this.keyReleased(KEY_SOFT_LEFT);
                        }
                        else {
                            this.selected = n10;
                        }
                    }
                    n9 += this.lineHeight;
                }
            }
            final int key = this.readKey(false);
            if (key != 0) {
                this.selected = moveSelection(this.selected, this.currentOptions.length, key, 7);
                switch (key) {
                    case KEY_BACK:
                    case KEY_SOFT_RIGHT: {
                        if (!this.rightSoftKeyEnabled) {
                            break;
                        }
                        b = false;
                        this.selected = -1;
                        break;
                    }
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE: {
                        b = false;
                        break;
                    }
                }
                this.readKey(true);
            }
            if (b) {
                this.repaintNow();
                this.sleep(50);
            }
        }
        this.readKey(true);
        this.currentOptions = null;
        this.dialog.dirtyFlags = 127;
        if (this.screenState != 100) {
            this.repaintNow();
        }
        return this.selected;
    }
    
    void showMessage(final String s, final int[] array) {
        // Flags 8: no buttons, so the right soft key or back dismisses it.
        this.runDialog(s, 8, 0, array);
    }
    
    boolean confirm(final String s) {
        // Flags 11: left and right buttons plus a board repaint. Only the left choice counts as
        // yes.
        return this.runDialog(s, 11, 0, null) == 1;
    }
    
    /**
     * Flags: bit 0 is the left button (fire or left soft key returns 1), bit 1 the right button
     * (right soft key or back returns 2), bit 2 the close button (returns 4). Bit 3 marks the
     * board dirty and repaints when the dialog closes. With none of the low three bits, the right
     * soft key, back, or a tap in the lower right corner returns 4. If n2 is above 0, a plain or
     * close-only dialog closes after that many frames.
     */
    int runDialog(final String text, final int n, final int n2, final int[] dialogIcons) {
        this.textWidth = (short)(SpriteMenuCanvas.screenWidth - 8);
        this.dialogIcons = dialogIcons;
        int n3 = this.textWidth;
        int n4 = this.lineHeight * 2;
        if (this.dialogIcons != null) {
            final short[] array = { 0, 0, 0, 0 };
            this.computeGroupBounds(0, 0, this.dialogIcons[0], array);
            n3 -= array[2] - array[0];
            n4 = Math.max(n4, array[3] - array[1]);
        }
        this.dialogFlags = (byte)n;
        this.wrappedLines = this.wrapText(text, n3);
        this.textHeight = (short)Math.max(this.wrappedLines.length * this.lineHeight, n4);
        if ((this.dialogFlags & 0x7) != 0x0) {
            // Reserves room for the button row under the text.
            this.textHeight += this.lineHeight + 8;
        }
        if (this.textHeight > SpriteMenuCanvas.screenHeight - 24) {
            // Text taller than the screen less 24 pixels is clipped and scrolled one line per
            // step. With a 128-pixel screen and 14-pixel lines, 140 pixels of text give (140 -
            // 104) / 14 = 2 steps, plus two when buttons are shown.
            this.pageCount = (this.textHeight - SpriteMenuCanvas.screenHeight + 24) / this.lineHeight;
            this.textHeight = (short)(SpriteMenuCanvas.screenHeight - 24);
            if ((this.dialogFlags & 0x7) != 0x0) {
                this.pageCount += 2;
            }
        }
        else {
            this.pageCount = 0;
        }
        int n5 = 0;
        this.selected = 0;
        this.dialogState = 0;
        this.textTop = (short)(SpriteMenuCanvas.screenHeight - this.textHeight - 4);
        int n6 = 0;
        this.readKey(true);
        while (n5 == 0) {
            final int key = this.readKey(false);
            final int pollPointer = this.pollPointer();
            this.clearPointer();
            if (pollPointer != -1) {
                final int n7 = pollPointer >> 16;
                final int n8 = pollPointer & 0xFFFF;
                final int n9 = (SpriteMenuCanvas.screenWidth - this.textWidth) / 2;
                final int n10 = this.textTop + this.textHeight;
                this.handleScrollKeys(n7, n8);
                if ((this.dialogFlags & 0x7) == 0x0 && contains(new int[] { SpriteMenuCanvas.screenWidth - 16, n10 - 16, SpriteMenuCanvas.screenWidth, n10 }, n7, n8)) {
                    n5 = 4;
                }
                final String[] splitLines = this.splitLines(this.texts[5]);
                int n11 = n10 - this.lineHeight - 6;
                int n12 = n10 - 2;
                if ((this.dialogFlags & 0x4) == 0x4) {
                    final int n13 = this.font.stringWidth(splitLines[3]) + 6;
                    if (contains(new int[] { SpriteMenuCanvas.screenWidth - 8 - n13, n11, SpriteMenuCanvas.screenWidth - 8, n12 }, n7, n8)) {
                        n5 = 4;
                    }
                }
                if ((this.dialogFlags & 0x2) == 0x2) {
                    final int n14 = this.font.stringWidth(splitLines[1]) + 6;
                    if (contains(new int[] { SpriteMenuCanvas.screenWidth - 8 - n14, n11, SpriteMenuCanvas.screenWidth - 8, n12 }, n7, n8)) {
                        n5 = 2;
                    }
                }
                if ((this.dialogFlags & 0x1) == 0x1) {
                    final int n15 = this.font.stringWidth(splitLines[0]) + 6;
                    if (contains(new int[] { 8, n11, 8 + n15, n12 }, n7, n8)) {
                        n5 = 1;
                    }
                }
            }
            if (key != 0) {
                if (this.pageCount > 0) {
                    this.selected = moveSelection(this.selected, this.pageCount, key, 2);
                }
                switch (key) {
                    case KEY_BACK:
                    case KEY_SOFT_RIGHT: {
                        if ((this.dialogFlags & 0x2) == 0x2) {
                            n5 = 2;
                        }
                        else if ((this.dialogFlags & 0x7) == 0x0) {
                            n5 = 4;
                        }
                        break;
                    }
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE: {
                        n5 = 1;
                        break;
                    }
                }
            }
            this.repaintNow();
            this.sleep(50);
            ++n6;
            ++this.frameCounter;
            // plain and close-only dialogs dismiss themselves after the given number of frames
            if (n2 > 0 && n6 > n2 && ((this.dialogFlags & 0x4) == 0x4 || this.dialogFlags == 0)) {
                n5 = 1;
            }
        }
        this.readKey(true);
        this.dialogIcons = null;
        this.wrappedLines = null;
        if ((n & 0x8) != 0x0) {
            this.dialog.dirtyFlags = 127;
            this.repaintNow();
        }
        return n5;
    }
    
    /**
     * The selected row is drawn in its own colour, with arrows that bounce 1 to 3 pixels as n2
     * advances.
     */
    protected void drawList(final Graphics graphics, final String[] array, int x, int y, int n, final int n2) {
        final int[] array2 = new int[array.length];
        final int width = this.measureWidth(array, array2) + 16;
        if (n <= 0) {
            n = array.length;
        }
        final int n3 = this.lineHeight * n;
        if (x < 0) {
            x = SpriteMenuCanvas.screenWidth - width >> 1;
        }
        if (y < 0) {
            y = SpriteMenuCanvas.screenHeight - n3 >> 1;
        }
        drawBorderBox(graphics, x, y, width, n3, 0xEBFFB4);
        int n4 = this.selected - n + 1;
        if (n4 < 0) {
            n4 = 0;
        }
        ++y;
        final int n5 = x + width / 2;
        for (int i = 0; i < n; ++i) {
            final int n6 = (i + n4) % array.length;
            drawShadowString(array[n6], n5 - array2[n6] / 2, y, graphics, (n6 == this.selected) ? 0xC40000 : 0x103F3F, 0xCFCFCF);
            if (i > 0) {
                graphics.setColor(0xD1E599);
                graphics.drawLine(x, y - 1, x + width - 1, y - 1);
            }
            if (n6 == this.selected) {
                final int n7 = n2 % 3 + 1 + array2[n6] / 2;
                this.drawSpriteSet(graphics, this.sprites, n5 - n7, y + this.lineHeight / 2, 2, 0);
                this.drawSpriteSet(graphics, this.sprites, n5 + n7, y + this.lineHeight / 2, 2, 1);
            }
            y += this.lineHeight;
        }
    }
    
    /**
     * Splash: 50 ticks of about 100 ms count down before sprite set 1 is shown. Any key or tap
     * cuts the countdown to the next tick.
     */
    public void run() {
        this.frameCounter = 50;
        while (this.frameCounter > 0) {
            --this.frameCounter;
            if (this.frameCounter <= 0) {
                this.loadSprites(1, this.backgroundSprites, true);
                this.screenState = 1;
            }
            this.sleep(100);
            this.repaintNow();
        }
        this.loadSprites(2, this.sprites, true);
        // Wrapped to the width of the text box that the text screen draws.
        this.loadingText = this.wrapText(this.texts[3], SpriteMenuCanvas.screenWidth - 8);
        // texts[3] is dropped once wrapped; from here on only loadingText holds it.
        this.texts[3] = null;
        this.dialog = new MapManager(this, this.sections[5].length);
        // 100 is the title menu, 101 is play, and 2 is the scrolling text screen.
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
                            // Shows every option, placed four rows plus 10 pixels above the
                            // bottom. The right soft key is disabled, so the menu cannot be
                            // cancelled.
                            this.handleMenuChoice(this.showMenu(this.splitLines(this.texts[0]), 0, -1, SpriteMenuCanvas.screenHeight - this.lineHeight * 4 - 10, false));
                            this.readKey(true);
                            break;
                        }
                        case 101: {
                            final int key = this.readKey(false);
                            if (this.dialog.handleKey(key, pollPointer)) {
                                this.screenState = 100;
                                this.loadSprites(1, this.backgroundSprites, true);
                                break;
                            }
                            // While the board reports busy, keys do not open the in-game menu.
                            if (key != 0 && !this.dialog.isIdle()) {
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
                // An iteration that took 20 ms sleeps 40 more.
                if (now - lastTime < 60) {
                    Thread.sleep(60 - (now - lastTime));
                }
                lastTime = System.currentTimeMillis();
                ++this.frameCounter;
            }
        }
        catch (Exception ex) {}
    }
    
    private void runTextScreen(final int n, final byte returnState) {
        this.pageCount = n;
        this.selected = 0;
        boolean b = true;
        this.frameCounter = 0;
        this.repaintNow();
        while (b) {
            final int key = this.readKey(false);
            final int pollPointer = this.pollPointer();
            this.clearPointer();
            if (pollPointer != -1) {
                this.handleScrollKeys(pollPointer >> 16, pollPointer & 0xFFFF);
            }
            if (key != 0) {
                this.selected = moveSelection(this.selected, n, key, 2);
                switch (key) {
                    case KEY_BACK:
                    case KEY_SOFT_RIGHT:
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE: {
                        b = false;
                        this.screenState = returnState;
                        this.readKey(true);
                        this.dialog.dirtyFlags = 127;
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
     * Option indexes act differently by state. On the title menu, 0 calls dialog.newGame, 1
     * dialog.loadGame, 2 the text screen, 3 exits. In play, 0 goes to dialog.onMenuSelect, 1
     * dialog.saveGame, 3 dialog.quitToTitle. A -1 from a cancelled menu matches no case.
     */
    private void handleMenuChoice(final int n) {
        switch (n) {
            case 0: {
                if (this.screenState == 101) {
                    this.dialog.onActionKey(n);
                    break;
                }
                this.repaintNow();
                this.releaseSprites(this.backgroundSprites);
                if (!this.dialog.reset()) {
                    this.loadSprites(1, this.backgroundSprites, true);
                    this.showMessage(this.getLine(4, 2), null);
                    if (!this.dialog.loadGame(false)) {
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
                    if (this.dialog.saveGame()) {
                        this.showMessage(this.getLine(4, 4), null);
                        break;
                    }
                    this.showMessage(this.getLine(4, 5), null);
                    break;
                }
                this.repaintNow();
                if (this.dialog.loadGame(false)) {
                    this.screenState = 101;
                    break;
                }
                this.showMessage(this.getLine(4, 3), null);
                break;
            }
            case 2: {
                final byte previousState = this.screenState;
                this.screenState = 2;
                // Scroll steps are the lines plus 5 minus the rows that fit. For example, 30 lines
                // on a 128-pixel screen with 14-pixel lines give 30 + 5 - 9 = 26.
                int n2 = this.loadingText.length + 5 - SpriteMenuCanvas.screenHeight / this.lineHeight;
                if (n2 < 0) {
                    n2 = 0;
                }
                this.runTextScreen(n2, previousState);
                break;
            }
            case 3: {
                if (this.screenState == 101) {
                    if (this.dialog.saveOnExit(true)) {
                        this.loadSprites(1, this.backgroundSprites, true);
                        this.screenState = 100;
                    }
                    break;
                }
                this.exitRequested = true;
                CatMID.exitApp();
                break;
            }
        }
    }
    
    /**
     * With no menu open, entries 0 and 3 of frame 1 mark the soft keys. With one open, entries 1
     * and 2 are used and the list itself is drawn.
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
     * If n is above 0, the strips shrink from 9 pixels by 2n per frame, uncovering the screen; n =
     * 1 gives 9, 7, 5, 3, 1. If n is below 0, they grow from 1 until past 10, covering it; n = -1
     * gives 1, 3, 5, 7, 9.
     */
    void playTransition(final int n) {
        this.transitionType = (byte)this.dialog.randomInt(4);
        if (n > 0) {
            this.transitionOffset = 9;
            while (this.transitionOffset >= 0) {
                this.dialog.dirtyFlags = 127;
                this.repaintNow();
                this.sleep(10);
                this.transitionOffset -= n * 2;
            }
            this.dialog.dirtyFlags = 127;
        }
        else {
            this.transitionOffset = 1;
            while (this.transitionOffset <= 10) {
                this.repaintNow();
                this.sleep(10);
                this.transitionOffset -= n * 2;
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
                    // White behind the countdown, black afterwards.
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
                this.drawTextBox(g, 4, 4, SpriteMenuCanvas.screenWidth - 8, SpriteMenuCanvas.screenHeight - 8, this.loadingText, this.selected, null);
                this.drawSpriteSet(g, this.sprites, SpriteMenuCanvas.screenWidth - 4, SpriteMenuCanvas.screenHeight - 1, 1, 2);
                break;
            }
            case 101: {
                this.dialog.paint(g);
                if (this.dialog.isIdle() && this.currentOptions == null) {
                    break;
                }
                this.drawSoftKeys(g);
                break;
            }
        }
        // The loading bar takes priority over an open dialog, and the dialog is drawn again once
        // progress drops.
        if (this.progress > 0 && this.showProgress) {
            final String text = this.getLine(4, 1);
            final int width = this.font.stringWidth(text) + 4;
            final int x = SpriteMenuCanvas.screenWidth - width >> 1;
            final int y = SpriteMenuCanvas.screenHeight - this.lineHeight - 16;
            this.drawBorderBox(g, x, y, width, this.lineHeight, 0xEBFFB4);
            g.setColor(0xBBCF84);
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
            if ((this.dialogFlags & 0x7) == 0x0 && this.frameCounter / 3 % 3 != 0) {
                this.drawSpriteSet(g, this.sprites, SpriteMenuCanvas.screenWidth - 1, bottom + 2, 1, 3);
            }
            if ((this.dialogFlags & 0x2) == 0x2) {
                this.drawButton(SpriteMenuCanvas.screenWidth - 8, buttonBottom, g, labels[1], true, 0xDDF59D);
            }
            if ((this.dialogFlags & 0x1) == 0x1) {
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
                        if (offset + 10 >= SpriteMenuCanvas.screenHeight) {
                            more = false;
                        }
                        // Types 1 and 3 draw rows from the top or the bottom; 0 and every other
                        // type draw columns from the left or the right.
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
     * when b is set, and y is the bottom.
     */
    boolean drawButtonHit(int n, final int n2, final String s, final boolean b, final int n3, final int n4) {
        final int width = this.font.stringWidth(s) + 8;
        final int height = this.lineHeight + 4;
        if (b) {
            n -= width;
        }
        final int top = n2 - height;
        return contains(new int[] { n, top, n + width, top + height }, n3, n4);
    }
    
    void drawButton(int n, final int n2, final Graphics g, final String s, final boolean b, final int color) {
        final int width = this.font.stringWidth(s) + 8;
        final int height = this.lineHeight + 4;
        if (b) {
            n -= width;
        }
        final int top = n2 - height;
        this.drawPanel(n, top, width, height, g, 3, color);
        drawShadowString(s, n + 4, top + 3, g, 0x3F3F3F, 0xFFFFFF);
    }
    
    /**
     * Shifts each channel of a 0xRRGGBB colour by n2 and clamps it to 0..255. For example,
     * 0x808080 with 40 becomes 0xA8A8A8.
     */
    void setShadedColor(final Graphics graphics, final int n, final int n2) {
        final int[] array = { 0, 0, 0 };
        for (int i = 0; i < 3; ++i) {
            array[i] = (n >> i * 8 & 0xFF);
            array[i] += n2;
            array[i] = Math.min(255, Math.max(0, array[i]));
        }
        graphics.setColor(array[2], array[1], array[0]);
    }
    
    /**
     * Style bit 0 draws a raised panel in colour n6, light at top and left and dark at bottom and
     * right. Bit 1 adds a darker outline 1 pixel outside. Without bit 0, the panel is sunken with
     * a fixed fill.
     */
    void drawPanel(final int n, final int n2, final int n3, final int n4, final Graphics g, final int n5, final int n6) {
        if ((n5 & 0x1) != 0x0) {
            if ((n5 & 0x2) != 0x0) {
                this.setShadedColor(g, n6, -120);
                g.drawRect(n - 1, n2 - 1, n3 + 1, n4 + 1);
            }
            g.setColor(n6);
            g.fillRect(n, n2, n3, n4);
            this.setShadedColor(g, n6, 40);
            g.fillRect(n, n2 + 1, 1, n4 - 2);
            g.fillRect(n + 1, n2, n3 - 2, 1);
            this.setShadedColor(g, n6, -60);
            g.fillRect(n + 1, n2 + n4 - 1, n3 - 2, 1);
            g.fillRect(n + n3 - 1, n2 + 1, 1, n4 - 2);
        }
        else {
            g.setColor(0x002F2F);
            g.fillRect(n + 1, n2 + 1, n3 - 2, n4 - 2);
            this.setShadedColor(g, n6, -60);
            g.fillRect(n, n2 + 1, 1, n4 - 2);
            g.fillRect(n + 1, n2, n3 - 2, 1);
            this.setShadedColor(g, n6, 40);
            g.fillRect(n + 1, n2 + n4 - 1, n3 - 2, 1);
            g.fillRect(n + n3 - 1, n2 + 1, 1, n4 - 2);
        }
    }
    
    /**
     * Key repeat: a fresh press is returned on the first poll, then -1000 for the next two polls,
     * then the key on every poll while held. A press that arrives while another key is held, or
     * during the 16-poll cooldown after a release, repeats from the first poll. Passing true drops
     * all key state, so the key that closed one screen is not read by the next.
     */
    protected int readKey(final boolean b) {
        if (b) {
            this.heldKey = (this.repeatTimer = (this.cooldown = 0));
            this.pendingRelease = 0;
            return 0;
        }
        int heldKey = 0;
        if (this.cooldown > 0) {
            --this.cooldown;
        }
        if (this.repeatTimer > 0) {
            --this.repeatTimer;
            // -1000 matches no key constant, so callers get a non-zero value that moves nothing.
            heldKey = -1000;
        }
        else if (this.heldKey != 0) {
            heldKey = this.heldKey;
            if (this.repeatTimer < 0) {
                this.repeatTimer = 2;
            }
        }
        // The release is applied only after this poll has returned the held key, so a press and
        // release that both fall between two polls still deliver the key once.
        if (this.pendingRelease != 0) {
            this.pendingRelease = 0;
            this.heldKey = (this.repeatTimer = 0);
            this.cooldown = 16;
        }
        return heldKey;
    }
    
    /**
     * Only marks a release; which key was released is not checked.
     */
    protected void keyReleased(final int n) {
        if (this.heldKey != 0) {
            this.pendingRelease = -1;
        }
    }
    
    protected void keyPressed(int heldKey) {
        // Only the first matching pair applies.
        if (this.keyMap != null) {
            for (int i = 0; i < this.keyMap.length; i += 2) {
                if (heldKey == this.keyMap[i]) {
                    heldKey = this.keyMap[i + 1];
                    break;
                }
            }
        }
        // During the splash, any key cuts the countdown short instead of being queued.
        if (this.screenState == 0 && this.frameCounter > 1) {
            this.frameCounter = 1;
        }
        else if (this.heldKey != heldKey) {
            if (this.heldKey == 0 && this.cooldown <= 0) {
                this.repeatTimer = -1;
            }
            else {
                this.repeatTimer = 0;
            }
            this.heldKey = heldKey;
            this.pendingRelease = 0;
        }
    }
    
    protected void hideNotify() {
        this.paused = true;
    }
    
    protected void showNotify() {
        this.paused = false;
        if (this.dialog != null) {
            this.dialog.dirtyFlags = 127;
        }
    }
    
    protected void pointerDragged(final int n, final int n2) {
        if (this.pointerDown <= 0) {
            return;
        }
        this.pointerX = (short)n;
        this.pointerY = (short)n2;
    }
    
    protected void pointerPressed(final int n, final int n2) {
        if (this.screenState == 0 && this.frameCounter > 1) {
            this.frameCounter = 1;
            return;
        }
        this.pointerX = (short)n;
        this.pointerY = (short)n2;
        this.pointerDown = 1;
    }
    
    protected void pointerReleased(final int n, final int n2) {
        this.pointerDown = 0;
    }
    
    /**
     * array is left, top, right, bottom, and both edges count as inside.
     */
    static boolean contains(final int[] array, final int n, final int n2) {
        return n >= array[0] && n <= array[2] && n2 >= array[1] && n2 <= array[3];
    }
    
    void handleScrollKeys(final int n, final int n2) {
        final int n3 = SpriteMenuCanvas.screenWidth / 2;
        // Left of centre scrolls down and right of centre scrolls up, matching the arrows
        // drawTextBox draws.
        if (this.selected + 1 < this.pageCount && contains(new int[] { n3 - 16, SpriteMenuCanvas.screenHeight - 16, n3 - 1, SpriteMenuCanvas.screenHeight }, n, n2)) {
            this.keyPressed(KEY_DOWN);
            this.keyReleased(KEY_DOWN);
        }
        if (this.selected > 0 && contains(new int[] { n3 + 1, SpriteMenuCanvas.screenHeight - 16, n3 + 16, SpriteMenuCanvas.screenHeight }, n, n2)) {
            this.keyPressed(KEY_UP);
            this.keyReleased(KEY_UP);
        }
    }
    
    // returns the pending pointer position packed as x << 16 | y, or -1; taps on the soft key corners become key events
    protected int pollPointer() {
        if (this.pointerX < 0) {
            return -1;
        }
        if (contains(new int[] { 0, SpriteMenuCanvas.screenHeight - 20, 24, SpriteMenuCanvas.screenHeight }, this.pointerX, this.pointerY)) {
            this.keyPressed(KEY_SOFT_LEFT);
            this.keyReleased(KEY_SOFT_LEFT);
            this.clearPointer();
            return -1;
        }
        // clearPointer sets both fields to -1, so the packed value below is also -1 and the tap is
        // consumed.
        if (contains(new int[] { SpriteMenuCanvas.screenWidth - 24, SpriteMenuCanvas.screenHeight - 20, SpriteMenuCanvas.screenWidth, SpriteMenuCanvas.screenHeight }, this.pointerX, this.pointerY)) {
            this.keyPressed(KEY_SOFT_RIGHT);
            this.keyReleased(KEY_SOFT_RIGHT);
            this.clearPointer();
        }
        // Coordinates must lie in 0..65535, or y spills into x when callers unpack with >> 16 and
        // & 0xFFFF.
        final int n = this.pointerX << 16 | this.pointerY;
        // A released pointer is reported once; a held one is reported on every poll and follows
        // drags.
        if (this.pointerDown <= 0) {
            this.clearPointer();
        }
        return n;
    }
    
    protected void clearPointer() {
        this.pointerX = -1;
        this.pointerY = -1;
        this.pointerDown = 0;
    }
}
