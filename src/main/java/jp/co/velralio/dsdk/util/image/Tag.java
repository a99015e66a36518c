package jp.co.velralio.dsdk.util.image;

/**
 * TIFFタグ名定義クラス。<br>
 * タグ名の数値定数を記述しています<br>
 * 
 */
class Tag
{
    /**
     * NewSubfileTypeタグ
     */
    protected static final int NewSubfileType                 = 254;
    
    /**
     * SubfileTypeタグ
     */
    protected static final int SubfileType                 = 255;
    
    /**
     * ImageWidthタグ
     */
	protected static final int ImageWidth                 = 256;
	
	/**
     * ImageLengthタグ
     */
	protected static final int ImageLength                = 257; 

	/**
     * BitsPerSampleタグ
     */
	protected static final int BitsPerSample              = 258;
	
	/**
     * Compressionタグ
     */
	protected static final int Compression                = 259;

	/**
     * PhotometricInterpretationタグ
     */
	protected static final int PhotometricInterpretation  = 262;
	
	/**
     * StripOffsetsタグ
     */
	protected static final int StripOffsets               = 273; 

	/**
     * RowsPerStripタグ
     */
	protected static final int RowsPerStrip               = 278; 

	/**
     * StripByteCountsタグ
     */
	protected static final int StripByteCounts            = 279;

	/**
     * XResolutionタグ
     */	
	protected static final int XResolution                = 282;

	/**
     * YResolutionタグ
     */
	protected static final int YResolution                = 283;
	
	/**
     * ResolutionUnitタグ
     */
	protected static final int ResolutionUnit             = 296;  

	/**
     * PageNumberタグ
     */
	protected static final int PageNumber                 = 297;  

    /**
     * ColorMapタグ
     */
	protected static final int ColorMap                   = 320;
	
	
	
	
	/**
     * Threshholdingタグ
     */
	protected static final int Threshholding              = 263;
	
	/**
     * CellWidthタグ
     */
	protected static final int CellWidth                  = 264;
	/**
     * CellLengthタグ
     */
	protected static final int CellLength                 = 265;
	/**
     * FillOrderタグ
     */
	protected static final int FillOrder                  = 266;
	/**
     * ImageDescriptionタグ
     */
	protected static final int ImageDescription           = 270;
	/**
     * Makeタグ
     */
	protected static final int Make                       = 271;
	/**
     * Modelタグ
     */
	protected static final int Model                      = 272;
	/**
     * Orientationタグ
     */
	protected static final int Orientation                = 274;
	/**
     * SamplesPerPixelタグ
     */
	protected static final int SamplesPerPixel            = 277;
	/**
     * MinSampleValueタグ
     */
	protected static final int MinSampleValue             = 280;
	/**
     * MaxSampleValueタグ
     */
	protected static final int MaxSampleValue             = 281;
	/**
     * PlanarConfigurationタグ
     */
	protected static final int PlanarConfiguration        = 284;
	/**
     * FreeOffsetsタグ
     */
	protected static final int FreeOffsets                = 288;
	/**
     * FreeByteCountsタグ
     */
	protected static final int FreeByteCounts             = 289;
	/**
     * GrayResponseUnitタグ
     */
	protected static final int GrayResponseUnit           = 290;
	/**
     * GrayResponseCurveタグ
     */
	protected static final int GrayResponseCurve          = 291;
	/**
     * Softwareタグ
     */
	protected static final int Software                   = 305;
	/**
     * DateTimeタグ
     */
	protected static final int DateTime                   = 306;
	/**
     * Artistタグ
     */
	protected static final int Artist                     = 315;
	/**
     * HostComputerタグ
     */
	protected static final int HostComputer               = 316;
	/**
     * ExtraSamplesタグ
     */
	protected static final int ExtraSamples               = 338;
	/**
     * Copyrightタグ
     */
	protected static final int Copyright                  = 33432;
	/**
     * Group3Optionタグ
     */
	protected static final int Group3Option               = 292;
	/**
     * Group4Optionタグ
     */
	protected static final int Group4Option               = 293;

}
