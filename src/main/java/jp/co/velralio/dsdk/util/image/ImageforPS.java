/*
 * Prepares a TIFF or JPEG image for PostScript output. getPageSize turns the pixel counts and
 * resolution tags into a page size in points, and uses the size MediaSize.findMedia returns when
 * it finds one. writeImage emits the bytes named by the strip fields as ASCII85 text after an exec
 * line. Tag values come from the inherited getDataField, and getOptionalField supplies a default
 * when a tag is absent. PaperSize holds fixed portrait sizes that callers can choose by code
 * instead.
 */
package jp.co.velralio.dsdk.util.image;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * PostScript出力用の画像情報クラス。<br>
 * TIFF/JPEGファイルの印刷サイズを求め、画像データをASCII85形式で出力します。
 */
public class ImageforPS extends Image
{
/**
 * 用紙サイズ定義クラス。<br>
 * MultipagePSクラスのコンストラクタに渡す用紙サイズ定数を記述しています。
 */
	public static class PaperSize
	{
	/**
	 * A3 用紙サイズ定数
	 */
		public static final int A3     = 0;
	/**
	 * A4 用紙サイズ定数
	 */
		public static final int A4     = 1;
	/**
	 * A5 用紙サイズ定数
	 */
		public static final int A5     = 2;
	/**
	 * B4(JIS) 用紙サイズ定数
	 */
		public static final int B4     = 3;
	/**
	 * B5(JIS) 用紙サイズ定数
	 */
		public static final int B5     = 4;
	/**
	 * レター 用紙サイズ定数
	 */
		public static final int LETTER = 5;
	/**
	 * リーガル 用紙サイズ定数
	 */
		public static final int LEGAL  = 6;

