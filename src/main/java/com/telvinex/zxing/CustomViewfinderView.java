package com.telvinex.zxing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;

import c.d.a.t;

import com.journeyapps.barcodescanner.ViewfinderView;

import java.util.ArrayList;
import java.util.List;

public class CustomViewfinderView extends ViewfinderView
{
	//边框角与扫描线的样式
	public float cornerRatio = 0.1f;
	public float cornerThickness = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
	public int cornerColor = Color.WHITE;
	public int scanLineOffset = 0;
	public float scanLineHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
	public float scanLineSpeed = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
	public float[] gradientPositions = new float[] { 0.0f, 0.5f, 1.0f };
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
		a();
		final Rect frame = this.p;
		Rect previewFrame = this.q;
		if (frame == null || previewFrame == null)
		{
			return;
		}

		int width = canvas.getWidth();
		int height = canvas.getHeight();

		d.setColor(cornerColor);
		//左上
		canvas.drawRect(
				frame.left,
				frame.top,
				frame.left + frame.width() * cornerRatio,
				frame.top + cornerThickness,
				d
		);
		canvas.drawRect(
				frame.left,
				frame.top,
				frame.left + cornerThickness,
				frame.top + frame.height() * cornerRatio,
				d
		);
		//右上
		canvas.drawRect(
				frame.right - frame.width() * cornerRatio,
				frame.top,
				frame.right,
				frame.top + cornerThickness,
				d
		);
		canvas.drawRect(
				frame.right - cornerThickness,
				frame.top,
				frame.right,
				frame.top + frame.height() * cornerRatio,
				d
		);
		//左下
		canvas.drawRect(
				frame.left,
				frame.bottom - cornerThickness,
				frame.left + frame.width() * cornerRatio,
				frame.bottom,
				d
		);
		canvas.drawRect(
				frame.left,
				frame.bottom - frame.height() * cornerRatio,
				frame.left + cornerThickness,
				frame.bottom,
				d
		);
		//右下
		canvas.drawRect(
				frame.right - frame.width() * cornerRatio,
				frame.bottom - cornerThickness,
				frame.right,
				frame.bottom,
				d
		);
		canvas.drawRect(
				frame.right - cornerThickness,
				frame.bottom - frame.height() * cornerRatio,
				frame.right,
				frame.bottom,
				d
		);

		// 遮罩
		d.setColor(this.e);
		// 遮罩上
		canvas.drawRect(0, 0, width, frame.top, d);
		// 遮罩左
		canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, d);
		// 遮罩右
		canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, d);
		// 遮罩下
		canvas.drawRect(0, frame.bottom + 1, width, height, d);

		scanLineOffset += scanLineSpeed;
		if (scanLineOffset > frame.height())
		{
			scanLineOffset = 0;
		}
		scanShader = new LinearGradient(
				frame.left,
				frame.top + scanLineOffset,
				frame.right,
				frame.top + scanLineOffset,
				gradientColors,
				gradientPositions,
				Shader.TileMode.CLAMP
		);
		d.setShader(scanShader);
		canvas.drawRect(
				frame.left,
				frame.top + scanLineOffset,
				frame.right,
				frame.top + scanLineOffset + scanLineHeight,
				d
		);
		d.setShader(null);

		float scaleX = frame.width() / (float) previewFrame.width();
		float scaleY = frame.height() / (float) previewFrame.height();

		List<t> currentPossible = this.j;
		List<t> currentLast = this.n;
		int frameLeft = frame.left;
		int frameTop = frame.top;
		if (currentPossible.isEmpty())
		{
			this.n = null;
		}
		else
		{
			this.j = new ArrayList<t>(5);
			this.n = currentPossible;
			d.setAlpha(0xA0);
			d.setColor(h);
			for (t point : currentPossible)
			{
				canvas.drawCircle((int) (point.a_6 * scaleX) + frameLeft, (int) (point.b *
						scaleY) + frameTop, 6.0f, d);
			}
		}
		if (currentLast != null)
		{
			d.setAlpha(0x50);
			d.setColor(h);
			for (t point : currentLast)
			{
				canvas.drawCircle((int) (point.a_6 * scaleX) + frameLeft, (int) (point.b *
						scaleY) + frameTop, 3.0f, d);
			}
		}

		// Request another update at the animation interval, but only repaint the laser line,
		// not the entire viewfinder mask.
		postInvalidateDelayed(16, frame.left, frame.top, frame.right, frame.bottom);
	}
}
