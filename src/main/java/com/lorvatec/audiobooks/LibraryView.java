/*
 * Lists the books in the user's library and opens the chosen one. The table and display column
 * come from intent extras, but the row filter is always rebuilt from the book ids that
 * UserChapterDatabase returns, so only library books show. A tap opens PlayerView and a long press
 * opens BookInfoView. While edit mode is on, a tap starts the delete confirmation instead, and
 * deleteBookWithID then re-queries the list. One lazily opened database handle serves every query
 * and is closed in onDestroy.
 */
package com.lorvatec.audiobooks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.ads.GoogleAdView;

import java.util.ArrayList;

public class LibraryView extends Activity {
	/**
	 * Binds the one display column to the row's title view; its single entry pairs with the
	 * one-column FROM in showEvents.
	 */
	private static int[] TO = {R.id.title};
	/**
	 * Row backgrounds alternate between BLUE and WHITE by even or odd position in
	 * ListImageAdapter.getView.
	 */
	private final static int BLUE = Color.rgb(217, 235, 255);
	private final static int WHITE = Color.rgb(255, 255, 255);
	private DatabaseManager cdata;
	private String columnName = null;
	private String tableName = null;
	/**
	 * getChapterData replaces this with getWhereClause on every query, so the value read from the
	 * extras is never used for a query.
	 */
	private String whereClause = null;
	private ListView listView = null;
	MediaPlayer mp = null;
	/**
	 * Opened on the first getChapterData call and reused for every later query.
	 */
	private SQLiteDatabase db = null;
	/**
	 * Toggled by menu item 0; while true, a tap on a book leads to the delete confirmation and
	 * opens nothing.
	 */
	private boolean editMode = false;
	/**
	 * Set by the click listeners just before they delegate to onListItemClick, which reads it to
	 * choose between the info and player screens.
	 */
	private boolean longclick = false;

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so each visible period is one session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// db is only non-null after getChapterData has run, which onCreate does before the
		// activity can be destroyed.
		db.close();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.booklist);


		listView = (ListView)findViewById(R.id.custom_list);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Cleared so that an earlier long press does not send this tap to the info screen.
				longclick = false;
				LibraryView.this.onListItemClick((ListView)parent, view, position, id);                    
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true consumes the long press, so the plain click listener does not
				// also fire for the same touch.
				longclick = true;
				LibraryView.this.onListItemClick((ListView)parent, view, position, id);                    
				return true;
			}
		});

		//detect the GoogleAdView object declared in the layout
		GoogleAdView adView = (GoogleAdView) this.findViewById(R.id.adview);
		//tell the GoogleAdView to show Google ads
		adView.showAds(CFC.google.adSenseSpec);

		// The launching intent must carry extras; columnName and tableName are needed by every
		// query and by the click handling.
		Bundle b = getIntent().getExtras();
		this.columnName = b.getString("columnName");
		this.tableName = b.getString("tableName");
		this.setTitle("Library (Menu->Options)");
		this.whereClause = b.getString("whereClause");
		cdata = new DatabaseManager(this);
		Cursor cursor = getChapterData();
		showEvents(cursor);

	}

	private Cursor getChapterData() 
	{
		if(db == null) {
			db = cdata.getReadableDatabase();
		}
		String[] FROM = { "_id", columnName };
		// Recomputed on each query so that a book removed from the library drops out when the list
		// is refreshed.
		whereClause = getWhereClause();
		// An empty clause is turned into null, which queries with no WHERE filter.
		if(whereClause != null && whereClause.equalsIgnoreCase("")) {
			whereClause = null;
		}
		// For example, table books, column title and library ids 3 and 7 give SELECT _id, title
		// FROM books WHERE _id in (3,7) ORDER BY title ASC. Column 0 is then _id and column 1 the
		// display text, as onListItemClick and the adapter expect.
		Cursor cursor = db.query(tableName, FROM, whereClause, null, null, null, columnName + " ASC");
		// Hands the cursor's lifecycle to the activity, which deactivates it on stop and requeries
		// it on restart.
		startManagingCursor(cursor);
		return cursor;
	}

	/**
	 * Builds an id filter from the library list, adding a comma after every id except the last:
	 * ["3","7"] becomes "_id in (3,7)". The ids are joined unquoted.
	 */
	public String getWhereClause() {

		// A local UserChapterDatabase that shadows the db field; it is closed before returning.
		UserChapterDatabase db = new UserChapterDatabase(this);
		ArrayList<String> list = db.getLibraryBookList();
		int count = list.size();
		String clause = "_id in (";
		for(int i = 0; i < count; i++) {
			if(i == count - 1) {
				clause = clause + list.get(i);
			} else {
				clause = clause + list.get(i) + ",";
			}
		}
		clause = clause + ")";
		db.close();

		return clause;
	}
	private void showEvents(Cursor cursor) {
		String[] FROM = { columnName };
		// ListImageAdapter overrides getView, so the FROM and TO mapping only configures the
		// superclass.
		SimpleCursorAdapter adapter = new ListImageAdapter(this, R.layout.item, cursor, FROM, TO);
		listView.setAdapter(adapter);
		// With no rows, the title and a toast tell the user that playing a book adds it here.
		if(cursor.getCount() == 0) {
			this.setTitle("Library (Empty)");
			Toast.makeText(LibraryView.this, "          Library Empty        \nPlay a book to add to library", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Runs a fresh query for each click. Because the filter and sort order are the same, the
	 * clicked position lands on the same row the list shows.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Cursor c = getChapterData();
		c.moveToPosition(position);
		String idString = c.getString(0);

		Long num = Long.parseLong(idString);
		if(idString != null) {
			// Only the books table reacts to clicks; for any other table a click does nothing.
			if(this.tableName.equals("books")) {
				// Edit mode is checked first, so even a long press asks to delete while it is on.
				if(editMode) {
					// Asks first; "Yes" calls deleteBookWithID.
					new PositionalClickListener(this, this, num, c.getString(1)).onClick(v);
				} else if(longclick) {
					// A long press opens the book's info screen, passing the id as the bookId
					// extra.
					Intent  bookInfoViewIntent = new Intent(this, BookInfoView.class);      
					Bundle b = new Bundle();
					b.putLong("bookId", num);
					bookInfoViewIntent.putExtras(b);
					startActivity(bookInfoViewIntent);
				} else {
					if(!longclick) {
						// A plain tap opens the player for the book, using the same bookId extra.
						Intent  playerView = new Intent(this, PlayerView.class); 
						Bundle b = new Bundle();
						b.putLong("bookId", num);
						playerView.putExtras(b);
						startActivity(playerView);
					}
				}
			}
		}
	}

	/**
	 * Removes the book through UserChapterDatabase, then re-queries and sets a new adapter so the
	 * list no longer shows it.
	 */
	public void deleteBookWithID(Long bookId) {
		UserChapterDatabase.deleteBook(bookId, this);
		Cursor cursor = getChapterData();
		showEvents(cursor);
	}

	public void onClick(View v) {

	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Item ids 0 to 3 match the cases in onOptionsItemSelected.
		menu.add(0,0,Menu.NONE, "Edit Library");
		menu.add(0,1,Menu.NONE, "Settings");
		menu.add(0,2,Menu.NONE, "Email Us");
		menu.add(0,3,Menu.NONE, "Other Books/Apps");
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {			
			case 0:
				// Each selection flips the mode, and the title shows which mode is now active.
				editMode = !editMode;
				if(editMode) {
					this.setTitle("Editing On (Tap Book to Delete)");
					Toast.makeText(LibraryView.this, "Edit Mode Turned On", Toast.LENGTH_SHORT).show();

				} else {
					this.setTitle("Library");
					Toast.makeText(LibraryView.this, "Edit Mode Turned Off", Toast.LENGTH_SHORT).show();
				}
				break;
			case 1:  
				Intent launchPreferencesIntent = new Intent().setClass(this, SettingsView.class);
				startActivity(launchPreferencesIntent);
				break;
			case 2:  
				// The chooser is started from the application context, which is not an Activity,
				// so FLAG_ACTIVITY_NEW_TASK is required.
				getApplicationContext().startActivity(Intent.createChooser(CFC.contants.EMAIL_INTENT, "Send mail...").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				break;
			case 3:  
				Intent launchPreferencesIntentNew = new Intent().setClass(this, CFCOtherBooksView.class);
				startActivity(launchPreferencesIntentNew);
				break;
			default:
				// Returning false for an unknown id leaves the item to the framework's default
				// handling.
				result = false;
				break;
		}
		
		return result;
	}

	/**
	 * An inner class, so it can use the activity's getLayoutInflater. It inflates a new row on
	 * every call and ignores convertView.
	 */
	class ListImageAdapter extends SimpleCursorAdapter{



		private Cursor cursor = null;

		ListImageAdapter(Context context, int layout, Cursor cursor,String[] from, int[] to){
			super(context, layout, cursor, from, to);  
			this.cursor = cursor;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Moves the same cursor the superclass holds; column 1 read below is the display
			// column.
			cursor.moveToPosition(position);
			View row = getLayoutInflater().inflate(R.layout.item, parent, false);
			RelativeLayout r = (RelativeLayout) row.findViewById(R.id.item_layout);

			// Even positions are light blue and odd ones white, so rows 0, 2, 4 are blue.
			if(position % 2 == 0) {
				r.setBackgroundColor(BLUE);
			} else {
				r.setBackgroundColor(WHITE);
			}

			TextView text = (TextView) row.findViewById(R.id.title);
			text.setText(cursor.getString(1));
			return row;  

		}  
	}

}
