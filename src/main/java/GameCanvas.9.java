/*
 * A map canvas that keeps the scrolling tile map in an off-screen buffer, turns key events into
 * static flags that other code polls, runs one looping background MIDI player and restores saved
 * progress from a record store. When isGridVisible is set, drawMap asks drawLayer to repaint the
 * whole buffer. Otherwise it shifts the buffer by one cell through the qrImage strip and paints
 * only the newly exposed column or row. drawBuffer then shows the buffer, offset by the part of
 * the camera position that is smaller than a cell. barX and barY hold the cell origin last
 * painted, and drawMap compares the camera against them to choose a scroll direction.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    public int W = 160;
    /**
     * When true, keyPressed ignores every key, but keyReleased still clears flags so that held
     * keys do not stay stuck.
     */
    public static boolean inputLocked = false;
    public int hgt = 0;
    public boolean musicEnabled = false;
    public int cursor = 0;
    public int subIndex = 0;
    public int pageIndex;
    /**
     * Current state code read by keyPressed: state 11 blocks input while actionPending is set, and
     * states 29, 30 and 31 let some directions through directionLocked.
     */
    public static int gameState2 = -1;
    /**
     * The static key flags below are set by keyPressed, cleared by keyReleased and reset together
     * by clearKeys. Being static, they are shared with any code that polls input.
     */
    public static boolean confirmKey = false;
    public static boolean backPressed = false;
    public static boolean actionPressed = false;
    public static boolean isShopOpen = false;
    public static boolean downHeld = false;
    public static boolean backHeld = false;
    public static boolean downPressed = false;
    public static boolean isCutscene = false;
    public static boolean isGameOver = false;
    public static boolean anyKeyHeld = false;
    public static boolean isSoundMuted = false;
    public static boolean isVibrating = false;
    public static boolean isHelpShown = false;
    public static boolean debugEnabled = false;
    public static boolean isExiting = false;
    public static Font font;
    /**
     * Suppresses the four direction flags in keyPressed, except in the game states listed for each
     * key.
     */
    private boolean directionLocked;
    private boolean inCutscene;

    public boolean bonusUnlocked;
    public boolean canGive100;
    public boolean canTradeIce;
    public boolean canGive800;
    /**
     * Camera offsets in pixels, stored negated: the first visible cell column is -cameraX /
     * cellSize, so scrolling right makes cameraX more negative.
     */
    public int cameraX;
    public int cameraY2;
    /**
     * Tile sheet whose cells are cut out by index; its width divided by cellSize gives the number
     * of tiles per sheet row.
     */
    public Image mapImage;
    /**
     * Number of map layers painted in order; zero makes both layer loops paint nothing.
     */
    public int layerCount;
    /**
     * Parallel to ids; indexOfId accepts an id only where the entry at the same index is non-null.
     */
    public String[] commands;
    public int[] ids;

    /**
     * Map buffer that drawBuffer blits to the screen; drawMap sizes its clip from this image.
     */
    public Image backImage2;
    /**
     * One-row scratch strip used to copy a slice of backImage2 to a shifted position.
     */
    public Image qrImage;
    /**
     * Context the tile code paints through; drawMap clips it to backImage2's size before shifting.
     */
    public Graphics screenGraphics;
    /**
     * Context for the qrImage strip: each shift fills it, copies one slice of backImage2 into it,
     * then draws it back.
     */
    public Graphics bufferGraphics;
    public int mapCols;
    public int mapRows;
    /**
     * Clip size for a single painted tile; positions are stepped by cellSize.
     */
    public int tileWidth;
    public int tileHeight;
    /**
     * Tile index per [layer][column][row] into the mapImage sheet; a negative value leaves the
     * cell unpainted.
     */
    public byte[][][] groundLayer;
    /**
     * Indexed like groundLayer; the tile code reads it as a transform code, where 1, 2 and 3 pick
     * the mirrored offsets and any other value draws the tile plainly.
     */
    public byte[][][] collisionData;

    /**
     * Background pattern, loaded on first use by drawBackground and kept afterwards.
     */
    public Image hudImage;
    /**
     * Pixel stride of one map cell, used for both cell lookup and buffer positions.
     */
    public int cellSize;
    /**
     * Setting this makes the next drawMap repaint every layer in full; drawMap clears it after
     * that repaint.
     */
    public boolean isGridVisible;
    /**
     * Visible cells minus one in each direction; the painters cover barWidth + 1 columns and
     * barHeight + 1 rows.
     */
    public int barWidth;
    public int barHeight;
    /**
     * Cell column and row last painted at the buffer's origin, compared with the camera by drawMap
     * to detect a one-cell scroll.
     */
    public int barX;
    public int barY;

    /**
     * Static, so one player and its current mode are shared by every instance; currentTrack is -1
     * when nothing is playing.
     */
    private static Player bgmPlayer;
    private static int currentTrack;
    public VolumeControl volumeControl;
    /**
     * Level applied through volumeControl on every playTrack call while music is on.
     */
    private int volume;

    /**
     * Lists of progress values checked by playTrack mode 1 to choose an in-game track.
     */
    private static final int[] rareMapIds;
    private static final int[] fixedEventIds;

    private static final int[] bossMapIds;

    /**
     * Read from the save; listA is present in the save only when this is false, and listB only
     * when hasNoSecondList is false.
     */
    public boolean hasFirstTable;
    public boolean hasNoSecondList;

    public GameData data;

    private boolean allowDefend;
    private boolean holdFlag;
    /**
     * Fixed 56 by 6 grid that loadState fills in row-major order from the save.
     */
    private boolean[][] visited;

    /**
     * While set in state 11, keyPressed drops every key.
     */
    public boolean actionPending;
    private boolean resumeFlag;

    /**
     * Progress value restored by loadState and matched against the three id lists to pick in-game
     * music.
     */
    public int progress;

    /**
     * Linear search returning the first index whose id matches and whose command is non-null, or
     * -1. With ids {4, 7, 7} and commands {a, null, b}, id 7 gives 2. Requires commands to be at
     * least as long as ids.
     */
    private int indexOfId(int id) {
        for (int i2 = 0; i2 < this.ids.length; i2++) {
            if (id == this.ids[i2] && (this.commands[i2] != null)) {
                return i2;
            }
        }
        return -1;
    }

    /**
     * Drops the tile sheet and zeroes layerCount so that the layer loops paint nothing, then hints
     * the VM to collect the freed image.
     */
    private void releaseTiles() {
        this.mapImage = null;
        this.layerCount = 0;
        System.gc();
    }

    /**
     * Tiles hudImage across the fixed 240 by 320 area from the top-left corner.
     */
    private void drawBackground(Graphics g) {
        if (this.hudImage == null)
            this.hudImage = DrawUtil.loadImage("/load/abcd.png");
        // Adding one to each count covers the remainder: with an image 50 pixels wide, 240 / 50 +
        // 1 = 5 copies span 250 pixels.
        for (int x = 0; x < 240 / this.hudImage.getWidth() + 1; x++)
            for (int y = 0; y < 320 / this.hudImage.getHeight() + 1; y++)
                g.drawImage(this.hudImage, x * this.hudImage.getWidth(), y * this.hudImage.getHeight(), 0);
    }

    // Scrolls the tile buffer and draws only the newly exposed column or row
    private void drawMap() {
        // A full repaint sets barX and barY inside drawLayer, so the next call compares against
        // this origin and scrolls incrementally.
        if (this.isGridVisible) {
            for (int chunk = 0; chunk < this.layerCount; chunk++) {
                drawLayer(this.mapImage, chunk);
            }
            this.isGridVisible = false;
            return;
        }
        // Java division truncates, so cameraX = -37 with cellSize 16 gives column 2; the sub-cell
        // remainder is applied later by drawBuffer.
        int cellX1 = -this.cameraX / this.cellSize;
        int cellY1 = -this.cameraY2 / this.cellSize;
        int wgt = this.barWidth + 1;
        int hgt = this.barHeight + 1;
        int cellX2 = cellX1 + wgt - 1;
        int cellY2 = cellY1 + hgt - 1;
        int f1 = 0;
        int f2 = 0;
        int f3 = 0;
        int f4 = 0;
        // Tiles per sheet row, used to split a tile index into column and row within mapImage.
        int tv = this.mapImage.getWidth() / this.cellSize;
        int x = 0;
        int y = 0;
        this.screenGraphics.setClip(0, 0, this.backImage2.getWidth(), this.backImage2.getHeight());
        // The camera moved right by a cell: each row is moved left by one tile width through
        // qrImage, and then column cellX2 is painted at the right edge. Horizontal cases return
        // before the vertical ones are checked, so a diagonal move finishes its vertical part on a
        // later call.
        if (this.barX < cellX1) {
            for (int cy = this.barHeight; cy >= 0; cy--) {
                int z = cy * this.tileWidth;
                this.bufferGraphics.fillRect(0, 0, this.qrImage.getWidth(), this.qrImage.getHeight());
                this.bufferGraphics.drawImage(this.backImage2, -this.tileWidth, -z, 0);
                this.screenGraphics.drawImage(this.qrImage, 0, z, 0);
            }
            for (int layer = 0; layer < this.layerCount; layer++) {
                // A column outside the map leaves the exposed strip as the shift left it.
                if (cellX2 < 0 || cellX2 >= this.mapCols) {
                    continue;
                }
                for (int cy = cellY1; cy < cellY1 + hgt; cy++) {
                    if (cy < 0 || cy >= this.mapRows) {
                        continue;
                    }
                    int drawY = (cy - cellY1) * this.cellSize;
                    int drawX = (cellX2 - cellX1) * this.cellSize;
                    byte backIdx = this.groundLayer[layer][cellX2][cy];
                    byte flip = this.collisionData[layer][cellX2][cy];
                    // Negative indices mark empty cells, and nothing is drawn there.
                    if (backIdx < 0) {
                        continue;
                    }
                    this.screenGraphics.setClip(drawX, drawY, this.tileWidth, this.tileHeight);
                    // Worked example: a sheet 128 wide with cellSize 16 gives tv = 8. Index 19
                    // becomes column 3 and row 2, so idx = 48 and row = 32. Drawing the whole
                    // sheet at (drawX - 48, drawY - 32) under the one-cell clip shows just that
                    // tile.
                    int idx = (backIdx % tv) * this.cellSize;
                    int row = (backIdx / tv) * this.cellSize;
                    // For code 1, the vertical offset is measured from the sheet's bottom edge;
                    // code 2 measures the horizontal offset from the right edge; code 3 does both.
                    // These offsets match the tile's place in a mirrored sheet.
                    if (flip == 1) {
                        DrawUtil.drawTile(this.screenGraphics, this.mapImage, (byte) 1, drawX - idx, drawY
                                - (this.mapImage.getHeight() - row - this.cellSize));
                    } else if (flip == 2) {
                        DrawUtil.drawTile(this.screenGraphics, this.mapImage, (byte) 2, drawX
                                - (this.mapImage.getWidth() - idx - this.cellSize), drawY - row);
                    } else if (flip == 3) {
                        DrawUtil.drawTile(this.screenGraphics, this.mapImage, (byte) 3, drawX
                                - (this.mapImage.getWidth() - idx - this.cellSize), drawY
                                - (this.mapImage.getHeight() - row - this.cellSize));
                    } else {
                        this.screenGraphics.drawImage(this.mapImage, drawX - idx, drawY - row, 0);
                    }
                }
            }
            // Recording the new origin keeps this shift from repeating on the next frame.
            this.barX = cellX1;
            return;
        }
        // The camera moved left: each row is copied unshifted into the strip and drawn one tile
        // width to the right, and then column cellX1 is painted at x = 0.
        if (this.barX > cellX1) {
            for (int cy = this.barHeight; cy >= 0; cy--) {
                this.bufferGraphics.drawImage(this.backImage2, 0, -(cy * this.cellSize), 0);
                this.screenGraphics.drawImage(this.qrImage, this.tileWidth, cy * this.cellSize, 0);
            }
            for (int layer = 0; layer < this.layerCount; layer++) {
                if (cellX1 < 0 || cellX1 >= this.mapCols) {
                    continue;
                }
                for (int cy = cellY1; cy < cellY1 + hgt; cy++) {
                    if (cy < 0 || cy >= this.mapRows) {
                        continue;
                    }
                    int drawY = (cy - cellY1) * this.cellSize;
                    byte backIdx = this.groundLayer[layer][cellX1][cy];
                    byte flip = this.collisionData[layer][cellX1][cy];
                    if (backIdx < 0) {
                        continue;
                    }
                    this.screenGraphics.setClip(0, drawY, this.tileWidth, this.tileHeight);
                    int idx = (backIdx % tv) * this.cellSize;
                    int row = (backIdx / tv) * this.cellSize;
                    if (flip == 1) {
                        DrawUtil.drawTile(this.screenGraphics, this.mapImage, (byte) 1, 0 - idx, drawY
                                - (this.mapImage.getHeight() - row - this.cellSize));
                    } else if (flip == 2) {
                        DrawUtil.drawTile(this.screenGraphics, this.mapImage, (byte) 2, 0
                                - (this.mapImage.getWidth() - idx - this.cellSize), drawY - row);
                    } else if (flip == 3) {
                        DrawUtil.drawTile(this.screenGraphics, this.mapImage, (byte) 3, 0
                                - (this.mapImage.getWidth() - idx - this.cellSize), drawY
                                - (this.mapImage.getHeight() - row - this.cellSize));
                    } else {
                        this.screenGraphics.drawImage(this.mapImage, 0 - idx, drawY - row, 0);
                    }
                }
            }
            this.barX = cellX1;
            return;
        }
        // The camera moved down: row cy is copied to row cy - 1. Going from top to bottom reads
        // each source row before anything overwrites it, and then row cellY2 is painted at the
        // bottom.
        if (this.barY < cellY1) {
            for (int cy = 1; cy <= this.barHeight; cy++) {
                this.bufferGraphics.fillRect(0, 0, this.qrImage.getWidth(), this.qrImage.getHeight());
                this.bufferGraphics.drawImage(this.backImage2, 0, -(cy * this.tileHeight), 0);
                this.screenGraphics.drawImage(this.qrImage, 0, (cy - 1) * this.tileHeight, 0);
            }
            for (int layer = 0; layer < this.layerCount; layer++) {
                if (cellY2 < 0 || cellY2 >= this.mapRows) {
                    continue;
                }
                for (int cx = cellX1; cx < cellX1 + wgt; cx++) {
                    if (cx < 0 || cx >= this.mapCols) {
                        continue;
                    }
                    int drawY = (cellY2 - cellY1) * this.cellSize;
                    int drawX = (cx - cellX1) * this.cellSize;
                    byte backIdx = this.groundLayer[layer][cx][cellY2];
                    byte flip = this.collisionData[layer][cx][cellY2];
                    if (backIdx < 0) {
                        continue;
                    }
                    this.screenGraphics.setClip(drawX, drawY, this.tileWidth, this.tileHeight);
                    int idx = (backIdx % tv) * this.cellSize;
                    int row = (backIdx / tv) * this.cellSize;
                    if (flip == 1) {
                        DrawUtil.drawTile(this.screenGraphics, this.mapImage, (byte) 1, drawX - idx, drawY
                                - (this.mapImage.getHeight() - row - this.cellSize));
                    } else if (flip == 2) {
                        DrawUtil.drawTile(this.screenGraphics, this.mapImage, (byte) 2, drawX
                                - (this.mapImage.getWidth() - idx - this.cellSize), drawY - row);
                    } else if (flip == 3) {
                        DrawUtil.drawTile(this.screenGraphics, this.mapImage, (byte) 3, drawX
                                - (this.mapImage.getWidth() - idx - this.cellSize), drawY
                                - (this.mapImage.getHeight() - row - this.cellSize));
                    } else {
                        this.screenGraphics.drawImage(this.mapImage, drawX - idx, drawY - row, 0);
                    }
                }
            }
            this.barY = cellY1;
            return;
        }
        // The camera moved up: row cy is copied to row cy + 1. Going from bottom to top keeps each
        // source row intact until it has been read, and then row cellY1 is painted at y = 0.
        if (this.barY > cellY1) {
            for (int cy = this.barHeight; cy >= 0; cy--) {
                this.bufferGraphics.fillRect(0, 0, this.qrImage.getWidth(), this.qrImage.getHeight());
                this.bufferGraphics.drawImage(this.backImage2, 0, -(cy * this.cellSize), 0);
                this.screenGraphics.drawImage(this.qrImage, 0, (cy + 1) * this.cellSize, 0);
            }
            for (int layer = 0; layer < this.layerCount; layer++) {
                if (cellY1 < 0 || cellY1 >= this.mapRows) {
                    continue;
                }
                for (int cx = cellX1; cx < cellX1 + wgt; cx++) {
                    if (cx < 0 || cx >= this.mapCols) {
                        continue;
                    }
                    int drawX = (cx - cellX1) * this.cellSize;
                    byte backIdx = this.groundLayer[layer][cx][cellY1];
                    byte flip = this.collisionData[layer][cx][cellY1];
                    if (backIdx < 0) {
                        continue;
                    }
                    this.screenGraphics.setClip(drawX, 0, this.tileWidth, this.tileHeight);
                    int idx = (backIdx % tv) * this.cellSize;
                    int row = (backIdx / tv) * this.cellSize;
                    if (flip == 1) {
                        DrawUtil.drawTile(this.screenGraphics, this.mapImage, (byte) 1, drawX - idx, 0
                                - (this.mapImage.getHeight() - row - this.cellSize));
                    } else if (flip == 2) {
                        DrawUtil.drawTile(this.screenGraphics, this.mapImage, (byte) 2, drawX
                                - (this.mapImage.getWidth() - idx - this.cellSize), 0 - row);
                    } else if (flip == 3) {
                        DrawUtil.drawTile(this.screenGraphics, this.mapImage, (byte) 3, drawX
                                - (this.mapImage.getWidth() - idx - this.cellSize), 0
                                - (this.mapImage.getHeight() - row - this.cellSize));
                    } else {
                        this.screenGraphics.drawImage(this.mapImage, drawX - idx, 0 - row, 0);
                    }
                }
            }
            this.barY = cellY1;
        }
    }

    /**
     * Paints every visible cell of one layer into the buffer, skipping cells outside the map or
     * with negative indices, using the same sheet offsets as drawMap.
     */
    private void drawLayer(Image img, int chunk) {
        int cellX1 = -this.cameraX / this.cellSize;
        int cellY1 = -this.cameraY2 / this.cellSize;
        // The bounds are exclusive, so barWidth + 1 columns and barHeight + 1 rows are covered.
        int cellX2 = cellX1 + this.barWidth + 1;
        int cellY2 = cellY1 + this.barHeight + 1;
        int f1 = 0;
        int f2 = 0;
        int f3 = 0;
        int f4 = 0;
        int x = 0;
        int y = 0;
        int tv = this.mapImage.getWidth() / this.cellSize;
        for (int j = cellY1; j < cellY2; j++) {
            int drawY = (j - cellY1) * this.cellSize;
            if (j < 0 || j >= this.mapRows) {
                continue;
            }
            for (int i = cellX1; i < cellX2; i++) {
                if (i < 0 || i >= this.mapCols) {
                    continue;
                }
                int drawX = (i - cellX1) * this.cellSize;
                byte backIdx = this.groundLayer[chunk][i][j];
                byte flip = this.collisionData[chunk][i][j];
                if (backIdx < 0) {
                    continue;
                }
                this.screenGraphics.setClip(drawX, drawY, this.tileWidth, this.tileHeight);
                int idx = (backIdx % tv) * this.cellSize;
                int row = (backIdx / tv) * this.cellSize;
                if (flip == 1) {
                    DrawUtil.drawTile(this.screenGraphics, img, (byte) 1, drawX - idx, drawY
                            - (img.getHeight() - row - this.cellSize));
                } else if (flip == 2) {
                    DrawUtil.drawTile(this.screenGraphics, img, (byte) 2, drawX
                            - (img.getWidth() - idx - this.cellSize), drawY - row);
                } else if (flip == 3) {
                    DrawUtil.drawTile(this.screenGraphics, img, (byte) 3, drawX
                            - (img.getWidth() - idx - this.cellSize), drawY
                            - (img.getHeight() - row - this.cellSize));
                } else {
                    this.screenGraphics.drawImage(img, drawX - idx, drawY - row, 0);
                }
            }
        }
        // Storing the origin just painted is what lets drawMap later tell which edge has been
        // exposed.
        this.barX = cellX1;
        this.barY = cellY1;
        // Restores the full 240 by 320 clip left narrowed by the per-tile clips.
        this.screenGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Blits the buffer shifted by the camera's position within its current cell.
     */
    private void drawBuffer(Graphics g) {
        // With cameraX = -37 and cellSize 16: 37 / 16 = 2, giving cellColsX = 32 and ix = -37 + 32
        // = -5, so the buffer is drawn 5 pixels left of the origin.
        int cellColsX = (int) (-this.cameraX / this.cellSize) * this.cellSize;
        int ix = this.cameraX + cellColsX;
        int cellColsY = (int) (-this.cameraY2 / this.cellSize) * this.cellSize;
        int iy = this.cameraY2 + cellColsY;
        g.setClip(0, 0, 240, 320);
        g.drawImage(this.backImage2, ix, iy, 0);
    }

    /**
     * Maps key codes to the static flags. Positive codes 48 to 57, 42 and 35 are the Canvas
     * constants for digits 0 to 9, star and pound; negative codes are device-specific.
     */
    public final void keyPressed(int i1) {
        if (inputLocked) {
            return;
        }
        // Exits before anyKeyHeld is set, so a blocked press leaves no trace.
        if (this.actionPending && gameState2 == 11) {
            return;
        }
        anyKeyHeld = true;
        switch (i1) {
            case 21:
            case -6:
            case -21:
                confirmKey = true;
                break;
            case -7:
            case -11:
            case -22:
            case 22:
                backPressed = true;
                break;
            case 53:
            case -5:
                actionPressed = true;
                break;
            // With directionLocked set, this key is let through only in states 30 and 31; the next
            // key also allows 29, and the two after it allow only 30.
            case 50:
            case -1:
                if (this.directionLocked && gameState2 != 30 && gameState2 != 31)
                    break;
                isShopOpen = true;
                break;
            case 56:
            case -2:
                if (this.directionLocked && gameState2 != 30 && gameState2 != 29 && gameState2 != 31)
                    break;
                downHeld = true;
                break;
            case 52:
            case -3:
                if (this.directionLocked && gameState2 != 30)
                    break;
                backHeld = true;
                break;
            case 54:
            case -4:
                if (this.directionLocked && gameState2 != 30)
                    break;
                downPressed = true;
                break;
            case 42:
                isCutscene = true;
                break;
            case 35:
                isGameOver = true;
                break;
            case 48:
                isSoundMuted = true;
                break;
            case 49:
                isVibrating = true;
                break;
            case 51:
                isHelpShown = true;
                break;
            case 57:
                isExiting = true;
                break;
            case 55:
                debugEnabled = true;
                break;
        }
    }

    /**
     * Clears the flag of the released key and anyKeyHeld, with no lock checks, so a key pressed
     * before a lock is still released.
     */
    public final void keyReleased(int i1) {
        anyKeyHeld = false;
        switch (i1) {
            case 21:
            case -6:
            case -21:
                confirmKey = false;
                break;
            case -7:
            case -11:
            case -22:
            case 22:
                backPressed = false;
                break;
            case 53:
            case -5:
                actionPressed = false;
                break;
            case 50:
            case -1:
                isShopOpen = false;
                break;
            case 56:
            case -2:
                downHeld = false;
                break;
            case 52:
            case -3:
                backHeld = false;
                break;
            case 54:
            case -4:
                downPressed = false;
                break;
            case 42:
                isCutscene = false;
                break;
            case 35:
                isGameOver = false;
                break;
            case 48:
                isSoundMuted = false;
                break;
            case 49:
                isVibrating = false;
                break;
            case 51:
                isHelpShown = false;
                break;
            case 57:
                isExiting = false;
                break;
            case 55:
                debugEnabled = false;
                break;
        }
    }

    /**
     * Resets every input flag at once, dropping any press not yet consumed.
     */
    public static void clearKeys() {
        confirmKey = false;
        backPressed = false;
        actionPressed = false;
        isShopOpen = false;
        downHeld = false;
        backHeld = false;
        downPressed = false;
        isCutscene = false;
        isGameOver = false;
        anyKeyHeld = false;
        isSoundMuted = false;
        isVibrating = false;
        isHelpShown = false;
        debugEnabled = false;
        isExiting = false;
    }

    /**
     * Linear membership test; an empty array gives false.
     */
    private static boolean contains(int key, int[] bag) {
        for (int i1 = 0; i1 < bag.length; i1++) {
            if (bag[i1] == key)
                return true;
        }
        return false;
    }

    /**
     * Mode 111 stops the player; 0, 1 and 2 choose a track. Any other value reaches the shared
     * start code with whatever player is already stored. While musicEnabled is false, any call
     * stops and drops the player.
     */
    private void playTrack(int mode) {
        // Cleared on every call so the control is fetched again from the current player before the
        // volume is applied.
        this.volumeControl = null;

        if (this.musicEnabled) {
            try {
                // Stops and releases the player and marks nothing playing, but keeps the
                // reference.
                if (mode == 111 && bgmPlayer != null) {
                    if (bgmPlayer.getState() == Player.STARTED) {
                        bgmPlayer.stop();
                        bgmPlayer.close();
                    }
                    if (bgmPlayer.getState() == Player.PREFETCHED) {
                        bgmPlayer.deallocate();
                    }
                    currentTrack = -1;
                    return;
                }

                // Reapplies the volume even when the same mode is requested again.
                if (bgmPlayer != null) {
                    if (volumeControl == null)
                        volumeControl = (VolumeControl) bgmPlayer.getControl("VolumeControl");
                    if (volumeControl != null)
                        volumeControl.setLevel(this.volume);
                }
            } catch (Exception e) {
                DrawUtil.log("播放初始化音乐出错" + e);
                e.printStackTrace();
            }

            // Same mode as now playing: nothing restarts, so repeated calls each frame keep the
            // music continuous.
            if (currentTrack == mode)
                return;

            try {
                // The old player is stopped and closed before a new one is created, so only one is
                // ever playing.
                if (bgmPlayer != null && currentTrack != -1) {
                    if (bgmPlayer.getState() == Player.STARTED) {
                        bgmPlayer.stop();
                        bgmPlayer.close();
                    }
                    if (bgmPlayer.getState() == Player.PREFETCHED) {
                        bgmPlayer.deallocate();
                        bgmPlayer.close();
                    }
                }

                switch (mode) {
                    case 1:
                        // Lists are checked in order and the first match wins; a progress value in
                        // both rareMapIds and bossMapIds gets teding.mid.
                        if (contains(this.progress, rareMapIds)) {
                            bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music/teding.mid"), "audio/midi");
                            break;
                        }
                        if (contains(this.progress, fixedEventIds)) {
                            bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music/teding.mid"), "audio/midi");
                            break;
                        }
                        if (contains(this.progress, bossMapIds)) {
                            bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music/yiban.mid"), "audio/midi");
                            break;
                        }
                        bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music/game.mid"), "audio/midi");
                        break;
                    case 0:
                        bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music/menu.mid"), "audio/midi");
                        break;
                    case 2:
                        bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music/battle.mid"), "audio/midi");
                        break;
                }

                if (bgmPlayer != null) {
                    bgmPlayer.realize();
                    bgmPlayer.prefetch();
                    // A loop count of -1 repeats the track indefinitely.
                    bgmPlayer.setLoopCount(-1);
                    bgmPlayer.start();
                }
                // Recorded only after a successful start path; the catch resets it to -1 so the
                // next call tries again.
                currentTrack = mode;
            } catch (Exception e) {
                DrawUtil.log("播放加载音乐出错" + e);
                e.printStackTrace();
                currentTrack = -1;
            }
        } else {
            // Music off: any player is stopped and released and the reference set to null, so
            // re-enabling creates a fresh one.
            try {
                if (bgmPlayer != null) {
                    if (bgmPlayer.getState() == Player.STARTED) {
                        bgmPlayer.stop();
                        bgmPlayer.close();
                    }
                    if (bgmPlayer.getState() == Player.PREFETCHED) {
                        bgmPlayer.deallocate();
                    }
                    currentTrack = -1;
                    bgmPlayer = null;
                }
            } catch (Exception e) {
                DrawUtil.log("关闭音乐出错" + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads record 1 of the "wwtw" store in a fixed field order, which must match whatever wrote
     * it. data and data.extras must already exist. Any exception ends the read silently, so fields
     * read before the failure keep their new values and the rest keep their old ones.
     */
    private void loadState() {
        try {
            RecordStore rs;
            // Opening with create set to true makes an empty store when none exists; with zero
            // records nothing is read.
            if ((rs = RecordStore.openRecordStore("wwtw", true)).getNumRecords() > 0) {
                ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
                DataInputStream dis = new DataInputStream(bais);

                // Each list is stored as a count followed by that many ints: a stored 2, 5, 9
                // gives itemIds {5, 9}.
                this.data.itemIds = new int[dis.readInt()];
                for (int i = 0; i < this.data.itemIds.length; i++)
                    this.data.itemIds[i] = dis.readInt();

                this.data.skillIds = new int[dis.readInt()];
                for (int i = 0; i < this.data.skillIds.length; i++)
                    this.data.skillIds[i] = dis.readInt();

                // Always exactly three ints, with no stored count.
                GameData.stateCounts = new int[3];
                for (int i = 0; i < GameData.stateCounts.length; i++) {
                    GameData.stateCounts[i] = dis.readInt();
                }

                // Nested tables store the row count, then for each row its length followed by its
                // values.
                this.data.rowsA = new int[dis.readInt()][];
                for (int i = 0; i < this.data.rowsA.length; i++) {
                    this.data.rowsA[i] = new int[dis.readInt()];
                    for (int j = 0; j < this.data.rowsA[i].length; j++) {
                        this.data.rowsA[i][j] = dis.readInt();
                    }
                }

                this.data.rowsB = new int[dis.readInt()][];
                for (int i = 0; i < this.data.rowsB.length; i++) {
                    this.data.rowsB[i] = new int[dis.readInt()];
                    for (int j = 0; j < this.data.rowsB[i].length; j++) {
                        this.data.rowsB[i][j] = dis.readInt();
                    }
                }

                // These two flags decide whether listA and listB follow in the record; skipping
                // them keeps the previous contents.
                this.hasFirstTable = dis.readBoolean();
                this.hasNoSecondList = dis.readBoolean();

                if (!this.hasFirstTable) {
                    this.data.extras.listA = new int[dis.readInt()][];
                    for (int i = 0; i < this.data.extras.listA.length; i++) {
                        this.data.extras.listA[i] = new int[dis.readInt()];
                        for (int j = 0; j < this.data.extras.listA[i].length; j++) {
                            this.data.extras.listA[i][j] = dis.readInt();
                        }
                    }
                }
                if (!this.hasNoSecondList) {
                    this.data.extras.listB = new int[dis.readInt()][];
                    for (int i = 0; i < this.data.extras.listB.length; i++) {
                        this.data.extras.listB[i] = new int[dis.readInt()];
                        for (int j = 0; j < this.data.extras.listB[i].length; j++) {
                            this.data.extras.listB[i][j] = dis.readInt();
                        }
                    }
                }
                // Exactly 336 booleans in row-major order, with no stored size.
                this.visited = new boolean[56][6];
                for (int i = 0; i < this.visited.length; i++) {
                    for (int j = 0; j < this.visited[i].length; j++) {
                        this.visited[i][j] = dis.readBoolean();
                    }
                }
                // Eight ints in this order: cursor, slot, mode, level, exp, gold, rank, progress.
                this.cursor = dis.readInt();
                this.data.slot = dis.readInt();
                this.data.mode = dis.readInt();
                this.data.level = dis.readInt();
                this.data.exp = dis.readInt();
                this.data.gold = dis.readInt();
                this.data.rank = dis.readInt();
                this.progress = dis.readInt();
                // Five trailing booleans end the record.
                this.inCutscene = dis.readBoolean();
                this.bonusUnlocked = dis.readBoolean();
                this.canGive100 = dis.readBoolean();
                this.canTradeIce = dis.readBoolean();
                this.canGive800 = dis.readBoolean();

                dis.close();
                bais.close();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // a missing or unreadable save is ignored
        }
    }

}
