package ralrarex.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import ralrarex.android.io.ByteBuffer;

public class DataReadersTest {

	@Test
	public void packetRoundTripAndArchiveText() throws Exception {
		ByteBuffer buf = new ByteBuffer();
		PacketIO.writeShort(buf, (short) -2);
		PacketIO.writeString(buf, "马场");
		PacketIO.writeFloat(buf, 1.5f);
		PacketIO.writeBytes(buf, null, true);
		PacketIO.writeBytes(buf, new byte[] { 7, 8 }, true);
		InputStream in = new ByteArrayInputStream(buf.toByteArray());
		assertEquals(-2, PacketIO.readShort(in));
		assertEquals("马场", PacketIO.readString(in));
		assertEquals(1.5f, PacketIO.readFloat(in), 0f);
		assertNull(PacketIO.readBytes(in));
		assertArrayEquals(new byte[] { 7, 8 }, PacketIO.readBytes(in));

		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(zipped);
		zip.putNextEntry(new ZipEntry("text.txt"));
		zip.write("a\tb\r\n\nc\t\t\n".getBytes("UTF-8"));
		zip.close();
		ResourceArchive archive = new ResourceArchive(zipped.toByteArray());
		String[] lines = StringUtil.readLines(archive, "text.txt");
		assertArrayEquals(new String[] { "a\tb", "c\t\t" }, lines);
		assertEquals(3, StringUtil.split(lines[1], "\t", true).length);
		assertNull(StringUtil.readLines(archive, "none.txt"));
		assertFalse(archive.exists("none.txt"));
	}
}
