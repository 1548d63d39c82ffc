package app.map;

import android.graphics.Bitmap;

import core.GameState;
import draw.SpriteDrawer;
import java.util.Vector;
import ralrarex.android.anim.Easing;
import ralrarex.android.geom.Rects;
import ralrarex.android.paint.ButtonPainter;
import ralrarex.android.scene.Scene;
import ralrarex.android.ui.DrawCanvas;
import ralrarex.android.ui.PanelFactory;
import ralrarex.android.util.Colors;
import app.model.Building;
import app.model.Horse;
import app.model.Trainee;
import world.Unit;
import world.grid.MapGrid;
import world.grid.Tile;

public final class BattleScreen extends GameScreen {
    private static final int[][] CELL_OFFSETS = {
            {3, 4},
            {0, 2},
            {0, 2},
            {0, 2},
            {0, 2},
            {0, 0},
            {0, 0},
            {0, 2},
            {0, 0},
    };
    private static int baseTick = 0;
    public static int headerHeight = 23;
    private static int viewWidth = 240;
    /**
     * With the default header this is 240 - 23 = 217.
     */
    private static int viewHeight = 240 - BattleScreen.headerHeight;

    public static boolean debugMode = false;

    private ActionKey actionKey;
    private ActionKey pendingActionKey;
    private int anchorIndex;
    private int animTick;
    private int lastPickSlot;
    private int[] cellFlags;
    private int cachedLeft;
    private int cachedTop;
    private int cursorMode;
    private int anchorRow;
    private int columnCount;
    private int state;
    private int bonusAmount;
    private int selectedIndex2;
    private int bannerTimer;
    private int buildingIndex;
    private boolean dragging;
    private int pulseTicks;
    private int animTick2;
    private int buildDirection;
    private boolean[][] blockedTiles;
    private int[][] cellLevels;
    private int clickCount;
    private int selectedIndex;
    private int cursorX;
    private int cursorRow;
    private int damageDealt;
    private int damageTaken;
    private int cursorX2;
    private int cursorY2;
    private int actionPoints;
    private boolean layoutDirty;
    private boolean showScrollHints;
    public int mode;
    public int buildCooldown;
    public Unit selectedUnit;
    public boolean flagged;
    public int cursorX1;
    public int cursorY1;
    public int frameLimit;
    public long elapsed;
    public int maxHp;
    private int[] moodLevels = new int[4];

    /**
     * The first and last rows match, so the tint wraps cleanly at midnight.
     */
    private int[][] dayNightKeyframes =
    {
        //{hour, r, g, b, alpha}
        {0, 0, 30, 60, 160},
        {4, 0, 30, 60, 160},
        {5, 0, 30, 60, 128},
        {6, 0, 0, 0, 0},
        {19, 0, 0, 0, 0},
        {20, 60, 30, 0, 128},
        {21, 0, 30, 60, 160},
        {24, 0, 30, 60, 160},
    };
    private int[][] regionRects;
    private int[] rowOffsets;
    private int[] columnOffsets;

