/*
 * Opens an image file read-only, identifies it from its first two bytes as little-endian TIFF,
 * big-endian TIFF or JPEG, and then parses its header into a map from tag number to a three-int
 * record {type, count, value}. TIFF records come from the first IFD. JPEG records are built from
 * the SOF0 and APP0 segments, with type and count set to -1. Callers then read records by tag,
 * list the tags, add records, or read raw bytes by position, while the byte readers take their
 * byte order from the detected format.
 */
package jp.co.velralio.dsdk.util.image;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

class Image extends RandomAccessFile {
	
	/**
	 * TIFF field type codes; read4Byte uses the type read from each IFD entry to decide how to
	 * decode that entry's value field.
	 */
	protected static final int BYTE = 1;
	protected static final int ASCII = 2;
	protected static final int SHORT = 3;
	protected static final int LONG = 4;
	protected static final int RATIONAL = 5;
	protected static final int SBYTE = 6;
	protected static final int UNDEFINED = 7;
	protected static final int SSHORT = 8;
	protected static final int SLONG = 9;
	protected static final int SRATIONAL = 10;
	protected static final int FLOAT = 11;
	protected static final int DOUBLE = 12;

	
	private static final int OTHER_TYPE = -1;
	/**
	 * Maps a tag number (Integer) to int[3] {type, count, value}; writes and the tag listing run
	 * under synchronized(this).
	 */
	private HashMap map = null;
	
	/**
	 * OTHER is empty and only marks an unrecognised file; the others are compared with the first
	 * two bytes of the file.
	 */
	protected static final int[] OTHER = new int[0];
	protected static final int[] TIFF_II = {'I','I'};
	protected static final int[] TIFF_MM = {'M','M'};
	protected static final int[] JPEG = {0xff,0xd8};
	/**
	 * Format does not override equals, so the format checks below compare identity against these
	 * per-instance fields.
	 */
	private final Format Other = new Format(OTHER);
	private final Format Tiff_II = new Format(TIFF_II);
	private final Format Tiff_MM = new Format(TIFF_MM);
	private final Format Jpeg = new Format(JPEG);
	private Format format = null;
 	
	protected Image(String name)
	   throws FileNotFoundException, IOException{
		this(new File(name));
	}

	protected Image(File file)
	   throws FileNotFoundException, IOException {
		// The file stays open after construction so that getData can seek within it.
		super(file,"r");
		
		map = new HashMap();
		
		int b0, b1;

		try{
		// Example: a file starting 'I','I' selects Tiff_II and is parsed little-endian, and 0xFF
		// 0xD8 selects Jpeg; any other pair leaves the map empty.
		seek(0);
		b0 = read();
		b1 = read();

		if((b0 == TIFF_II[0]) && (b1 == TIFF_II[1])){
			format = Tiff_II;
			getHeaderValue();
		}else if((b0 == TIFF_MM[0]) && (b1 == TIFF_MM[1])){
			format = Tiff_MM;
			getHeaderValue();
		}else if((b0 == JPEG[0]) &&(b1 == JPEG[1])){
			format = Jpeg;
			getHeaderValue();
		}else {
			format = Other;
		}
		}
		catch (IOException e){
			close();	// 解析に失敗した場合はファイルを閉じる
			throw e;
		}
		
	}

	protected Format getFormat()
	   throws IOException {
		return format;
	}
	
	/**
	 * Copies the current tag numbers into a new array sorted ascending; an empty map gives a
	 * zero-length array.
	 */
	protected int[] getTag() {
		
		synchronized(this){
			int count = 0;
	        Iterator iterator = map.keySet().iterator();

			int[] array = new int[map.size()];

			while(iterator.hasNext()) {
	            int i = ((Integer)iterator.next()).intValue();

				array[count]=i;
				count++;
			}
			Arrays.sort(array);

			return array;
		}
	}

	/**
	 * For an unknown tag map.get returns null and the array access throws NullPointerException,
	 * whose stack trace is printed before -1 is returned; JPEG-built records also hold -1 here.
	 */
	protected int getType(int tag){
		int type = -1;
		int[] count_data;
		try {
			count_data=(int[])map.get(new Integer(tag));
			type=count_data[0];
			
		} catch ( NullPointerException e){
			e.printStackTrace();
			return type;
		}
		return type;
	}
	
