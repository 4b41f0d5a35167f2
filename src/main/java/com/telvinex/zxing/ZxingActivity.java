package com.telvinex.zxing;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import a.a.a.a.PermissionUtil;

import b.b.k.h;

import c.d.a.a_2;
import c.d.a.c_2;
import c.d.a.k;
import c.d.a.m;
import c.d.a.o;
import c.d.a.r;
import c.e.a.f;
import app.device.ImageUtil;
import app.scanner.CloseClickListener;
import app.scanner.model.ScanResult;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.telvinex.datingcool.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * 二维码扫描
 */
public class ZxingActivity extends h
{
	public f captureManager;
	public DecoratedBarcodeView barcodeView;
	public ImageButton flashlightButton;
	public ImageButton photoScanButton;
	public Toolbar toolbar;

	public boolean flashlightOn = false;
	public int photoRequestCode = 1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			WindowManager.LayoutParams winParams = getWindow().getAttributes();
			winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		}
		setContentView(R.layout.activity_zxing);

		toolbar = findViewById(R.id.zxing_toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().a("一维/二维码扫描");
		getSupportActionBar().c(true);
		toolbar.setNavigationOnClickListener(new CloseClickListener(this));

		barcodeView = findViewById(R.id.zxing_barcode_scanner);
		barcodeView.setTorchListener(new DecoratedBarcodeView.a_2()
		{
		});

		flashlightButton = findViewById(R.id.imageButton_flashlight);
		flashlightButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View pV)
			{
				if (!flashlightOn)
				{
					barcodeView.b();
				}
				else
				{
					barcodeView.a();
				}
				flashlightOn = !flashlightOn;
			}
		});
		if (!getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
		{
			flashlightButton.setVisibility(View.GONE);
		}

		photoScanButton = findViewById(R.id.imageButton_photoscan);
		photoScanButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View pV)
			{
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, photoRequestCode);
			}
		});

		captureManager = new f(this, barcodeView);
		captureManager.a(getIntent(), savedInstanceState);
		captureManager.b();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		captureManager.e();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		captureManager.d();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// 标记已销毁并移除待处理的回调
		captureManager.e_2 = true;
		captureManager.f.a();
		captureManager.h.removeCallbacksAndMessages(null);
	}

	@Override
	public void onActivityResult(int pRequestCode, int pResultCode, Intent intent)
	{
		if (pRequestCode == 0)
		{
			return;
		}
		if (photoRequestCode == pRequestCode && intent != null)
		{//选择相册
			Uri selectedImage = intent.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			if (null != cursor)
			{
				cursor.moveToFirst();
				String picturePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
				cursor.close();

				Bitmap bitMap = BitmapFactory.decodeFile(picturePath);
				Bitmap bit = ImageUtil.scaleBitmap(bitMap, 400);
				int w = bit.getWidth();
				int h = bit.getHeight();
				int[] pixels = new int[w * h];
				bit.getPixels(pixels, 0, bit.getWidth(), 0, 0, bit.getWidth(), bit.getHeight());
				o source = new o(bit.getWidth(), bit.getHeight(), pixels);
				c_2 bitmap = new c_2(new c.d.a.z.h(source));
				k reader = new k();
				boolean isScanSuccessful = false;
				String result = "";
				try
				{
					reader.a((Map) null);
					r theResult = reader.b(bitmap);
					if (theResult != null)
					{
						if (PermissionUtil.containsFormat(EnumSet.of(a_2.UPC_A, a_2.UPC_E, a_2.EAN_13, a_2.EAN_8, a_2.RSS_14, a_2.RSS_EXPANDED, a_2.CODE_39, a_2.CODE_93, a_2.CODE_128, a_2.ITF, a_2.CODABAR), theResult.d))
						{
							String barCode = theResult.a;
							float ax = theResult.c[1].a_6;
							float ay = theResult.c[1].b;
							result = barCode;
						}
					}
				}
				catch (m e)
				{
				}

				List<ScanResult> scanResults = new ArrayList<ScanResult>();
				Bitmap bit2 = ImageUtil.scaleBitmap(bitMap, 400);
				int mW = bit2.getWidth();
				int mH = bit2.getHeight();
				int[] mPixels = new int[mW * mH];
				bit2.getPixels(mPixels, 0, bit2.getWidth(), 0, 0, bit2.getWidth(), bit2.getHeight());
				o mSource = new o(bit2.getWidth(), bit2.getHeight(), mPixels);
				c_2 mBitmap = new c_2(new c.d.a.z.h(mSource));
				c.d.a.d0.a.a_2 multiFormatReader = new c.d.a.d0.a.a_2();
				try
				{
					r[] theResults = multiFormatReader.b(mBitmap);
					if (theResults != null)
					{
						for (r theResult : theResults)
						{
							if (theResult != null)
							{
								if (PermissionUtil.containsFormat(EnumSet.of(a_2.QR_CODE), theResult.d))
								{
									ScanResult scanResult = new ScanResult();
									scanResult.text = theResult.a;
									float ax = theResult.c[1].a_6;
									float ay = theResult.c[1].b;
									scanResults.add(scanResult);
								}
							}
						}
					}

					if (scanResults.size() > 0)
					{
						isScanSuccessful = true;
					}
				}
				catch (m e)
				{
					e.printStackTrace();
				}

				if (isScanSuccessful && scanResults.size() > 0)
				{
					result = scanResults.get(0).text;
				}
				if (!result.isEmpty())
				{
					Intent newIntent = new Intent();
					newIntent.putExtra("SCAN_RESULT", result);
					setResult(RESULT_OK, newIntent);
				}
				else
				{
					Toast.makeText(this, "未检测到一维/二维条码", Toast.LENGTH_LONG).show();
				}
				finish();
			}
			else
			{
				Toast.makeText(this, "图片路径为空", Toast.LENGTH_LONG).show();
			}
		}
		super.onActivityResult(pRequestCode, pResultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		captureManager.a(requestCode, grantResults);
	}

	@Override
	public void onSaveInstanceState(Bundle pOutState)
	{
		super.onSaveInstanceState(pOutState);

		pOutState.putInt("SAVED_ORIENTATION_LOCK", captureManager.c_4);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}
}
