/*
 * Writes numbers and strings as characters into caller-supplied char or byte arrays, parses
 * numbers from array ranges, searches array ranges for substrings, and draws char arrays on an
 * Android canvas at an anchor point. Each format method writes at a given position, stops quietly
 * when the array is full, and returns the next free position, so calls can be chained by passing
 * one call's result as the next call's dstLoc. countInt and countDouble follow the same digit walk
 * without writing, giving the length formatting would produce. The draw methods share one anchor
 * scheme: the four bits 1 (left), 2 (top), 4 (right) and 8 (bottom), with 0 meaning centred.
 */
package com.garleno.sharedlibrary;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Holds only static members; the class is abstract and has no instance state.
 */
public abstract class CharArray {
	
	/**
	 * Bit 1 or 4 picks the left or right edge and bit 2 or 8 the top or bottom edge, so combined
	 * anchors are sums: 6 = 2|4 (top right), 9 = 1|8 (bottom left), 12 = 4|8 (bottom right). When
	 * both horizontal bits are set, the left bit wins, and when both vertical bits are set, the
	 * top bit wins.
	 */
	public static final int  ANCHOR_CENTER            = 0;
	public static final int  ANCHOR_LEFT_CENTER       = 1;
	public static final int  ANCHOR_TOP_CENTER        = 2;
	public static final int  ANCHOR_TOP_LEFT          = 3;
	public static final int  ANCHOR_RIGHT_CENTER      = 4;
	public static final int  ANCHOR_TOP_RIGHT         = 6;
	public static final int  ANCHOR_BOTTOM_CENTER     = 8; 
	public static final int  ANCHOR_BOTTOM_LEFT       = 9;
	public static final int  ANCHOR_BOTTOM_RIGHT      = 12;
	
	// *************** Convert to char[] ***************
	    
    public static int formatString(String str, char[] dst, int dstLoc) {
    	// Copies until either the source ends or dst is full, so a short dst truncates the string
    	// without an exception; the return value is the index after the last char written.
    	for (int i = 0; (i < str.length()) && (dstLoc < dst.length); i++, dstLoc++) {
    		dst[dstLoc] = str.charAt(i);
    	}
    	return dstLoc;
    }
        
    /**
     * Each char is narrowed to a byte, keeping only its low 8 bits.
     */
    public static int formatString(String str, byte[] dst, int dstLoc) {
    	for (int i = 0; (i < str.length()) && (dstLoc < dst.length); i++, dstLoc++) {
    		dst[dstLoc] = (byte) str.charAt(i);
    	}
    	return dstLoc;
    }
    
    /**
     * Raw byte copy with the same stopping rule and return value as the char versions.
     */
    public static int formatString(byte[] str, byte[] dst, int dstLoc) {
    	for (int i = 0; (i < str.length) && (dstLoc < dst.length); i++, dstLoc++) {
    		dst[dstLoc] = str[i];
    	}
    	return dstLoc;
    }
    
