/*
 * Builds one PostScript document from a list of JPEG and TIFF image files, with one image per
 * page. addPage checks each file's format and keeps only its path. write emits the document
 * header, then runs writePage once per path, then the trailer. Each page reopens its file into the
 * shared image_info field. The page-size, coordinate, color-space and image-dictionary writers all
 * read that field, and writePageImageParam must run before writePageImageData because it sets
 * rev_bit_order for the data step. write clears the path list in every case, so pages must be
 * added again before a second write.
 */
package jp.co.velralio.dsdk.util.image;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * PostScriptファイル生成クラス。<br>
 * 複数のデータを1つのPostScriptファイルとして出力することが可能です。
 */
public class MultipagePS
{
/**
 * 画像変換ルーチン
 */
	private OutputStream		out_stream	= null;
	/**
	 * Reader for the file being checked or written; reassigned for every addPage and every page,
	 * and closed after each use.
	 */
	private ImageforPS			image_info	= null;
	private Vector				filelist	= new Vector();
	/**
	 * Page size in points; set by the sized constructors, or taken from each image when
	 * flag_setpagesize is false.
	 */
	private float				page_width;
	private float				page_height;
	private boolean				flag_setpagesize= false;
	/**
	 * Zero-based index of the page being written; writePageInit and writePageHeader read it during
	 * write's loop.
	 */
	private int					page_count	= 0;
	private File				currentfile = null;
	/**
	 * Bit-order flag passed to writeImage; the JPEG and TIFF parameter writers set it before the
	 * image data is written.
	 */
	private boolean				rev_bit_order = true;
	private boolean				flag_landscape= false;
	
/**
 * MultipagePSクラスのコンストラクタ(1)
 */
	public MultipagePS()
	{
	}
	
/**
 * MultipagePSクラスのコンストラクタ(2)
 * @param width ページの幅(point)
 * @param height ページの高さ(point)
 */
	public MultipagePS(int width, int height)
	{
		// The int sizes are widened to float; no orientation is inferred, so flag_landscape stays
		// false.
		this.page_width = width;
		this.page_height= height;
		this.flag_setpagesize = true;
	}
	
/**
 * PostScriptファイル生成クラスのコンストラクタ(3)
 * @param papercode PaperSizeクラスの用紙サイズ定数
 * @param landscape true で横向き、false で縦向き
 */
	public MultipagePS(int papercode, boolean landscape)
	{
		// Every entry of the list is scanned, so if a code appears twice the last match wins; an
		// unknown code leaves flag_setpagesize false, and each page then takes its size from its
		// own image.
		for (int i=0; i<ImageforPS.PaperSize.papercode_list.length; i++)
		{
			if (ImageforPS.PaperSize.papercode_list[i]==papercode)
			{
				// Landscape only swaps the two stored dimensions here; flag_landscape is not set,
				// so writePageSize and writePageGraphParam treat the page as portrait.
				if (landscape){
					this.page_width  = ImageforPS.PaperSize.papersize_list[i][1];
					this.page_height = ImageforPS.PaperSize.papersize_list[i][0];
				}
				else{
					this.page_width  = ImageforPS.PaperSize.papersize_list[i][0];
					this.page_height = ImageforPS.PaperSize.papersize_list[i][1];
				}
				this.flag_setpagesize = true;
			}
		}
	}
	
/**
 * PostScriptファイルにページを追加します。
 * @param uri ページ追加する画像ファイルのファイルパス
 * @exception java.io.FileNotFoundException uriのファイルが開けない。
 * @exception java.io.IOException ファイルの読み込みでI/Oエラーが発生。
 * @exception FormatException ファイルフォーマットエラー(JPEG/TIFF以外は使用不可)
 */
	public void addPage(String uri) throws FileNotFoundException, IOException, FormatException
	{
		try{
			// The file is opened only to read its format; the finally block closes it whether or
			// not it is accepted.
			image_info = new ImageforPS(new File(uri));
			if ((image_info.getFormat().getStatus() != Image.TIFF_II)
			  &&(image_info.getFormat().getStatus() != Image.TIFF_MM)
			  &&(image_info.getFormat().getStatus() != Image.JPEG)){
				throw new FormatException();
			}
			else{
				// Only the path is kept; the file is opened again in writePageInit during write.
				filelist.add(uri);
			}
		}
		finally{
			if (image_info!=null){
				image_info.close();
			}
		}
	}
	
/**
 * ページを追加したページ数を返します。
 * @return 現在追加されているファイル数(ページ数)
 */
	public int getPageCount()
	{
		return filelist.size();
	}
	
/**
 * PostScriptファイルを出力します。
 * @param out 出力先ストリーム
 * @exception java.io.FileNotFoundException uriのファイルが開けない。
 * @exception java.io.IOException ファイルの読み込みでI/Oエラーが発生。
 */
	public void write(OutputStream out) throws FileNotFoundException, IOException
	{
		try{
			// Kept in a field because every write helper writes to out_stream rather than taking
			// it as an argument.
			out_stream = out;

			// The header is written before the empty check, so with no pages some bytes are
			// already on the stream when the IOException is thrown.
			writeDocumentHeader();			// DSC文字列

			int pageCount = filelist.size();
			if (pageCount<1) throw new IOException("File Not Added.");
			// The loop variable is the page_count field itself, which is how the per-page helpers
			// know which path and page number to use.
			for (page_count=0; page_count<pageCount; page_count++)
			{
				writePage();				// ページ情報を出力
			}

			writeDocumentTrailer();			// DSC文字列

		}
		finally{
			// リストクリア
			filelist.clear();

			// ファイルをクローズ
			if (image_info!=null){
				// Closes the last opened file if a page failed before writePageTerm ran.
				image_info.close();
			}
		}
	}
	
/**
 * DSC文字列の出力
 */
	protected void writeDocumentHeader() throws FileNotFoundException, IOException
	{
		String		buf		= "";

		out_stream.write("%!PS-Adobe-2.0 PSF-2.0\n".getBytes());
		// The page count comes from filelist before it is cleared, e.g. three added files give
		// "%%Pages: 3".
		buf = "%%Pages: " + filelist.size() + "\n";
		out_stream.write(buf.getBytes());
	}
	protected void writeDocumentTrailer() throws FileNotFoundException, IOException
	{
		out_stream.write("%%EOF\r\n".getBytes());
	}
	

/**
 * 指定のページに対するPostScript文字列を生成
 */
	protected void writePage() throws FileNotFoundException, IOException
	{
		try{
			// writePageInit must come first: it opens the image and fixes the size and landscape
			// flag that the later steps read.
			writePageInit();
			
			writePageSize();
			
			writePageHeader();
			
			// save and restore keep the scale or concat of this page from adding to the next
			// page's coordinate system.
			out_stream.write("save\n".getBytes());
			writePageGraphParam();
			writePageDeviceColor();
			writePageImageParam();
			writePageImageData();
			out_stream.write("restore\n".getBytes());

			out_stream.write("showpage\n".getBytes());
			
			writePageTerm();

		}
		catch(Throwable e){
			throw e;

		}
	}
	
