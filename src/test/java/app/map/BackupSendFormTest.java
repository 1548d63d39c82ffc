package app.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.core.GameState;
import net.pelratra.android.horse_ja.GameRunner;
import ralrarex.android.io.ArchiveStore;

/** Sending a save to support, from the main menu, to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackupSendFormTest
{
    @Test
    public void aSaveSentArrivesWhole() throws Exception
    {
        // Save 2: the summary a game writes first, then more than two upload chunks of data.
        ByteArrayOutputStream slot = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(slot);
        out.writeInt(3);
        out.writeInt(4);
        out.writeInt(1);
        out.writeLong(2345678L);
        out.writeUTF("测试牧场");
        for (int i = 0; i < 120000; i++) {
            out.writeByte(i * 7);
        }
        RanchDriver d = RanchDriver.newGame(g -> {
            g.saveData.texts[10] = "old error";
            ArchiveStore.store(2, slot.toByteArray());
        });
        GameState g = d.g;
        GameRunner run = d.run;
        try {
            d.menu(5);
            assertTrue("top: " + run.top(), run.waitForScene("SpForm:0", 10000));
            // The empty slot under the cursor (interrupt log 1) does nothing.
            d.select();
            assertEquals("SpForm:0", String.valueOf(run.top()));
            // Save 2, yes.
            d.choose(3);
            assertEquals("存档2 已发送", d.shown());
            d.select();
            assertTrue("top: " + run.top(), run.waitFor(run::dialogOpen, 30000));
            assertEquals("结束: 发送结束。\n感谢配合。\n今后也请多多关照示例游戏。", run.dialogText());
            // The header, and the slot as the upload packs it: "save0", 2, its item number, its length, its bytes.
            assertEquals("dev=robolectric\nver103\nerr=old error\nsave2", new String(run.server.uploaded("info"), StandardCharsets.UTF_8));
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            DataOutputStream p = new DataOutputStream(packed);
            p.writeBytes("save0");
            p.writeByte(2);
            p.writeByte(1);
            p.writeInt(slot.size());
            p.write(slot.toByteArray());
            assertArrayEquals(packed.toByteArray(), run.server.uploaded("save"));
            // OK closes the form; the error log was cleared.
            run.answer(true);
            assertTrue("top: " + run.top(), run.waitFor(() -> !String.valueOf(run.top()).startsWith("SpForm"), 10000));
            g.load();
            assertEquals("", g.saveData.texts[10]);
        } finally {
            run.stop();
        }
    }
}
