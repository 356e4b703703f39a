/*
 * Shows the app's main menu: nine fixed rows, each with an icon, sent to other screens when
 * tapped. onCreate sets up the database, applies the theme and fills list with one map per menu
 * entry. ListImageAdapter draws each row from that same list and the parallel images array. A tap
 * is sent to onListItemClick, which switches on the row index to open search, a NameListView
 * configured by table and column extras, or another screen. onStart and onStop open and close an
 * analytics session. The options menu opens settings, an email chooser or the other-apps screen.
 */
package com.lorvatec.audiobooks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.ads.GoogleAdView;

import java.util.ArrayList;
import java.util.HashMap;

public class Audiobooks extends Activity {
	
	private static String APP_NAME = "Audiobooks";
	/**
	 * Alternating row shades: getView gives a row one of them and that row's icon background the
	 * other.
	 */
	private static final int BLUE = Color.rgb(217,235,255);
	private static final int WHITE = Color.rgb(255,255,255);
	private static String PREFS_NAME = CFC.contants.PREFS_NAME;
	
	private ServiceConnection playerConn = null;
	private IAudioPlayerService playerService = null;
	
	private ListView listView = null;
	ArrayList<HashMap<String, String>> list = null;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //first things first
        Context current = getApplicationContext();
        //init the db
        DatabaseManager.initDatabase(current);
        
        //set the theme
		this.setTheme(android.R.style.Theme_Black_NoTitleBar);
		
		setContentView(R.layout.main);
		
		list = new ArrayList<HashMap<String,String>>();

		
		//read the last played book id
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		Long oldbookid = settings.getLong("lastBookPlayed", 0L);

		// Array order is the row order. onListItemClick switches on these indexes and
		// ListImageAdapter.images is indexed by them, so adding or reordering an entry means
		// changing all three together.
		String[] menuStrings = { "Search", "All Titles", "Authors", "Genres",
				"Narrators", "Languages", "Most Popular (Live)", "Surprise Me", "My Library"};
		
		for (int i = 0, il = menuStrings.length; i < il; ++i)
		{
			HashMap<String,String> item = new HashMap<String,String>();
			item.put("rowName", menuStrings[i]);
			// The index is stored as text; click routing uses the adapter's row id rather than
			// this value.
			item.put("id", ""+i);
			list.add(item);
		}
		
