/*
 * Runs a barcode and QR scanning screen on a CaptureManager, which drives camera decoding. Every
 * lifecycle, permission, state-saving and key call is forwarded to the CaptureManager or the
 * barcode view. The toolbar closes the screen, one button toggles the torch, and another picks a
 * gallery image. onActivityResult decodes the picked image twice: MultiFormatReader output is kept
 * only for one-dimensional formats, and QRCodeMultiReader output only for QR codes. It returns the
 * text as SCAN_RESULT, preferring a QR result, and then finishes.
 */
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

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.journeyapps.barcodescanner.CaptureManager;
import app.util.PermissionUtil;
import app.device.ImageUtil;
import app.scanner.CloseClickListener;
import app.scanner.model.ScanResult;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.telvinex.datingcool.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * 二维码扫描
 */
public class ZxingActivity extends AppCompatActivity
{
	public CaptureManager captureManager;
	public DecoratedBarcodeView barcodeView;
	public ImageButton flashlightButton;
	public ImageButton photoScanButton;
	public Toolbar toolbar;

	/**
	 * flashlightOn changes only through the button; the empty torch listener never updates it.
	 */
	public boolean flashlightOn = false;
	/**
	 * The request code for the gallery pick, which onActivityResult checks against.
	 */
	public int photoRequestCode = 1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// On KitKat and later, sets the translucent status flag on the window attributes before
		// the layout is inflated.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			WindowManager.LayoutParams winParams = getWindow().getAttributes();
			winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		}
		setContentView(R.layout.activity_zxing);

		toolbar = findViewById(R.id.zxing_toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setTitle("一维/二维码扫描");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new CloseClickListener(this));

		barcodeView = findViewById(R.id.zxing_barcode_scanner);
		barcodeView.setTorchListener(new DecoratedBarcodeView.TorchListener()
		{
			public void onTorchOn() { }
			public void onTorchOff() { }
		});

		flashlightButton = findViewById(R.id.imageButton_flashlight);
		flashlightButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				if (!flashlightOn)
				{
					barcodeView.setTorchOn();
				}
				else
				{
					barcodeView.setTorchOff();
				}
				flashlightOn = !flashlightOn;
			}
		});
		// Hides the torch button on devices without a camera flash.
		if (!getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
		{
			flashlightButton.setVisibility(View.GONE);
		}

		photoScanButton = findViewById(R.id.imageButton_photoscan);
		photoScanButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, photoRequestCode);
			}
		});

		// The CaptureManager takes its options from the launching intent and saved state, then
		// decode starts scanning the preview.
		captureManager = new CaptureManager(this, barcodeView);
		captureManager.initializeFromIntent(getIntent(), savedInstanceState);
		captureManager.decode();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Each lifecycle override forwards to the CaptureManager so camera use follows the
		// activity.
		captureManager.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		captureManager.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// 标记已销毁并移除待处理的回调
		captureManager.onDestroy();
	}

	@Override
	public void onActivityResult(int pRequestCode, int pResultCode, Intent intent)
	{
		// Request code 0 returns before the parent handler is called.
		if (pRequestCode == 0)
		{
			return;
		}
		// A null intent, as from a cancelled pick, skips decoding and goes straight to the parent
		// handler.
		if (photoRequestCode == pRequestCode && intent != null)
		{//选择相册
			Uri selectedImage = intent.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			// Resolves the picked URI to a file path through the MediaStore DATA column. A null
			// cursor shows a toast and leaves the screen open.
			Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			if (null != cursor)
			{
				cursor.moveToFirst();
				String picturePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
				cursor.close();

				// If decoding by path yields null, the content stream of the same URI is tried. An
				// IOException leaves the bitmap null.
				Bitmap bitMap = BitmapFactory.decodeFile(picturePath);
				if (bitMap == null)
				{
					try (InputStream in = getContentResolver().openInputStream(selectedImage))
					{
						bitMap = BitmapFactory.decodeStream(in);
					}
					catch (IOException e)
					{
					}
				}
				if (bitMap == null)
				{
					Toast.makeText(this, "图片路径为空", Toast.LENGTH_LONG).show();
					return;
				}
				// The image is scaled with ImageUtil.scaleBitmap and a bound of 400, and its ARGB
				// pixels are copied row by row. A 400x300 result fills 120000 entries.
				Bitmap bit = ImageUtil.scaleBitmap(bitMap, 400);
				int w = bit.getWidth();
				int h = bit.getHeight();
				int[] pixels = new int[w * h];
				bit.getPixels(pixels, 0, bit.getWidth(), 0, 0, bit.getWidth(), bit.getHeight());
				RGBLuminanceSource source = new RGBLuminanceSource(bit.getWidth(), bit.getHeight(), pixels);
				BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
				MultiFormatReader reader = new MultiFormatReader();
				boolean isScanSuccessful = false;
				String result = "";
				try
				{
					// With null hints MultiFormatReader tries every format it supports. A hit is
					// kept only if it is a listed one-dimensional format, so a QR hit here leaves
					// result empty.
					reader.setHints(null);
					Result theResult = reader.decodeWithState(bitmap);
					if (theResult != null)
					{
						if (PermissionUtil.containsFormat(EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR), theResult.getBarcodeFormat()))
						{
							result = theResult.getText();
						}
					}
				}
				catch (NotFoundException e)
				{
				}

				List<ScanResult> scanResults = new ArrayList<ScanResult>();
				// The QR pass builds its own luminance source from a fresh scale of the original
				// bitmap.
				Bitmap bit2 = ImageUtil.scaleBitmap(bitMap, 400);
				int mW = bit2.getWidth();
				int mH = bit2.getHeight();
				int[] mPixels = new int[mW * mH];
				bit2.getPixels(mPixels, 0, bit2.getWidth(), 0, 0, bit2.getWidth(), bit2.getHeight());
				RGBLuminanceSource mSource = new RGBLuminanceSource(bit2.getWidth(), bit2.getHeight(), mPixels);
				BinaryBitmap mBitmap = new BinaryBitmap(new HybridBinarizer(mSource));
				QRCodeMultiReader multiReader = new QRCodeMultiReader();
				try
				{
					// decodeMultiple can find several codes in one image. Each non-null QR result
					// is collected in order, and none found throws NotFoundException.
					Result[] theResults = multiReader.decodeMultiple(mBitmap);
					if (theResults != null)
					{
						for (Result theResult : theResults)
						{
							if (theResult != null)
							{
								if (PermissionUtil.containsFormat(EnumSet.of(BarcodeFormat.QR_CODE), theResult.getBarcodeFormat()))
								{
									ScanResult scanResult = new ScanResult();
									scanResult.text = theResult.getText();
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
				catch (NotFoundException e)
				{
					e.printStackTrace();
				}

				// A QR text replaces any one-dimensional text, so an image with both returns the
				// first QR code's text.
				if (isScanSuccessful && scanResults.size() > 0)
				{
					result = scanResults.get(0).text;
				}
				// The screen always finishes. It returns RESULT_OK with SCAN_RESULT only when text
				// was found; otherwise it shows a toast and the caller gets the default cancelled
				// result.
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
		// All permission results go to the CaptureManager, and the parent implementation is not
		// called.
		captureManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onSaveInstanceState(Bundle pOutState)
	{
		super.onSaveInstanceState(pOutState);

		// The CaptureManager adds its own state after the parent, and initializeFromIntent reads
		// it back on recreation.
		captureManager.onSaveInstanceState(pOutState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The barcode view handles a key first, and only keys it does not handle reach the parent.
		return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}
}
