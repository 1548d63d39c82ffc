/*
 * Lets the player pick one save slot, the whole save archive or a stored error report, then
 * uploads the chosen data to a server in numbered chunks, or downloads a save file in ranges and
 * writes it back into local storage. onCreate builds the item list, and onUpdate handles cursor
 * input and confirmation answers, then starts a worker thread whose run method does the network
 * work. The worker and the UI share the chunks vector, totalChunks, transferOk and saveData.
 * onUpdate waits until run clears the worker field before acting on transferOk, and onPaint
 * derives the progress percentage from how many chunks remain.
 */
package app.map;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import app.map.view.SpriteDrawer;
import app.core.GameState;
import ralrarex.android.util.PacketIO;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.Strings;
import ralrarex.android.util.ParsedData;
import ralrarex.android.io.ArchiveStore;
import ralrarex.android.io.ByteBuffer;
import ralrarex.android.io.IoException;
import ralrarex.android.io.NetworkClient;
import ralrarex.android.paint.ButtonPainter;
import ralrarex.android.ui.DrawCanvas;
import ralrarex.android.ui.MessageDialog;
import ralrarex.android.ui.DateFormatter;
import ralrarex.android.ui.FontMetrics;
import ralrarex.android.ui.ProtocolException;
import ralrarex.net.ServerUrls;

public final class BackupSendForm extends GameScreen implements Runnable {
    private static final int MODE_SELECT = 0;
    private static final int MODE_SEND = 1;
    private static final int MODE_RECEIVE = 2;
    /**
     * Largest payload sent or requested per network call, in bytes; larger data is split into
     * consecutive pieces of this size.
     */
    private static final int MAX_CHUNK = 51200;
    private int mode;
    /**
     * Each element is a String array whose first entry is the item's index code and second its
     * label; items with only these two entries are drawn grey and cannot be chosen.
     */
    private Vector items;
    /**
     * Advanced once per update; onPaint uses it only to animate the trailing dots.
     */
    private int frameCounter;
    /**
     * Written by the worker thread at the end of run and read by onUpdate once the worker field is
     * back to null.
     */
    private boolean transferOk;
    /**
     * Non-null while a transfer thread is running; run sets it to null as its last step, which
     * tells onUpdate the result is ready.
     */
    private Thread worker;
    private int selected;
    /**
     * Index in items of the entry being transferred, fixed when the transfer starts so cursor
     * moves during the transfer do not change the target.
     */
    private int activeItem;
    /**
     * Text shown by the -3 item and copied on request; null when the screen was built without an
     * exception.
     */
    private String errorReport;
    private String timestamp;
    /**
     * Pending work for the worker: in send mode Object arrays of bytes, file name and chunk
     * number; in receive mode int pairs of position and length. Entries are removed only after
     * they succeed.
     */
    private Vector chunks;
    private int totalChunks;
    private byte[] saveData;
    /**
     * Per mode, a pair of indexes into GameState.ranges whose values enterMode passes to
     * applySetting.
     */
    private static final int[][] modeRanges = {{0, 2}, {0, 0}, {0, 0}};

    /**
     * Index codes from 0 to 9 are slots of one group and 10 to 19 of a second group. For example,
     * index 11 gives slot 1, so it reads texts 7 and 9, values 9 and archive entry 4. A slot whose
     * value is -1 gets only two fields and so stays unselectable. Codes -1, -2 and other negatives
     * carry a size field only: the archive total, 0 and -1 respectively.
     */
    private void addItem(int index, String label) {
        if (index >= 0) {
            boolean isAuto = index / 10 == 1;
            int slot = index % 10;
            String title = Game.data.texts[(isAuto ? 6 : 2) + slot];
            String subtitle = Game.data.texts[(isAuto ? 8 : 4) + slot];
            int amount = Game.data.values[(isAuto ? 8 : 6) + slot];
            if (amount == -1) {
                items.addElement(new String[]{String.valueOf(index), label});
            } else {
                int count = 0;
                try {
                    // A failure to open or measure the archive leaves the size at 0 rather than
                    // dropping the item.
                    count = ArchiveStore.open(0).sizeOf((isAuto ? 3 : 1) + slot);
                } catch (Exception e) {
                }
                items.addElement(new String[]{String.valueOf(index), label, String.valueOf(count), title, String.valueOf(amount), subtitle});
            }
        } else if (index == -1) {
            int total = 0;
            try {
                ArchiveStore store = ArchiveStore.open(0);
                int slots = store.count();
                // Sums every archive entry so the whole-archive item shows the total size that
                // would be uploaded.
                for (int i = 0; i < slots; i++) {
                    total += store.sizeOf(i);
                }
            } catch (Exception e) {
            }
            items.addElement(new String[]{String.valueOf(index), label, String.valueOf(total)});
        } else if (index == -2) {
            items.addElement(new String[]{String.valueOf(index), label, String.valueOf(0)});
        } else {
            // A size of -1 tells onPaint to print no size text for this item.
            items.addElement(new String[]{String.valueOf(index), label, String.valueOf(-1)});
        }
    }