	/**
	 * Same lookup as getType, but returns the count; -1 for unknown tags and for JPEG-built
	 * records.
	 */
	protected int getCountField(int tag) {
		int count = -1;
		int[] count_data;
		try {
			count_data=(int[])map.get(new Integer(tag));
			count=count_data[1];
			
		} catch ( NullPointerException e){
			e.printStackTrace();
			return count;
		}
		
		return count;
	}

	
	/**
	 * Returns the decoded value: the value itself for BYTE and SHORT, the truncated quotient for
	 * RATIONAL, and otherwise the four field bytes as an int; -1 when the tag is absent.
	 */
	protected int getDataField(int tag) {
		int dataField = -1;
		int[] count_data;
		try {
			count_data=(int[])map.get(new Integer(tag));
			dataField=count_data[2];
			
		} catch ( NullPointerException e){
			e.printStackTrace();
			return dataField;
		}
		
		return dataField;
	}

	/**
	 * A later call with the same tag replaces the earlier record.
	 */
	protected void setTagInfomation(int tag, int dataType, int cnt, int dtField) {
		int[] count_data ={dataType,cnt,dtField};

		synchronized (this) {
			map.put(new Integer(tag), count_data);
		}
	}
	

	protected byte[] getData(int pos, int len)
	   throws IOException{
		// Example: on a 100-byte file, pos 90 with len 20 is rejected because 90 > 100 - 20.
		if (pos < 0 || len < 0 || pos > length() - len) {
			throw new IOException("data range out of file bounds");
		}
		byte[] data = new byte[len];
		
		// Saving and restoring the pointer means a call does not disturb a caller's sequential
		// reads.
		long pointer = super.getFilePointer();
		
		seek(pos);
		super.read(data, 0, len);
	
		seek(pointer);

		return data;
	}

	private HashMap getHeaderValue()
	   throws IOException{
		
		if(format.equals(Tiff_II)||format.equals(Tiff_MM)){
			
			// The TIFF header holds the first IFD offset at bytes 4 to 7, and the IFD starts with
			// a two-byte entry count.
			seek(4);
			long offset = read4Byte(OTHER_TYPE);
			seek(offset);
			
			int num_field = read2Byte();

			synchronized(this){
				for(int i=0;i<num_field;i++){
					
					// Each 12-byte entry is tag (2 bytes), type (2), count (4) and a 4-byte value
					// field; read4Byte leaves the pointer at the next entry.
					int tag = read2Byte();
					int type = read2Byte();
					int count = read4Byte(OTHER_TYPE);
					int value = read4Byte(type);
	
					int[] count_data ={type,count,value};
				
					map.put(new Integer(tag),count_data);
				}
			}
			
		}else if(format.equals(Jpeg)) {

			seek(2);
		
			synchronized(this){
				// walk the JPEG marker segments up to the start of scan
				while(super.read() == 0xff) {
					int marker = super.read();

					// SOF0: after the 2-byte length come precision, height, width (two bytes each,
					// big-endian) and the component count; StripOffsets 0 and StripByteCounts of
					// the full file length describe the whole file as one strip.
					if(marker == 0xc0){
					
						skipBytes(2);
					
						int precision=super.read();
						map.put(new Integer(Tag.BitsPerSample),new int[]{-1,-1,precision});
					
						int pixel=super.read();
						pixel=pixel<<8;
						pixel=pixel | super.read();
						map.put(new Integer(Tag.ImageLength),new int[]{-1,-1,pixel});
					
						long size =super.read();
						size=size<<8;
						size=size | super.read();
						map.put(new Integer(Tag.ImageWidth),new int[]{-1,-1,(int)size});
						
						map.put(new Integer(Tag.Compression),new int[]{-1,-1,256});
					
						map.put(new Integer(Tag.StripOffsets),new int[]{-1,-1,0});
					
						map.put(new Integer(Tag.StripByteCounts),new int[]{-1,-1,(int)length()});
					
						map.put(new Integer(Tag.SamplesPerPixel),new int[]{-1,-1,super.read()});
					
						map.put(new Integer(Tag.PhotometricInterpretation),new int[]{-1,-1,2});
					
					}else if(marker == 0xda){
						break;
					
					} else if(marker == 0xe0){
						// The APP0 length includes its own two bytes, hence the subtraction.
						int field_len=super.read();
						field_len=field_len<<8;
						field_len=field_len | super.read();
						field_len -= 2;
					
						// Skips the JFIF identifier and version, then reads the density unit and
						// the two-byte X and Y densities.
						skipBytes(7);
					
						map.put(new Integer(Tag.ResolutionUnit),new int[]{-1,-1,super.read()});
						long size=super.read();
						size=size<<8;
						size=size | super.read();
						map.put(new Integer(Tag.XResolution),new int[]{-1,-1,(int)size});
					
						size=super.read();
						size=size<<8;
						size=size | super.read();
						map.put(new Integer(Tag.YResolution),new int[]{-1,-1,(int)size});

						// 7 + 1 + 2 + 2 = 12 body bytes have been read; for example, a length of
						// 16 gives field_len 14, so 2 bytes are skipped.
						skipBytes(field_len-12);
											
					}else{
						// Other segments are skipped by their big-endian length minus the two
						// length bytes already read.
						int seg_len=super.read();
						seg_len=seg_len<<8 | super.read();
					
						skipBytes(seg_len -2);
					}
				}
			}
			
		}else
			map = null;
		
		return map;
	}
	
