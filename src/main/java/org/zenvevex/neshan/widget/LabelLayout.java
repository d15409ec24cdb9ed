/*
 * ViewGroup that flows its children into wrapped rows, filling each row from the right edge toward
 * the left, and reports item clicks by index. onMeasure measures every child, rebuilds the
 * children list, then calls computeLayout, which stores each child's rectangle in childBounds and
 * grows contentWidth and contentHeight. onLayout then places each child at its stored rectangle,
 * so a measure pass must come before layout. Item margin and line spacing come from XML in dp and
 * are converted to pixels.
 */
package org.zenvevex.neshan.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zenvevex.map.traffic.mashhad.R;

public class LabelLayout extends ViewGroup implements View.OnClickListener {
    public OnItemClickListener onItemClickListener;
    /**
     * Children in child order, rebuilt on each onMeasure; click positions are indexes into this
     * list.
     */
    public List<View> children = new ArrayList<>();
    /**
     * Pixel margin applied on all four sides of children given default layout params.
     */
    public int itemMargin;
    /**
     * Pixel gap added above and below each child inside its row, so a row is two spacings taller
     * than its tallest child with margins.
     */
    public int lineSpacing;
    /**
     * Reset to the vertical padding in onMeasure, then increased by computeLayout; used when the
     * height is wrapped.
     */
    public int contentHeight;
    public int contentWidth;
    /**
     * Pixel rectangles relative to this view, filled by computeLayout and read by onLayout.
     */
    public Map<View, ChildBounds> childBounds = new HashMap<>();
    public OnMeasureFinishListener onMeasureFinishListener;

    public LabelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public LabelLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    /**
     * Converts a dp amount to pixels by multiplying by screen density and adding 0.5, so the int
     * cast rounds to nearest: 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
     */
    public final int dp(float px) {
        DisplayMetrics outMetrics = getContext().getResources().getDisplayMetrics();
        return (int) (px * outMetrics.density + 0.5f);
    }

    /**
     * Called from the constructor, so itemMargin and lineSpacing hold pixel values before the
     * first measure; recycle releases the TypedArray after reading.
     */
    public final void readAttributes(AttributeSet attr) {
        Context context = getContext();
        TypedArray typedArray = context.obtainStyledAttributes(attr, R.styleable.LabelLayout);
        // Attribute indexes follow the order of R.styleable.LabelLayout: 0 is item margin and 1
        // is line spacing.
        lineSpacing = dp(typedArray.getInt(1, 0));
        itemMargin = dp(typedArray.getInt(0, 0));
        typedArray.getResourceId(2, R.drawable.rounded_drawable);
        typedArray.recycle();
    }

    public final void setupLayout() {
        throw new NullPointerException();
    }

    /**
     * Walks children in order and places each to the left of the previous one, starting a new row
     * when the child plus two of its left margins no longer fits in the space left. With measured
     * width 300, padding 10 on each side, margin 5 and widths 100, 80 and 120, the first child
     * gets right 285, the second right 175, and the third moves to a new row because 130 exceeds
     * the 80 left.
     */
    public final void computeLayout() {
        int right = 0, lineWidth = 0, top = 0, lineHeight = 0;
        // judging each line is the first or not
        boolean isFirstInLine = true;
        int leftRemindSpace = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int childCount = children.size();
        for (int i = 0; i < childCount; i++) {
            View child = children.get(i);
            ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int hMargin = lp.leftMargin;
            // Only leftMargin is read, counted once per side; rightMargin plays no part in row
            // fitting.
            int childTotalWidth = hMargin + child.getMeasuredWidth() + hMargin;

            // Also triggers for a too-wide first child; top then grows by the still-zero
            // lineHeight, so nothing moves and the child is placed anyway.
            if (childTotalWidth > leftRemindSpace) {
                top += lineHeight;
                leftRemindSpace = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
                lineHeight = 0;
                isFirstInLine = true;
            }
            if (isFirstInLine) {
                // draw from right
                right = getMeasuredWidth() - getPaddingRight() - hMargin;
                isFirstInLine = false;
                // Finished lines are compared here; the last line is compared after the loop.
                if (lineWidth + getPaddingLeft() + getPaddingRight() > contentWidth) {
                    contentWidth = lineWidth + getPaddingLeft() + getPaddingRight();
                }
                // calculate current line width
                lineWidth = childTotalWidth;
            } else {
                // Steps left past the previous child's measured width plus two of the current
                // child's margins.
                right -= children.get(i - 1).getMeasuredWidth() + hMargin + hMargin;
                // calculate current line width
                lineWidth += childTotalWidth;
            }
            // recalculate the left remind space
            leftRemindSpace -= childTotalWidth;
            int left = right - child.getMeasuredWidth();
            // A child's top sits one lineSpacing plus its top margin below the row's top.
            int childTop = getPaddingTop() + top + lineSpacing + lp.topMargin;
            int bottom = childTop + child.getMeasuredHeight();
            // Row height is the largest of twice lineSpacing plus each child's vertical margins
            // and height, so a row sizes to its tallest child.
            lineHeight = ((lineSpacing * 2 + lp.topMargin + child.getMeasuredHeight() + lp.bottomMargin) > lineHeight) ? (lineSpacing * 2 + lp.topMargin + child.getMeasuredHeight() + lp.bottomMargin) : lineHeight;
            if (childBounds.containsKey(child)) {
                childBounds.remove(child);
            }
            childBounds.put(child, new ChildBounds(left, childTop, right, bottom));
        }
        if (lineWidth + getPaddingLeft() + getPaddingRight() > contentWidth) {
            contentWidth = lineWidth + getPaddingLeft() + getPaddingRight();
        }
        // Adds the finished rows plus the last row to the padding already stored by onMeasure;
        // with no children, top and lineHeight stay 0.
        contentHeight += (top + lineHeight);
    }