    /**
     * Updates the mode before reading its range pair, since onPaint and onUpdate branch on mode on
     * their next call.
     */
    private void enterMode(int newMode) {
        mode = newMode;
        int[] range = modeRanges[mode];
        if (range != null) {
            applySetting(GameState.ranges[range[0]], GameState.ranges[range[1]]);
        }
    }

    /**
     * With a header panel present the prompt is handed to runPairedAction. Otherwise a modal
     * dialog is shown, and a tab in the body marks a two-choice yes/no prompt. For that case,
     * dialog choice 4 becomes selection 0 and any other choice selection 1. The answer is stored
     * in actionKey, which onUpdate consumes on its next call. One-choice dialogs leave actionKey
     * untouched.
     */
    private void showConfirm(String title, String body) {
        if (Game.headerPanel != null) {
            runPairedAction(title, body);
        } else {
            int type = body.indexOf(9) != -1 ? 3 : 0;
            MessageDialog dialog = new MessageDialog(type, "信息");
            dialog.setText(title);
            int choice = dialog.choose();
            if (type == 3) {
                actionKey = new ActionKey(1);
                if (choice == 4) {
                    actionKey.selection = 0;
                } else {
                    actionKey.selection = 1;
                }
            }
        }
    }

    /**
     * Builds the complete upload for the active item: a text header chunk named "info" followed by
     * the binary payload split into "save" chunks. The header names the target, for example index
     * 11 gives "auto2" and index 0 gives "save1".
     */
    private void prepareChunks() {
        int index = Integer.parseInt(((String[]) items.elementAt(activeItem))[0]);
        String header = "dev=" + Game.deviceId + "\n" + "ver103" + "\n" + "err=" + Game.data.texts[10] + "\n";
        if (index == -1) {
            header += "system";
        } else if (index == -2) {
            header += "all";
        } else if (index / 10 == 1) {
            header += "auto" + (index % 10 + 1);
        } else {
            header += "save" + (index % 10 + 1);
        }
        ByteBuffer buf = new ByteBuffer();
        // "save" signature followed by the format bytes
        PacketIO.writeByte(buf, (byte) 115);
        PacketIO.writeByte(buf, (byte) 97);
        PacketIO.writeByte(buf, (byte) 118);
        PacketIO.writeByte(buf, (byte) 101);
        PacketIO.writeByte(buf, (byte) 48);
        PacketIO.writeByte(buf, (byte) 2);
        // Slot items map to archive entries as in addItem: index 1 reads entry 2 and index 10
        // reads entry 3. The payload is the index byte followed by that entry's bytes.
        if (index >= 0) {
            int slotNo = (index / 10 == 1 ? 3 : 1) + index % 10;
            try {
                byte[] data = ArchiveStore.readSlot(0, slotNo);
                PacketIO.writeByte(buf, (byte) index);
                PacketIO.writeBytes(buf, data, true);
            } catch (Exception e) {
                header += "\nfailed-read[" + e.toString() + "]";
                // If the slot cannot be read, the header records the exception and the code falls
                // through to the whole-archive dump below, so the upload still carries data.
                index = -1;
            }
        }
        // Writes -1 followed by every archive entry in order; the receive path reads them back in
        // that same order.
        if (index == -1) {
            PacketIO.writeByte(buf, (byte) index);
            ArchiveStore store = ArchiveStore.open(0);
            int slots = store.count();
            for (int i = 0; i < slots; i++) {
                byte[] slotData = store.readBytes(i);
                PacketIO.writeBytes(buf, slotData, true);
            }
        }
        if (index == -2) {
            PacketIO.writeByte(buf, (byte) index);
            byte[] empty = null;
            PacketIO.writeBytes(buf, empty, true);
            PacketIO.writeBytes(buf, empty, true);
        }
        // For example, a 120000-byte payload yields chunks 0, 1 and 2 of 51200, 51200 and 17600
        // bytes, plus the header chunk, so totalChunks is 4. The second slice argument is the
        // remaining byte count capped at MAX_CHUNK.
        chunks = new Vector();
        chunks.add(new Object[]{header.getBytes(), "info", "0"});
        int offset = 0;
        int chunkNo = 0;
        while (offset < buf.size()) {
            int end = buf.size() - offset;
            if (end > MAX_CHUNK) {
                end = MAX_CHUNK;
            }
            chunks.add(new Object[]{buf.slice(offset, end), "save", String.valueOf(chunkNo)});
            offset += MAX_CHUNK;
            chunkNo++;
        }
        totalChunks = chunks.size();
    }

