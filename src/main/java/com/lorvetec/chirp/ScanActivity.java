/*
 * Scans a barcode with the camera and returns its text to the activity that started it. The camera
 * runs only between onResume and onPause. The first decoded result vibrates briefly, puts the text
 * in the "value" extra with RESULT_OK and closes the screen; leaving any other way returns no
 * value.
 */
package com.lorvetec.chirp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;

import com.google.zxing.Result;
import com.lorvetec.audiolink.ei_us.R;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScanActivity extends Activity implements ZXingScannerView.ResultHandler{
	@Override
	public void handleResult(Result rawResult) {
		Vibrator rumbler = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// A 100 ms pulse confirms that a code was read.
		rumbler.vibrate(100);

		Intent resIntent = new Intent();
		resIntent.putExtra("value", rawResult.getText());
		setResult(Activity.RESULT_OK, resIntent);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_scan);
	}

	@Override
	protected void onPause() {
		super.onPause();
		((ZXingScannerView)findViewById(R.id.scanner)).stopCamera();
	}

	@Override
	protected void onResume() {
		super.onResume();

		ZXingScannerView scannerView = (ZXingScannerView)findViewById(R.id.scanner);
		scannerView.setResultHandler(this);
		scannerView.startCamera();
	}
}
