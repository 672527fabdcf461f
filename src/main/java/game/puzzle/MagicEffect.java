/*
 * Runs one timed board effect of the bubble puzzle, driven by per-frame paint calls and stored in
 * PuzzleScreen.effects until it removes itself. Every paint method except paintOutro first plays
 * the intro sprite through paintIntro while intro is true. After that it performs its action:
 * mirroring, fading, raising bubbles from below, removing the lowest bubbles, or banking a charge.
 * The action reads and writes PuzzleScreen's board grid bd, where -1 is an empty cell, and redraws
 * the changed cells. The static charges counter lets one effect cancel a later one.
 */
package game.puzzle;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import core.Sound;
import core.Sprites;

public final class MagicEffect {
    public boolean armed;
    public byte kind;
    /**
     * Shared by all instances. paintDismiss adds one, and paintIntro spends one to cancel any
     * effect whose kind is not 2, 4 or 5.
     */
    public static byte charges = 0;
    /**
     * Frame counter for the action. paintFade instead stores in it the shot count seen on its
     * first action frame.
     */
    public int age = 0;
    /**
     * Cleared by paintIntro once phase passes range; after that the paint methods run their
     * action.
     */
    public boolean intro = true;
    
    private PuzzleScreen board;
    /**
     * 0 makes the intro rise above the shooter; any other value slides it from the centre of
     * board.updateRect.
     */
    private int mode;
    /**
     * Intro travel in pixels. paintOutro replaces it with its own distance on its first call.
     */
    private int range;
    /**
     * Advanced by 3 per intro frame and by 4 per outro frame.
     */
    private int phase;
    
    /**
     * Pixel y of each rising bubble, set to -1 once it lands. paintTakeLowest reuses it to record
     * removed row indices.
     */
    private int[] columnY;
    private int[] gems;
    private int column;
    
    /**
     * level * 7 + extra sets how many bubbles paintClearRows removes and paintRaiseLevel raises.
     */
    public byte level = 0;
    public byte extra = 0;
    
    /**
     * Static, so the image is loaded once and shared by every instance.
     */
    static Image magicImage;

    public MagicEffect(int animType, PuzzleScreen gameBoard) {
        try {
            // The path comes from the package name: game.puzzle gives
            // "/game/puzzle/image/beforeMagic.png". A load failure is swallowed and leaves the
            // image null.
            if (magicImage == null) {
                String localName = this.getClass().getName();
                StringBuffer path = new StringBuffer()
                    .append('/')
                    .append(localName.substring(0, localName.lastIndexOf('.')).replace('.', '/'))
                    .append("/image/");
                magicImage = Image.createImage(path.append("beforeMagic.png").toString());
            }
        } catch (Exception ex) {
        }
        
        this.mode = animType;
        this.phase = 0;
        
        // Sets how far the intro sprite travels before the action starts. Mode 0 always rises 20
        // pixels. Otherwise it is the horizontal gap from the mini map centre to the board centre;
        // with updateRect[0]=77, updateRect[2]=48, gameX=26 and playWidth=72 that is 101 - 62 = 39.
        if (this.mode == 0) {
            this.range = 20;
        } else {
            this.range = gameBoard.updateRect[0] + gameBoard.updateRect[2] / 2 
                         - (PuzzleScreen.gameX + PuzzleScreen.playWidth / 2);
        }
        
        this.board = gameBoard;
    }

    public final void paintHold(Graphics g) {
        if (intro) {
            paintIntro(g);
            return;
        }
        
        // The flag is set on every action frame. The call that sees age 251 clears it and removes
        // the effect.
        PuzzleScreen.mirrored = true;
        if (age > 250) {
            PuzzleScreen.mirrored = false;
            PuzzleScreen.effects.removeElement(this);
        }
        age++;
    }

