package com.elmevik.androidconnector;

import android.app.Activity;

/**
 * Base activity of both MainActivity classes. It holds whether a screen recording was asked for.
 */
public class FirbaseCustomActivity extends Activity {
	protected boolean m_bStartRecord = false;
}
