/*
 * Wraps the platform ICU shaping and bidi classes in one call that falls back to the input.
 */
package unnamed;

import android.icu.text.ArabicShaping;
import android.icu.text.Bidi;

/**
 * Prepares Persian text for display: letters take their joined (presentation) forms, and with
 * reverse set the result is put in visual left-to-right order for views that don't lay out
 * right-to-left text.
 */
public class TextFormatter {

    public String format(String text, boolean reverse) {
        if (text == null || text.isEmpty())
            return text;
        try {
            // LENGTH_GROW_SHRINK lets the result's length differ from the input's, as when letter
            // pairs join into one ligature.
            String shaped = new ArabicShaping(ArabicShaping.LETTERS_SHAPE | ArabicShaping.LENGTH_GROW_SHRINK).shape(text);
            if (!reverse)
                return shaped;
            Bidi bidi = new Bidi();
            // RTL sets the paragraph direction; DO_MIRRORING swaps paired characters such as
            // brackets as the runs are reversed.
            bidi.setPara(shaped, Bidi.RTL, null);
            return bidi.writeReordered(Bidi.DO_MIRRORING);
        } catch (Exception e) {
            e.printStackTrace();
            // Any shaping or reordering error returns the input unchanged.
            return text;
        }
    }
}