    public final void paintFade(Graphics g) {
        if (intro) {
            paintIntro(g);
            return;
        }
        
        // If shotCount is still 0, age stays 0 and is recorded again on the next frame.
        if (age == 0) {
            age = PuzzleScreen.shotCount;
        }
        
        Sprites.drawFrame(g, PuzzleScreen.bubbleImage, PuzzleScreen.previewX, PuzzleScreen.previewY, 8, 1, 5, 0);
        Sprites.drawFrame(g, PuzzleScreen.bubbleImage, PuzzleScreen.shootX - 4, PuzzleScreen.shootY - 4, 8, 1, 5, 0);
        
        // Starting at shotCount 12, for example, the effect ends once shotCount reaches 17.
        if (PuzzleScreen.shotCount - age >= 5) {
            PuzzleScreen.effects.removeElement(this);
        }
    }

    public final void paintDismiss(Graphics g) {
        if (intro) {
            paintIntro(g);
            return;
        }
        
        // Ends at once; the banked charge is spent by the next intro of a kind other than 2, 4 or
        // 5.
        charges++;
        PuzzleScreen.effects.removeElement(this);
    }

    public final void paintRaise(Graphics g) {
        if (intro) {
            paintIntro(g);
            return;
        }
        
        // The first call only sets up seven columns at gameY + 99, which is row 11 at 9 pixels per
        // row. Each column gets a random gem from 0 to 4.
        if (age == 0) {
            columnY = new int[7];
            gems = new int[7];
            
            for (int i = 0; i < 7; i++) {
                columnY[i] = PuzzleScreen.gameY + 99;
                gems[i] = Math.abs(PuzzleScreen.random.nextInt()) % 5;
            }
            age++;
            return;
        }
        
        // Bubble i starts moving only once age exceeds i, so the seven bubbles leave one frame
        // apart and each rises 9 pixels per frame.
        int limit = Math.min(age, 7);
        for (int i = 0; i < limit; i++) {
            if (columnY[i] != -1) {
                int rowIdx;
                // Row index 11 is just below the bottom row. If cell i or i+1 of row 10 is
                // occupied there, the effect sets PuzzleScreen.falling with a drop point and ends
                // immediately.
                if ((rowIdx = (columnY[i] - PuzzleScreen.gameY) / 9) == 11 
                    && (PuzzleScreen.bd[10][i] >= 0 || PuzzleScreen.bd[10][i + 1] >= 0)) {
                    
                    PuzzleScreen.falling = true;
                    PuzzleScreen.dropX = PuzzleScreen.gameX + i * 9 + 4;
                    PuzzleScreen.dropY = columnY[i] - 3;
                    PuzzleScreen.effects.removeElement(this);
                    return;
                }
                
                int col = -1;
                int row = -1;
                
                // A bubble lands on reaching the top (row 0) or under a filled cell. In an odd row
                // it needs cell i or i+1 above; in an even row, cell i. For example, y = gameY +
                // 45 gives row 5, which lands if bd[4][i] or bd[4][i+1] is filled.
                if (columnY[i] <= PuzzleScreen.gameY) {
                    col = i;
                    row = 0;
                } else if (rowIdx % 2 == 1 && 
                           (PuzzleScreen.bd[rowIdx - 1][i + 1] >= 0 || PuzzleScreen.bd[rowIdx - 1][i] >= 0)) {
                    col = i;
                    row = rowIdx;
                } else if (rowIdx % 2 == 0 && PuzzleScreen.bd[rowIdx - 1][i] >= 0) {
                    col = i;
                    row = rowIdx;
                }
                
                int animX = PuzzleScreen.gameX + i * 9 + 4;
                Sprites.drawFrame(g, PuzzleScreen.bubbleImage, animX, columnY[i], 8, 1, gems[i], 0);
                
                // Landing writes the gem into bd and draws it into the bg image, so it stays
                // visible after the sprite stops.
                if (col >= 0) {
                    PuzzleScreen.bd[row][col] = (byte) gems[i];
                    board.drawCell(gems[i], PuzzleScreen.bg.getGraphics(), i, row);
                    columnY[i] = -1;
                } else {
                    columnY[i] -= 9;
                }
            }
        }
        
        boolean finished = true;
        for (int i = 0; i < columnY.length; i++) {
            if (columnY[i] != -1) {
                finished = false;
            }
        }
        
        if (finished) {
            PuzzleScreen.effects.removeElement(this);
        }
        age++;
    }

