package app.util2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The navigator shows the remaining distance rounded to a given number of decimals. */
public class NumberUtilsTest {

    @Test
    public void roundsHalfUpToTheGivenDecimals() {
        assertEquals(2.35, NumberUtils.roundTo(2.345, 2), 1e-12);
        assertEquals(3.0, NumberUtils.roundTo(2.5, 0), 1e-12);
        assertEquals(-2.0, NumberUtils.roundTo(-2.5, 0), 1e-12);
        assertEquals(12.3, NumberUtils.roundTo(12.34, 1), 1e-12);
    }

    @Test(expected = IllegalArgumentException.class)
    public void negativeDecimalsAreRejected() {
        NumberUtils.roundTo(1.5, -1);
    }
}
