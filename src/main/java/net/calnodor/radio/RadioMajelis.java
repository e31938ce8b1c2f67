/*
 * Plays one radio stream address through a MediaPlayer and can save the same address to a file
 * while it plays. Play resets the player, sets the source and hands preparation to PrepareStream,
 * whose onPostExecute starts playback and switches the button images. Stop and onDestroy end any
 * recording before stopping and resetting the player. Record runs RecorderThread, which opens its
 * own connection through startRecording and copies it to a timestamped file until the stream ends
 * or stopRecording closes it. The player, the isRecording flag and recordingStream are shared
 * between the UI thread and the recorder thread.
 */
package net.calnodor.radio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.calnodor.radio.helper.FileHelper;

public class RadioMajelis extends Activity {
	
	private RelativeLayout mContentView;
    private FrameLayout mCustomViewContainer;
    private WebView mainWebView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private VideoView mVideoView;
    
    private Button buttonAboutUs;
	private Button buttonHome;
	private Button buttonProfil;
	private Button buttonExit;
	
	private ImageView logoPlayStore;
	private ImageView logoTwitter;
	private ImageView logoFB;
	private ImageView logoYoutube;
	
	ProgressBar progressBar;
	private String HomeUrl;
	private ImageView imageLogo;
	private String AppName;
	private String ShareUrl;
	private String sdrUrl;
	private String ext;
	
	private AdView adView;
	private String AD_ID;
	Integer vidPosition;
	String radio;
	
	/**
	 * Created once in onCreate and reused for every play; it is released only in onDestroy.
	 */
	MediaPlayer mp; 

	ImageView play;
	ImageView rec;
	ImageView stop;
	TextView recd;
	
	/**
	 * Set true on the recorder thread and false by stopRecording; stop and onDestroy read it to
	 * decide whether to end a recording, and record reads it to avoid starting a second thread.
	 */
	boolean isRecording = false;
	/**
	 * Connection opened by startRecording; stopRecording closes it to end the copy loop.
	 */
	InputStream recordingStream;
	RecorderThread recorderThread;
	
	  @SuppressLint({ "CutPasteId", "NewApi", "SetJavaScriptEnabled" })
	protected void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
		 setContentView(R.layout.activity_radio_1);
		 
		 AD_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
		 ShareUrl = getResources().getString(R.string.android_link);
				 
		 adView = this.findViewById(R.id.adView);
	     AdRequest adRequest = new AdRequest.Builder().build();
	     adView.loadAd(adRequest);	
		 
		 imageLogo = findViewById(R.id.imageLogo);
		 imageLogo.setBackgroundResource(R.drawable.logo_everywhere);
		 
		 mp = new MediaPlayer();
		 play = findViewById(R.id.play);
		 play.setImageResource(R.drawable.play);
		 	
		 rec = findViewById(R.id.record);
		 rec.setImageResource(R.drawable.record_off);
		 
		 stop = findViewById(R.id.stop);
		 stop.setImageResource(R.drawable.stop_off);
		 
		 recd = findViewById(R.id.recd);
		 recd.setTextColor(Color.RED);
		 
		 // Play resets the player first, so setDataSource is accepted again after a stop, a failed
		 // prepare or a stream that ended on its own.
		 play.setOnClickListener(new OnClickListener(){
			 public void onClick(View v) {
				    // A tap while audio is playing only shows a notice, so reset and prepare are
				    // not run on a playing player.
				    if (mp.isPlaying()) {
		                // lagi main
		                Toast.makeText(RadioMajelis.this, "Channel Radio sedang Bekerja, Stop Terlebih Dahulu", Toast.LENGTH_SHORT).show();
		            } else {
		                mp.reset();
		                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		                // These failures are only logged and PrepareStream still runs; prepare on
		                // a player with no source then throws IllegalStateException, the task
		                // reports false and the connection error notice appears.
		                try {
		                    mp.setDataSource(getResources().getString(R.string.port_audio_majelis));
		                } catch (IllegalArgumentException e1) {
		                    e1.printStackTrace();
		                } catch (SecurityException e1) {
		                    e1.printStackTrace();
		                } catch (IllegalStateException e1) {
		                    e1.printStackTrace();
		                } catch (IOException e1) {
		                    e1.printStackTrace();
		                }
		 
		                // Preparing a network stream blocks, so it runs in the background task
		                // rather than on the UI thread.
		                new PrepareStream().execute();
		            }

			 }
		    });
		 stop.setOnClickListener(new OnClickListener(){
		     public void onClick(View v) {
		         // Stop does nothing unless audio is playing, so an idle or still-preparing player
		         // is left as it is.
		         if(mp.isPlaying()){
		        	// The recorder holds its own connection to the stream, so stopping the player
		        	// alone would not end the recording; it has to be closed here.
		        	if(isRecording)
		        	{
		        		stopRecording();
		        		recd.setText("End Recorded");
		        	}
		             mp.stop();
		             mp.reset();
		             Toast.makeText(RadioMajelis.this,
		                     "Radio Calnodor telah distop", Toast.LENGTH_SHORT).show();
		             play.setImageResource(R.drawable.play);
		             stop.setImageResource(R.drawable.stop_off);
		             rec.setImageResource(R.drawable.record_off);
		         }
		     }
		    });
		 
