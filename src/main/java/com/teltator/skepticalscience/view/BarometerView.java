/*
 * Paints a vertical graded scale over a RelativeLayout: a rounded header cap, ten numbered
 * gradient bands with tick lines, and a round footer. It also places child i beside tick i. Both
 * dispatchDraw and onLayout rebuild the same geometry through calculateBarometerPositions from the
 * measured height and padding, so drawing and child placement stay in step. Children are drawn
 * first and the scale is painted over them.
 */
package com.teltator.skepticalscience.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class BarometerView extends RelativeLayout {
	
	private final int tempParts = 10;
	/**
	 * The header takes 4% of the usable height and the ten bands share 80%. For example, a usable
	 * height of 500 gives a 20 px header and 40 px bands; the footer size comes from
	 * bottomPartWidth, not from the height.
	 */
	private final float headerPart = 0.04F;
	private final float tempPart = 0.8F;
	
	private final int tempPartWidth = 20;
	private final int tickWidth = 36;
	private final int bottomPartWidth = 50;
	
	private final int[] headerColors; 
	private final int[] footerColors; 
	
	/**
	 * Each row holds the top and bottom colors of one band's gradient. A row's end color equals
	 * the next row's start color, so adjacent bands blend without a visible seam.
	 */
	private final int[][] colorParts = {
			{Color.rgb(245, 207,   0), Color.rgb(238, 178,   0)},	
			{Color.rgb(238, 178,   0), Color.rgb(230, 152,  51)},		
			{Color.rgb(230, 152,  51), Color.rgb(226, 129,  47)},		
			{Color.rgb(226, 129,  47), Color.rgb(225, 108,  34)},		
			{Color.rgb(225, 108,  34), Color.rgb(217,  82,  39)},		
			{Color.rgb(217,  82,  39), Color.rgb(213,  57,  43)},	
			{Color.rgb(213,  57,  43), Color.rgb(201,  47,  41)},	
			{Color.rgb(201,  47,  41), Color.rgb(175,  49,  42)},	
			{Color.rgb(175,  49,  42), Color.rgb(152,  43,  42)},	
			{Color.rgb(152,  43,  42), Color.rgb(134,  42,  41)},
	};
	private final Paint textPaint;

	public BarometerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headerColors = new int[]{
				Color.rgb(245, 207,   0),							
				Color.rgb(245, 207,   0)
		};
		
		footerColors = new int[]{
				Color.rgb(152,  43,  42),							
				Color.rgb(  0,   0,   0),							
				Color.rgb(134,  42,  41)
		};
		
		textPaint = new Paint();
		
		textPaint.setColor(Color.WHITE);
		textPaint.setAntiAlias(true);
		textPaint.setStrokeWidth(4);
	}
	
	private BarometerViewModel calculateBarometerPositions() {
		BarometerViewModel model = new BarometerViewModel();

		int xStart = getPaddingLeft() + 3;
		int yStart = getPaddingTop();
		
		// Usable height excludes the top and bottom padding and the 4 px stroke width set in the
		// constructor.
		int measuredHeight = (int) (getMeasuredHeight() - (getPaddingBottom() + textPaint.getStrokeWidth() + yStart));
		
		int headerPartHeight = (int) (measuredHeight * headerPart);
		
		// Integer division drops any remainder, so the bands can end a few pixels short of 80%.
		int tempPartHeight = (int) (measuredHeight * tempPart) / tempParts;
		
		int startYLocation = getPaddingTop();
		model.headerTopPosition = new Rect(xStart + 15, startYLocation - 2, xStart + tempPartWidth + 15, startYLocation + headerPartHeight);
		// This rectangle starts half a header height lower than the oval and covers the oval's
		// lower half. Only the rounded top of the oval stays visible.
		model.headerBottomPosition = new Rect(xStart + 15, (startYLocation - 2) + (headerPartHeight / 2), xStart + tempPartWidth + 15, startYLocation + headerPartHeight + (headerPartHeight / 2));
		startYLocation += headerPartHeight;
		// Ascent is negative, so the sum is negative and middleOfText raises the tick from the
		// text baseline to about the middle of the digits.
		int textHeight = (int) (textPaint.ascent() + textPaint.descent());
		int middleOfText = textHeight / 2;
		
		for (int i = 0; i < tempParts; i++) {
			// Top and bottom are equal, so this is a horizontal tick centred on x = xStart + 25,
			// the same centre used for the label text.
			model.tempPartLinePositions[i] = new RectF(xStart + 10 + 15 - (tickWidth / 2), (startYLocation - 2) + (tempPartHeight / 2) + middleOfText - 1, xStart + 10 + 15 + tickWidth - (tickWidth / 2), (startYLocation - 2) + (tempPartHeight / 2) + middleOfText - 1);
			
			model.tempPartPositions[i] = new Rect(xStart + 15, startYLocation - 2, xStart + tempPartWidth + 15, startYLocation + tempPartHeight);
			String text = buildTempText(i);
			// The text baseline sits at the band's vertical centre, and the x offset centres the
			// label horizontally.
			model.tempPartTextPositions[i] = new PointF(xStart + 10 + 15 - (textPaint.measureText(text) / 2), (startYLocation - 2) + (tempPartHeight / 2));
			
			startYLocation += tempPartHeight;
		}
		// The footer is a 50 px square starting at xStart, wider than the 20 px bands, so it reads
		// as a bulb below them.
		model.footerPosition = new Rect(xStart, (startYLocation - 2), xStart + bottomPartWidth, startYLocation + bottomPartWidth);
		return model;
	}

	private String buildTempText(int i) {
		return String.valueOf(i + 1);
	}
	
	private void drawBarometer(Canvas canvas, BarometerViewModel model) {
		GradientDrawable topGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, headerColors);
		topGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		topGradient.setDither(true);
		// The oval shape is drawn first, then the same drawable is switched to a rectangle for the
		// lower header piece.
		topGradient.setShape(GradientDrawable.OVAL);

		topGradient.setBounds(model.headerTopPosition);
		topGradient.draw(canvas);
		topGradient.setShape(GradientDrawable.RECTANGLE);
		
		topGradient.setBounds(model.headerBottomPosition);
		topGradient.draw(canvas);
		
		for (int i = 0; i < tempParts; i++) {
			RectF lineRect = model.tempPartLinePositions[i];
			canvas.drawLine(lineRect.left, lineRect.top, lineRect.right, lineRect.bottom, textPaint);
			
			GradientDrawable midGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorParts[i]);
			midGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
			midGradient.setDither(true);
			midGradient.setBounds(model.tempPartPositions[i]);
			midGradient.draw(canvas);
			PointF textPos = model.tempPartTextPositions[i];
			// The label is drawn after the band gradient so it appears on top of the color.
			canvas.drawText(buildTempText(i), textPos.x, textPos.y, textPaint);
		}
		
		GradientDrawable bottomGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, footerColors);
		bottomGradient.setGradientType(GradientDrawable.RADIAL_GRADIENT);
		bottomGradient.setDither(true);
		bottomGradient.setShape(GradientDrawable.OVAL);
		// A 250 px radius is much larger than the 50 px footer, so the radial blend spreads across
		// the whole circle.
		bottomGradient.setGradientRadius(250);
		bottomGradient.setBounds(model.footerPosition);
		bottomGradient.draw(canvas);
		
	}
	
	private class BarometerViewModel {
		/**
		 * onLayout uses this tick width to offset children to the right of each tick.
		 */
		public int lineWidth = tickWidth;
		
		public Rect headerTopPosition;
		public Rect headerBottomPosition;
		public Rect[] tempPartPositions;
		public RectF[] tempPartLinePositions;
		public PointF[] tempPartTextPositions;
		public Rect footerPosition;
		
		public BarometerViewModel() {
			headerTopPosition = new Rect();
			headerBottomPosition = new Rect();
			tempPartPositions = new Rect[tempParts];
			tempPartLinePositions = new RectF[tempParts];
			tempPartTextPositions = new PointF[tempParts];
			footerPosition = new Rect();
		}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Calling super first draws the children before the scale, so the scale paints over them.
		super.dispatchDraw(canvas);
		drawBarometer(canvas, calculateBarometerPositions());
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		BarometerViewModel model = calculateBarometerPositions();
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			RectF linePos = model.tempPartLinePositions[i];
			View child = getChildAt(i);
			int cL  = child.getLeft();
			int cR  = child.getRight();
			int cW = cR - cL;
			int cT  = child.getTop();
			int cB  = child.getBottom();
			int cH = cB - cT;
			// Each child keeps its current width and height. It starts 5 px right of its tick's
			// right end and is vertically centred on the tick line.
			cL = (int) linePos.left + model.lineWidth + 5;
			cR = cL + cW;
			cT = (int) linePos.top - (cH / 2);
			cB = cT + cH;
			// right is in the parent's coordinates; the child's are local, so the width is the edge.
			if (cR > right - left) cR = right - left - getPaddingRight();
			child.layout(cL, cT, cR, cB);
		}
	}
}
