/*
 * Draws the battle screen from a shared Duel object and turns keypad presses into cursor moves,
 * view switches and shots on that object. The constructor picks a scale from the screen size, and
 * each scale sets the board images, board offset and cell size. Paint rebuilds an off-screen
 * buffer from Duel's map or opMap through drawMyBoard or drawOpBoard, copies it to the
 * screen, and then draws the explosion frame or the aiming cursor over it. keyPressed changes
 * Duel's screen, cursor and turn and calls its fire and showMenu methods. Cells are
 * addressed as board[column][row], so the first index sets x and the second sets y.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*******************************************************************************************************
 * Board canvas
 ******************************************************************************************************/
public class BoardCanvas extends FullCanvas {
    Duel game;

    //board offset
    int offsetX = 0, offsetY = 0;
    //scale
    int scale = 1;
    //cell size
    int cellSize = 0;

    /**
     * Explosion frames are drawn only when this is set, and it is copied from Duel.is_color. On
     * the target view it also picks a green cursor instead of a white one.
     */
    boolean colorScreen;
    /**
     * Paint rebuilds the off-screen buffer only while this is true. keyPressed clears it at the
     * start and sets it again at its end.
     */
    boolean needsRedraw = true;
    boolean boardDirty = true;

    //buffers
    Graphics bufferGraphics;
    Image buffer;

    Image myMapImage;
    Image opMapImage;
    Image greyImage;
    Image myShipImage;
    Image myMissImage;
    Image myHitImage;
    Image opHitImage;
    Image opMissImage;
    Image explosion1Image, explosion2Image, explosion3Image, explosion4Image;
    //Constructor
    public BoardCanvas(Duel duel) {
        // Asks for a garbage collection before the screen-sized buffer image is allocated.
        System.gc();

        this.game = duel;
        this.colorScreen = duel.is_color;

        //create buffers
        this.buffer = Image.createImage(this.getWidth(), this.getHeight());
        this.bufferGraphics = buffer.getGraphics();

        //determine scale
        if (this.getWidth() > 100 && this.getHeight() > 63) {
            this.scale = 2;
        }
        // The size tests run in order and each one can overwrite the last. For example, a 101x64
        // screen passes only the first test and gets scale 2, a 96x65 screen ends at 3, and a
        // 128x128 screen ends at 4.
        if (this.getWidth() > 95 && this.getHeight() > 64) {
            this.scale = 3;
        }
        if (this.getWidth() > 127 && this.getHeight() > 127) {
            this.scale = 4;
        }

        //configure
        switch (this.scale) {
            // Scales 1 and 2 load no images and leave the offsets and the cell size at zero.
            case 1:
                break;
            case 2:
                break;
            case 3:
                // At scale 3 the images are loaded only on a colour screen. If any load throws,
                // that image and every later one in the block stay null.
                if (duel.is_color) {
                    try {
                        this.myMapImage = Image.createImage("/img/my_map_3_c.png");
                        this.opMapImage = Image.createImage("/img/op_map_3_c.png");
                        this.greyImage = Image.createImage("/img/grey_3_c.png");
                        myShipImage = Image.createImage("/img/my_1_3_c.png");
                        myMissImage = Image.createImage("/img/my_2_3_c.png");
                        myHitImage = Image.createImage("/img/my_3_3_c.png");
                        opHitImage = Image.createImage("/img/op_1_3_c.png");
                        opMissImage = Image.createImage("/img/op_2_3_c.png");
                        explosion1Image = Image.createImage("/img/exp_1_c.png");
                        explosion2Image = Image.createImage("/img/exp_2_c.png");
                        explosion3Image = Image.createImage("/img/exp_3_c.png");
                        explosion4Image = Image.createImage("/img/exp_4_c.png");


                    } catch (Exception e) {
                    }
                }
                // A 10-cell board with 6-pixel cells covers 60 pixels, starting at (5,3).
                this.offsetX = 5;
                this.offsetY = 3;
                this.cellSize = 6;
                break;
            case 4:
                // At scale 4 the images are loaded whatever the screen type, and a failure is
                // handled the same way as at scale 3.
                try {
                    this.myMapImage = Image.createImage("/img/my_map_4_c.png");
                    this.opMapImage = Image.createImage("/img/op_map_4_c.png");
                    this.greyImage = Image.createImage("/img/grey_4.png");
                    myShipImage = Image.createImage("/img/my_1_4.png");
                    myMissImage = Image.createImage("/img/my_2_4.png");
                    myHitImage = Image.createImage("/img/my_3_4.png");
                    opHitImage = Image.createImage("/img/op_1_4.png");
                    opMissImage = Image.createImage("/img/op_2_4.png");
                    explosion1Image = Image.createImage("/img/exp_1_c.png");
                    explosion2Image = Image.createImage("/img/exp_2_c.png");
                    explosion3Image = Image.createImage("/img/exp_3_c.png");
                    explosion4Image = Image.createImage("/img/exp_4_c.png");


                } catch (Exception e) {
                }

                // A 10-cell board with 10-pixel cells covers 100 pixels, starting at (7,7).
                this.offsetX = 7;
                this.offsetY = 7;
                this.cellSize = 10;
                break;

        }
    }