	/**
	 * Writes value as a fixed-point number with decimalPoints digits after a '.', where value
	 * holds the number times 10^decimalPoints. For example, value 1234 with decimalPoints 2 gives
	 * "12.34", and 5 with 2 gives "0.05", because the units digit and all decimals are always
	 * written. Each write checks for room first, and output stops at the last char that fits.
	 */
	public static int formatInt(int value, int decimalPoints, char[] dst, int dstLoc) {
		// All digit arithmetic runs on the non-positive form of the value, since negating a
		// positive int always fits; this lets Integer.MIN_VALUE be printed without overflow.
		if (value < 0) {
			if (dstLoc >= dst.length) { return dstLoc; }
			dst[dstLoc++] = '-';
		} else {
			value = -value;
		}
		// digits of the integer part above the units digit are printed while divisor >= minDivisor
		int minDivisor = 10;
		for (int i = 0; i < decimalPoints; i++) {
			minDivisor *= 10;
		}
		boolean hasPrintedDigitAlready = false;
		int divisor = 1000000000;
		for (; divisor >= minDivisor; divisor /= 10) {
			if ((hasPrintedDigitAlready) || (value <= -divisor)) {
				int digit = value/divisor;
				hasPrintedDigitAlready = true;
				if (dstLoc >= dst.length) { return dstLoc; }
				// Because value is non-positive, digit is 0 or negative, so 48 - digit gives the
				// ASCII code of '0' to '9'.
				dst[dstLoc++] = (char) (48 - digit);
				value -= digit*divisor;
			}
		}
		// The loop leaves divisor at 10^decimalPoints, so this writes the units digit even when it
		// is zero. In the 1234 example, the loop writes '1' at divisor 1000 and stops at divisor
		// 100, and this line writes '2'.
		int digit = value/divisor;
		if (dstLoc >= dst.length) { return dstLoc; }
		dst[dstLoc++] = (char) (48 - digit);
		value -= digit*divisor;
		divisor /= 10;
		if (decimalPoints > 0) {
			// If only the '.' is missing room, nothing more is written and the decimal digits are
			// dropped.
			if (dstLoc < dst.length) {
				dst[dstLoc++] = '.';
				while (divisor >= 1) {
					digit = value/divisor;
					if (dstLoc >= dst.length) { return dstLoc; }
					dst[dstLoc++] = (char) (48 - digit);
					value -= digit*divisor;
					divisor /= 10;
				}
			}
		}
		return dstLoc;
	}

	/**
	 * Scales value by 10^decimalPoints, rejects results outside the int range by writing OVERFLOW
	 * or UNDERFLOW instead, and hands the truncated int to formatInt. The cast truncates toward
	 * zero, so 1.239 with 2 decimals becomes 123 and prints "1.23".
	 */
	public static int formatDouble(double value, int decimalPoints, char[] dst, int dstLoc) {
		int multiplier = 1;
		for (int i = 0; i < decimalPoints; i++) {
			multiplier *= 10;
		}
		double doubleEqualivalentValue = value * multiplier;
		if (doubleEqualivalentValue > Integer.MAX_VALUE) {
			return CharArray.formatString("OVERFLOW", dst, dstLoc);
		}
		else if (doubleEqualivalentValue < Integer.MIN_VALUE) {
			return CharArray.formatString("UNDERFLOW", dst, dstLoc);
		} else {
			int intEqualivalentValue = (int) doubleEqualivalentValue;
			return formatInt(intEqualivalentValue, decimalPoints, dst, dstLoc);
		}
	}
	
    /**
     * Same algorithm as the char[] formatInt, writing ASCII codes 45 for '-' and 46 for '.'.
     */
    public static int formatInt(int value, int decimalPoints, byte[] dst, int dstLoc) {
		if (value < 0) {
			if (dstLoc >= dst.length) { return dstLoc; }
			dst[dstLoc++] = 45;
		} else {
			value = -value;
		}
		// digits of the integer part above the units digit are printed while divisor >= minDivisor
		int minDivisor = 10;
		for (int i = 0; i < decimalPoints; i++) {
			minDivisor *= 10;
		}
		boolean hasPrintedDigitAlready = false;
		int divisor = 1000000000;
		for (; divisor >= minDivisor; divisor /= 10) {
			if ((hasPrintedDigitAlready) || (value <= -divisor)) {
				int digit = value/divisor;
				hasPrintedDigitAlready = true;
				if (dstLoc >= dst.length) { return dstLoc; }
				dst[dstLoc++] = (byte) (48 - digit);
				value -= digit*divisor;
			}
		}
		int digit = value/divisor;
		if (dstLoc >= dst.length) { return dstLoc; }
		dst[dstLoc++] = (byte) (48 - digit);
		value -= digit*divisor;
		divisor /= 10;
		if (decimalPoints > 0) {
			if (dstLoc < dst.length) {
				dst[dstLoc++] = 46;
				while (divisor >= 1) {
					digit = value/divisor;
					if (dstLoc >= dst.length) { return dstLoc; }
					dst[dstLoc++] = (byte) (48 - digit);
					value -= digit*divisor;
					divisor /= 10;
				}
			}
		}
		return dstLoc;
	}
    