    @Override
    public final void onPaint(DrawCanvas canvas) {
        super.onPaint(canvas);
        // Centres a 240 by 240 drawing area on the sprite painter's surface; all coordinates below
        // are relative to it.
        canvas.translate((spritePainter.getWidth() - 240) / 2 + 0, (spritePainter.getHeight() - 240) / 2 + 0);
        try {
            if (GameState.isActive(this)) {
                int height = 48;
                // Panel height grows by 35 per slot item and 19 per other item. For example, four
                // slots and one archive item give 48 + 140 + 19 = 207.
                for (int i = 0; i < items.size(); i++) {
                    height = Integer.parseInt(((String[]) items.elementAt(i))[0]) >= 0 ? height + 35 : height + 19;
                }
                int[] layout;
                try {
                    layout = drawPanel(canvas, 220, height, "存档发送", 6, 6, 21);
                } catch (Exception e) {
                    // The fallback fills the same layout positions by hand: 0 to 3 are the outer
                    // top, right, bottom and left edges, and 6 to 9 the inner top, right, bottom
                    // and left edges used below.
                    layout = new int[12];
                    layout[0] = 120 - height / 2 + 15;
                    layout[3] = 10;
                    layout[1] = layout[3] + 220;
                    layout[2] = layout[0] + height - 15;
                    layout[9] = layout[3] + 6;
                    layout[7] = layout[1] - 6;
                    layout[6] = layout[0] + 6;
                    layout[8] = layout[2] - 21;
                }
                int textLeft = layout[9] + 10;
                int y = layout[6] + 6;
                if (mode == MODE_SELECT) {
                    for (int i = 0; i < items.size(); i++) {
                        String[] item = (String[]) items.elementAt(i);
                        boolean hasData = item.length > 2;
                        int index = Integer.parseInt(item[0]);
                        String label = item[1];
                        int cardLeft = layout[9] + 10;
                        int cardWidth = layout[7] - layout[9] - 20;
                        int cardHeight = index >= 0 ? 14 + 2 : 0;
                        if (selected == i) {
                            canvas.setColor(200, 200, 255);
                            canvas.fillRect(cardLeft - 6, y - 2, cardWidth + 12, cardHeight + 16);
                        }
                        // The 131072 code combined with the item number matches the code
                        // getStatusValue and applySetting use for the cursor position.
                        SpriteDrawer.draw(canvas, 3, cardLeft - 6, y - 2, cardWidth + 12, 16, 131072 | i, ButtonPainter.getDefault().buildRect(0, 0, 10, cardHeight + 2 + 8));
                        if (hasData) {
                            canvas.setColor(30, 30, 30);
                        } else {
                            canvas.setColor(128, 128, 128);
                        }
                        if (index >= 0) {
                            canvas.drawText(label, textLeft + 20, y + (hasData ? 0 : 10));
                        } else {
                            canvas.drawText(label, textLeft, y);
                        }
                        if (hasData && Integer.parseInt(item[2]) != -1) {
                            // Sizes are shown rounded up to whole kilobytes, for example 1500
                            // bytes gives (1500 + 1023) / 1024 = 2, shown as "2k".
                            canvas.drawText((Integer.parseInt(item[2]) + 1023) / 1024 + "k", layout[7] - 10, y, 4);
                        }
                        if (index >= 0) {
                            int titleLeft = cardLeft + 20 + 60;
                            int titleRight = layout[7] - 10 - 24;
                            canvas.drawText(hasData ? item[3] : "", titleLeft + (titleRight - titleLeft) / 2, y, 2);
                        }
                        int cardTop = y - 2;
                        if (index >= 0) {
                            cardTop += 8;
                        }
                        if (index >= 0) {
                            y += 14 + 2;
                            try {
                                Game.headerPanel.drawIcon(canvas, textLeft - 1, y - 8, 83, index / 10);
                            } catch (Exception e2) {
                            }
                            if (hasData) {
                                // The stored value packs year, month and day as year * 10000 +
                                // month * 100 + day, and one is added to the year and month for
                                // display. For example, 20305 shows year 3, month 4.
                                int dateCode = Integer.parseInt(item[4]);
                                String year = StringUtil.pad(String.valueOf(dateCode / 10000 + 1), ' ');
                                String month = StringUtil.pad(String.valueOf(dateCode % 10000 / 100 + 1), 2, ' ');
                                String dateStr = formatLocalized("<0>年<1>月", year + "\t" + month);
                                canvas.setColor(DrawCanvas.rgb(30, 30, 30));
                                canvas.drawText(DateFormatter.format("10,,+2"), dateStr, textLeft + 24 + 66 - 72, y);
                                canvas.drawText(formatYuan(Long.parseLong(item[5])), layout[7] - 10, y, 4);
                            }
                        }
                        if (selected == i && GameState.isActive(this)) {
                            try {
                                Game.headerPanel.panels[1].draw(canvas, cardLeft - 8, cardTop + 9, Game.headerPanel.offset);
                            } catch (Exception e3) {
                            }
                            try {
                                Game.headerPanel.panels[1].refresh();
                            } catch (Exception e4) {
                            }
                        }
                        // A separator line follows every item except the last, and adds 3 pixels
                        // of spacing.
                        if (i < items.size() - 1) {
                            canvas.setColor(DrawCanvas.rgb(206, 187, 153));
                            canvas.drawLine(layout[9] + 2, y + 15, layout[7] - 3, y + 15);
                            y += 3;
                        }
                        y += 14 + 2;
                    }
                    int bottomY = layout[8] + 4;
                    canvas.setColor(60, 100, 200);
                    canvas.drawText("请选择发送内容", 120.0F, bottomY, 2);
                } else if (mode == MODE_SEND) {
                    // Vertically centres the two message lines within the panel's inner area.
                    int messageY = layout[6] + (layout[8] - layout[6] - 14 - 2 - 12) / 2;
                    FontMetrics metrics = canvas.getFontMetrics();
                    canvas.setColor(30, 30, 30);
                    String msg = Strings.get("数据发送中");
                    String dots = "";
                    // frameCounter % 16 runs from 0 to 15, giving no dots for 0 to 4, one for 5 to
                    // 8, two for 9 to 12 and three for 13 to 15.
                    for (int i = 4; i < frameCounter % 16; i += 4) {
                        dots += ".";
                    }
                    // The percentage counts chunks already removed by the worker. For example, 4
                    // chunks with 1 left gives 75, and a null vector after preparation reads as
                    // complete.
                    int percent = totalChunks != 0 ? (totalChunks - (chunks == null ? 0 : chunks.size())) * 100 / totalChunks : 0;
                    canvas.drawText(msg + dots, 105.0F - metrics.stringWidth(msg) / 2.0F, messageY);
                    canvas.drawText(percent + "%", 105.0F + metrics.stringWidth(msg) / 2.0F + 19.0F, messageY);
                    messageY += 14 + 2;
                    canvas.drawText("请不要关闭电源。", 120.0F, messageY, 2);
                } else if (mode == MODE_RECEIVE) {
                    int messageY = layout[6] + (layout[8] - layout[6] - 14 - 2 - 12) / 2;
                    FontMetrics metrics = canvas.getFontMetrics();
                    canvas.setColor(30, 30, 30);
                    String dots = "";
                    for (int i = 4; i < frameCounter % 16; i += 4) {
                        dots += ".";
                    }
                    // In receive mode the same ratio counts download ranges still outstanding.
                    int percent = totalChunks != 0 ? (totalChunks - (chunks == null ? 0 : chunks.size())) * 100 / totalChunks : 0;
                    canvas.drawText("数据发送中" + dots, 105.0F - metrics.stringWidth("数据发送中") / 2.0F, messageY);
                    canvas.drawText(percent + "%", 105.0F + metrics.stringWidth("数据发送中") / 2.0F + 19.0F, messageY);
                    messageY += 14 + 2;
                    canvas.drawText("请不要关闭电源。", 120.0F, messageY, 2);
                }
            }
        } finally {
            canvas.translate(0, 0);
        }
    }

