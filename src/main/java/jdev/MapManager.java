/*
 * Runs a tile-based map: it turns a level's packed grid into entity pieces, scrolls and paints the
 * visible cells with depth-sorted sprites, tests boxes against sprites and per-quadrant cell
 * blockers, and executes packed 32-bit command words from the map's own table or a global table.
 * handleKey drives each key cycle. It advances a frame counter, steps a state machine held in byte
 * 0 of stateWords[1] (2 first visit, 1 revisit, 3 restored save, 4 running, 5 cursor-only
 * painting), passes keys to the cursor and entities, counts down two timers and asks for a
 * repaint. paint then draws whatever dirtyFlags marks. The current level, the timers and each
 * level's cell states live in stateWords and cellStates, which saveGame writes as one record and
 * loadGame reads back in the same order.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/** Main map engine: manages tilemap, visible entities, cursor and action
 * command execution. Tile images and tilemaps are external data - referenced by frame/level indexes.
 */
public class MapManager {
  /**
   * Host canvas that supplies board loading, messages, confirmations, drawing and the shared
   * tables used here (frameGroups, frameIds, texts, charOffsets).
   */
  protected SpriteMenuCanvas game;

  private boolean toggle = true;      //flipped by key 35, saved with the game
  private String storeName = "ma";    //RMS store name

  /**
   * Kept in ascending coords[1] order by addEntity, which leaves out pieces that are not on
   * screen; handleKey rebuilds it whenever dirty bit 2 is set.
   */
  protected Vector sprites;           //on-screen entities sorted by Y coordinate

  protected short[] imageIds;
  protected String label;
  // --- Map definition data (external, from map record file) ---
  protected byte[] tileParams;        //tile layout format parameters (bit shifts, tile sizes and steps)
  /**
   * [0] bottom tile ID, [1] top object ID, [2] action ID, [3] cell state; each mask is applied
   * after shifting by tileParams[1], [2], [3] and [4] respectively.
   */
  protected int[] bitMasks;           //bit masks for the packed grid cells
  /**
   * Entry 2n-2 is the terrain tile drawn for bottom ID n and entry 2n-1 its blocker bits: bit k
   * blocks quadrant k (top-left, top-right, bottom-right, bottom-left), and 15 blocks the whole
   * cell.
   */
  protected short[] tileIds;          //pairs of terrain tile ID and blocker bits
  /**
   * [1][0] gives the cursor's frame group, action ID a uses [1][a-1], and top object ID t uses
   * [0][t-1].
   */
  protected byte[][] tileIndexes;     //[0] top tile frame groups, [1] character frame groups
  /**
   * labels[0] holds the dialog lines for commands in actionTables[0].
   */
  protected String[][] labels;
  /**
   * Its length plus one also sets the size of each level's cell state array.
   */
  protected int[][] actionTables;     //action command tables, [0] holds the map's own actions
  protected Vector skillList;
  protected Vector items;

  /**
   * Packed cells indexed [row][column]; every field is read by shifting with a tileParams entry
   * and masking with bitMasks.
   */
  protected int[][] grid;
  /**
   * [0],[1] scratch output of cellToPixel/pixelToCell; [2],[3] first visible column and row;
   * [4],[5] exclusive end column and row; [6],[7] scroll offset; [8],[9] map size in pixels and
   * [10],[11] map columns and rows, which are only read here.
   */
  protected short[] viewport;       //current map viewport geometry
  /**
   * Bit 1 repaints tiles, bit 2 repaints and also rebuilds the sprite list, bit 4 redraws the HUD,
   * and 0x10 is passed on to drawHud; 127 sets all seven low bits so the first cycle does
   * everything.
   */
  protected byte dirtyFlags = 127;  //bit flags of what needs to be repainted
  private boolean actionHandled = false;  //set when runCommands ran a command, checked by onActionKey
  /**
   * Left, top, right and bottom of the map area in pixels; drawing and centring stay inside it.
   */
  private short[] screenBounds;

  /**
   * Set by reset so that the next handleKey clears busy even before the state reaches 4.
   */
  private boolean refreshPending = false;
  /**
   * Set by command type 10; the next handleKey then shows the closing lines and leaves the board.
   */
  private boolean paused = false;

  /**
   * One array per level, null until loadLevel first visits that level; the null marker is saved as
   * a zero length byte.
   */
  private byte[][] cellStates;          //dynamic per-cell states for all maps
  protected int[] stateWords = new int[3]; //packed state variables: slot0=frame counter, slot1=g0..g3(8-bit each), slot2=g4,g5(16-bit each)
  protected ActionMenu cursor;            //main cursor instance
  protected Vector entities;

  private Random rng = new Random();  //random number generator
  /**
   * While true paint does nothing; set for map changes and loading, cleared in handleKey.
   */
  private boolean busy = false;


  /** Constructor.
   * @param _game SpriteMenuCanvas object this is created in
   * @param levels number of levels in tilemap (sets dynamic state table size)
   */
  public MapManager(SpriteMenuCanvas _game, int levels) {
    game = _game;

    // Twelve geometry slots; see the viewport field for their layout.
    viewport = new short[12];
    skillList = new Vector();
    items = new Vector();
    tileIndexes = new byte[2][];

    //set active screen area: terrain, pieces and cursor stay within these boundaries
    screenBounds = new short[4];
    // The map area covers the whole width and leaves out the bottom 28 pixels of the screen.
    screenBounds[0] = 0;
    screenBounds[1] = 0;
    screenBounds[2] = SpriteMenuCanvas.screenWidth;
    screenBounds[3] = (short)(SpriteMenuCanvas.screenHeight - 28);

    //cell states for each level (indexed by level number)
    cellStates = new byte[levels][];
    entities = new Vector();
    sprites = new Vector();
    cursor = new ActionMenu(this);

    // Seeding from the clock makes randomInt differ from run to run.
    rng.setSeed(System.currentTimeMillis());
    game.loadTextBlock(1, skillList); //load skill and item tables
    game.loadTextBlock(0, items);
  }