    /**
     * Returns the number of chars formatInt would write starting at index 0 with unlimited room.
     * For example, (1234, 2) gives 5 for "12.34", and (-5, 0) gives 2 for "-5".
     */
    public static int countInt(int value, int decimalPoints) {
    	int dstLoc = 0;
		if (value < 0) { ++dstLoc; } else { value = -value; }
		int minDivisor = 10;
		for (int i = 0; i < decimalPoints; i++) {
			minDivisor *= 10;
		}
		boolean hasPrintedDigitAlready = false;
		int divisor = 1000000000;
		for (; divisor >= minDivisor; divisor /= 10) {
			if ((hasPrintedDigitAlready) || (value <= -divisor)) {
				int digit = value/divisor;
				hasPrintedDigitAlready = true;
				++dstLoc;
				value -= digit*divisor;
			}
		}
		int digit = value/divisor;
		++dstLoc;
		value -= digit*divisor;
		divisor /= 10;
		if (decimalPoints > 0) {
			++dstLoc;
			while (divisor >= 1) {
				digit = value/divisor;
				++dstLoc;
				value -= digit*divisor;
				divisor /= 10;
			}
		}
		return dstLoc;
	}
    
    public static int formatDouble(double value, int decimalPoints, byte[] dst, int dstLoc) {
		int multiplier = 1;
		for (int i = 0; i < decimalPoints; i++) {
			multiplier *= 10;
		}
		double doubleEqualivalentValue = value * multiplier;
		if (doubleEqualivalentValue > Integer.MAX_VALUE) {
			return CharArray.formatString("OVERFLOW", dst, dstLoc);
		}
		else if (doubleEqualivalentValue < Integer.MIN_VALUE) {
			return CharArray.formatString("UNDERFLOW", dst, dstLoc);
		} else {
			int intEqualivalentValue = (int) doubleEqualivalentValue;
			return formatInt(intEqualivalentValue, decimalPoints, dst, dstLoc);
		}
	}
    
    /**
     * Returns 8 and 9, the lengths of "OVERFLOW" and "UNDERFLOW", for the same out-of-range cases
     * in which formatDouble writes those words.
     */
    public static int countDouble(double value, int decimalPoints) {
		int multiplier = 1;
		for (int i = 0; i < decimalPoints; i++) {
			multiplier *= 10;
		}
		double doubleEqualivalentValue = value * multiplier;
		if (doubleEqualivalentValue > Integer.MAX_VALUE) {
			return 8;
		}
		else if (doubleEqualivalentValue < Integer.MIN_VALUE) {
			return 9;
		} else {
			int intEqualivalentValue = (int) doubleEqualivalentValue;
			return CharArray.countInt(intEqualivalentValue, decimalPoints);
		}
	}
    
    /**
     * Measures with the stroke paint when one is given, because a stroked glyph's bounds can
     * differ from the fill's. The bounds are left in rectText, and the pixel width is returned.
     */
    public static float measure(char[] arr, int start, int numElements, Paint paintFill, Paint paintStroke, Rect rectText) {
        if (paintStroke != null) { paintStroke.getTextBounds(arr, start, numElements, rectText); } else { paintFill.getTextBounds(arr, start, numElements, rectText); }
    	return rectText.width();
    }
    
