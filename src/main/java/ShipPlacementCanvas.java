/*
 * Lets the player pick a ship length from a side panel and then move and place that ship on Duel's
 * map. placementMode 1 moves a selector over the four ship lengths, and placementMode 2 moves
 * the ship outline over the board. Placing a ship checks canPlace, writes 1 into the covered cells
 * and returns to selection. The left soft key calls Duel.showGameMenu. Duel.shipsPlaced ends a
 * placement attempt true only when every entry of shipCounts is zero.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/******************************************************************************************************
 * Canvas to place ships
 *****************************************************************************************************/
public class ShipPlacementCanvas extends FullCanvas {
    Duel game;

    Image boardImage;
    Image[] numberImages = new Image[5];
    Image shipCellImage;

    int scale = 1;
    int selectorWidth, selectorHeight;
    int panelX, panelY;
    int numberX, numberY;
    int boardOffsetX, boardOffsetY;
    int cellSize;
    int cursorX, cursorY;
    int selectorX, selectorY;
    int numberSpacing;
    /**
     * The length under the selector. It starts at 4, which matches the selector's start at panelY,
     * the top counter row.
     */
    int shipLength = 4;
    /**
     * Indexed by ship length: four ships of length 1, three of length 2, two of length 3 and one
     * of length 4. Index 0 is always 0.
     */
    int[] shipCounts = {0, 4, 3, 2, 1};

    //flag for placing cycle
    int placementMode = 1;
    int orientation = 1; //1 - horizontal, 2 -vertical

    //flags
    boolean valid;
    boolean colorScreen;

    public ShipPlacementCanvas(Duel _game) {
        this.game = _game;

        this.colorScreen = game.is_color;

        //determine scale
        if (this.getWidth() > 95 && this.getHeight() > 64) {
            // The later test overwrites the earlier one. Screens larger than 95x64 get scale 3,
            // screens larger than 127x127 get scale 4, and any other size keeps scale 1 with no
            // images and zero geometry.
            this.scale = 3;
        }
        if (this.getWidth() > 127 && this.getHeight() > 127) {
            this.scale = 4;
        }

        //configure
        switch (this.scale) {
            case 1:
                break;
            case 2:
                break;
            case 3:
                try {
                    this.boardImage = Image.createImage("/img/map_3_c.png");
                    for (int i = 0; i < 5; i++) {
                        this.numberImages[i] = Image.createImage("/img/num_" + i + "_4_c.png");
                    }
                    this.shipCellImage = Image.createImage("/img/grey_3_c.png");
                } catch (Exception e) {
                }
                // The selector sits at panelY + (4 - shipLength) * numberSpacing. For example,
                // length 2 at scale 3 puts it at 23 + 2*8 = 39.
                this.selectorWidth = 22;
                this.selectorHeight = 7;
                this.panelX = 68;
                this.panelY = 23;
                this.boardOffsetX = 5;
                this.boardOffsetY = 3;
                this.cellSize = 6;
                this.cursorX = 0;
                this.cursorY = 0;
                this.numberX = 91;
                this.numberY = 24;
                this.selectorX = this.panelX;
                this.selectorY = this.panelY;
                this.numberSpacing = 8;
                break;
            case 4:
                try {
                    this.boardImage = Image.createImage("/img/map_4_c.png");
                    for (int i = 0; i < 5; i++) {
                        this.numberImages[i] = Image.createImage("/img/num_" + i + "_4_c.png");
                    }
                    this.shipCellImage = Image.createImage("/img/grey_4.png");
                } catch (Exception e) {
                }
                this.selectorWidth = 12;
                this.selectorHeight = 9;
                this.panelX = 110;
                this.panelY = 22;
                this.boardOffsetX = 7;
                this.boardOffsetY = 7;
                this.cellSize = 10;
                this.cursorX = 0;
                this.cursorY = 0;
                this.numberX = 124;
                this.numberY = 24;
                this.selectorX = this.panelX;
                this.selectorY = this.panelY;
                this.numberSpacing = 9;
                break;
        }
    }

    public void paint(Graphics g) {
        //clear screen
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());

        g.setColor(0, 0, 0);