  /** Runs all commands of a list that have the given action key and match the map filter.
   * @return true if a command with action key 4 was run, false otherwise
   */
  boolean runCommands(int commands[], int actionKey, int playerMapID, int entityMapID, String dialogs[], Piece entityCursor) {
    actionHandled = false;
    if ((commands == null) || (playerMapID == 7))
      return false;

    boolean hasKey = false;
    for (int i = 0; i < commands.length; i++)
      if (((commands[i] >> 28) & 0xF) == actionKey) {
        if (((commands[i] >> 24) & 0x7) != 0) { //command is limited to one map ID
          if (((commands[i] >> 27) & 0x1) == 0) { //normal filter
            if (((commands[i] >> 24) & 0x7) != playerMapID) //does player match map ID?
              continue; //no, skip command
          }
          else if (((commands[i] >> 24) & 0x7) != entityMapID) //does active entity match map ID?
              continue; //no, skip command
        }

        // Key 4 commands first set the cursor to the state stored in its values[13] and call
        // game.readKey(true).
        if (actionKey == 4) {
          cursor.setState(cursor.values[13], 0);
          game.readKey(true);
          hasKey = true;
        }

        // Set before the switch, so any matched command counts as handled, even a type that falls
        // to default.
        actionHandled = true;
        switch ((commands[i] >> 20) & 0xF) {
          case 0 : //action to show a text bubble or message
            // Bits 17-10 pick the dialog; each split line is its own message, and a leading '@'
            // (with an entity) or '^' shows that piece's last frame beside the text and is
            // stripped off.
            int text = (commands[i] >> 10) & 0xFF;
            String dialog[] = game.splitLines(dialogs[text]);
            for (int j = 0; j < dialog.length; j++) {
              int frames[] = null;
              char lineAction = dialog[j].charAt(0);
              if ((lineAction == '@') && (entityCursor != null)) {
                frames = entityCursor.getLastFrame();
                dialog[j] = dialog[j].substring(1);
              }
              else if (lineAction == '^') {
                frames = cursor.getLastFrame();
                dialog[j] = dialog[j].substring(1);
              }
              game.showMessage(dialog[j], frames);
            }
            break;

          case 1 : //action to change to a new map
            // Level in bits 19-12, column in 11-7, row in 6-2, heading in 1-0; example 0x10103216
            // is key 1, type 1, level 3, column 4, row 5, heading 2.
            int levelID = (commands[i] >> 12) & 0xFF;
            int leftX = (commands[i] >> 7) & 0x1F;
            int topY = (commands[i] >> 2) & 0x1F;
            int heading = commands[i] & 3;
            busy = true; //suppresses painting while the new map is loaded
            game.releaseSprites(game.backgroundSprites);
            loadLevel(levelID, leftX, topY, heading);
            centerView(leftX, topY, true, true);
            sprites.removeAllElements(); //rebuilt from entities on the next key cycle
            // The cursor is put back at once so the new map is not painted without it, and 127
            // forces a full repaint.
            addEntity(cursor);
            dirtyFlags = 127;
            return true;

          case 2 : //action to change a state value
            // Low 20 bits: with an entity they go into its coords[2]; otherwise they start a
            // countdown, field 5 for the map's own table and field 4 for any other list, and
            // handleKey runs key 8 commands of that same source when it reaches zero.
            int newCellState = commands[i] & 0xFFFFF;
            if (entityCursor != null)
              entityCursor.coords[2] = (short)newCellState;
            else if (commands == actionTables[0])
              packedField(5, newCellState, true);
            else
              packedField(4, newCellState, true);
            break;

          case 3 : //action to change a cell state of a level
            // Level in bits 19-12, row in 11-4, state in 3-0; an unvisited level or a row out of
            // range is ignored through cellState's error return.
            cellState((commands[i] >> 12) & 0xFF, (commands[i] >> 4) & 0xFF, commands[i] & 0xF, true);
            break;

          case 4 : //action to open a cursor menu
            // The low 8 bits are passed to menu 0 as its parameter.
            cursor.open(0, commands[i] & 0xFF);
            break;

          case 5 : //action to change look and properties of a character
            if (entityCursor != null) {
              // The second value is stored with an offset of 25, so a stored 25 passes 0 and 20
              // passes -5.
              entityCursor.resetStats(
                  (commands[i] >> 12) & 0xFF,
                  ((commands[i] >> 8) & 0xFF) - 25, cursor.values[5], false, true);
              entityCursor.setState(commands[i] & 7, 0);
            }
            break;

          case 7 : //action to change a cursor stat
            // The amount is stored with an offset of 8000: 8010 applies +10, 7990 applies -10; the
            // stat index is in bits 19-14.
            int lootData = (commands[i] & 0x3FFF) - 8000;
            cursor.applyEffect((commands[i] >> 14) & 0x3F, lootData);
            break;

          case 6 : //action to get and show an Item/Skill
            // The count is stored with an offset of 500: 503 gains 3, 490 loses 10. Item ID 0 in
            // bits 19-10 means currency, any other ID n names items entry n-1. A message appears
            // only for a gain, but reserveSlot gets the signed count in every case.
            int statCount = commands[i] & 0x3FF;
            statCount -= 500; //negative values indicate a loss of that amount
            if (statCount > 0) {
              if (((commands[i] >> 10) & 0x3FF) == 0) {
                String replace[] = { "".concat(String.valueOf(statCount)) };
                game.showMessage(game.formatTemplate(game.getLine(27, 4), replace), cursor.getLastFrame());
              } //currency
              else {
                int idx = ((commands[i] >> 10) & 0x3FF) - 1;
                String replace[] = { "" };
                game.readPacked(items, idx, 0, replace);
                game.showMessage(game.formatTemplate(game.getLine(27, 3), replace), cursor.getLastFrame());
              }
            } //we got an item

            cursor.reserveSlot((commands[i] >> 10) & 0x3FF, statCount, true);
            break;

          case 8 : //action to change a cell state of any level
            // Level in bits 17-10, state in 9-5, row in 4-0; state 0 leaves the byte unchanged,
            // yet on the current level every entity whose values[12] equals the row still gets
            // values[11] reset to -1. Unvisited levels are skipped.
            int level = packedField(2, 0, false);
            int stateLevel = (commands[i] >> 10) & 0xFF;
            int stateRow = commands[i] & 0x1F;
            int levelState = (commands[i] >> 5) & 0x1F;
            if (cellStates[stateLevel] != null) {
              if (levelState > 0)
                cellStates[stateLevel][stateRow] = (byte)levelState;
              if (stateLevel == level) //if the level we changed is currently active repaint objects
                for (int j = 0; j < entities.size(); j++) {
                  Piece update = (Piece)entities.elementAt(j);
                  if (update.values[12] == stateRow)
                    update.values[11] = -1;
                }
            }
            break;

          case 9 :
            saveGame();
            break;

          case 10 : //finish level
            // handleKey sees this flag on the next cycle, shows the closing lines and leaves
            // without saving.
            paused = true;
            break;

          case 11 :
            // Dialog index in bits 19-14, item in 13-8, price in 7-0. The reserveSlot call with
            // false only tests whether the price is affordable. Being unable to pay or declining
            // runs this list's key 10 commands, and accepting deducts the price, then runs the key
            // 9 commands. The nested calls reset actionHandled.
            int priceIndex = (commands[i] >> 14) & 0x3F;
            int priceItem = (commands[i] >> 8) & 0x3F;
            int priceValue = commands[i] & 0xFF;

            if ((priceValue > 0) && (!cursor.reserveSlot(priceItem, -priceValue, false)))
              runCommands(commands, 10, playerMapID, entityMapID, dialogs, entityCursor);
            else if (game.confirm(dialogs[priceIndex])) {

              if (priceValue > 0)
                cursor.reserveSlot(priceItem, -priceValue, true);
              runCommands(commands, 9, playerMapID, entityMapID, dialogs, entityCursor);
            }
            else
              runCommands(commands, 10, playerMapID, entityMapID, dialogs, entityCursor);
            break;

          default :
            break;
        }

      }
    return hasKey;
  }
  
