/*
 * Shows a numbered list of popular books and opens a book's details when a row is tapped. onCreate
 * fetches a one-line JSON array. It keeps the array as infoArray for id lookups, and turns the
 * same response into a list of maps through Json2Java for ListImageAdapter to draw. getResponse is
 * called twice in onCreate, once for each form, so the rows and infoArray positions line up only
 * if both fetches return the same list. A tap reads the "id" at that position and starts
 * BookInfoView with it as the "bookId" extra.
 */
package com.lorvatec.audiobooks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.ads.GoogleAdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopularView extends Activity {
	
	// other vars
	MediaPlayer mp = null;
	/**
	 * Even rows, starting at row 0, get this color; odd rows get WHITE.
	 */
	private static final int BLUE = Color.rgb(217, 235, 255);	// color of even numbered list item
	private static final int WHITE = Color.rgb(255, 255, 255);  // color of odd numbered list item
	
	// array of data
	JSONArray infoArray = null;
	
	private ListView listView = null;		// UI object
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// register with Flurry
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// stop track with Flurry
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // load layout
        setContentView(R.layout.booklist);	
        
        listView = (ListView) findViewById(R.id.custom_list);
        // Forwards the tap to onListItemClick, whose position indexes into infoArray.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
               int position, long id) {
            	onListItemClick((ListView) parent, view, position, id);
            }
        });
        
        // parse json file
        Json2Java converter = new Json2Java();
        					
		try {			
			// create json array for data
			String response = getResponse();
			infoArray = new JSONArray(response);
			
			if (infoArray != null)
			{
				// Shows the entry count, for example "Popular (Top 20)" for 20 entries.
				setTitle("Popular (Top "+infoArray.length()+")");
			}
			
			// Builds the rows from a second fetch, not from infoArray.
			SimpleAdapter adapter = getAdapter(converter.getList(getResponse()));
			
			// show list
			listView.setAdapter(adapter);
		} catch (Exception e) {
			// Any fetch or parse failure lands here, and the list is left without an adapter.
			e.printStackTrace();
		}
		
		GoogleAdView googleAdView = (GoogleAdView)this.findViewById(R.id.adview);
		googleAdView.showAds(CFC.google.adSenseSpec);
    }
	
	
	// Fetches the popular books list and returns the first line of the response
	public String getResponse() {
		
		URL url = null;
		try {
			url = new URL("http://app.bookstore.example/books/whats_hot_short");
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}

		
		 BufferedReader br = null;
		
		 try {
			 br = new BufferedReader(new InputStreamReader(url.openStream()));
		} catch (IOException e) {
			
			e.printStackTrace();
		}
       
        String line = null;
		try {
			// Only the first line is read, so the whole JSON array must arrive on one line; at end
			// of stream this returns null.
			line = br.readLine();
			br.close();
			
		} catch (IOException e2) {
			
			e2.printStackTrace();
		}
		
		return line;
	}
	

	/**
	 * For a null list this returns null instead of an adapter.
	 */
	public SimpleAdapter getAdapter(List array){
		
		// wire up data with UI
		SimpleAdapter adapter = null;
		if (array != null)
		{
			String [] FROM = { "title" };
			int [] TO = { R.id.title };
			
			adapter = new ListImageAdapter(this, array,
	                R.layout.item, FROM, TO);
		}
		
		return adapter;
	}
	
	// Listener is pressed on a singular item
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		 // get book tapped on
	        JSONObject obj = null;
			try {
				obj = (JSONObject) infoArray.get(position);
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
		String idString = null;
		try {
			// The id is read as a string and parsed as a long below.
			idString = obj.get("id").toString();
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		 
	        
		// launch book info view
		if (idString != null){
			   // parseLong throws NumberFormatException if the id is not numeric.
			   Long num = Long.parseLong(idString);

		        // launch into book info view, but pass some extras along to the intent
		        Intent bookInfoViewIntent = new Intent(this,BookInfoView.class);
		        Bundle b = new Bundle();
			    b.putLong("bookId",num);
			    bookInfoViewIntent.putExtras(b);
		        startActivity(bookInfoViewIntent);
		}
	}
	
	class ListImageAdapter extends SimpleAdapter
	{
		private List mylist = null;
		
       ListImageAdapter(Context context, List items, int resource, String[] from, int[] to)
        {
         super(context, items, resource, from, to);
         // Kept so getView can read each row's map by position.
         mylist = items;
        }
       
       /*
        * Adds the number count to the left alongside each row
        */
        public View getView(int position, View convertView, ViewGroup parent)
        {
        	// A new row is inflated on every call; convertView is not reused.
        	View row = getLayoutInflater().inflate(R.layout.item, parent,false);
        	
        	// define background color
        	RelativeLayout r = (RelativeLayout) row.findViewById(R.id.item_layout);
    		if (position%2==0) {
    		r.setBackgroundColor(BLUE);
    		}
    		else {
    		r.setBackgroundColor(WHITE);
    		}
    		
    		// define title
        	TextView text = (TextView) row.findViewById(R.id.title);
        	// The title comes from the "title" key of that position's map.
        	text.setText((CharSequence) ((HashMap)mylist.get(position)).get("title"));
        	
        	// define left absolute counter
        	TextView text1 = (TextView) row.findViewById(R.id.row_left_text);
        	// Numbers start at 1, so position 0 shows "1. ".
        	text1.setText(""+(position+1)+". ");
        	
        	
        	return row;
        }
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, 0, 0, "Settings");		
		// This menu uses ids 0, 2 and 3, which are the cases handled in onOptionsItemSelected.
		menu.add(0, 2, 0, "Email Us");	
		menu.add(0, 3, 0, "Other Books/Apps");	

		return true;
	}
	
	/* Handles item selections */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			Intent i = new Intent().setClass(this, SettingsView.class);
			startActivity(i);
			return true;
		case 2:
			
			// send email
			getApplicationContext().startActivity(Intent.createChooser(CFC.contants.EMAIL_INTENT, "Send mail...").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return true;
		case 3:
			Intent i2 = new Intent().setClass(this, CFCOtherBooksView.class);
			startActivity(i2);
			return true;

		}
		return false;
	}
}