	/**
	 * Unsigned 16-bit read in file order: bytes 0x2A 0x00 give 42 for II and 10752 for MM.
	 */
	private int read2Byte()
	   throws IOException{
		
		if(format.equals(Tiff_II))
			return read()|(read()<<8);
		
		return (read()<<8)|read();
	}

	/**
	 * For both TIFF orders, each path leaves the pointer four bytes further on; BYTE and SHORT
	 * values sit at the start of the field, so the unused bytes are skipped. For any other format
	 * nothing is read and -1 is returned.
	 */
	private int read4Byte(int type)
	   throws IOException{
		int value = -1;
		long l = -1;
			
		if(format.equals(Tiff_II)){

			switch (type) {
				case BYTE    :
				case SBYTE   :
					value = read();
					super.skipBytes(3);
					break;
				case SHORT   :
				case SSHORT  :
					value = read()|(read()<<8);
					super.skipBytes(2);
					break;
				// The field is an offset to two 4-byte integers, and the pointer is restored
				// afterwards; integer division truncates, so 7/2 gives 3.
				case RATIONAL:
				case SRATIONAL:
					value = read() | (read()<<8) | (read() <<16) | (read()<<24);
					l = super.getFilePointer();
					seek(value);
					int numerator = read() | (read()<<8) | (read() <<16) | (read()<<24);
					int denominator = read() | (read()<<8) | (read() <<16) | (read()<<24);
					if (denominator == 0) {
						throw new IOException("invalid rational value");
					}
					value = numerator/denominator;
					seek(l);
					break;
				default:
					value = read() | (read()<<8) | (read() <<16) | (read()<<24);
			}
		}else if(format.equals(Tiff_MM)){
			
			switch(type){
			case BYTE :
			case SBYTE :
				value = read();
				super.skipBytes(3);
				break;
			case SHORT   :
			case SSHORT  :
				value = (read()<<8) | read();
				super.skipBytes(2);
				break;
			case RATIONAL:
			case SRATIONAL:
				value = (read()<<24) | ((read()<<16)+(read()<<8)) | read();
				l = super.getFilePointer();
				seek(value);
				int numerator = read()<<24 | read()<<16 | (read()<<8)+ read();
				int denominator = read()<<24 | read()<<16 | read()<<8 | read();
				if (denominator == 0) {
					throw new IOException("invalid rational value");
				}
				value = numerator/denominator;
				seek(l);
				break;
			default:
				value = (read()<<24) | (read()<<16) | (read()<<8) | read();
			}
		}
		return value;
	}
	
class Format {
	
	private int[] status = OTHER;

	private Format(int[] status){
		this.status = status;
	}

	protected int[] getStatus(){
		return status;
	}
}
}