  /**
   * Returns false after showing the level number when loadBoard fails; otherwise rebuilds the
   * entity pieces and sets game state 2 on a first visit or 1 on a revisit.
   */
  private boolean loadLevel(int levelID, int lLeft, int lTop, int startDir) {
    if (!game.loadBoard(levelID, this, true)) {
      String replace[] = { "".concat(String.valueOf(levelID)) };
      game.showMessage(game.formatTemplate(game.texts[9], replace), null);
      return false;
    }

    packedField(2, levelID, true);

    // Clears both countdown timers so a timer started on the previous level cannot fire here.
    stateWords[2] = 0;
    byte cursorFrames = tileIndexes[1][0];
    // loadGame passes -1 so the position restored by cursor.load is kept and only the frames are
    // refreshed.
    if (lLeft >= 0) //starting position is given
    {
      cursor.setup(lLeft, lTop, game.frameGroups[cursorFrames], game.frameIds[cursorFrames], 0, null);
      cursor.setState(startDir, 0);
    }
    else {
      cursor.frames = game.frameGroups[cursorFrames];
      cursor.flags = game.frameIds[cursorFrames];
    }

    entities.removeAllElements();
    if (cellStates[levelID] == null) {
      // One byte per action table plus one, each starting at 1.
      cellStates[levelID] = new byte[actionTables.length + 1];
      for (int i = 0; i < cellStates[levelID].length; i++)
        cellStates[levelID][i] = 1;

      packedField(0, 2, true);
    } //state of all cells is set to new
    else
      packedField(0, 1, true);

    // Pieces are created in row-major scan order; loadGame reads saved piece data back in this
    // same order, so the scan and the save order must match.
    for (int i = 0; i < grid.length; i++)
      for (int j = 0; j < grid[i].length; j++) {
        int actionID = (grid[i][j] >> tileParams[3]) & bitMasks[2];
        int cellState = (grid[i][j] >> tileParams[4]) & bitMasks[3];

        if ((actionID > 0) || (cellState > 0)) {
          Piece entity = new Piece(this, 0, 0);
          int frameID = 0;
          int tileSequences[][] = null;

          int curLeft = j;
          int curTop = i;

          if (actionID > 0) {
            byte curValue = this.tileIndexes[1][actionID - 1];
            frameID = game.frameIds[curValue];
            tileSequences = game.frameGroups[curValue];
          } //an action tile gets a character
          else {
            // Frame-less pieces on an edge are pushed one cell outward: column 0 becomes -1 and
            // column 15 becomes 16, while inner cells keep their position.
            if (curLeft <= 0)
              curLeft--; //place the piece outside range (-1)
            else if (curLeft >= 15)
              curLeft++; //(16)
            if (curTop <= 0)
              curTop--;
            else if (curTop >= 15)
              curTop++;
          }

          // Every piece gets the level's own cellStates array rather than a copy, so changes
          // through cellState are visible to it.
          entity.setup(curLeft, curTop, tileSequences, frameID, cellState, cellStates[levelID]);
          entities.addElement(entity);
        }

      }

    return true;
  }

  
  /**
   * Sprites are ordered by y, so this returns the non-cursor piece with the smallest y that
   * contains the point, or null.
   */
  Piece findEntityAt(int x, int y) {
    for (int i = 0; i < sprites.size(); i++) {
      Piece pc = (Piece)sprites.elementAt(i);
      if (pc != cursor)
        if (pc.containsPoint(x, y))
          return pc;
    }
    return null;
  } //findEntityAt()


