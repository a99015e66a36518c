/*
 * Joins several TIFF files into one little-endian TIFF, one page per file, each with an
 * Orientation value chosen at addPage. write emits a fixed eight-byte header and then, for each
 * file, an IFD that copies the file's tags with SubfileType, Orientation and StripOffsets replaced
 * and a PageNumber entry added. Each IFD is followed by its out-of-line tag data, 0xFF padding up
 * to a fixed image position, and the file's strip bytes. The offset, head_pointer and
 * datafield_pointer fields carry positions between write and writeTag, so tag entries must be
 * written before the data area in the same tag order. Both lists are cleared after a complete
 * write.
 */
package jp.co.velralio.dsdk.util.image;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * TIFF変換クラス。<br>
 * 複数のファイルの連結、結合時の向きの変更などが可能です。<br>
 * addPageメソッドにより繋げたい順番にファイルの登録を行います。<br>
 * 結合するファイルには回転情報を付加して登録することも可能です。<br><br>
 */
public class MultipageTiff
{
/**
 * 0°回転定数<br>
 * 向きを変更しません。<br>
 * addPageメソッドに渡す回転情報に本定数を指定することで、連結時にファイルの向きを変更しません。<br>
 */
	public static final int tiff_rotation_0 = 0;
/**
 * 90°回転定数<br>
 * 向きを時計回りに90°回転させます。<br>
 * addPageメソッドに渡す回転情報に本定数を指定することで、連結時にファイルの向きを90°回転させます。<br>
 */
	public static final int tiff_rotation_90 = 1;
/**
 * 180°回転定数<br>
 * 向きを時計回りに180°回転させます。<br>
 * addPageメソッドに渡す回転情報に本定数を指定することで、連結時にファイルの向きを180°回転させます。<br>
 */
	public static final int tiff_rotation_180 = 2;
/**
 * 270°回転定数<br>
 * 向きを反時計回りに90°(時計回りに270°)回転させます。<br>
 * addPageメソッドに渡す回転情報に本定数を指定することで、連結時にファイルの向きを270°回転させます。<br>
 */
	public static final int tiff_rotation_270 = 3;

	
/**
 * 変換クラスのインスタンス
 */
	private Image img = null;
/**
 * 変換するファイルのファイルパスを格納するVector
 */
	private Vector file_list = null;	
/**
 * 変換するファイルの回転情報を格納するVector
 */
	private Vector rot_list = null;
/**
 * 向き変更時の情報
 */	
	private static final int[] rot_data = { 1, 6, 3, 8 };
	


