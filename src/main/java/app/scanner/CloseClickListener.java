/*
 * Click listener that closes the scanner activity it was given by finishing it.
 */
package app.scanner;

import android.view.View;

import com.telvinex.zxing.ZxingActivity;

public class CloseClickListener
		implements View.OnClickListener {
	public final ZxingActivity activity;

	public CloseClickListener(ZxingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.finish();
	}
}