    /**
     * rectText gets the text bounds relative to the drawing origin on the baseline. rcx and rcy
     * locate the anchor point inside those bounds, which is the centre moved to an edge by the
     * anchor bits. Drawing at (cx - rcx, cy - rcy) puts that anchor point on (cx, cy). For
     * example, with ANCHOR_TOP_LEFT, the bounds' top-left corner lands at (cx, cy).
     */
    public static void draw(Canvas canvas, char[] arr, int start, int numElements, float cx, float cy, int anchor, Paint paintFill, Paint paintStroke, Rect rectText) {
        if (paintStroke != null) { paintStroke.getTextBounds(arr, start, numElements, rectText); } else { paintFill.getTextBounds(arr, start, numElements, rectText); }
        float rcx = (rectText.left + rectText.right)/2.0F;
        float rcy = (rectText.top + rectText.bottom)/2.0F;
        float wRectTextO2 = (rectText.right - rectText.left)/2.0F;
        float hRectTextO2 = (rectText.bottom - rectText.top)/2.0F;
        if ((anchor & 1) != 0) { rcx -= wRectTextO2; } else if ((anchor & 4) != 0) { rcx += wRectTextO2; }
        if ((anchor & 2) != 0) { rcy -= hRectTextO2; } else if ((anchor & 8) != 0) { rcy += hRectTextO2; }
        float dx = cx - rcx;
        float dy = cy - rcy;
        // The stroke is drawn first so the fill covers its inner half.
        if (paintStroke != null) { canvas.drawText(arr, start, numElements, dx, dy, paintStroke); }
        canvas.drawText(arr, start, numElements, dx, dy, paintFill);
    }
    
    /**
     * Places the text exactly as draw does, then checks its bounds against the canvas. Text is
     * drawn only if the anchor needs no change, and the anchor is returned either way, so a caller
     * seeing a different value can call again with it.
     */
    public static int drawUnlessItWillGoOffTheCanvas(Canvas canvas, char[] arr, int start, int numElements, float cx, float cy, int anchor, Paint paintFill, Paint paintStroke, Rect rectText) {
    	// Unlike draw, the stroke paint is used unconditionally here, so callers must pass a
    	// non-null paintStroke.
    	paintStroke.getTextBounds(arr, start, numElements, rectText);
    	float rcx = (rectText.left + rectText.right)/2.0F;
        float rcy = (rectText.top + rectText.bottom)/2.0F;
        float wRectTextO2 = (rectText.right - rectText.left)/2.0F;
        float hRectTextO2 = (rectText.bottom - rectText.top)/2.0F;
        if ((anchor & 1) != 0) { rcx -= wRectTextO2; } else if ((anchor & 4) != 0) { rcx += wRectTextO2; }
        if ((anchor & 2) != 0) { rcy -= hRectTextO2; } else if ((anchor & 8) != 0) { rcy += hRectTextO2; }
        float dx = cx - rcx;
        float dy = cy - rcy;
        boolean exceedsWidthOnRight = (dx + rectText.right) > canvas.getWidth();
        boolean exceedsWidthOnLeft = (dx + rectText.left) < 0;
        boolean exceedsHeightOnTop = (dy + rectText.top) < 0;
        boolean exceedsHeightOnBottom = (dy + rectText.bottom) > canvas.getHeight();
        int anchor2 = anchor;
        // Crossing only the right edge swaps the horizontal bits for right (mask 0xa keeps bits 2
        // and 8), which moves the text left of cx; crossing only the left edge swaps to left. Text
        // too wide for both sides keeps its anchor. The vertical block does the same with mask
        // 0x5.
        if (exceedsWidthOnRight) {
        	if (!exceedsWidthOnLeft) {
        		anchor2 = anchor2 & 0xa;
        		anchor2 = anchor2 | 4;
        	}
        } else if (exceedsWidthOnLeft) {
        	anchor2 = anchor2 & 0xa;
        	anchor2 = anchor2 | 1;
        }
        if (exceedsHeightOnTop) {
        	if (!exceedsHeightOnBottom) {
        		anchor2 = anchor2 & 0x5;
        		anchor2 = anchor2 | 2;
        	}
        } else if (exceedsHeightOnBottom) {
        	anchor2 = anchor2 & 0x5;
        	anchor2 = anchor2 | 8;
        }
        // Text is drawn only when no edge rule changed the anchor, including when a rule's result
        // equals the anchor already given.
        if (anchor2 == anchor) {
        	canvas.drawText(arr, start, numElements, dx, dy, paintStroke);
        	canvas.drawText(arr, start, numElements, dx, dy, paintFill);
        }
        return anchor2;
    }
    
