/*
 * Renders one item once into an offscreen bitmap in the constructor, then moves that bitmap
 * horizontally leftward across the wallpaper. The item array supplies, by index, an icon URL,
 * text, signature, URL, timestamp and widget type. Each frame, update advances the position and
 * draw paints the bitmap offset by the screen center. The speed is static, so every instance
 * shares it, and each constructor or setSpeed call replaces it.
 */
package com.norrinor.FlyScreen.livewallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrinor.FlyScreen.ImageDownloader;
import com.norrinor.FlyScreen.Util;
import com.norrinor.FlyScreen.protocol.IMItem;
import com.norrinor.FlyScreen.protocol.WeatherWidget;
import com.norrinor.FlyScreen.protocol.Widget;

import java.util.Random;

/** A single item bubble flying across the live wallpaper. */
public class Airplane {

	private int mScreenWidth;
	private int mScreenHeight;

	/**
	 * draw and getBubbleRect subtract these from the current position to get screen coordinates.
	 */
	private int mCenterX;
	private int mCenterY;
	private int mStartX;
	private int mStartY;

	private float mCurrentX;
	private float mCurrentY;
	private int mEndX;
	private int mEndY;
	private String mUrl;
	private int mWidgetType;

	/** How many pixels traveled on path, see ANIMATION_COEFFICIENT */
	private float mOveralPath = 0;

	/** Have we reached the latter flight point? */
	private boolean mReachedMaxSizePoint = false;

	/** How fast the flight is moving per each animation refresh */
	private static int mAnimationSpeed = 50;
	/**
	 * Scales speed times elapsed ms into mOveralPath: speed 50 over 20 ms adds 0.003*50*20 = 3.
	 */
	private static final double ANIMATION_COEFFICIENT = 0.003;

	private Bitmap mTextBitmap = null;
	private Canvas mCanvas = null;
	private BitmapDrawable mDrawableText = null;

	private int mMaxBubbleWidgth;
	private int mMaxBubbleHeight;

	private int mMaxBubbleX;
	private int mMaxBubbleY;

	private static final int MINIMUM_SIZE = 40;

	private static final int ITEM_ELEMENT_PADDING = 10;
	private static final int ICON_SIZE_PIXELS = 30;

