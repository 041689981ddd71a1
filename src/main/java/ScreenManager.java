/*
 * Loads layout and image data for the game's screens, keeps a stack of screen ids, and routes
 * per-frame update and draw calls to the intro sequence, main menu, options, tips, select screen
 * and in-game overlay code. init must run first: it reads the sub-image and frame tables from the
 * "ud" stream and sizes the picture array from "ur", then builds a cache of layout rectangles for
 * every frame. The loadGroup methods decode the pictures those frames use before they are drawn,
 * and the unloadGroup methods drop them again. pushScreen and popScreen change the current screen,
 * updateCurrent returns that screen's result code, and drawStack paints every stacked screen from
 * bottom to top. Much state, such as curFrames, rectBuf and the fade values, is static scratch
 * shared by whichever screen is drawing.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenManager {

    /**
     * One row per sub-image. For drawable pieces slot 0 is the picture index, slots 1 and 2 the
     * source x and y, slots 3 and 4 the width and height, and an optional slot 5 the flip mode. A
     * negative slot 0 marks a layout-only region, which is never drawn and whose width and height
     * buildFrameCache reads from slots 4 and 5.
     */
    public static short[][] subImageInfo;
    /**
     * Indexed [group][type][frame]; each frame is a flat list of (sub-image id, x, y) triples,
     * with x and y measured from the frame's anchor point.
     */
    public static short[][][][] frameTable;
    /**
     * Decoded pictures indexed by the picture ids in subImageInfo slot 0; a null entry means the
     * picture is not loaded yet, and loadPics fills only null slots.
     */
    private static Image pics[];
    /**
     * Maps the decimal string of a packed frame id to that frame's layout regions, each as
     * {picture id, left, top, width, height} in screen pixels; frames without layout regions have
     * no entry.
     */
    private static Hashtable frameCache;

    /**
     * Scratch rectangle that drawFrameAt fills, so only slots 1 to 4 matter and its content is
     * overwritten on each call.
     */
    private static int drawArgs[] = new int[5];

    /**
     * Same five-slot layout as a cached region, covering the full 208x208 screen; drawing through
     * it centres a frame at (104, 104).
     */
    public static final int[] screenRect = {0, 0, 0, 208, 208};

    private static int prevScreen, curScreen;

    /**
     * Screen ids from bottom to top; holds at most 15 entries, and unused slots are -1 after init.
     */
    private static int[] screenStack = new int[15];
    /**
     * Index of the top screen, or -1 while the stack is empty.
     */
    private static int stackTop = -1;

    /**
     * Scratch reference to the region being drawn; it is usually reassigned to an array held in
     * frameCache, not copied.
     */
    private static int[] rectBuf = new int[5];

    /**
     * Order matters: buildFrameCache walks subImageInfo and frameTable, so the tables must be
     * loaded first.
     */
    public static void init() {
        loadFrameTable();
        curScreen = -1;
        prevScreen = -1;
        for (int i = screenStack.length - 1; i >= 0; i--) {
            screenStack[i] = -1;
        }

        buildFrameCache();
    }

    private static void loadFrameTable() {
        DataInputStream di;
        try {
            // The "ud" stream is a sequence of shorts. First comes the sub-image count, then each
            // sub-image as its own length followed by that many values; the frame table follows as
            // four nested levels of length-prefixed arrays.
            di = GameCore.openStream("ud");

            // sub image defines
            subImageInfo = new short[di.readShort()][];
            // Rows may differ in length, which is how the optional flip slot is present on some
            // sub-images and absent on others.
            for (int i = 0; i < subImageInfo.length; i++) {
                subImageInfo[i] = new short[di.readShort()];
                for (int j = 0; j < subImageInfo[i].length; j++) {
                    subImageInfo[i][j] = di.readShort();
                }
            }

            // frame table
            frameTable = new short[di.readShort()][][][];
            // Each level's length is read just before the level is filled, so the shorts must
            // appear depth-first in exactly this order.
            for (int i1 = 0; i1 < frameTable.length; i1++) {
                frameTable[i1] = new short[di.readShort()][][];
                for (int i2 = 0; i2 < frameTable[i1].length; i2++) {
                    frameTable[i1][i2] = new short[di.readShort()][];
                    for (int i3 = 0; i3 < frameTable[i1][i2].length; i3++) {
                        frameTable[i1][i2][i3] = new short[di.readShort()];
                        for (int i4 = 0; i4 < frameTable[i1][i2][i3].length; i4++) {
                            frameTable[i1][i2][i3][i4] = di.readShort();
                        }
                    }
                }
            }

            di.close();
            // Only the leading short of "ur", the total picture count, is read here to size pics;
            // the image bytes are decoded later by loadPics.
            di = GameCore.openStream("ur");
            pics = new Image[di.readShort()];
            di.close();
        } catch (Exception e) {
            // Any read failure is printed and swallowed, so the tables may be left partly built or
            // null.
            System.out.println("readDataInfo()");
        }
    }

    /**
     * Scans every record of a picture stream and decodes only the pictures whose ids are in picIds
     * and not yet loaded. Each record is a short id, an int byte length, then the image bytes.
     * Duplicate ids in picIds are harmless, because a picture is decoded only while its slot is
     * still null.
     */
    private static void loadPics(String picInfo, int[] picIds) {
        DataInputStream di;
        try {
            di = GameCore.openStream(picInfo);

            // image total count
            di.readShort();
            // After the leading total, which is skipped, this short gives the number of records
            // that follow.
            short count = di.readShort();

            for (int i = 0; i < count; i++) {
                boolean shouldRead = false;
                short imgID = di.readShort();
                int imgLength = di.readInt();

                // A null list selects every picture in the stream, while an empty array selects
                // none, so the whole stream is still scanned without decoding anything.
                if (picIds == null) {
                    shouldRead = true;
                } else {

                    for (int i2 = 0; i2 < picIds.length; i2++) {
                        if (picIds[i2] == imgID) {
                            shouldRead = true;
                            break;
                        }
                    }
                }

                // Records that are not wanted are skipped by their stored length, which keeps the
                // stream positioned at the next record header.
                if (shouldRead && pics[imgID] == null) {
                    byte[] datas = new byte[imgLength];
                    di.readFully(datas);

                    pics[imgID] = Image.createImage(datas, 0, datas.length);
                } else {
                    di.skipBytes(imgLength);
                }

            }
            di.close();
        } catch (Exception exception) {
            System.out.println("readPicInfo()");
        }
    }

    /**
     * Collects the pictures needed by the selected frames and loads the ones still missing. A
     * value of -1 for id, state or frameID matches every index at that level, so (0, -1, -1)
     * covers all types and frames of group 0.
     */
    private static void loadPicsInArea(int id, int state, int frameID) {
        short subImgID;
        short[] frame;
        short[][] frameState;
        short[][][] frameType;
        int picId = 0;
        Vector missingIds = new Vector();

        for (int j1 = 0; j1 < frameTable.length; j1++) {
            if ((j1 == id) || (id == -1)) {
                frameType = frameTable[j1];
                for (int i1 = 0; i1 < frameType.length; i1++) {
                    if (i1 == state || state == -1) {
                        frameState = frameType[i1];
                        for (int l1 = 0; l1 < frameState.length; l1++) {
                            if (l1 == frameID || frameID == -1) {
                                frame = frameState[l1];
                                for (int i2 = 0; i2 < frame.length; i2 += 3) {
                                    subImgID = frame[i2];
                                    // Stepping by 3 visits only the sub-image id of each triple;
                                    // layout regions have a negative picture index and are
                                    // skipped.
                                    picId = subImageInfo[subImgID][0];
                                    if (picId >= 0) {
                                        if (pics[picId] == null) {
                                            missingIds.addElement(new int[]{picId});
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The Vector holds one-element arrays because it can only store objects; they are
        // flattened into the int array that loadPics expects.
        int[] picIds = new int[missingIds.size()];
        for (int i = 0; i < picIds.length; i++) {
            picIds[i] = ((int[]) missingIds.elementAt(i))[0];
        }

        // loadPics re-reads the "ur" stream from its start on every call.
        loadPics("ur", picIds);

    }

    /**
     * Same -1 wildcard matching as loadPicsInArea, but it clears the picture slots instead. Any
     * picture referenced here is dropped even if frames of another group also use it, so those
     * frames need a load call again before they are drawn.
     */
    private static void unloadPicsInArea(int id, int state, int frameID) {
        short subImgID;
        short[] frame;
        short[][] frameState;
        short[][][] frameType;
        int picId = 0;

        for (int j1 = 0; j1 < frameTable.length; j1++) {
            if ((j1 == id) || (id == -1)) {
                frameType = frameTable[j1];
                for (int i1 = 0; i1 < frameType.length; i1++) {
                    if (i1 == state || state == -1) {
                        frameState = frameType[i1];
                        for (int l1 = 0; l1 < frameState.length; l1++) {
                            if (l1 == frameID || frameID == -1) {
                                frame = frameState[l1];
                                for (int i2 = 0; i2 < frame.length; i2 += 3) {
                                    subImgID = frame[i2];
                                    picId = subImageInfo[subImgID][0];
                                    if (picId >= 0) {
                                        if (pics[picId] != null) {
                                            pics[picId] = null;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Packed ids built as group<<16 | type<<8 | frame; for example packId(1, 2, 0) is 0x010200.
     */
    private static final int frameSkyL = packId(0, 0, 0);
    private static final int frameGround = packId(0, 1, 0);
    private static final int frameSkyR = packId(0, 2, 0);
    /**
     * Adding 1 to a packed id moves to the next frame in the same type, here frame 1 of group 0
     * type 2, as long as the frame byte does not pass 255.
     */
    private static final int frameSkyPlus = frameSkyR + 1;

    private static final int frameHorizon = packId(0, 3, 0);
    private static final int frameHeroL = frameHorizon + 1;

    private static final int frameLogo = packId(0, 4, 0);
    private static final int frameLogoPlus = frameLogo + 1;
    private static final int frameTitle = packId(0, 6, 0);

    private static final int frameStoryBg = packId(1, 0, 0);
    private static final int frameStoryBgB = packId(1, 1, 0);
    private static final int frameFightA = packId(1, 2, 0);
    private static final int frameFightB = packId(1, 3, 0);
    private static final int frameEndA = packId(1, 4, 0);

    /**
     * Grows by one on every intro frame to slide the background art; enterIntro does not reset it.
     */
    private static int scrollX;
    private static int curFrames[][];

    /**
     * offsetA and offsetB slide the intro fight art up to 40 pixels; blindTop and blindBottom are
     * the edges of the black bars that open from the middle line at y = 104.
     */
    private static int offsetA, blindTop, offsetB, blindBottom;

    /**
     * Builds frameCache from the layout-only sub-images. Every frame of every group and type is
     * scanned, and each triple that points to a layout region becomes a screen rectangle. The
     * rectangles keep the order of their triples, so callers index them as curFrames[1],
     * curFrames[2] and so on.
     */
    private static void buildFrameCache() {

        frameCache = new Hashtable();
        Hashtable subFrames = new Hashtable();
        int subImgID;

        // A negative picture index in slot 0 marks a layout region; only those rows are put in the
        // lookup.
        for (int i = 0; i < subImageInfo.length; i++) {
            if (subImageInfo[i][0] < 0) {
                subFrames.put(String.valueOf(i), subImageInfo[i]);
            }
        }
        // With no layout regions at all the cache stays empty and every getCachedFrames call
        // returns null.
        if (subFrames.size() == 0) {
            return;
        }
        for (int i2 = 0; i2 < frameTable.length; i2++) {
            for (int i3 = 0; i3 < frameTable[i2].length; i3++) {
                for (int i4 = 0; i4 < frameTable[i2][i3].length; i4++) {
                    Vector reWriteFrames = new Vector();
                    // The count is forced to at least 1, so slot 0 of a frame is read even when
                    // the frame holds fewer than three values.
                    int count = (frameTable[i2][i3][i4].length / 3) == 0 ? 1
                            : (frameTable[i2][i3][i4].length / 3);
                    for (int i5 = 0; i5 < count; i5++) {
                        subImgID = frameTable[i2][i3][i4][i5 * 3];
                        if (subFrames.containsKey(String.valueOf(subImgID))) {
                            short[] subImgInfo = (short[]) subFrames
                                    .get(String.valueOf(subImgID));

                            short reImgID = subImgInfo[0];
                            short regionW = subImgInfo[4];
                            short regionH = subImgInfo[5];

                            short posX = frameTable[i2][i3][i4][(i5 * 3)
                                    + 1];
                            short posY = frameTable[i2][i3][i4][(i5 * 3)
                                    + 2];

                            // Frame coordinates are centres relative to the middle of the
                            // 208-pixel screen. For example posX = 0, posY = -50 and a 100x20
                            // region give left = 0 + 104 - 50 = 54 and top = -50 + 104 - 10 = 44.
                            int[] contentOfSingleImg = new int[]{
                                    reImgID,
                                    posX + 104 - (regionW >> 1),
                                    posY + 104 - (regionH >> 1),
                                    regionW, regionH};

                            reWriteFrames.addElement(contentOfSingleImg);
                        }
                    }
                    if (reWriteFrames.size() != 0) {
                        int[][] frameTemp = new int[reWriteFrames.size()][5];
                        for (int i6 = 0; i6 < frameTemp.length; i6++) {
                            frameTemp[i6] = (int[]) reWriteFrames
                                    .elementAt(i6);
                        }
                        // The key uses the same packing as packId, so a packed frame constant can
                        // be looked up directly.
                        frameCache.put(
                                String.valueOf((i2 << 16) | (i3 << 8) | (i4)),
                                frameTemp);
                    }
                }
            }
        }
    }

    /**
     * Returns null for a frame with no layout regions; the returned arrays are the cached ones, so
     * writing into them changes the cache.
     */
    private static int[][] getCachedFrames(int frameKey) {
        return (int[][]) frameCache.get(String
                .valueOf(frameKey));
    }

    /**
     * Draws every drawable piece of one frame. (x, y) is the frame's anchor, and each triple's
     * offset gives the centre of a piece, so the top-left corner is the anchor plus the offset
     * minus half the piece's size. Pieces are drawn in list order, so later triples paint over
     * earlier ones.
     */
    private static void drawFrame(Graphics g, int frameId, int x, int y) {
        int actionLength;
        int id = ((frameId & 0x00ff0000) >> 16);
        int state = ((frameId & 0x0000ff00) >> 8);
        int frame = (frameId & 0x000000ff);
        int subImgX, subImgY;

        // The packed id is split back into its three bytes, so a frame byte above 255 would spill
        // into the type.
        short[] sourceFrame = frameTable[id][state][frame];
        actionLength = sourceFrame.length;
        for (int index = 0, imgIndex; index < actionLength; ) {
            imgIndex = sourceFrame[index++];
            short[] subImg = subImageInfo[imgIndex];

            // Layout regions are only used for the cache, so their x and y values are stepped over
            // without drawing.
            if (subImg[0] < 0) {
                index++;
                index++;
                continue;
            }
            short flip;
            // Only sub-images with a sixth slot carry a flip mode; the rest are drawn with mode 0.
            if (subImg.length > 5) {

                flip = subImg[5];
            } else {
                flip = 0;
            }
            subImgX = sourceFrame[index++];
            subImgY = sourceFrame[index++];
            if (pics[subImg[0]] == null) {
                System.out.println("UI image=null! subImgID=" + imgIndex);
                System.out.println("\tid=" + id + "  state=" + state
                        + "  frameID=" + frame);
            }

            // Example: a 40x20 piece with offset (10, 0), anchored at (104, 104), has its top-left
            // corner at (104 + 10 - 20, 104 + 0 - 10) = (94, 94).
            GameCore.drawRegion(
                    g,
                    pics[subImg[0]], subImg[1],
                    subImg[2], subImg[3], subImg[4],
                    x + subImgX - (subImg[3] >> 1),
                    y + subImgY - (subImg[4] >> 1),
                    Graphics.LEFT | Graphics.TOP, flip);
        }
    }

    /**
     * Setting width and height to 0 makes drawFrameRect use (x, y) itself as the anchor.
     */
    private static void drawFrameAt(Graphics g, int frameId, int x, int y) {
        drawArgs[1] = x;
        drawArgs[2] = y;
        drawArgs[3] = 0;
        drawArgs[4] = 0;
        drawFrameRect(g, frameId, drawArgs);
    }

    /**
     * Anchors the frame at the centre of the rectangle; for example {_, 20, 30, 60, 40} anchors it
     * at (50, 50).
     */
    private static void drawFrameRect(Graphics g, int frameId, int[] region) {
        drawFrame(g, frameId, region[1] + (region[3] >> 1), region[2]
                + (region[4] >> 1));
    }

    /**
     * Uses screenRect, which puts the anchor at (104, 104).
     */
    private static void drawFrameCentered(Graphics g, int frameId) {
        drawFrameRect(g, frameId, screenRect);
    }

    /**
     * visibleLength is forwarded so that only a prefix of the text is shown, which the intro uses
     * for its typewriter effect.
     */
    private static int drawTextInRectAligned(Graphics g, String text,
                                             int originY, int[] rect, int justify, int visibleLength) {
        return drawWrappedText(g, text, originY, rect[1], rect[2],
                rect[3], rect[4], justify, visibleLength);
    }

    private static int drawTextInRect(Graphics g, String text,
                                      int originY, int[] rect, int justify) {
        return drawText(g, text, originY, rect[1], rect[2],
                rect[3], rect[4], justify);
    }

    private static int drawText(Graphics g, String text, int originY, int startX,
                                int startY, int width, int height, int justify) {
        return drawWrappedText(g, text, originY, startX, startY, width, height, justify, -1);
    }

    /**
     * Lays text out line by line inside the box and draws each line. A '&' forces a break, and a
     * character that would push the line past the box width moves to the next line. Each line is
     * drawn at lineY plus originY, so a changing originY scrolls the whole block. The return value
     * is the height used, one font height plus one pixel per line; empty text returns 0.
     */
    private static int drawWrappedText(Graphics g, String text, int originY, int startX,
                                       int startY, int width, int height, int justify, int visibleLength) {
        int charWidth;
        int lineWidth = 0;
        int lineStart = 0;
        int lineX = startX;
        int lineY = startY;
        int bottom = 0;
        String line = null;

        // A negative visibleLength shows all the text, and a length at or past the end leaves the
        // text whole.
        if (visibleLength >= 0 && visibleLength < text.length()) {
            text = text.substring(0, visibleLength);
        }
        for (int pos = 0; pos < text.length(); pos++) {
            // Widths are summed per character with the current font, so the break points depend on
            // the font set on g.
            charWidth = g.getFont().charWidth(text.charAt(pos));
            lineWidth += charWidth;
            if (text.charAt(pos) == '&') {
                // Ends the line before the '&'; lineStart skips past it.
                line = text.substring(lineStart, pos);
                lineWidth = 0;
                lineStart = pos + 1;
            } else if (lineWidth > width) {
                // the overflowing character starts the next line
                line = text.substring(lineStart, pos);
                lineWidth = 0;
                lineStart = pos;
                // Stepping back makes the loop process the overflowing character again, now as the
                // first character of a fresh line, so its width is counted on that line.
                pos--;
            } else if (pos == text.length() - 1) {
                // Flushes the last line, which has no break marker after it.
                line = text.substring(lineStart, pos + 1);
                lineWidth = 0;
            }
            if (line != null) {
                // Each line is clipped to the box, so lines scrolled above or below it are cut
                // off; the clip goes back to the full screen afterwards.
                g.setClip(startX, startY, width, height);
                switch (justify) {
                    // Centred text moves lineX to the middle of the box and then falls through to
                    // the same drawString call as left-aligned text.
                    case Graphics.TOP | Graphics.HCENTER:
                        lineX = startX + width / 2;
                    case Graphics.TOP | Graphics.LEFT:
                        g.drawString(line, lineX, lineY + originY, justify);
                        break;
                    // Any other justification draws nothing, but lineY still advances, so the
                    // returned height stays the same.
                    default:
                        break;
                }
                // Example: with a 12-pixel font, three lines advance lineY by 39, and the method
                // returns 39.
                bottom = lineY += g.getFont().getHeight() + 1;
                line = null;
                g.setClip(0, 0, 208, 208);
            }
        }

        return bottom - startY;
    }

    /**
     * Fills with a temporary colour and restores the previous one, so callers keep their text
     * colour.
     */
    private static void fillColorRect(Graphics g, int x, int y, int width,
                                      int height, int color) {
        int colorBuffer = g.getColor();
        g.setColor(color);
        g.fillRect(x, y, width, height);
        g.setColor(colorBuffer);
    }

    /**
     * Returns -1 when the stack is empty, because updateScreen has no case for id -1.
     */
    public static int updateCurrent() {
        return updateScreen(curScreen);
    }

    /**
     * Draws from the bottom of the stack up, so lower screens stay visible under the top one.
     */
    public static void drawStack(Graphics g) {
        for (int i = 0; i <= stackTop; i++) {
            drawScreen(g, screenStack[i]);
        }
    }

    /**
     * When the screen is already on the stack, every entry above it is dropped, making it the top
     * again. Otherwise it is pushed as a new top. In both cases enterScreen resets its state.
     */
    public static void pushScreen(int screenType) {
        boolean pushed = false;
        // Example: with stack [1, 2, 5] and screenType 2, stackTop becomes 1, the current screen
        // becomes 2 and the previous screen becomes 1.
        for (int i = 0; i <= stackTop; i++) {
            if (screenStack[i] == screenType) {
                pushed = true;
                stackTop = i;
                curScreen = screenStack[stackTop];
                if (stackTop > 0) {
                    prevScreen = screenStack[stackTop - 1];
                } else {
                    prevScreen = -1;
                }
                break;

            }
        }
        // A new id goes one slot above the old top; because the stack holds 15 ids, at most 15
        // distinct screens can be stacked at once.
        if (pushed == false) {
            prevScreen = curScreen;
            curScreen = screenType;
            screenStack[++stackTop] = curScreen;
        }

        // Runs for both paths, so returning to a screen already on the stack also resets its
        // state.
        enterScreen(curScreen);
    }

    /**
     * Does not call enterScreen, so the screen that becomes current keeps whatever state it had.
     */
    public static void popScreen() {
        prevScreen = curScreen;
        stackTop--;
        if (stackTop >= 0) {
            curScreen = screenStack[stackTop];
        } else {
            curScreen = -1;
            // Popping an empty stack leaves stackTop at -1 instead of going further negative.
            if (stackTop < -1) {
                stackTop = -1;
            }
        }
    }

    /**
     * Ids 0 to 5 have their own setup; id 4 needs none, and other ids are ignored.
     */
    public static void enterScreen(int screenID) {
        switch (screenID) {
            case 0: {
                enterIntro();
                return;
            }
            case 1: {
                enterMainMenu();
                return;
            }
            case 2: {
                enterOptions();
                return;
            }
            case 3: {
                enterTips();
                return;
            }
            case 4: {
                return;
            }
            case 5: {
                resetSelect();
                return;
            }
        }
    }

    /**
     * Returns the active screen's result for this frame: 0 keeps the screen, other values are
     * passed back for the caller to act on, and -1 means the id matched no case.
     */
    private static int updateScreen(int screenID) {
        int result = -1;
        switch (screenID) {
            case 0: {
                result = isIntroDone();
                break;
            }
            case 1: {
                result = updateMainMenu();
                break;
            }
            case 2: {
                result = updateOptions();
                break;
            }
            case 3: {
                result = updateTips();
                break;
            }
            case 4: {
                result = updateCredits();
                break;
            }
            case 5: {
                result = updateSelect();
                break;
            }
        }
        return result;
    }

    /**
     * Id 4 and unknown ids draw nothing.
     */
    private static void drawScreen(Graphics g, int screenNo) {
        switch (screenNo) {
            case 0: {
                drawIntro(g);
                break;
            }
            case 1: {
                drawMainMenu(g);
                break;
            }
            case 2: {
                drawOptions(g);
                break;
            }
            case 3: {
                drawTips(g);
                break;
            }
            case 4: {
                break;
            }
            case 5: {
                drawSelect(g);
                break;
            }
        }
    }

    /**
     * Utility method for packing frame identifiers.
     *
     * @param groupId frame table group index.
     * @param typeId  frame table type index.
     * @param frameId frame index.
     * @return packed frame key.
     */
    private static int packId(int groupId, int typeId, int frameId) {
        // Each field takes one byte of the result, so every argument must stay within 0 to 255.
        return groupId << 16 | typeId << 8 | frameId;
    }

    /**
     * introStep selects the current stage of the scripted sequence, from 0 up to the final 15;
     * introTimer counts frames within a stage and is reset at several stage changes.
     */
    private static int introStep, introTimer;

    /**
     * The overlay starts fully opaque black and fades out, so the first scene fades in from black.
     */
    private static void enterIntro() {
        introStep = 0;
        introTimer = 0;
        startFade((byte) 1, 1000, 0x00000000);
        fadeAlpha = 255;
        fadeColor = 0x00000000;


    }

    /**
     * Reports 1 only once the intro has reached its last stage, and 0 until then.
     */
    private static int isIntroDone() {
        if (introStep == 15) {
            return 1;
        }
        return 0;
    }

    /**
     * State of the overlay drawn after each intro scene; startFade sets it and isFadeDone reads
     * it.
     */
    private static int overlayColor, overlayAlpha;
    private static byte overlayDir;

    /**
     * Runs one intro frame: the background layer first, then the scene for introStep, then the
     * overlay fade on top. Most stages move on when isFadeDone reports the overlay has finished,
     * or when a frame counter passes its limit. A stage usually starts the next fade just as it
     * changes introStep.
     */
    private static void drawIntro(Graphics g) {
        drawBackgroundFade(g);
        switch (introStep) {
            case 0: {
                curFrames = getCachedFrames(frameStoryBg);
                // Slot 2 of the scene's layout is the area the scrolling art is placed in.
                rectBuf = curFrames[2];
                drawFrame(g, frameSkyL, rectBuf[1] + rectBuf[3] / 2
                        - scrollX, rectBuf[2] + rectBuf[4] / 2);
                scrollX++;
                // Limits the slide so that the art's anchor stops exactly at x = 104, the middle
                // of the screen.
                if (scrollX > rectBuf[1] + rectBuf[3] / 2 - 104) {
                    scrollX = rectBuf[1] + rectBuf[3] / 2 - 104;
                }
                drawFrameCentered(g, frameStoryBg);
                // Because the overlay started opaque, this waits for the fade-in to finish before
                // the text begins.
                if (isFadeDone()) {
                    introStep = 1;
                }
                break;
            }
            case 1: {
                curFrames = getCachedFrames(frameStoryBg);
                rectBuf = curFrames[2];
                drawFrame(g, frameSkyL, rectBuf[1] + rectBuf[3] / 2
                        - scrollX, rectBuf[2] + rectBuf[4] / 2);
                scrollX++;
                if (scrollX > rectBuf[1] + rectBuf[3] / 2 - 104) {
                    scrollX = rectBuf[1] + rectBuf[3] / 2 - 104;
                }
                drawFrameCentered(g, frameStoryBg);
                g.setColor(0x00ffffff);
                drawTextInRectAligned(
                        g,
                        "张宁受雇枪杀了一香港男子逃往内地，四位名捕在经历了漫长的追踪终于在荒漠发现了逃亡的张宁和孙静……",
                        0, curFrames[1], (Graphics.TOP | Graphics.LEFT),
                        introTimer);

                // One more character is shown each frame through visibleLength.
                introTimer++;

                // With text length L, the stage ends when introTimer reaches L + 11, leaving the
                // full text on screen for about 11 frames before the fade-out.
                if (introTimer - "张宁受雇枪杀了一香港男子逃往内地，四位名捕在经历了漫长的追踪终于在荒漠发现了逃亡的张宁和孙静……".length() > 10) {
                    introStep = 2;
                    startFade((byte) 0, 1000, 0);
                    introTimer = 0;
                }

                break;
            }
            case 2: {
                curFrames = getCachedFrames(frameStoryBg);
                rectBuf = curFrames[2];
                drawFrame(g, frameSkyL, rectBuf[1] + rectBuf[3] / 2
                        - scrollX, rectBuf[2] + rectBuf[4] / 2);
                scrollX++;
                if (scrollX > rectBuf[1] + rectBuf[3] / 2 - 104) {
                    scrollX = rectBuf[1] + rectBuf[3] / 2 - 104;
                }
                drawFrameCentered(g, frameStoryBg);
                g.setColor(0x00ffffff);
                drawTextInRectAligned(
                        g,
                        "张宁受雇枪杀了一香港男子逃往内地，四位名捕在经历了漫长的追踪终于在荒漠发现了逃亡的张宁和孙静……",
                        0, curFrames[1], (Graphics.TOP | Graphics.LEFT), -1);
                if (isFadeDone()) {
                    introStep = 3;
                    // Starts the fade-in for the second scene as soon as the fade-out of the first
                    // one has finished.
                    startFade((byte) 1, 1000, 0x00000000);
                }
                break;
            }
            case 3: {
                curFrames = getCachedFrames(frameStoryBgB);
                rectBuf = curFrames[2];
                // In this scene the art scrolls upward, and scrollX is not clamped here.
                drawFrame(g, frameGround, rectBuf[1] + rectBuf[3] / 2,
                        rectBuf[2] + rectBuf[4] / 2 - scrollX);

                rectBuf = curFrames[3];
                scrollX++;
                drawFrameCentered(g, frameStoryBgB);
                if (isFadeDone()) {
                    introStep = 4;
                }
                break;
            }
            case 4: {
                curFrames = getCachedFrames(frameStoryBgB);
                rectBuf = curFrames[2];
                drawFrame(g, frameGround, rectBuf[1] + rectBuf[3] / 2,
                        rectBuf[2] + rectBuf[4] / 2 - scrollX);

                scrollX++;
                drawFrameCentered(g, frameStoryBgB);
                g.setColor(0x00ffffff);
                drawTextInRectAligned(
                        g,
                        "一场三方势力的较量，在西部的荒漠上展开，正义与邪恶，在清冷的月光之下呈现出异样的型态……",
                        0, curFrames[1], (Graphics.TOP | Graphics.LEFT),
                        introTimer);
                introTimer++;

                if (introTimer - "张宁受雇枪杀了一香港男子逃往内地，四位名捕在经历了漫长的追踪终于在荒漠发现了逃亡的张宁和孙静……".length() > 10) {
                    introStep = 5;
                    startFade((byte) 0, 1000, 0);
                    introTimer = 0;
                }
                break;
            }
            case 5: {
                curFrames = getCachedFrames(frameStoryBgB);
                rectBuf = curFrames[2];
                drawFrame(g, frameGround, rectBuf[1] + rectBuf[3] / 2,
                        rectBuf[2] + rectBuf[4] / 2 - scrollX);

                scrollX++;
                drawFrameCentered(g, frameStoryBgB);
                g.setColor(0x00ffffff);
                drawTextInRectAligned(
                        g,
                        "一场三方势力的较量，在西部的荒漠上展开，正义与邪恶，在清冷的月光之下呈现出异样的型态……",
                        0, curFrames[1], (Graphics.TOP | Graphics.LEFT), -1);
                if (isFadeDone()) {
                    introStep = 6;
                    startFade((byte) 1, 1000, 0x00000000);
                    // The background colour starts at 0xe5e5e5 for the next stage, which brightens
                    // it.
                    fadeColor = 0x00e5e5e5;
                }

                break;
            }
            case 6: {
                curFrames = getCachedFrames(frameFightA);
                rectBuf = curFrames[2];
                // The two pieces of art slide in opposite directions, offsetA to the right and
                // offsetB to the left.
                drawFrame(g, frameHeroL, rectBuf[1] + rectBuf[3] / 2
                        + offsetA, rectBuf[2] + rectBuf[4] / 2);

                rectBuf = curFrames[1];
                drawFrameAt(g, frameSkyPlus, rectBuf[1] + rectBuf[3] / 2
                        - offsetB, rectBuf[2] + rectBuf[4] / 2);

                offsetA++;
                offsetB++;
                // Both offsets stop at 40, which takes 40 frames from 0.
                if (offsetA > 40) {
                    offsetA = 40;
                }
                if (offsetB > 40) {
                    offsetB = 40;
                }

                // brighten each color channel by one step
                fadeColor += (1 << 16) | (1 << 8) | 1;
                // Starting from 0xe5e5e5, each channel needs 255 - 229 = 26 steps, so this stage
                // lasts 26 frames; the clamp makes the equality test below reachable.
                if (fadeColor >= 0x00ffffff) {
                    fadeColor = 0x00ffffff;
                }

                // Only a fully white background ends this stage.
                if (fadeColor == 0x00ffffff) {
                    introStep = 7;
                }
                break;
            }
            case 7: {
                curFrames = getCachedFrames(frameFightA);
                rectBuf = curFrames[2];
                drawFrame(g, frameHorizon, rectBuf[1] + rectBuf[3] / 2
                        + offsetA, rectBuf[2] + rectBuf[4] / 2);

                rectBuf = curFrames[1];
                drawFrameAt(g, frameSkyR, rectBuf[1] + rectBuf[3] / 2
                        - offsetB, rectBuf[2] + rectBuf[4] / 2);

                // Paints black below slot 1 of the layout, down to the bottom of the screen.
                fillColorRect(g, 0, rectBuf[2] + (rectBuf[4]), 208, 208
                        - (rectBuf[2] + (rectBuf[4])), 0x00000000);

                offsetA++;
                offsetB++;
                if (offsetA > 40) {
                    offsetA = 40;
                }
                if (offsetB > 40) {
                    offsetB = 40;
                }
                introTimer++;

                // The stage waits for both slides to finish and for more than 20 frames of its
                // own.
                if (offsetA == 40 && offsetB == 40 && introTimer > 20) {
                    introStep = 8;
                    startFade((byte) 0, 1000, 0);
                    introTimer = 0;
                }
                break;
            }
            case 8: {
                curFrames = getCachedFrames(frameFightA);
                rectBuf = curFrames[2];
                drawFrame(g, frameHorizon, rectBuf[1] + rectBuf[3] / 2
                        + offsetA, rectBuf[2] + rectBuf[4] / 2);

                rectBuf = curFrames[1];
                drawFrameAt(g, frameSkyR, rectBuf[1] + rectBuf[3] / 2
                        - offsetB, rectBuf[2] + rectBuf[4] / 2);

                fillColorRect(g, 0, 0, 208, blindTop, 0x00000000);
                fillColorRect(g, 0, rectBuf[2] + (rectBuf[4]), 208, 208
                        - (rectBuf[2] + (rectBuf[4])), 0x00000000);
                if (isFadeDone()) {
                    introStep = 9;
                    // Both bars restart at the middle line, so the next stage opens them outward
                    // from y = 104.
                    blindTop = blindBottom = 104;
                    startFade((byte) 1, 1000, 0x00000000);
                }

                break;
            }
            case 9: {
                curFrames = getCachedFrames(frameFightB);
                rectBuf = curFrames[1];
                drawFrameRect(g, frameLogoPlus, rectBuf);
                fillColorRect(g, 0, 0, 208, blindTop, 0x00000000);
                fillColorRect(g, 0, blindBottom, 208, 208 - blindBottom,
                        0x00000000);
                // Each bar moves 4 pixels a frame; over the 15-frame fade they open 60 pixels each
                // way.
                blindTop -= 4;
                blindBottom += 4;
                // Ends once the fade is done and both bars have passed the edges of layout slots 3
                // and 2.
                if (isFadeDone() && blindTop <= curFrames[3][2] + curFrames[3][4]
                        && blindBottom >= curFrames[2][2]) {
                    introStep = 10;
                }
                break;
            }
            case 10: {
                curFrames = getCachedFrames(frameFightB);
                rectBuf = curFrames[1];
                drawFrameRect(g, frameLogo, rectBuf);
                fillColorRect(g, 0, 0, 208, blindTop, 0x00000000);
                fillColorRect(g, 0, rectBuf[2] + rectBuf[4], 208, 208 - (rectBuf[2] + rectBuf[4]),
                        0x00000000);
                introTimer++;
                // The logo is held for 21 frames before the fade-out starts.
                if (introTimer > 20) {
                    introTimer = 0;
                    startFade((byte) 0, 1000, 0);
                    introStep = 11;
                }

                break;
            }
            case 11: {
                // This stage draws nothing under the overlay, so the screen stays on the fade
                // colour until the next fade starts.
                if (isFadeDone()) {
                    introStep = 12;
                    startFade((byte) 1, 1000, 0);
                }
                break;
            }
            case 12: {
                curFrames = getCachedFrames(frameEndA);
                rectBuf = curFrames[0];
                fillColorRect(g, 0, 0, 208, blindTop, 0x00000000);
                // Paints black from the top edge of layout slot 2 down to the bottom of the
                // screen.
                fillColorRect(g, 0, curFrames[2][2], 208, 208 - curFrames[2][2],
                        0x00000000);
                drawFrameRect(g, frameTitle, rectBuf);
                if (isFadeDone()) {
                    introStep = 13;
                }
                break;
            }
            case 13: {
                curFrames = getCachedFrames(frameEndA);
                rectBuf = curFrames[0];
                // introTimer runs from 0 to 14 here, so introTimer / 5 steps through frames 0, 1
                // and 2 of the title type, five ticks each.
                drawFrameRect(g, frameTitle + (introTimer / 5), rectBuf);
                fillColorRect(g, 0, 0, 208, blindTop, 0x00000000);
                fillColorRect(g, 0, curFrames[2][2], 208, 208 - curFrames[2][2],
                        0x00000000);

                introTimer++;

                if (introTimer >= 15) {
                    introStep = 14;
                    startFade((byte) 0, 1000, 0);
                }
                break;
            }
            case 14: {
                // Stage 15 has no case of its own; isIntroDone checks for it.
                if (isFadeDone()) {
                    introStep = 15;
                }
                break;
            }
        }

        // Drawn last, so the fade covers the whole scene, text included.
        drawOverlayFade(g);
    }

    private static int fadeColor, fadeAlpha;
    private static byte fadeDir;
    private static int fadeStep;

    /**
     * The background fade layer drawn before the scene, driven by
     * fadeAlpha, fadeDir and fadeStep; startFade never changes these.
     */
    private static void drawBackgroundFade(Graphics g) {
        // The alpha goes in the top byte of the colour value passed to fillAlphaRect.
        DrawUtil.fillAlphaRect(g, 0, 0, 208, 208, (fadeAlpha << 24) + fadeColor);
        if (fadeDir == 0) {
            fadeAlpha += fadeStep;
            if (fadeAlpha > 255) {
                fadeAlpha = 255;
            }
        } else if (fadeDir == 1) {
            fadeAlpha -= fadeStep;
            if (fadeAlpha < 0) {
                fadeAlpha = 0;
            }
        }
    }

    private static void drawOverlayFade(Graphics g) {
        // Same scheme as the background layer, but it uses the overlay values that startFade sets.
        DrawUtil.fillAlphaRect(g, 0, 0, 208, 208, (overlayAlpha << 24) + overlayColor);
        if (overlayDir == 0) {
            overlayAlpha += overlayStep;
            if (overlayAlpha > 255) {
                overlayAlpha = 255;
            }
        } else if (overlayDir == 1) {
            overlayAlpha -= overlayStep;
            if (overlayAlpha < 0) {
                overlayAlpha = 0;
            }
        }
    }

    /**
     * Direction 0 fades in from clear to opaque and direction 1 fades out from opaque to clear.
     * Other values keep the current alpha and store a direction that neither the drawing code nor
     * isFadeDone acts on.
     */
    private static void startFade(byte dir, int interval, int color) {
        if (dir == 0) {
            overlayAlpha = 0;
        } else if (dir == 1) {
            overlayAlpha = 255;
        }

        overlayColor = color;
        overlayDir = dir;

        // Integer steps per frame: an interval of 1000 gives 17850 / 1000 = 17, and 255 / 17 = 15,
        // so each fade used in this file takes 15 frames.
        overlayStep = 15 * 1190 / interval;
    }

    private static int overlayStep;

    /**
     * Depends on the clamping in drawOverlayFade, which makes alpha land exactly on 255 or 0.
     */
    private static boolean isFadeDone() {
        if (overlayDir == 0 && overlayAlpha == 255) {
            return true;
        }
        if (overlayDir == 1 && overlayAlpha == 0) {
            return true;
        }
        return false;
    }

    /**
     * Slot 1 of the menu background holds the current item's text, and slots 2 and 3 hold the
     * arrows.
     */
    public static final int frameMenuBg = packId(2, 0, 0);
    public static final int frameHelpBg = packId(2, 2, 0);

    public static String[] menuItems;
    public static int menuIndex;
    public static boolean showHelp;
    private static boolean showAbout;
    private static boolean showQuitConfirm;
    public static boolean showDeleteConfirm = false;
    public static boolean showNoArchive = false;
    /**
     * inputLocked, confirmPending, pendingBack and confirmYes are public and not set here;
     * updateMainMenu acts on them only while GameCore.externalConfirm is true.
     */
    public static boolean inputLocked = false;
    public static boolean confirmPending = false;
    public static boolean pendingBack = false;
    public static boolean confirmYes = false;
    /**
     * Vertical text offset for the help and about panels; they start it at 180 and reduce it by 2
     * each frame.
     */
    public static int scrollOffset = 0;

    static {
        // The number of menu items sets the wrap-around range of menuIndex.
        menuItems = TextTables.mainMenu;
    }

    /**
     * Clears the panels but not showQuitConfirm.
     */
    private static void enterMainMenu() {
        menuIndex = 0;
        showAbout = false;
        showHelp = false;
        showDeleteConfirm = false;
        showNoArchive = false;

    }

    private static int updateMainMenu() {
        // 处理外部确认的结果
        if (GameCore.externalConfirm && inputLocked) {
            // A pending external confirmation is finished according to the current menu item: item
            // 0 unlocks input and starts a new game directly if there is no save, or asks before
            // deleting it. Item 1 returns 7 only when confirmYes is set and otherwise shows the
            // no-save notice.
            if (confirmPending) {
                if (menuIndex == 0) {
                    inputLocked = false;
                    confirmPending = false;
                    if (!GameCore.hasSaveData()) {
                        return 6;
                    }
                    showDeleteConfirm = true;
                } else if (menuIndex == 1) {
                    if (confirmYes) {
                        inputLocked = false;
                        confirmPending = false;
                        confirmYes = false;
                        return 7;
                    } else {
                        showNoArchive = true;
                    }
                }
            } else if (pendingBack) {
                inputLocked = false;
                pendingBack = false;
            }
        }

        // 删除存档确认
        if (showDeleteConfirm) {
            // Answering yes deletes the save data and returns 6, the same code as a new game
            // without a save.
            if (KeyInput.isPressed(328192)) {
                KeyInput.reset();
                showDeleteConfirm = false;
                GameCore.deleteSaveData();
                return 6;
            } else if (KeyInput.isPressed(655360)) {
                KeyInput.reset();
                showDeleteConfirm = false;
            }
        }
        if (showNoArchive) {
            if (KeyInput.isPressed(655360)) {
                KeyInput.reset();
                showNoArchive = false;
            }
        }

        // 退出确认
        if (showQuitConfirm) {
            // Answering yes returns 8. While this panel is open, the method returns 0 before any
            // menu navigation is read.
            if (KeyInput.isPressed(328192)) {
                KeyInput.reset();
                return 8;
            } else if (KeyInput.isPressed(655360)) {
                KeyInput.reset();
                showQuitConfirm = false;
            }
            // The about and help panels below also return early, so only the panel's own keys are
            // read while it is open.
            return 0;
        }

        // 关于面板
        if (showAbout) {
            if (KeyInput.isPressed(655360)) {
                KeyInput.reset();
                showAbout = false;
            }
            return 0;
        }

        // 帮助面板
        if (showHelp) {
            if (KeyInput.isPressed(655360)) {
                KeyInput.reset();
                showHelp = false;
            }
            return 0;
        }

        // 选项导航
        if (KeyInput.isPressed(260)) {
            KeyInput.reset();
            // The guard keeps the index fixed while the delete or no-save panels are open, since
            // those panels do not return early.
            if (!(showDeleteConfirm | showQuitConfirm | showNoArchive
                    | showAbout | showHelp)) {
                menuIndex--;
            }
            // Wraps from the first item around to the last.
            if (menuIndex < 0) {
                menuIndex = menuItems.length - 1;
            }
        }
        if (KeyInput.isPressed(1032)) {
            KeyInput.reset();
            if (!(showDeleteConfirm | showQuitConfirm | showNoArchive
                    | showAbout | showHelp)) {
                menuIndex++;
            }
            if (menuIndex >= menuItems.length) {
                menuIndex = 0;
            }
        }

        // 确认选项
        if (KeyInput.isPressed(328192)) {
            KeyInput.reset();
            // The results are 6 for a new game, 7 for continuing from a save and 8 for quitting;
            // the other items only open panels or call GameCore.openLink.
            switch (menuIndex) {
                case 0:
                    // With a save present, a new game first asks for confirmation instead of
                    // returning at once.
                    if (GameCore.hasSaveData()) {
                        showDeleteConfirm = true;
                        break;
                    }
                    return 6;
                case 1:
                    if (GameCore.hasSaveData()) {
                        return 7;
                    }
                    showNoArchive = true;
                    break;
                case 2:
                    // Opens GameCore.linkTarget through the MIDlet instance and leaves the menu as
                    // it is.
                    GameCore.openLink(CMIDlet.instance,
                            GameCore.linkTarget);
                    break;
                case 3:
                    showHelp = true;
                    // Starts the text low in the box so that it scrolls up into view.
                    scrollOffset = 180;
                    break;
                case 4:
                    showAbout = true;
                    scrollOffset = 180;
                    break;
                case 5:
                    showQuitConfirm = true;
                    break;
            }
        }
        return 0;
    }

    private static void drawMainMenu(Graphics g) {
        GameCore.fillScreen(g, 0);
        drawFrameCentered(g, frameMenuBg);

        curFrames = getCachedFrames(frameMenuBg);

        rectBuf = curFrames[1];
        g.setColor(0x00ffffff);
        String str = menuItems[menuIndex];

        // While an external confirmation is pending, only the background is drawn.
        if (GameCore.externalConfirm && (confirmPending)) {
            return;
        }

        g.drawString("确定", 0, 208 - g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
        // Item 2 is drawn in red; every other item is white.
        if (menuIndex == 2) {
            g.setColor(0x00ff0000);
        } else {
            g.setColor(0x00ffffff);
        }
        g.drawString(str, rectBuf[1] + rectBuf[3] / 2, rectBuf[2]
                + rectBuf[4] / 2 - g.getFont().getHeight() / 2,
                (Graphics.TOP | Graphics.HCENTER));

        rectBuf = curFrames[2];
        // The arrows are placed 25 pixels inward from the centres of their slots, moving them
        // toward the item text.
        g.drawString("<", rectBuf[1] + rectBuf[3] / 2 + 25, rectBuf[2]
                + rectBuf[4] / 2 - g.getFont().getHeight() / 2,
                (Graphics.TOP | Graphics.HCENTER));
        rectBuf = curFrames[3];
        g.drawString(">", rectBuf[1] + rectBuf[3] / 2 - 25, rectBuf[2]
                + rectBuf[4] / 2 - g.getFont().getHeight() / 2,
                (Graphics.TOP | Graphics.HCENTER));

        if (showHelp || showAbout) {
            drawHelpOrAbout(g, showHelp);
        }
        // Each confirmation panel clears the whole screen first, so it hides the menu drawn above.
        if (showQuitConfirm) {
            GameCore.fillScreen(g, 0);
            g.setColor(0x00ffffff);
            g.drawString("确定退出吗？", 104,
                    104 - g.getFont().getHeight() / 2,
                    (Graphics.TOP | Graphics.HCENTER));
            g.drawString("是", 0, 205, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("否", 208, 208, Graphics.BOTTOM | Graphics.RIGHT);
        }

        if (showDeleteConfirm) {
            GameCore.fillScreen(g, 0);
            g.setColor(0x00ffffff);
            g.drawString("新游戏将删除存档？", 104, 104 - g.getFont().getHeight()
                            / 2,
                    (Graphics.TOP | Graphics.HCENTER));
            g.drawString("是", 0, 205, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("否", 208, 205, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if (showNoArchive) {
            GameCore.fillScreen(g, 0);
            g.setColor(0x00ffffff);
            g.drawString("无存档", 104, 104
                            - g.getFont().getHeight() / 2,
                    (Graphics.TOP | Graphics.HCENTER));

            g.drawString("返回", 208, 205, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Draws either the about panel with GameCore.aboutText or the help panel with its fixed text.
     * Both scroll the text upward by 2 pixels a frame through scrollOffset, and both use slot 1 of
     * the help background layout as the text box. The text wraps at '&' and at the box width.
     */
    private static void drawHelpOrAbout(Graphics g, boolean help) {
        int[] rect;
        if (!help) {
            GameCore.fillScreen(g, 0);

            g.setColor(0x00ffffff);
            g.drawString("关于", 104, 0, (Graphics.TOP | Graphics.HCENTER));
            g.drawLine(0, g.getFont().getHeight() + 1, 208, g.getFont()
                    .getHeight() + 1);

            curFrames = getCachedFrames(frameHelpBg);
            rect = curFrames[1];
            g.setColor(0x00ffffff);
            // drawTextInRect sets its own clip and resets it to the full screen after each line,
            // so this clip mainly matters before the first line.
            g.setClip(rect[1], rect[2], rect[3], rect[4]);
            int len = drawTextInRect(g, GameCore.aboutText, scrollOffset, rect,
                    (Graphics.TOP | Graphics.HCENTER));

            scrollOffset -= 2;
            // Restarts at 208 once the text has scrolled past the top by its own height less 20
            // plus GameConfig.scrollGap; a taller text takes longer to reach this point.
            if (scrollOffset < (-len + 20 - GameConfig.scrollGap)) {
                scrollOffset = 208;
            }
            g.setClip(0, 0, 208, 208);
            g.drawLine(0, 208 - g.getFont().getHeight() - 1, 208, 208 - g
                    .getFont().getHeight()
                    - 1);
            g.setColor(0x00ffffff);

            g.drawString("返回", 208, 208, Graphics.BOTTOM | Graphics.RIGHT);
            return;
        }

        GameCore.fillScreen(g, 0);

        g.setColor(0x00ffffff);
        g.drawString("帮助", 104, 0, (Graphics.TOP | Graphics.HCENTER));
        g.drawLine(0, g.getFont().getHeight() + 1, 208, g.getFont().getHeight() + 1);

        curFrames = getCachedFrames(frameHelpBg);
        rect = curFrames[1];
        g.setColor(0x00ffffff);
        g.setClip(rect[1], rect[2], rect[3], rect[4]);
        int len = drawTextInRect(
                g,
                "菜单操作&方向键(2,4,6,8键)：移动选项&左软键(5键或中间键)：确定&右软键：返回&游戏操作&方向键(2,4,6,8键)：四方向移动&1,3,7,9键：斜方向移动&5键及中间键：确定和对话,普通攻击&技能攻击：0键&双击方向键实现跑动,跑动中按攻击键可发动跑动攻击。&游戏中左软键调出菜单",
                scrollOffset, rect, (Graphics.TOP | Graphics.HCENTER));

        scrollOffset -= 2;
        if (scrollOffset < (-len + 20 - GameConfig.scrollGap)) {
            scrollOffset = 208;
        }
        // Resets the clip to the full screen, so the divider and "返回" are not cut off by the text
        // box.
        g.setClip(0, 0, 208, 208);
        g.drawLine(0, 208 - g.getFont().getHeight() - 1, 208,
                208 - g.getFont().getHeight() - 1);
        g.setColor(0x00ffffff);

        g.drawString("返回", 208, 208, Graphics.BOTTOM | Graphics.RIGHT);
    }

    // ---------------------------
    // options screen
    // ---------------------------
    public static int optionIndex;
    public static boolean optionConfirm;

    /**
     * Its length sets the wrap range of optionIndex.
     */
    private static String[] optionNames = TextTables.optionItems;

    private static void enterOptions() {
        optionIndex = 0;
        optionConfirm = false;
    }

    /**
     * While the return-to-menu question is open, one key mask answers yes and returns 5, and the
     * other closes it. While help is open, the only key checked is the one that closes it.
     * Otherwise the key masks 65 and 4098 move the selection with wrap-around.
     */
    private static int updateOptions() {
        if (optionConfirm) {
            if (KeyInput.isPressed(328192)) {
                KeyInput.reset();
                optionConfirm = false;
                return 5;
            } else if (KeyInput.isPressed(655360)) {
                KeyInput.reset();
                optionConfirm = false;
            }
        }

        if (showHelp) {
            if (KeyInput.isPressed(655360)) {
                KeyInput.reset();
                showHelp = false;
                // Resets the scroll so help opens from the same position next time.
                scrollOffset = 0;
            }
            return 0;
        }

        if (KeyInput.isPressed(328192)) {
            KeyInput.reset();
            switch (optionIndex) {
                case 0:
                    // Item 0 ends the options screen with result 3.
                    return 3;
                case 1:
                    showHelp = true;
                    scrollOffset = 180;
                    break;
                case 2:
                    // Item 2 does not leave the screen at once; it opens the return-to-menu
                    // question first.
                    optionConfirm = true;
                    break;
            }
        }

        if (KeyInput.isPressed(65)) {
            KeyInput.reset();

            if (!(showHelp || optionConfirm)) {
                optionIndex--;
            }
            if (optionIndex < 0) {
                optionIndex = optionNames.length - 1;
            }
        }
        if (KeyInput.isPressed(4098)) {
            KeyInput.reset();
            if (!(showHelp || optionConfirm)) {
                optionIndex++;
            }
            if (optionIndex >= optionNames.length) {
                optionIndex = 0;
            }
        }
        return 0;
    }

    private static void drawOptions(Graphics g) {
        GameCore.fillScreen(g, 0);
        for (int i = 0; i < optionNames.length; i++) {
            g.setColor(0x00ffffff);
            if (i == optionIndex) {

                g.setColor(0x00ff0000);
            }
            // Items are 16 pixels apart, starting at the middle line.
            g.drawString(optionNames[i], 104, 104 + 16 * i,
                    (Graphics.BOTTOM | Graphics.HCENTER));
        }
        g.setColor(0x00ffffff);
        g.drawString("确定", 0, 205, Graphics.BOTTOM | Graphics.LEFT);
        if (showHelp) {
            drawHelpOrAbout(g, true);
        }
        // Drawn after the help panel and the list, so the question covers both.
        if (optionConfirm) {
            GameCore.fillScreen(g, 0);
            g.setColor(0x00ffffff);
            g.drawString("返回主菜单？", 104, 104 - g.getFont().getHeight()
                            / 2,
                    (Graphics.TOP | Graphics.HCENTER));
            g.drawString("是", 0, 205, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("否", 208, 208, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    // ---------------------------
    // tips screen
    // ---------------------------
    private static final int frameTipsBg = packId(6, 0, 0);
    /**
     * Frame 1 of the tips type is the fill art of the progress bar.
     */
    private static final int frameLoadingBar = packId(6, 0, 1);
    private static int tipTimer, tipIndex;

    private static void enterTips() {
        tipTimer = 0;
        // Picks the tip once on entry, so it stays the same while loading continues.
        tipIndex = DrawUtil.random(TextTables.tips.length);
    }

    private static int updateTips() {

        return 0;
    }

    private static void drawTips(Graphics g) {

        curFrames = getCachedFrames(frameTipsBg);
        drawFrameCentered(g, frameTipsBg);

        rectBuf = curFrames[1];
        // loadProgress is a percentage of the slot width; for example 50 percent of a 160-pixel
        // slot gives 80 pixels.
        int barLength = (GameCore.loadProgress * rectBuf[3]) / 100;

        // Clipping to the filled width shows only the left part of the full-width bar art.
        g.setClip(rectBuf[1], rectBuf[2], barLength, rectBuf[4]);
        drawFrameRect(g, frameLoadingBar, rectBuf);
        g.setClip(0, 0, 208, 208);

        rectBuf = curFrames[2];

        g.setColor(0x00ffffff);
        drawTextInRect(g, TextTables.tips[tipIndex], 0,
                rectBuf, (Graphics.TOP | Graphics.LEFT));
        // tipTimer counts frames; it is reset only in enterTips.
        tipTimer++;

    }

    public static final void drawScreenFrame(Graphics g, int frameID) {
        drawFrameCentered(g, frameID);
    }

    /**
     * Maps rectArg 0, 1 and 2 to cached slots 2, 1 and 3; any other value returns null. The
     * returned array is the cached one, not a copy.
     */
    public static final int[] getFrameRect(int frameID, int rectArg) {
        int[] rect = null;
        int[][] frame = getCachedFrames(frameID);
        switch (rectArg) {
            case 0: {
                rect = frame[2];
                break;
            }
            case 1: {
                rect = frame[1];
                break;
            }
            case 2: {
                rect = frame[3];
                break;
            }

        }
        // The frame must have cached regions, otherwise frame is null and the switch throws.
        return rect;
    }

    private static int updateCredits() {
        return 0;
    }

    public static final int frameGame = packId(5, 0, 0);
    public static final int frameLifeBar = packId(5, 0, 1);
    //血条
    public static final int frameGaugeEmpty = packId(5, 0, 2);
    public static final int frameGaugeA = packId(5, 0, 3);
    public static final int frameGaugeB = packId(5, 0, 4);
    public static final int frameGaugeC = packId(5, 0, 5);
    public static final int frameGaugeD = packId(5, 0, 6);
    public static final int frameGaugeE = packId(5, 0, 7);
    public static final int frameModeIconA = packId(5, 0, 8);
    public static final int frameModeIconB = packId(5, 0, 9);
    /**
     * Indexed by the number of full gauge segments: index 0 is the empty gauge, and 1 to 5 go from
     * frameGaugeE to frameGaugeA.
     */
    public static final int[] gaugeFrames = new int[]{
            frameGaugeEmpty,
            frameGaugeE,
            frameGaugeD,
            frameGaugeC,
            frameGaugeB,
            frameGaugeA};

    /**
     * Counts down once per drawGame call while the mode icon flashes.
     */
    private static int flashTimer;
    public static byte dialogState;
    public static int dialogTimer;
    /**
     * One effect slot: {effect id, value, maximum value, frames left}.
     */
    private static int[][] effectSlots = new int[1][4];

    public static void startFlash() {
        // Over 10 frames the icon is redrawn on the even counts 8, 6, 4, 2 and 0, five times in
        // all.
        flashTimer = 10;
    }

    /**
     * dialogState starts at 0, which chooses sprite base 12 for the counter digits in drawGame.
     */
    public static void startDialog(int time) {
        dialogState = 0;
        dialogTimer = time;
    }

    public static void drawGame(Graphics g) {
        curFrames = getCachedFrames(frameGame);

        // draw border frame
        drawFrameCentered(g, frameGame);
        rectBuf = curFrames[1];

        if (GameCore.selectedMode == 0) {
            drawFrameRect(g, frameModeIconA, rectBuf);
        } else if (GameCore.selectedMode == 1) {
            drawFrameRect(g, frameModeIconB, rectBuf);
        }

        rectBuf = curFrames[2];
        // The life bar split is current over maximum of actor 0's attrs[4] and attrs[5]; for
        // example 30 of 60 in a 100-pixel slot gives 50.
        int length = rectBuf[3] * GameCore.actors[0].attrs[4]
                / GameCore.actors[0].attrs[5];

        // Only the part to the right of that split is drawn, from x + length to the end of the
        // slot.
        g.setClip(rectBuf[1] + length, rectBuf[2], rectBuf[3] - length,
                rectBuf[4]);
        drawFrameRect(g, frameLifeBar, rectBuf);
        g.setClip(0, 0, 208, 208);
        // flash the mode icon
        if (flashTimer > 0) {
            flashTimer--;
            // Redrawing on even counts only makes the icon blink.
            if (flashTimer % 2 == 0) {
                rectBuf = curFrames[1];
                if (GameCore.selectedMode == 0) {
                    drawFrameRect(g, frameModeIconA, rectBuf);
                } else if (GameCore.selectedMode == 1) {
                    drawFrameRect(g, frameModeIconB, rectBuf);
                }
            }
        }

        Effect effect;
        // draw effect gauges
        int[] effectData = null;
        for (int i2 = 0; i2 < effectSlots.length; i2++) {
            effectData = effectSlots[i2];
            // The gauge is drawn only while the slot still has frames left; a duration of 0 hides
            // it.
            if (effectData[3] != 0) {
                int maxValue = effectData[2];
                int value = effectData[1];
                rectBuf = curFrames[3];
                drawFrameRect(g, frameGaugeEmpty, rectBuf);

                int scale = 0;

                // Rounds the maximum down to whole thousands, up to 5000, so the gauge gets one
                // segment per 1000. Maximums below 1000 leave the scale at 0, and then only the
                // empty gauge is drawn.
                if (maxValue >= 5000) {
                    scale = 5000;
                } else if (maxValue >= 4000) {
                    scale = 4000;
                } else if (maxValue >= 3000) {
                    scale = 3000;
                } else if (maxValue >= 2000) {
                    scale = 2000;
                } else if (maxValue >= 1000) {
                    scale = 1000;
                }

                // Example: a maximum of 3500 gives a scale of 3000, and a value of 2000 maps to
                // 2000 * 3000 / 3500 = 1714. That is one full segment, gaugeFrames[1], plus 714 of
                // the next.
                if ((value * scale) / maxValue / 1000 > 0) {
                    drawFrameRect(g,
                            gaugeFrames[((value * scale) / maxValue) / 1000],
                            rectBuf);
                }
                if (((value * scale) / maxValue % 1000) > 0) {
                    int partValue = ((value * scale) / maxValue % 1000);
                    // The partial segment is the next gauge frame clipped to the remainder's share
                    // of the slot width, 714 * width / 1000 in the example above.
                    int clipWidth = partValue * rectBuf[3] / 1000;
                    g.setClip(rectBuf[1], rectBuf[2], clipWidth,
                            rectBuf[4]);

                    try {

                        drawFrameRect(g,
                                gaugeFrames[(((value * scale) / maxValue) / 1000) + 1],
                                rectBuf);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    g.setClip(0, 0, 208, 208);
                }
                rectBuf = curFrames[4];

                if (GameCore.effectIndex >= 0) {

                    effect = GameCore.effects[GameCore.effectIndex];
                    effect.draw(g, effectData[0], 0, rectBuf[1]
                            + (rectBuf[3] / 2), rectBuf[2]
                            + (rectBuf[4] / 2), false);

                }
                // Counts the gauge's lifetime down once per drawn frame.
                effectData[3]--;
            }

        }

        // draw counter digits
        if (dialogTimer > 0) {
            int sIndex;
            // dialogState chooses between sprite bases 12 and 22 for the digits, and drawGame
            // itself moves it from 0 to 1.
            if (dialogState == 0) {
                sIndex = 12;
            } else {
                sIndex = 22;
            }
            rectBuf = curFrames[7];
            // The tens digit is left out when it is 0; the ones digit and sprite 33 follow at
            // 30-pixel steps.
            if ((GameCore.player.counter / 10 % 10) > 0) {
                GameCore.drawSprite(g, (byte) 3, sIndex + (GameCore.player.counter / 10) % 10,
                        rectBuf[1], rectBuf[2]);
            }

            boolean set = GameCore.drawSprite(g, (byte) 3, sIndex + GameCore.player.counter
                    % 10, rectBuf[1] + 30, rectBuf[2]);
            GameCore.drawSprite(g, (byte) 3, 33, rectBuf[1] + 60, rectBuf[2]);

            // The switch to base 22 happens the first time drawing the ones digit returns true.
            if (set && dialogState == 0) {
                dialogState = 1;
            }
        }

    }

    /**
     * A negative id is ignored. Otherwise the only slot is overwritten, so a new effect replaces
     * the current one.
     */
    public static void setEffect(int id, int value, int maxValue, int duration) {
        if (id < 0) {

            return;
        }
        int[] effectData = effectSlots[0];
        effectData[0] = id;
        effectData[1] = value;
        effectData[2] = maxValue;
        effectData[3] = duration;
    }

    // ---------------------------
    // select
    // ---------------------------
    public static final int frameSelectBg = packId(7, 0, 0);
    public static final int frameSelectA = packId(7, 1, 0);
    public static final int frameSelectB = packId(7, 2, 0);
    public static final int frameSelectC = packId(7, 3, 0);
    public static final int frameSelectD = packId(7, 4, 0);

    public static byte selectMode;
    public static boolean switchingToMode1;
    public static boolean switchingToMode0;
    private static int selectAnimIndex;

    private static void resetSelect() {
        selectMode = 0;
        selectAnimIndex = 0;
    }

    private static int updateSelect() {

        // Input is ignored until drawSelect has finished the switch animation.
        if (switchingToMode1 || switchingToMode0) {
            return 0;
        }
        if (KeyInput.isPressed(260)
                || KeyInput.isPressed(1032)) {
            KeyInput.reset();

            // The two key masks 260 and 1032 both switch between mode 0 and mode 1, each starting
            // the matching animation from its first frame.
            if (selectMode == 1) {

                selectMode = 0;
                switchingToMode0 = true;
                selectAnimIndex = 0;
            } else {

                selectMode = 1;
                switchingToMode1 = true;
                selectAnimIndex = 0;
            }

        }
        if (KeyInput.isPressed(328192)) {
            KeyInput.reset();
            // The chosen mode goes to GameCore.selectedMode before the screen returns 6.
            GameCore.selectedMode = selectMode;

            return 6;
        } else if (KeyInput.isPressed(655360)) {
            KeyInput.reset();
            return 5;
        }
        return 0;
    }

    private static void drawSelect(Graphics g) {
        if (switchingToMode1) {
            // The animation steps through the frames of one type by adding selectAnimIndex to the
            // packed id; countFrames gives the number of frames in that type.
            drawFrameCentered(g, frameSelectB + selectAnimIndex);
            selectAnimIndex++;
            if (selectAnimIndex >= countFrames(getGroup(frameSelectB),
                    getType(frameSelectB))) {
                selectAnimIndex = 0;
                switchingToMode1 = false;
            }
            return;
        }
        if (switchingToMode0) {
            drawFrameCentered(g, frameSelectD + selectAnimIndex);
            selectAnimIndex++;
            if (selectAnimIndex >= countFrames(getGroup(frameSelectD),
                    getType(frameSelectD))) {
                selectAnimIndex = 0;
                switchingToMode0 = false;
            }
            return;
        }
        curFrames = getCachedFrames(frameSelectBg);
        int frameId = selectMode == 0 ? frameSelectA : frameSelectC;

        // After a switch has finished, the idle animation for the current mode loops.
        drawFrameCentered(g, frameId + selectAnimIndex);
        selectAnimIndex++;
        if (selectAnimIndex >= countFrames(getGroup(frameId),
                getType(frameId))) {
            selectAnimIndex = 0;
        }
    }

    /**
     * Returns the number of frames in one group and type.
     */
    private static int countFrames(int groupId, int typeId) {
        return frameTable[groupId][typeId].length;
    }

    /**
     * Reads the group byte, bits 16 to 23, of a packed id.
     */
    private static int getGroup(int frameID) {
        return frameID >> 16 & 255;
    }

    /**
     * Reads the type byte, bits 8 to 15, of a packed id.
     */
    private static int getType(int frameID) {
        return frameID >> 8 & 255;
    }


    // Group A
    public static void loadGroupA() {
        // Loads pictures for groups 0 and 1, the frames used by the intro, each scan reading the
        // "ur" stream once.
        loadPicsInArea(0, -1, -1);
        loadPicsInArea(1, -1, -1);
    }

    public static void unloadGroupA() {
        // Also clears any picture that these groups share with others.
        unloadPicsInArea(0, -1, -1);
        unloadPicsInArea(1, -1, -1);
    }

    // Group B
    public static void loadGroupB() {
        loadPicsInArea(2, -1, -1);
        // Groups 2 and 7 hold the main menu, help and select frames.
        loadPicsInArea(7, -1, -1);
    }

    public static void unloadGroupB() {
        unloadPicsInArea(2, -1, -1);
        unloadPicsInArea(7, -1, -1);
    }

    // Group C
    public static void loadGroupC() {
        // Groups 3 to 6 include the in-game overlay frames (group 5) and the tips screen frames
        // (group 6).
        loadPicsInArea(3, -1, -1);
        loadPicsInArea(4, -1, -1);
        loadPicsInArea(5, -1, -1);
        loadPicsInArea(6, -1, -1);
    }

    public static void unloadGroupC() {
        unloadPicsInArea(3, -1, -1);
        unloadPicsInArea(4, -1, -1);
        unloadPicsInArea(5, -1, -1);
        unloadPicsInArea(6, -1, -1);
    }

}
