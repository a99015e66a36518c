/*
 * Builds test inputs and decodes test outputs. pattern draws a deterministic picture, tiff and
 * jpeg write it through the ImageIO writers, strip reads back the raw bytes of a TIFF's first
 * strip, and ascii85 reverses the encoding used in the PostScript output. The tests compare
 * results of strip and of reading whole files against ascii85 output to check page data byte for
 * byte.
 */
package jp.co.velralio.dsdk.util.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.stream.IntStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * テスト用の画像ファイルを作成・解析するクラス。
 */
class TestImages
{
/**
 * 模様のある画像を作成します。
 * @param type BufferedImage の画像タイプ
 */
	static BufferedImage pattern(int width, int height, int type)
	{
		BufferedImage image = new BufferedImage(width, height, type);
		for (int y=0; y<height; y++){
			for (int x=0; x<width; x++){
				// Pixels where x*7 + y*13 is divisible by 3 are black, and the rest take a colour
				// that depends on x and y.
				image.setRGB(x, y, (x*7 + y*13) % 3 == 0 ? 0x000000 : (x*40) << 16 | (y*40) << 8 | 0xC0);
			}
		}
		return image;
	}

/**
 * 1ストリップ、72dpiのTIFFファイルを作成します。
 * @param compression 圧縮形式(null で非圧縮)
 * @param tag_values 追加・変更するタグ番号と値の組(XResolution/YResolution は有理数、SHORT不可のタグはLONG)
 */
	static File tiff(File file, BufferedImage image, String compression, int... tag_values)
		throws IOException
	{
		// The defaults come first so that later pairs from the caller replace them; for example, a
		// ResolutionUnit of 3 overrides the default 2.
		int[] defaults = { Tag.XResolution, 72, Tag.YResolution, 72, Tag.ResolutionUnit, 2 };
		tag_values = IntStream.concat(Arrays.stream(defaults), Arrays.stream(tag_values)).toArray();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		if (compression != null){
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionType(compression);
		}
		TIFFDirectory dir = TIFFDirectory.createFromMetadata(
			writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), param));
		BaselineTIFFTagSet base = BaselineTIFFTagSet.getInstance();
		// Setting RowsPerStrip to the height gives a single strip, which strip() relies on when it
		// reads only the first entry.
		dir.addTIFFField(new TIFFField(base.getTag(Tag.RowsPerStrip), image.getHeight()));
		if (image.getType() == BufferedImage.TYPE_BYTE_BINARY){
			dir.addTIFFField(new TIFFField(base.getTag(Tag.BitsPerSample), 1));
		}
		for (int i=0; i<tag_values.length; i+=2){
			TIFFTag tag = base.getTag(tag_values[i]);
			if (tag.getNumber() == Tag.XResolution || tag.getNumber() == Tag.YResolution){
				// Resolutions are written as RATIONAL with denominator 1, so a value of 200 means
				// 200/1.
				dir.addTIFFField(new TIFFField(tag, TIFFTag.TIFF_RATIONAL, 1,
					new long[][]{ { tag_values[i+1], 1 } }));
			}
			else if (!tag.isDataTypeOK(TIFFTag.TIFF_SHORT)){
				// A tag that cannot take the SHORT type gets one LONG value instead.
				dir.addTIFFField(new TIFFField(tag, TIFFTag.TIFF_LONG, 1, new long[]{ tag_values[i+1] }));
			}
			else{
				dir.addTIFFField(new TIFFField(tag, tag_values[i+1]));
			}
		}
		file.delete();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file)){
			writer.setOutput(out);
			writer.write(null, new IIOImage(image, null, dir.getAsMetadata()), param);
		}
		writer.dispose();
		return file;
	}

/**
 * JPEGファイルを作成します。
 */
	static File jpeg(File file, BufferedImage image) throws IOException
	{
		ImageIO.write(image, "jpeg", file);
		return file;
	}

/**
 * TIFFファイルのストリップのデータを返します。
 */
	static byte[] strip(File file) throws IOException
	{
		ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
		try (ImageInputStream in = ImageIO.createImageInputStream(file)){
			reader.setInput(in);
			TIFFDirectory dir = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));
			// Uses only the first StripByteCounts and StripOffsets entries, which is enough for
			// files from tiff(), since those hold one strip.
			byte[] data = new byte[dir.getTIFFField(Tag.StripByteCounts).getAsInt(0)];
			in.seek(dir.getTIFFField(Tag.StripOffsets).getAsLong(0));
			in.readFully(data);
			return data;
		}
	}

/**
 * ASCII85形式の文字列を復号します。
 */
	static byte[] ascii85(String text)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long word = 0;
		int count = 0;
		// Whitespace is ignored, and each z expands to five '!' digits, which decode to four zero
		// bytes.
		for (char c : text.replaceAll("\\s", "").replace("z", "!!!!!").toCharArray()){
			word = word * 85 + (c - '!');
			if (++count == 5){
				// Writes the 32-bit word big-endian; out.write keeps only the low 8 bits of each
				// shifted value.
				for (int i=3; i>=0; i--) out.write((int)(word >> 8*i));
				word = 0;
				count = 0;
			}
		}
		if (count > 0){
			// 末尾の不完全なグループは 'u' で補って復号
			for (int i=count; i<5; i++) word = word * 85 + 84;
			for (int i=3; i>4-count; i--) out.write((int)(word >> 8*i));
		}
		return out.toByteArray();
	}
}
