/*
 * Rounds a double to n decimal places via Math.round; negative n throws.
 */
package app.util2;

public class NumberUtils {
    public static double roundTo(double value, int n) {
	    if (n < 0) {
	    	throw new IllegalArgumentException();
	    }
	    
	    final double p = (long)Math.pow(10, n);
	    return Math.round(value * p) / p;
    }
}