    /**
     * Same as drawUnlessItWillGoOffTheCanvas, but the bounds are tested against the cropbox edges
     * instead of the canvas edges.
     */
    public static int drawUnlessItWillGoOffTheCropbox(Canvas canvas, RectF cropbox, char[] arr, int start, int numElements, float cx, float cy, int anchor, Paint paintFill, Paint paintStroke, Rect rectText) {
    	paintStroke.getTextBounds(arr, start, numElements, rectText);
    	float rcx = (rectText.left + rectText.right)/2.0F;
        float rcy = (rectText.top + rectText.bottom)/2.0F;
        float wRectTextO2 = (rectText.right - rectText.left)/2.0F;
        float hRectTextO2 = (rectText.bottom - rectText.top)/2.0F;
        if ((anchor & 1) != 0) { rcx -= wRectTextO2; } else if ((anchor & 4) != 0) { rcx += wRectTextO2; }
        if ((anchor & 2) != 0) { rcy -= hRectTextO2; } else if ((anchor & 8) != 0) { rcy += hRectTextO2; }
        float dx = cx - rcx;
        float dy = cy - rcy;
        boolean exceedsCanvasWidthOnRight = (dx + rectText.right) > cropbox.right;
        boolean exceedsCanvasWidthOnLeft = (dx + rectText.left) < cropbox.left;
        boolean exceedsCanvasHeightOnTop = (dy + rectText.top) < cropbox.top;
        boolean exceedsCanvasHeightOnBottom = (dy + rectText.bottom) > cropbox.bottom;
        int anchor2 = anchor;
        if (exceedsCanvasWidthOnRight) {
        	if (!exceedsCanvasWidthOnLeft) {
	        	anchor2 = anchor2 & 0xa;
	        	anchor2 = anchor2 | 4;
        	}
        } else if (exceedsCanvasWidthOnLeft) {
        	anchor2 = anchor2 & 0xa;
        	anchor2 = anchor2 | 1;
        }
        if (exceedsCanvasHeightOnTop) {
        	if (!exceedsCanvasHeightOnBottom) {
	        	anchor2 = anchor2 & 0x5;
	        	anchor2 = anchor2 | 2;
        	}
        } else if (exceedsCanvasHeightOnBottom) {
        	anchor2 = anchor2 & 0x5;
        	anchor2 = anchor2 | 8;
        }
        if (anchor2 == anchor) {
        	canvas.drawText(arr, start, numElements, dx, dy, paintStroke);
        	canvas.drawText(arr, start, numElements, dx, dy, paintFill);
        }
        return anchor2;
    }
    
    // *************** Parsing ***************
        
    public static long parseLong(byte[] effectiveCharArray, int byteArrayStartLocation, int byteArrayLocation) {
    	// Parses a decimal integer from the range [byteArrayStartLocation, byteArrayLocation): it
    	// skips leading spaces, takes one optional '-', then reads digits until a non-digit or the
    	// end of the range. For example, "  -42x" gives -42. An empty range, a range of only
    	// spaces, or a lone '-' gives 0.
    	boolean isNegative = false;
        long number = 0;
    	int skipper = byteArrayStartLocation;
    	while (skipper < byteArrayLocation) {
    		if (effectiveCharArray[skipper] != ' ') {
    			break;
    		}
    		skipper++;
    	}
    	if (skipper < byteArrayLocation) {
    		int currentChar = effectiveCharArray[skipper];
    		if (currentChar == 45) {
    			isNegative = true;
                if (++skipper >= byteArrayLocation) { return number; }
    			currentChar = effectiveCharArray[skipper];
    		}
    		while (true) {
    			if ((currentChar >= 48) && (currentChar <= 57)) {
    				currentChar -= 48;
    				number = (number*10) + currentChar;
    	            if (++skipper >= byteArrayLocation) { break; }
    				currentChar = effectiveCharArray[skipper];
    			} else {
    				break;
    			}
    		}
    	}
    	if (isNegative) { number = -number; }
    	return number;
    }
    
