/*
 * Checks MultipageTiff by joining generated TIFF files, writing the result to a temporary file and
 * reading it back with the ImageIO TIFF reader. Each page's size and pixels are compared with its
 * source image, and its Orientation and PageNumber tags are read from the page metadata. A second
 * test covers rejected inputs and writing with no pages.
 */
package jp.co.velralio.dsdk.util.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.ImageInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MultipageTiffクラスのテスト。
 */
public class MultipageTiffTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

/**
 * 2つのTIFFファイルを連結し、2ページ目は90°回転させます。
 */
	@Test
	public void joinsTiffFiles() throws Exception
	{
		BufferedImage[] sources = {
			TestImages.pattern(30, 20, BufferedImage.TYPE_BYTE_GRAY),
			TestImages.pattern(40, 24, BufferedImage.TYPE_BYTE_BINARY) };
		MultipageTiff tiff = new MultipageTiff();
		tiff.addPage(TestImages.tiff(this.folder.newFile("gray.tif"), sources[0], null).getPath());
		tiff.addPage(TestImages.tiff(this.folder.newFile("bilevel.tif"), sources[1], null).getPath(),
		             MultipageTiff.tiff_rotation_90);
		assertEquals(2, tiff.getPageCount());

		File file = this.folder.newFile("out.tif");
		try (OutputStream out = new FileOutputStream(file)){
			tiff.write(out);
		}

		ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
		try (ImageInputStream in = ImageIO.createImageInputStream(file)){
			reader.setInput(in);
			assertEquals(2, reader.getNumImages(true));
			// Rotation is expected as Orientation values: 1 for the unrotated page and 6 for the
			// page added with tiff_rotation_90, so stored dimensions and pixels stay those of the
			// source.
			int[] orientations = { 1, 6 };
			for (int i=0; i<2; i++){
				BufferedImage page = reader.read(i);
				int width = sources[i].getWidth();
				int height = sources[i].getHeight();
				assertEquals(width, page.getWidth());
				assertEquals(height, page.getHeight());
				// Comparing the whole rasters sample by sample shows the pixel data is copied
				// unchanged.
				assertArrayEquals(sources[i].getRaster().getPixels(0, 0, width, height, (int[])null),
				                  page.getRaster().getPixels(0, 0, width, height, (int[])null));

				TIFFDirectory dir = TIFFDirectory.createFromMetadata(reader.getImageMetadata(i));
				assertEquals(orientations[i], dir.getTIFFField(Tag.Orientation).getAsInt(0));
				TIFFField page_number = dir.getTIFFField(Tag.PageNumber);
				// PageNumber holds the zero-based page index followed by the total page count.
				assertEquals(i, page_number.getAsInt(0));
				assertEquals(2, page_number.getAsInt(1));
			}
		}
	}

/**
 * TIFF以外のファイルは追加できず、ページなしでは出力できません。
 */
	@Test
	public void refusesOtherFilesAndEmptyWrite() throws Exception
	{
		File jpeg = TestImages.jpeg(this.folder.newFile("a.jpg"),
		                            TestImages.pattern(20, 10, BufferedImage.TYPE_INT_RGB));
		File text = this.folder.newFile("a.txt");
		Files.write(text.toPath(), "not an image".getBytes());

		MultipageTiff tiff = new MultipageTiff();
		// A JPEG is rejected as well as a text file, and neither counts as a page.
		assertThrows(FormatException.class, () -> tiff.addPage(jpeg.getPath()));
		assertThrows(FormatException.class, () -> tiff.addPage(text.getPath()));
		assertEquals(0, tiff.getPageCount());
		assertThrows(IOException.class, () -> tiff.write(new ByteArrayOutputStream()));
	}
}
