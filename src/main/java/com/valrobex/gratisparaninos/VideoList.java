/*
 * Loads up to 50 playlist items from a JSON web API on a background task and shows them as cards.
 * doInBackground fills four parallel lists with titles, video ids, channel titles and medium
 * thumbnail URLs. onPostExecute hands these lists to CustomAdapter, which builds one card per
 * item. Tapping a card opens PlayerView with the video id when the YouTube app was found in
 * onCreate, or otherwise a watch URL through a view intent, and then shows the interstitial ad. A
 * progress bar takes the list's place while the request runs.
 */
package com.valrobex.gratisparaninos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoList extends FragmentActivity {

	static String link;
	static String linken;
	private static final int SECONDS_IN_A_MINUTE = 60;
	private static final int MINUTES_IN_AN_HOUR = 60;
	private static final String ARG_POSITION = "position";
	private InterstitialAd interstitial;
	boolean installed;
	
	private String URL = null;
	
	String[] series, music; 
	 
	String number; 
	int cont = -1;
	int count = -1;
    private Bundle extras;
	/**
	 * Static, so these views are shared by all instances and refer to the layout of the instance
	 * created last.
	 */
	private static ProgressBar progress;
	private static Fragment mContent;
	public  ImageLoader imageLoader; 
	private static CustomAdapter adapter;
	private static ListView cardList;
	String response;
	String filename;
	String newlink = null;
	String date = null;
	/**
	 * Parallel lists: the same index in listnames, listlinks, listinfo and listimages describes
	 * one playlist item, and CustomAdapter receives them in that order.
	 */
	private ArrayList<String> listnames;
	private ArrayList<String> listitems;
	private ArrayList<String> listlinks;
	private ArrayList<String> listinfo;
	private ArrayList<String> listimages;
	
	private static final Pattern hrefP = Pattern.compile("\"stream_url\":\"(.+?)\"");
	private static final Pattern titleP = Pattern.compile("\"title\":\"(.+?)\"");
	private static final Pattern infoP = Pattern.compile("\"original_content_size\":(.+?),");
	private static final Pattern imageP = Pattern.compile("\"url\":\"(.+?)\"");
	private static final Pattern timeP = Pattern.compile("\"duration\":\"(.+?)\"");
	
	private SeekBar mProgress;
	private TextView mCurrentTime;
	private TextView mEndTime;
	private TextView mFileName;
	private ImageButton mPauseButton;
	private int mediaFileLengthInMilliseconds;
	private Uri uri;
	String fckh;
	private final Handler handler = new Handler();
	private boolean is_loading = true;
	private boolean is_stopped = false;
	
	private void showMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_listview);
		
		cardList = findViewById(R.id.card_list);
		progress = findViewById(R.id.progressBar);
		
		
		AdView adView = this.findViewById(R.id.ad);
	    adView.loadAd(new AdRequest.Builder().build());

		// Prepare the Interstitial Ad Activity
	    interstitial = new InterstitialAd(this);
	           
	         // Insert the Ad Unit ID
	    interstitial.setAdUnitId(getResources().getString(R.string.ad_interstitial));
	         
	         // Request for Ads
	         AdRequest adRequest = new AdRequest.Builder()
	         .build();
	     
	         // Load ads into Interstitial Ads
	         interstitial.loadAd(adRequest);

		// Read once here and captured by every card's click listener.
		installed = appInstalledOrNot("com.google.android.youtube");

		final AsyncTask<String[], Long, Long> task = new AsyncTask<String[], Long, Long>() {
			
			// params is not read. The request and the parsing run off the main thread, and the
			// lists are created anew so each run starts empty.
			protected Long doInBackground(String[]... params) {
				
				 
				
				InputStream input;
				
				listnames = new ArrayList<String>();
				listlinks = new ArrayList<String>();
				listinfo = new ArrayList<String>();	
				listimages = new ArrayList<String>();
				
				input = Network.Get("https://www.googleapis.com/youtube/v3/playlistItems?part=snippet&maxResults=50&playlistId=PLED0F527CBE90F983&fields=items&key=YOUR_API_KEY");
				// The raw text is kept in response, which is both parsed as JSON and split below.
				response = Network.convertStreamToString(input);

				try {

					  JSONObject json = new JSONObject(response);

					  // The item count comes from splitting the raw text on the snippet key: three
					  // occurrences give four pieces, so cont is 3.
					  series = response.split("\"snippet\"");

					  cont = series.length - 1;
					  number = String.valueOf(cont);
					  JSONArray items = json.getJSONArray("items");
					  
					  // Indexes items from 0 to cont - 1. A JSONException from any lookup,
					  // including an index past the array, ends the loop and leaves the lists
					  // holding the items read so far.
					  for(int i = 0; i < cont; i++){					  
							  
						  JSONObject snippet = items.getJSONObject(i).getJSONObject("snippet");
							  
						  String name = snippet.getString("title");
						  String videoId = snippet.getJSONObject("resourceId").getString("videoId");
						  String channelTitle = snippet.getString("channelTitle");
						  JSONObject thumbnails = snippet.getJSONObject("thumbnails");
						  JSONObject medium = thumbnails.getJSONObject("medium");
						  String image = medium.getString("url");
	
						  listnames.add(name);
						  listlinks.add(videoId);
						  listinfo.add(channelTitle);
						  listimages.add(image);

					  }


					 } catch (JSONException e) {
					   // The exception is only printed, so onPostExecute still runs and shows
					   // whatever the lists hold.
					   e.printStackTrace();
					 }
				
				return null;
			}
			
			
			// This is called each time you call publishProgress()
			public void onProgressUpdate(Long... progress) {

			}
			
			// This is called before doInBackground() starts
			protected void onPreExecute() {

				// Hides the list and shows the progress bar on the main thread before the request
				// starts.
				cardList .setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
				
			}

			// This is called when doInBackground() is finished
			protected void onPostExecute(Long result) {
				
					// Runs on the main thread after doInBackground returns, so the lists are
					// complete here; the list is then shown again and the progress bar hidden.
					adapter = new CustomAdapter (VideoList.this,listnames,listlinks,listinfo,listimages);
					adapter.enableAutoMeasure(230);
					cardList.setAdapter(adapter);

					cardList.setVisibility(View.VISIBLE);
					progress.setVisibility(View.GONE);
					
				}
			};
			// An empty array is passed because doInBackground reads no parameters.
			task.execute(new String[0][]);
		

	}

		
	private void showFailure() {
        Toast.makeText(this, "Request Failure!", Toast.LENGTH_LONG).show();
    }
	
	@Override
	 public void onBackPressed() {
		    super.onBackPressed();
		  }
	
	
	/**
	 * Looks up only the title, thumbnail and channel-title views; the other fields keep their
	 * declared values.
	 */
	class ViewHolder {
		  public LinearLayout rowlayout;
		  public TextView name = null;
		  public TextView calidad = null;
		  public TextView tiempo = null;
		  public TextView info = null;
		  public ImageView image = null;
		  public ImageView app_icon = null;
		
		  private ImageButton download;
		 
		  ViewHolder(View row) {
			  name = row.findViewById(R.id.projectName);
			  image = row.findViewById(R.id.listicon);
			  info = row.findViewById(R.id.Name);
			  
		  }
	}
	 
	 /**
	  * Keeps its own references to the lists given to BucketListAdapter. It also creates the
	  * activity's imageLoader on construction, so each new adapter replaces the previous loader.
	  */
	 public class CustomAdapter extends BucketListAdapter<String>  {
		 
		private Activity mActivity;
		private List<String> items;
		private List<String> links;
		private List<String> infos;
		private List<String> images;
		 public CustomAdapter (Activity activity,List<String> objects, List<String> link,List<String> info, List<String> image) {
			 super(activity, objects,link,info,image);
			 mActivity = activity;
			 this.items = objects;
			 this.links = link;
			 this.infos = info;
			 this.images = image;
		    
			 imageLoader = new ImageLoader(activity.getApplicationContext());
		     		
		 }
		 
		@Override
		protected View getBucketElement(int position, String name, String link, String info, String image) {
			View itemView = mActivity.getLayoutInflater().inflate(
						R.layout.play_giditem, null);
			
			final ViewHolder viewHolder = new ViewHolder(itemView);
			
			itemView.setTag(viewHolder);
			
			imageLoader.DisplayImage(image, position, viewHolder.image);
			viewHolder.name.setText(name);
			viewHolder.info.setText(info);
		
			itemView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 // Here link is the video id from listlinks: it goes to PlayerView under
					 // "Value", or is appended to the watch URL when the app is missing.
					 if (installed){
					    	
					    	Intent intent = new Intent(getApplicationContext(), PlayerView.class);
			    			intent.putExtra("Value", link);
			    			startActivity(intent);
			    			
			    			interstitial.show();
					    	
					    } else {
					    	
					    	try {
								Intent intent = new Intent(Intent.ACTION_VIEW);
						    	intent.setData(Uri.parse("https://www.youtube.com/watch?v=" + link));
						    	startActivity(intent);
						    	
						    	interstitial.show();
							} catch (Exception e) {
								showMessage("Please Install Youtube");
								e.printStackTrace();
							}
					    }
				}
			});
	 
			return (itemView);
				  
			}
		}
	 
	 // check if youtube is installed
	 
	 private boolean appInstalledOrNot(String string) {
			// getPackageInfo throws NameNotFoundException for a package that is not installed, and
			// that exception is turned into false.
			PackageManager pm = getPackageManager();
			boolean app_installed;
			try {
				pm.getPackageInfo(string, PackageManager.GET_ACTIVITIES);
				app_installed = true;
			} catch (PackageManager.NameNotFoundException e) {
				app_installed = false;
			}
			return app_installed;
	   }
	 
	 private void showAlert(String head, String msg){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(head)
					.setMessage(msg)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						// Ok closes the whole activity, not just the dialog.
						public void onClick(DialogInterface dialog, int which) {
							VideoList.this.finish();
						}
					});
			builder.show();
		}
}