	/**
	 * Stream position of the IFD being written; after each page it holds the next IFD's position.
	 */
	private int offset = 0;
	/**
	 * head_pointer is the position of this IFD's first entry, and datafield_pointer is where the
	 * next out-of-line tag value goes. image_pointer is the fixed distance from head_pointer to
	 * the image bytes.
	 */
	private int head_pointer = 0;
	private int datafield_pointer = 0;
	private int image_pointer = 500;


/**
 * MultipageTiffクラスのコンストラクタ
 */
	public MultipageTiff()
	{
		this.init();
	}
	
/**
 * TIFFファイルにページを追加します。<br>
 * @param uri TIFFファイルのファイルパス
 * @exception java.io.FileNotFoundException uriのファイルが開けない場合に発生します。
 * @exception java.io.IOException ファイルの読み込みでI/Oエラーが発生した際に発生します。
 * @exception FormatException ファイルのフォーマットエラー(TIFF以外のフォーマットのファイル)で発生します。
 */
	public void addPage(String uri)
		throws FileNotFoundException, IOException, FormatException
	{
		// Rotation index 0 keeps the source orientation value 1 from rot_data.
		this.addPage(uri, 0);

	}
	
/**
 * TIFFファイルにページを回転情報を付加し、追加します。<br>
 * TIFFヘッダに埋め込む回転情報を今回のみ変更します。
 * 利用できる回転情報の設定変数は以下の通りです。<br>
 * 0°回転_・・・定数(tiff_rotation_0)にて指定<br>
 * 90°回転_・・・定数(tiff_rotation_90)にて指定<br>
 * 180°回転_・・・定数(tiff_rotation_180)にて指定<br>
 * 270°回転_・・・定数(tiff_rotation_270)にて指定<br>
 * @param uri TIFFファイルのファイルパス
 * @param rot 回転情報
 * @exception java.io.FileNotFoundException uriのファイルが開けない。
 * @exception java.io.IOException ファイルの読み込みでI/Oエラーが発生。
 * @exception FormatException ファイルフォーマットエラー(TIFF以外は使用不可)
 */
	public void addPage(String uri, int rot)
		throws FileNotFoundException, IOException, FormatException
	{
		try{
			img = new Image(uri);
			if ((img.getFormat().getStatus() != Image.TIFF_II)
			  &&(img.getFormat().getStatus() != Image.TIFF_MM)){
				throw new FormatException("This format is not supported.");
			}
		
			file_list.add(uri);
			
			// The rotation index selects a stored Orientation value, e.g. tiff_rotation_90 (1)
			// stores 6.
			rot_list.add(new Integer(MultipageTiff.rot_data[rot]));
				// 選択された向きに対応するOrientation値を保存
		}
		finally{
			if (img!=null){
				img.close();
			}
		}
	}
	
/**
 * TIFFファイル連結ページ数を返します。<br>
 * 現在連結の対象ファイルとしてaddPageメソッドにより登録されたファイル数を返します。
 * @return 現在追加されているファイル数(ページ数)
 */
	public int getPageCount()
	{
		return file_list.size();
		
	}
	
/**
 * TIFFページ連結データを出力します。<br>
 * 連結するファイルを指定の順に格納し、連結させた状態の1つのTIFFファイルを作成します。<br>
 * 本データ出力後の追加ファイルの再登録はできません。<br>
 * 2回目に出力したい場合は再度addPageを呼び出し、連結ファイルの格納からやり直してください。
 * @param out 出力先ストリーム
 * @exception java.io.FileNotFoundException uriのファイルが開けない。
 * @exception java.io.IOException ファイルの読み込みでI/Oエラーが発生。
 */
	public void write(OutputStream out)
   		throws FileNotFoundException, IOException
	{
		// ヘッダ部出力
		int[] header = 	{ 0x49, 0x49, 0x2A, 0x00,
						  0x08, 0x00, 0x00, 0x00 };
		for (int i=0; i<header.length; i++){
			out.write( header[i] );
		}
		// The next IFD starts right after the eight header bytes.
		this.offset = header.length;
		
		// ファイルの出力開始
		int count = this.rot_list.size();	// ファイル数を参照
		int[] tag;
		if (count<1)
		throw new IOException("File Not Added.");
		for (int i=0; i<count; i++){
			try{
				img    = new Image( (String)this.file_list.get(i) );

				// Only multi-page output gets SubfileType 3 on every page; a single page leaves
				// the tag as the file has it.
				if (count>1) this.img.setTagInfomation(Tag.SubfileType,Image.SHORT,1,3);
				this.img.setTagInfomation(Tag.Orientation,Image.SHORT,1,((Integer)this.rot_list.get(i)).intValue());

				tag = this.img.getTag();
	
				// Tag の領域
				this.writeIntData( out, (tag.length+1), 2 );	// Tag数の出力
				this.head_pointer = this.offset + 2;			// ヘッダのサイズから値は固定
				// Skips the 2-byte count, 12 bytes per entry (PageNumber included) and the 4-byte
				// next-IFD link. For example, at offset 8 with 10 tags, head_pointer is 10 and
				// datafield_pointer is 146.
				this.datafield_pointer = this.offset + 12*(tag.length+1) + 6;
				
				for (int i2=0; i2<tag.length; i2++){
					this.writeTag(out, tag[i2]);				// Tagの出力
				}
				this.writePageData(out, i);						// PageNumberタグの出力
				
				// ヘッダの領域
				this.offset = this.head_pointer + this.image_pointer + 
				              this.img.getDataField(Tag.StripByteCounts);		// 次のIFDの位置
				// The last page writes 0 as its next-IFD link, ending the chain.
				if (i==count-1) this.offset = 0;
				this.writeIntData( out, this.offset, 4 );
				             
				// Data の領域
				for (int i2=0; i2<tag.length; i2++){
					// This must visit the tags in the same order as writeTag, whose offsets
					// assumed this order; types stored inline write nothing here.
					switch (this.img.getType(tag[i2])){
					  case Image.ASCII:
					  case Image.UNDEFINED:
						this.writeData(out, 
						               this.img.getDataField(tag[i2]),
						               this.img.getCountField(tag[i2]));	// データの出力
						break;
					
					  case Image.RATIONAL:
					  case Image.SRATIONAL:
						this.writeRational(out, 
						                   this.img.getDataField(tag[i2]));
						break;

					  case Image.DOUBLE:
						this.writeData(out,
						               this.img.getDataField(tag[i2]),8);
						break;
	
					  default:
						break;
					}
				}
				// Pads with 0xFF from the end of the tag data up to head_pointer + image_pointer,
				// where StripOffsets now points.
				this.writeDummy(out, this.head_pointer + this.image_pointer - this.datafield_pointer);
	
				// Image の領域
				this.writeImage(out);							// イメージデータの出力
			}
			finally{
				if (this.img!=null){
					this.img.close();
			 	}
	 		}
			
		}
		
		// 終了処理
		this.file_list.clear();
		this.rot_list.clear();
	}
	
/**
 * TIFF連結に必要な変数を初期化します。<br>
 * コンストラクタ呼び出し時に本メソッドを実行します。
 */
	private void init()
	{
		this.img    = null;
		this.file_list = new Vector();
		this.rot_list  = new Vector();
		this.offset    = 0;
	}
	
/**
 * TIFFの各Tagを出力します。<br>
 * 各Tagごとにタグ番号、データタイプ、データ数とデータ値(又はオフセット)を出力します。<br>
 */
	private void writeTag(OutputStream out, int tag)
		throws IOException
	{
		// Builds one 12-byte little-endian entry: 2-byte tag, 2-byte type, 4-byte count, 4-byte
		// value or offset.
		byte[] buf= new byte[12];
		int type  = this.img.getType(tag);
		int count = this.img.getCountField(tag);
		int data  = this.img.getDataField(tag);
		
		if (tag==Tag.StripOffsets){
			// The source strip offset is replaced with the image position in the joined file.
			data = this.head_pointer + this.image_pointer;
		}
		switch(type){
		  case Image.ASCII:
		  case Image.UNDEFINED:
			// ASCII and UNDEFINED values always go to the data area, even short ones, and the
			// pointer advances by their byte count.
			data = this.datafield_pointer;
			this.datafield_pointer += count;
			break;

		  case Image.RATIONAL:
		  case Image.SRATIONAL:
		  case Image.DOUBLE:
			data = this.datafield_pointer;
			// Rational and double values take 8 bytes each in the data area.
			this.datafield_pointer += 8;
			break;

		  default:
			break;
		}
		buf[0]  = (byte)( tag & 0x000000FF );
		buf[1]  = (byte)( tag >> 8 & 0x000000FF );
		buf[2]  = (byte)( type & 0x000000FF );
		buf[3]  = (byte)( type >> 8 & 0x000000FF );
		buf[4]  = (byte)( count & 0x000000FF );
		buf[5]  = (byte)( count >> 8 & 0x000000FF );
		buf[6]  = (byte)( count >> 16 & 0x000000FF );
		buf[7]  = (byte)( count >> 24 & 0x000000FF );
		buf[8]  = (byte)( data & 0x000000FF );
		buf[9]  = (byte)( data >> 8 & 0x000000FF );
		buf[10] = (byte)( data >> 16 & 0x000000FF );
		buf[11] = (byte)( data >> 24 & 0x000000FF );

		
		out.write(buf);
	}
	
/**
 * 各TIFFファイルのイメージデータを出力します。<br>
 */
	private void writeImage(OutputStream out)
		throws IOException
	{
		// Copies only StripByteCounts bytes starting at one strip offset, in 32 KB reads. For
		// example, 40000 bytes take one full read and then a read trimmed to 7232.
		this.img.seek( this.img.getDataField(Tag.StripOffsets) );
		int read = -1;
		int cnt = 0;
		int outcnt = this.img.getDataField(Tag.StripByteCounts);
		byte[] data = new byte[32768];

		while((read=this.img.read(data))!=-1){
			// StripByteCountsを超える分は出力しない
			if (cnt+read>outcnt) read = Math.max(0, outcnt-cnt);
			cnt+=read;
			out.write(data, 0, read);
			if (cnt>=outcnt) break;
		}
	}

/**
 * ページ番号情報を出力します。
 */
	private void writePageData(OutputStream out, int page)
		throws IOException
	{
		this.writeIntData(out, Tag.PageNumber, 2);
		this.writeIntData(out, Image.SHORT, 2);
		// Count 2: the zero-based page index and the total page count, both 2-byte shorts in the
		// value field.
		this.writeIntData(out, 2, 4);
		this.writeIntData(out, page, 2);
		this.writeIntData(out, this.rot_list.size(), 2);	// 全ページ数
	}
	
	
/**
 * 整数-> バイトデータ出力変換メソッド
 * int型の値を、リトルエンディアンとして出力します。
 */
	private void writeIntData(OutputStream out, int data, int byte_len)
	  throws IOException
	{
		// A length over 4 cannot be taken from an int and is rejected.
		if (byte_len>4)
		throw new IOException();
		
		for (int i=0; i<byte_len; i++){
			// Low byte first, e.g. 0x1234 with length 2 gives 0x34 then 0x12.
			out.write( (data >> 8*i) & 0x000000FF );
		}
	}
	
/**
 * 整数 -> バイトデータ出力変換メソッド
 * int型の値を、分母1の有理数として出力します。
 */
	private void writeRational(OutputStream out, int data)
	  throws IOException
	{
		// Writes the value as numerator over 1, e.g. 200 becomes 200/1.
		this.writeIntData(out, data, 4);
		this.writeIntData(out, 1, 4);
	}

/**
 * バイトデータ出力メソッド
 * 通常のint型の値以外を出力します。
 */
	private void writeData(OutputStream out, int data, int count)
	  throws IOException
	{
		out.write( this.img.getData(data, count), 0, count );
	}
/**
 * ダミーデータ出力メソッド
 * count個の0xFFを出力します。
 */
	private void writeDummy(OutputStream out, int count)
	  throws IOException
	{
		for (int i=0; i<count; i++){
			out.write( 0xFF );
		}
	}
}