  /**
   * Checks sprites first, then the map edges, then the 2x2 cells nearest the box centre. A sprite
   * hit returns that sprite, while an edge or terrain hit returns activeSpriteNullAllowed itself,
   * so with null passed a terrain hit looks the same as no hit.
   */
  Piece findBlocker(int _xc, int _yc, int _halfwidth, int _halfheight, Piece activeSpriteNullAllowed, boolean otherOnly) {
    //coords range from _xc -/+ _halfwidth
    short inCellRect[] = new short[4];
    inCellRect[0] = (short)(_xc - _halfwidth);
    inCellRect[1] = (short)(_yc - _halfheight);
    inCellRect[2] = (short)(_xc + _halfwidth);
    inCellRect[3] = (short)(_yc + _halfheight);


    // Integer division rounds toward zero (-5/16 is 0), so a negative centre is mapped to column
    // or row -1 explicitly.
    int hitMapCol = (_xc < 0) ? -1 : (_xc / tileParams[10]);
    int hitMapRow = (_yc < 0) ? -1 : (_yc / tileParams[11]);

    for (int i = 0; i < sprites.size(); i++) {
      Piece p = (Piece)sprites.elementAt(i);
      if ((p != activeSpriteNullAllowed) && p.overlapsBox(inCellRect, hitMapCol, hitMapRow)) {
        if ((otherOnly) && (p.frames == null)) //with otherOnly, pieces without frames block only if their check passes
        {
          if (!p.update(4, 0, -1))
            continue;
        }
        return p;
      }
    }

    // viewport[8] and [9] are the map's pixel width and height.
    if ((inCellRect[0] < 0) || (inCellRect[1] < 0) || (inCellRect[2] > viewport[8]) || (inCellRect[3] > viewport[9]))
      return activeSpriteNullAllowed; //hit the map boundary

    byte cellWidth2 = (byte)(tileParams[10] >> 1);
    byte cellHeight2 = (byte)(tileParams[11] >> 1);
    // Picks the 2x2 block from the centre's half of the cell: with 16-pixel cells, x 20 gives
    // column 1 and offset -4, so columns 0 and 1 from pixel 0; x 28 gives offset +4, so columns 1
    // and 2 from pixel 16.
    int relPixelX = _xc - (hitMapCol * tileParams[10] + cellWidth2);
    int relPixelY = _yc - (hitMapRow * tileParams[11] + cellHeight2);
    int cellPartShiftX = -1;
    int cellPartShiftY = -1;

    int cellPixelX = (hitMapCol - 1) * tileParams[10];
    int cellPixelY = (hitMapRow - 1) * tileParams[11];
    if (relPixelX > 0) {
      cellPartShiftX++;
      cellPixelX += tileParams[10];
    }
    if (relPixelY > 0) {
      cellPartShiftY++;
      cellPixelY += tileParams[11];
    }

    // Quadrant origins in the same order as the blocker bits 0 to 3.
    byte cellPartPos[][] = { { 0, 0 }, { cellWidth2, 0 }, { cellWidth2, cellHeight2 }, { 0, cellHeight2 } };

    for (int i = 0; i < 2; i++) {
      for (int j = 0; j < 2; j++) {
        int checkMapCol = hitMapCol + cellPartShiftX + j;
        // Cells outside the grid's viewport[10] columns and viewport[11] rows are skipped, not
        // treated as blocking.
        if ((checkMapCol < 0) || (checkMapCol >= viewport[10]))
          continue;
        int checkMapRow = hitMapRow + cellPartShiftY + i;
        if ((checkMapRow < 0) || (checkMapRow >= viewport[11]))
          continue;

        int qRowCol = grid[checkMapRow][checkMapCol];
        int qCellTopID = (qRowCol >> tileParams[2]) & bitMasks[1];
        
        short hitCellRect[] = new short[4];
        hitCellRect[0] = (short)(cellPixelX + (j * tileParams[10]));
        hitCellRect[1] = (short)(cellPixelY);
        hitCellRect[2] = (short)(hitCellRect[0] + tileParams[10]);
        hitCellRect[3] = (short)(hitCellRect[1] + tileParams[11]);

        if (SpriteMenuCanvas.clipRect(inCellRect, hitCellRect)) {

          // Any top object blocks its whole cell.
          if (qCellTopID > 0)
            return activeSpriteNullAllowed; //there is a top object on that cell


          // Bottom ID 0 has no tile pair and counts as blocking.
          int qBottomRightID = ((qRowCol >> tileParams[1]) & bitMasks[0]) * 2;
          if (qBottomRightID < 2)
            return activeSpriteNullAllowed;

          if (tileIds[qBottomRightID - 1] == 15)
            return activeSpriteNullAllowed; //the whole cell blocks
          if (tileIds[qBottomRightID - 1] != 0) //any blocker at all
            for (int k = 0; k < 4; k++) {
              if (((tileIds[qBottomRightID - 1] >> k) & 1) != 0) {
                short hitCellPart[] = new short[4];
                // Each blocking quadrant is inset 2 pixels on every side: with a 16-pixel cell the
                // 8-pixel quadrant is tested as a 4-pixel square starting 2 pixels in.
                hitCellPart[0] = (short)(hitCellRect[0] + cellPartPos[k][0] + 2);
                hitCellPart[1] = (short)(hitCellRect[1] + cellPartPos[k][1] + 2);
                hitCellPart[2] = (short)(hitCellPart[0] + cellWidth2 - 4);
                hitCellPart[3] = (short)(hitCellPart[1] + cellHeight2 - 4);
                if (SpriteMenuCanvas.clipRect(inCellRect, hitCellPart)) {
                  return activeSpriteNullAllowed; //hit a blocker on this cell
                }
              }
            }
        }

      }
      // Moves the test row down one cell for the second pass.
      cellPixelY += tileParams[11];
    }
    return null;
  }