    @Override
    public ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Children added without params get MarginLayoutParams with itemMargin on every side; the
        // margin casts in onMeasure and computeLayout rely on params of this type.
        ViewGroup.MarginLayoutParams marginLayoutParams = new MarginLayoutParams(super.generateDefaultLayoutParams());
        marginLayoutParams.setMargins(itemMargin, itemMargin, itemMargin, itemMargin);
        return marginLayoutParams;
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Children inflated from XML take their margins from their own layout attributes, not from
        // itemMargin.
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setupLayout();
    }

    @Override
    public void onClick(View v) {
        if (onItemClickListener != null) {
            // indexOf returns -1 for a view that is not in children.
            onItemClickListener.onItemClick(children.indexOf(v));
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Uses only the rectangles computed during measure; the l, t, r and b arguments are not
        // read, because the stored bounds are already relative to this view.
        for (View child : childBounds.keySet()) {
            ChildBounds cb = childBounds.get(child);
            child.layout(cb.left, cb.top, cb.right, cb.bottom);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs first, so getMeasuredWidth holds a value for the oversize check and for
        // computeLayout.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Start the content size from the padding
        contentWidth = getPaddingLeft() + getPaddingRight();
        contentHeight = getPaddingTop() + getPaddingBottom();
        // Cleared so the bounds of removed children do not survive and every position is
        // recomputed.
        children.clear();
        childBounds.clear();

        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);

            ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childTotalWidth = getPaddingLeft() + lp.leftMargin + child.getMeasuredWidth() + lp.rightMargin + getPaddingRight();

            // A child wider than this view once margins and padding are added is measured again
            // with an AT_MOST width of the space left: width 300, padding 10 + 10 and margins 5 +
            // 5 give at most 270.
            if (childTotalWidth > getMeasuredWidth()) {
                int childWidthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth() - lp.leftMargin - lp.rightMargin - getPaddingLeft() - getPaddingRight(), MeasureSpec.AT_MOST);
                int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin, lp.height);
                child.measure(childWidthSpec, childHeightSpec);

            }

            // children is rebuilt on every measure pass in the current child order.
            if (!children.contains(child)) {
                children.add(child);
            }
        }

        computeLayout();

        // Only a dimension not given as EXACTLY is wrapped to content; when both are EXACTLY,
        // neither inner branch runs and the size set by super.onMeasure stays.
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

        // Set size of widget.
        if (modeWidth == MeasureSpec.EXACTLY || modeHeight == MeasureSpec.EXACTLY) {

            // Wrap the width
            if (modeWidth != MeasureSpec.EXACTLY) {
                this.setMeasuredDimension(contentWidth, getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));

                // Wrap the height
            } else if (modeHeight != MeasureSpec.EXACTLY) {
                this.setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), contentHeight);
            }

            // Fully wrap it
        } else {
            // Neither mode is EXACTLY here, so an AT_MOST limit is not applied and the content
            // size is used as it is.
            this.setMeasuredDimension(contentWidth, contentHeight);
        }

        // Fires after the final size is set, on every measure pass, so it can run many times.
        if (onMeasureFinishListener != null) {
            onMeasureFinishListener.onMeasureFinish(this);
        }
    }

    public void setAdapter(Adapter adapter) {
    }

    /**
     * Takes dp and stores pixels; it does not request a new layout, so the spacing takes effect on
     * the next measure.
     */
    public void setLinePadding(int linePadding) {
        this.lineSpacing = dp(linePadding);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnMeasureFinishListener(OnMeasureFinishListener onMeasureFinishListener) {
        this.onMeasureFinishListener = onMeasureFinishListener;
    }

    public interface OnItemClickListener {

        void onItemClick(int position);
    }

    public interface OnMeasureFinishListener {

        void onMeasureFinish(LabelLayout labelLayout);
    }

    public static class Adapter {

    }

    /**
     * The constructor takes left, top, right, bottom, the order View.layout uses, unlike the order
     * the fields are declared in.
     */
    public static final class ChildBounds {

        public int left, right, top, bottom;

        public ChildBounds(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        @Override
        public String toString() {
            return "ChildLayoutMsg{" +
                    "left=" + left +
                    ", right=" + right +
                    ", top=" + top +
                    ", bottom=" + bottom +
                    '}';
        }
    }
}
