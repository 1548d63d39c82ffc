/*
 * Checks that replaceAssetExtensions rewrites each gif extension to png and each mld to ogg.
 */
package ralrarex.net;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ServerUrlsTest {

    @Test
    public void assetExtensionsAreReplaced() {
        // Each extension in the path is rewritten, including the inner mld of b.mld.gif.
        assertEquals("a.png/b.ogg.png", ServerUrls.replaceAssetExtensions("a.gif/b.mld.gif"));
    }
}
