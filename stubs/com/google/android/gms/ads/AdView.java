// Stand-in for the ad network's banner view (play-services-ads is not served here): a plain View
// that the layout can hold; loadAd fetches and shows nothing, as no ad service is reached.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
	}
}
