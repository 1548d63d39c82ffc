/*
 * Record screen with two pages, the record value and the peak funds, switched with two keys and
 * closed through GameState.isTriggered(2). onCreate gathers candidate horse indices from factors
 * and eligible character indices, and picks one of each at random. From these it builds a randomly
 * styled horse on the matching base horse and appends it to the shared horse list. onPaint draws
 * that horse next to the record holder's name, and onPause removes it again and releases the
 * panel. onCreate sets mode to 0, and only mode 0 draws or reads input.
 */
package app.map;

import app.core.ArrayUtil;
import app.core.GameState;
import app.model.Factor;
import app.model.Horse;
import app.model.Apprentice;
import app.map.view.SpriteDrawer;

import java.util.Vector;

import ralrarex.android.io.ArchiveStore;
import ralrarex.android.ui.DrawCanvas;
import ralrarex.android.ui.FontMetrics;
import ralrarex.android.ui.UiPanel;

public final class RankForm extends GameScreen {
    private static final int[][] SLOT_PAIRS = { { 0, 2 } };
    private int frameCount;
    private int blinkFrame;
    private int pageIndex;
    private int pendingType;
    private int pendingSlot;
    private int mode;
    private UiPanel rankPanel;

    public RankForm() {
        super(0x4);
    }

    @Override
    public final void onPaint(DrawCanvas canvas) {
        super.onPaint(canvas);
        // Centres a 240 by 240 area on the screen, 13 pixels lower; a 480-wide screen gives an x
        // origin of 120. The finally block resets the origin even if drawing throws.
        canvas.setOrigin((Screen.getWidth() - 240) / 2 + 0, (Screen.getHeight() - 240) / 2 + 13);

        try {
            FontMetrics font = canvas.getFontMetrics();
            long value = Game.getRecordValue();
            if(this.pageIndex == 1) {
                value = Game.getPeakFunds();
            }

            if(this.mode == 0) {
                Game.drawText(canvas, 200, 170, 0, "" + (this.pageIndex + 1) + "/2");
                // frameCount % 20 / 5 runs from 0 to 3, so the two arrows step outward by up to 3
                // pixels over each 20 frames; at frameCount 17 they sit at x 41 and 196.
                SpriteDrawer.draw(canvas, 1, 44 - this.frameCount % 20 / 5, 42, Game.assets.images[5], 3, 16, null);
                SpriteDrawer.draw(canvas, 1, this.frameCount % 20 / 5 + 193, 42, Game.assets.images[5], 1, 18, null);
                String title = "";
                if(this.pageIndex == 1) {
                    title = formatLabel("<0>\u5e74\u4e3a\u6b62\u7684\u6700\u9ad8\u8d44\u91d1", 15);
                }

                canvas.setColor(DrawCanvas.rgb(60, 100, 200));
                canvas.drawString(title, 120.0F - font.stringWidth(title) / 2.0F, 59.0F);
                this.rankPanel.draw(canvas, 29.0F, 78.0F, 0);
                this.rankPanel.drawFrame(canvas, 45.0F, 145.0F, 4, this.blinkFrame);
                this.rankPanel.drawFrame(canvas, 195.0F, 145.0F, 5, this.blinkFrame);
                // Both frame parts share one counter, wrapped by the frame count of part 4.
                this.blinkFrame = (this.blinkFrame + 1) % this.rankPanel.parts[4].frameCount();
                String holder = Game.saveData.recordNames[0 + this.pageIndex];
                // A record holder other than the default gets the temporary horse drawn
                if(!holder.equals(GameState.defaultRecordNames[0 + this.pageIndex]) && this.pendingSlot != -1) {
                    Game.drawHorse(canvas, 120, 147, (Horse) Game.horseList.lastElement(), 9, Game.animFrame(9, this.frameCount, 1), this.pendingSlot);
                    Game.drawEffect(canvas, 122, 105, 0, this.frameCount);
                }
                // Drawing panel layer 0 before the horse and layer 2 after it puts the horse
                // between the two layers.
                this.rankPanel.draw(canvas, 29.0F, 78.0F, 2);

                canvas.setColor(DrawCanvas.rgb(0, 0, 60));
                canvas.drawString(holder, 120.0F - font.stringWidth(holder) / 2.0F, 166.0F);

                canvas.setColor(DrawCanvas.rgb(60, 100, 200));
                canvas.drawString("", 58.0F, 186.0F);

                String amount = "";
                // Page 0 shows the amount with a unit and page 1 shows it as money; the string is
                // right-aligned to x 186.
                if(this.pageIndex == 0) {
                    amount = GameScreen.formatAmountWithUnit("", value);
                } else if(this.pageIndex == 1) {
                    amount = this.formatMoney(value);
                }
                canvas.setColor(DrawCanvas.rgb(200, 100, 60));
                canvas.drawString(amount, 186.0F - font.stringWidth(amount), 186.0F);
            }
        } finally {
            canvas.setOrigin(0, 0);
        }
    }

