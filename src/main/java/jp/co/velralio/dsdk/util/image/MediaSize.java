/*
 * Keeps a registry of paper sizes stored in micrometres and finds the entry that matches given
 * dimensions within a fixed tolerance. The static block loads the nested Long and Short classes,
 * whose static fields call the constructors, and each constructor call appends the new size to the
 * shared mediaMap. findMedia scans that registry in insertion order and converts each entry to the
 * caller's units through getX and getY.
 */
package jp.co.velralio.dsdk.util.image;

import java.util.Iterator;
import java.util.Vector;

class MediaSize {

	
	/**
	 * This must be declared before the static block so that it exists when the nested classes
	 * register their sizes.
	 */
	private static Vector mediaMap = new Vector();

	private int x; 

	private int y;


	/**
	 * With 25400 per inch and 1000 per millimetre, the stored unit is one micrometre; for example,
	 * 8.5 inches becomes 215900.
	 */
	protected static final int INCH = 25400;


	protected static final int MM = 1000;
	
	static Class longClass;

	static Class shortClass;


	// loading the nested classes registers their sizes in mediaMap
	static {
		// Class.forName initializes the class, and that is what runs its static fields and
		// registers the sizes; Long is registered before Short.
		if (longClass == null) {
			longClass = classForName("jp.co.velralio.dsdk.util.image.MediaSize$Long");
		}
		if (shortClass == null) {
			shortClass = classForName("jp.co.velralio.dsdk.util.image.MediaSize$Short");
		}
	}

	


	private MediaSize(int x, int y, int units) {
		if (x < 0) {
			throw new IllegalArgumentException("x < 0");	
		} else if (y < 0) {
			throw new IllegalArgumentException("y < 0");
		} else if (units < 1) {
			throw new IllegalArgumentException("units < 1");
		}
	
		this.x = (x*units);
		this.y = (y*units);

		mediaMap.add(this);
	}


	/**
	 * Rounds to the nearest stored unit by adding 0.5 before truncating; for example, 11.0f *
	 * 25400 gives 279400.
	 */
	private MediaSize(float x, float y, int units) {
		if (x < 0) {
			throw new IllegalArgumentException("x < 0");	
		} else if (y < 0) {
			throw new IllegalArgumentException("y < 0");
		} else if (units < 1) {
			throw new IllegalArgumentException("units < 1");
		}
	
		this.x = (int) ((x*units)+0.5f);
		this.y = (int) ((y*units)+0.5f);

		mediaMap.add(this);
	}




	protected static MediaSize findMedia(float x, float y, int units) 
		{
		if (x <= 0 || y <= 0 || units < 1) {
			throw new IllegalArgumentException("args must be +ve values");
		}

		// A fixed 3016.25 micrometres expressed in the caller's units: about 3.02 with MM and
		// 0.11875 with INCH.
		double offset = 3016.25 / units;

		MediaSize media = null;

		Iterator iterator = mediaMap.iterator();
	      	while (iterator.hasNext()) {
			MediaSize media2 = (MediaSize)iterator.next();			
			float mx = media2.getX(units);
			float my = media2.getY(units);


			// The dimensions are compared in order, so orientation matters: 210 x 297 MM matches
			// the Long A4 entry and 297 x 210 the Short one. The first match wins, and null is
			// returned if none is within tolerance.
			if ((Math.abs(x - mx) < offset) && 
			    (Math.abs(y - my) < offset) ) {
				media = media2;
				break;
			}
		}
		return media;
	}
		



	/**
	 * Divides the stored micrometres by units; A4's 210000 gives 210.0 for MM and about 8.27 for
	 * INCH.
	 */
	protected float getX(int units) {
		if (units < 1) {
			throw new IllegalArgumentException("units is < 1");
		}
		return (float) x/units;
	}
	


	protected float getY(int units) {
		if (units < 1) {
			throw new IllegalArgumentException("units is < 1");
		}
		return (float) y/units;
	}
		

	/**
	 * Sizes with the longer side as x.
	 */
	private static final class Short {

		private final static MediaSize A0 = new MediaSize(1189, 841, MediaSize.MM);
		private final static MediaSize A1 = new MediaSize(841, 594, MediaSize.MM);
		private final static MediaSize A2 = new MediaSize(594, 420, MediaSize.MM);
		private final static MediaSize A3 = new MediaSize(420, 297, MediaSize.MM);
		private final static MediaSize A4 = new MediaSize(297, 210, MediaSize.MM);
		private final static MediaSize A5 = new MediaSize(210, 148, MediaSize.MM);
		private final static MediaSize A6 = new MediaSize(148, 105, MediaSize.MM);
		private final static MediaSize A7 = new MediaSize(105, 74, MediaSize.MM);


		private final static MediaSize B0 = new MediaSize(1456, 1030, MediaSize.MM);
		private final static MediaSize B1 = new MediaSize(1030, 728, MediaSize.MM);
		private final static MediaSize B2 = new MediaSize(728, 515, MediaSize.MM);
		private final static MediaSize B3 = new MediaSize(515, 364, MediaSize.MM);
		private final static MediaSize B4 = new MediaSize(364, 257, MediaSize.MM);
		private final static MediaSize B5 = new MediaSize(257, 182, MediaSize.MM);
		private final static MediaSize B6 = new MediaSize(182, 128, MediaSize.MM);
		private final static MediaSize B7 = new MediaSize(128, 91, MediaSize.MM);

		
		private final static MediaSize LETTER = new MediaSize(11.0f, 8.5f, MediaSize.INCH);
		private final static MediaSize LEGAL = new MediaSize(14.0f, 8.5f, MediaSize.INCH);
	}

	/**
	 * Sizes with the shorter side as x.
	 */
	private static final class Long {		
		private final static MediaSize A0 = new MediaSize(841, 1189, MediaSize.MM);
		private final static MediaSize A1 = new MediaSize(594, 841, MediaSize.MM);
		private final static MediaSize A2 = new MediaSize(420, 594, MediaSize.MM);
		private final static MediaSize A3 = new MediaSize(297, 420, MediaSize.MM);
		private final static MediaSize A4 = new MediaSize(210, 297, MediaSize.MM);
		private final static MediaSize A5 = new MediaSize(148, 210, MediaSize.MM);
		private final static MediaSize A6 = new MediaSize(105, 148, MediaSize.MM);
		private final static MediaSize A7 = new MediaSize(74, 105, MediaSize.MM);


		private final static MediaSize B2 = new MediaSize(515, 728, MediaSize.MM);
		private final static MediaSize B3 = new MediaSize(364, 515, MediaSize.MM);
		private final static MediaSize B4 = new MediaSize(257, 364, MediaSize.MM);
		private final static MediaSize B5 = new MediaSize(182, 257, MediaSize.MM);
		private final static MediaSize B6 = new MediaSize(128, 182, MediaSize.MM);

		private final static MediaSize LETTER = new MediaSize(8.5f, 11.0f, MediaSize.INCH);
		private final static MediaSize LEGAL = new MediaSize(8.5f, 14.0f, MediaSize.INCH);
	}

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, an unchecked Error, so the static
	 * block needs no checked-exception handling.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
}
