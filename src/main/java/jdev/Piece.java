/*
 * Models one board sprite: its animation, combat stats, movement and scripted actions, held in the
 * packed coords and values arrays plus a bit-packed flags word. The owning MapManager drives each
 * piece by calling update once per tick. update advances the animation frame, applies poison, then
 * dispatches on the movement state in values[14]: idle, walking, attacking, stunned, defeated or
 * special power. Most choices happen when an animation loop ends: performAction picks the next
 * move for types 1 to 5, attacks resolve their hitbox, and the defeat state grants rewards through
 * onDefeat. Pieces change each other's health, energy, stun and poison fields directly and request
 * redraws through board.dirtyFlags. resetStats derives its stats from the base stats that setup
 * copies in for types 1 to 3.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class Piece {
    /**
     * Action table handed to board.runCommands when a piece has no table of its own, that is when
     * values[12] is 0.
     */
    static int[] keyTable = new int[] { 424673700, 689963808, -1991245420 };
    
    /**
     * Unit steps indexed by direction: 0 is +y, 1 is +x, 2 is -y, 3 is -x; values[13] and
     * computeMoves use these indices.
     */
    static byte[][] directions = new byte[][] { {0,1}, {1,0}, {0,-1}, {-1,0} };
    /**
     * Spread table used by onDefeat; only the first two entries are reachable there, since
     * lastTier is steps.length - 3 = 1.
     */
    static byte[] steps = new byte[] { 7, 4, 2, 1 };
    
    /**
     * Base stats per piece type; setup reads them only for types 1 to 3, so row 0 is never used,
     * and the columns go to values[6], values[7], values[9] and values[8] in that order.
     */
    static byte[][] levelStats = new byte[][] {
        { 10, 10, 10, 10 },
        { 16, 16, 18, 16 },
        { 32, 28, 26, 20 },
        { 42, 48, 30, 36 }
    };
    
    /**
     * Attack boxes as left, top, right and bottom offsets from the piece's pixel position; type 0
     * picks rows 0 to 3 by facing, so row 0 reaches down (+y) and row 1 to the right, while all
     * other types use the surrounding row 4.
     */
    static byte[][] hitBoxes = new byte[][] {
        {-7,-2,  7, 14},
        { 6,-7, 20,  6},
        {-5,-22, 8,-8},
        {-20,-7,-6,  6},
        {-10,-8,10,  8}
    };
    
    /**
     * Layout: 0 and 1 pixel position, 2 a countdown that fires scripted action 8 when it runs out,
     * 3 and 4 attack and defense read through getStat, 5 and 6 current health and energy, 7 and 8
     * their maximums.
     */
    protected short[] coords;
    
    // 0 = arrayX, 1 = arrayY, 2 = initArrayX, 3 = initArrayY, 4 = tempState,
    // 5 = strength, 6..9 = base stats,
    // 10 = frameFactor, 11 = curFrame, 12 = ruleTable, 13 = direction, 14 = movementState,
    // 15 = patience, 16 = poisonTime, 17 = hitTime, 18 = currentFX
    protected byte[] values;
    
    protected MapManager board;
    protected boolean onScreen;
    protected int[][] frames;
    protected int[] overlay;
    /**
     * Bit fields: bits 0-3 frame period in ticks, bits 4-9 piece type, bits 10-15 pixels moved per
     * walking update, bits 16-23 and 24-31 the half width and half height of the collision box.
     */
    protected int flags;
    
    /**
     * Floating number drawn above the piece while nonzero; 0 hides it.
     */
    protected byte floatValue = 0;
    /**
     * Shared timer: it lifts the floating number as it counts down, and for types 1 to 5 it also
     * serves as the cooldown before the next special power.
     */
    protected byte floatTimer = 0;
    
    public Piece(MapManager board, int coordCount, int valueCount) {
        this.board = board;
        
        // Non-positive sizes fall back to the 9 coords and 19 values that the index layout needs.
        if (coordCount <= 0) coordCount = 9;
        if (valueCount <= 0) valueCount = 19;
        coords = new short[coordCount];
        values = new byte[valueCount];
        
        // currentFrame
        values[11] = -1;
        
        // patience
        values[15] = 0;
    }
    
    /**
     * A piece is inactive when hidden (negative frame) or defeated (state 4); with hideDead, types
     * 6 and above are also skipped, which keeps them out of the combat loops in update.
     */
    boolean isInactive(boolean hideDead) {
        if (values[11] < 0) return true;
        if (values[14] == 4) return true;
        if (hideDead) {
            if (((flags >> 4) & 63) >= 6) return true;
        }
        return false;
    }
    
    /**
     * The side argument is ignored; every caller gets the raw strength byte.
     */
    int getStrength(int side) {
        return values[5];
    }
    
    /**
     * Builds a square around the piece from its radii and tests it against box with
     * SpriteMenuCanvas.clipRect; frameless pieces use a fixed 12-pixel half size and skip the
     * inactive check.
     */
    boolean overlapsBox(short[] box, int targX, int targY) {
        int radiusX = ((flags >> 16) & 255);
        int radiusY = ((flags >> 24) & 255);
        
        if (frames == null) {
            radiusX = 12;
            radiusY = 12;
        } else {
            if (isInactive(false)) return false;
        }
        
        return SpriteMenuCanvas.clipRect(box, new short[] {
            (short)(coords[0]-radiusX), (short)(coords[1]-radiusY),
            (short)(coords[0]+radiusX), (short)(coords[1]+radiusY)
        });
    }
    
    /**
     * A dir above 3 picks a random facing. Type 0 has one animation per state and facing, so state
     * 1 facing 2 gives frame 1*4+2 = 6; types 1 to 3 have one per state; others show frame 0. The
     * overlay is dropped and the frame counter restarts, so a special-power overlay must be set
     * after this call, as performAction does.
     */
    void setState(int dir, int movementState) {
        if (dir > 3) dir = board.randomInt(4);
        values[13] = (byte)dir;
        values[14] = (byte)movementState;
        overlay = null;
        if (frames == null) {
            values[11] = -1;
        } else {
            switch ((flags >> 4) & 63) {
                case 1: case 2: case 3:
                    values[11] = values[14];
                    break;
                
                case 0:
                    values[11] = (byte)(values[14] * 4 + values[13]);
                    break;
                
                default:
                    values[11] = 0;
                    break;
            }
            values[10] = 0;
        }
    }
    
    void resetStats(int defStrength, int quality, int levelOffset, boolean inPlay, boolean doFullHeal) {
        values[5] = (byte)defStrength;
        // A non-positive defStrength means a rolled strength: levelOffset, plus randomInt(4)-1
        // when quality is nonzero, plus quality raised to at least 1; levelOffset 10 with quality
        // 0 gives 11.
        if (values[5] <= 0) {
            values[5] = (byte)levelOffset;
            if (quality != 0) values[5] += board.randomInt(4) - 1;
            if (quality < 1) quality = 1;
            values[5] += (byte)quality;
        }
        
        // Clears the hit flicker and poison counters.
        values[17]=values[16] = 0;
        
        // Pieces in play scale their base stats by 3, others by 2.
        int mod = inPlay? 3 : 2;
        floatValue = 0;
        
        // Example with strength 16, in play, and base stats 16, 16, 16, 18 in values[6..9]: attack
        // (8+48)*6/5 = 67, defense (2+48)*8/10 = 40, max health (16+80)*2 = 192, max energy
        // 16+18*4 = 88.
        coords[3] = (short)( (8 + (values[6] * mod)) * ((values[5] >> 3) + 4) / 5 );
        coords[4] = (short)( (2 + (values[7] * mod)) * ((values[5] >> 3) + 6) / 10 );
        coords[7] = (short)( (values[5] + (values[8] * (2+mod))) * 2 );
        coords[8] = (short)( values[5] + (values[9] * (1+mod)) );
        
        // A full heal also clears the stun counter and onScreen, so the next isOnScreen call
        // reports a change if the piece is visible.
        if (doFullHeal) {
            coords[5] = coords[7];
            coords[6] = coords[8];
            
            values[4] = 0;
            
            onScreen = false;
        }
    }
    
    /**
     * Places the piece at its starting cell, which is also stored as the initial cell in values[2]
     * and values[3]. Without animFrames it keeps its old flags and frames and stays hidden; type 7
     * starts shown at frame 0, and other types stay hidden until setState picks a frame.
     */
    void setup(int column, int row, int[][] animFrames, int frameFlags, int actionTable, byte[] attributes) {
        int pieceType;
        
        values[0]=values[2] = (byte)column;
        values[1]=values[3] = (byte)row;
        onScreen = false;
        overlay = null;
        board.cellToPixel(values[2], values[3], coords);
        values[12] = (byte)actionTable;
        values[11] = -1;
        
        if (animFrames != null) {
            this.flags = frameFlags;
            this.frames = animFrames;
            pieceType = (this.flags >> 4) & 63;
            
            // Types 1 to 3 get their base stats and wait 2 updates of patience before acting.
            if (pieceType < levelStats.length && pieceType > 0) {
                values[6]  = levelStats[pieceType][0];
                values[7]  = levelStats[pieceType][1];
                values[9]  = levelStats[pieceType][2];
                values[8] = levelStats[pieceType][3];
                
                values[15] = 2;
            }
            
            if (pieceType == 7) values[11] = 0;
        }
        
        // Clears the scripted-action countdown and the stun counter.
        coords[2] = 0;
        values[4] = 0;
    }
    
    boolean isOnScreen() {
        // Visible pieces and frameless ones are tested against the viewport cell bounds, minimum
        // inclusive and maximum exclusive; frameless pieces get a one-cell margin on each side.
        boolean newStateOnScreen = (values[11] >= 0) || (frames == null);
        
        if (newStateOnScreen) {
            int i = (frames == null)? 1 : 0;
            newStateOnScreen = (values[0] >= board.viewport[2]-i) && (values[0] < board.viewport[4]+i) &&
                               (values[1] >= board.viewport[3]-i) && (values[1] < board.viewport[5]+i);
        }
        
        // Only a change of visibility requests a redraw through dirty flag 4.
        if (onScreen != newStateOnScreen) {
            board.dirtyFlags |= 4;
            onScreen = newStateOnScreen;
        }
        
        return newStateOnScreen;
    }
    
    int[] getLastFrame() {
        if (frames == null) return null;
        return frames[frames.length - 1];
    }
    
    void draw(Graphics g, short[] bounds) {
        if (values[11] < 0) return;
        // Hit flicker: takeDamage sets values[17] to 2 and update counts it down, so the piece
        // skips drawing while the counter is 1.
        if ((values[17] % 3) == 1) return;
        
        final int x = (coords[0] + board.viewport[6]),
                  y = (coords[1] + board.viewport[7]);
        
        // The frame counter can run up to the overlay's length, so it is clamped to this
        // animation's last frame.
        board.game.drawTiles(g, frames[values[11]],
            x, y, Math.min(values[10], frames[values[11]].length-1), -1, bounds
        );
        
        if (floatValue != 0) {
            String number = (floatValue > 0? "+" : "") + floatValue;
            // The number is centred at 3 pixels per character, so "-5" starts 6 pixels left, and
            // it rises as floatTimer counts down.
            board.game.drawDigits(g, x - number.length() * 3, y - 24 + floatTimer, number, false, bounds);
        }
    }
    
    void drawOverlay(Graphics g, short[] bounds) {
        if (overlay != null) {
            board.game.drawTiles(g, overlay,
                coords[0] + board.viewport[6], coords[1] + board.viewport[7],
                Math.min(values[10], overlay.length-1), -1, bounds
            );
        }
    }
    
    /**
     * Hook that update calls for idle and walking pieces; it does nothing here.
     */
    void onIdle(int key, int pointer, boolean stepped) { }
    
    /**
     * Runs when the defeat animation ends: hides the piece and grants items and experience from
     * strength. Example strength 20: itemCount = 4/5+1 = 1 item; tier 1, so itemOffset =
     * 7 and itemSpread = 10*4-4 = 36, giving item 1+7+randomInt(36)/10. experience is one more
     * than the halvings down to 1, so 5.
     */
    void onDefeat() {
        // Hiding the piece stops frame advance in update, so endFrame never fires again and the
        // rewards are granted only once.
        values[11] = -1;
        
        int strength = values[5];
        // The item count uses strength within its tier of 16: 0-4 gives 1 item, 5-9 gives 2, 10-14
        // gives 3, 15 gives 4.
        int itemCount = ((strength % 16) / 5) + 1;
        
        int tier = strength / 16,
        lastTier = steps.length-3,
        itemSpread = 10 * steps[Math.min(tier, lastTier)] - 4,
        itemOffset = 0;
        
        for (int j = 0; j < tier && j < lastTier; j++) {
            itemOffset += steps[j];
        }
        
        for (int h = 0; h < itemCount; h++) {
            int item = itemOffset + (board.randomInt(itemSpread) / 10);
            board.cursor.reserveSlot(1+item, 1, true);
        }
        
        int experience = 1;
        while (strength > 1) {
            experience++;
            strength >>= 1;
        }
        board.cursor.advanceDay(experience);
    }
    
    void load(DataInputStream in) throws Exception {
        // Reads coords through the game's array reader, then fills the existing values array,
        // whose length sets how many bytes are read; save writes the same two parts in the same
        // order.
        coords = (short[])board.game.readArray(in, 0, 2);
        in.read(values);
    }
    
    void save(DataOutputStream out) throws Exception {
        board.game.writeArray(out, coords, 2);
        out.write(values);
    }
  
    /**
     * Fills moves with all four direction indices, best first, for approaching the cursor: the
     * axis with the larger gap toward it, then the other axis toward and away, then the main axis
     * away. Ties favour the x axis and a zero gap counts as negative. For example, xDist 30 and
     * yDist -10 give {1, 2, 0, 3}.
     */
    void computeMoves(byte[] moves) {
        int xDist = (board.cursor.coords[0] - coords[0]),
            yDist = (board.cursor.coords[1] - coords[1]);
        
        if (Math.abs(yDist) > Math.abs(xDist)) {
            if (yDist > 0) {
                moves[0] = 0;
                moves[3] = 2;
            } else {
                moves[0] = 2;
                moves[3] = 0;
            }
            
            if (xDist > 0) {
                moves[1] = 1;
                moves[2] = 3;
            } else {
                moves[1] = 3;
                moves[2] = 1;
            }
        } else {
            if (xDist > 0) {
                moves[0] = 1;
                moves[3] = 3;
            } else {
                moves[0] = 3;
                moves[3] = 1;
            }
            
            if (yDist > 0) {
                moves[1] = 0;
                moves[2] = 2;
            } else {
                moves[1] = 2;
                moves[2] = 0;
            }
        }
    }
    
    /**
     * Restores one health and one energy, capped at their maximums; redraws when asked to or
     * when either was below its maximum beforehand.
     */
    void regenerate(boolean redraw) {
        redraw |= (coords[5] < coords[7]) || (coords[6] < coords[8]);
        coords[5]++;
        coords[6]++;
        
        if ((coords[5]) > coords[7]) coords[5] = coords[7];
        if ((coords[6]) > coords[8]) coords[6] = coords[8];
        
        if (redraw) {
            board.dirtyFlags |= 4;
        }
    }
    
    /**
     * Maps stat ids 0 to 5 onto coords[3..8]: 0 attack, 1 defense, 2 and 3 current health and
     * energy, 4 and 5 their maximums.
     */
    int getStat(int id) {
        return coords[id + 3];
    }
    
    void takeDamage(int dmg, int def, boolean extraDmg) {
        int pieceType = (flags >> 4) & 63;
        
        // A negative maximum health makes the piece immune.
        if (getStat(4) < 0) return;
        
        int hurt = dmg;
        // Each full 5 points of defense cuts damage by 10% and the remainder cuts 2% per point:
        // dmg 100 with def 12 goes 100, 90, 81, then 81*48/50 = 77. Defended hits deal at least 1;
        // with def 0 or less the damage passes unchanged.
        if (def > 0) {
            while (def > 5) {
                hurt = hurt * 45 / 50;
                def -= 5;
            }
            
            if (def > 0) {
                hurt = hurt * (50 - def) / 50;
            }
            
            if (hurt < 1) hurt = 1;
            
            // Only defended hits with extraDmg show a floating number.
            if (extraDmg) {
                floatValue = (byte)-hurt;
                floatTimer = 8;
            }
        }
        
        coords[5] -= hurt;
        values[17] = 2;
        // At zero health the piece runs scripted action 2, then enters the defeated state, whose
        // animation end calls onDefeat.
        if (coords[5] <= 0) {
            update(2, 0, -1);
            coords[5] = 0;
            values[17] = 0;
            setState(values[13], 4);
        }
        
        board.dirtyFlags |= 4;
    }
    
    /**
     * Tests whether p lies within this piece's reach by pixel offset, where range counts 24-pixel
     * steps and hat is a 12-pixel tolerance. Mode 1 is a strip ahead in the facing direction, 2 a
     * strip along the facing axis on both sides, 4 a cross along both axes, and 5 a diamond. Range
     * 2 reaches 60 pixels; any other mode never matches.
     */
    boolean inRange(Piece p, int mode, int range) {
        int xDiff = p.coords[0] - coords[0],
            yDiff = p.coords[1] - coords[1];
        
        int dir = values[13],
            hat = 12,
            radiiMeasure = 24 * range;
        
        switch (mode) {
            case 1:
                switch (dir) {
                    case 1:
                        if (Math.abs(yDiff) > hat) return false;
                        if (xDiff < 0 || xDiff > radiiMeasure + hat) return false;
                        break;
                    
                    case 3:
                        if (Math.abs(yDiff) > hat) return false;
                        if (xDiff > 0 || xDiff < -radiiMeasure - hat) return false;
                        break;
                    
                    case 0:
                        if (Math.abs(xDiff) > hat) return false;
                        if (yDiff < 0 || yDiff > radiiMeasure + hat) return false;
                        break;
                    
                    case 2:
                        if (Math.abs(xDiff) > hat) return false;
                        if (yDiff > 0 || yDiff < -radiiMeasure - hat) return false;
                        break;
                }
                break;
            
            case 2:
                switch (dir) {
                    case 1: case 3:
                        if (Math.abs(yDiff) > hat) return false;
                        if (Math.abs(xDiff) > radiiMeasure + hat) return false;
                        break;
                    
                    case 0: case 2:
                        if (Math.abs(xDiff) > hat) return false;
                        if (Math.abs(yDiff) > radiiMeasure + hat) return false;
                        break;
                }
                break;
            
            case 4:
                if (Math.abs(xDiff) > hat && Math.abs(yDiff) > hat) return false;
                if (Math.abs(xDiff) > radiiMeasure + hat || Math.abs(yDiff) > radiiMeasure + hat) return false;
                break;
            
            case 5:
                if ((Math.abs(xDiff) + Math.abs(yDiff)) > radiiMeasure + hat) return false;
                break;
            
            default: return false;
        }
        
        return true;
    }
    
    /**
     * Picks the next state at the end of an animation loop: type 0 only returns to idle, while
     * types above 5 and frameless pieces do nothing.
     */
    private void performAction(int pieceType) {
        int strength = 0,
            tempX,
            tempY,
            power;
        
        if (frames == null) return;
        byte[] tryOrder = null;
        Piece contactPiece;
        
        switch (pieceType) {
        case 0:
            setState(values[13], 0);
            break;
            
        case 1: case 2: case 3: case 4: case 5:
            // Off-screen or just-hit pieces stand idle and wait 2 more updates.
            if (!onScreen || values[17] > 0) {
                setState(values[13], 0);
                values[15] = 2;
                return;
            }
            
            if (values[15] > 0) {
                values[15]--;
                return;
            }
            
            // A special power can start only while no floating number shows; floatTimer then
            // counts down as a cooldown, reset to 48 - max(strength, 16), which is 32 for strength
            // 10 and 8 for strength 40.
            if (floatValue == 0) {
                strength = getStrength(0);
                power = board.scaledStat(0, strength, 3);
                if (floatTimer > 0) {
                    floatTimer--;
                } else {
                    floatTimer = (byte)(48 - Math.max(strength, 16));
                    
                    // The power needs energy of at least its cost plus 10 and the cursor within
                    // its area. It spends the cost, plays the overlay from frames[6], and stores
                    // power 0 in values[18] for update.
                    if ((power+10) <= coords[6] && inRange(board.cursor,
                    board.scaledStat(0, strength, 2), board.scaledStat(0, strength, 1))) {
                        coords[6] -= power;
                        board.dirtyFlags |= 4;
                        setState(values[13], 5);
                        values[18] = 0;
                        overlay = frames[6];
                        return;
                    }
                }
            }
            
            tryOrder = new byte[] { 0,0,0,0 };
            computeMoves(tryOrder);
            
            // Walks in the first direction whose next pixel is free, or is taken only by the
            // cursor or a hidden piece; if all four are blocked, the state stays as it was.
            for (int j = 0; j < tryOrder.length; j++) {
                tempX = (coords[0] + directions[tryOrder[j]][0]);
                tempY = (coords[1] + directions[tryOrder[j]][1]);
                
                contactPiece = board.findBlocker(tempX, tempY, (flags >> 16) & 255, (flags >> 24) & 255, this, false);
                
                if (contactPiece == null || contactPiece == board.cursor || contactPiece.values[11] < 0) {
                    setState(tryOrder[j], 1);
                    break;
                }
            }
            break;
        }
    }
    
    /**
     * Types 1 to 5 form side 1 and all others side 0; attacks and harmful powers only hit the
     * other side, heals only the same side.
     */
    int getSide() {
        int pieceType = (flags >> 4) & 63;
        if (pieceType > 0 && pieceType < 6) {
            return 1;
        } else {
            return 0;
        }
    }
    
    /**
     * Runs one tick, or with an action of 0 or above runs that scripted action instead and returns
     * its result. On the normal path it returns true only when the cursor is stopped by a
     * frameless piece, when a target's action 4 returns true, or from the countdown's action 8.
     */
    boolean update(int action, int key, int pointer) {
        byte[] tryOrder;
        byte[] moveBox;
        
        int pieceType = (flags >> 4) & 63,
            frameBuf,
            framePeriod,
            arrOffX,
            arrOffY,
            xPos,
            yPos,
            strength,
            dmg,
            state,
            floatPower;
        
        short[] box;
        Piece cursor, target;
        boolean stepped = false;
        boolean endFrame = false;
        boolean fxFrame = false;
        
        // run a scripted action instead of the normal update
        if (action >= 0) {
            // Type 0 pieces with frames have no scripted actions.
            if (pieceType > 0 || frames == null) {
                // A piece with its own table passes that table's label and a cell state for it;
                // otherwise the shared keyTable and label 0 are used.
                if (values[12] > 0) {
                    return board.runCommands(
                        board.actionTables[values[12]],
                        action,
                        board.cellState(-1, values[12], 0, false),
                        board.cellState(-1, 0, 0, false),
                        board.labels[values[12]], this
                    );
                } else {
                    return board.runCommands(
                        keyTable,
                        action,
                        1,
                        board.cellState(-1, 0, 0, false),
                        board.labels[0], this
                    );
                }
            }
            
            return false;
        }
        
        // fall through, update normally
        if (values[11] >= 0) {
            framePeriod = (flags & 0xf);
            
            if (values[17] > 0) {
                values[17]--;
                board.dirtyFlags |= 1;
            }
            
            // Frames advance every framePeriod ticks of board.stateWords[0]; periods 0 and 1
            // advance every tick.
            if (framePeriod < 2 || board.stateWords[0] % framePeriod == 0) {
                stepped = true;
                
                if (floatTimer > 0) {
                    floatTimer--;
                } else {
                    floatValue = 0;
                }
                
                // One loop lasts as long as the longer of the animation and the overlay.
                frameBuf = frames[values[11]].length;
                if (overlay != null && frameBuf < overlay.length)
                frameBuf = overlay.length;
                
                if ((values[10]+1) < frameBuf) {
                    values[10]++;
                    // the effect of a special power lands two thirds into its overlay
                    if (overlay != null && values[10] == (overlay.length * 2 / 3)) {
                        // For example, an overlay of 9 frames triggers the effect at frame 6.
                        fxFrame = true;
                    }
                } else {
                    values[10] = 0;
                    endFrame = true;
                }
                
                board.dirtyFlags |= 1;
            }
        }
        
        // Poison counts down on frame steps and deals 3 undefended damage on every third one, so
        // poison 120 gives 40 hits, 120 damage in all.
        if (values[16] > 0 && stepped) {
            values[16]--;
            if (values[16] % 3 == 1) {
                takeDamage(3, 0, true);
            }
        }
        
        switch (values[14]) {
        case 0: // no state
            // The stun counter also drains while idle; at loop end the piece regenerates, then
            // becomes stunned if the counter is still positive and acts otherwise.
            if (values[4] > 0) values[4]--;
            
            if (endFrame) {
                regenerate(false);
                if (values[4] > 0) {
                    setState(values[13], 3);
                    break;
                }
                
                performAction(pieceType);
            }
            
            break;
        
        case 1: // walking
            if (frames != null) {
                // Walking moves on every tick, not just on frame steps, by the step size in flag
                // bits 10-15.
                arrOffX = coords[0] + directions[values[13]][0] * ((flags >> 10) & 63);
                arrOffY = coords[1] + directions[values[13]][1] * ((flags >> 10) & 63);
                target = board.findBlocker((short)arrOffX, (short)arrOffY, (flags >> 16) & 255, (flags >> 24) & 255, this, pieceType==0);
                
                // On contact the cursor stops at frameless pieces, lets the target's action 4 take
                // over, and attacks types below 6; other types turn toward the cursor and attack
                // whatever blocks them.
                if (target != null && target != this) {
                    if (pieceType == 0) {
                        if (target.frames == null) return true;
                        if (target.update(4, 0, -1)) return true;
                        if (((target.flags >> 4) & 63) < 6) setState(values[13], 2);
                    } else {
                        tryOrder = new byte[] { 0,0, 0,0 };
                        computeMoves(tryOrder);
                        setState(tryOrder[0], 2);
                    }
                    
                    // Non-cursor types walk through frameless blockers.
                    if (target.frames == null) target = null;
                }
                
                if (target == null) {
                    coords[0] = (short)arrOffX;
                    coords[1] = (short)arrOffY;
                    // The cell position follows the pixel position, and dirty flag 2 marks the
                    // move.
                    box = board.pixelToCell(coords[0], coords[1], null);
                    values[0] = (byte)box[0];
                    values[1] = (byte)box[1];
                    
                    // if they're the cursor, move the board around them
                    if (pieceType == 0) {
                        board.centerView(coords[0], coords[1], false, false);
                    }
                    
                    board.dirtyFlags |= 2;
                }
            }
            
            if (endFrame && pieceType != 0) performAction(pieceType);
            
            break;

        case 2: // attacking
            // Damage lands once, when the attack animation completes.
            if (!endFrame) break;
            
            moveBox = (pieceType == 0)? hitBoxes[values[13]] : hitBoxes[4];
            box = new short[] {
                (short)(coords[0] + moveBox[0]),
                (short)(coords[1] + moveBox[1]),
                (short)(coords[0] + moveBox[2]),
                (short)(coords[1] + moveBox[3])
            };
            
            strength = getStat(0);
            // Each active piece of the other side inside the box takes this piece's attack stat
            // against its own defense.
            for (int f = 0; f < board.sprites.size(); f++) {
                cursor = (Piece)board.sprites.elementAt(f);
                
                if (!cursor.isInactive(true)) {
                    if (getSide() != cursor.getSide()) {
                        if (cursor.overlapsBox(box, (int)values[0], (int)values[1])) {
                            cursor.takeDamage(strength, cursor.getStat(1), false);
                        }
                    }
                }
            }
            
            performAction(pieceType);
            break;
        
        case 3: // stunned
            // A stun lasts values[4] updates, then the piece returns to idle.
            if (values[4] > 0) values[4]--;
            else setState(values[13], 0);
            break;
        
        case 4: // defeated
            if (endFrame) {
                onDefeat();
            }
            break;

        case 5: // special power
            if (fxFrame) {
                // values[18] picks the power; its scaled stats give the area mode, range, amount
                // and effect kind.
                strength = getStrength(values[18]);
                xPos = board.scaledStat(values[18], strength, 2);
                yPos = board.scaledStat(values[18], strength, 1);
                dmg = board.scaledStat(values[18], strength, 4);
                state = board.scaledStat(values[18], strength, 0);
                
                // A heal also restores the caster, capped at its maximum health.
                if (state == 1) {
                    floatPower = dmg;
                    if ((coords[5] + dmg) > coords[7]) floatPower = coords[7] - coords[5];
                    coords[5] += floatPower;
                    board.dirtyFlags |= 4;
                }
                
                for (int ctr = 0; ctr < board.sprites.size(); ctr++) {
                    cursor = (Piece)board.sprites.elementAt(ctr);
                    
                    if (!cursor.isInactive(true) && cursor != this && inRange(cursor, xPos, yPos)) {
                        switch (state) {
                            case 4: // drain energy
                                if (cursor.getSide() == getSide()) break;
                                floatPower = dmg;
                                // Drain takes no more than the target has and gives it to the
                                // caster, up to the caster's maximum energy.
                                if (floatPower > cursor.coords[6]) floatPower = cursor.coords[6];
                                cursor.coords[6] -= floatPower;
                                
                                coords[6] += floatPower;
                                if (coords[6] > coords[8]) coords[6] = coords[8];
                                
                                board.dirtyFlags |= 4;
                                cursor.floatTimer = 8;
                                cursor.floatValue = (byte)-floatPower;
                                break;
                                
                            case 3: // stun
                                if (cursor.getSide() == getSide()) break;
                                floatPower = dmg;
                                // The stun counter is a byte: it lasts the amount, at most 127
                                // updates.
                                if (floatPower > 127) floatPower = 127;
                                cursor.values[4] = (byte)floatPower;
                                cursor.setState(cursor.values[13], 3);
                                break;
                                
                            case 2: // poison
                                if (cursor.getSide() == getSide()) break;
                                floatPower = dmg;
                                // Poison is capped at 120 so it fits the byte counter.
                                if (floatPower > 120) floatPower = 120;
                                cursor.values[16] = (byte)floatPower;
                                break;
                                
                            case 1: // heal
                                if (cursor.getSide() != getSide()) break;
                                board.dirtyFlags |= 4;
                                floatPower = dmg;
                                if ((cursor.coords[5] + dmg) > cursor.coords[7]) floatPower = cursor.coords[7] - cursor.coords[5];
                                cursor.coords[5] += floatPower;
                                cursor.floatValue = (byte)floatPower;
                                cursor.floatTimer = 8;
                                break;
                                
                            case 0: // harm
                                if (cursor.getSide() == getSide()) break;
                                // Harm uses the target's values[9] as defense rather than
                                // getStat(1).
                                cursor.takeDamage(dmg, cursor.values[9], true);
                                break;
                        }
                    }
                }
            }
            
            if (endFrame) performAction(pieceType);
            break;
        }
        
        // onIdle runs only for idle and walking pieces.
        if (values[14] < 2) {
            onIdle(key, pointer, stepped);
        }
        
        // When the countdown reaches zero it fires scripted action 8 and returns that result.
        if (coords[2] > 0) {
            coords[2]--;
            if (coords[2] <= 0) {
                return update(8, 0,-1);
            }
        }
        
        return false;
    }
    
    /**
     * Uses the same square as overlapsBox, but a piece with a negative frame index never contains
     * the point, whether frameless or not.
     */
    boolean containsPoint(int pX, int pY) {
        int radiusX = ((flags >> 16) & 255);
        int radiusY = ((flags >> 24) & 255);
        
        if (frames == null) {
            radiusX = 12;
            radiusY = 12;
        } else {
            if (isInactive(false)) return false;
        }
        
        if (values[11] < 0) return false;
        
        return SpriteMenuCanvas.contains(new int[] {
            coords[0]-radiusX,
            coords[1]-radiusY,
            coords[0]+radiusX,
            coords[1]+radiusY
        }, pX, pY);
    }
}