  /**
   * The false pass paints bottom terrain and the true pass paints top objects and sprites over it;
   * paint calls both in that order.
   */
  private void drawTiles(Graphics g, boolean doSprites) {
    if (grid == null)
      return;

    // Uses viewport[0],[1] as scratch for the centre of the rightmost visible cell of the first
    // row, to which the scroll offset is added.
    cellToPixel(viewport[4] - 1, viewport[3], viewport);
    int curLeft = viewport[0] + viewport[6];
    int curTop = viewport[1] + viewport[7];
    int nextSprite = 0;

    // Columns run right to left, each step moving by -tileParams[6] and +tileParams[7]; each new
    // row starts shifted by tileParams[9] and tileParams[8].
    for (int i = viewport[3]; i < viewport[5]; i++) {
      int curX = curLeft;
      int curY = curTop;
      for (int j = viewport[4] - 1; j >= viewport[2]; j--) {
        if (doSprites) { //sprite which is placed on the cell
          int qRowCol = grid[i][j];
          int qCellTopID = (qRowCol >> tileParams[2]) & bitMasks[1];
          if (qCellTopID > 0) {
            int tileLeft = curX;
            int tileTop = curY;
            qCellTopID--;
            int frameCycle = tileIndexes[0][qCellTopID];
            // stateWords[0], the frame counter, picks the animation frame.
            game.drawTiles(g, game.frameGroups[frameCycle][0], tileLeft, tileTop, stateWords[0], -1, screenBounds);
          }
          // nextSprite persists across cells, so each sprite is drawn once; the loop stops at the
          // first framed sprite whose column values[0] is left of j or whose row values[1] is
          // below i, and frame-less pieces are passed over.
          for (; nextSprite < sprites.size(); nextSprite++) { //paint sprites up to this cell
            Piece pc = (Piece)sprites.elementAt(nextSprite);
            if (pc.frames != null) {
              if ((pc.values[0] < j) || (pc.values[1] > i))
                break; //pc will be drawn at a later cell
              pc.draw(g, screenBounds); // paint sprite
            }
          }
        } //if doSprites
        else {
          int newChar = (grid[i][j] >> tileParams[1]) & bitMasks[0];
          newChar *= 2;
          // Only bottom IDs whose tile pair lies inside tileIds are drawn; ID 0 draws nothing.
          if ((newChar > 0) && (newChar <= tileIds.length))
            game.drawTile(g, tileIds[newChar - 2], curX, curY, screenBounds, 0);
        }

        curX -= tileParams[6]; //goes right to left
        curY += tileParams[7];
      } //for j
      curLeft += tileParams[9];
      curTop += tileParams[8];

    } //for i
  }


  /**
   * Example: column 2 with tileParams[6] 12 and cell width 16 gives x = 24 + 8 = 32, the cell
   * centre; a null store writes into viewport[0..1].
   */
  short[] cellToPixel(int col, int row, short[] store)
  {
    if (store == null)
      store = viewport;
    store[0] = (short)(tileParams[6] * col);
    store[1] = (short)(tileParams[8] * row);
    store[0] += tileParams[10] >> 1;
    store[1] += tileParams[11] >> 1;
    return store;
  }


  /**
   * The inverse without the half-cell offset: x 32 with step 12 gives column 2.
   */
  short[] pixelToCell(int x, int y, short[] store) {
    if (store == null)
      store = viewport;
    store[0] = (short)(x / tileParams[6]);
    store[1] = (short)(y / tileParams[8]);
    return store;
  }