		listView = (ListView) findViewById(R.id.main_list);
		// The rows paint opaque backgrounds, so the selector is drawn above them; drawn
		// underneath, the highlight would be hidden.
		listView.setSelector(R.drawable.redrow);
		listView.setDrawSelectorOnTop(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Delegates to onListItemClick, which routes the tap using the row id.
				onListItemClick((ListView) parent, view, position, id);
			}
			
		});

		@SuppressWarnings("unused")
		SimpleAdapter adapter = new SimpleAdapter(
				this,
				list,
				R.layout.audiobooks_main_list_item,
				new String[] { "rowName" },
				new int[] { R.id.title });
		
		// ListImageAdapter reads the list field directly, so list must already hold all nine
		// entries before the adapter is set.
		listView.setAdapter(new ListImageAdapter());
        
		final GoogleAdView adView = (GoogleAdView) findViewById(R.id.adview1);
		// Ad settings come from the shared spec in CFC.google.
		adView.showAds(CFC.google.adSenseSpec);
    }
    
    @Override
    protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so each visible period of this screen is one
		// analytics session.
		FlurryAgent.onStartSession(this, CFC.contants.FLURRY_API_KEY);
    }

    @Override
    protected void onRestart() {
		super.onRestart();
    }
    
    @Override 
    protected void onResume() {
		super.onResume();
    }
    
    @Override
    protected void onPause() {
		super.onPause();
    }
    
    @Override
    protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
    }
    
    @Override
    protected void onDestroy() {
		super.onDestroy();
    }
    
    //list item clicked
    protected void onListItemClick(ListView l, View v, int position, long id) {

    	// SimpleAdapter reports a row's position as its id, so id matches the index in
    	// menuStrings. For example, tapping "Narrators" at position 4 lands in case 4.
    	switch ((int) id)
    	{
			case 0:
				// Opens the platform search UI for this activity.
				onSearchRequested();
				break;
				
			case 1:
				// NameListView is told which table and which column to list; here it is book
				// titles.
				Intent nameListIntent = new Intent(this,  NameListView.class);
				Bundle b = new Bundle();
				b.putString("tableName", "books");
				b.putString("columnName", "title");
				nameListIntent.putExtras(b);
				startActivity(nameListIntent);
				break;
				
			case 2:
				Intent nameListIntentAuthor = new Intent(this,  NameListView.class);
				Bundle bAuthor = new Bundle();
				bAuthor.putString("tableName", "authors");
				bAuthor.putString("columnName", "name");
				nameListIntentAuthor.putExtras(bAuthor);
				startActivity(nameListIntentAuthor);
				break;			
				
			case 3:
				Intent nameListIntentGenre = new Intent(this,  NameListView.class);
				Bundle bGenre = new Bundle();
				bGenre.putString("tableName", "genres");
				bGenre.putString("columnName", "name");
				nameListIntentGenre.putExtras(bGenre);
				startActivity(nameListIntentGenre);
				break;
				
			case 4:
				Intent nameListIntentNarrator = new Intent(this,  NameListView.class);
				Bundle bNarrator = new Bundle();
				bNarrator.putString("tableName", "narrators");
				bNarrator.putString("columnName", "name");
				// The extra where clause limits the list to narrators whose _id appears as a
				// narrator_id in books, so narrators without a book are left out.
				bNarrator.putString("whereClause", "_id in ( select narrator_id from books)");
				nameListIntentNarrator.putExtras(bNarrator);
				startActivity(nameListIntentNarrator);
				break;			
	
				
			case 5:
				Intent nameListIntentLang = new Intent(this,  NameListView.class);
				Bundle bLang = new Bundle();
				bLang.putString("tableName", "languages");
				bLang.putString("columnName", "name");
				nameListIntentLang.putExtras(bLang);
				startActivity(nameListIntentLang);
				break;
				
				
			case 6:
				Intent popularListIntent = new Intent(this, PopularView.class);
				startActivity(popularListIntent);
				break;
				
			case 7:
				Intent surprisemeview = new Intent(this, SurpriseMeView.class);
				startActivity(surprisemeview);
				break;
				
			case 8:
				// LibraryView is given the same table and column extras as "All Titles".
				Intent library = new Intent(this, LibraryView.class);
				Bundle c = new Bundle();
				c.putString("tableName", "books");
				c.putString("columnName", "title");
				library.putExtras(c);
				startActivity(library);
				break;
    	}
	
    }
    
	/* Creates the menu items */
	public boolean onCreateOptionsMenu(Menu menu) {
	    // The item ids 0, 1 and 3 are the values onOptionsItemSelected switches on.
	    menu.add(0, 0, 0, "Settings");
	    menu.add(0, 1, 0, "Email Us");
	    menu.add(0, 3, 0, "Other Books/Apps");
	    return true;
	}

	/* Handles item selections */
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case 0:
	    	Intent launchPreferencesIntent = new Intent().setClass(this, SettingsView.class);
	    	startActivity(launchPreferencesIntent);
	        return true;
	    case 1:
	    	// The chooser is started from the application context rather than the activity, and
	    	// starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
	    	this.getApplicationContext().startActivity(Intent.createChooser(CFC.contants.EMAIL_INTENT, "Send mail...").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	        return true;
	    case 3:
	    	Intent launchPreferencesIntentNew = new Intent().setClass(this, CFCOtherBooksView.class);
	    	startActivity(launchPreferencesIntentNew);
	    	return true;
	    }
	    // Returning false leaves any other item to the default handling.
	    return false;
	}
    
    /**
     * Draws each menu row with its icon and alternating colors, reading titles from the outer list
     * and icons by position from images.
     */
    class ListImageAdapter extends SimpleAdapter {
		private int[] images = { R.drawable.search, R.drawable.titles,
				R.drawable.authors, R.drawable.genres, R.drawable.narrators,
				R.drawable.lang, R.drawable.popular, R.drawable.surpriseme, R.drawable.book_w_bookmark };		
    	   
        ListImageAdapter() {
            super(Audiobooks.this, list, R.layout.audiobooks_main_list_item,
            		new String[] { "rowName" },
            		new int[] { R.id.title });
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	//Back to a custom view
            View row=getLayoutInflater().inflate(R.layout.audiobooks_main_list_item, parent, false);
            HashMap<String,String> map = list.get(position);
            String name = map.get("rowName");
            
            // Even positions get a blue row and, below, a white icon background; odd positions get
            // the reverse.
            if (position % 2 == 0)
            {
            	row.setBackgroundColor(BLUE);
            }
            else
            {
            	row.setBackgroundColor(WHITE);
            }
            
            TextView text=(TextView)row.findViewById(R.id.title);
            text.setText(name);
            text.setTextColor(Color.BLACK);
            
            ImageView image=(ImageView)row.findViewById(R.id.row_image);
            // images has nine entries, one per menu string, and is indexed by the same position.
            image.setImageResource(images[position]);
            
            if (position % 2 == 0)
            {
            	image.setBackgroundColor(WHITE);
            }
            else
            {
            	image.setBackgroundColor(BLUE);
            }
            
            // This override runs after the alternating color, so the "My Library" row (position 8,
            // which would be blue) always ends up with its own shade.
            if (name.equalsIgnoreCase("My Library"))
            {
            	row.setBackgroundColor(Color.rgb(115,138,173));
            }

            return(row);
          }
      }
}