		 rec.setOnClickListener(new OnClickListener(){

        	 public void onClick(View v) {
        		 // Recording is offered only while audio is playing; taps on an idle player are
        		 // ignored.
        		 if(mp.isPlaying()){
                 try {
                 	// A tap while already recording starts no second thread and only refreshes the
                 	// button images.
                 	if(!isRecording)
                 	{
                 		recorderThread = new RecorderThread();
                 		recorderThread.start();
                 		recd.setText("Sedang Merekam");
                 		Toast.makeText(RadioMajelis.this, "Start Recording Radio, saved to /sdcard/RadioCalnodor/record/", Toast.LENGTH_SHORT).show(); 
                 		  
                 	}
                     play.setImageResource(R.drawable.play_on);
                     stop.setImageResource(R.drawable.stop);
                     rec.setImageResource(R.drawable.record_on);
                 } catch(IllegalStateException e) {  
                     e.printStackTrace();    
                	 }
        		 }
                };
        });
		 // The shared text is the store link, and the subject repeats that link after a fixed
		 // prefix.
		 TextView titleBarShare = findViewById(R.id.title_bar_share);
		 titleBarShare.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
				Intent sendIntent = new Intent(
	                Intent.ACTION_SEND);
	        sendIntent.setType("text/plain");
	        sendIntent.putExtra(Intent.EXTRA_TEXT,
	        		ShareUrl);
	        sendIntent
	                .putExtra(
	                        Intent.EXTRA_SUBJECT,
	                        "Download Radio Calnodor di : "
	                        		+getResources().getString(
	                     					R.string.android_link)
	                        );
	        startActivity(Intent.createChooser(
	                sendIntent, "Share via"));
				}
				});
	 }
	  @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        // Inflate the menu; this adds items to the action bar if it is present.
	        getMenuInflater().inflate(R.menu.mainmenu, menu);
	        return true;
	    }
	  @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        Intent intent = null;
	        
	        switch (item.getItemId()) {
	        case R.id.action_rate:
	           intent = new Intent(Intent.ACTION_VIEW);
	    	   // The market URI asks an installed store app to open this app's own listing, found
	    	   // from the package name.
	    	   intent.setData(Uri.parse("market://details?id="+getPackageName()));
	    	   startActivity(intent);
	            break;
	        case R.id.action_refresh:
	        	// Refresh reloads only when a web view has been set; otherwise the item does
	        	// nothing.
	        	if (mainWebView != null) {
	        		mainWebView.loadUrl("javascript:window.location.reload( true )");
	        	}
	            break;
	        case R.id.action_exit:
	        	finish();
	            break;
	        }
	        // Every item is reported as handled, including ids not matched above.
	        return true;
	    }
	  
	  @Override
	    protected void onPause() {
		  // The saved position is read back by onResume to seek the video to where it paused.
		  if (mCustomViewContainer != null) {
	            vidPosition = mVideoView.getCurrentPosition();
	        }
		  super.onPause();
	  }
	  public void onDestroy() {
		  super.onDestroy();
		 	// Recording and playback are ended only if the player is playing; release below frees
		 	// the player in every case.
		 	if(mp.isPlaying()){
		 		if(isRecording)
	             {
	                 stopRecording();    
	             }
		 		mp.stop();  
		 		mp.reset();
		 		Toast.makeText(this,
		     			"Radio Stoped", Toast.LENGTH_SHORT).show();
		          } 
		 	mp.release();
		 }
	  protected void onResume()
	  {
		 if (mCustomViewContainer != null) {
	            mVideoView.seekTo(vidPosition);
	        }
	    super.onResume(); 
	  }
	  
	  /**
	   * Runs mp.prepare off the UI thread and reports whether it succeeded; each play tap starts
	   * one task, after setDataSource has been called on a reset player.
	   */
	  public class PrepareStream extends AsyncTask<String, String, Boolean> {
		    
		
		    /**
		     * Created with the task, so each play tap shows its own dialog.
		     */
		    private ProgressDialog dialog = new ProgressDialog(RadioMajelis.this);
		 
		    @Override
		    protected Boolean doInBackground(String... params) {
		 
		        Boolean prepared;
		        try {
		            mp.prepare();
		            prepared = true;
		        } catch (IllegalStateException e) {
		            e.printStackTrace();
		            prepared = false;
		        } catch (IOException e) {
		            e.printStackTrace();
		            prepared = false;
		        }
		 
		        return prepared;
		    }
		 
		    @Override
		    protected void onPreExecute() {
		        super.onPreExecute();
		    
		        // Back can hide the dialog, but that does not cancel the prepare, so playback may
		        // still start afterwards.
		        this.dialog.setCancelable(true);
				this.dialog.setCanceledOnTouchOutside(false);
		        this.dialog.setMessage("Menyambung ke Server Radio");
		        this.dialog.show();
		    }
		 
		    @Override
		    protected void onPostExecute(Boolean result) {
		        super.onPostExecute(result);
		        // A screen closed while preparing has released the player and its dialog.
		        if (RadioMajelis.this.isDestroyed()) {
		            return;
		        }

		        this.dialog.dismiss();
		 
		        // Only a prepared player is started; rec changes from record_off to record to show
		        // that recording is now available.
		        if (result) {
		            mp.start();
		            play.setImageResource(R.drawable.play_on);
		            stop.setImageResource(R.drawable.stop);
		            rec.setImageResource(R.drawable.record);
		        } else {
		            Toast.makeText(RadioMajelis.this, "Koneksi Error atau Server Radio sedang OFF",
		                    Toast.LENGTH_SHORT).show();
		        }
		    }
		}
	  /**
	   * Runs the blocking download in startRecording away from the UI thread; one thread produces
	   * one file.
	   */
	  private class RecorderThread extends Thread
	    {

	        public void run()
	        {
	            try
	            {
	            	// The flag is set before the connection opens, so stop and onDestroy treat the
	            	// recording as active from the moment the thread runs.
	            	isRecording = true;
	            	startRecording();
	            }
	            catch (IllegalStateException e)
	            {
	                e.printStackTrace();
	            }
	            catch (IOException e)
	            {
	                e.printStackTrace();
	            }
	            finally
	            {
	            	// However the copy ends, the connection is closed and a new recording may start.
	            	stopRecording();
	            }
	        }
	 
	      
	      }
	    public void startRecording() throws IllegalStateException, IOException
	    {
	    	// A second connection to the same address the player uses, so the file receives the
	    	// raw bytes the server sends, apart from the player's own buffer.
	    	URL url = new URL(getResources().getString(R.string.port_audio_majelis));
	        recordingStream = url.openStream();
  
            // For example, if external storage is at /storage/emulated/0, files go to
            // /storage/emulated/0/RadioCalnodor/record.
            String FOLDER_PATH =
            Environment.getExternalStorageDirectory()
                    .getAbsolutePath() +
                    File.separator + "RadioCalnodor" + File.separator + "record";
     
            FileHelper ff = new FileHelper(FOLDER_PATH);
     
            if (!ff.checkDir())
            {
                ff.createDir();
            }
            
            // Names have minute precision, so two recordings started in the same minute map to the
            // same file name, and opening it again truncates the earlier file.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
    		String fname = sdf.format(new Date());
	         
        	FileOutputStream fileOutputStream = new FileOutputStream(
        		    new File(FOLDER_PATH + File.separator + fname + ".mp3"));

                try
                {
                int c;

                 // Copies one byte per read until read returns -1 at end of stream; when
                 // stopRecording closes the connection, the loop ends through an exception
                 // instead.
                 while ((c = recordingStream.read()) != -1)
                 {
                	 fileOutputStream.write(c);
                 }
                }
                finally
                {
                	// The file is closed however the loop ends, and bytes already written stay in
                	// it, so a stop partway through leaves a shorter recording.
                	fileOutputStream.close();
                }
	    }
	        
	 
	    /**
	     * Called from stop, onDestroy and the recorder thread's finally, so it may run more than
	     * once for one recording; closing an already closed stream has no effect.
	     */
	    public void stopRecording()
	    {
	    	try {
	    		isRecording = false;
			    // Null until the first recording opens a connection.
			    if (recordingStream != null) {
			    	recordingStream.close();      	
			    }
			} catch (IOException e1) {
			    e1.printStackTrace();
			} 

	    }
}
