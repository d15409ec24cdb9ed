/*
 * Wraps a content drawable and paints a soft gradient shadow around it, then draws the content on
 * top. Size changes go through setCornerAndShadowSize and bounds changes through onBoundsChange;
 * both only set dirty. The next draw then recomputes the inset content rectangle, the corner path
 * and both shaders. The static padding helpers and getPadding report how much room the shadow
 * needs on each side. Colours come from the Material floating action button shadow colour
 * resources.
 */
package app.shadow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.appcompat.graphics.drawable.DrawableWrapper;
import com.google.android.material.R;

public class ShadowDrawable extends DrawableWrapper {
	/**
	 * The padding helpers add 1 - COS_45 (about 0.293) times the corner radius as extra corner
	 * padding.
	 */
	public static final double COS_45 = Math.cos(Math.toRadians(45));
	public final int startColor;
	public final int endColor;
	public final int midColor;
	public final Paint cornerPaint;
	public final Paint edgePaint;
	/**
	 * Content rectangle: the drawable's bounds inset by the shadow, recomputed in updateBounds.
	 */
	public final RectF bounds;
	public float rotation;
	public float cornerRadius;
	public float shadowSize;
	public float shadowOffset;
	/**
	 * Rounded at construction; sets the arc size used by the path, the scale factors and
	 * getPadding.
	 */
	public float radius;
	/**
	 * Set by size and bounds changes; draw rebuilds bounds, path and shaders only while it is
	 * true.
	 */
	public boolean dirty = true;
	public boolean addPaddingForCorners = true;
	public boolean shadowClipWarned = false;
	public Path cornerPath;

	public ShadowDrawable(Context context, Drawable contentDrawable, float radius, float cornerRadius, float shadowSize) {
		super(contentDrawable);

		startColor = ContextCompat.getColor(context, R.color.design_fab_shadow_start_color);
		midColor = ContextCompat.getColor(context, R.color.design_fab_shadow_mid_color);
		endColor = ContextCompat.getColor(context, R.color.design_fab_shadow_end_color);

		// Flags 5 combine ANTI_ALIAS_FLAG and DITHER_FLAG; edgePaint copies them, then turns
		// antialiasing off.
		cornerPaint = new Paint(5);
		cornerPaint.setStyle(Paint.Style.FILL);
		this.radius = Math.round(radius);
		bounds = new RectF();
		edgePaint = new Paint(cornerPaint);
		edgePaint.setAntiAlias(false);
		// If both sizes round to zero nothing changes here, and dirty stays true from its
		// initializer.
		setCornerAndShadowSize(cornerRadius, shadowSize);
	}

	/**
	 * Example: shadow 8 and corner 8 with corner padding give 8 + 0.293 * 8 = 10.34; without it,
	 * just 8.
	 */
	public static float calculateHorizontalPadding(float maxShadowSize, float cornerRadius, boolean addPaddingForCorners) {
		float result = maxShadowSize;
		if (addPaddingForCorners) {
			result = (float) ((double) maxShadowSize + (1 - COS_45) * (double) cornerRadius);
		}

		return result;
	}

	/**
	 * Starts at 1.5 times the shadow, matching updateBounds; 8 and 8 give 12 + 2.34 = 14.34.
	 */
	public static float calculateVerticalPadding(float maxShadowSize, float cornerRadius, boolean addPaddingForCorners) {
		float result = 1.5f * maxShadowSize;
		if (addPaddingForCorners) {
			result = (float) ((double) result + (1 - COS_45) * (double) cornerRadius);
		}

		return result;
	}

	/**
	 * Rounds, then lowers an odd result by one: 6.6 -> 7 -> 6, but 7.6 -> 8. Negative odd values
	 * pass through because % keeps the sign.
	 */
	public static int toEvenInt(float value) {
		int i = Math.round(value);
		return i % 2 == 1 ? i - 1 : i;
	}

	public final void updateBounds(Rect bounds) {
		// Bounds 0,0,100,60 with shadowSize 8 give a content rectangle of 8,12,92,48.
		float shadowMargin = 1.5f * shadowSize;
		this.bounds.set((float) bounds.left + shadowSize, (float) bounds.top + shadowMargin, (float) bounds.right - shadowSize, (float) bounds.bottom - shadowMargin);
		Drawable content = getWrappedDrawable();
		RectF bounds1 = this.bounds;
		content.setBounds((int) bounds1.left, (int) bounds1.top, (int) bounds1.right, (int) bounds1.bottom);
		buildShadowPath();
	}

