package app.shadow;

import android.graphics.drawable.Drawable;

/**
 * Callbacks through which the shadow code sets a card's background and its shadow padding.
 */
public interface CardViewDelegate {
	/**
	 * Sets the background drawable of the content area.
	 */
	void setBackground(Drawable drawable);

	/**
	 * Returns true if padding is set on the view due to shadows.
	 */
	boolean getUseCompatPadding();

	float getRadius();

	/**
	 * Sets the padding needed for the shadow.
	 */
	void setShadowPadding(int left, int top, int right, int bottom);
}