    public final void paintTakeLowest(Graphics g) {
        if (intro) {
            paintIntro(g);
            return;
        }
        
        this.columnY = new int[7];
        for (int i = 0; i < 7; i++) {
            this.columnY[i] = -1;
        }
        
        // Each of columns 0–6 is scanned from row 10 upward, and only the first filled cell, the
        // lowest one, is cleared.
        for (int col = 0; col < 7; col++) {
            for (int row = 10; row >= 0; row--) {
                if (PuzzleScreen.bd[row][col] >= 0) {
                    this.columnY[col] = row;
                    PuzzleScreen.bd[row][col] = -1;
                    PuzzleScreen.cellItems[row][col] = -1;
                    
                    int freeIdx;
                    // The removed bubble is queued for the pop animation in a slot found by
                    // findRow. If no slot is returned, the bubble disappears without falling.
                    if ((freeIdx = board.findRow(PuzzleScreen.popArr, -1, 0)) >= 0) {
                        PuzzleScreen.popArr[freeIdx][0] = 0;
                        PuzzleScreen.popArr[freeIdx][1] = col;
                        PuzzleScreen.popArr[freeIdx][2] = row;
                    }
                    break;
                }
            }
        }
        
        // Lets bubbles left unsupported fall, then repaints, so the whole effect completes in a
        // single frame.
        board.dropFallingBubbles();
        board.redrawBoard();
        PuzzleScreen.effects.removeElement(this);
    }

    public final void paintClearRows(Graphics g) {
        if (intro) {
            paintIntro(g);
            return;
        }
        
        // Scans from row 10 upward, left to right over 8 columns, until level * 7 + extra bubbles
        // are cleared. Level 1 with extra 2 removes the 9 lowest bubbles. With a target of 0, the
        // scan stops after row 10 having removed at most one bubble.
        int removed = 0;
        int targetRow = 10;
        
        outer:
        while (targetRow >= 0) {
            for (int col = 0; col < 8; col++) {
                if (PuzzleScreen.bd[targetRow][col] >= 0) {
                    int freeIdx;
                    if ((freeIdx = board.findRow(PuzzleScreen.popArr, -1, 0)) >= 0) {
                        PuzzleScreen.popArr[freeIdx][0] = 0;
                        PuzzleScreen.popArr[freeIdx][1] = col;
                        PuzzleScreen.popArr[freeIdx][2] = targetRow;
                    }
                    
                    PuzzleScreen.bd[targetRow][col] = -1;
                    PuzzleScreen.cellItems[targetRow][col] = -1;
                    removed++;
                    
                    if (removed >= this.level * 7 + this.extra) {
                        break outer;
                    }
                }
            }
            
            if (removed >= this.level * 7 + this.extra) {
                break;
            }
            targetRow--;
        }
        
        board.dropFallingBubbles();
        board.redrawBoard();
        PuzzleScreen.effects.removeElement(this);
    }