	public final void buildShadowPath() {
		// Square of side 2*radius centred on the origin; the outer square adds shadowOffset on
		// each side, so radius 8 and offset 6 span -14..14.
		RectF innerBounds = new RectF(-radius, -radius, radius, radius);
		RectF outerBounds = new RectF(innerBounds);
		outerBounds.inset(-shadowOffset, -shadowOffset);
		if (cornerPath == null) {
			cornerPath = new Path();
		} else {
			cornerPath.reset();
		}

		cornerPath.setFillType(Path.FillType.EVEN_ODD);
		// Quarter ring in the top-left quadrant: out along the negative x axis, round the outer
		// arc, back along the inner arc. drawShadow rotates it for the other corners.
		cornerPath.moveTo(-radius, 0.0f);
		cornerPath.rLineTo(-shadowOffset, 0.0f);
		cornerPath.arcTo(outerBounds, 180.0f, 90.0f, false);
		cornerPath.arcTo(innerBounds, 270.0f, -90.0f, false);
		cornerPath.close();
		float outerRadius = -outerBounds.top;
		// RadialGradient needs a positive radius, so with radius and offset both zero the corner
		// shader is left unchanged.
		if (outerRadius > 0.0f) {
			float startRatio = radius / outerRadius;
			// Transparent at the centre, then startColor at the inner radius, midColor halfway
			// across the ring and endColor at the outer edge; radius 8 over 14 gives stops 0,
			// 0.571, 0.786, 1.
			cornerPaint.setShader(new RadialGradient(0.0f, 0.0f, outerRadius, new int[]{0, startColor, midColor, endColor}, new float[]{0.0f, startRatio, startRatio + (1.0f - startRatio) / 2.0f, 1.0f}, Shader.TileMode.CLAMP));
		}
		edgePaint.setShader(new LinearGradient(0.0f, innerBounds.top, 0.0f, outerBounds.top, new int[]{startColor, midColor, endColor}, new float[]{0.0f, 0.5f, 1.0f}, Shader.TileMode.CLAMP));
		edgePaint.setAntiAlias(false);
	}

	@Override
	public void draw(Canvas canvas) {
		if (dirty) {
			updateBounds(getBounds());
			dirty = false;
		}

		// Shadow first, so the wrapped content is painted over it.
		drawShadow(canvas);
		super.draw(canvas);
	}

	public final void drawShadow(Canvas canvas) {
		int rotateSaved = canvas.save();
		canvas.rotate(rotation, bounds.centerX(), bounds.centerY());
		float mutatedRadius = radius;
		float edgeShadowTop = -mutatedRadius - shadowOffset;

		float offsetDiff = mutatedRadius * 2.0f;
		// Edge strips are drawn only where a side is longer than the two corner arcs it spans.
		boolean drawHorizontalEdges = bounds.width() - offsetDiff > 0.0f;
		boolean drawVerticalEdges = bounds.height() - offsetDiff > 0.0f;
		// Radius 8 and cornerRadius 8 give 8/12 ≈ 0.667 and 8/14 ≈ 0.571; the third factor is 1
		// whenever radius is non-zero.
		float shadowedTopLeft = mutatedRadius / (cornerRadius - 0.5f * cornerRadius + mutatedRadius);
		float shadowedTopRight = mutatedRadius / (cornerRadius - 0.25f * cornerRadius + mutatedRadius);
		float shadowedBottomRight = mutatedRadius / (cornerRadius - cornerRadius*1.0f + mutatedRadius);
		// top left

		int count1 = canvas.save();
		// Each block moves to a corner's arc centre, scales, rotates the ring by 0, 180, 270 or 90
		// degrees and draws it. It undoes the x scale before drawing that side's strip.
		canvas.translate(bounds.left + mutatedRadius, bounds.top + mutatedRadius);
		canvas.scale(shadowedTopLeft, shadowedTopRight);
		canvas.drawPath(cornerPath, cornerPaint);
		if (drawHorizontalEdges) {
			canvas.scale(1.0F / shadowedTopLeft, 1.0F);
			canvas.drawRect(0.0F, edgeShadowTop, bounds.width() - offsetDiff, -radius, edgePaint);
		}
		canvas.restoreToCount(count1);

		// bottom right
		int saveCount2 = canvas.save();
		canvas.translate(bounds.right - mutatedRadius, bounds.bottom - mutatedRadius);
		canvas.scale(shadowedTopLeft, shadowedBottomRight);
		canvas.rotate(180);
		canvas.drawPath(cornerPath, cornerPaint);
		if (drawHorizontalEdges) {
			canvas.scale(1.0F / shadowedTopLeft, 1.0F);
			// This strip ends at -radius + shadowOffset, reaching shadowOffset further inward than
			// the other strips.
			canvas.drawRect(0.0F, edgeShadowTop, bounds.width() - offsetDiff, -radius + shadowOffset, edgePaint);
		}
		canvas.restoreToCount(saveCount2);

		// bottom left
		int saveCount3 = canvas.save();
		canvas.translate(bounds.left + mutatedRadius, bounds.bottom - mutatedRadius);
		canvas.scale(shadowedTopLeft, shadowedBottomRight);
		canvas.rotate(270);
		canvas.drawPath(cornerPath, cornerPaint);
		if (drawVerticalEdges) {
			canvas.scale(1.0F / shadowedBottomRight, 1.0F);
			canvas.drawRect(0.0F, edgeShadowTop, bounds.height() - offsetDiff, -radius, edgePaint);
		}
		canvas.restoreToCount(saveCount3);

		// top right
		int saveCount4 = canvas.save();
		canvas.translate(bounds.right - mutatedRadius, bounds.top + mutatedRadius);
		canvas.scale(shadowedTopLeft, shadowedTopRight);
		canvas.rotate(90);
		canvas.drawPath(cornerPath, cornerPaint);
		if (drawVerticalEdges) {
			canvas.scale(1.0F / shadowedTopRight, 1.0F);
			canvas.drawRect(0.0F, edgeShadowTop, bounds.height() - offsetDiff, -radius, edgePaint);
		}
		canvas.restoreToCount(saveCount4);
		canvas.restoreToCount(rotateSaved);
	}

