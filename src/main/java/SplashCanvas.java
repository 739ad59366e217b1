/*
 * Shows a start-up image sized to the screen, and any key press passes control to Duel.showMenu.
 * When the screen is too small or Duel.is_color is false, the constructor calls
 * Duel.notifyDestroyed and loads no image.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/******************************************************************************************************************************
 * Splash screen canvas
 *******************************************************************************************************************************/
public class SplashCanvas extends FullCanvas {
    Image splashImage;
    Duel game;
    boolean colorScreen;

    //specs
    int screenWidth, screenHeight;
    int scale = 1;

    //Constructor
    public SplashCanvas(Duel duel) {
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.game = duel;

        // The colorScreen flag is only a copy of Duel.is_color, and it decides whether an image is
        // loaded at all.
        this.colorScreen = this.game.is_color;

        //determine scale
        if (this.getWidth() > 95 && this.getHeight() > 64) {
            // The later test overwrites the earlier one. A screen larger than 95x64 gets scale 2,
            // a screen larger than 127x127 gets scale 3, and any smaller screen stays at 1.
            this.scale = 2;
        }
        if (this.getWidth() > 127 && this.getHeight() > 127) {
            this.scale = 3;
        }

        //configure
        switch (this.scale) {
            // Scale 1 has no image to show, so the application is ended at once.
            case 1:
                this.game.notifyDestroyed();
                break;
            case 2:
                try {
                    // On a colour screen the image for this scale is loaded. Otherwise the
                    // application is ended. If the load throws, the exception is ignored and
                    // splashImage stays null.
                    if (this.colorScreen) {
                        this.splashImage = Image.createImage("/duel_3_c.png");
                    } else {
                        this.game.notifyDestroyed();
                    }
                } catch (Exception e) {
                }
                break;
            case 3:
                try {
                    if (this.colorScreen) {
                        this.splashImage = Image.createImage("/duel_4.png");
                    } else {
                        this.game.notifyDestroyed();
                    }
                } catch (Exception e) {
                }

                break;
        }
    }

    /**
     * Clears the screen to white and draws the image at the top-left corner.
     */
    public void paint(Graphics g) {
        //clear screen
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());

        //paint splash image
        g.drawImage(this.splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Every key code is treated the same.
     */
    public void keyPressed(int keyCode) {
        //go to menu
        game.showMenu();
    }
}
