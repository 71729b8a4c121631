// Stand-in for the ZBar camera QR scanner (com.zbar.lib.CaptureActivity), written for this project:
// there is no camera here, so it finishes at once with RESULT_CANCELED and no result.
package com.zbar.lib;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