    @Override
    public final boolean onCreate() {
        super.onCreate();
        // Mode is set before items exist; enterMode touches only the mode and settings, not the
        // list.
        enterMode(MODE_SELECT);
        items = new Vector();
        addItem(10, formatLocalized("数据中断<0>", "1"));
        addItem(0, formatLocalized("存档<0>", "1"));
        addItem(11, formatLocalized("数据中断<0>", "2"));
        addItem(1, formatLocalized("存档<0>", "2"));
        addItem(-1, "所有存档发送");
        // The error entry appears only when the screen was built with an exception that produced a
        // report.
        if (errorReport != null) {
            addItem(-3, "显示错误内容");
        }
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(System.currentTimeMillis()));
        String year = c.get(Calendar.YEAR) + "";
        String month = c.get(Calendar.MONTH) + 1 + "";
        if (month.length() == 1) {
            month = "0" + month;
        }
        String day = c.get(Calendar.DAY_OF_MONTH) + "";
        if (day.length() == 1) {
            day = "0" + day;
        }
        String hour = c.get(Calendar.HOUR_OF_DAY) + "";
        if (hour.length() == 1) {
            hour = "0" + hour;
        }
        String minute = c.get(Calendar.MINUTE) + "";
        if (minute.length() == 1) {
            minute = "0" + minute;
        }
        String second = c.get(Calendar.SECOND) + "";
        if (second.length() == 1) {
            second = "0" + second;
        }
        // The timestamp has the form year.month.day_hour.minute.second with two-digit fields. It
        // is computed once per screen, so every chunk of every retry carries the same date
        // parameter.
        timestamp = year + "." + month + "." + day + "_" + hour + "." + minute + "." + second;
        return true;
    }

    @Override
    public final boolean onUpdate() {
        super.onUpdate();
        if (actionKey != null) {
            // A yes answer in select mode starts a fresh transfer. Clearing chunks makes run
            // rebuild the upload or size query from scratch.
            if (mode == MODE_SELECT && actionKey.selection == 0) {
                int index = Integer.parseInt(((String[]) items.elementAt(selected))[0]);
                activeItem = selected;
                chunks = null;
                totalChunks = 0;
                if (index == -4) {
                    enterMode(MODE_RECEIVE);
                } else {
                    enterMode(MODE_SEND);
                }
                worker = new Thread(this);
                worker.start();
            } else if (mode == MODE_SEND || mode == MODE_RECEIVE) {
                if (actionKey.selection == 0) {
                    worker = new Thread(this);
                    worker.start();
                } else {
                    if (chunks != null) {
                        chunks.removeAllElements();
                    }
                    chunks = null;
                    enterMode(MODE_SELECT);
                }
            }
            // Clearing the answer makes each confirmation act only once.
            actionKey = null;
        }
        frameCounter = (frameCounter + 1) % Integer.MAX_VALUE;
        if (mode == MODE_SELECT) {
            // The cursor wraps, so moving up from item 0 lands on the last item and moving down
            // from the last lands on 0.
            if (GlCanvas.isHeld(131072)) {
                selected = (selected - 1 + items.size()) % items.size();
            } else if (GlCanvas.isHeld(524288)) {
                selected = (selected + 1) % items.size();
            } else if (GlCanvas.isPressed(1048576)) {
                String[] item = (String[]) items.elementAt(selected);
                // Items with only a label and index, such as empty slots, ignore the confirm key.
                if (item.length > 2) {
                    int index = Integer.parseInt(item[0]);
                    if (index != -3) {
                        if (index == -4) {
                            showConfirm("存档接收", "是\t否");
                        } else if (index == -1) {
                            showConfirm("全部日志发送", "是\t否");
                        } else if (index == -2) {
                            showConfirm("全部发送", "是\t否");
                        } else {
                            int slotNumber = index % 10 + 1;
                            if (index / 10 == 1) {
                                showConfirm(formatLocalized("中断日志<0> 已发送", String.valueOf(slotNumber)), "是\t否");
                            } else {
                                showConfirm(formatLocalized("存档<0> 已发送", String.valueOf(slotNumber)), "是\t否");
                            }
                        }
                    } else {
                        GlCanvas.copy(errorReport);
                    }
                }
            } else if (GameState.isPressed(2)) {
                return exit();
            }
        } else {
            if (mode == MODE_SEND) {
                // While the worker is still running, nothing else happens this frame.
                if (worker != null) {
                    return true;
                }
                if (transferOk) {
                    // A successful upload clears the stored value that the header sends as err,
                    // then persists it.
                    Game.data.texts[10] = "";
                    try {
                        Game.save();
                    } catch (Exception e) {
                    }
                    MessageDialog dialog = new MessageDialog(0, "结束");
                    dialog.setText("发送结束。\n感谢配合。\n今后也请多多关照示例游戏。");
                    dialog.choose();
                    return exit();
                }
                // On failure the retry prompt is shown; its answer reaches the actionKey branch
                // above on a later update.
                showConfirm("发生错误\n再来一次吗？", "是\t否");
                return true;
            }
            if (mode == MODE_RECEIVE) {
                if (worker != null) {
                    return true;
                }
                if (transferOk) {
                    try {
                        // data starting with the "save" signature
                        if (7 <= saveData.length && saveData[0] == 115 && saveData[1] == 97 && saveData[2] == 118 && saveData[3] == 101) {
                            ByteArrayInputStream bb = new ByteArrayInputStream(saveData);
                            // Skips the four signature bytes. The next byte read is the first
                            // format byte written by prepareChunks and is discarded, then come the
                            // kind byte, which that writer sets to 2, and the slot index byte.
                            bb.skip(4L);
                            PacketIO.readByte(bb);
                            byte kind = PacketIO.readByte(bb);
                            byte slot = PacketIO.readByte(bb);
                            // Data for any single slot is written to archive entry 1, and the
                            // first group's slot-1 title, amount and date are refreshed from it.
                            if (slot >= 0) {
                                byte[] slotData = PacketIO.readBytes(bb);
                                ArchiveStore.store(1, slotData);
                                try {
                                    ParsedData pi = new ParsedData(GameState.keyA, GameState.keyB, GameState.keyC, GameState.keyD, GameState.keyE);
                                    pi.parse(slotData);
                                    Game.data.values[6] = pi.dates[0] * 100 * 100 + pi.dates[1] * 100 + pi.dates[2];
                                    Game.data.texts[4] = String.valueOf(pi.money[0]);
                                    Game.data.texts[2] = pi.titles[0];
                                    Game.save();
                                } catch (Exception e) {
                                }
                            }
                            if (slot == -1) {
                                // A whole-archive dump is accepted only with kind 2; otherwise an
                                // incompatibility message is shown and the screen returns to the
                                // list without writing anything.
                                if (kind == 2) {
                                    ArchiveStore store = ArchiveStore.open(0);
                                    int slots = store.count();
                                    for (int i = 0; i < slots; i++) {
                                        byte[] slotData = PacketIO.readBytes(bb);
                                        store.writeBytes(i, slotData);
                                        // Entry 0 is restored without updating any displayed
                                        // metadata.
                                        if (i != 0) {
                                            try {
                                                ParsedData pi = new ParsedData(GameState.keyA, GameState.keyB, GameState.keyC, GameState.keyD, GameState.keyE);
                                                pi.parse(slotData);
                                                // Entries 1 and 2 refresh the first group's slots 0
                                                // and 1, and entries 3 and 4 the second group's,
                                                // matching the entry numbering used in addItem.
                                                boolean isAuto = i == 3 || i == 4;
                                                int slotOff = (i == 3 || i == 1) ? 0 : 1;
                                                Game.data.values[(isAuto ? 8 : 6) + slotOff] = pi.dates[0] * 100 * 100 + pi.dates[1] * 100 + pi.dates[2];
                                                Game.data.texts[(isAuto ? 8 : 4) + slotOff] = String.valueOf(pi.money[0]);
                                                Game.data.texts[(isAuto ? 6 : 2) + slotOff] = pi.titles[0];
                                            } catch (Exception e2) {
                                            }
                                        }
                                    }
                                } else {
                                    MessageDialog dialog2 = new MessageDialog(2, "错误");
                                    dialog2.setText("数据无法互换");
                                    dialog2.choose();
                                    enterMode(MODE_SELECT);
                                    return true;
                                }
                                try {
                                    Game.save();
                                } catch (Exception e3) {
                                }
                            }
                            // The two blocks written for the -2 code are read and discarded.
                            if (slot == -2) {
                                PacketIO.readBytes(bb);
                                PacketIO.readBytes(bb);
                            }
                            bb.close();
                        } else {
                            // A zero-length download, which run produces when the server reports
                            // size 0, is reported as a missing file.
                            if (saveData.length == 0) {
                                MessageDialog dialog3 = new MessageDialog(0, "失败");
                                dialog3.setText("找不到文件。");
                                dialog3.choose();
                                enterMode(MODE_SELECT);
                                return true;
                            }
                            // Data without the signature is stored as-is into entry 1 and parsed
                            // like a single slot.
                            ArchiveStore.store(1, saveData);
                            ParsedData pi = new ParsedData(GameState.keyA, GameState.keyB, GameState.keyC, GameState.keyD, GameState.keyE);
                            pi.parse(saveData);
                            Game.data.values[6] = pi.dates[0] * 100 * 100 + pi.dates[1] * 100 + pi.dates[2];
                            Game.data.texts[4] = String.valueOf(pi.money[0]);
                            Game.data.texts[2] = pi.titles[0];
                            Game.save();
                        }
                    } catch (Exception e4) {
                    }
                    MessageDialog dialog4 = new MessageDialog(0, "结束");
                    dialog4.setText("接收结束。");
                    dialog4.choose();
                    return exit();
                }
                // A failed download offers a retry; yes resumes with the ranges that were not
                // fetched.
                showConfirm("发送错误\n是否重来？", "是\t否");
                return true;
            }
        }
        return true;
    }

    @Override
    public final int getStatusValue(int contextCode, int slotIndex) {
        // Only the high 16 bits select the code. 131072 reports the cursor position, and any other
        // code is passed on with its low bits cleared.
        switch (contextCode & -65536) {
            case 131072:
                return selected;
            default:
                return super.getStatusValue(contextCode & -65536, slotIndex);
        }
    }

    @Override
    public final boolean onPause() {
        super.onPause();
        return true;
    }

    @Override
    public final void applySetting(int contextCode, int value) {
        // Mirrors getStatusValue: code 131072 moves the cursor, and other codes go to the
        // superclass with their low bits cleared.
        switch (contextCode & -65536) {
            case 131072:
                selected = value;
                break;
            default:
                super.applySetting(contextCode & -65536, value);
                break;
        }
    }

    @Override
    public final void run() {
        // Sleeps briefly before starting network work; an interrupt only shortens the wait.
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
        }
        try {
            if (mode == MODE_SEND) {
                String saveUrl = ServerUrls.saveUrl + "&ver=103";
                // Chunks are rebuilt only when none are pending, so a restarted worker continues
                // with the first unsent chunk.
                if (chunks == null) {
                    prepareChunks();
                }
                while (chunks.size() > 0) {
                    Object[] chunk = (Object[]) chunks.elementAt(0);
                    // The chunk is removed only after its request returns. If the request throws,
                    // it stays at the head and is sent again on retry.
                    NetworkClient.request(saveUrl + "&file=" + chunk[1] + "&index=" + chunk[2] + "&date=(" + timestamp + ")", (byte[]) chunk[0], true);
                    // Dropping the byte reference lets the chunk's data be released even while the
                    // array sits in the vector.
                    chunk[0] = null;
                    chunks.removeElementAt(0);
                }
            } else if (mode == MODE_RECEIVE) {
                String receiveUrl = ServerUrls.saveUrl + "&ver=103" + "&load=save.bin";
                if (chunks == null) {
                    byte[] sizeResp = NetworkClient.request(receiveUrl + "&size=1", null, false);
                    // the server answers "NG" on failure
                    if (1 < sizeResp.length && sizeResp[0] == 78 && sizeResp[1] == 71) {
                        throw new IOException();
                    }
                    // The size reply must be a decimal number; a parse failure falls to the catch
                    // below and marks the transfer failed.
                    int total = Integer.parseInt(new String(sizeResp));
                    if (total < 0) {
                        throw new IOException();
                    }
                    chunks = new Vector();
                    int startPos = 0;
                    // For example, a total of 120000 gives ranges {0, 51200}, {51200, 51200} and
                    // {102400, 17600}. A total of 0 gives no ranges and an empty saveData.
                    while (startPos < total) {
                        int len = startPos + MAX_CHUNK > total ? total - startPos : MAX_CHUNK;
                        chunks.add(new int[]{startPos, len});
                        startPos += MAX_CHUNK;
                    }
                    totalChunks = chunks.size();
                    saveData = new byte[total];
                }
                while (chunks.size() > 0) {
                    int[] chunk = (int[]) chunks.elementAt(0);
                    byte[] chunkData = NetworkClient.request(receiveUrl + "&pos=" + chunk[0] + "&len=" + chunk[1], null, false);
                    if (1 < chunkData.length && chunkData[0] == 78 && chunkData[1] == 71) {
                        throw new IOException();
                    }
                    // A reply longer than the requested length is rejected. A shorter reply is
                    // copied at the range's position and the range still counts as done.
                    if (chunkData.length > chunk[1]) {
                        throw new IOException();
                    }
                    System.arraycopy(chunkData, 0, saveData, chunk[0], chunkData.length);
                    chunks.removeElementAt(0);
                }
            }
            transferOk = true;
        } catch (Throwable e) {
            transferOk = false;
        }
        // Cleared last, after transferOk is written, because onUpdate reads transferOk only once
        // this is null.
        worker = null;
    }

    @Override
    public final String toString() {
        return "SpForm:" + mode;
    }

    public BackupSendForm() {
        super(4);
    }

    /**
     * Builds the error text shown by the -3 item. When a network URL is known, the first line is
     * its last path segment without extension plus the stage, so x/y/list.dat gives "list". Next
     * comes the exception text trimmed to start at its simple class name, so "java.io.IOException:
     * x" becomes "IOException: x". The two I/O exception types get ",-1" appended.
     */
    public BackupSendForm(Throwable e) {
        super(4);
        errorReport = null;
        if (e != null) {
            errorReport = "";
            if (NetworkClient.getUrl() != null) {
                String shortClass = NetworkClient.getUrl();
                int lastSlash = shortClass.lastIndexOf('/');
                if (lastSlash != -1) {
                    shortClass = shortClass.substring(lastSlash + 1);
                }
                int lastDot = shortClass.lastIndexOf('.');
                if (lastDot != -1) {
                    shortClass = shortClass.substring(0, lastDot);
                }
                errorReport = errorReport + shortClass + "," + NetworkClient.getStage() + "\n";
            }
            String cn = "" + e;
            String cl = e.getClass().getName();
            int lastDot = cl.lastIndexOf('.');
            if (lastDot != -1) {
                cl = cl.substring(lastDot + 1);
            }
            int cp = cn.indexOf(cl);
            if (cp != -1) {
                cn = cn.substring(cp);
            }
            if (e instanceof IoException) {
                cn += "," + -1;
            }
            if (e instanceof ProtocolException) {
                cn += "," + -1;
            }
            errorReport += cn;
        }
    }
}
