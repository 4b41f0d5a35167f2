/*
 * Draws the scanner overlay. It draws corner brackets around the framing rectangle, a mask outside
 * it, a gradient scan line moving down the frame, and dots for candidate points scaled from
 * preview to frame coordinates. onDraw uses the parent's paint, frame, preview size and point
 * lists. It schedules its own redraw after 16 ms, so scanLineOffset carries the animation from one
 * draw to the next.
 */
package com.telvinex.zxing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.ViewfinderView;

import java.util.ArrayList;
import java.util.List;

public class CustomViewfinderView extends ViewfinderView
{
	//边框角与扫描线的样式
	public float cornerRatio = 0.1f;
	/**
	 * dp values become pixels once, at construction; at density 2, 4 dp is 8 px. cornerRatio makes
	 * each bracket arm one tenth of the frame's width or height.
	 */
	public float cornerThickness = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
	public int cornerColor = Color.WHITE;
	/**
	 * scanLineOffset is an int, so adding the float speed truncates each step. At 7.875 px per
	 * step the offset goes 7, then 14.
	 */
	public int scanLineOffset = 0;
	public float scanLineHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
	public float scanLineSpeed = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
	public float[] gradientPositions = new float[] { 0.0f, 0.5f, 1.0f };
	/**
	 * The colours fade from transparent white at both ends to opaque white at the middle, at
	 * positions 0, 0.5 and 1.
	 */
	public int[] gradientColors = new int[] { 0x00FFFFFF, 0xFFFFFFFF, 0x00FFFFFF };
	public LinearGradient scanShader;

	public CustomViewfinderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	// 主体
	@Override
	public void onDraw(Canvas canvas)
	{
		// refreshSizes refreshes framingRect and previewSize from the parent, and nothing is drawn
		// until both exist.
		refreshSizes();
		final Rect frame = this.framingRect;
		Rect previewFrame = this.previewSize == null ? null : new Rect(0, 0, previewSize.width, previewSize.height);
		if (frame == null || previewFrame == null)
		{
			return;
		}

		int width = canvas.getWidth();
		int height = canvas.getHeight();

		paint.setColor(cornerColor);
		//左上
		canvas.drawRect(
				frame.left,
				frame.top,
				frame.left + frame.width() * cornerRatio,
				frame.top + cornerThickness,
				paint
		);
		canvas.drawRect(
				frame.left,
				frame.top,
				frame.left + cornerThickness,
				frame.top + frame.height() * cornerRatio,
				paint
		);
		//右上
		canvas.drawRect(
				frame.right - frame.width() * cornerRatio,
				frame.top,
				frame.right,
				frame.top + cornerThickness,
				paint
		);
		canvas.drawRect(
				frame.right - cornerThickness,
				frame.top,
				frame.right,
				frame.top + frame.height() * cornerRatio,
				paint
		);
		//左下
		canvas.drawRect(
				frame.left,
				frame.bottom - cornerThickness,
				frame.left + frame.width() * cornerRatio,
				frame.bottom,
				paint
		);
		canvas.drawRect(
				frame.left,
				frame.bottom - frame.height() * cornerRatio,
				frame.left + cornerThickness,
				frame.bottom,
				paint
		);
		//右下
		canvas.drawRect(
				frame.right - frame.width() * cornerRatio,
				frame.bottom - cornerThickness,
				frame.right,
				frame.bottom,
				paint
		);
		canvas.drawRect(
				frame.right - cornerThickness,
				frame.bottom - frame.height() * cornerRatio,
				frame.right,
				frame.bottom,
				paint
		);

		// 遮罩
		paint.setColor(this.maskColor);
		// 遮罩上
		canvas.drawRect(0, 0, width, frame.top, paint);
		// 遮罩左
		canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
		// 遮罩右
		canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
		// 遮罩下
		canvas.drawRect(0, frame.bottom + 1, width, height, paint);

		// At 7 px per step, a 500 px frame reaches 504 on the 72nd step, which passes the height,
		// so the line wraps to the top.
		scanLineOffset += scanLineSpeed;
		if (scanLineOffset > frame.height())
		{
			scanLineOffset = 0;
		}
		// The gradient runs across the frame width, so the line is brightest at the centre and
		// fades toward the sides.
		scanShader = new LinearGradient(
				frame.left,
				frame.top + scanLineOffset,
				frame.right,
				frame.top + scanLineOffset,
				gradientColors,
				gradientPositions,
				Shader.TileMode.CLAMP
		);
		paint.setShader(scanShader);
		canvas.drawRect(
				frame.left,
				frame.top + scanLineOffset,
				frame.right,
				frame.top + scanLineOffset + scanLineHeight,
				paint
		);
		// Clearing the shader keeps the gradient off the point circles drawn next with the same
		// paint.
		paint.setShader(null);

		// A 1280-wide preview in a 640-wide frame gives scaleX 0.5.
		float scaleX = frame.width() / (float) previewFrame.width();
		float scaleY = frame.height() / (float) previewFrame.height();

		List<ResultPoint> currentPossible = this.possibleResultPoints;
		List<ResultPoint> currentLast = this.lastPossibleResultPoints;
		int frameLeft = frame.left;
		int frameTop = frame.top;
		// Each draw swaps the lists. Current points are drawn at POINT_SIZE and become the last
		// points, a fresh list collects new ones, and the last set is dropped when no new points
		// arrived.
		if (currentPossible.isEmpty())
		{
			this.lastPossibleResultPoints = null;
		}
		else
		{
			this.possibleResultPoints = new ArrayList<ResultPoint>(5);
			this.lastPossibleResultPoints = currentPossible;
			paint.setAlpha(CURRENT_POINT_OPACITY);
			paint.setColor(resultPointColor);
			for (ResultPoint point : currentPossible)
			{
				canvas.drawCircle((int) (point.getX() * scaleX) + frameLeft, (int) (point.getY() *
						scaleY) + frameTop, POINT_SIZE, paint);
			}
		}
		// currentLast was taken before the swap, so this draws the previous draw's points with
		// radius 3.
		if (currentLast != null)
		{
			paint.setAlpha(0x50);
			paint.setColor(resultPointColor);
			for (ResultPoint point : currentLast)
			{
				canvas.drawCircle((int) (point.getX() * scaleX) + frameLeft, (int) (point.getY() *
						scaleY) + frameTop, 3.0f, paint);
			}
		}

		// Request another update at the animation interval, but only repaint the laser line,
		// not the entire viewfinder mask.
		postInvalidateDelayed(16, frame.left, frame.top, frame.right, frame.bottom);
	}
}