    public final void paintRaiseLevel(Graphics g) {
        if (intro) {
            paintIntro(g);
            return;
        }
        
        // Nothing happens until another part of the game sets armed, but the intro still plays.
        if (!armed) return;
        
        // The setup frame allocates one slot per bubble and picks a random column from 0 to 6 for
        // the single-bubble branch. age is still incremented at the end.
        if (age == 0) {
            columnY = new int[level * 7 + extra];
            gems = new int[level * 7 + extra];
            column = Math.abs(PuzzleScreen.random.nextInt()) % 7;
            
            for (int i = 0; i < level * 7 + extra; i++) {
                columnY[i] = PuzzleScreen.gameY + 99;
                gems[i] = Math.abs(PuzzleScreen.random.nextInt()) % 5;
            }
        } else if (level == 1) {
            int limit = Math.min(age, level * 7 + extra);
            for (int i = 0; i < limit; i++) {
                if (columnY[i] != -1) {
                    int rowIdx;
                    if ((rowIdx = (columnY[i] - PuzzleScreen.gameY) / 9) == 11 
                        && (PuzzleScreen.bd[10][i] >= 0 || PuzzleScreen.bd[10][i + 1] >= 0)) {
                        
                        PuzzleScreen.falling = true;
                        PuzzleScreen.dropX = PuzzleScreen.gameX + i * 9 + 4;
                        PuzzleScreen.dropY = columnY[i] - 3;
                        PuzzleScreen.effects.removeElement(this);
                        return;
                    }
                    
                    int col = -1;
                    int row = -1;
                    
                    if (columnY[i] <= PuzzleScreen.gameY) {
                        col = i;
                        row = 0;
                    } else if (rowIdx % 2 == 1 && 
                               (PuzzleScreen.bd[rowIdx - 1][i + 1] >= 0 || PuzzleScreen.bd[rowIdx - 1][i] >= 0)) {
                        col = i;
                        row = rowIdx;
                    } else if (rowIdx % 2 == 0 && PuzzleScreen.bd[rowIdx - 1][i] >= 0) {
                        col = i;
                        row = rowIdx;
                    }
                    
                    int animX = PuzzleScreen.gameX + i * 9 + 4;
                    Sprites.drawFrame(g, PuzzleScreen.bubbleImage, animX, columnY[i], 8, 1, gems[i], 0);
                    
                    if (col >= 0) {
                        PuzzleScreen.bd[row][col] = (byte) gems[i];
                        board.drawCell(gems[i], PuzzleScreen.bg.getGraphics(), i, row);
                        columnY[i] = -1;
                    } else {
                        columnY[i] -= 9;
                    }
                }
            }
            
            boolean finished = true;
            for (int i = 0; i < level * 7 + extra; i++) {
                if (columnY[i] != -1) {
                    finished = false;
                }
            }
            
            if (finished) {
                PuzzleScreen.effects.removeElement(this);
            }
        } else {
            // a single bubble falls in the randomly chosen column
            int rowIdx;
            // Same overflow and landing tests as above, applied to bubble 0 in the chosen column.
            // The effect ends as soon as it lands.
            if ((rowIdx = (columnY[0] - PuzzleScreen.gameY) / 9) == 11 
                && (PuzzleScreen.bd[10][column] >= 0 || PuzzleScreen.bd[10][column + 1] >= 0)) {
                
                PuzzleScreen.falling = true;
                PuzzleScreen.dropX = PuzzleScreen.gameX + column * 9 + 4;
                PuzzleScreen.dropY = columnY[0] - 3;
                PuzzleScreen.effects.removeElement(this);
                return;
            }
            
            int col = -1;
            int row = -1;
            
            if (columnY[0] <= PuzzleScreen.gameY) {
                col = column;
                row = 0;
            } else if (rowIdx % 2 == 1 && 
                       (PuzzleScreen.bd[rowIdx - 1][column + 1] >= 0 || PuzzleScreen.bd[rowIdx - 1][column] >= 0)) {
                col = column;
                row = rowIdx;
            } else if (rowIdx % 2 == 0 && PuzzleScreen.bd[rowIdx - 1][column] >= 0) {
                col = column;
                row = rowIdx;
            }
            
            int animX = PuzzleScreen.gameX + column * 9 + 4;
            Sprites.drawFrame(g, PuzzleScreen.bubbleImage, animX, columnY[0], 8, 1, gems[0], 0);
            
            if (col >= 0) {
                PuzzleScreen.bd[row][col] = (byte) gems[0];
                board.drawCell(gems[0], PuzzleScreen.bg.getGraphics(), column, row);
                columnY[0] = -1;
                PuzzleScreen.effects.removeElement(this);
            } else {
                columnY[0] -= 9;
            }
        }
        
        age++;
    }

