/*
 * Checks MultipagePS end to end. Each test builds real TIFF or JPEG files with TestImages in a
 * temporary folder, adds them as pages, and inspects the PostScript text that convert returns. The
 * blocks helper decodes every ASCII85 section after an exec line, so page data can be compared
 * byte for byte with the source strip or JPEG file. convert also fails any test in which writing
 * prints to standard error.
 */
package jp.co.velralio.dsdk.util.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MultipagePSクラスのテスト。
 */
public class MultipagePSTest
{
	/**
	 * TemporaryFolder creates a fresh directory before each test and deletes it afterwards, so
	 * file names can repeat between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

/**
 * CCITT G4 のTIFFファイルとJPEGファイルを1つのPostScriptファイルに変換します。
 */
	@Test
	public void writesTiffAndJpegPages() throws Exception
	{
		File g4 = this.tiff("g4.tif", 120, 80, "CCITT T.6");
		File jpeg = TestImages.jpeg(this.folder.newFile("a.jpg"),
		                            TestImages.pattern(40, 30, BufferedImage.TYPE_INT_RGB));

		String ps = this.convert(new MultipagePS(), g4, jpeg);

		// The header declares two pages; each split count minus one is the number of %%Page: and
		// showpage occurrences.
		assertTrue(ps.startsWith("%!PS-Adobe-2.0 PSF-2.0\n%%Pages: 2\n"));
		assertEquals(2, ps.split("%%Page: ", -1).length - 1);
		assertEquals(2, ps.split("showpage", -1).length - 1);
		assertTrue(ps.contains("/CCITTFaxDecode"));
		assertTrue(ps.contains("/DCTDecode"));
		List<byte[]> blocks = blocks(ps);
		assertEquals(2, blocks.size());
		// Page order is kept: the first decoded block must equal the G4 strip unchanged and the
		// second the JPEG file as stored.
		assertArrayEquals(TestImages.strip(g4), blocks.get(0));
		assertArrayEquals(Files.readAllBytes(jpeg.toPath()), blocks.get(1));
	}

/**
 * CCITT G3 は Group3Options の2次元符号化のビットが立つ場合のみ /K 1 とします。
 */
	@Test
	public void decodesG3ByItsCoding() throws Exception
	{
		// A Group3Options value of 4 sets only the fill-bit flag (bit 2), while 5 also sets bit 0,
		// the two-dimensional coding flag that must yield /K 1.
		File g3_1d = this.tiff("g3_1d.tif", 64, 32, "CCITT T.4", Tag.Group3Option, 4);
		String ps = this.convert(new MultipagePS(), g3_1d);
		assertTrue(ps.contains("/EndOfLine true\n"));
		assertFalse(ps.contains("/K 1"));

		File g3_2d = this.tiff("g3_2d.tif", 64, 32, "CCITT T.4", Tag.Group3Option, 5);
		assertTrue(this.convert(new MultipagePS(), g3_2d).contains("/K 1\n"));
	}

/**
 * ページサイズは解像度から求め、標準の用紙サイズに近ければそのサイズとします。
 * 用紙サイズ定数を指定した場合はそのサイズとします。
 */
	@Test
	public void sizesPages() throws Exception
	{
		// 200dpi の A4 (210x297mm)
		File a4 = this.tiff("a4.tif", 1654, 2339, "CCITT T.6", Tag.XResolution, 200, Tag.YResolution, 200);
		// 1654 x 2339 pixels at 200 dpi come to about 595.4 x 842.0 points and are expected as 595
		// 841. PaperSize.A4 instead uses the table's 595 842, and the landscape flag swaps the two
		// sides.
		assertTrue(this.convert(new MultipagePS(), a4).contains("/PageSize [ 595 841 ]"));
		assertTrue(this.convert(new MultipagePS(ImageforPS.PaperSize.A4, false), a4)
		           .contains("/PageSize [ 595 842 ]"));
		assertTrue(this.convert(new MultipagePS(ImageforPS.PaperSize.A4, true), a4)
		           .contains("/PageSize [ 842 595 ]"));

		// 10dot/cm で 20x10cm: 横長のため縦向きのページに回転
		File cm = this.tiff("cm.tif", 200, 100, "CCITT T.6",
		                    Tag.XResolution, 10, Tag.YResolution, 10, Tag.ResolutionUnit, 3);
		// 20 x 10 cm is about 566.9 x 283.5 points, and the expected page is the portrait 283 566.
		assertTrue(this.convert(new MultipagePS(), cm).contains("/PageSize [ 283 566 ]"));

		// 密度単位なしのJPEGは 72dpi
		File jpeg = TestImages.jpeg(this.folder.newFile("a.jpg"),
		                            TestImages.pattern(30, 40, BufferedImage.TYPE_BYTE_GRAY));
		// Without density units the JPEG falls back to 72 dpi, so 30 x 40 pixels give a 30 x 40
		// point page.
		assertTrue(this.convert(new MultipagePS(), jpeg).contains("/PageSize [ 30 40 ]"));
	}

/**
 * CCITT圧縮で FillOrder 2 のデータはビット順を反転し、FillOrder 1 はそのまま出力します。
 */
	@Test
	public void reversesBitsOfFillOrder2() throws Exception
	{
		File fill1 = this.tiff("fill1.tif", 64, 32, "CCITT T.6", Tag.FillOrder, 1);
		assertArrayEquals(TestImages.strip(fill1), blocks(this.convert(new MultipagePS(), fill1)).get(0));

		// With FillOrder 2 the length must stay the same, and each output byte must equal the
		// matching strip byte with its bit order reversed.
		File fill2 = this.tiff("fill2.tif", 64, 32, "CCITT T.6", Tag.FillOrder, 2);
		byte[] strip = TestImages.strip(fill2);
		byte[] data = blocks(this.convert(new MultipagePS(), fill2)).get(0);
		assertEquals(strip.length, data.length);
		for (int i=0; i<strip.length; i++){
			assertEquals(Integer.reverse(strip[i]) >>> 24, data[i] & 0xFF);
		}
	}

/**
 * 非圧縮のRGBカラーのTIFFファイルは DeviceRGB で出力します。
 */
	@Test
	public void writesRgbTiffInDeviceRgb() throws Exception
	{
		// A null compression writes the TIFF uncompressed.
		File rgb = TestImages.tiff(this.folder.newFile("rgb.tif"),
		                           TestImages.pattern(30, 20, BufferedImage.TYPE_INT_RGB), null);
		String ps = this.convert(new MultipagePS(), rgb);
		assertTrue(ps.contains("/DeviceRGB setcolorspace\n"));
		assertTrue(ps.contains("/Decode [ 0 1 0 1 0 1 ]\n"));
	}

/**
 * TIFF/JPEG以外のファイルは追加できず、ページなしでは出力できません。
 */
	@Test
	public void refusesOtherFilesAndEmptyWrite() throws Exception
	{
		File text = this.folder.newFile("a.txt");
		Files.write(text.toPath(), "not an image".getBytes());

		MultipagePS ps = new MultipagePS();
		// The rejected file must not be counted as a page, and writing with no pages is expected
		// to throw IOException.
		assertThrows(FormatException.class, () -> ps.addPage(text.getPath()));
		assertEquals(0, ps.getPageCount());
		assertThrows(IOException.class, () -> ps.write(new ByteArrayOutputStream()));
	}

/**
 * 白黒の模様のTIFFファイルを作成します。
 */
	private File tiff(String name, int width, int height, String compression, int... tag_values)
		throws IOException
	{
		return TestImages.tiff(this.folder.newFile(name),
		                       TestImages.pattern(width, height, BufferedImage.TYPE_BYTE_BINARY),
		                       compression, tag_values);
	}

/**
 * ファイルをページ追加してPostScriptファイルを出力します。
 * 通常の変換では標準エラーに何も出力されないことも確認します。
 */
	private String convert(MultipagePS ps, File... files) throws Exception
	{
		for (File file : files){
			ps.addPage(file.getPath());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		// Standard error goes into a buffer and is restored in finally, so a failing write cannot
		// leave System.err replaced for later tests.
		System.setErr(new PrintStream(err));
		try{
			ps.write(out);
		}
		finally{
			System.setErr(stderr);
		}
		assertEquals("", err.toString());
		// ISO-8859-1 maps each byte to exactly one char, so the text can be searched and sliced
		// without decoding changing any byte.
		return out.toString("ISO-8859-1");
	}

/**
 * exec の後のASCII85形式の画像データを、ページ順に復号して返します。
 */
	private static List<byte[]> blocks(String ps)
	{
		List<byte[]> blocks = new ArrayList<>();
		for (int start = ps.indexOf("exec\n"); start >= 0; start = ps.indexOf("exec\n", start + 1)){
			// The data starts 5 characters after exec\n (its length) and ends at the first ~>
			// after it; the next search restarts one past the current start.
			blocks.add(TestImages.ascii85(ps.substring(start + 5, ps.indexOf("~>", start))));
		}
		return blocks;
	}
}