	@Override
	public boolean getPadding(Rect padding) {
		// Uses radius as the corner term and rounds up, so 14.34 and 10.34 become 15 vertically
		// and 11 horizontally.
		int vOffset = (int) Math.ceil(calculateVerticalPadding(shadowSize, radius, addPaddingForCorners));
		int hOffset = (int) Math.ceil(calculateHorizontalPadding(shadowSize, radius, addPaddingForCorners));
		padding.set(hOffset, vOffset, hOffset, vOffset);
		return true;
	}

	public float getCornerRadius() {
		return cornerRadius;
	}

	public void setAddPaddingForCorners(boolean addPaddingForCorners) {
		this.addPaddingForCorners = addPaddingForCorners;
		invalidateSelf();
	}

	public final void setRotation(float rotation) {
		if (this.rotation != rotation) {
			this.rotation = rotation;
			invalidateSelf();
		}
	}

	public void setCornerRadius(float cornerRadius) {
		setCornerAndShadowSize(cornerRadius, shadowSize);
	}

	public void setCornerAndShadowSize(float cornerRadius, float shadowSize) {
		if (cornerRadius >= 0.0F && shadowSize >= 0.0F) {
			// (5.4, 9) becomes 4 and 8 after rounding to even values; the corner is then clamped
			// to the shadow, and shadowOffset = round(1.5 * 4) = 6.
			cornerRadius = toEvenInt(cornerRadius);
			shadowSize = toEvenInt(shadowSize);
			if (cornerRadius > shadowSize) {
				if (!shadowClipWarned) {
					shadowClipWarned = true;
				}

				cornerRadius = shadowSize;
			}

			// Equal values skip the invalidate, so repeated calls force no rebuild.
			if (this.cornerRadius != cornerRadius || this.shadowSize != shadowSize) {
				this.cornerRadius = cornerRadius;
				this.shadowSize = shadowSize;
				shadowOffset = Math.round(1.5f * cornerRadius);
				dirty = true;
				invalidateSelf();
			}
		} else {
			throw new IllegalArgumentException("invalid shadow size");
		}
	}

	@Override
	public void onBoundsChange(Rect bounds) {
		// Only flags the change; the layout is redone in the next draw.
		dirty = true;
	}

	@Override
	public void setAlpha(int alpha) {
		super.setAlpha(alpha);
		cornerPaint.setAlpha(alpha);
		edgePaint.setAlpha(alpha);
	}

	@Override
	public int getOpacity() {
		// -3 is PixelFormat.TRANSLUCENT.
		return -3;
	}
}