	/**
	 * item needs at least six entries; text, type, icon URL, signature and timestamp may each be
	 * null.
	 */
	public Airplane(Context context, int screenWidth, int screenHeight, String[] item) {
		Util util = Util.getInstance(context);
		util.load();
		mAnimationSpeed = util.getWallpaperSpeed();

		mScreenWidth = screenWidth;
		mScreenHeight = screenHeight;

		mCenterX = mScreenWidth / 2;
		mCenterY = mScreenHeight / 2;

		Random generator = new Random();

		mStartX = mScreenWidth;
		// The remainder lies strictly between -(h-100) and h-100, so abs gives 0 to h-101. A
		// height of exactly 100 divides by zero.
		mStartY = Math.abs(generator.nextInt() % (mScreenHeight - 100));

		// Begins at twice the screen width. After draw subtracts the center (a width of 1000 gives
		// 2000-500 = 1500), it starts off the right edge.
		mCurrentX = mStartX * 2;
		mCurrentY = mStartY;
		mEndX = 0;
		mEndY = mStartY;

		Drawable icon = null;
		String iconUrl = item[0];
		String text = item[1];
		if (text == null) {
			text = " ";
		}

		// Removes hard line breaks, so the text view only wraps at its width.
		text = text.replace("\n", " ");
		String signature = item[2];
		mUrl = item[3];
		String imTimestamp = item[4];

		if (item[5] != null) {
			// Integer.valueOf throws NumberFormatException if the type entry is not a number.
			mWidgetType = Integer.valueOf(item[5]);
		} else {
			mWidgetType = 0;
		}

		// widget type 5 is the IM widget
		boolean isImWidget = false;
		if (mWidgetType == Widget.WIDGET_TYPE_IM) {
			isImWidget = true;
		}

		// 10 px per character, at least 500: 30 characters give 500, 80 give 800.
		mMaxBubbleWidgth = 10 * text.length();
		if (mMaxBubbleWidgth < 500) {
			mMaxBubbleWidgth = 500;
		}

		// The bitmap height is the screen height minus 300, so a screen of 300 px or less gives
		// createBitmap an invalid height.
		mTextBitmap = Bitmap.createBitmap(mMaxBubbleWidgth, mScreenHeight - 300, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mTextBitmap);

		RelativeLayout relativeView = new RelativeLayout(context);

		if (iconUrl != null && !"".equals(iconUrl)) {
			// With this signature, iconUrl goes to WeatherWidget.getIconDrawable to pick a bundled
			// resource instead of downloading.
			if ("AccuWeather".equals(signature)) {
				icon = context.getResources().getDrawable(WeatherWidget.getIconDrawable(iconUrl));
			} else {
				ImageDownloader imageDownlader = new ImageDownloader(context);
				icon = imageDownlader.fetchDrawable(iconUrl, context);
			}

			if (icon != null) {
				icon.setBounds(0, 0, ICON_SIZE_PIXELS, ICON_SIZE_PIXELS);
				ImageView imageView = new ImageView(context);
				imageView.setImageDrawable(icon);

				int dist = ITEM_ELEMENT_PADDING;
				if (isImWidget) {
					dist = 0;
				}

				imageView.layout(0, dist, ICON_SIZE_PIXELS, dist + ICON_SIZE_PIXELS);
				relativeView.addView(imageView);
			}
		}

		TextView textView = new TextView(context);
		textView.setText(text);
		textView.setGravity(Gravity.BOTTOM);
		textView.setTextColor(Color.BLACK);
		textView.setTextSize(18);
		textView.setTypeface(Typeface.DEFAULT);
		int left = 0;
		int top = 0;

		// IM text starts 30 px down, below the icon row. Other text starts 20 px down and is moved
		// 40 px right when an icon is present.
		if (isImWidget) {
			left = 0;
			if (icon != null) {
				top = ICON_SIZE_PIXELS;
			} else {
				top = ICON_SIZE_PIXELS;
			}
		} else {
			if (icon != null) {
				left = 40;
				top = 20;
			} else {
				left = 0;
				top = 20;
			}
		}

		// The views are never attached to a window, so layout() sets their bounds directly before
		// drawing.
		textView.layout(left, top, mMaxBubbleWidgth, mTextBitmap.getHeight());
		relativeView.addView(textView);
		// Each draw paints all children added so far onto the shared bitmap.
		relativeView.draw(mCanvas);

		// Bubble height is top plus the wrapped lines: top 20 and two 24 px lines give 68.
		int lineHeight = textView.getLineCount() * textView.getLineHeight();
		mMaxBubbleHeight = top + lineHeight;

		if (signature != null && !"".equals(signature)) {
			TextView signatureTextView = new TextView(context);
			signatureTextView.setGravity(Gravity.LEFT);
			signatureTextView.setText(signature);
			int signatureGrayTextColor = 0xaa000000;
			signatureTextView.setTextColor(isImWidget ? 0xff00598a : signatureGrayTextColor);
			signatureTextView.setTextSize(isImWidget ? 20 : 14);
			signatureTextView.setTypeface(isImWidget ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT_BOLD);
			int signatureLeft = 40;
			if (icon == null && isImWidget) {
				signatureLeft = 0;
			}

			signatureTextView.layout(signatureLeft, 0, mMaxBubbleWidgth, mTextBitmap.getHeight());
			relativeView.addView(signatureTextView);
			relativeView.draw(mCanvas);
			int signatureLineHeight;
			// IM text already starts below the signature row, so it adds no height.
			if (isImWidget) {
				signatureLineHeight = 0;
			} else {
				signatureLineHeight = signatureTextView.getLineHeight();
			}

			mMaxBubbleHeight += signatureLineHeight;
		}

		if (imTimestamp != null && !"".equals(imTimestamp)) {
			TextView timeDiffTextView = new TextView(context);
			timeDiffTextView.setGravity(Gravity.RIGHT);
			// The timestamp is parsed as an int (non-numeric text throws) and passed to
			// IMItem.getDiffTime for its label.
			timeDiffTextView.setText(IMItem.getDiffTime(Integer.valueOf(imTimestamp)));
			timeDiffTextView.setTextColor(0xff5abaee);
			timeDiffTextView.setTextSize(12);
			timeDiffTextView.setTypeface(Typeface.DEFAULT_BOLD);
			int timeDiffLeft = 0;
			int timeDiffTop = 10;
			timeDiffTextView.layout(timeDiffLeft, timeDiffTop, mMaxBubbleWidgth, mTextBitmap.getHeight());
			relativeView.addView(timeDiffTextView);
			relativeView.draw(mCanvas);
		}

		mDrawableText = new BitmapDrawable(mTextBitmap);

		// Centres the bubble on screen; the result is negative when the bubble is wider than the
		// screen.
		mMaxBubbleX = (mScreenWidth - mMaxBubbleWidgth) / 2;
		mMaxBubbleY = (mScreenHeight - mMaxBubbleHeight) / 2;

		// Straight-line distances from the start to the centred bubble position, and from there to
		// the end point.
		mStartLength = calculateLength(mStartX, mStartY, mMaxBubbleX, mMaxBubbleY);
		mEndLength = calculateLength(mMaxBubbleX, mMaxBubbleY, mEndX, mEndY);
	}

