/*
 * Runs a sliding-tile number game on a full-screen MIDP canvas that holds every image, sound
 * player and the 4x4 tile grid, and switches screens through the integer Constants.STATES. The
 * constructor stores the screen size in Constants, creates GameScreen and SaveData, then loads
 * images and sounds and enters splash state 0. Key presses move the cursor and change state here,
 * while touches go straight to GameScreen.handleTouch. paint draws each frame into an offscreen
 * image for the current state and hands the play and end states to GameScreen. run asks for a
 * repaint about every 25 ms and never returns.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    MIDlet midlet;
    /**
     * Indexes follow loadSounds: 0 click.amr, 1 cube.amr, 2 gameover.amr, 3 level_complete.amr, 4
     * starcolect.amr; a player whose creation failed stays null.
     */
    private Player[] players;

    /**
     * Must exist before loadImages runs, because loadImages calls reloadGame, which writes
     * game.bonusCount.
     */
    private GameScreen game = null;
    SaveData saveData;

    // Buffer for flicker-free drawing
    private Image offscreen;

    // Menu Variables
    int cursor = 1;

    // Image arrays
    Image[] digitImages;
    /**
     * Same index as digitImages, each scaled to 60% of its width and height.
     */
    Image[] scaledDigitImages;
    /**
     * Entry i comes from the resource named i plus ".png", for i from 0 to 10.
     */
    Image[] tileImages;
    Image[] soundIcons;
    /**
     * The four rows of the target list in state 4, chosen by selectedItem from 0 to 3.
     */
    Image[] targetImages;
    /**
     * Five icons drawn in a row in states 4 and 9; cursor values 6 to 10 highlight them in order.
     */
    Image[] socialIcons;
    Image[] targetIcons;

    // Images
    Image logoImage;
    Image targetBox;
    Image topPattern;
    Image aboutUsText;
    Image aboutUsFont;
    Image backButton;
    Image bestScoreBox;
    Image background;
    Image backgroundRotated;
    Image bigPopup;
    Image deselectMark;
    Image congratsPopup;
    Image congratulationFont;
    Image controlIcon;
    Image youHaveFont;
    Image gameBoard;
    Image gameEndFont;
    Image star;
    Image swipeToMove;
    Image gameOverFont;
    Image helpButton;
    Image helpFont;
    Image markImage;
    Image menuButton;
    Image playButton;
    Image restartButton;
    Image scoreBox;
    Image scoreFont;
    Image scorePreview;
    Image selectMark;
    Image splashFont;
    Image helpHand;
    Image helpArrow;
    Image helpArrow1;
    Image selectBack;
    Image selectBig;
    Image selectIcon;
    Image selectSmall;
    Image leaderBoard;
    Image exitButton;

    /**
     * Index of the chosen target row, set to cursor minus 2, so it stays within 0 to 3.
     */
    int selectedItem = 0;
    int overTimer = 0;
    /**
     * Read from save slot 0 at load time and drawn as a number in state 16.
     */
    int bestScore = 0;
    int maxTile = 2;
    /**
     * A 4x4 grid whose Tile objects are created once; reloadGame only resets their value fields
     * and never replaces them.
     */
    Tile[][] tiles;
    private boolean[] flags = new boolean[5];
    /**
     * 0 means no move; keyPressed sets 1 for left, 2 for right, 3 for down and 4 for up.
     */
    int swipeDirection = 0;
    int score = 0;
    /**
     * Counts accepted key moves and is never reset by reloadGame, so its gating in keyPressed
     * carries across games.
     */
    int swipeCount = 0;

    public GameCanvas(MIDlet midlet) {
        this.midlet = midlet;

        // Full-screen mode is set before getWidth and getHeight so the sizes stored in Constants
        // cover the whole display.
        this.setFullScreenMode(true);
        Constants.WIDTH = this.getWidth();
        Constants.HEIGHT = this.getHeight();
        Constants.SCREEN_WIDTH = Constants.WIDTH;
        Constants.SCREEN_HEIGHT = Constants.HEIGHT;

        // Any exception here is swallowed, and the assignment of splash state 0 at the end is then
        // skipped.
        try {
            game = new GameScreen(this);
            saveData = new SaveData();

            loadImages();
            loadSounds();

            // Splash screen
            Constants.STATES = 0;
        } catch (Exception error) {
        }
    }

    /**
     * loadImage returns null for a missing file instead of throwing, so one absent picture does
     * not stop the rest. An exception thrown elsewhere, such as cutting the digit strip from a
     * null sheet, skips the grid setup and reloadGame that follow.
     */
    private void loadImages() {
        try {
            helpHand = loadImage("help_hand.png");
            helpArrow = loadImage("help_arrow.png");
            helpArrow1 = loadImage("help_arrow1.png");
            loadImage("bottum_pattern.png");
            logoImage = loadImage("hututugames.png");

            // Tile pictures are loaded by index, from 0.png to 10.png.
            tileImages = new Image[11];
            for (int i = 0; i < tileImages.length; i++) {
                tileImages[i] = loadImage(i + ".png");
            }

            socialIcons = new Image[5];
            socialIcons[0] = loadImage("about_icon.png");
            socialIcons[1] = loadImage("help_icon.png");
            socialIcons[2] = loadImage("hututu_icon.png");
            socialIcons[3] = loadImage("facebook_icon.png");
            socialIcons[4] = loadImage("google_icon.png");

            aboutUsText = loadImage("about_text.png");
            aboutUsFont = loadImage("aboutus_font.png");
            backButton = loadImage("back.png");
            bestScoreBox = loadImage("best_score_box.png");
            background = loadImage("bg.png");
            // backgroundRotated is built from the background, so it must come after bg.png is loaded.
            backgroundRotated = rotateImage(background, Sprite.TRANS_ROT180);
            bigPopup = loadImage("big_popup.png");
            congratsPopup = loadImage("congrats_popup.png");
            congratulationFont = loadImage("congratulation_font.png");
            loadImage("continue_button.png");
            loadImage("continue_font.png");
            controlIcon = loadImage("control_icon.png");
            deselectMark = loadImage("de_select.png");
            loadImage("fill_bar.png");
            gameBoard = loadImage("game-board.png");
            gameEndFont = loadImage("gameend_font.png");
            gameOverFont = loadImage("gameover_font.png");
            helpButton = loadImage("help_button.png");
            helpFont = loadImage("help_font.png");
            markImage = loadImage("mark.png");
            menuButton = loadImage("menu_button.png");
            loadImage("newgame_button.png");
            playButton = loadImage("play_button.png");
            restartButton = loadImage("restart_button.png");
            loadImage("restart_font.png");
            scoreBox = loadImage("score_box.png");
            scoreFont = loadImage("score_font.png");
            scorePreview = loadImage("score_preview.png");
            selectMark = loadImage("select.png");
            loadImage("small_popup.png");

            soundIcons = new Image[2];
            soundIcons[0] = loadImage("sound_on_icon.png");
            soundIcons[1] = loadImage("sound_off_icon.png");

            splashFont = loadImage("splash_font.png");
            star = loadImage("star0.png");
            swipeToMove = loadImage("swipto_move.png");

            targetIcons = new Image[4];
            targetIcons[0] = loadImage("target_512.png");
            targetIcons[1] = loadImage("target_1024.png");
            targetIcons[2] = loadImage("target_2048.png");
            targetIcons[3] = loadImage("target_Endless.png");

            targetImages = new Image[4];
            targetImages[0] = loadImage("target_5120.png");
            targetImages[1] = loadImage("target_10240.png");
            targetImages[2] = loadImage("target_20480.png");
            targetImages[3] = loadImage("endless.png");

            targetBox = loadImage("target_box.png");
            topPattern = loadImage("top_pattern.png");
            youHaveFont = loadImage("you_have_font.png");
            selectBack = loadImage("select_back.png");
            selectBig = loadImage("select_big.png");
            selectIcon = loadImage("select_icon.png");
            selectSmall = loadImage("select_small.png");
            leaderBoard = loadImage("leader_board.png");
            exitButton = loadImage("exit_button.png");

            // Digit images are cut after all other images. If the strip is missing, this call
            // throws and the grid below is never built.
            loadDigitImages();

            // Initial Grid Setup
            tiles = new Tile[4][];
            // The grid must exist before reloadGame, which writes each tile's value.
            for (int i = 0; i < tiles.length; i++) {
                tiles[i] = new Tile[4];
                for (int j = 0; j < tiles[i].length; j++) {
                    tiles[i][j] = new Tile();
                }
            }

            for (int i = 0; i < flags.length; i++) flags[i] = false;

            reloadGame(); // Initialize first game

            // This runs after the board is reset. A zero in slot 0 leads to a call to
            // saveData.setValue(1).
            bestScore = saveData.getValue(0);
            if (bestScore == 0) {
                saveData.setValue(1);
            }

        } catch (Exception error) {
        }
    }

    /**
     * Splits the strip into ten equal columns by integer division. For a 205-pixel strip, each
     * digit is 20 wide and digit 3 starts at 3*205/10 = 61. Each digit also gets a 60% copy, so a
     * 20x30 digit becomes 12x18.
     */
    private void loadDigitImages() {
        // Cut the digit strip and build copies scaled to 60% of their size
        digitImages = new Image[10];
        scaledDigitImages = new Image[10];
        float scale = 0.60f;
        Image sheet = loadImage("font_strip.png");
        for (int i = 0; i < digitImages.length; i++) {
            digitImages[i] = Image.createImage(sheet, i * sheet.getWidth() / digitImages.length, 0, sheet.getWidth() / digitImages.length, sheet.getHeight(), Sprite.TRANS_NONE);
            scaledDigitImages[i] = scale(digitImages[i], scale, scale);
        }
    }

    // Nearest-neighbour resize of an image by the given factors
    private static Image scale(Image source, double scaleX, double scaleY) {
        int width = source.getWidth();
        int height = source.getHeight();
        int newWidth = (int) (scaleX * width);
        int newHeight = (int) (scaleY * height);
        int[] pixels = new int[height * width];
        source.getRGB(pixels, 0, width, 0, 0, width, height);
        int[] scaled = new int[newWidth * newHeight];
        // Across one output row, src moves forward exactly one source row, because colRemainder
        // extra steps are added over newWidth pixels. rowSkip then jumps the further whole rows
        // that the quotient needs. It is zero when shrinking 30 rows to 18, and minus one row when
        // enlarging, which repeats the same source row.
        int rowSkip = height / newHeight * width - width;
        int rowRemainder = height % newHeight;
        int colStep = width / newWidth;
        int colRemainder = width % newWidth;
        int target = 0;
        int src = 0;
        int rowError = 0;
        // Trace for a 20x30 to 12x18 shrink: colStep 1 and colRemainder 8, so src moves by 12 plus
        // 8 carries, which is 20. rowRemainder 12 builds up 12, then 24; at 24 it drops to 6 and
        // skips one extra source row.
        for (int y = newHeight; y > 0; y--) {
            int colError = 0;
            for (int x = newWidth; x > 0; x--) {
                scaled[target++] = pixels[src];
                src += colStep;
                // colError counts the leftover fraction in units of 1/newWidth. Each time it
                // reaches a whole pixel, src moves one extra column.
                if ((colError += colRemainder) >= newWidth) {
                    colError -= newWidth;
                    src++;
                }
            }
            src += rowSkip;
            if ((rowError += rowRemainder) >= newHeight) {
                rowError -= newHeight;
                src += width;
            }
        }
        // The alpha flag is true, so the transparency that getRGB read as ARGB is kept in the
        // scaled image.
        return Image.createRGBImage(scaled, newWidth, newHeight, true);
    }

    // Reset the board to a new game
    final void reloadGame() {
        overTimer = 0;
        for (int i = 0; i < tiles.length; i++) {
            for (int j = 0; j < tiles[i].length; j++) {
                tiles[i][j].value = 0;
            }
        }
        // Each new game starts with two 2-tiles side by side in the second row, so the highest
        // tile is reset to 2.
        tiles[1][0].value = 2;
        tiles[1][1].value = 2;
        maxTile = 2;
        score = 0;
        swipeDirection = 0;
        game.bonusCount = 0.0F;
    }

    /**
     * Sounds are read from the jar root as AMR. The first exception ends the method, so the
     * players after a failing one are never created or prepared.
     */
    private void loadSounds() {
        try {
            players = new Player[5];
            players[0] = Manager.createPlayer(getClass().getResourceAsStream("/click.amr"), "audio/amr");
            players[1] = Manager.createPlayer(getClass().getResourceAsStream("/cube.amr"), "audio/amr");
            players[2] = Manager.createPlayer(getClass().getResourceAsStream("/gameover.amr"), "audio/amr");
            players[3] = Manager.createPlayer(getClass().getResourceAsStream("/level_complete.amr"), "audio/amr");
            players[4] = Manager.createPlayer(getClass().getResourceAsStream("/starcolect.amr"), "audio/amr");

            for (int i = 0; i < players.length; i++) {
                players[i].prefetch();
                players[i].realize();
            }
        } catch (MediaException error) {
        } catch (IOException error) {
        }
    }

    /**
     * Only MediaException is caught. Nothing plays while Constants.SOUND is false, and the garbage
     * collector is called before each start.
     */
    public final void playSound(int soundIndex) {
        System.gc();
        try {
            if (Constants.SOUND) {
                players[soundIndex].start();
            }
        } catch (MediaException error) {
        }
    }

    /**
     * Stops the players in index order. The first MediaException ends the loop, so later players
     * keep playing.
     */
    public final void stopSounds() {
        try {
            for (int i = 0; i < players.length; i++) {
                players[i].stop();
            }
        } catch (MediaException error) {
        }
    }

    /**
     * Touch events reach handleTouch with a phase code: 0 for press, 1 for drag and 2 for release.
     */
    public final void pointerPressed(int x, int y) {
        game.handleTouch(0, x, y);
    }

    protected final void pointerDragged(int x, int y) {
        game.handleTouch(1, x, y);
    }

    public final void pointerReleased(int x, int y) {
        game.handleTouch(2, x, y);
    }

    /**
     * Works in two passes. The first switch acts on raw soft-key codes, and the second acts on the
     * game action for whatever state is current afterwards. A soft key that changes STATES is
     * therefore also run through the new state's game-action handling.
     */
    public final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        switch (keyCode) {
            case -7: // Right Soft
                switch (Constants.STATES) {
                    // On the main menu, the right soft key toggles sound.
                    case 1:
                        Constants.SOUND = !Constants.SOUND;
                        break;
                    case 3:
                        reloadGame();
                        break;
                    // Going back to the menu sets the title and button offsets off-screen, and
                    // paint then slides them in by 0.2 per frame.
                    case 4:
                    case 7:
                    case 9:
                    case 16:
                        Constants.STATES = 1;
                        cursor = 1;
                        game.titleOffset = -2.0F;
                        game.buttonOffset = 2.0F;
                        break;
                    case 8:
                    case 11:
                        reloadGame();
                        Constants.STATES = 3;
                        break;
                }
                break;
            case -6: // Left Soft
                switch (Constants.STATES) {
                    // The left soft key on the menu opens the target list with the cursor on the
                    // first target row.
                    case 1:
                        Constants.STATES = 4;
                        cursor = 2;
                        break;
                    case 3:
                        Constants.STATES = 1;
                        game.titleOffset = -2.0F;
                        game.buttonOffset = 2.0F;
                        cursor = 1;
                        break;
                    case 8:
                    case 11:
                        Constants.STATES = 1;
                        game.titleOffset = -2.0F;
                        game.buttonOffset = 2.0F;
                        cursor = 1;
                        break;
                }
                break;
        }

        switch (Constants.STATES) {
            case 1: // Main menu
                switch (action) {
                    // The menu cursor wraps within 1 to 4, so UP from 1 goes to 0 and then 4, and
                    // DOWN from 4 goes to 1.
                    case Canvas.UP:
                        cursor--;
                        if (cursor <= 0) cursor = 4;
                        break;
                    case Canvas.DOWN:
                        cursor++;
                        if (cursor > 4) cursor = 1;
                        break;
                    case Canvas.FIRE:
                        // Cursor 1 starts a new game, 2 opens help (state 7), 3 shows the best
                        // score (state 16) and 4 exits.
                        if (cursor == 1) {
                            reloadGame();
                            Constants.STATES = 3;
                            cursor = 0;
                        } else if (cursor == 2) {
                            Constants.STATES = 7;
                        } else if (cursor == 3) {
                            Constants.STATES = 16;
                        } else if (cursor == 4) {
                            exitApp();
                        }
                        break;
                }
                break;

            case 3: // Playing
                // swipeDirection is cleared on every key press, so only this key can set a direction,
                // and the check below always passes.
                swipeDirection = 0;
                if (swipeDirection == 0) {
                    switch (action) {
                        case Canvas.UP:
                            // Which keys are accepted depends on swipeCount. At 0 only LEFT
                            // counts; at 1 only UP counts; from 2 on all four directions count.
                            // Each accepted key increments the counter.
                            if (swipeCount > 0) {
                                swipeDirection = 4;
                                swipeCount++;
                            }
                            break;
                        case Canvas.LEFT:
                            if (swipeCount == 0 || swipeCount > 1) {
                                swipeDirection = 1;
                                swipeCount++;
                            }
                            break;
                        case Canvas.RIGHT:
                            if (swipeCount > 1) {
                                swipeCount++;
                                swipeDirection = 2;
                            }
                            break;
                        case Canvas.DOWN:
                            if (swipeCount > 1) {
                                swipeCount++;
                                swipeDirection = 3;
                            }
                            break;
                    }
                }
                // A direction was accepted. The game-over test runs before moveCount is reset, so
                // the end state and sounds are chosen on the board as it is now.
                if (swipeDirection != 0) {
                    game.dirty = false;
                    if (!game.hasMoves()) {
                        // With no moves left, the game enters end state 8 and starts the gameover
                        // and starcolect sounds; otherwise the cube sound plays.
                        Constants.STATES = 8;
                        playSound(2);
                        playSound(4);
                    } else {
                        playSound(1);
                    }
                    game.moveCount = 0;
                }
                break;

            // States 4 and 9 share navigation. The cursor runs from 2 to 10 in state 4 and from 6
            // to 10 in state 9, wrapping at both ends. For example, UP from 6 in state 9 gives 5,
            // which wraps to 10.
            case 4:
            case 9:
                switch (action) {
                    case Canvas.UP:
                        cursor--;
                        if (cursor < (Constants.STATES == 9 ? 6 : 2)) {
                            cursor = 10;
                        }
                        break;
                    case Canvas.DOWN:
                        cursor++;
                        if (cursor > 10) {
                            cursor = (Constants.STATES == 9 ? 6 : 2);
                        }
                        break;
                    case Canvas.FIRE:
                        if (cursor == 1) {
                            Constants.STATES = 1;
                            game.titleOffset = -2.0F;
                            game.buttonOffset = 2.0F;
                        } else if (cursor == 6) {
                            Constants.STATES = 9;
                        } else if (cursor == 7) {
                            Constants.STATES = 7;
                        } else if (cursor == 8) {
                            openStore();
                        } else if (cursor == 9) {
                            openFacebook();
                        } else if (cursor == 10) {
                            openGooglePlus();
                        } else if (cursor >= 2 && cursor <= 5) {
                            // Choose the target
                            selectedItem = cursor - 2;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * The offscreen buffer is made on first paint, sized from Constants, and reused after that.
     * game.frame goes up once per paint, which also sets the splash timing.
     */
    public final void paint(Graphics g) {
        if (offscreen == null) {
            offscreen = Image.createImage(Constants.WIDTH, Constants.HEIGHT);
        }
        Graphics off = offscreen.getGraphics();

        // Clear background (Black)
        off.setColor(0, 0, 0);
        off.fillRect(0, 0, getWidth(), getHeight());

        game.frame++;

        switch (Constants.STATES) {
            // The splash stays until game.frame passes 50, that is 51 painted frames, then resets
            // the frame count for the menu.
            case 0: // Splash
                game.drawImageAt(off, logoImage, 0.0F, 0.0F);
                if (game.frame > 50) {
                    Constants.STATES = 1;
                    game.frame = 0;
                }
                break;
            case 1: // Main menu
                game.drawImageAt(off, background, 0.0F, 0.0F);
                // Title
                game.drawImageAt(off, splashFont, 0.0F, game.titleOffset + 0.45F);

                // Menu Buttons
                game.drawImageAt(off, playButton, 0.0F, game.buttonOffset - 0.1F);
                game.drawImageAt(off, helpButton, 0.0F, game.buttonOffset - 0.1F - 0.25F);
                game.drawImageAt(off, leaderBoard, 0.0F, game.buttonOffset - 0.1F - 0.5F);
                game.drawImageAt(off, exitButton, 0.0F, game.buttonOffset - 0.1F - 0.75F);

                // Control and sound icons
                game.drawImageAt(off, controlIcon, -0.78F, game.buttonOffset - 0.9F);
                game.drawImageAt(off, soundIcons[Constants.SOUND ? 0 : 1], 0.78F, game.buttonOffset - 0.9F);

                // Menu Selection
                for (int i = 0; i < 4; i++) {
                    // The highlight is drawn at the same height as button cursor-1, 0.25 units per
                    // step below the play button.
                    if (cursor == i + 1)
                        game.drawImageAt(off, selectBig, 0.0F, game.buttonOffset - 0.1F - i * 0.25F);
                }

                if (cursor == 7) game.drawImageAt(off, selectIcon, -0.78F, game.buttonOffset - 0.9F);
                if (cursor == 8) game.drawImageAt(off, selectIcon, 0.78F, game.buttonOffset - 0.9F);

                // Slide-in movement
                if (game.buttonOffset > 0.0F) game.buttonOffset -= 0.2F;
                if (game.titleOffset < 0.0F) game.titleOffset += 0.2F;
                break;
            // Play and both end states are drawn entirely by GameScreen.
            case 3:
            case 8:
            case 11:
                game.paint(off);
                break;
            case 4:
            case 9:
                game.drawImageAt(off, background, 0.0F, 0.0F);
                game.drawImageAt(off, bigPopup, 0.0F, 0.34F);

                if (Constants.STATES == 9) {
                    game.drawImageAt(off, aboutUsFont, 0.0F, 0.814F);
                    game.drawImageAt(off, aboutUsText, 0.0F, 0.26F);
                } else {
                    game.drawImageAt(off, gameEndFont, 0.0F, 0.814F);

                    // Target rows sit 0.18 units apart from 0.51 down, so row 3 is at -0.03.
                    for (int i = 0; i < 4; i++) {
                        game.drawImageAt(off, targetImages[i], 0.07F, 0.51F - i * 0.18F);
                        game.drawImageAt(off, deselectMark, -0.43F, 0.51F - i * 0.18F);

                        if (selectedItem == i) {
                            game.drawImageAt(off, selectMark, -0.43F, 0.51F - i * 0.18F);
                        }
                        // The 5x5 nested loop draws 25 16x16 rectangles shifted by 0 to 4 pixels
                        // each way, which makes a thick frame around the highlighted row's mark.
                        if ((cursor - 2) == i) {
                            for (int j = 0; j < 5; j++) {
                                off.setColor(130, 152, 161);
                                for (int k = 0; k < 5; k++) {
                                    off.drawRect(GameScreen.unitToPixelX(-0.479F) - 4 + j, GameScreen.unitToPixelY(0.549F - i * 0.18F) - 2 + k, 16, 16);
                                }
                            }
                            game.drawImageAt(off, selectBig, 0.07F, 0.51F - i * 0.18F);
                        }
                    }
                }

                // Icons sit 0.35 units apart from x = -0.67, so cursor 6 highlights the first icon
                // and cursor 10 the last at 0.73.
                for (int i = 0; i < 5; i++) {
                    game.drawImageAt(off, socialIcons[i], -0.67F + i * 0.35F, -0.5F);
                    if (cursor == i + 6) {
                        game.drawImageAt(off, selectIcon, -0.67F + i * 0.35F, -0.5F);
                    }
                }

                game.drawImageAt(off, backButton, 0.779F, -0.929F);
                if (cursor == 11) {
                    game.drawImageAt(off, selectBack, 0.779F, -0.929F);
                }
                break;
            case 7: // Help
                game.drawImageAt(off, background, 0.0F, 0.0F);
                game.drawImageAt(off, bigPopup, 0.0F, 0.0F);
                game.drawImageAt(off, helpFont, 0.0F, 0.464F);
                game.drawImageAt(off, swipeToMove, 0.0F, -0.1F);
                game.drawImageAt(off, backButton, 0.779F, -0.929F);
                if (cursor == 1) {
                    game.drawImageAt(off, selectBack, 0.779F, -0.929F);
                }
                break;
            case 16:
                game.drawImageAt(off, background, 0.0F, 0.0F);
                game.drawImageAt(off, bigPopup, 0.0F, 0.0F);
                game.drawNumber(off, bestScore, -0.05F, 0.0F);
                game.drawImageAt(off, backButton, 0.779F, -0.929F);
                if (cursor == 1) {
                    game.drawImageAt(off, selectBack, 0.779F, -0.929F);
                }
                break;
            default:
                break;
        }
        // Anchor 0 is read as top-left, so the buffer covers the screen exactly.
        g.drawImage(offscreen, 0, 0, 0);
        System.gc();
    }

    /**
     * Runs forever and swallows interrupts, so it needs its own thread. Each pass sleeps 25 ms,
     * asks for a repaint and calls the garbage collector.
     */
    public final void run() {
        do {
            try {
                Thread.sleep(25);
                this.repaint();
                System.gc();
            } catch (InterruptedException error) {
            }
        } while (true);
    }

    /**
     * The name is resolved from the jar root. Any failure returns null, and callers store that
     * null without checking.
     */
    private static Image loadImage(String fileName) {
        try {
            return Image.createImage("/" + fileName);
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Any failure, including a null image, gives null.
     */
    private static Image rotateImage(Image image, int rotation) {
        try {
            return Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), rotation);
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Any exception from platformRequest is swallowed, and its boolean result, which says whether
     * the midlet must exit first, is ignored. openFacebook and openGooglePlus follow the same
     * pattern.
     */
    public final void openStore() {
        try {
            this.midlet.platformRequest("http://store.ovi.com/publisher/Example%20Studio/");
        } catch (Exception error) {
        }
    }

    public final void openFacebook() {
        try {
            this.midlet.platformRequest("https://www.facebook.com/ExampleStudio");
        } catch (Exception error) {
        }
    }

    final void openGooglePlus() {
        try {
            this.midlet.platformRequest("https://plus.google.com/100000000000000000000");
        } catch (Exception error) {
        }
    }

    /**
     * Sounds are stopped on hide only during play (state 3).
     */
    protected final void hideNotify() {
        if (Constants.STATES == 3) {
            this.stopSounds();
        }
    }

    protected final void showNotify() {
    }

    /**
     * notifyDestroyed ends the midlet without the platform calling its destroyApp.
     */
    final void exitApp() {
        this.midlet.notifyDestroyed();
    }
}