    public final void paintIntro(Graphics g) {
        // Phase 0 plays sound 0 and still draws. With range 20, phases 0 to 18 draw seven frames
        // and phase 21 ends the intro.
        if (phase == 0) {
            Sound.play(0);
        } else if (phase > range) {
            // A banked charge cancels this effect before its action runs, except for kinds 2, 4
            // and 5.
            if (charges > 0 && kind != 2 && kind != 4 && kind != 5) {
                charges--;
                PuzzleScreen.effects.removeElement(this);
            }
            intro = false;
            return;
        }
        
        int posX = 0;
        int posY = 0;
        
        // Mode 0 rises straight up by phase. Other modes move left by phase and down by phase / 2,
        // so a range of 39 shifts the sprite 39 pixels left and 19 down.
        if (mode == 0) {
            posX = PuzzleScreen.gameX + PuzzleScreen.playWidth / 2 - 8;
            posY = PuzzleScreen.shootY - 10 - phase;
        } else {
            posX = PuzzleScreen.playX + board.updateRect[0] + board.updateRect[2] / 2 - 8 - phase;
            posY = PuzzleScreen.playY + board.updateRect[1] + board.updateRect[3] / 2 - 8 + phase / 2;
        }
        
        // phase / 3 % 6 advances one of the six animation frames per call, because phase grows by
        // 3.
        Sprites.drawFrame(g, magicImage, posX, posY, 6, 1, phase / 3 % 6, 0);
        
        // While a charge is banked and this kind would spend it, item frame 2 is drawn at the
        // bottom left as a marker.
        if (charges > 0 && kind != 2 && kind != 4 && kind != 5) {
            Sprites.drawFrame(g, PuzzleScreen.magicImg, 
                      PuzzleScreen.gameX + 1, 
                      PuzzleScreen.gameY + PuzzleScreen.playHeight - PuzzleScreen.magicImg.getHeight() - 1, 
                      7, 1, 2, 0);
        }
        
        // The bottom-right icon shows frame 6 when extra is set, frame 5 when level is set, and
        // frame kind otherwise. The item sheet holds 7 frames side by side.
        byte nextKind = kind;
        if (extra > 0) nextKind = 6;
        else if (level > 0) nextKind = 5;
        
        Sprites.drawFrame(g, PuzzleScreen.magicImg, 
                  PuzzleScreen.gameX + PuzzleScreen.playWidth - PuzzleScreen.magicImg.getWidth() / 7 - 1, 
                  PuzzleScreen.gameY + PuzzleScreen.playHeight - PuzzleScreen.magicImg.getHeight() - 1, 
                  7, 1, nextKind, 0);
        
        phase += 3;
    }

    public final void paintOutro(Graphics g) {
        if (phase == 0) {
            Sound.play(0);
            // range becomes the horizontal distance from the shooter to the centre of updateRect.
            // The sprite then moves 4 pixels up and right per call until phase exceeds it.
            range = PuzzleScreen.gameX + board.updateRect[0] + board.updateRect[2] / 2 - PuzzleScreen.shootX;
        } else if (phase <= range) {
            int posX = PuzzleScreen.shootX - 8 + phase;
            int posY = PuzzleScreen.shootY - 8 - phase;
            
            Sprites.drawFrame(g, magicImage, posX, posY, 6, 1, phase / 4 % 6, 0);
        } else if (phase > range) {
            PuzzleScreen.effects.removeElement(this);
        }
        phase += 4;
    }
}