    @Override
    public final boolean onCreate() {
        super.onCreate();
        Vector list = new Vector();

        Factor factor;
        for(int index = 0; index < Game.factors.length; ++index) {
            factor = Game.factors[index];
            // A factor counts when it has flag 1 or is unlocked. Its horseIndex is added once per
            // factor, so an index shared by several factors is more likely to be drawn.
            if(factor.hasFlag(1) || Game.saveData.unlockFlags[1][index] == 1) {
                list.addElement(new Integer(factor.horseIndex));
            }
        }

        int[] typeIds = ArrayUtil.toIntArray(list);
        list = new Vector();

        Apprentice breed;
        for(int index = 0; index < Game.characters.length; ++index) {
            breed = Game.characters[index];
            if(!breed.hasFlag(32)) {
                boolean eligible;
                // Without flag 32, a character is eligible when it has flag 4 and is either
                // unlocked or has flag 1. Index 0 is always eligible, and index 6 is eligible
                // whenever it is unlocked.
                decide: {
                    if(breed.hasFlag(4)) {
                        if(Game.saveData.unlockFlags[0][index] == 1) {
                            eligible = true;
                            break decide;
                        }

                        if(breed.hasFlag(1)) {
                            eligible = true;
                            break decide;
                        }
                    }

                    eligible = false;
                }

                if(index == 0) {
                    eligible = true;
                }

                if(index == 6 && Game.saveData.unlockFlags[0][index] == 1) {
                    eligible = true;
                }

                if(eligible) {
                    list.addElement(new Integer(index));

                    // Values of abilityLevels[1] below 16 are replaced by ArrayUtil.random(16).
                    if(breed.abilityLevels[1] < 16) {
                        breed.abilityLevels[1] = ArrayUtil.random(16);
                    }

                    if(breed.hasFlag(32)) {
                        breed.initialStat = index % 9;
                    }
                }
            }
        }

        int[] slotIds = ArrayUtil.toIntArray(list);
        this.pendingSlot = -1;
        this.pendingType = -1;
        // With no candidate in either list nothing is added and pendingSlot stays -1, which
        // onPaint and onPause both check.
        if(typeIds.length > 0 && slotIds.length > 0) {
            this.pendingSlot = slotIds[ArrayUtil.random(slotIds.length)];
            this.pendingType = typeIds[ArrayUtil.random(typeIds.length)];
            Horse template = Game.baseHorses[this.pendingType];
            // The new horse's id is the current list size, which becomes its index once it is
            // appended.
            Horse horse = new Horse(Game.horseList.size(), template);
            horse.horseType = 0;
            horse.coat = ArrayUtil.weightedIndex(Horse.coatWeights);
            horse.maneType = ArrayUtil.weightedIndex(Horse.maneColorWeights);

            for(int index = 0; index < horse.markings.length; ++index) {
                horse.markings[index] = ArrayUtil.random(2) == 1;
            }

            horse.faceType = ArrayUtil.random(9);
            horse.titleMark = ArrayUtil.random(3);

            if(Horse.isCompatible(horse.frontType, horse.titleMark)) {
                horse.titleMark = -1;
            }

            // Parts are rebuilt only after all appearance fields are set, so they match those
            // fields.
            horse.rebuildParts();
            // Temporary horse shown on the rank screen; removed again in onPause()
            Game.horseList.addElement(horse);
        }

        rankPanel = new UiPanel("", "", null, null, null, null, null);
        rankPanel.setData(ArchiveStore.load(1, 3));

        this.mode = 0;
        // SLOT_PAIRS is indexed by mode; mode 0 passes setting slots 0 and 2 to applySetting.
        int[] pair = SLOT_PAIRS[this.mode];
        if(pair != null) {
            int first = pair[0];
            int second = pair[1];
            this.applySetting(GameState.settingSlots[first], GameState.settingSlots[second]);
            return true;
        }

        return true;

    }

    @Override
    public final boolean onUpdate() {
        super.onUpdate();
        this.frameCount = (this.frameCount + 1) % Integer.MAX_VALUE;

        if(this.mode == 0) {
            if(GlCanvas.isKeyPressed(65536)) {
                // Adding 2 before % 2 keeps the index non-negative, so going back from page 0
                // gives page 1.
                this.pageIndex = (this.pageIndex - 1 + 2) % 2;
            } else if(GlCanvas.isKeyPressed(262144)) {
                this.pageIndex = (this.pageIndex + 1) % 2;
            } else if (GameState.isTriggered(2)) {
                return finish();
            }

        }

        return true;
    }

    @Override
    public final int hitTest(int x, int y) {
        // Every point reports 0.
        return 0;
    }

    @Override
    public final boolean onPause() {
        super.onPause();

        if(this.rankPanel != null) {
            this.rankPanel.release();
        }

        this.rankPanel = null;
        // The horse onCreate added, if it found a bloodline and a character for it.
        if(this.pendingSlot != -1) {
            // Relies on the temporary horse still being the last element of the list.
            Game.horseList.removeElementAt(Game.horseList.size() - 1);
        }
        return true;
    }

    @Override
    public final void applySetting(int first, int second) {
    }

    @Override
    public final String toString() {
        return "RankForm:" + this.mode;
    }
}