  boolean centerView(int x, int y, boolean onCells, boolean forceRedraw) {
    if (onCells) {
      cellToPixel(x, y, viewport);
      x = viewport[0];
      y = viewport[1];
    }

    short oldOffX = viewport[6];
    short oldOffY = viewport[7];
    // Example with a 176-pixel area: a 320-pixel map and x 40 gives offset 48, clamped to 0; x 300
    // gives -212, clamped to 176 - 320 = -144 so the map's right edge meets the screen's.
    viewport[6] = (short)(((screenBounds[2] + screenBounds[0]) >> 1) - x);
    if (viewport[6] > screenBounds[0])
      viewport[6] = screenBounds[0];
    if ((screenBounds[2] - viewport[6]) > viewport[8])
      viewport[6] = (short)(screenBounds[2] - viewport[8]);

    viewport[7] = (short)(((screenBounds[3] + screenBounds[1]) >> 1) - y);
    if (viewport[7] > screenBounds[1])
      viewport[7] = screenBounds[1];
    if ((screenBounds[3] - viewport[7]) > viewport[9])
      viewport[7] = (short)(screenBounds[3] - viewport[9]);

    // Returns false with nothing recalculated when the offset did not change and no redraw is
    // forced.
    if ((!forceRedraw) && (oldOffX == viewport[6]) && (oldOffY == viewport[7])) {
      return false;
    }

    // Start indices round down and end indices round up, so partly visible cells are included.
    viewport[2] = (short)((screenBounds[0] - viewport[6]) / tileParams[10]);
    viewport[4] = (short)((screenBounds[2] - viewport[6] + tileParams[10] - 1) / tileParams[10]);

    viewport[3] = (short)((screenBounds[1] - viewport[7]) / tileParams[11]);
    viewport[5] = (short)((screenBounds[3] - viewport[7] + tileParams[11] - 1) / tileParams[11]);
    if (viewport[5] > grid.length) //should not happen if width and height are valid
      viewport[5] = (short)grid.length;
    if (viewport[4] > grid[viewport[3]].length)
      viewport[4] = (short)grid[viewport[3]].length;
    // Bit 1 makes the next paint redraw the tiles.
    dirtyFlags |= 1;

    return true;
  } //centerView()


  /**
   * Binary insertion by coords[1]: ys [10,20,30,40] with 25 narrow to l 1, h 2, so it goes to
   * index 2; equal ys go after the matching entry, except a tie with the first goes in front.
   */
  private boolean addEntity(Piece entity) {
    if (!entity.isOnScreen())
      return false;

    if (sprites.size() == 0)
      sprites.addElement(entity);
    else {
      short toFind = entity.coords[1];
      int l = 0, h = sprites.size() - 1, f = (l + h) / 2;
      if (toFind <= ((Piece)sprites.elementAt(l)).coords[1])
        sprites.insertElementAt(entity, l);
      else if (toFind >= ((Piece)sprites.elementAt(h)).coords[1])
        sprites.insertElementAt(entity, h + 1);
      else {
        while (h - l > 1) { //binary search for the insert position
          short mid = ((Piece)sprites.elementAt(f)).coords[1];
          if (toFind == mid) {
            l = f;
            break;
          }
          else if (toFind > mid)
            l = f;
          else
            h = f;
          f = (l + h) / 2;
        }
        sprites.insertElementAt(entity, l + 1);
      }

    } //sprites.size() > 0

    return true;
  }//addEntity()


  /**
   * True in every state except 4, the running state.
   */
  protected boolean isIdle() {
    if (packedField(0, 0, false) != 4)
      return true;

    return false;
  }


  /**
   * Clears every level's cell states, the timers, the current level and the frame counter, then
   * runs the global key 0 commands through redraw; refreshPending lets handleKey end busy
   * afterwards.
   */
  boolean reset()
  { 
    //reset setup values
    for (int i = 0; i < cellStates.length; i++)
      cellStates[i] = null;

    paused = false;
    for (int i = 0; i < stateWords.length; i++)
      stateWords[i] = 0;

    refreshPending = true;

    cursor.resetGame();
    redraw(0, false);

    return true;
  }


  /**
   * Returns false and keeps the board only when a confirmed save fails; declining to save still
   * resets the board.
   */
  boolean saveOnExit(boolean saveConfirmed) {
    if (saveConfirmed)
      if (game.confirm(game.getLine(7, -1)))
        if (!saveGame()) {
          game.showMessage(game.getLine(4, 5), null);
          return false;
        }

    game.resetBoard(this);
    return true;
  }


  /**
   * Record layout: toggle, stateWords via writeArray, one length byte plus bytes per level (0 for
   * unvisited), the cursor, then each entity in list order.
   */
  boolean saveGame() {
    if (grid == null)
      return false;
    boolean recorded = false;

    Object record[] = null;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);

    try {
      try {
        dos.writeBoolean(toggle);
        game.writeArray(dos, stateWords, 1);

        for (int i = 0; i < cellStates.length; i++) {
          if (cellStates[i] == null)
            dos.writeByte(0);
          else {
            dos.writeByte(cellStates[i].length);
            dos.write(cellStates[i]);
          }
        }

        cursor.save(dos);
        for (int i = 0; i < entities.size(); i++)
          ((Piece)entities.elementAt(i)).save(dos);

        // Deleting the old store leaves the new record as the only one; a missing store throws
        // here and is ignored.
        RecordStore.deleteRecordStore(storeName);
      }
      catch (Exception e)
      {}

      dos.close();
      byte recordBlob[] = baos.toByteArray();
      RecordStore rs = RecordStore.openRecordStore(storeName, true);
      try {
        rs.addRecord(recordBlob, 0, recordBlob.length);
      }
      finally {
        rs.closeRecordStore();
      }
      recorded = true;
    }
    catch (Exception e)
    {}