    /**
     * Char version with the same rules as the byte parseLong.
     */
    public static long parseLong(char[] effectiveCharArray, int byteArrayStartLocation, int byteArrayLocation) {
    	boolean isNegative = false;
        long number = 0;
    	int skipper = byteArrayStartLocation;
    	while (skipper < byteArrayLocation) {
    		if (effectiveCharArray[skipper] != ' ') {
    			break;
    		}
    		skipper++;
    	}
    	if (skipper < byteArrayLocation) {
    		int currentChar = effectiveCharArray[skipper];
    		if (currentChar == 45) {
    			isNegative = true;
                if (++skipper >= byteArrayLocation) { return number; }
    			currentChar = effectiveCharArray[skipper];
    		}
    		while (true) {
    			if ((currentChar >= 48) && (currentChar <= 57)) {
    				currentChar -= 48;
    				number = (number*10) + currentChar;
    	            if (++skipper >= byteArrayLocation) { break; }
    				currentChar = effectiveCharArray[skipper];
    			} else {
    				break;
    			}
    		}
    	}
    	if (isNegative) { number = -number; }
    	return number;
    }
    
    /**
     * Reads an integer part, an optional '.' fraction and an optional exponent. The exponent is
     * only a lowercase 'e', an optional '-', and digits; a '+' stops the exponent digits, leaving
     * the exponent at 0. For "1.25e2", number becomes 125 and denominator 100, and the exponent 2
     * divides the denominator back to 1, giving 125.0.
     */
    public static double parseDouble(byte[] effectiveCharArray, int byteArrayStartLocation, int byteArrayLocation) {
    	boolean isNegative = false;
    	int skipper = byteArrayStartLocation;
    	while (skipper < byteArrayLocation) {
    		if (effectiveCharArray[skipper] != ' ') {
    			break;
    		}
    		skipper++;
    	}
    	if (skipper >= byteArrayLocation) { return 0; }
    	int currentChar = effectiveCharArray[skipper];
    	double number = 0.0d;
		if (currentChar == 45) {
			isNegative = true;
            if (++skipper >= byteArrayLocation) { return number; }
			currentChar = effectiveCharArray[skipper];
		}
		while (true) {
			if ((currentChar >= 48) && (currentChar <= 57)) {
				currentChar -= 48;
				number = (number*10) + currentChar;
	            if (++skipper >= byteArrayLocation) { break; }
				currentChar = effectiveCharArray[skipper];
			} else {
				break;
			}
		}
		// the digits after the decimal point and the exponent are applied through one division at the end
		double denominator = 1;
		// currentChar still holds '.' only when the integer loop stopped on a non-digit. When the
		// loop ends at the range end, currentChar is the last digit, so neither this branch nor
		// the exponent branch runs.
		if (currentChar == 46) {
            if (++skipper < byteArrayLocation) {
				currentChar = effectiveCharArray[skipper];
				while (true) {
					if ((currentChar >= 48) && (currentChar <= 57)) {
						currentChar -= 48;
						number = (number*10) + currentChar;
						denominator = denominator*10;
			            if (++skipper >= byteArrayLocation) { break; }
						currentChar = effectiveCharArray[skipper];
					} else {
						break;
					}
				}
			}
		}
		if (currentChar == 101) {  // 'e' starts the exponent
			int exponent = 0;
			boolean isNegativeExponent = false;
			int exponentLocation = skipper + 1;
			if (exponentLocation < byteArrayLocation) {
				// exponentLocation is separate from skipper, so the exponent scan may stop
				// anywhere without affecting the result.
				if (effectiveCharArray[exponentLocation] == 45) {
					isNegativeExponent = true;
					exponentLocation++;
				}
				if (exponentLocation < byteArrayLocation) {
					currentChar = effectiveCharArray[exponentLocation];
					while (true) {
						if ((currentChar >= 48) && (currentChar <= 57)) {
							currentChar -= 48;
							exponent = (exponent*10) + currentChar;
				            if (++exponentLocation >= byteArrayLocation) { break; }
							currentChar = effectiveCharArray[exponentLocation];
						} else {
							break;
						}
					}
				}
			}
			// A negative exponent enlarges the denominator and a positive one shrinks it, one
			// power of ten per step.
			if (isNegativeExponent) {
				for (; exponent > 0; exponent--) {
					denominator *= 10.0d;
				}
			} else {
				for (; exponent > 0; exponent--) {
					denominator /= 10.0d;
				}
			}
		}
		number = number/denominator;
		if (!isNegative) {
			return number;
		} else {
			return -number;
		}
	}
    