	private float calculateLength(int fromX, int fromY, int toX, int toY) {
		return (float) Math.sqrt(Math.pow(toX - fromX, 2) + Math.pow(toY - fromY, 2));
	}

	private float mStartLength;
	private float mEndLength;

	/**
	 * Update airplane location and the sms bubble
	 * 
	 * @param gameTime
	 *            Milliseconds since last update.
	 */
	public void update(long gameTime) {
		// have we reached the top
		if (!mReachedMaxSizePoint && mCurrentY <= mMaxBubbleY) {
			mReachedMaxSizePoint = true;
			mOveralPath = 0;
		}

		// restart from the start point
		if (mCurrentY < mEndY) {
			mReachedMaxSizePoint = false;
			mOveralPath = 0;
			mCurrentX = mStartX;
			mCurrentY = mStartY;
		}

		// Accumulates with elapsed time, unlike the x step below.
		mOveralPath += ANIMATION_COEFFICIENT * mAnimationSpeed * gameTime;

		// A fixed step per update, regardless of gameTime: speed 50 moves 50/100*6+2 = 5 px.
		mCurrentX -= mAnimationSpeed / 100f * 6 + 2;
		// y stays pinned to the start row, so the flight is horizontal.
		mCurrentY = mStartY;
	}

	public void draw(Canvas c) {
		final int xAdjusted = (int) mCurrentX - mCenterX;
		final int yAdjusted = (int) mCurrentY - mCenterY;
		int right = xAdjusted + mMaxBubbleWidgth;
		// Uses the full bitmap height, while getBubbleRect uses the measured bubble height.
		int bottom = yAdjusted + mTextBitmap.getHeight();
		mDrawableText.setBounds(xAdjusted, yAdjusted, right, bottom);
		mDrawableText.draw(c);
	}

	public Rect getBubbleRect() {
		final int xAdjusted = (int) mCurrentX - mCenterX;
		final int yAdjusted = (int) mCurrentY - mCenterY;
		// Covers only the measured text area, not the whole bitmap.
		return new Rect(xAdjusted, yAdjusted, xAdjusted + mMaxBubbleWidgth, yAdjusted + mMaxBubbleHeight);
	}

	public int getCurrentX() {
		// The cast truncates toward zero.
		return (int) mCurrentX;
	}

	/**
	 * Static, so this changes the speed of every existing and future instance until a constructor
	 * reloads it from Util.
	 */
	public static void setSpeed(int speed) {
		mAnimationSpeed = speed;
	}
}
