package app.scanner;

import android.view.View;

import com.telvinex.zxing.ZxingActivity;

/**
 * Closes the scanner screen when its view is clicked.
 */
public class CloseClickListener
		implements View.OnClickListener {
	public final ZxingActivity activity;

	public CloseClickListener(ZxingActivity mainActivity) {
		this.activity = mainActivity;
	}

	@Override
	public void onClick(View view) {
		activity.finish();
	}
}