	/**
	 * Opens the path at page_count and, when no size was fixed, takes the page size from the
	 * image; width greater than height marks the page landscape, e.g. 842 by 595 sets
	 * flag_landscape.
	 */
	protected void writePageInit() throws FileNotFoundException, IOException
	{
		currentfile  = new File((String)filelist.get(page_count));
		image_info = new ImageforPS(currentfile);
		
		if (!flag_setpagesize)
		{
			this.page_width  = image_info.getPageSizeWidth();
			this.page_height = image_info.getPageSizeHeight();
		
			if (this.page_width > this.page_height)
			{
				this.flag_landscape= true;
			}
			else
			{
				this.flag_landscape= false;
			}
		}
	}
	
/**
 * PageHeaderを生成
 */
	protected void writePageHeader() throws FileNotFoundException, IOException
	{
		String buf = "";

		buf = "%%Page: " + (page_count+1) + " " + (page_count+1) + "\n";
		out_stream.write(buf.getBytes());

	}

/**
 * setpagedevice の設定生成
 */
	protected void writePageSize() throws FileNotFoundException, IOException
	{
		String buf = "";

		// ---- setpagedevice （ページサイズ指定）
		out_stream.write("<<\n".getBytes());
		
		buf = " /Policies <<  /PolicyNotFound 1  /PageSize 1 >>\n";
		out_stream.write(buf.getBytes());

		if(this.flag_landscape)
		{
			// Landscape pages swap the order, so page_width 842 and page_height 595 give
			// "/PageSize [ 595 842 ]"; the int cast drops any fraction.
			buf = " /PageSize [ " + (int)this.page_height + " " + (int)this.page_width  + " ]\n";
		}
		else
		{
			buf = " /PageSize [ " + (int)this.page_width  + " " + (int)this.page_height + " ]\n";
		}
		out_stream.write(buf.getBytes());

		out_stream.write(" /ImagingBBox null\n".getBytes());
		
		buf = " /TraySwitch true\n";
		out_stream.write(buf.getBytes());
		
		out_stream.write(">> setpagedevice\n".getBytes());
	}

/**
 * 座標系の指定
 */
	protected void writePageGraphParam() throws FileNotFoundException, IOException
	{
		String buf = "";

		// ---- 座標系の生成
		if(this.flag_landscape == true){
			// With w and h as the image page size, this matrix maps the unit image square to
			// (0,0)→(h,0), (1,0)→(h,w) and (0,1)→(0,0), which turns the image a quarter turn to
			// fill an h-wide, w-tall area.
			buf = "[ 0 " + this.image_info.getPageSizeWidth() + " " 
			         + (-1.0f * this.image_info.getPageSizeHeight()) + " 0 "
			         + this.image_info.getPageSizeHeight() + " 0 ] concat\n";
		}
		else{
			// Portrait pages stretch the unit square that ImageMatrix produces to the image's page
			// width and height.
			buf = this.image_info.getPageSizeWidth() + " " 
				        + this.image_info.getPageSizeHeight() + " scale\n";
		}
		out_stream.write(buf.getBytes());
	}

/**
 * 色空間の指定
 */
	protected void writePageDeviceColor() throws FileNotFoundException, IOException
	{
		String buf = "";

		// ---- Device color の設定
		if (this.image_info.getDataField(Tag.SamplesPerPixel) == 3){
			// RGB カラーの画像の場合
			if(this.image_info.getDataField(Tag.SamplesPerPixel) == 3)
				buf = "/DeviceRGB setcolorspace\n";
			else
				buf = "";
		}
		else{					// グレースケールの場合
			// Any sample count other than 3 is treated as one-channel gray.
			buf = "/DeviceGray setcolorspace\n";
		}
		out_stream.write(buf.getBytes());
	}

/**
 * 画像パラメータヘッダ設定生成
 */
	protected void writePageImageParam() throws FileNotFoundException, IOException
	{
		// Chooses the image dictionary by format; any format other than JPEG or the two TIFF byte
		// orders ends the page with an IOException.
		if ( image_info.getFormat().getStatus() == Image.JPEG ){
			// JPEGフォーマットの場合
			writePageImageParam_Jpeg();
		}
		else if ( (image_info.getFormat().getStatus() == Image.TIFF_II)
			    || (image_info.getFormat().getStatus() == Image.TIFF_MM) ){
			// TIFFフォーマットの場合
			writePageImageParam_Tiff();
		}
		else{
			throw new IOException("Can't convert.");
		}
		return;
	}

/**
 * 画像パラメータヘッダ設定生成(JPEGファイル)
 */
	protected void writePageImageParam_Jpeg() throws FileNotFoundException, IOException
	{
		String buf = "";
	
		// ---- プロシージャ開始
		out_stream.write("{\n".getBytes());
	
		// ---- 表示データ開始
		out_stream.write(" /i_stream currentfile /ASCII85Decode filter def".getBytes());
		
		// ---- イメージフォーマットの定義
		out_stream.write(" <<\n".getBytes());						// 構造生成
		// i_stream is defined just above as the inline data after this procedure, read through
		// ASCII85Decode.
		out_stream.write("  /ImageType 1\n".getBytes());			// 画像形式の指定
		buf = "  /Width " + image_info.getDataField(Tag.ImageWidth  ) + "\n";
		out_stream.write(buf.getBytes());							// 横幅の指定
		buf = "  /Height " + image_info.getDataField(Tag.ImageLength) + "\n";
		out_stream.write(buf.getBytes());							// 縦幅の指定
		// Maps pixel rows from the top down into the unit square, e.g. a 100 by 50 image gives "[
		// 100 0 0 -50 0 50 ]".
		buf = "  /ImageMatrix [ " + image_info.getDataField(Tag.ImageWidth) + " 0 0 " 
		                          + (-image_info.getDataField(Tag.ImageLength)) 
		                          + " 0 " + image_info.getDataField(Tag.ImageLength) + " ]\n";
		out_stream.write(buf.getBytes());							// 座標系の指定
		buf = "  /BitsPerComponent " + image_info.getDataField(Tag.BitsPerSample) + "\n";
		out_stream.write(buf.getBytes());							// 色の情報
		// One 0 1 pair per color component: three pairs for RGB, one pair for gray.
		if (this.image_info.getDataField(Tag.SamplesPerPixel)==3){
			buf = "  /Decode [0 1 0 1 0 1]\n";
		}
		else{
			buf = "  /Decode [0 1]\n";
		}
		out_stream.write(buf.getBytes());							// 圧縮情報など、読み込むデータの指定
	
		out_stream.write("  /DataSource i_stream\n".getBytes());	// （バイナリデータ生成）
		// Wraps i_stream in DCTDecode, so the JPEG bytes are decoded after ASCII85 decoding.
		out_stream.write("  << >> /DCTDecode  filter\n".getBytes());		// フィルター指定
	
		// JPEG data is handed to writeImage without bit reversal.
		rev_bit_order = false;

		out_stream.write(" >> image\n".getBytes());					// 構造終了

		// Skips any leftover encoded data so the interpreter resumes at the PostScript after the
		// image data.
		out_stream.write(" i_stream status { i_stream flushfile } if\n".getBytes());
		out_stream.write("}\n".getBytes());

	}
	
/**
 * 画像パラメータヘッダ設定生成(TIFFファイル)
 */
	protected void writePageImageParam_Tiff() throws FileNotFoundException, IOException
	{
		String buf = "";

		// ---- プロシージャ開始
		out_stream.write("{\n".getBytes());

		// ---- 表示データ開始
		out_stream.write(" /i_stream currentfile /ASCII85Decode filter def".getBytes());
	
		// ---- イメージフォーマットの定義
		out_stream.write(" <<\n".getBytes());						// 構造生成
		out_stream.write("  /ImageType 1\n".getBytes());			// 画像形式の指定
		buf = "  /Width " + image_info.getDataField(Tag.ImageWidth  ) + "\n";
		out_stream.write(buf.getBytes());							// 横幅の指定
		buf = "  /Height " + image_info.getDataField(Tag.ImageLength) + "\n";
		out_stream.write(buf.getBytes());							// 縦幅の指定
		buf = "  /ImageMatrix [ " + image_info.getDataField(Tag.ImageWidth) + " 0 0 " 
		                          + (-image_info.getDataField(Tag.ImageLength)) 
		                          + " 0 " + image_info.getDataField(Tag.ImageLength) + " ]\n";
		out_stream.write(buf.getBytes());							// 座標系の指定
		// Uncompressed RGB always declares 8 bits per component; every other case copies
		// BitsPerSample.
		if ((image_info.getDataField(Tag.Compression)==1)
		  &&(image_info.getDataField(Tag.SamplesPerPixel)==3)){
			// 非圧縮でRGBカラーの場合は 色/画素:8
			buf = "  /BitsPerComponent 8\n";
		}
		else{
			buf = "  /BitsPerComponent " + image_info.getDataField(Tag.BitsPerSample) + "\n";
		}
		out_stream.write(buf.getBytes());							// 色の情報
		buf = "  /Interpolate false\n";								// 解像度を補間するか否か
		out_stream.write(buf.getBytes());
		if (image_info.getDataField(Tag.SamplesPerPixel) == 3){
			// RGB カラーの画像の場合
			if (this.image_info.getDataField(Tag.SamplesPerPixel)==3){
				// PhotometricInterpretation 0 flips the Decode range, so sample 0 prints as the
				// maximum value.
				if (this.image_info.getDataField(Tag.PhotometricInterpretation) == 0){
					buf = "  /Decode [ 1 0 1 0 1 0 ]\n";
				}
				else{
					buf = "  /Decode [ 0 1 0 1 0 1 ]\n";
				}
			}				
		}
		else{					// グレースケールの場合
			// Gray images flip only when uncompressed with PhotometricInterpretation 0; compressed
			// gray data always uses [0 1].
			if ((this.image_info.getDataField(Tag.Compression)==1)
			  &&(this.image_info.getDataField(Tag.PhotometricInterpretation) == 0)){
				buf = "  /Decode [ 1 0 ]\n";
			}
			else{
				buf = "  /Decode [ 0 1 ]\n";
			}
		}
		out_stream.write(buf.getBytes());							// 圧縮情報など、読み込むデータの指定
	
		out_stream.write("  /DataSource i_stream\n".getBytes());	// （バイナリデータ生成）

		// Uncompressed data needs no filter beyond ASCII85. Compression codes other than 1, 3 and
		// 4 add no filter and keep rev_bit_order as an earlier page set it.
		if (image_info.getDataField(Tag.Compression)==1){
			// 非圧縮の場合
			rev_bit_order = false;
		}
		else if (image_info.getDataField(Tag.Compression)==3){
			// CCITT Group 3 圧縮の場合
			String k = "";
			// Bit 0 of Group3Option selects 2-D coding with K 1; otherwise only a blank line is
			// written and the filter's default K applies.
			if ((image_info.getOptionalField(Tag.Group3Option, 0) & 1) != 0) {	// 2次元符号化
				k = "/K 1";
			}
			out_stream.write(" <<\n".getBytes());
			out_stream.write("  /EndOfLine true\n".getBytes());
			out_stream.write("  /EndOfBlock false\n".getBytes());
			buf = "  " + k + "\n";
			out_stream.write(buf.getBytes());
			buf = "  /Columns " + image_info.getDataField(Tag.ImageWidth  ) + "\n";
			out_stream.write(buf.getBytes());
			buf = "  /Rows "    + image_info.getDataField(Tag.ImageLength ) + "\n";
			out_stream.write(buf.getBytes());
			out_stream.write(" >> /CCITTFaxDecode filter\n".getBytes());
		
			// CCITT-compressed data is passed to writeImage with bit reversal on.
			rev_bit_order = true;
		}
		else if (image_info.getDataField(Tag.Compression)==4){
			// CCITT Group 4 (MMR) 圧縮の場合
			out_stream.write(" <<\n".getBytes());
			// K -1 selects pure two-dimensional Group 4 decoding.
			out_stream.write("  /K -1\n".getBytes());
			buf = "  /Columns " + image_info.getDataField(Tag.ImageWidth  ) + "\n";
			out_stream.write(buf.getBytes());
			buf = "  /Rows "    + image_info.getDataField(Tag.ImageLength ) + "\n";
			out_stream.write(buf.getBytes());
			out_stream.write(" >> /CCITTFaxDecode filter\n".getBytes());
		
			rev_bit_order = true;
		}
		
		out_stream.write(" >> image\n".getBytes());					// 構造終了
	
		out_stream.write(" i_stream status { i_stream flushfile } if\n".getBytes());
		out_stream.write("}\n".getBytes());
	}

/**
 * ファイルクローズ
 */
	protected void writePageTerm() throws FileNotFoundException, IOException
	{
		// Releases this page's file before the next writePageInit reassigns image_info.
		image_info.close();
	}
	
/**
 * 画像データ生成
 */
	protected void writePageImageData() throws FileNotFoundException, IOException
	{
		image_info.writeImage(out_stream, rev_bit_order);
	}
	
}