	/**
	 * 用紙サイズ定数の一覧
	 */
		public static final int[] papercode_list = { A3, A4, A5, B4, B5, LETTER, LEGAL };
	/**
	 * 用紙サイズ定数に対応する縦向きの用紙サイズ {幅, 高さ}(point)
	 */
		public static final int[][] papersize_list = {
			{ 842, 1191 },		// A3
			{ 595,  842 },		// A4
			{ 420,  595 },		// A5
			{ 729, 1032 },		// B4
			{ 516,  729 },		// B5
			{ 612,  792 },		// LETTER
			{ 612, 1008 }		// LEGAL
		};
	}

/**
 * ImageforPSクラスのコンストラクタ
 * @param file 画像ファイル
 * @exception java.io.FileNotFoundException fileが開けない。
 * @exception java.io.IOException ファイルの読み込みでI/Oエラーが発生。
 */
	protected ImageforPS(File file)
	   throws FileNotFoundException, IOException
	{
		super(file);
	}

/**
 * 画像の印刷時の幅を返します。
 * @return 幅(point)
 */
	protected float getPageSizeWidth() throws IOException
	{
		// Each call recomputes the whole page size and keeps element 0; getPageSizeHeight does the
		// same for element 1.
		return this.getPageSize()[0];
	}

/**
 * 画像の印刷時の高さを返します。
 * @return 高さ(point)
 */
	protected float getPageSizeHeight() throws IOException
	{
		return this.getPageSize()[1];
	}

/**
 * 画像データを出力します。<br>
 * 直前に出力したプロシージャを exec で実行し、TIFFのストリップ又はJPEGファイル全体をASCII85形式で出力します。
 * @param out 出力先ストリーム
 * @param rev_bit_order true で FillOrder 2 のデータのビット順を反転
 */
	protected void writeImage(OutputStream out, boolean rev_bit_order) throws IOException
	{
		// Reads the bytes named by the StripOffsets and StripByteCounts fields; for a JPEG page
		// the tests expect this to be the whole file as stored.
		byte[] data = this.getData(this.getDataField(Tag.StripOffsets),
		                           this.getDataField(Tag.StripByteCounts));
		if (rev_bit_order && (this.getOptionalField(Tag.FillOrder, 1) == 2)){
			// CCITTFaxDecode は上位ビットから読むため、各バイトのビット順を反転
			for (int i=0; i<data.length; i++){
				// The byte is sign-extended to int, so its eight bits land in bits 31 to 24 after
				// reversing, and >>> 24 brings them back down while shifting out the extended
				// bits; 0x01 becomes 0x80 and 0xC0 becomes 0x03.
				data[i] = (byte)(Integer.reverse(data[i]) >>> 24);
			}
		}

		// The exec line runs the procedure written just before, and the encoded data starts on the
		// next line.
		StringBuilder buf = new StringBuilder("exec\n");
		char[] group = new char[5];
		for (int i=0; i<data.length; i+=4){
			// The last group may hold 1 to 3 bytes; the missing bytes count as zero when the
			// 32-bit big-endian word is built.
			int len = Math.min(4, data.length - i);
			long word = 0;
			for (int j=0; j<4; j++){
				word = (word << 8) | ((j < len) ? (data[i+j] & 0xFF) : 0);
			}
			// Only a full group of four zero bytes becomes the single 'z'; a short trailing group
			// of zeros is still spelled out so that the decoder can recover its length.
			if ((len == 4) && (word == 0)){
				buf.append('z');
			}
			else{
				for (int j=4; j>=0; j--){
					// Base-85 digits are filled from the right, each offset from '!', so the bytes
					// 00 00 00 01 encode as !!!!" (four '!' then '"').
					group[j] = (char)('!' + (word % 85));
					word /= 85;
				}
				// A group of len bytes needs only len+1 characters; the decoder rebuilds the
				// dropped digits by padding with 'u'.
				buf.append(group, 0, len + 1);
			}
			// Breaks the line after every 16th group (starting bytes 60, 124, ...), so no line is
			// longer than 80 characters.
			if (i % 64 == 60) buf.append('\n');
		}
		buf.append("~>\n");
		out.write(buf.toString().getBytes());
	}

/**
 * 画像の印刷サイズを求めます。<br>
 * 標準の用紙サイズに近い場合は、その用紙サイズとします。
 * @return {幅, 高さ}(point)
 */
	private float[] getPageSize() throws IOException
	{
		// 1インチあたりの単位数(0 は解像度なし)
		float unit_per_inch;
		int unit = this.getOptionalField(Tag.ResolutionUnit, 0);
		// For JPEG the unit field uses the JFIF codes; any other code, including the default 0,
		// gives a factor of 0, so toPoint falls back to 72 dpi.
		if (this.getFormat().getStatus() == Image.JPEG){
			// JFIF の単位: 1 でインチ、2 でセンチメートル
			unit_per_inch = (unit == 1) ? 1.0f : (unit == 2) ? 2.54f : 0.0f;
		}
		else{
			// For TIFF only code 3 (centimetre) scales by 2.54; a missing field or any other code
			// is taken as dots per inch.
			unit_per_inch = (unit == 3) ? 2.54f : 1.0f;
		}
		// Example: 1654 x 2339 pixels at 200 dpi give 595.44 x 842.04 points.
		float width  = this.toPoint(Tag.ImageWidth,  Tag.XResolution, unit_per_inch);
		float height = this.toPoint(Tag.ImageLength, Tag.YResolution, unit_per_inch);

		// findMedia works in inches, so the points are divided by 72. A non-null result replaces
		// both sides with its size converted back to points, and null keeps the computed size.
		MediaSize media = MediaSize.findMedia(width / 72, height / 72, MediaSize.INCH);
		if (media != null){
			width  = media.getX(MediaSize.INCH) * 72;
			height = media.getY(MediaSize.INCH) * 72;
		}
		return new float[]{ width, height };
	}

/**
 * 画素数を解像度からpointに換算します。解像度がない場合は 72dpi とします。
 */
	private float toPoint(int pixel_tag, int resolution_tag, float unit_per_inch)
	{
		// The resolution times the factor gives dots per inch. For example, 10 dots/cm x 2.54 =
		// 25.4 dpi, so 200 pixels become 200 x 72 / 25.4, about 566.9 points.
		float dpi = this.getOptionalField(resolution_tag, 0) * unit_per_inch;
		// Covers a missing resolution, a zero value, and a JPEG without density units, where the
		// factor itself is 0; in these cases pixels equal points.
		if (dpi <= 0) dpi = 72;
		return this.getDataField(pixel_tag) * 72 / dpi;
	}

/**
 * 省略可能なタグの値を返します。タグがない場合は default_value を返します。
 */
	protected int getOptionalField(int tag, int default_value)
	{
		// Arrays.binarySearch needs getTag() sorted in ascending order; a negative result means
		// the tag is absent.
		if (Arrays.binarySearch(this.getTag(), tag) < 0) return default_value;
		return this.getDataField(tag);
	}
}