    /**
     * Finds the first start of targetString within [startLocation, byteArrayLocation), for example
     * 1 for "ab" in "xaby". When there is no match, or targetString is empty, it returns the whole
     * array's length rather than byteArrayLocation.
     */
    public static int indexOf(byte[] effectiveCharArray, int startLocation, int byteArrayLocation, String targetString) {
    	if (targetString.length() <= 0) {
    		return effectiveCharArray.length;
    	}
    	// The upper bound stops where the remaining range is shorter than the target, so the inner
    	// loop never reads past byteArrayLocation.
    	for (int i = startLocation; i < byteArrayLocation - (targetString.length() - 1); i++) {
    		if (effectiveCharArray[i] == targetString.charAt(0)) {
    			int matchedChars = 0;
    			int matchLocation = i;
    			while (matchLocation < byteArrayLocation) {
    				if (effectiveCharArray[matchLocation] != targetString.charAt(matchedChars)) {
    					break;
    				}
    				if ((++matchedChars) == targetString.length()) {
    					return i;
    				}
    				matchLocation++;
    			}
    		}
    	}
    	return effectiveCharArray.length;
    }
    
    /**
     * Char version of the byte indexOf with the same rules and not-found value.
     */
    public static int indexOf(char[] effectiveCharArray, int startLocation, int byteArrayLocation, String targetString) {
    	if (targetString.length() <= 0) {
    		return effectiveCharArray.length;
    	}
    	for (int i = startLocation; i < byteArrayLocation - (targetString.length() - 1); i++) {
    		if (effectiveCharArray[i] == targetString.charAt(0)) {
    			int matchedChars = 0;
    			int matchLocation = i;
    			while (matchLocation < byteArrayLocation) {
    				if (effectiveCharArray[matchLocation] != targetString.charAt(matchedChars)) {
    					break;
    				}
    				if ((++matchedChars) == targetString.length()) {
    					return i;
    				}
    				matchLocation++;
    			}
    		}
    	}
    	return effectiveCharArray.length;
    }
    
    /**
     * Returns the index just after the first match, for example 3 for "ab" in "xaby", so parsing
     * can continue right after a found label.
     */
    public static int indexAfter(byte[] effectiveCharArray, int startLocation, int byteArrayLocation, String targetString) {
    	if (targetString.length() <= 0) {
    		return effectiveCharArray.length;
    	}
    	for (int i = startLocation; i < byteArrayLocation - (targetString.length() - 1); i++) {
    		if (effectiveCharArray[i] == targetString.charAt(0)) {
    			int matchedChars = 0;
    			int matchLocation = i;
    			while (matchLocation < byteArrayLocation) {
    				if (effectiveCharArray[matchLocation] != targetString.charAt(matchedChars)) {
    					break;
    				}
    				if ((++matchedChars) == targetString.length()) {
    					return ++matchLocation;
    				}
    				matchLocation++;
    			}
    		}
    	}
    	return effectiveCharArray.length;
    }

}
