package net.calnodor.radio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Splashscreen extends Activity {
	Thread splashTread;
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_splashscreen);
	final Splashscreen sPlashScreen = this;		
	splashTread = new Thread() { 
		@Override
		public void run() {
			try {
				int waited = 0;
				// 35 sleeps of 100 ms each give 3.5 seconds before RadioMajelis opens.
				while (waited < 3500) { 
					sleep(100);
					waited += 100;
				}
				Intent intent = new Intent(sPlashScreen, RadioMajelis.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); 
				startActivity(intent);
				sPlashScreen.finish(); 
			} catch (InterruptedException e) {
				// do nothing 
			} finally {
				sPlashScreen.finish(); 
			}
		}
	}; 
	splashTread.start();
}
@Override
public void onBackPressed() {
	// Leaving during the wait ends the thread, so RadioMajelis is not opened.
	splashTread.interrupt();
	super.onBackPressed();
}
}
