package ralrarex.android.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.io.ArchiveStore;
import ralrarex.android.io.Storage;
import ralrarex.android.util.ResourceArchive;
import ralrarex.android.util.StringUtil;

/** The shipped data parse with the framework's own readers. */
@RunWith(RobolectricTestRunner.class)
public class AssetsTest
{
	@Test
	public void tablesAndPanelsLoad()
	{
		ResourceArchive data = new ResourceArchive(ArchiveStore.readAsset(1, 0));
		String[] names = {"softkey.txt", "text.txt", "manual.txt", "talk.txt", "news.txt", "evtmsgs.txt",
			"strtbl.txt", "events.txt", "charas.txt", "chips.txt", "circuits.txt", "entries.txt", "bloods.txt",
			"items.txt", "trainings.txt", "abilities.txt", "estimate_events.txt", "triple_crowns.txt", "horses.txt"};
		for (String name : names) {
			String[] lines = StringUtil.readLines(data, name);
			assertTrue(name, lines != null && lines.length > 0);
		}
		data.close();
		assertNotNull(new ResourceArchive(ArchiveStore.readAsset(1, 11)).readFile("info.csv"));

		UiPanel loading = new UiPanel();
		loading.load(Storage.readFile("load.dat"));
		assertTrue(loading.rows[1].getCount() >= 1 && loading.rows[4].getFrameCount() == 8);
		UiPanel card = new UiPanel("card0.inf", null, null, null, null, null, null);
		card.load(ArchiveStore.readAsset(1, 15));
		assertNotNull(card.frames);
		assertNotNull(card.base[0][16]);
	}
}