        //place boardImage
        g.drawImage(this.boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        //place current arrangement of ships
        for (int cellX = 0; cellX < 10; cellX++) {
            for (int cellY = 0; cellY < 10; cellY++) {
                // Only cells holding 1, the placed ships, are drawn.
                if (this.game.map[cellX][cellY] == 1) {
                    g.drawImage(this.shipCellImage, cellX * this.cellSize + this.boardOffsetX, cellY * this.cellSize +
                            this.boardOffsetY, Graphics.TOP | Graphics.LEFT);
                }
            }

        }

        //place counters
        for (int i = 1; i < 5; i++) {
            // Row i shows the count for length 5 - i, so the top row is length 4 and the bottom
            // row is length 1. A count of 4 or less always selects one of the five loaded number
            // images.
            g.drawImage(this.numberImages[this.shipCounts[5 - i]], this.numberX,
                    this.numberY + (i - 1) * this.numberSpacing, Graphics.TOP | Graphics.LEFT);
        }

        //place selector or ship
        switch (this.placementMode) {
            case 1: //select ships
                g.drawRect(this.selectorX, this.selectorY,
                        this.selectorWidth,
                        this.selectorHeight);
                break;

            case 2: //place it on board
                //fill cells depending on ship length
                for (int i = 0; i < this.shipLength; i++) {

                    switch (this.orientation) {
                        case 1:
                            g.setColor(0, 0, 0);
                            // Previewed cells are filled black at cellSize - 1, which leaves a
                            // one-pixel gap between them.
                            g.fillRect((this.cursorX + i) * this.cellSize + this.boardOffsetX,
                                    (this.cursorY) * this.cellSize + this.boardOffsetY,
                                    this.cellSize - 1,
                                    this.cellSize - 1);
                            break;
                        case 2:
                            g.setColor(0, 0, 0);
                            g.fillRect((this.cursorX) * this.cellSize + this.boardOffsetX,
                                    (this.cursorY + i) * this.cellSize + this.boardOffsetY,
                                    this.cellSize - 1,
                                    this.cellSize - 1);

                            break;
                    }
                }
                break;
        }
    }

    public void keyPressed(int keyCode) {
        switch (keyCode) {
            //continue / back (left soft key)
            case -6:
                this.game.showGameMenu();
                break;

            //move cursor / selector by 1 place up
            case FullCanvas.KEY_NUM2:
                switch (this.placementMode) {
                    case 1:
                        //move selector
                        if (this.shipLength < 4) {
                            // Moving the selector up one row lengthens the chosen ship by one, up
                            // to 4. The down key does the reverse, down to 1.
                            this.selectorY -= this.numberSpacing;
                            this.shipLength++;
                            this.repaint();
                        }
                        break;
                    case 2:
                        //move cursor
                        if (this.cursorY > 0) {
                            this.cursorY--;
                            this.repaint();
                        }
                        break;
                }
                break;

            //move cursor 1 by left
            case FullCanvas.KEY_NUM4:
                switch (this.orientation) {
                    case 1:
                        // Both orientations have the same left limit, and the cursor moves only
                        // while a ship is being positioned.
                        if (this.cursorX > 0 && this.placementMode == 2) {
                            this.cursorX--;
                            this.repaint();
                        }
                        break;
                    case 2:
                        if (this.cursorX > 0 && this.placementMode == 2) {
                            this.cursorX--;
                            this.repaint();
                        }
                        break;
                }
                break;

            //place ship / confirm selection
            case FullCanvas.KEY_NUM5:
                //select ship
                if (this.placementMode == 1) {
                    // The count goes down when the ship is picked, not when it is placed. If the
                    // placement is refused, the ship stays in mode 2 with the same length.
                    if (this.shipCounts[this.shipLength] > 0) {
                        this.shipCounts[this.shipLength]--;
                        this.placementMode = 2;
                        this.repaint();
                    }
                } else {
                    //place ship
                    this.valid = this.canPlace();
                    // This first pass is overwritten by the loop further down, which recomputes
                    // the same result after the placement.
                    this.game.shipsPlaced = true;
                    for (int i = 0; i < 5; i++) {
                        if (this.shipCounts[i] > 0) {
                            this.game.shipsPlaced = false;
                        }
                    }
                    if (this.valid) {
                        switch (this.orientation) {
                            case 1:
                                for (int i = 0; i < this.shipLength; i++) {
                                    this.game.map[this.cursorX + i][this.cursorY] = 1;
                                }
                                break;
                            case 2:
                                for (int i = 0; i < this.shipLength; i++) {
                                    this.game.map[this.cursorX][this.cursorY + i] = 1;
                                }
                                break;
                        }
                        //init cursor
                        this.cursorX = 0;
                        // After a successful placement the cursor goes back to (0,0) and selection
                        // mode resumes. The orientation is kept.
                        this.cursorY = 0;
                        //change mode
                        this.placementMode = 1;
                        this.repaint();
                    }
                    //check if done
                    boolean flag = true;
                    // flag only changes from true to false, so shipsPlaced ends true only when all
                    // five counts are zero.
                    for (int i = 0; i < 5; i++) {
                        if (this.shipCounts[i] > 0) {
                            flag = false;
                        }
                        this.game.shipsPlaced = flag;
                    }
                }
                break;

            //move cursor 1 by right
            case FullCanvas.KEY_NUM6:
                switch (this.orientation) {
                    case 1:
                        // A horizontal ship may move right only while its last cell stays at 9 or
                        // less. For example, a length-4 ship stops at cursorX 6, covering columns
                        // 6..9.
                        if (this.cursorX + this.shipLength < 10
                                && this.placementMode == 2) {
                            this.cursorX++;
                            this.repaint();
                        }
                        break;
                    case 2:
                        // A vertical ship takes up one column, so only the cursor itself is
                        // limited to 9.
                        if (this.cursorX < 9 && this.placementMode == 2) {
                            this.cursorX++;
                            this.repaint();
                        }
                        break;
                }
                break;

            //move cursor / selector by 1 place down
            case FullCanvas.KEY_NUM8:
                switch (this.placementMode) {
                    case 1:
                        //move selector
                        if (this.shipLength > 1) {
                            this.selectorY += this.numberSpacing;
                            this.shipLength--;
                            this.repaint();
                        }
                        break;
                    case 2:
                        //move cursor
                        switch (this.orientation) {
                            case 1:
                                // A horizontal ship takes up one row, so cursorY only needs to
                                // stay at 9 or less.
                                if (this.cursorY < 9) {
                                    this.cursorY++;
                                    this.repaint();
                                }
                                break;
                            case 2:
                                // A vertical ship may move down only while its last cell stays
                                // within row 9.
                                if (this.cursorY + this.shipLength < 10) {
                                    this.cursorY++;
                                    this.repaint();
                                }
                                break;
                        }
                        break;
                }
                break;

            //change orientation
            case FullCanvas.KEY_NUM1:
                // The ship turns vertical only if it still fits, meaning cursorY + shipLength is
                // at most 10. Otherwise control falls through to the horizontal test below, which
                // leaves a horizontal ship unchanged.
                if (this.orientation == 1 && this.cursorY + this.shipLength < 11) {
                    this.orientation = 2;
                    this.repaint();
                    break;
                }
                // A vertical ship turns horizontal only if cursorX + shipLength is at most 10. For
                // example, a length-3 ship at column 8 stays vertical.
                if (this.cursorX + this.shipLength < 11) {
                    this.orientation = 1;
                    this.repaint();
                }
                break;
        }
    }