    private void drawMap(DrawCanvas canvas) {
        int gamma = gameState.player.values[10] == 1 ? 1 : 0;
        // Increasing cursorX2 or cursorY2 moves the map left or up on screen.
        int originOffsetX = baseTick - cursorX2;
        int originOffsetY = headerHeight - cursorY2;

        int cursordw = 1;

        if (mode == 7) {
            cursordw = 0;
        }

        if (mode == 8) {
            cursordw = 0;
        }

        // cursorMode records how far the frame got. Each later assignment overwrites it, and 33
        // marks a finished pass.
        cursorMode = 3;
        if (!this.isReady()) {
            // While not ready, the banner jumps straight to fully shown or hidden instead of
            // sliding.
            if (bonusAmount > 0) {
                bannerTimer = 10;
            } else {
                bannerTimer = 0;
            }
        }

        Bitmap.Config format;
        if (gamma != 0) {
            format = Bitmap.Config.ARGB_8888;
        } else {
            format = Bitmap.Config.RGB_565;
        }
        // Both layers are larger than the screen by a factor of 100/60, plus one pixel. For
        // example, a 240-pixel side gives 240 * 100 / 60 + 1 = 401.
        int bb = Screen.getWidth() * 100 / 60 + 1, cc = Screen.getHeight() * 100 / 60 + 1;

        // recreate both off-screen layers when their size or pixel format no longer fits
        if (GameState.backBuffer == null || GameState.backBuffer.getWidth() != bb || GameState.backBuffer.getHeight() != cc
                || ((Bitmap) GameState.backBuffer.getBitmap()).getConfig() != format) {
            // The old canvases are disposed and the bitmaps recycled before new ones are made.
            // This assumes backScratch exists whenever backBuffer does.
            if (GameState.backBuffer != null) {
                GameState.backBufferGraphics.dispose();
                GameState.backBuffer.recycle();
                GameState.backScratchGraphics.dispose();
                GameState.backScratch.recycle();
            }
            GameState.backBufferGraphics = (GameState.backBuffer = PanelFactory.create(bb, cc, false, format)).getCanvas();
            // Formats with alpha are cleared to transparent. RGB_565 has no alpha channel, so it
            // is filled with opaque black instead.
            if (format == Bitmap.Config.ARGB_4444 || format == Bitmap.Config.ARGB_8888) {
                GameState.backBuffer.clear();
            } else {
                GameState.backBufferGraphics.setColorRgb(0, 0, 0);
                GameState.backBufferGraphics.fillRect(0, 0, bb, cc);
            }
            GameState.backScratchGraphics = (GameState.backScratch = PanelFactory.create(bb, cc, false, format)).getCanvas();
            if (format == Bitmap.Config.ARGB_4444 || format == Bitmap.Config.ARGB_8888) {
                GameState.backScratch.clear();
            } else {
                GameState.backScratchGraphics.setColorRgb(0, 0, 0);
                GameState.backScratchGraphics.fillRect(0, 0, bb, cc);
            }

            // This runs only right after reallocation, when both layers are blank.
            rebuildLayers();
            centerCursor();
        }

        // Modes outside 0 to 8 draw nothing.
        if (mode == 0 || mode == 6 || mode == 1 || mode == 3 || mode == 2 || mode == 5 || mode == 4 || mode == 7 || mode == 8) {
            // An exception ends this pass silently. Units after the failing one keep their
            // previous values.
            int unitIndex = 0;
            try {
                for (; unitIndex < gameState.units.size(); unitIndex++) {
                    Unit unit = (Unit) gameState.units.elementAt(unitIndex);

                    // Every unit starts hidden. Only collidable units are shown and shifted by the
                    // view origin.
                    unit.visible = false;
                    unit.stepCount = unit.slot;
                    unit.tileIndex = unit.initDefaults + 0 - unit.getLength();

                    if (unit.isCollidable()) {
                        unit.visible = true;
                        unit.applyOffset(originOffsetX, originOffsetY);
                    }
                }
            } catch (Exception ex) {
            }

            Tile activeTile = getTileAtCursor();

            cursorMode = 5;

            cursorMode = 6;
            if (this.isMenuState()) {
                if (Screen.hasFlag(17)) {
                    // With flag 17, the background is drawn oversized and scaled so it covers any
                    // screen size.
                    SpriteDrawer.draw(canvas, 17, -1000, -1000, 2000, 2000, 0, ButtonPainter.getDefault().scaled(40));
                } else {
                    SpriteDrawer.draw(canvas, 17, baseTick, headerHeight, viewWidth, viewHeight, 0, ButtonPainter.getDefault());
                }

                if (mode == 0) {
                    SpriteDrawer.draw(canvas, 4, baseTick, -200, viewWidth, headerHeight + 200 + 10, 22, ButtonPainter.get(32));
                }
            }

            // mapPanel must match the screen width and header height.
            if (Screen.getWidth() != gameState.mapPanel.getWidth() || headerHeight != gameState.mapPanel.getHeight()) {
                resetBounds();
            }
            gameState.updateMap();

            drawClock();

            // Only the header rows of mapPanel are drawn.
            canvas.drawBitmap(gameState.mapPanel, 0.0F, 0.0F, 0, 0, gameState.mapPanel.getWidth(), headerHeight);

            if (gamma != 0) {
                MapGrid grid = gameState.map;
                int offsetY = grid.offsetY;
                int scrollBase1 = grid.pixelHeight + offsetY - viewHeight - cursorY2;
                int scrollBase2 = Screen.getHeight() - viewHeight + 40;
                // The strip moves one pixel per ten pixels of scroll, clamped to [0, scrollBase2].
                // With screen height 240 and viewHeight 217, scrollBase2 = 63. Then scrollBase1 =
                // 0 gives toolbarY = 23 - 63 = -40, and scrollBase1 >= 630 gives toolbarY = 23.
                int toolbarY = Screen.getHeight() - 240 + headerHeight - GameState.clamp(scrollBase2 - scrollBase1 / 10, 0, scrollBase2);

                // sky tint interpolated between the two keyframes around the time of day
                int timeOfDay = gameState.getTimeOfDay();
                int tintAlpha = 0;
                int tintColor = 0;
                // Keyframe hours are turned into seconds, and the first keyframe later than the
                // current time is blended with the one before it. For 5:30 (19800 s), the pair is
                // 5h and 6h: percent = 1800 * 100 / 3600 = 50, alpha = (128 * 50 + 0 * 50) / 100 =
                // 64, color = (0, 15, 30). From 24h onward nothing matches, and both values stay
                // 0.
                for (int i = 1; i < dayNightKeyframes.length; ++i) {
                    if (timeOfDay >= dayNightKeyframes[i][0] * 60 * 60) {
                        continue;
                    }
                    // Consecutive keyframes must have distinct hours, or this divides by zero.
                    int percent = (timeOfDay - dayNightKeyframes[i - 1][0] * 60 * 60) * 100
                            / (dayNightKeyframes[i][0] * 60 * 60 - dayNightKeyframes[i - 1][0] * 60 * 60);
                    tintColor = DrawCanvas.rgb((dayNightKeyframes[i - 1][1] * (100 - percent) + dayNightKeyframes[i][1] * percent) / 100,
                            (dayNightKeyframes[i - 1][2] * (100 - percent) + dayNightKeyframes[i][2] * percent) / 100,
                            (dayNightKeyframes[i - 1][3] * (100 - percent) + dayNightKeyframes[i][3] * percent) / 100);
                    int startAlpha = dayNightKeyframes[i - 1][4] * (100 - percent);
                    tintAlpha = (dayNightKeyframes[i][4] * percent + startAlpha) / 100;
                    break;
                }

                canvas.clipRect((float) baseTick, (float) headerHeight, (float) viewWidth, (float) viewHeight);
                GameState.drawSprite(canvas, baseTick, toolbarY, gameState.ribbonSet.frames[0], 0, viewWidth);

                gameState.ribbonSet.drawIcon(canvas, baseTick, toolbarY, 0);

                // When the strip starts below the header, the gap above it is filled with flat sky
                // color.
                if (headerHeight < toolbarY) {
                    canvas.setColorRgb(98, 237, 253);
                    canvas.fillRect(baseTick, headerHeight, viewWidth, toolbarY - headerHeight);
                }

                // Between 6h and 19h both keyframes are black, so no tint pass is drawn.
                if (tintColor != DrawCanvas.rgb(0, 0, 0)) {
                    canvas.setBlend(1, tintAlpha, 255 - tintAlpha);
                    canvas.setColor(tintColor);
                    canvas.fillRect(baseTick, headerHeight, viewWidth, viewHeight);
                    canvas.resetPaint();
                }

                canvas.restore();
            }

            // the viewport is widened while drawing into the back buffer and restored afterwards
            int savedWidth = viewWidth;
            int savedHeight = viewHeight;
            DrawCanvas graphics = canvas;
            try {
                graphics = GlCanvas.beginCanvas(GameState.backBufferGraphics);

                viewWidth = scrollMax();
                viewHeight = progressPercent();

                Bitmap.Config config = ((Bitmap) GameState.backBuffer.getBitmap()).getConfig();
                // Only alpha formats are cleared every frame. An RGB_565 back buffer keeps earlier
                // pixels wherever this frame does not draw.
                if (config == Bitmap.Config.ARGB_4444 || config == Bitmap.Config.ARGB_8888) {
                    GameState.backBuffer.clear();
                }

                int[][] dirtyRegions = updateDirtyRects();
                // moodLevels is reused each frame to pass the widened view rectangle as x, y,
                // width, height.
                moodLevels[0] = baseTick;
                moodLevels[1] = headerHeight;
                moodLevels[2] = viewWidth;
                moodLevels[3] = viewHeight;

                drawVisible(moodLevels, dirtyRegions);

                int gammaFlag;
                if (activeTile != null) {
                    gammaFlag = 1;
                } else {
                    gammaFlag = 0;
                }

                if (gammaFlag != 0) {
                    if (mode == 0 || mode == 5) {
                        if (!activeTile.canAct()) {
                            gammaFlag = 0;
                        }

                        if (this.flagged || this.selectedUnit != null) {
                            gammaFlag = 0;
                        }
                    } else if (mode == 1 || mode == 2) {
                        // While a tile is under the cursor, these counters cycle through 0..19.
                        // Mode 3 advances only damageDealt.
                        clickCount = (clickCount + 1) % 20;
                        damageDealt = (damageDealt + 1) % 20;
                    } else if (mode == 4) {
                        clickCount = (clickCount + 1) % 20;
                        damageDealt = (damageDealt + 1) % 20;
                    } else if (mode == 3) {
                        damageDealt = (damageDealt + 1) % 20;
                    } else if (mode == 8) {
                        gammaFlag = 0;
                    }
                }

                // cursordw is 0 in modes 7 and 8. That suppresses the marker, the view
                // translation, both overlays and the bottom label.
                if (cursordw == 0) {
                    gammaFlag = 0;
                }

                cursorMode = 7;
                // In mode 1 the marker shows only during the second half of the 20-frame
                // clickCount cycle. The building preview below uses the first half, so the two
                // alternate every 10 frames.
                if (gammaFlag != 0 && (actionPoints > 0 || mode == 3 || mode == 1 || mode == 2 || mode == 4) && activeTile != null
                        && (mode != 1 || clickCount >= 10)) {
                    int markerY = activeTile.getPixelY() + originOffsetY;
                    if (!activeTile.isFree()) {
                        // On occupied tiles the marker is raised by the building's heightOffset.
                        markerY -= activeTile.getBuilding().heightOffset;
                    }
                    Tile poi = activeTile.getTarget();
                    if (mode == 3) {
                        int delay = poi.randomBelow(240) + 1;
                        // The frame advances once every 4 ticks. The sprite must have at least one
                        // frame, or the modulo throws ArithmeticException.
                        int frame = animTick / 4 % gameState.sprites.frames[37].getFrameCount();
                        // The event key is row * 100 + col, which keeps keys distinct only while
                        // col stays below 100.
                        gameState.addEvent(0, 5, activeTile.row * 100 + activeTile.col, delay, 39, frame, activeTile.getPixelX() + originOffsetX, markerY);
                    } else {
                        int delay = poi.randomBelow(240);
                        int frame = animTick / 4 % gameState.sprites.frames[43].getFrameCount();
                        gameState.addEvent(0, 5, activeTile.row * 100 + activeTile.col, delay, 43, frame, activeTile.getPixelX() + originOffsetX, markerY);

                        if (mode == 4 && buildingIndex == -1) {
                            gameState.addEvent(0, 5, activeTile.row * 100 + activeTile.col, activeTile.randomBelow(30) - 1, 41, 1,
                                    activeTile.getPixelX() + originOffsetX, activeTile.getPixelY() + originOffsetY - 5);
                        }
                    }
                }

                // && binds tighter than ||, so this runs in mode 2 always and in mode 3 only once
                // a start tile is chosen (selectedIndex != -1). The same grouping recurs below.
                if (mode == 2 || mode == 3 && selectedIndex != -1) {
                    for (int row = gameState.map.minRow; row <= gameState.map.maxRow; ++row) {
                        for (int col = gameState.map.minCol; col <= gameState.map.maxCol; ++col) {
                            Tile tile = gameState.map.tiles[row][col];
                            if (tile != null && (tile.hasFlag(8192) || tile.getStatus() == 0 && tile.isAlive())) {
                                int tileX = tile.getPixelX() + originOffsetX;
                                int tileY = tile.getPixelY() + originOffsetY;
                                // The test treats a tile as a 60 x 30 box anchored at its pixel
                                // position and skips tiles entirely outside the view.
                                if (baseTick <= tileX + 60 && headerHeight <= tileY + 30 && baseTick + viewWidth >= tileX && headerHeight + viewHeight >= tileY) {
                                    int delay = tile.getTarget().randomBelow(5);
                                    GameState game = this.gameState;
                                    int rowBase = tile.row * 100;
                                    game.addEvent(0, 5, tile.col + rowBase, delay, 38, 0, tileX, tileY);
                                }
                            }
                        }
                    }
                }

                for (int layer = 0; layer < 4; ++layer) {
                    gameState.scrollLayer(layer, originOffsetY * 100);
                }

                // With no dirty regions, the scratch layer is not redrawn, but it is still copied
                // below with its earlier contents. Each region gets its own clip, and its tint
                // index is offset by one from the main pass's 0.
                if (dirtyRegions != null) {
                    DrawCanvas scratch = GlCanvas.beginCanvas(GameState.backScratchGraphics);
                    try {
                        for (int region = 0; region < dirtyRegions.length; ++region) {
                            scratch.clipRect((float) dirtyRegions[region][0], (float) dirtyRegions[region][1], (float) dirtyRegions[region][2],
                                    (float) dirtyRegions[region][3]);
                            gameState.applyTint(scratch, region + 1, Colors.blend(-1, 1));
                            scratch.restore();
                        }
                    } finally {
                        // The scratch canvas is ended even if tinting throws.
                        GlCanvas.endCanvas(scratch);
                    }
                }
                graphics.drawBitmap(GameState.backScratch, baseTick, headerHeight, baseTick, headerHeight, viewWidth, viewHeight);

                graphics.clipRect((float) baseTick, (float) headerHeight, (float) viewWidth, (float) viewHeight);

                gameState.applyTint(graphics, 0, Colors.blend(-1, 5373953));

                if (mode == 1 || mode == 2 || mode == 3 && selectedIndex != -1) {
                    // This runs 14 steps ahead of damageDealt. Over 20 steps the sprite grows from
                    // scale 1.1 to 1.48 while alpha eases from 128 to 0.
                    int tx = (damageDealt + 14) % 20;
                    int id = 37;
                    int animFrameIndex = 0;
                    if (mode == 3) {
                        id = 39;
                        animFrameIndex = 1;
                        // With one frame or fewer, the index is pulled back to the last frame
                        // instead of 1.
                        if (1 >= gameState.sprites.frames[39].getFrameCount()) {
                            animFrameIndex = gameState.sprites.frames[39].getFrameCount() - 1;
                            id = 39;
                        }
                    }

                    int[] res = gameState.sprites.frames[id].getFrame(animFrameIndex, 0);
                    float scale = 1.1F + tx * 0.02F;
                    int alpha = Easing.easeInOutCubic(128, 0, 20, tx, 0);
                    int scaledWidth = (int) (res[4] * scale);
                    int scaledHeight = (int) (scale * res[5]);

                    int[] dmp = findCursorTile();
                    // findCursorTile returns column then row, while tiles is indexed [row][col].
                    if (this.gameState.map.isInside(dmp[0], dmp[1])) {
                        graphics.setAlpha(1, alpha);
                        Tile cursorTile = gameState.map.tiles[dmp[1]][dmp[0]];
                        if (mode == 2 || mode == 3 && selectedIndex != -1) {
                            cursorTile = currentTile();
                        }
                        // The enlarged sprite stays centered on the tile. For a 60-pixel width at
                        // scale 1.1 it is 66 wide, shifted (60 - 66) / 2 = -3.
                        int cx1 = cursorTile.x + originOffsetX + (res[4] - scaledWidth) / 2;
                        int cy1 = cursorTile.y + originOffsetY - cursorTile.getHeight();
                        GameState.drawSpriteSized(graphics, cx1, (res[5] - scaledHeight) / 2 + cy1, gameState.sprites.frames[id], animFrameIndex, scaledWidth, scaledHeight);
                        graphics.resetPaint();
                    }
                }

                if (checkFlag(393216, 0) == 1) {
                    graphics.setBlend(1, 96, 159);
                    gameState.applyTint(graphics, 0, 2050);
                    graphics.setBlend(0, 255, 0);
                }

                cursorMode = 20;
                if (gammaFlag != 0 && buildingIndex != -1 && (mode == 1 || mode == 4 && buildingIndex != -1) && clickCount < 10 && activeTile != null) {
                    Building selObj = gameState.buildings[buildingIndex];
                    if (mode != 2 || selectedIndex == -1) {
                        gameState.drawBuilding(graphics, selObj, activeTile.getPixelX() + originOffsetX, activeTile.getPixelY() + originOffsetY, buildDirection, false, animTick);
                    }
                }

                if (cursordw != 0 && mode != 6) {
                    gameState.applyTint(graphics, 0, 5373953);
                }

                cursorMode = 26;
                if (mode == 1) {
                    // Mode 1 requires buildingIndex to be a valid index into buildings.
                    Building selObj = gameState.buildings[buildingIndex];
                    if (activeTile != null && selObj.hasFlag(512)) {
                        gameState.drawText(graphics, 20, ":", selObj.description, "", activeTile.getPixelX() + 60 + 11 + originOffsetX, activeTile.getPixelY() - 14 + originOffsetY, 2, 4);
                    }
                }

                if (mode == 2 || mode == 3 && selectedIndex != -1) {
                    Vector attackable = getTilesInRange();

                    for (int n = 0; n < attackable.size(); ++n) {
                        int[] cell = (int[]) attackable.elementAt(n);
                        Tile tile = gameState.map.tiles[cell[1]][cell[0]];
                        int xx = tile.getPixelX() + originOffsetX;
                        int yy = tile.getPixelY() + originOffsetY;

                        graphics.setColorRgb(255, 0, 0);

                        int[] bounds = gameState.getSpriteBounds(gameState.sprites.frames[20], xx, yy, 0);

                        if (Rects.overlaps(baseTick, headerHeight, viewWidth, viewHeight, bounds[0], bounds[1], bounds[2], bounds[3])) {
                            gameState.sprites.frames[20].draw(graphics, xx, yy, gameState.sprites.palette, 0);
                        }

                        // With a single target cell, edge flag 0 draws the full inset outline and
                        // edge flag 3 draws a small diamond, and both end the loop. Otherwise
                        // cell[2] is overwritten in the stored entry to pick a side pair.
                        if (attackable.size() == 1) {
                            int edge = gameState.map.getFlags(cell[0], cell[1], 65);

                            if (edge == 0) {
                                graphics.drawLine(xx + 22 + 8, yy + 15 + 11 - 4, xx + 30 + 22 + 8, yy + 11 - 4);
                                graphics.drawLine(xx + 30, yy + 30, xx + 60, yy + 15);
                                graphics.drawLine(xx, yy + 15, xx + 30, yy + 30);
                                graphics.drawLine(xx + 30 - 22 - 8, yy + 11 - 4, xx + 60 - 22 - 8, yy + 15 + 11 - 4);
                                break;
                            }
                            if (edge == 3) {
                                graphics.drawLine(xx + 30, yy + 30, xx + 30 - 8, yy + 30 - 4);
                                graphics.drawLine(xx + 30, yy + 30, xx + 30 + 8, yy + 30 - 4);
                                graphics.drawLine(xx + 30, yy + 30 - 8, xx + 30 - 8, yy + 30 - 4);
                                graphics.drawLine(xx + 30, yy + 30 - 8, xx + 30 + 8, yy + 30 - 4);
                                break;
                            }
                            if (edge == 1) {
                                cell[2] = 0;
                            } else {
                                cell[2] = 4;
                            }
                        }

                        // Tiles are 60 x 30 diamonds with corners (0,15), (30,0), (60,15) and
                        // (30,30). Directions up to 3 draw the right-hand pair of edges, and
                        // higher values draw the left-hand pair.
                        if (cell[2] <= 3) {
                            graphics.drawLine(xx + 22, yy + 15 + 11, xx + 30 + 22, yy + 11);
                            graphics.drawLine(xx + 30, yy + 30, xx + 60, yy + 15);
                        } else {
                            graphics.drawLine(xx, yy + 15, xx + 30, yy + 30);
                            graphics.drawLine(xx + 30 - 22, yy + 11, xx + 60 - 22, yy + 15 + 11);
                        }
                    }
                }

                if (cursordw != 0 && mode != 6) {
                    // This undoes the view offset applied for this pass.
                    gameState.translateView(graphics, -originOffsetX, -originOffsetY);
                }

                if (GameState.isActive(this) && cursordw != 0 && !flagged && actionPoints > 0 && selectedUnit != null && isNotState6()) {
                    // This is a y position taken from tileIndex, raised 10 more pixels when the
                    // unit's mode is 3.
                    int hp = selectedUnit.tileIndex + originOffsetY - 4;
                    if (selectedUnit.mode == 3) {
                        hp -= 10;
                    }
                    gameState.overlay.drawOverlay(graphics, selectedUnit.actions[0][5], hp, 14, 0);
                }
                if (GameState.isActive(this) && cursordw != 0 && actionPoints > 0 && !flagged && isNotState6()) {
                    // Modes 1, 3 and 4 show the free cursor when no tile is selected or the tile
                    // is not blocked. During a build cooldown, mode 1 always shows state 0.
                    int freeCursor = (mode == 1 || mode == 3 || mode == 4) && (activeTile == null || !blockedTiles[activeTile.row][activeTile.col]) ? 1 : 0;
                    int cursorState = mode == 1 && buildCooldown > 0 ? 0 : freeCursor;
                    gameState.overlay.drawOverlay(graphics, gameState.player.values[4] + originOffsetX, gameState.player.values[5] + originOffsetY, 13, cursorState);
                }
                cursorMode = 31;

                cursorMode = 32;
                graphics.restore();
            } finally {
                GlCanvas.endCanvas(graphics);
                viewWidth = savedWidth;
                viewHeight = savedHeight;
                // The blit runs after the restore, so it scales the widened source area
                // (scrollMax() by progressPercent()) down to the normal view rectangle.
                canvas.drawBitmap(GameState.backBuffer, baseTick, headerHeight, viewWidth, viewHeight, baseTick, headerHeight, scrollMax(), progressPercent());
            }

            canvas.setColorRgb(0, 0, 0);
            // This is a half-pixel black line centered on the header boundary.
            canvas.fillRect(0.0F, headerHeight - 0.25F, Screen.getWidth(), 0.5F);

            canvas.clipRect((float) baseTick, (float) headerHeight, (float) viewWidth, (float) viewHeight);
            // pulseTicks is not reset here. Arrows stay opaque for 20 ticks, fade over the next
            // 20, and are then skipped.
            if ((mode == 1 || mode == 2 || mode == 3 || mode == 4) && Screen.hasFlag(17) && !dragging && showScrollHints) {
                pulseTicks++;
                int alpha = 0xff;
                if (pulseTicks > 20) {
                    alpha = Easing.easeInOutCubic(0xff, 0, 20, pulseTicks - 20, 0);
                }

                if (alpha > 0) {
                    canvas.setAlpha(1, alpha);

                    int[] dmp = findCursorTile();
                    int[] screenPos = gameState.toScreen(dmp[0], dmp[1]);
                    // maxHp acts as a percentage scale here, so 100 leaves positions unchanged.
                    int arrowX = baseTick + (screenPos[0] + 30 - cursorX2) * this.maxHp / 100;
                    int arrowY = headerHeight + (screenPos[1] + 15 - cursorY2) * this.maxHp / 100;
                    gameState.sprites.drawIcon(canvas, arrowX + 60, arrowY - 30, 25, 0);
                    gameState.sprites.drawIcon(canvas, arrowX + 60, arrowY + 30, 25, 1);
                    gameState.sprites.drawIcon(canvas, arrowX - 60, arrowY + 30, 25, 2);
                    gameState.sprites.drawIcon(canvas, arrowX - 60 - 2, arrowY - 30 - 7, 25, 3);
                    canvas.resetPaint();
                }

                // scroll hints along the edges the pointer is close to
                int mouseX = Screen.mouseX;
                int mouseY = Screen.mouseY;
                int xx = viewWidth;
                int yy = viewHeight - 22;
                // Hints appear when the pointer is within 24 pixels of an edge. yy excludes the
                // 22-pixel bottom bar.
                if (mouseY < headerHeight + 24) {
                    GameState.drawSpriteSized(canvas, baseTick, headerHeight, gameState.sprites.frames[23], 0, xx, -1);
                    gameState.sprites.drawIcon(canvas, baseTick + xx / 2, headerHeight, 24, 0);
                }
                if (mouseX > baseTick + xx - 24) {
                    GameState.drawSpriteSized(canvas, baseTick + xx, headerHeight, gameState.sprites.frames[23], 1, -1, yy);
                    gameState.sprites.drawIcon(canvas, baseTick + xx, headerHeight + yy / 2, 24, 1);
                }
                if (mouseY > headerHeight + yy - 24) {
                    GameState.drawSpriteSized(canvas, baseTick, headerHeight + yy, gameState.sprites.frames[23], 2, xx, -1);
                    gameState.sprites.drawIcon(canvas, baseTick + xx / 2, headerHeight + yy, 24, 2);
                }
                if (mouseX < baseTick + 24) {
                    GameState.drawSpriteSized(canvas, baseTick, headerHeight, gameState.sprites.frames[23], 3, -1, yy);
                    gameState.sprites.drawIcon(canvas, baseTick, headerHeight + yy / 2, 24, 3);
                }
            }
            canvas.restore();

            if (gameState.hasFlag(512) || gameState.player.values[17] > 0) {
                int headerX = Screen.getWidth() - 52 - 1;
                int headerY = headerHeight + 1;
                gameState.overlay.drawOverlay(canvas, headerX, headerY, 45, 1);
                gameState.drawNumber(canvas, 44, (long) gameState.player.values[17], (float) (headerX + 48 - 1), (float) (headerY + 4), 0, 4);
                // Bit 0x200 in values[6] is set before the message. The message appears only while
                // gameState.hasFlag(512) is false.
                if (!gameState.hasFlag(512)) {
                    gameState.player.values[6] |= 0x200;
                    gameState.showMessage(174, "马奖牌" + '\t' + gameState.player.values[17]);
                }
            }

            Scene scene = SceneManager.current();
            int yGlobal;
            if (this.isReady()) {
                yGlobal = headerHeight + 1;
            } else if (scene.getKind() == 5 && ((ActionKey) scene).step == 2) {
                int stackHeight = 0;
                if (gameState.player.values[19] != -1) {
                    stackHeight = 15;
                }
                if (bannerTimer != 0) {
                    stackHeight += 28;
                }
                // The 3-pixel gap is added only when both rows are shown. For example, 15 + 28 + 3
                // = 46 gives yGlobal = height - 68.
                int totalHeight = gameState.player.values[19] != -1 && bannerTimer != 0 ? stackHeight + 3 : stackHeight;
                yGlobal = Screen.getHeight() - 22 - totalHeight;
            } else {
                // MAX_VALUE means neither the bonus banner nor the trainee row is drawn.
                yGlobal = Integer.MAX_VALUE;
            }

            // Otherwise the timer moves one step per frame toward 10 while a bonus is pending, and
            // toward 0 when there is none.
            if (bonusAmount == 0) {
                bannerTimer = GameState.max(bannerTimer - 1, 0);
            } else {
                bannerTimer = GameState.min(bannerTimer + 1, 10);
            }

            if (yGlobal != Integer.MAX_VALUE) {
                if (bannerTimer != 0) {
                    int slide;
                    if (bonusAmount == 0) {
                        slide = -80;
                    } else {
                        slide = 80;
                    }
                    // The banner slides from x = -95 to 0 over 8 steps, starting at timer value 2.
                    int bannerX = Easing.easeInOutCubic(-95, 0, 8, bannerTimer - 2, slide);
                    // Icon 1 means equal to values[1], icon 2 means one above it, and anything
                    // else uses value + 3.
                    int icon = selectedIndex2 == gameState.player.values[1] ? 1 : selectedIndex2 == gameState.player.values[1] + 1 ? 2 : selectedIndex2 + 3;
                    gameState.sprites.drawIcon(canvas, bannerX, yGlobal, 9, icon);

                    gameState.sprites.drawIcon(canvas, bannerX + 73, yGlobal + 2, 7);
                    int remaining = bonusAmount;
                    int digitX = bannerX + 65;
                    // Digits are drawn right to left, 5 pixels apart. For 125: 5 at +65, 2 at +60,
                    // 1 at +55. A zero amount draws no digits.
                    while (remaining > 0) {
                        int v = remaining % 10;
                        gameState.sprites.drawIcon(canvas, digitX, yGlobal + 3, 8, v);
                        remaining /= 10;
                        digitX -= 5;
                    }
                    // The next row moves down by up to 31 pixels as the banner eases in.
                    yGlobal += Easing.easeInOutCubic(0, 31, 10, bannerTimer, slide);
                }

                if (gameState.player.values[19] != -1) {
                    Trainee trainee = gameState.trainees[gameState.player.values[19]];
                    int icon = trainee.cooldowns[0] == gameState.player.values[1] ? 1 : trainee.cooldowns[0] == gameState.player.values[1] + 1 ? 2 : trainee.cooldowns[0] + 3;
                    gameState.sprites.drawIcon(canvas, 0.0F, yGlobal, 10, icon);
                }
            }

            // The strip is at least 2 * margin + 240 wide. tb is its inner width and tc its inner
            // right edge.
            int stripRight = GameState.max(Screen.getWidth(), Screen.getMargin() * 2 + 240);
            int yy = Screen.getMargin();
            int tb = stripRight - yy * 2;
            int tc = stripRight - yy;

            //bottom
            DrawCanvas drawable = gameState.beginLayer(canvas);
            int td = Screen.getHeight() + 0;
            if (mode == 0 && isReady()) {
                if (selectedUnit != null) {
                    if (selectedUnit.mode != 0) {
                        if (selectedUnit.mode == 1) {
                            td -= 22;
                            final Horse sh = selectedUnit.cargo;
                            int n = Screen.getHeight() - 17 + 1;

                            GameState.drawSpriteSized(drawable, yy, Screen.getHeight() - 22, gameState.sprites.frames[42], 0, tb, -1);

                            drawable.setColorRgb(0, 0, 0);
                            drawable.fillRect(yy + 27 - 6, n, 3.0F, 12.0F);
                            // Bar height scales to 14 pixels. For example, 50 of 100 gives 7. A
                            // maximum of 0 throws ArithmeticException.
                            int barHeight = sh.stats[0] * 14 / sh.getMaxStat(0);

                            drawable.setColorRgb(255, 169, 248);
                            drawable.fillRect(yy + 27 - 7, n + 12 - barHeight, 1.0F, barHeight);
                            drawable.setColorRgb(218, 0, 158);
                            drawable.fillRect(yy + 27 - 7 + 1, n + 12 - barHeight, 2.0F, barHeight);
                            drawable.setColorRgb(249, 0, 237);
                            drawable.fillRect(yy + 27 - 7 + 3, n + 12 - barHeight, 1.0F, barHeight);

                            gameState.drawHorseIcon(drawable, yy + 11, n + 15, sh, 11, 0);

                            // When values[10] is 1, a one-pixel black shadow is drawn on three
                            // sides first. This is the same setting that picks ARGB_8888.
                            if (gameState.player.values[10] == 1) {
                                drawable.setColorRgb(0, 0, 0);
                                drawable.drawString(sh.name, yy + 27, n + 1);
                                drawable.drawString(sh.name, yy + 27 + 1, n + 1);
                                drawable.drawString(sh.name, yy + 27 + 1, n);
                            }
                            drawable.setColorRgb(255, 255, 255);

                            drawable.drawString(sh.name, yy + 27, n);

                            if (sh.hasPartner) {
                                drawable.setColorRgb(200, 255, 255);
                                drawable.drawString(sh.describeAge(false), tc - 8, n, 4);
                            } else {
                                drawable.setColorRgb(200, 255, 255);
                                drawable.drawString("疲劳", yy + 104, n);
                                gameState.drawHorseRange(drawable, yy + 133, n, tb - 133 - 57, sh.getStat(1), 1, sh);

                                gameState.overlay.drawOverlay(drawable, tc - 8, n + 12, 94, sh.maturity, 68);
                            }
                        }
                    }
                }
            }
            if (mode == 1) {
                Building selObj = gameState.buildings[buildingIndex];
                String name = selObj.name;
                int costValue = selObj.cost;
                GameState.drawSpriteSized(drawable, yy, Screen.getHeight() - 22, gameState.sprites.frames[42], 0, tb, -1);

                if (buildCooldown > 0) {
                    String message = selObj.built == 0 ? formatLocalized("<0>建筑完毕", name) : formatLocalized("<0>建造中", name);
                    drawable.setColorRgb(255, 255, 255);
                    drawable.drawString(message, yy + 8, Screen.getHeight() - 17 + 1);
                } else {
                    int errorCode = -1;
                    int price = -1;
                    Tile cursorTile = this.getTileAtCursor();

                    if (cursorTile != null) {
                        // On a blocked tile the coordinates and the price are shown. Otherwise the
                        // error code comes from cellLevels. No tile under the cursor gives code 1.
                        if (blockedTiles[cursorTile.row][cursorTile.col]) {
                            drawable.setColorRgb(255, 255, 255);
                            drawable.drawString(formatLocalized("住所(<0>,<1>)", (int) cursorTile.col + "\t" + (int) cursorTile.row), yy + 8,
                                    Screen.getHeight() - 17 + 1);
                            price = costValue;
                        } else {
                            errorCode = cellLevels[cursorTile.row][cursorTile.col];
                        }
                    } else {
                        errorCode = 1;
                    }

                    if (price != -1) {
                        String priceText = formatYuan((long) price);
                        // A price above limits[0] is shown in red, otherwise in cyan. The same
                        // rule is used in modes 2, 3 and 4.
                        if (price > gameState.player.limits[0]) {
                            drawable.setColor(DrawCanvas.rgb(200, 0, 0));
                        } else {
                            drawable.setColor(DrawCanvas.rgb(0, 200, 200));
                        }
                        drawable.drawString(priceText, tc - 8, Screen.getHeight() - 17 + 1, 4);
                    }
                    if (errorCode != -1) {
                        String message = buildErrorMessage(errorCode);
                        drawable.setColorRgb(255, 255, 255);
                        drawable.drawString(message, yy + 8, Screen.getHeight() - 17 + 1);
                    }
                }
            }
            if (mode == 3) {
                GameState.drawSpriteSized(drawable, yy, Screen.getHeight() - 22, gameState.sprites.frames[42], 0, tb, -1);
                Tile cursorTile = this.getTileAtCursor();
                int cost;
                if (selectedIndex == -1) {
                    String name;
                    if (cursorTile != null && cursorTile.getBuilding() != null && blockedTiles[cursorTile.row][cursorTile.col]) {
                        Building building = cursorTile.getBuilding();
                        name = building.name;
                        cost = building.removeCost;
                    } else {
                        name = null;
                        cost = -1;
                    }
                    if (name != null) {
                        drawable.setColorRgb(255, 255, 255);
                        drawable.drawString(formatLocalized("拆除『<0>』", name), yy + 8, Screen.getHeight() - 17 + 1);
                    }
                } else {
                    drawable.setColorRgb(255, 255, 255);
                    drawable.drawString("要拆除到哪里为止？", yy + 8, Screen.getHeight() - 17 + 1);
                    cost = totalCostOfType(damageTaken);
                }
                if (cost > 0) {
                    String costText = formatYuan((long) cost);
                    if (cost > gameState.player.limits[0]) {
                        drawable.setColor(DrawCanvas.rgb(200, 0, 0));
                    } else {
                        drawable.setColor(DrawCanvas.rgb(0, 200, 200));
                    }
                    drawable.drawString(costText, tc - 8, Screen.getHeight() - 17 + 1, 4);
                }
            }
            if (mode == 2) {
                String name2 = gameState.buildings[buildingIndex].name;
                GameState.drawSpriteSized(drawable, yy, Screen.getHeight() - 22, gameState.sprites.frames[42], 0, tb, -1);

                if (selectedIndex == -1) {
                    drawable.setColorRgb(255, 255, 255);
                    drawable.drawString(formatLocalized("要从哪里开始铺<0> ？", name2), yy + 8, Screen.getHeight() - 17 + 1);
                } else {
                    drawable.setColorRgb(255, 255, 255);
                    drawable.drawString("要铺到哪里为止？", yy + 8, Screen.getHeight() - 17 + 1);
                    int x = getStatusValue();
                    if (x != -1) {
                        String costText = formatYuan((long) x);
                        if (x > gameState.player.limits[0]) {
                            drawable.setColor(DrawCanvas.rgb(200, 0, 0));
                        } else {
                            drawable.setColor(DrawCanvas.rgb(0, 200, 200));
                        }
                        drawable.drawString(costText, tc - 8, Screen.getHeight() - 17 + 1, 4);
                    }
                }
            }

            if (mode == 4) {
                GameState.drawSpriteSized(drawable, yy, Screen.getHeight() - 22, gameState.sprites.frames[42], 0, tb, -1);
                Tile cursorTile = this.getTileAtCursor();
                int x;
                if (buildingIndex == -1) {
                    String name2 = null;
                    if (cursorTile != null && cursorTile.getBuilding() != null && blockedTiles[cursorTile.row][cursorTile.col]) {
                        name2 = cursorTile.getBuilding().name;
                    }
                    if (name2 != null) {
                        drawable.setColorRgb(255, 255, 255);
                        String message = formatLocalized("『<0>』配置替换", name2);
                        drawable.drawString(message, yy + 8, Screen.getHeight() - 17 + 1);
                        // Swapping costs a fixed 5000. A value of -1 hides the price.
                        x = 5000;
                    } else {
                        drawable.setColorRgb(255, 255, 255);
                        drawable.drawString("要和哪一个设施进行配置替换？", yy + 8, Screen.getHeight() - 17 + 1);
                        x = -1;
                    }
                } else {
                    drawable.setColorRgb(255, 255, 255);
                    // On the tile the building came from, a matching direction prompts a move and
                    // a different one prompts a rotation. Neither shows a cost.
                    if (cursorTile != null && cursorTile.col == cursorX && cursorTile.row == cursorRow) {
                        if (buildDirection == cursorTile.getDirection()) {
                            drawable.drawString("要移动到哪里？", yy + 8, Screen.getHeight() - 17 + 1);
                            x = -1;
                        } else {
                            drawable.drawString("旋转到这个方向", yy + 8, Screen.getHeight() - 17 + 1);
                            x = -1;
                        }
                    } else {
                        drawable.drawString("要在哪里配置？", yy + 8, Screen.getHeight() - 17 + 1);
                        x = 5000;
                    }
                }
                if (x > 0) {
                    String costText = formatYuan((long) x);
                    if (x > gameState.player.limits[0]) {
                        drawable.setColor(DrawCanvas.rgb(200, 0, 0));
                    } else {
                        drawable.setColor(DrawCanvas.rgb(0, 200, 200));
                    }
                    drawable.drawString(costText, tc - 8, Screen.getHeight() - 17 + 1, 4);
                }
            }

            //bottom label
            if (GameState.isActive(this) && cursordw != 0 && (mode == 0 || mode == 1 || mode == 2 || mode == 3)) {
                int m = -1;
                if (mode != 0) {
                    m = 100;
                }

                // In modes 1 to 3 the label sits above the 22-pixel bar. In mode 0, td already
                // shrank when the horse bar was drawn.
                if (mode == 1 || mode == 2 || mode == 3) {
                    td -= 22;
                }
                drawable.clipRect((float) baseTick, (float) headerHeight, (float) viewWidth, (float) (td - headerHeight));

                gameState.drawFooter(drawable, td, m);
                gameState.drawFooterFlag(drawable, td, true, m);

                drawable.restore();
            }

            if (mode == 7) {
                // Mode 7 requires selectedUnit to be set.
                int cx1 = (int) selectedUnit.posX2 + originOffsetX;
                int cy1 = (int) selectedUnit.posY2 + originOffsetY;
                int panelX = cx1 - 80 - 5;
                if (panelX < 0) {
                    panelX = 0;
                }
                // The panel is 170 pixels wide. It is kept at or right of x = 0, then pulled left
                // to end at the screen edge. For example, cx1 = 50 gives panelX = -35, so it
                // becomes 0.
                int left = panelX + 160 + 10 >= Screen.getWidth() ? Screen.getWidth() - 170 : panelX;
                int panelY = cy1 - 60 - 30;
                // If the panel would overlap the header, it goes 10 pixels below the unit instead.
                int top = panelY < headerHeight ? cy1 + 10 : panelY;

                int selectX = 0;
                int selectY = 0;
                for (int m = 0; m < 2; ++m) {
                    // Each 80 x 60 card grows out of the unit's position toward its slot. The
                    // second card sits 90 pixels right of the first.
                    int bOffsetX = Easing.easeInOutCubic(cx1, left + 40 + m * 90, 2, anchorIndex, 80);
                    int bOffsetY = Easing.easeInOutCubic(cy1, top + 30, 2, anchorIndex, 80);
                    int bWidth = Easing.easeInOutCubic(0, 80, 2, anchorIndex, 80);
                    int bHeight = Easing.easeInOutCubic(0, 60, 2, anchorIndex, 80);

                    if (bWidth * bHeight > 0) {
                        int bRow = bOffsetX - bWidth / 2;
                        int bCol = bOffsetY - bHeight / 2;
                        drawable.setBlend(1, 220, 35);
                        this.gameState.clipRectOf(drawable, bRow, bCol, bRow + bWidth, bCol + bHeight);
                        SpriteDrawer.draw(drawable, 3, bRow, bCol, bWidth, bHeight, 0x100000 | m);
                        drawable.resetPaint();

                        // The card matching values[70] gets the green frame and sets the pointer
                        // position.
                        if (gameState.player.values[70] == m) {
                            drawable.setBlend(1, 96, 255);
                            drawable.setColorRgb(0, 255, 0);
                            drawable.drawRect(bRow + 3, bCol + 3, bRow + bWidth - 3, bCol + bHeight - 3);
                            drawable.resetPaint();
                            selectX = bRow + bWidth;
                            selectY = bCol + (bHeight - 20) / 2;
                        }

                        if (anchorIndex >= 2) {
                            drawable.setPen(GameState.dimPen);
                            drawable.drawLine(bRow + 2, bCol + bHeight - 20, bRow + bWidth - 3, bCol + bHeight - 20);
                            String title;
                            if (m == 0) {
                                this.gameState.drawPortrait(drawable, bRow + bWidth / 2, bCol + bHeight - 23 + 2, 2, gameState.getFrameIndex(2, anchorIndex), selectedUnit.typeIndex);
                                title = gameState.unitNames[selectedUnit.typeIndex].label;
                            } else {
                                this.gameState.drawHorseIcon(drawable, bRow + bWidth / 2, bCol + bHeight - 23 - 2, selectedUnit.cargo, 0, 5);
                                gameState.drawHorseIcon(drawable, bRow + bWidth / 2, bCol + bHeight - 23 - 2, selectedUnit.cargo, 2, gameState.getAnimIndex(2, anchorIndex, 5));
                                title = selectedUnit.cargo.name;
                            }

                            bRow += 5;
                            int textWidth = bWidth - 10;
                            int textY = bCol + bHeight - 16;
                            int titleWidth = drawable.getFont().stringWidth(title);

                            // titles wider than the card scroll left and back again
                            int textX;
                            // Titles more than 3 pixels wider than the card use a 160-tick cycle.
                            // They hold for ticks 0 to 19, scroll left one pixel per tick during
                            // 20 to 99, then return. With overflow 30, tick 50 shifts by 30 and
                            // tick 110 by 20.
                            if (titleWidth > textWidth + 3) {
                                int time = anchorIndex % 160;
                                int overflow = titleWidth - textWidth;
                                if (20 <= time && time < 100) {
                                    textX = bRow - GameState.min(time - 20, overflow);
                                } else {
                                    textX = bRow;
                                }
                                if (100 <= time && time < 160) {
                                    time -= 100;
                                    textX -= GameState.max(overflow - time, 0);
                                }
                            } else {
                                textX = (textWidth - titleWidth) / 2 + bRow;
                            }
                            drawable.setClip(bRow, 0.0F, textWidth, Screen.getHeight());
                            drawable.setColorRgb(30, 30, 30);
                            drawable.drawString(title, textX, textY);
                            drawable.clipEnd();
                        }
                    }
                }
                if (anchorIndex >= 2) {
                    gameState.overlay.drawOverlay(drawable, selectX - 5, selectY, 0, anchorIndex);
                }
            }
            if (mode == 6) {
                // The black cover fades from 255 to 0 over 5 steps of anchorIndex.
                int fade = Easing.easeInOutCubic(0xff, 0, 5, anchorIndex, 0);
                drawable.setBlend(1, fade, 255 - fade);
                drawable.setColor(DrawCanvas.rgb(0, 0, 0));
                drawable.fillRect(0.0F, 0.0F, Screen.getWidth(), Screen.getHeight());
                drawable.setBlend(0, 255, 0);
            }
        }

        cursorMode = 33;
    }
}
