/*
 * Runs a set of full-screen overlays on a fixed 240x320 canvas: a splash and animated intro
 * scenes, a logo animation, an in-game pause menu, paged help and about text, confirmation prompts
 * and exit or website screens. All state is static. setScreen is the only transition point: it
 * frees what the outgoing screen loaded, records prevScreen, clears the pending key and prepares
 * the incoming screen, while setScreen(-1) marks the overlay inactive. The host passes input
 * through setKey and calls drawScreen each frame, which runs the current screen's key or timer
 * logic and then draws it only if that logic did not switch screens. The paused flag overrides
 * whatever screen is current.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu {
    private GameMenu() {
    }


    private static final Font mainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Two pixels of spacing are added to the font height; menu rows, paged text and prompt labels
     * all step by this value.
     */
    private static final short lineHeight = (short) (mainFont.getHeight() + 2);
    /**
     * Measured width of the same two-character text used for SOFT_KEY_OK; paging treats it as one
     * character cell when computing charsPerLine, and drawPagedText uses it to offset the page
     * arrows.
     */
    private static final short charWidth = (short) mainFont.stringWidth("Z\u00f4");
    private static Image menuImage = null;

    /**
     * True while some screen other than -1 is set. It is set at the end of setScreen and cleared
     * by stopRunning, and initMenuLayout reads it to tell a fresh menu open from a return to the
     * menu.
     */
    private static boolean active = false;

    /**
     * When true, drawScreen handles only the pause screen and leaves the current screen untouched
     * until handlePauseKeys clears the flag.
     */
    public static boolean paused = false;

    private static final void startRunning() {
        active = true;
    }

    public static final boolean isRunning() {
        return active;
    }

    /**
     * Screen ids passed to setScreen, with -1 meaning no screen; the values are not contiguous,
     * and drawScreen and setScreen switch on them directly.
     */
    private static final int SCREEN_SPLASH = 0;
    private static final int SCREEN_SCROLL_SCENES = 2;

    private static final int SCREEN_EXIT = 4;

    private static final int SCREEN_MORE_GAMES = 7;

    private static final int SCREEN_ABOUT = 10;


    private static final int SCREEN_WAP_PROMPT = 3;
    private static final int SCREEN_OPEN_SITE = 5;
    private static final int SCREEN_OPEN_SITE_ALT = 6;

    private static final int SCREEN_HELP = 9;

    private static final int SCREEN_MENU = 13;

    private static final int SCREEN_BACK_TO_MAIN = 14;

    private static final int SCREEN_PAUSE = 15;

    private static final int SCREEN_SP = 11;

    /**
     * prevScreen lets the help and about pages return to the menu when they were opened from it.
     */
    private static int screen = -1;
    private static int prevScreen = -1;

    /**
     * The order matters. The outgoing screen's resources are freed before screen changes. The key
     * is cleared so the press that caused this transition is not seen again by the new screen.
     * Only then is the new screen prepared.
     */
    public static final void setScreen(int newScreen) {
        // Requesting pause while a screen is already shown only raises the flag, so that screen
        // stays intact underneath and resumes when pause ends. With no screen active, pause
        // becomes the current screen itself, so isRunning reports true.
        if (newScreen == SCREEN_PAUSE) {
            paused = true;


            if (screen != -1) return;
        }
        // Leaving SCREEN_SPLASH releases nothing, so the images loaded for it stay available to
        // SCREEN_SCROLL_SCENES, which frees them when it is left.
        switch (screen) {
            case SCREEN_SCROLL_SCENES:
                releaseImages();
                break;
            case SCREEN_HELP:
            case SCREEN_ABOUT:
                clearPages();
                break;
            case SCREEN_MENU:
                clearMenuItems();
                break;

            case SCREEN_SP:
                releaseLogoImages();
                break;
        }

        prevScreen = screen;
        screen = newScreen;

        clearKey();

        switch (screen) {
            case SCREEN_SPLASH:
                loadImages();
                break;
            case SCREEN_EXIT:
                loadExitImage();
                break;
            case SCREEN_SP:
                loadLogoImages();
                break;

            case SCREEN_HELP:
                paginateText(helpText);
                break;

            case SCREEN_ABOUT:
                paginateText(aboutText);
                break;
            case SCREEN_MENU:
                initMenuLayout();
                break;

            // -1 closes the overlay and returns before startRunning, so active stays false.
            case -1:
                stopRunning();
                return;
        }
        startRunning();
    }

    private static void openWebsite() {
        // Any exception from platformRequest is swallowed, so callers carry on the same way
        // whether or not the request succeeded.
        try {
            CMIDlet.instance.platformRequest("http://portal.example/gamecms/go/jpgd");
        } catch (Exception exception) {
            return;
        }
    }

    private static boolean exitRequested = false;

    /**
     * Runs on the first drawScreen call on either site screen. exitRequested is set for both, so
     * the site request is made and then the MIDlet is destroyed.
     */
    private static void handleExit() {
        switch (screen) {
            case SCREEN_OPEN_SITE:
                exitRequested = true;
                break;
            case SCREEN_MORE_GAMES:
            case SCREEN_OPEN_SITE_ALT:
                exitRequested = true;
                break;
        }
        openWebsite();
        if (exitRequested) {
            exitMidlet();
        }
    }

    /**
     * Last code given to setKey, kept until setScreen or a handler clears it; -1 means no key.
     * Handlers that do not clear it see the same key again on the next frame.
     */
    private static int keyCode = -1;

    private static void clearKey() {
        keyCode = -1;
    }

    private static boolean isKey(int newKey) {
        return keyCode == newKey;
    }

    private static boolean isSelectKey() {
        // Codes 5 and 6 both count as select; 6 is also LEFT_SOFT, so the left soft key selects
        // too.
        return keyCode == 5 || keyCode == 6;
    }

    public static final void setKey(int newKey) {
        // The absolute value is stored, so a negative device code such as -6 is matched as 6
        // (LEFT_SOFT) by the handlers.
        newKey = Math.abs(newKey);
        keyCode = newKey;
    }

    private static final int RIGHT_SOFT = 7;
    private static final int LEFT_SOFT = 6;

    private static void handlePauseKeys() {
        // Code 5 or keypad 5 (MIDP code 53) resumes. If pause was itself the current screen
        // (opened when nothing else ran), the overlay closes; otherwise the screen beneath is
        // drawn again from the next frame.
        if (isKey(5) || isKey(53)) {
            clearKey();

            paused = false;


            if (screen == SCREEN_PAUSE) setScreen(-1);
        }
    }

    private static void drawPauseScreen(Graphics g) {
        clearScreen(g);
        g.setColor(65535);
        // Anchor 33 is bottom-centre and 17 is top-centre, so the two labels sit on either side of
        // a 10-pixel gap around y 160.
        g.drawString(pauseLabels[0], 120, 155, 33);
        g.drawString(pauseLabels[1], 120, 165, 17);
    }

    private static final String[] pauseLabels = new String[]{"Ng\u01b0ng", "Nh\u00e2\u0301n phi\u0301m 5 \u0111i"};

    private static void handleOptionKeys() {
        // Shared by the more-games and wap prompts. Left soft closes the overlay. Right soft
        // clears GameMain.promptPending without changing screen, so the prompt keeps being drawn.
        if (isKey(LEFT_SOFT)) {
            setScreen(-1);
        } else if (isKey(RIGHT_SOFT)) {
            GameMain.promptPending = false;
        }
    }

    private static void handleBackToMainKeys() {
        // Left soft closes the overlay first and then sets GameMain's state to 2. Right soft goes
        // back to the pause menu, which keeps its selection because active is still true.
        if (isKey(LEFT_SOFT)) {
            setScreen(-1);
            GameMain.setState((byte) 2);
        } else if (isKey(RIGHT_SOFT)) {
            setScreen(SCREEN_MENU);
        }
    }

    private static void drawBackToMain(Graphics g) {
        clearScreen(g);
        g.setColor(16777215);
        g.drawString("Tri\u0300nh \u0111\u01a1n chi\u0301nh", 120, 160, 33);
        // Anchors 36 and 40 pin the soft-key labels to the bottom-left and bottom-right corners.
        g.drawString(SOFT_KEY_OK, 5, 315, 36);
        g.drawString(SOFT_KEY_CANCEL, 235, 315, 40);
    }

    private static final String SOFT_KEY_OK = "Z\u00f4";
    private static final String SOFT_KEY_CANCEL = "Nh\u00e2n";
    private static final String[] connectLabels = new String[]{"连接网络", "Co\u0301 bi\u00ea\u0301t gi\u0300 ko\uff1f"};
    private static final String[] siteLabels = new String[]{"更多精彩游戏", "FunZone", "wap.games.example"};
    private static final String[] logoPaths = new String[]{"/bin/hand.png", "/bin/spLogo.png", "/bin/cpLogo.png"};
    private static String lastLogoPath = "/bin/last.png";
    private static final short[] logoFrames = new short[]{30, 60, 90};
    private static final String[] menuLabels = new String[]{"继续游戏", "帮助", "返回主菜单"};
    /**
     * Top y of each menu label, plus one trailing entry fixed at 320; null whenever the menu is
     * not the current screen.
     */
    private static short[] itemY = null;
    private static byte selectedItem = 0;

    private static void initMenuLayout() {
        // The selection resets only when the menu opens while no screen is running. Coming back
        // from help or from the back-to-main prompt keeps the earlier choice because active is
        // still true.
        if (!active) {
            selectedItem = 0;
        }
        itemY = new short[menuLabels.length + 1];
        itemY[itemY.length - 1] = 320;

        int baseY = 160;
        // With three labels and a lineHeight of 14, baseY becomes 153 and startY 139, giving tops
        // of 139, 153 and 167, so the middle label sits around y 160.
        if (menuLabels.length % 2 == 1) {
            baseY -= lineHeight / 2;
        }
        int startY = baseY - menuLabels.length / 2 * lineHeight;

        for (int i = 0; i < menuLabels.length; i++) {
            itemY[i] = (short) (startY + i * lineHeight);
        }
    }


    private static void drawGameMenu(Graphics g) {
        clearScreen(g);
        g.setColor(16777215);
        for (int i = 0; i < menuLabels.length; i++) {
            g.drawString(menuLabels[i], 120, itemY[i], 17);
        }
        // Every label is first drawn white; the selected one is then redrawn in red over its white
        // copy.
        g.setColor(16711680);
        g.drawString(menuLabels[selectedItem], 120, itemY[selectedItem], 17);
    }

    private static void handleMenuNav() {
        // Codes 3 and 1 and keypad 4 and 2 (MIDP 52 and 50) move up, wrapping from the first item
        // to the last. The key is cleared so one press moves one step.
        if (isKey(3) || isKey(1) || isKey(52) || isKey(50)) {
            clearKey();
            if (--selectedItem < 0) {
                selectedItem = (byte) (menuLabels.length - 1);
            }
        } else if (isKey(4) || isKey(2) || isKey(54) || isKey(56)) {
            clearKey();
            if (++selectedItem > menuLabels.length - 1) {
                selectedItem = 0;
            }
        }
        // Select is checked after movement in the same call. The key is not cleared here, but
        // every branch calls setScreen, which clears it.
        if (isSelectKey() || isKey(53)) {
            switch (selectedItem) {
                case 0:
                    setScreen(-1);
                    break;
                case 1:
                    setScreen(SCREEN_HELP);
                    break;
                case 2:
                    setScreen(SCREEN_BACK_TO_MAIN);
                    break;
            }
        }
    }

    private static void clearMenuItems() {
        itemY = null;
    }

    private static void drawWapPrompt(Graphics g) {
        clearScreen(g);
        g.setColor(16777215);
        g.drawString("Va\u0300o trang wap na\u0300y playnet", 120, 160, 33);
        g.setColor(16711680);
        // Here OK sits at the right corner and cancel at the left, which matches handleOptionKeys,
        // where the left soft key leaves.
        g.drawString(SOFT_KEY_OK, 235, 315, 40);
        g.setColor(65280);
        g.drawString(SOFT_KEY_CANCEL, 5, 315, 36);
    }

    private static void loadExitImage() {
        menuImage = loadImage(lastLogoPath);
    }

    private static void handleExitKeys() {
        // Left soft requests the website and then exits; right soft exits directly. Both end
        // through notifyDestroyed without going back through setScreen.
        if (isKey(LEFT_SOFT)) {
            openWebsite();
            exitMidlet();
        } else if (isKey(RIGHT_SOFT)) {
            exitMidlet();
        }
    }

    private static void drawExitConfirm(Graphics g) {
        clearScreen(g);
        g.drawImage(menuImage, 120, 160, 3);
        g.setColor(16777215);
        // The three site labels are stacked around y 160 on top of the centred menuImage; the
        // first is bottom-anchored and the other two top-anchored.
        g.drawString(siteLabels[0], 120, (160 - (lineHeight >> 1) - 5), 33);
        g.drawString(siteLabels[1], 120, (160 - (lineHeight >> 1)), 17);
        g.drawString(siteLabels[2], 120, 160 - (lineHeight >> 1) + lineHeight - 3, 17);
        g.setColor(16711680);
        g.drawString("确认", 5, 315, 36);
        g.setColor(65280);
        g.drawString("退出", 235, 315, 40);
    }

    private static void drawConnectMenu(Graphics g) {
        clearScreen(g);
        g.setColor(16777215);
        g.drawString(connectLabels[0], 120, 160 - (lineHeight >> 1), 33);
        g.drawString(connectLabels[1], 120, 160 + (lineHeight >> 1), 17);
        g.setColor(16711680);
        g.drawString(SOFT_KEY_OK, 235, 315, 40);
        g.setColor(65280);
        g.drawString(SOFT_KEY_CANCEL, 5, 315, 36);
    }

    /**
     * Images from logoPaths that loaded, packed without gaps; logo is the one drawn and logoIndex
     * is its position.
     */
    private static Image[] logoImages = null;
    private static Image logo = null;
    private static byte logoIndex = 0;

    private static void loadLogoImages() {

        Image[] tmp = new Image[logoPaths.length];
        int count = 0;
        // count advances only on a successful load, so a failed load is overwritten by the next
        // path. If the middle path fails, logoImages holds the first and third images.
        for (int i = 0; count < tmp.length && i <= logoPaths.length - 1; i++) {
            tmp[count] = loadImage(logoPaths[i]);
            if (tmp[count] != null) {
                count++;
            }
        }
        logoImages = new Image[count];
        for (int i = 0; i < logoImages.length; i++) {
            logoImages[i] = tmp[i];
        }

        logo = logoImages[0];
    }

    private static short logoFrame = 0;

    /**
     * logoFrames[i] is the frame on which image i+1 replaces image i, and logoFrames[logoIndex] is
     * the last frame the current image is held. With three images, frame 30 switches to image 1,
     * frame 60 to image 2, and frame 91 exceeds 90 and closes the overlay. With two images the
     * loop only checks i 0, so the overlay closes at frame 61.
     */
    private static void updateLogoAnim() {
        logoFrame++;
        if (logoFrame > logoFrames[logoIndex]) {
            setScreen(-1);
        } else {
            for (int i = 0; i < logoImages.length - 1; i++) {
                if (logoFrame == logoFrames[i]) {
                    logo = logoImages[i + 1];
                    logoIndex = (byte) (i + 1);
                    break;
                }
            }
            if (logoImages[logoIndex] == null) {
                setScreen(-1);
            }
        }
    }

    private static void drawLogoAnim(Graphics g) {
        clearScreen(g);
        // Anchor 3 centres the image on the screen.
        g.drawImage(logo, 120, 160, 3);
    }

    private static void releaseLogoImages() {
        logoImages = null;
        logo = null;
    }

    private static void clearScreen(Graphics g) {
        fillScreen(g, 0);
    }

    private static void fillScreen(Graphics g, int c) {
        g.setColor(c);
        // The screen size is fixed at 240x320 here, as in every layout constant in this class.
        g.fillRect(0, 0, 240, 320);
    }

    private static String helpText = "", aboutText = "";

    /**
     * Texts are paginated only when the help or about screen is entered, so a change made here
     * shows the next time that screen opens.
     */
    public static final void setTexts(String help, String about) {
        helpText = help;
        aboutText = about;
    }

    /**
     * A segment containing any of these characters is wrapped at twice charsPerLine.
     */
    private static final char[] separators = new char[]{'@', '-', '\uff0d', '.'};
    private static String[][] pages = null;
    private static boolean hasNextPage = false, hasPrevPage = false;
    /**
     * linesShown is the number of rows drawPagedText prints for the current page. remainder is the
     * line count of the last, partial page, or 0 when the last page is full.
     */
    private static short linesShown = 0, remainder;
    private static short pageIndex = 0, pageCount = 0;
    /**
     * With a charWidth of 12 this gives 240 / 12 - 1 = 19 characters. paginateText doubles it for
     * some segments and restores it at the top of each pass, including the final pass before
     * returning.
     */
    private static short charsPerLine = (short) ((240 / charWidth) - 1);
    /**
     * Four line heights are left for the title and footer; with lineHeight 14, (320 - 56) / 14 =
     * 18 lines per page.
     */
    private static short linesPerPage = (short) ((320 - 4 * lineHeight) / lineHeight);

    // Lines are separated by '&'; a line holding a separator char is wrapped at double width.
    private static void paginateText(String text) {
        // One '&' segment is consumed per pass. The final segment is handled with last set, and
        // the pass after it builds the pages and returns. start carries the wrap position and is
        // reset to 0 after each wrapped segment.
        int start = 0;
        short originalWidth = charsPerLine;
        boolean last = false;
        pageIndex = 0;
        Vector result = new Vector();
        while (true) {
            int index = text.indexOf('&');
            charsPerLine = originalWidth;
            String tmp;
            if (index < 0) {
                if (last) {
                    int lines = result.size();
                    // Lines divided by linesPerPage, rounded up: 40 lines at 18 per page give 2
                    // full pages and remainder 4, so 3 pages.
                    pageCount = (short) (lines / linesPerPage);
                    remainder = (short) (lines % linesPerPage);
                    if (remainder > 0) {
                        pageCount++;
                    }
                    pages = null;
                    // Each page has linesPerPage slots, and unused slots of the last page stay
                    // null, which is why drawing is bounded by linesShown.
                    pages = new String[pageCount][linesPerPage];
                    int idx = 0;
                    for (int i = 0; i < pageCount; i++) {
                        int j = 0;
                        for (; j < linesPerPage && idx < lines; idx++) {
                            pages[i][j++] = (String) result.elementAt(idx);
                        }
                    }
                    // A single page shows only its remainder lines when it is partial. With
                    // several pages the first page is shown full, with only the next marker.
                    if (pageCount < 2) {
                        hasNextPage = false;
                        hasPrevPage = false;
                        updatePageFlags();
                        return;
                    }
                    hasPrevPage = false;
                    hasNextPage = true;
                    linesShown = linesPerPage;
                    return;
                }
                // An empty text still reaches this point and adds one empty line, so pageCount is
                // at least 1.
                tmp = text;
                last = true;
            } else {
                tmp = text.substring(0, index);
                text = text.substring(index + 1);
            }
            for (int i = 0; i < separators.length; i++) {
                if (tmp.indexOf(separators[i]) > -1) {
                    originalWidth = charsPerLine;
                    charsPerLine += charsPerLine;
                    break;
                }
            }
            int length;
            // A 45-character segment with a charsPerLine of 20 becomes substrings 0-20, 20-40 and
            // 40-45, with end2 clamped to the length for the last piece.
            if ((length = tmp.length()) <= charsPerLine) {
                result.addElement(tmp);
            } else {
                int end2 = charsPerLine;
                do {
                    result.addElement(tmp.substring(start, end2));
                    end2 += charsPerLine;
                    start = start + charsPerLine;
                    if (end2 > length) {
                        end2 = length;
                    }
                } while (start < length);
                start = 0;
            }
        }
    }

    /**
     * Sets the row count for the last page: only the remainder when that page is partial,
     * otherwise a full page.
     */
    private static void updatePageFlags() {
        if (remainder > 0) {
            linesShown = remainder;
        } else {
            linesShown = linesPerPage;
        }
    }

    private static void handlePageKeys() {
        // Right soft returns to the menu when the pages were opened from it; otherwise it closes
        // the overlay. Paging keys are ignored for a single page.
        if (isKey(RIGHT_SOFT)) {
            if (prevScreen == SCREEN_MENU) {
                setScreen(SCREEN_MENU);
            } else {
                setScreen(-1);
            }
            return;
        }
        if (pageCount < 2) {
            return;
        }
        if (isKey(4) || isKey(2) || isKey(54) || isKey(56)) {
            pageIndex++;
            // On reaching the last page the index is clamped and only its remainder lines are
            // shown. The key is cleared so one press turns one page, not one per frame.
            if (pageIndex >= pageCount - 1) {
                hasNextPage = false;
                hasPrevPage = true;
                pageIndex = (short) (pageCount - 1);
                updatePageFlags();
            } else {
                hasNextPage = true;
                hasPrevPage = true;
                linesShown = linesPerPage;
            }
            clearKey();


        } else if (isKey(3) || isKey(1) || isKey(52) || isKey(50)) {
            pageIndex--;
            // Moving back clamps at the first page; every page before the last is full, so
            // linesShown is linesPerPage.
            if (pageIndex <= 0) {
                hasNextPage = true;
                hasPrevPage = false;
                pageIndex = 0;
                linesShown = linesPerPage;
            } else {
                hasNextPage = true;
                hasPrevPage = true;
                linesShown = linesPerPage;
            }
            clearKey();

        }
    }

    private static void drawPagedText(Graphics g, String title) {
        clearScreen(g);
        g.setColor(16763904);
        g.drawString(title, 120, 10, 17);
        g.setColor(16764023);

        for (int i = 0; i < linesShown; i++) {
            // Rows start at 2 * lineHeight and step by lineHeight below the title drawn at y 10.
            g.drawString(pages[pageIndex][i], 120, (2 + i) * lineHeight, 17);
        }
        g.setColor(16777215);
        if (hasNextPage) {
            // Each arrow is drawn twice, one pixel apart, charWidth to the right or left of
            // centre, to thicken it.
            g.drawString(">>", 120 + charWidth, 315, 33);
            g.drawString(">>", (120 + charWidth + 1), 315, 33);
        }
        if (hasPrevPage) {
            g.drawString("<<", 120 - charWidth, 315, 33);
            g.drawString("<<", (120 - charWidth - 1), 315, 33);
        }
        g.setColor(16763904);
        g.drawString("返回", 235, 315, 40);
        g.setColor(4211247);
        // Border in a dark olive colour, 0x40422F.
        g.drawRect(2, 2, 235, 315);
    }

    private static void clearPages() {
        pages = null;
        hasNextPage = false;
        hasPrevPage = false;
    }

    /**
     * Called once per frame, after any setKey for that frame. For each screen the logic step runs
     * first, and drawing is skipped when that step changed screen, because setScreen may already
     * have freed what the draw reads (scene images, itemY, pages) or moved sceneIndex past the end
     * of the table.
     */
    public static final void drawScreen(Graphics g) {
        g.setFont(mainFont);
        // Pause takes priority over the current screen, which is neither updated nor drawn while
        // it lasts.
        if (paused) {
            handlePauseKeys();
            drawPauseScreen(g);
            return;
        }
        switch (screen) {
            case SCREEN_SPLASH:
                updateSplash();
                if (screen == SCREEN_SPLASH) {
                    drawSplash(g);
                }
                break;

            case SCREEN_SCROLL_SCENES:
                updateScenes();
                if (screen == SCREEN_SCROLL_SCENES) {
                    drawScene(g);
                }
                break;

            case SCREEN_EXIT:
                handleExitKeys();
                if (screen == SCREEN_EXIT) {
                    drawExitConfirm(g);
                }
                break;

            // Site screens have no draw step; handleExit requests the site and exits on the first
            // frame.
            case SCREEN_OPEN_SITE:
            case SCREEN_OPEN_SITE_ALT:
                handleExit();
                break;

            case SCREEN_MORE_GAMES:
                handleOptionKeys();
                if (screen == SCREEN_MORE_GAMES) {
                    drawConnectMenu(g);
                }
                break;
            case SCREEN_HELP:
                handlePageKeys();
                if (SCREEN_HELP == screen) {
                    drawPagedText(g, "帮助");
                }
                break;
            case SCREEN_ABOUT:
                handlePageKeys();
                if (screen == SCREEN_ABOUT) {
                    drawPagedText(g, "PlayNet");
                }
                break;
            case SCREEN_SP:
                updateLogoAnim();
                if (screen == SCREEN_SP) {
                    drawLogoAnim(g);
                }
                break;
            case SCREEN_MENU:
                handleMenuNav();
                if (screen == SCREEN_MENU) {
                    drawGameMenu(g);
                }
                break;
            case SCREEN_WAP_PROMPT:
                handleOptionKeys();
                if (screen == SCREEN_WAP_PROMPT) {
                    drawWapPrompt(g);
                }
                break;
            case SCREEN_BACK_TO_MAIN:
                handleBackToMainKeys();
                if (screen == SCREEN_BACK_TO_MAIN) {
                    drawBackToMain(g);
                }
                break;
        }
    }

    private static final Image loadImage(String path) {
        try {
            // Returns null instead of throwing when the resource is missing or cannot be decoded.
            return Image.createImage(path);
        } catch (Exception err) {
            return null;
        }
    }

    private static void loadImages() {
        // Loads the splash images together with those used by the scenes (logo0 to logo5, logo51,
        // logo52); releaseImages drops them all when the scenes screen is left.
        gameLogo = loadImage("/bin/gameLogo.png");
        levelImage = loadImage("/bin/level.png");
        bg = loadImage("/bin/bg.png");
        logos = new Image[6];
        for (int i = 0; i < 6; i++) {
            logos[i] = loadImage("/bin/logo" + i + ".png");
        }
        logo51 = loadImage("/bin/logo51.png");
        logo52 = loadImage("/bin/logo52.png");
    }

    private static Image gameLogo = null, levelImage = null, logos[] = null, bg = null;
    private static Image logo51 = null, logo52 = null;
    private static short splashTimer = 0;

    private static void updateSplash() {
        // The check uses the value before the increment, so the first 31 calls draw the splash and
        // the 32nd switches to the scenes.
        if (splashTimer++ > 30) {
            setScreen(SCREEN_SCROLL_SCENES);
        }
    }

    private static void drawSplash(Graphics g) {
        clearScreen(g);
        g.drawImage(gameLogo, 120, 80, 3);
        g.drawImage(levelImage, 120, 192, 3);
    }

    private static int sceneIndex = 0;
    private static int defaultTimer = 40;


    /**
     * columnX holds the x centres of the three columns, and offsets are vertical shifts. tokens
     * are selector values compared by drawScene for kind 5.
     */
    private static int[] columnX = new int[]{67, 120, 172}, offsets = new int[]{16, 14, 5, 1, -3, -2, 2},
            tokens = new int[]{18, 15, -2, 0};
    private static int sceneY = 127;
    /**
     * Each row holds three (kind, offset) pairs, one per column, followed by a delay in
     * milliseconds at index 6. defaultTimer is read when the table is built, so changing it later
     * has no effect on the delays.
     */
    private static int[][] scenes = new int[][]{

            {2, offsets[6], 0, offsets[6], 1, offsets[6], defaultTimer}, {2, offsets[2], 0, offsets[2], 1, offsets[2], 800},
            {2, offsets[1], 0, offsets[1], 1, offsets[1], defaultTimer}, {2, offsets[0], 0, offsets[0], 1, offsets[0], defaultTimer, 2},

            {-1, tokens[0], -1, tokens[0], -1, tokens[0], defaultTimer}, {-1, tokens[0], 5, tokens[0], -1, tokens[0], defaultTimer},
            {-1, tokens[0], 5, tokens[1], -1, tokens[0], defaultTimer}, {-1, tokens[0], 5, tokens[2], -1, tokens[0], defaultTimer},
            {-1, tokens[0], 5, tokens[3], -1, tokens[0], defaultTimer}, {-1, tokens[0], 5, tokens[0], -1, tokens[0], defaultTimer},
            {-1, tokens[0], 5, tokens[1], 5, tokens[0], defaultTimer, 1}, {-1, tokens[0], 5, tokens[2], 5, tokens[1], defaultTimer},
            {5, tokens[0], 5, tokens[3], 5, tokens[2], defaultTimer}, {5, tokens[1], 5, tokens[0], 5, tokens[3], defaultTimer},
            {5, tokens[2], 5, tokens[1], 5, tokens[0], defaultTimer}, {5, tokens[3], 5, tokens[2], 5, tokens[1], defaultTimer},
            {5, tokens[0], 5, tokens[3], 5, tokens[2], defaultTimer}, {5, tokens[1], 5, tokens[0], 5, tokens[3], defaultTimer},
            {5, tokens[2], 2, offsets[0], 5, tokens[0], defaultTimer}, {5, tokens[3], 2, offsets[1], 5, tokens[1], defaultTimer},
            {5, tokens[0], 2, offsets[2], 5, tokens[2], defaultTimer}, {5, tokens[1], 2, offsets[3], 5, tokens[3], defaultTimer},
            {5, tokens[2], 2, offsets[4], 5, tokens[0], defaultTimer}, {5, tokens[3], 2, offsets[5], 5, tokens[1], defaultTimer},
            {3, offsets[0], 2, offsets[6], 5, tokens[2], defaultTimer}, {3, offsets[1], 2, offsets[6], 5, tokens[3], defaultTimer},
            {3, offsets[2], 2, offsets[6], 5, tokens[0], defaultTimer}, {3, offsets[3], 2, offsets[6], 5, tokens[1], defaultTimer},
            {3, offsets[4], 2, offsets[6], 5, tokens[2], defaultTimer}, {3, offsets[5], 2, offsets[6], 5, tokens[3], defaultTimer},
            {4, offsets[0], 2, offsets[6], 3, offsets[6], defaultTimer}, {4, offsets[1], 2, offsets[6], 3, offsets[6], defaultTimer},
            {4, offsets[2], 2, offsets[6], 3, offsets[6], defaultTimer}, {4, offsets[6], 2, offsets[6], 3, offsets[6], 1000},};

    private static void updateScenes() {
        try {
            // Sleeps on the calling thread for the row's delay and then advances. On entry, row
            // 0's delay is slept and row 1 is the first row drawn.
            Thread.sleep(scenes[sceneIndex][6]);
            sceneIndex++;
            // After the last row the overlay closes, and drawScreen then skips drawScene, so
            // sceneIndex is never used past the table.
            if (sceneIndex >= scenes.length) {
                setScreen(-1);
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    private static void drawScene(Graphics g) {

        clearScreen(g);
        g.drawImage(bg, 120, 160, 3);
        for (int i = 0; i < 3; i++) {
            // Kind -1 leaves the column empty. Kinds 3 and 4 draw logos[3] or logos[4] but force
            // the left or right column.
            if (scenes[sceneIndex][i * 2] == -1) {
                continue;
            }
            int subX = columnX[i];
            if (scenes[sceneIndex][i * 2] == 3) {
                subX = columnX[0];
            } else if (scenes[sceneIndex][i * 2] == 4) {
                subX = columnX[2];
            }
            // For kind 5, tokens[0] draws logo51 and tokens[2] draws logo52, top-anchored and
            // nudged one pixel left in the middle and right columns. tokens[1] draws logos[5]
            // centred; tokens[3] draws nothing.
            if (scenes[sceneIndex][i * 2] == 5) {
                int[] fullCharOffsets = new int[]{0, -1, -1};
                if (scenes[sceneIndex][i * 2 + 1] == tokens[0]) {
                    g.drawImage(logo51, subX + fullCharOffsets[i], sceneY, 17);
                } else if (scenes[sceneIndex][i * 2 + 1] == tokens[1]) {
                    g.drawImage(logos[scenes[sceneIndex][i * 2]], subX, sceneY + 24, 3);
                } else if (scenes[sceneIndex][i * 2 + 1] == tokens[2]) {
                    g.drawImage(logo52, subX + fullCharOffsets[i], sceneY, 17);
                }
            } else {
                // Centred at sceneY + offset + 24. For example, kind 2 with offsets[0] (16) in the
                // middle column centres logos[2] at x 120, y 127 + 16 + 24 = 167.
                g.drawImage(logos[scenes[sceneIndex][i * 2]], subX, sceneY + scenes[sceneIndex][i * 2 + 1] + 24, 3);
            }
        }
    }

    private static void stopRunning() {
        active = false;
    }

    private static void releaseImages() {
        // Drops every image reference that loadImages set.
        gameLogo = null;
        levelImage = null;
        bg = null;

        logos = null;
        logo51 = null;
        logo52 = null;
    }

    private static void exitMidlet() {
        // Ends the application directly; no screen teardown runs first.
        CMIDlet.instance.notifyDestroyed();
    }
}