    /**
     * Returns false if any cell the ship would cover, any cell beside its long sides, or the cell
     * just past either end already holds 1. The index guards skip neighbours outside 0..9, and
     * cells diagonal to the ends are not checked. For example, a horizontal length-3 ship at (2,5)
     * checks (1,5) and (5,5), plus rows 4 to 6 in columns 2 to 4.
     */
    public boolean canPlace() {
        boolean freeSpace = true;

        int cellX = this.cursorX;
        int cellY = this.cursorY;

        switch (this.orientation) {
            case 1:

                //check end cells
                if ((cellX > 0 && this.game.map[cellX - 1][cellY] == 1)
                        || (cellX + this.shipLength < 10 && this.game.map[cellX + this.shipLength][cellY] == 1)) {
                    freeSpace = false;
                }

                for (int i = 0; i < this.shipLength; i++) {
                    if (cellY > 0 && this.game.map[cellX + i][cellY - 1] == 1) {
                        freeSpace = false;
                    }
                    if (this.game.map[cellX + i][cellY] == 1) {
                        freeSpace = false;
                    }
                    if (cellY < 9 && this.game.map[cellX + i][cellY + 1] == 1) {
                        freeSpace = false;
                    }
                }
                break;
            // The same checks as the horizontal case with the axes swapped: the cells above and
            // below the ship, then the columns on either side of it.
            case 2:

                //check end cells
                if ((cellY > 0 && this.game.map[cellX][cellY - 1] == 1)
                        || (cellY + this.shipLength < 10 && this.game.map[cellX][cellY + this.shipLength] == 1)) {
                    freeSpace = false;
                }

                for (int i = 0; i < this.shipLength; i++) {
                    if (cellX > 0 && this.game.map[cellX - 1][cellY + i] == 1) {
                        freeSpace = false;
                    }
                    if (this.game.map[cellX][cellY + i] == 1) {
                        freeSpace = false;
                    }
                    if (cellX < 9 && this.game.map[cellX + 1][cellY + i] == 1) {
                        freeSpace = false;
                    }
                }
                break;
        }
        return freeSpace;
    }

}