    return recorded;
  }


  /**
   * Returns true when the confirmation is declined, so true means either cancelled or loaded.
   */
  boolean loadGame(boolean verify) {
    if (verify) {
      if (!game.confirm(game.getLine(6, -1)))
        return true; //canceled
    }

    game.resetBoard(this);
    boolean loadedGame = false;

    try {
      busy = true;
      RecordStore rs = RecordStore.openRecordStore(storeName, true);
      // Only the first record with data is tried; the loop breaks after it whether or not reading
      // succeeded.
      for (int i = 1; i < rs.getNextRecordID(); i++) {
        if (rs.getRecordSize(i) <= 0)
          continue;
        byte buf[] = rs.getRecord(i);
        if (buf == null)
          continue;
        ByteArrayInputStream baos = new ByteArrayInputStream(buf, 0, buf.length);
        DataInputStream dos = new DataInputStream(baos);
        try { //read record blob
          toggle = dos.readBoolean();
          stateWords = (int[])game.readArray(dos, 0, 1);
          for (int j = 0; j < cellStates.length; j++) {
            int length = dos.readByte();
            if (length == 0)
              cellStates[j] = null;
            else {
              cellStates[j] = new byte[length];
              dos.read(cellStates[j]);
            } //cells of levels
          }

          paused = false;

          // The cursor is read before loadLevel, which is called with -1 so it keeps this restored
          // position.
          cursor.load(dos);
          if (loadLevel(packedField(2, 0, false), -1, -1, 0)) {
            // Entity data is read after loadLevel has rebuilt the pieces in grid scan order,
            // matching the order in which saveGame wrote them.
            for (int j = 0; j < entities.size(); j++)
              ((Piece)entities.elementAt(j)).load(dos);

            // cursor.coords are pixels, hence onCells false; state 3 then moves straight to
            // running on the next handleKey.
            centerView(cursor.coords[0], cursor.coords[1], false, true);
            packedField(0, 3, true);
            loadedGame = true;
          } //successfully loaded

        }
        catch (Exception e) { //restore failed
        }
        dos.close();
        break;
      }

      rs.closeRecordStore();
    }
    catch (Exception e)
    {}  //opening/ creating store failed

    return loadedGame;
  }


  /**
   * For max > 0 the result lies in 0..max inclusive, e.g. max 6 gives 0 to 6; for max <= 0 the
   * absolute value is returned unreduced.
   */
  protected int randomInt(int max) {
    int res = Math.abs(rng.nextInt());
    if (max > 0)
      res %= max + 1;
    return res;
  }


  void paint(Graphics g)
  {
    if (busy)
      return;

    // State 5 paints only the cursor view and leaves dirtyFlags untouched.
    int gameState = packedField(0, 0, false);
    if (gameState == 5) {
      cursor.paint(g);
      return;
    }
    else if ((dirtyFlags & 3) != 0) {
      drawTiles(g, false);
      drawTiles(g, true);
      for (int i = 0; i < sprites.size(); i++)
        ((Piece)sprites.elementAt(i)).drawOverlay(g, screenBounds);
    }
    if ((dirtyFlags & 4) != 0) {
      dirtyFlags &= 0xFB;
      Piece closestPiece = null; //closest active piece to the cursor

      if (sprites.size() > 0) {
        int minDistance = 0;
        for (int i = 0; i < sprites.size(); i++) {
          Piece closARCurTEST = (Piece)sprites.elementAt(i);
          if (closARCurTEST.isInactive(true) || (closARCurTEST == cursor))
            continue;

          // Manhattan distance to the cursor; inactive pieces are skipped and a tie keeps the
          // earlier piece.
          int newDistance = Math.abs(closARCurTEST.coords[0] - cursor.coords[0]) + Math.abs(closARCurTEST.coords[1] - cursor.coords[1]);
          if ((closestPiece == null) || (minDistance > newDistance)) {
            minDistance = newDistance;
            closestPiece = closARCurTEST;
          }
        }
      }

      cursor.drawHud(g, closestPiece, ((dirtyFlags & 0x10) != 0));
      dirtyFlags &= 0xEF;
    }
    // Bit 4 has been cleared above if it was set, so after a full paint dirtyFlags is zero.
    dirtyFlags &= 4;
  }

  
  /**
   * A negative level means the current one. Returns 7 for an unvisited level or a row out of
   * range, the stored byte when reading, and 0 after a write.
   */
  byte cellState(int newLevelID, int row, int newState, boolean write) {
    if (newLevelID < 0) //set to current level
      newLevelID = packedField(2, 0, false);
    byte[] levelCells = cellStates[newLevelID];
    if (levelCells == null)
      return 7; //return error code

    if ((row < 0) || (row >= levelCells.length))
      return 7;

    if (levelCells == null) {
      return 0;
    }
    else if (write)
      levelCells[row] = (byte)newState;
    else
      return levelCells[row];

    return 0; ///write
  }


  /**
   * Fields 0-3 are the bytes of stateWords[1]. Java uses only the low five bits of an int shift
   * count, so field 4 shifts by 64 & 31 = 0 and field 5 by 80 & 31 = 16: they are the low and high
   * halves of stateWords[2].
   */
  int packedField(int field, int newValue, boolean write) {
    int data = 0;
    if (write)
      if (field < 4)
        stateWords[1] = (stateWords[1] & ~(0xFF << (8 * field))) | (newValue << (8 * field));
      else
        stateWords[2] = (stateWords[2] & ~(0xFFFF << (16 * field))) | (newValue << (16 * field));
    else if (field < 4)
      data = (stateWords[1] >> (8 * field)) & 0xFF;
    else
      data = (stateWords[2] >> (16 * field)) & 0xFFFF;
    return data;
  }


  /**
   * Stops at the first entity whose update returns true, so later entities do not see that event.
   */
  private void notifyEntities(int updateReason, int updateEvent) {
    for (int i = 0; i < entities.size(); i++) {
      if (((Piece)entities.elementAt(i)).update(updateReason, updateEvent, -1))
        break;
    }
  }


  /**
   * The map table is filtered with row 0 of the current level's cell states as the player map ID,
   * so an unvisited level yields 7 and nothing runs; the global list uses field 1 for both IDs.
   */
  private void redraw(int updateReason, boolean mapAction) {
    int mapID = packedField(1, 0, false);

    if (mapAction) {
      if (actionTables != null)
        runCommands(actionTables[0], updateReason, cellState(-1, 0, 0, false), mapID, labels[0], null);
    }
    else
      runCommands(game.charOffsets, updateReason, mapID, mapID, game.texts, null);
  }


  void onActionKey(int updateEvent) {
    if (updateEvent == 0) {
      // The search box uses bytes 2 and 3 of cursor.flags, each doubled, as half width and half
      // height, and leaves the cursor out.
      Piece c = findBlocker(cursor.coords[0], cursor.coords[1], ((cursor.flags >> 16) & 0xFF) << 1, ((cursor.flags >> 24) & 0xFF) << 1, cursor, false);
      if ((c != null) && (c != cursor)) {
        c.update(7, 0, -1);
        // actionHandled still holds the result of the last runCommands call, so the fallback line
        // appears when no command ran.
        if (!actionHandled)
          game.showMessage(game.getLine(9, 0), cursor.getLastFrame());
      }
      else
        game.showMessage(game.getLine(9, 0), cursor.getLastFrame());
    }
    else
      cursor.open(0, 0);
  }


  boolean handleKey(int updateReason, int updateEvent) {
    if (paused) {
      // Shows three closing lines filled with the cursor's code, then leaves without saving.
      String params[] = { cursor.getCode() };
      for (int i = 0; i < 3; i++)
        game.showMessage(game.formatTemplate(game.getLine(6, i), params), null);

      saveOnExit(false);
      return true;
    }

    // Frame counter that drawTiles uses for tile animation.
    stateWords[0]++;

    int gameState = packedField(0, 0, false);
    
    // Painting resumes only once the state reaches running or after a reset, so a half-loaded map
    // is not drawn.
    if (busy && (gameState == 4 || refreshPending)) {
      refreshPending = false;
      game.playTransition(-1);
      busy = false;
      game.playTransition(1);
      game.readKey(true);
    }

    switch (gameState) {
      // Falls through on purpose: a first visit runs key 0 and key 1 commands, a revisit only key
      // 1, and a restored save neither; all three then switch to state 4.
      case 2:
        redraw(0, true);
        notifyEntities(0, 0);
      case 1:
        redraw(1, true);
        notifyEntities(1, 0);
        dirtyFlags |= 3;
      case 3:
        packedField(0, 4, true);
        break;

      case 4:
        switch (updateReason) {
          case SpriteMenuCanvas.KEY_SOFT_RIGHT:
          case SpriteMenuCanvas.KEY_FIRE:
          case Canvas.KEY_NUM9:
            cursor.open(3, 0);
            break;
          case Canvas.KEY_POUND:
            toggle = !toggle;
            break;
          case Canvas.KEY_NUM4:
            onActionKey(0);
            break;
          case Canvas.KEY_NUM6:
            cursor.open(0, 0);
            break;
          case Canvas.KEY_NUM7:
            cursor.open(1, 0);
            break;
          case Canvas.KEY_NUM8:
            cursor.open(2, 0);
            break;
          default:
            break;
        } //switch updateReason
        // When the cursor does not take the key, entities get it and the cycle continues to the
        // timers; otherwise the cycle ends without timers or repaint.
        if (!cursor.update(-1, updateReason, updateEvent)) {
          notifyEntities(-1, updateReason);
          break;
        }
        return false;

      case 5:
        return false;

      default:
        break;
    } //switch state

    // Counts down field 4 (global) and field 5 (map table) once per cycle; a value of 3 runs key 8
    // commands on the third cycle.
    for (int i = 4; i <= 5; i++) {
      int statePixelShow = packedField(i, 0, false);
      if (statePixelShow > 0) {
        statePixelShow--;
        packedField(i, statePixelShow, true);

        if (statePixelShow <= 0) //end of state effect
          redraw(8, i == 5);
      }
    }

    if (dirtyFlags != 0) {
      if ((dirtyFlags & 2) != 0) {
        sprites.removeAllElements(); //rebuild the depth-sorted sprite list
        addEntity(cursor);
        for (int i = 0; i < entities.size(); i++)
          addEntity((Piece)entities.elementAt(i));
      }

      game.repaintNow();
    }

    return false;
  } //handleKey()


  /**
   * Reads column stat+1 of the skill entry. Stat 3 falls with level: value 10 gives 60/6 = 10 at
   * level 1 and 60/12 = 5 at level 7, never below 1. Stat 4 rises: value 9 at level 4 gives 54/3 =
   * 18.
   */
  int scaledStat(int skill, int level, int stat) {
    int result = game.readPacked(skillList, skill, stat + 1, null);
    switch (stat) {
      case 3 :
        result = (6 * result) / (level + 5);
        if (result < 1)
          return 1; //at least 1
        break;
      case 4 :
        result *= (level + 2);
        result /= 3;
        break;
      default : //for some properties we use the flat value
        break;
    }

    return result;
  }

}
