package ralrarex.net;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ServerUrlsTest {

	@Test
	public void urlsComeFromTheJarDirectory() {
		ServerUrls.initUrls();
		assertEquals("http://games.example/files/gm82/save.php?uid=1&sid=PL91&pid=82", ServerUrls.saveUrl);
		assertEquals("http://games.example/files/gm82/regist.php?uid=1&sid=PL91&pid=82", ServerUrls.registerUrl);
		assertEquals("http://games.example/android/?pid=82&from=on50", ServerUrls.homeUrl);
		assertEquals("a.png/b.ogg.png", ServerUrls.replaceAssetExtensions("a.gif/b.mld.gif"));
	}
}
