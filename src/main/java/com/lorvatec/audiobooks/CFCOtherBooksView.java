/*
 * Lists the other books and apps offered by the server and opens the store page for a tapped row.
 * getResponse reads a single line from a server endpoint, or returns a built-in one-entry array
 * when nothing could be read. onCreate parses that reply into infoArray, which tap handling uses,
 * and turns a reply into a list of maps through Json2Java for ListImageAdapter. Rows are numbered
 * and shaded in alternating colors. Analytics sessions follow onStart and onStop.
 */
package com.lorvatec.audiobooks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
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

public class CFCOtherBooksView extends Activity {
	MediaPlayer mp = null;

	@Override
	protected void onStart() {
        super.onStart();
		FlurryAgent.onStartSession(this, CFC.contants.FLURRY_API_KEY);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	
    /**
     * Parsed reply, indexed by row position when a row is tapped.
     */
    JSONArray infoArray = null;
	
	private ListView listView = null;
    
	private static final int BLUE = Color.rgb(217,235,255);
	private static final int WHITE = Color.rgb(255,255,255);

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booklist);  
    	     
    	listView = (ListView) findViewById(R.id.custom_list);
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onListItemClick((ListView) parent, view, position, id);
			}
    		
    	});
    	
		Json2Java converter = new Json2Java();
    	
		try {
			String response = getResponse();
			Log.v("audiobooks", response);
			
			// A reply that is not a JSON array throws JSONException here, which skips the rest of
			// onCreate and leaves the list without an adapter.
			infoArray = new JSONArray(response);
			
			// The title changes only after parsing succeeds.
			if (infoArray != null)
			{
				setTitle("Other Books/Apps (Tap to get info)");
			}
			
			// onListItemClick looks up infoArray by row position, so these rows have to match
			// infoArray entry for entry.
			SimpleAdapter adapter = getAdapter(converter.getList(getResponse()));
			listView.setAdapter(adapter);
			
		} catch (Exception e) {
			e.printStackTrace();
		}   	
    }
    
	public String getResponse()
	{
		URL url = null;
		// The endpoint path is appended to the base URL from CFC.
		String hitURLString = String.format(CFC.contants.APP_BASE_URL_STRING + "/update_manager/available_app_packages?bypass=BYPASS_KEY_PLACEHOLDER");
		Log.v(hitURLString, "the url to hit for audiobooks");
		try {
			url = new URL(hitURLString);
		} catch (MalformedURLException e2) {
			e2.printStackTrace();
		}
		BufferedReader in = null;
	  
		try {
			in = new BufferedReader(new InputStreamReader(url.openStream()));
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		String response = null;
		try {
			// Only the first line is read, so the reply must be a single-line JSON array.
			// the connection may have failed above, which leaves the default below
			if (in != null) {
				// Only the first line is read, so the whole array has to arrive on one line.
				response = in.readLine();
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		//default case
        if (response == null)
        {
        	// When nothing was read, a one-entry array describing this app is used, so the list
        	// still has a row.
        	response = "[{\"title\":\"Audiobooks\",\"appinfo\":" + 
        			"\"A FREE application that gives you access to over 2700 public domain titles.\",\"id\":" +
        			"\"com.lorvatec.audiobooks\"}]";
        }
		
		return response;
	}
    

	/**
	 * A null list gives a null adapter, which leaves the list empty.
	 */
	public SimpleAdapter getAdapter(List array)
	{
    	SimpleAdapter adapter = null;
    	if (array != null)
    	{
			String[] FROM = { "title" };
			int[] TO = { R.id.title };
    		adapter = new ListImageAdapter(this, array, R.layout.item, 
    				FROM, TO);

    	}
    	return adapter;
	}
    
    //list item clicked
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	JSONObject obj = null;
		try {
			// The row position is used directly as the index into infoArray.
			obj = (JSONObject) infoArray.get(position); 
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
    	String idString = null;
		try {
			// The id is converted with toString, so both string and numeric ids work.
			idString = obj.get("id").toString();
		} catch (JSONException e2) {
			e2.printStackTrace();
		}  
		
		//open the app's page in the market
		if (idString != null)
		{
			String marketOpener = "market://details?id=" + idString;
			   Intent i = new Intent(Intent.ACTION_VIEW);
			   i.setData(Uri.parse(marketOpener));
			   startActivity(i);
		}
	}
   


	
	/* Creates the menu items */
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Item ids 0 and 2 match the cases handled in onOptionsItemSelected.
	    menu.add(0, 0, 0, "Settings");
	    menu.add(0, 2, 0, "Email Us");
	    return true;
	}

	/* Handles item selections */
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case 0:
	    	Intent launchPreferencesIntent = new Intent().setClass(this, SettingsView.class);
	    	startActivity(launchPreferencesIntent);
	        return true;
	    case 2:
	    	this.getApplicationContext().startActivity(Intent.createChooser(CFC.contants.EMAIL_INTENT, "Send mail...").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	    	return true;
	    }
	    return false;
	}
    
    class ListImageAdapter extends SimpleAdapter
    {
    	/**
    	 * A separate reference to the data, so getView can read each row's map.
    	 */
    	private List mylist = null;
       
    	ListImageAdapter(Context c, List a, int i, String[] s, int[] ia)
    	{
    		super(c, a, i, s, ia);
    		mylist = a;
    	}
    	   
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) 
    	{  	  	      	   
    		// A new row is inflated on every call; convertView is not reused.
    		View row=getLayoutInflater().inflate(R.layout.item, parent, false);
    		RelativeLayout r=(RelativeLayout)row.findViewById(R.id.item_layout);
    		// Even positions are blue and odd positions white; the color goes on the inner
    		// item_layout.
    		if (position % 2 == 0)
    		{
            	r.setBackgroundColor(BLUE);
            }
            else
            {
            	r.setBackgroundColor(WHITE);
            }	  	
		  
    		TextView text=(TextView)row.findViewById(R.id.title);
		  
    		text.setText(((HashMap <String, String>) mylist.get(position)).get("title"));
		
    		TextView text1=(TextView)row.findViewById(R.id.row_left_text);
    		// Numbering starts at 1, so position 0 shows "1. ".
    		text1.setText((position+1) + ". ");
		
    		return(row);
    	}
    }
}