    protected void paint(Graphics g) {
        // screen 1 shows the player's own board and screen 2 shows the board the player
        // fires at. Any other value draws nothing.
        switch (this.game.screen) {
            case 1:
                if (this.needsRedraw) {
                    // The buffer is rebuilt only when needsRedraw is set. Otherwise the image from
                    // the last rebuild is copied to the screen again.
                    drawMyBoard();
                }
                g.setColor(0, 0, 0);

                g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                //explosion
                if (this.game.frame > 0 && this.colorScreen) {
                    // Each frame is centred on the hit cell by subtracting half the frame width
                    // (8, 12 or 16 pixels) from the cell centre. For example, with enemyShotX 2,
                    // cellSize 10 and offsetX 7, frame 3 gets x = 20 + 7 + (10 - 16) / 2 = 24, so
                    // it reaches 3 pixels outside the cell on each side.
                    switch (this.game.frame) {
                        case 1:
                            g.drawImage(explosion1Image, this.game.enemyShotX * this.cellSize + this.offsetX + (this.cellSize - 8) / 2, this.game.enemyShotY * this.cellSize + this.offsetY + (this.cellSize - 8) / 2, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 2:
                            g.drawImage(explosion2Image, this.game.enemyShotX * this.cellSize + this.offsetX + (this.cellSize - 12) / 2, this.game.enemyShotY * this.cellSize + this.offsetY + (this.cellSize - 12) / 2, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 3:
                            g.drawImage(explosion3Image, this.game.enemyShotX * this.cellSize + this.offsetX + (this.cellSize - 16) / 2, this.game.enemyShotY * this.cellSize + this.offsetY + (this.cellSize - 16) / 2, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 4:
                            g.drawImage(explosion4Image, this.game.enemyShotX * this.cellSize + this.offsetX + (this.cellSize - 16) / 2, this.game.enemyShotY * this.cellSize + this.offsetY + (this.cellSize - 16) / 2, Graphics.TOP | Graphics.LEFT);
                            break;
                    }

                }
                break;
            case 2:
                if (this.needsRedraw) {
                    drawOpBoard();
                }
                // This colour is used for the cursor lines and the cursor box drawn below.
                if (this.colorScreen) {
                    g.setColor(0, 255, 0);
                } else {
                    g.setColor(255, 255, 255);
                }
                g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

                //cursor
                if (this.game.turn == 1) {
                    //draw selection lines
                    if (this.game.cursorX > 0) {
                        // The crosshair lines run along the middle of the cursor row, at y =
                        // cursorY*cellSize + offsetY + cellSize/2 - 1, and stop 2 pixels before
                        // the box. For example, with cellSize 10, offset 7 and the cursor at
                        // (3,4), the line sits at y 51 and runs from x 7 to x 35.
                        g.drawLine(this.offsetX, this.game.cursorY * this.cellSize + this.offsetY + this.cellSize / 2 - 1, this.game.cursorX * this.cellSize + this.offsetX - 2, this.game.cursorY * this.cellSize + this.offsetY + this.cellSize / 2 - 1);
                    }
                    // A cursor in the last column has no cells to its right, so this line is
                    // skipped.
                    if (this.game.cursorX < 9) {
                        g.drawLine((this.game.cursorX + 1) * this.cellSize + this.offsetX, this.game.cursorY * this.cellSize + this.offsetY + this.cellSize / 2 - 1, 10 * this.cellSize + this.offsetX, this.game.cursorY * this.cellSize + this.offsetY + this.cellSize / 2 - 1);
                    }
                    if (this.game.cursorY > 0) {
                        // The vertical line runs from the top of the board down to 2 pixels above
                        // the box.
                        g.drawLine(this.game.cursorX * this.cellSize + this.offsetX + this.cellSize / 2 - 1, this.offsetY, this.game.cursorX * this.cellSize + this.offsetX + this.cellSize / 2 - 1, this.game.cursorY * this.cellSize + (this.offsetY - 2));
                    }
                    if (this.game.cursorY < 9) {
                        g.drawLine(this.game.cursorX * this.cellSize + this.offsetX + this.cellSize / 2 - 1, (this.game.cursorY + 1) * this.cellSize + this.offsetY, this.game.cursorX * this.cellSize + this.offsetX + this.cellSize / 2 - 1, 10 * this.cellSize + this.offsetY - 1);
                    }

                    // The box starts 2 pixels above and left of the cell and is cellSize + 2 wide.
                    // In the same example it spans 35..47 by 45..57, so the lines end at its
                    // edges.
                    g.drawRect(this.game.cursorX * this.cellSize + (this.offsetX - 2), this.game.cursorY * this.cellSize + (this.offsetY - 2), this.cellSize + 2, this.cellSize + 2);
                }
                break;
        }
    }

    /**
     * Handles keys only on this canvas. Firing and cursor moves work only while Duel.turn
     * is 1.
     */
    protected void keyPressed(int keyCode) {
        //disable drawing
        this.needsRedraw = false;

        // needsRedraw is false while a key is handled and is set back to true at the end.
        switch (keyCode) {
            //change board view by pressing '*'
            case FullCanvas.KEY_STAR:
                // The star key switches between the two views and asks for a repaint with
                // needsRedraw set, so the buffer is rebuilt for the new view.
                this.needsRedraw = true;
                if (this.game.screen == 1) {
                    this.game.screen = 2;
                } else {
                    this.game.screen = 1;
                }
                this.repaint();
                this.needsRedraw = false;
                break;
            //menu (left soft key)
            case -6:
                // Key code -6 is the left soft key, as noted above.
                this.game.showMenu();
                break;
            //fire
            case FullCanvas.KEY_NUM5:
                // A shot is allowed only at an opMap cell that is still 0, which is a cell
                // not yet marked as a hit or a miss.
                if (this.game.opMap[this.game.cursorX][this.game.cursorY] == 0 && this.game.turn == 1) {
                    if (this.game.turn == 1) {
                        this.game.fire();
                        this.boardDirty = false;
                        // Setting turn to 99 blocks any further shots and cursor moves
                        // here until turn becomes 1 again.
                        this.game.turn = 99;
                    }
                }
                break;
            //move cursor
            case FullCanvas.KEY_NUM2:
                // Each of the four move keys keeps the cursor within 0..9 on its axis.
                if (this.game.cursorY > 0 && this.game.turn == 1) {
                    this.game.cursorY--;                        //move cursor by 1 row
                    this.repaint();
                }
                break;
            //move cursor
            case FullCanvas.KEY_NUM8:
                if (this.game.cursorY < 9 && this.game.turn == 1) {
                    this.game.cursorY++;                    //move cursor 1 by row
                    this.repaint();
                }
                break;
            //move cursor
            case FullCanvas.KEY_NUM4:
                if (this.game.cursorX > 0 && this.game.turn == 1) {
                    this.game.cursorX--;                    //move cursor by 1 column
                    this.repaint();
                }
                break;
            //move cursor
            case FullCanvas.KEY_NUM6:
                if (this.game.cursorX < 9 && this.game.turn == 1) {
                    this.game.cursorX++;                    //move cursor by 1 column
                    this.repaint();
                }
                break;
        }
        this.needsRedraw = true;
    }

    /**
     * Fills the buffer with the own-board map image, then adds one image per cell: 1 is a ship, 2
     * is a miss and 3 is a hit. Cells with any other value show the map underneath.
     */
    public void drawMyBoard() {
        this.boardDirty = true;
        // Drawing the full map image first covers the marks from the previous rebuild.
        this.bufferGraphics.drawImage(this.myMapImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 10; j++) {
                //ship
                if (this.game.map[i][j] == 1) {
                    // A cell's top-left corner is i*cellSize + offsetX across and j*cellSize +
                    // offsetY down. For example, cell (2,3) at scale 4 is drawn at (27,37).
                    this.bufferGraphics.drawImage(this.myShipImage, i * this.cellSize + this.offsetX, j * this.cellSize + this.offsetY, Graphics.TOP | Graphics.LEFT);
                }

                //miss
                if (this.game.map[i][j] == 2) {
                    this.bufferGraphics.drawImage(this.myMissImage, i * this.cellSize + this.offsetX, j * this.cellSize + this.offsetY, Graphics.TOP | Graphics.LEFT);
                }
                //hit
                if (this.game.map[i][j] == 3) {
                    this.bufferGraphics.drawImage(this.myHitImage, i * this.cellSize + this.offsetX, j * this.cellSize + this.offsetY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Rebuilds the buffer for the target view the same way as drawMyBoard. Here opMap value
     * 1 is a hit, 2 is a miss, and 0 stays as blank map.
     */
    public void drawOpBoard() {
        this.boardDirty = true;
        this.bufferGraphics.drawImage(this.opMapImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 10; j++) {
                //hit
                if (this.game.opMap[i][j] == 1) {
                    this.bufferGraphics.drawImage(this.opHitImage, i * this.cellSize + this.offsetX, j * this.cellSize + this.offsetY, Graphics.TOP | Graphics.LEFT);
                }
                //miss
                if (this.game.opMap[i][j] == 2) {
                    this.bufferGraphics.drawImage(this.opMissImage, i * this.cellSize + this.offsetX, j * this.cellSize + this.offsetY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
}
