/*
 * Paints every screen of the game on a fixed 240x320 canvas, with all coordinates hard-coded
 * rather than taken from getWidth/getHeight. paint() picks one drawing routine from the static
 * screenState, and during play drawGame layers the map, then whichever panel subState selects,
 * then a hint, fades and overlay effects. The static soft-key and fire flags are shared with
 * update logic such as updateSaveDialog, which calls clearKeys after acting on a press so the same
 * press is not handled on the next frame. Images are loaded on first use and kept in fields, so
 * later frames reuse them. Actors are drawn sorted by y, with name plates, markers and an optional
 * spotlight pass on top.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Size of the centered text box used by subState 15; with 160x128 the box sits at (40, 96).
     */
    public int dialogWidth = 160;
    public int dialogHeight = 128;
    public static boolean firstRun = false;
    /**
     * Added to the y of every text line in subStates 15 and 13; negative values move the text up,
     * and the scroll arrows in drawGame depend on its sign and size.
     */
    public int scrollOffset = 0;
    public int scrollStep = 0;
    public int[] frameDelay = {12};
    public boolean musicOn = false;
    public int menuIndex = 0;
    /**
     * Save dialog step: 0 shows the two-choice prompt, 1 and 2 show a one-line result;
     * drawSaveDialog reads it and updateSaveDialog advances it.
     */
    private int saveStep = 0;
    public String[] textLines = null;
    public int sceneId = 0;
    /**
     * Measured against 15 in drawLoading: the filled height is imageHeight * loadProgress / 15,
     * capped at the full height.
     */
    public int loadProgress;
    public int loadTotal;
    /**
     * Selects the branch in paint; at -1 or any unlisted value only the soft-key images are drawn.
     */
    public static int screenState = -1;
    public static int subState = -1;
    public int menuPage;
    /**
     * Horizontal offset for the splash image, reduced modulo the image width before use.
     */
    private int scrollTick;
    public static boolean leftSoftPressed = false;
    public static boolean rightSoftPressed = false;
    public static boolean firePressed = false;
    /**
     * Length of the sort arrays in drawActors, which reads actors[0..actorCount-1], so it must not
     * exceed actors.length.
     */
    private int actorCount;
    public Actor currentActor;
    public Actor[] actors;
    public static Font font;
    public Image leftSoftImage;
    public Image rightSoftImage;
    public Image[] arrowImages;
    public Image loadingImage;
    public Image glowImage;
    /**
     * Frame index into the 25-pixel-wide strip in glowImage; drawGlow increments it before drawing
     * and resets it to 0 once it passes 6.
     */
    public int glowFrame;
    /**
     * When true, drawGlow also draws the first two spots; drawActors sets it and nothing shown
     * here clears it.
     */
    public boolean glowAll;
    private boolean spotlight;
    private int spotlightKindA;
    private int spotlightKindB;
    public int moveX;
    public int moveY;
    public int moveStep;
    public String[] messageLines;
    public int tileX;
    public int tileY;
    public int areaX;
    public int areaY;
    public int areaW;
    public int areaH;
    /**
     * When true, actor 0 is skipped in the sorted pass and drawn once at the end, above all other
     * actors and the name plate.
     */
    private boolean playerOnTop;
    /**
     * Camera offset added to actor coordinates when drawing and placing markers.
     */
    public int viewX;
    public int viewY;
    public SceneData scene;
    private OverlayScreen overlay;
    private Image[] frameImages;
    /**
     * Once set, drawGame paints the whole screen black after all panels and fades, until something
     * clears it.
     */
    public boolean screenBlack;
    public int chapter;
    private boolean saving;
    public boolean fadingIn;
    public boolean fadingOut;
    public int fadeLevel;
    /**
     * Counts drawGame frames up to 50; the hint shows only while it is below 50, and it is never
     * reset here.
     */
    private int hintTimer;

    public final void paint(Graphics graphics) {
        graphics.setFont(font);
        switch (screenState) {
            case 0:
                drawStartScreen(graphics);
                break;
            case 1:
                drawSoundPrompt(graphics);
                break;
            case 2:
            case 41:
            case 43:
            case 45:
            case 48:
                drawLoading(graphics);
                break;
            case 3:
                drawMainMenu(graphics);
                break;
            case 5:
                drawSplash(graphics);
                break;
            case 7:
                drawLoading(graphics);
                break;
            case 8:
                drawGame(graphics);
                break;
            case 42:
                drawHelpScreen(graphics);
                break;
            case 44:
                drawAboutScreen(graphics);
                break;
            case 46:
                drawMoreScreen(graphics);
                break;
            case 49:
                drawExitScreen(graphics);
                break;
            default:
                break;
        }
        // Branches can leave a clip set, so it is reset before the soft-key images are drawn into
        // the bottom corners on every screen, using anchor 0 (TOP|LEFT) and the image size to
        // align them.
        GfxUtil.resetClip(graphics);
        if (leftSoftImage != null) {
            graphics.drawImage(leftSoftImage, 0, 320 - leftSoftImage.getHeight(), 0);
        }
        if (rightSoftImage != null) {
            graphics.drawImage(rightSoftImage, 240 - rightSoftImage.getWidth(), 320 - rightSoftImage.getHeight(), 0);
        }
    }

    /**
     * Uses no fields: a black screen, two centered lines (anchor 17 is HCENTER|TOP), and two
     * soft-key labels at the bottom corners (36 is BOTTOM|LEFT at x 0, 40 is BOTTOM|RIGHT at x
     * 240).
     */
    private static void drawSoundPrompt(Graphics graphics) {
        String question = "\u5f00\u542f\u97f3\u4e50\u5417\uff1f";
        String note = "\uff08\u5173\u95ed\u97f3\u4e50\u6e38\u620f\u66f4\u52a0\u6d41\u7545\uff09";
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.drawString(question, 120, 149, 17);
        graphics.drawString(note, 120, 171, 17);
        graphics.setColor(16777215);
        graphics.drawString("\u662f", 0, 320, 36);
        graphics.drawString("\u5426", 240, 320, 40);
    }

    private void drawSplash(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // loadingImage is shared with drawLoading; whichever screen draws first fills it, and the
        // other reuses that image while the field stays non-null.
        if (loadingImage == null) {
            loadingImage = GfxUtil.loadImage("/other/load0.png");
        }
        // two copies side by side scroll horizontally
        graphics.drawImage(loadingImage, scrollTick % loadingImage.getWidth(), 160, 6);
        graphics.drawImage(loadingImage, -loadingImage.getWidth() + scrollTick % loadingImage.getWidth(), 160, 6);
        GfxUtil.resetClip(graphics);
    }

    private void drawLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (loadingImage == null) {
            loadingImage = GfxUtil.loadImage("/load/loading.png");
        }
        if (loadingImage != null) {
            // left half is the empty bar, right half is revealed bottom-up by the progress
            graphics.setClip((240 - loadingImage.getWidth() / 2) / 2, (320 - loadingImage.getHeight()) / 2,
                    loadingImage.getWidth() / 2, loadingImage.getHeight());
            graphics.drawImage(loadingImage, (240 - loadingImage.getWidth() / 2) / 2,
                    (320 - loadingImage.getHeight()) / 2, 20);
            // With loadProgress above 15 the computed fill would exceed the image height, so the
            // window is kept at full height instead.
            if (loadingImage.getHeight() * loadProgress / 15 > loadingImage.getHeight()) {
                graphics.setClip((240 - loadingImage.getWidth() / 2) / 2, (320 - loadingImage.getHeight()) / 2,
                        loadingImage.getWidth() / 2, loadingImage.getHeight());
            } else {
                // The clip is narrowed to the bottom fill rows; for height 40 and progress 6 the
                // fill is 16 px, so the clip starts 24 px below the image top.
                graphics.setClip((240 - loadingImage.getWidth() / 2) / 2,
                        (320 - loadingImage.getHeight()) / 2 + loadingImage.getHeight()
                                - loadingImage.getHeight() * loadProgress / 15,
                        loadingImage.getWidth() / 2, loadingImage.getHeight());
            }
            // Shifting the image left by half its width puts its right half inside the same
            // window, so only the filled bottom rows of that half show over the left half.
            graphics.drawImage(loadingImage, (240 - loadingImage.getWidth() / 2) / 2 - loadingImage.getWidth() / 2,
                    (320 - loadingImage.getHeight()) / 2, 20);
        }
        GfxUtil.resetClip(graphics);
    }

    /**
     * Spot positions are offset by the caller's values; each spot gets a 25x25 clip and the image
     * is shifted left by glowFrame*25 so one frame shows through. Because the increment comes
     * first, frames 1 to 7 cycle, and the clip is left set for the caller to reset.
     */
    private void drawGlow(Graphics graphics, int offsetX, int offsetY) {
        int[][] spots = {{89, 330}, {183, 330}, {113, 230}, {185, 230}};
        if (glowImage == null) {
            glowImage = GfxUtil.loadImage("/load/guang.png");
        }
        glowFrame++;
        for (int index = 0; index < spots.length; index++) {
            graphics.setClip(spots[index][0] + offsetX, spots[index][1] + offsetY, 25, 25);
            // Spots 0 and 1 are drawn only when glowAll is set; spots 2 and 3 are always drawn.
            if (index != 0 && index != 1 || glowAll) {
                graphics.drawImage(glowImage, spots[index][0] + offsetX - glowFrame * 25, spots[index][1] + offsetY, 0);
            }
        }
        if (glowFrame > 6) {
            glowFrame = 0;
        }
    }

    /**
     * Collects on-screen actors with their y values, sorts them so smaller y is drawn first and
     * larger y overlaps it, then draws bodies, markers, a name plate, the player if on top, and
     * finally the spotlight pass.
     */
    private void drawActors(Graphics graphics) {
        int count = 0;
        int[] order = new int[actorCount];
        int[] depths = new int[actorCount];
        for (int index = 0; index < depths.length; index++) {
            // Off-screen actors are left out of the sorted list, so they get no body, marker or
            // spotlight drawing in this frame.
            if (isOnScreen(actors[index])) {
                depths[count] = actors[index].y;
                order[count] = index;
                count++;
            }
        }
        // sort visible actors by y so nearer ones are drawn last
        for (int index = 0; index < count; index++) {
            // Exchange sort on the parallel arrays; depths and order are always swapped together,
            // so order[k] keeps naming the actor whose y is depths[k].
            for (int other = index + 1; other < count; other++) {
                if (depths[index] > depths[other]) {
                    int depth = depths[index];
                    depths[index] = depths[other];
                    depths[other] = depth;
                    int actorIndex = order[index];
                    order[index] = order[other];
                    order[other] = actorIndex;
                }
            }
        }
        for (int index = 0; index < count; index++) {
            // Kind 41 is never drawn in this pass, though it still takes part in sorting.
            if (actors[order[index]] != null && actors[order[index]].visible && actors[order[index]].kind != 41) {
                // Actor 0 is drawn here only when not on top. Another actor is drawn if its index
                // lies beyond scene.actorStates, or if its state there is non-zero and playerOnTop
                // is false. For example, with actorStates[3] == 0, actor 3 is skipped.
                if (order[index] == 0 ? !playerOnTop
                        : order[index] == 0 || order[index] > scene.actorStates.length - 1
                                || scene.actorStates[order[index]] != 0 && !playerOnTop) {
                    actors[order[index]].draw(graphics, viewX, viewY);
                }
                // Seeing kind 13 or 14 in chapter 1 or 2 turns on all four glow spots for later
                // drawGlow calls.
                if ((actors[order[index]].kind == 13 || actors[order[index]].kind == 14) && (chapter == 1 || chapter == 2)) {
                    glowAll = true;
                }
                // Kind 65 gets its focus marker 10 px above its position and other kinds 35 px
                // above; an actor that is both focused and hasMarker gets two marker draws.
                if (actors[order[index]].kind != 1 && actors[order[index]].focused) {
                    if (actors[order[index]].kind == 65) {
                        actors[order[index]].drawMarker(graphics, actors[order[index]].x + viewX,
                                actors[order[index]].y + viewY - 10);
                    } else {
                        actors[order[index]].drawMarker(graphics, actors[order[index]].x + viewX,
                                actors[order[index]].y + viewY - 35);
                    }
                }
                if (actors[order[index]].hasMarker) {
                    actors[order[index]].drawMarker(graphics, actors[order[index]].x + viewX,
                            actors[order[index]].y + viewY - 35);
                }
            }
        }
        // name plate of the focused actor
        for (int index = 0; index < actors.length; index++) {
            if (actors[index] != null && actors[index].visible && actors[index].kind != 1 && actors[index].focused
                    && actors[index].kind != 65 && actors[index].kind != 0) {
                GfxUtil.resetClip(graphics);
                loadFrameImages();
                GfxUtil.drawFrame(graphics, frameImages, 18541, 80, 0, 80, 40);
                GfxUtil.resetClip(graphics);
                if (actors[index].kind == 28) {
                    // For kind 28 the label is chosen from currentActor's shopType, not from the
                    // actor in the loop; a shopType outside 0 to 2 leaves the plate empty.
                    if (currentActor.shopType == 0) {
                        GfxUtil.drawOutlinedString(graphics, "\u6b66\u5668\u5546", 118, 9, 0, 16777215, 17);
                    }
                    if (currentActor.shopType == 1) {
                        GfxUtil.drawOutlinedString(graphics, "\u88c5\u5907\u5546", 118, 9, 0, 16777215, 17);
                    }
                    if (currentActor.shopType == 2) {
                        GfxUtil.drawOutlinedString(graphics, "\u836f\u54c1\u5546", 118, 9, 0, 16777215, 17);
                    }
                } else if (actors[index].kind == 6) {
                    GfxUtil.drawOutlinedString(graphics, "\u94b1\u6b66", 118, 9, 0, 16777215, 17);
                } else if (actors[index].kind == 7) {
                    GfxUtil.drawOutlinedString(graphics, "\u6768\u767e\u4e07", 118, 9, 0, 16777215, 17);
                } else if (actors[index].kind == 8) {
                    GfxUtil.drawOutlinedString(graphics, "\u5b59\u5f81\u7537", 118, 9, 0, 16777215, 17);
                } else if (actors[index].kind == 9) {
                    GfxUtil.drawOutlinedString(graphics, "\u91d1\u82b1\u59d1\u5a18", 118, 9, 0, 16777215, 17);
                } else if (actors[index].kind == 10) {
                    GfxUtil.drawOutlinedString(graphics, "\u91d1\u67aa\u5f90", 118, 9, 0, 16777215, 17);
                } else if (actors[index].kind == 11) {
                    GfxUtil.drawOutlinedString(graphics, "\u82b1\u8774\u8776", 118, 9, 0, 16777215, 17);
                } else if (actors[index].kind == 12) {
                    GfxUtil.drawOutlinedString(graphics, "\u7537\u5b50\u7532", 118, 9, 0, 16777215, 17);
                } else if (actors[index].kind == 13) {
                    GfxUtil.drawOutlinedString(graphics, "\u4f19\u8ba1\u7532", 118, 9, 0, 16777215, 17);
                } else if (actors[index].kind == 14) {
                    GfxUtil.drawOutlinedString(graphics, "\u4f19\u8ba1\u4e59", 118, 9, 0, 16777215, 17);
                } else if (actors[index].kind == 15) {
                    GfxUtil.drawOutlinedString(graphics, "\u795e\u79d8\u4eba", 118, 9, 0, 16777215, 17);
                } else if (actors[index].kind == 16) {
                    GfxUtil.drawOutlinedString(graphics, "\u591a\u4e00\u624b", 118, 9, 0, 16777215, 17);
                } else if (actors[index].kind == 17) {
                    GfxUtil.drawOutlinedString(graphics, "\u5e72\u5c38\u59b9", 118, 9, 0, 16777215, 17);
                } else if (actors[index].kind == 18) {
                    GfxUtil.drawOutlinedString(graphics, "\u9ed1\u8863\u4eba", 118, 9, 0, 16777215, 17);
                } else if (actors[index].kind == 19) {
                    GfxUtil.drawOutlinedString(graphics, "\u8d5b\u534e\u4f57", 118, 9, 0, 16777215, 17);
                } else if (actors[index].kind == 20) {
                    GfxUtil.drawOutlinedString(graphics, "\u67f3\u53f6\u5200", 118, 9, 0, 16777215, 17);
                } else if (actors[index].kind == 21) {
                    GfxUtil.drawOutlinedString(graphics, "\u4e07\u4e8b\u901a", 118, 9, 0, 16777215, 17);
                } else if (actors[index].kind == 22) {
                    GfxUtil.drawOutlinedString(graphics, "\u7d20\u7d20", 118, 9, 0, 16777215, 17);
                } else if (actors[index].kind == 23) {
                    GfxUtil.drawOutlinedString(graphics, "\u8001\u7237\u7237", 118, 9, 0, 16777215, 17);
                } else if (actors[index].kind == 26) {
                    GfxUtil.drawOutlinedString(graphics, "\u5c0f\u5b69", 118, 9, 0, 16777215, 17);
                } else if (actors[index].kind == 24) {
                    GfxUtil.drawOutlinedString(graphics, "\u5be1\u5987", 118, 9, 0, 16777215, 17);
                } else if (actors[index].kind == 25) {
                    GfxUtil.drawOutlinedString(graphics, "\u4ea1\u547d\u5973", 118, 9, 0, 16777215, 17);
                } else if (actors[index].kind == 27) {
                    GfxUtil.drawOutlinedString(graphics, "\u8001\u8005", 118, 9, 0, 16777215, 17);
                } else if (actors[index].kind != 39 && actors[index].kind != 47 && actors[index].kind != 48
                        && actors[index].kind != 49) {
                    if (actors[index].kind == 37) {
                        GfxUtil.drawOutlinedString(graphics, "\u91d1\u94b1\u8c79", 118, 9, 0, 16777215, 17);
                    } else if (actors[index].kind != 38 && actors[index].kind != 46) {
                        if (actors[index].kind == 42) {
                            GfxUtil.drawOutlinedString(graphics, "\u738b\u5927\u6237", 118, 9, 0, 16777215, 17);
                        } else if (actors[index].kind == 43) {
                            GfxUtil.drawOutlinedString(graphics, "\u79c0\u624d", 118, 9, 0, 16777215, 17);
                        } else if (actors[index].kind == 44) {
                            GfxUtil.drawOutlinedString(graphics, "\u9556\u5c40\u4f19\u8ba1", 118, 9, 0, 16777215, 17);
                        } else if (actors[index].kind == 45) {
                            GfxUtil.drawOutlinedString(graphics, "\u5c0f\u4e8c\u54e5", 118, 9, 0, 16777215, 17);
                        } else if (actors[index].kind == 29) {
                            GfxUtil.drawOutlinedString(graphics, "\u5f3a\u5316\u5546", 118, 9, 0, 16777215, 17);
                        } else if (actors[index].kind == 59) {
                            GfxUtil.drawOutlinedString(graphics, "\u5b58\u6863\u70b9", 118, 9, 0, 16777215, 17);
                        }
                    } else {
                        GfxUtil.drawOutlinedString(graphics, "\u5ba2\u4eba", 118, 9, 0, 16777215, 17);
                    }
                } else {
                    GfxUtil.drawOutlinedString(graphics, "\u9556\u5c40\u4f19\u8ba1", 118, 9, 0, 16777215, 17);
                }
            }
        }
        // Drawn after the name plate, so the player can cover it.
        if (playerOnTop) {
            actors[0].draw(graphics, viewX, viewY);
        }
        // darkened screen: only the two highlighted kinds stay visible
        if (spotlight) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            for (int index = 0; index < count; index++) {
                if (actors[order[index]] != null && actors[order[index]].visible) {
                    if (spotlightKindA > 0 && actors[order[index]].kind == spotlightKindA) {
                        actors[order[index]].draw(graphics, viewX, viewY);
                    }
                    if (spotlightKindB > 0 && actors[order[index]].kind == spotlightKindB) {
                        actors[order[index]].draw(graphics, viewX, viewY);
                    }
                    if (actors[order[index]].hasMarker) {
                        actors[order[index]].drawMarker(graphics, actors[order[index]].x + viewX,
                                actors[order[index]].y + viewY - 35);
                    }
                }
            }
        }
    }

    /**
     * Draws in a fixed order: clear, map, the subState panel, hint, fade in, fade out, black
     * cover, overlay effects. Each later step paints over the earlier ones. An exception stops the
     * rest of the frame but is caught here, so paint still draws the soft keys.
     */
    private void drawGame(Graphics graphics) {
        try {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            drawMap(graphics);
            graphics.setClip(0, 0, 240, 320);
            if (subState == 10) {
                graphics.setClip(0, 0, 240, 320);
                drawDialog(graphics, 0, 256);
            }
            if (subState == 17) {
                graphics.setClip(0, 0, 240, 320);
                drawChoiceDialog(graphics, 0, 256);
            }
            if (subState == 27) {
                GfxUtil.resetClip(graphics);
                drawMessageBox(graphics, 126, 230, 54);
            }
            // Each line is drawn twice, 22 px apart from the next line: black one pixel right and
            // down, then yellow on top, giving a drop shadow. The clip leaves 10 px margins at the
            // top and bottom of the box.
            if (subState == 15) {
                drawTextBox(graphics, (240 - dialogWidth) / 2, (320 - dialogHeight) / 2, dialogWidth, dialogHeight);
                graphics.setClip((240 - dialogWidth) / 2, (320 - dialogHeight) / 2 + 10, dialogWidth, dialogHeight - 20);
                for (int line = 0; line < textLines.length; line++) {
                    graphics.setColor(0);
                    graphics.drawString(textLines[line], 121,
                            (320 - dialogHeight) / 2 + 10 + 22 * line + scrollOffset + 1, 17);
                    graphics.setColor(16770048);
                    graphics.drawString(textLines[line], 120, (320 - dialogHeight) / 2 + 10 + 22 * line + scrollOffset,
                            17);
                }
                GfxUtil.resetClip(graphics);
                // arrowImages[0] goes near the box bottom whenever scrollOffset is negative.
                // arrowImages[1] goes near the top while the text is taller than the box and the
                // offset has not reached -(n-2)*22. For 8 lines with height 128: 154 > 108, and
                // the limit is -132.
                if (scrollOffset < 0) {
                    graphics.drawImage(arrowImages[0], 120, 320 - (320 - dialogHeight) / 2 - 8, 17);
                }
                if ((textLines.length - 1) * 22 > dialogHeight - 20 && scrollOffset > -((textLines.length - 2) * 22)) {
                    graphics.drawImage(arrowImages[1], 120, (320 - dialogHeight) / 2 + 5, 17);
                }
            }
            // Full-screen variant: white, left-aligned text clipped to y 22..298, using the same
            // line spacing and scroll offset as subState 15.
            if (subState == 13) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setClip(0, 22, 240, 276);
                for (int line = 0; line < textLines.length; line++) {
                    graphics.setColor(16777215);
                    graphics.drawString(textLines[line], 0, (320 - dialogHeight) / 2 + 10 + 22 * line + scrollOffset, 0);
                }
                GfxUtil.resetClip(graphics);
            }
            if (subState == 12) {
                overlay.draw(graphics);
            }
            if (subState == 40) {
                drawShop(graphics);
            }
            if (subState == 42) {
                drawForge(graphics);
            }
            if (subState == 28) {
                drawInventory(graphics);
            }
            if (subState == 14) {
                drawPauseMenu(graphics);
            }
            if (subState == 32) {
                drawSaveDialog(graphics);
            }
            if (subState == 29) {
                drawStatus(graphics);
            }
            if (subState == 30) {
                drawSkills(graphics);
            }
            if (subState == 31) {
                drawEquipment(graphics);
            }
            // The hint appears during the first 50 drawGame frames, except in scene 50, where the
            // timer does not advance.
            if (sceneId != 50) {
                if (hintTimer < 50) {
                    drawHint(graphics);
                }
                if (hintTimer < 50) {
                    hintTimer++;
                }
            }
            // Fade.draw returns false once the fade has finished, which clears fadingIn; the two
            // fades differ only in the third argument.
            if (fadingIn) {
                GfxUtil.resetClip(graphics);
                int[] fadeArgs = {5, 0, 0, 240, 320, 0, 3, 10};
                boolean running;
                if (!(running = Fade.draw(graphics, true, true, fadeArgs[0], fadeArgs[1], fadeArgs[2], fadeArgs[3],
                        fadeArgs[4], fadeArgs[5], fadeArgs[6], fadeArgs[7]))) {
                    fadingIn = false;
                }
            }
            if (fadingOut) {
                GfxUtil.resetClip(graphics);
                // fadeLevel is reset to 10 on every fade-out frame. When the fade ends,
                // screenBlack takes over so later frames stay black.
                fadeLevel = 10;
                int[] fadeArgs = {5, 0, 0, 240, 320, 0, 3, 10};
                boolean running;
                if (!(running = Fade.draw(graphics, true, false, fadeArgs[0], fadeArgs[1], fadeArgs[2], fadeArgs[3],
                        fadeArgs[4], fadeArgs[5], fadeArgs[6], fadeArgs[7]))) {
                    screenBlack = true;
                    fadingOut = false;
                }
            }
            if (screenBlack) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
            }
            drawOverlayEffects(graphics);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Relies on frameImages already being filled, for example by loadFrameImages. Step 0 uses a
     * 100-px frame with the prompt and soft-key labels at y 205, just inside its bottom; steps 1
     * and 2 use a 35-px frame with one line.
     */
    private void drawSaveDialog(Graphics graphics) {
        GfxUtil.resetClip(graphics);
        if (saveStep == 0) {
            GfxUtil.drawFrame(graphics, frameImages, 226217, 20, 110, 200, 100);
            graphics.setColor(16777215);
            graphics.drawString("\u662f\u5426\u5b58\u6863\uff1f", 120, 121, 17);
            graphics.drawString("\u662f", 25, 205, 36);
            graphics.drawString("\u5426", 215, 205, 40);
            return;
        }
        if (saveStep == 1) {
            GfxUtil.drawFrame(graphics, frameImages, 226217, 20, 143, 200, 35);
            graphics.setColor(16777215);
            graphics.drawString("\u5b58\u6863\u6210\u529f", 120, 154, 17);
            return;
        }
        if (saveStep == 2) {
            GfxUtil.drawFrame(graphics, frameImages, 226217, 20, 143, 200, 35);
            graphics.setColor(16777215);
            graphics.drawString("\u5b58\u6863\u5931\u8d25", 120, 154, 17);
        }
    }

    /**
     * In step 0, left soft calls saveGame and moves to step 1, while right soft moves to step 2
     * without saving. In step 1 or 2, left soft or fire returns to step 0 and calls switchTo(11),
     * so the next save starts from the prompt.
     */
    private void updateSaveDialog() {
        if (saveStep == 0) {
            if (leftSoftPressed) {
                clearKeys();
                saveGame();
                saveStep = 1;
                return;
            }
            if (rightSoftPressed) {
                clearKeys();
                saveStep = 2;
                return;
            }
        } else if (saveStep == 1) {
            if (leftSoftPressed || firePressed) {
                clearKeys();
                saveStep = 0;
                switchTo(11);
                return;
            }
        } else if (saveStep == 2 && (leftSoftPressed || firePressed)) {
            clearKeys();
            saveStep = 0;
            switchTo(11);
        }
    }

    /**
     * The box is 20 px plus 30 px per item, centered vertically; 4 items give height 140 and top
     * (320-140)>>1 = 90. All items are drawn in black, then the selected one is redrawn with a
     * white shadowed style.
     */
    private void drawPauseMenu(Graphics graphics) {
        int count = TextData.menuItems.length;
        int boxHeight = 20 + count * 30;
        GfxUtil.drawFrame(graphics, frameImages, 226217, 60, 320 - boxHeight >> 1, 120, boxHeight);
        for (int item = 0; item < count; item++) {
            graphics.setColor(0);
            graphics.drawString(TextData.menuItems[item], 120, (320 - boxHeight >> 1) + 10 + 30 * item, 17);
        }
        GfxUtil.drawShadowedString(graphics, TextData.menuItems[menuIndex], 120,
                (320 - boxHeight >> 1) + 10 + 30 * menuIndex, 0, 16777215, 17);
        GfxUtil.resetClip(graphics);
        if (menuPage == 0) {
            // Since >> binds looser than + and -, this is (320 + h - 10) / 2, which is 5 px above
            // the box bottom; for h=140 it gives 225.
            graphics.drawString("\u8fd4\u56de", 175, 320 - boxHeight + 2 * boxHeight - 10 >> 1, 40);
            graphics.drawString("\u786e\u5b9a", 65, 320 - boxHeight + 2 * boxHeight - 10 >> 1, 36);
            return;
        }
        // Pages 1 to 4 draw a smaller box over the menu: 1 shows the music state from musicOn, 2
        // the save dialog, 3 a two-choice prompt, 4 a notice with only a right-hand label.
        if (menuPage == 1) {
            GfxUtil.drawFrame(graphics, frameImages, 226217, 20, 133, 200, 54);
            graphics.setColor(16777215);
            if (musicOn) {
                graphics.drawString("\u97f3\u4e50\u5f00\u542f", 120, 144, 17);
                return;
            }
            graphics.drawString("\u97f3\u4e50\u5173\u95ed", 120, 144, 17);
            return;
        }
        if (menuPage == 2) {
            drawSaveDialog(graphics);
            return;
        }
        if (menuPage == 3) {
            GfxUtil.drawFrame(graphics, frameImages, 226217, 20, 133, 200, 54);
            graphics.setColor(16777215);
            graphics.drawString("\u662f\u5426\u8bfb\u6863\uff1f", 120, 144, 17);
            graphics.drawString("\u662f", 25, 182, 36);
            graphics.drawString("\u5426", 215, 182, 40);
            return;
        }
        if (menuPage == 4) {
            GfxUtil.drawFrame(graphics, frameImages, 226217, 20, 133, 200, 54);
            graphics.setColor(16777215);
            graphics.drawString("\u6ca1\u6709\u5b58\u6863", 120, 144, 17);
            graphics.drawString("\u8fd4\u56de", 215, 182, 40);
        }
    }

    /**
     * The frame is always centered on (120,160) at the given size; top moves only the text. Width
     * is estimated as the width of one CJK glyph times the count of non-'@' characters, so glyphs
     * are assumed to be the same width.
     */
    private void drawMessageBox(Graphics graphics, int top, int width, int height) {
        GfxUtil.drawFrame(graphics, frameImages, 1466771, 120 - width / 2, 160 - height / 2, width, height);
        // '@' marks a color code and takes no width when centering
        if (messageLines.length == 1) {
            int visibleChars = 0;
            for (int pos = 0; pos < messageLines[0].length(); pos++) {
                if (messageLines[0].charAt(pos) != '@') {
                    visibleChars++;
                }
            }
            int textWidth = font.charWidth('\u7b11') * visibleChars;
            // A single line is placed at top+22, 11 px lower than the first line of a multi-line
            // box; drawGame's call with top 126 puts it at y 148 inside a frame spanning 133..187.
            drawColoredText(graphics, messageLines[0], (240 - textWidth) / 2, top + 11 + 0 + 11, 16777215, 16711680,
                    messageLines[0].length());
            return;
        }
        for (int line = 0; line < messageLines.length; line++) {
            int visibleChars = 0;
            for (int pos = 0; pos < messageLines[line].length(); pos++) {
                if (messageLines[line].charAt(pos) != '@') {
                    visibleChars++;
                }
            }
            // Example: 10 characters with two '@' and 16-px glyphs give 128 px, so the line starts
            // at x 56; drawColoredText still receives the full length, including the '@' codes,
            // with white as base and red as accent.
            int textWidth = font.charWidth('\u7b11') * visibleChars;
            drawColoredText(graphics, messageLines[line], (240 - textWidth) / 2, top + 11 + line * 22, 16777215,
                    16711680, messageLines[line].length());
        }
    }
}
