/*
 * Browses one table at a time, chosen by intent extras: books, authors, narrators, genres or
 * languages. Rows are sorted by the given display column and filtered by an optional where clause.
 * Tapping a book opens BookInfoView. Tapping any other category starts a new NameListView over
 * books, filtered by a clause built from the tapped row's id, so browsing nests one screen per
 * level. The title is picked per table, and a single lazily opened database handle serves every
 * query.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.ads.GoogleAdView;

public class NameListView extends Activity {
	/**
	 * Binds the single display column to the row's title view, matching the one-column FROM in
	 * showEvents.
	 */
	private static int[] TO = {R.id.title};
	/**
	 * Alternating row backgrounds chosen by even or odd position in the adapter.
	 */
	private final static int BLUE = Color.rgb(217, 235, 255);
	private final static int WHITE = Color.rgb(255, 255, 255);
	private DatabaseManager cdata;
	private String columnName = null;
	private String tableName = null;
	/**
	 * Passed to the query as given; a null value lists every row of the table.
	 */
	private String whereClause = null;
	private ListView listView = null;
	MediaPlayer mp = null;
	/**
	 * Opened on the first getChapterData call, reused for every later query, and closed in
	 * onDestroy.
	 */
	private SQLiteDatabase db = null;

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
		// db is set by getChapterData, which onCreate calls before the activity can be destroyed.
		db.close();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.booklist);


		listView = (ListView)findViewById(R.id.custom_list);
		// Fast scroll gives a drag handle for long sorted lists such as the full A to Z book list.
		listView.setFastScrollEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only taps are handled; this screen sets no long-press listener.
				NameListView.this.onListItemClick((ListView)parent, view, position, id);                    
			}
		});


		//detect the GoogleAdView object declared in the layout
		GoogleAdView adView = (GoogleAdView) this.findViewById(R.id.adview);
		//tell the GoogleAdView to show Google ads
		adView.showAds(CFC.google.adSenseSpec);

		// The launching intent must carry extras; columnName and tableName drive the query and the
		// click routing.
		Bundle b = getIntent().getExtras();
		this.columnName = b.getString("columnName");
		this.tableName = b.getString("tableName");
		// A null or unrecognised table name keeps the activity's default title.
		if(this.tableName != null) {
			if(this.tableName.equals("books")) {
				this.setTitle(R.string.namelistaz);
			} else if(this.tableName.equals("authors")) {
				this.setTitle(R.string.namelistauthor);
			} else if(this.tableName.equals("narrators")) {
				this.setTitle(R.string.namelistnarrator);
			} else if(this.tableName.equals("genres")) {
				this.setTitle(R.string.namelistgenre);
			} else if(this.tableName.equals("languages")) {
				this.setTitle(R.string.namelistlang);
			}
		}
		// Set by a parent NameListView when drilling down, for example "author_id=12" for author
		// 12.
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
		// With no clause, for example, this runs SELECT _id, <column> FROM authors ORDER BY
		// <column> ASC. Column 0 is the row id and column 1 the display text, and both
		// onListItemClick and the adapter read them by these indexes.
		Cursor cursor = db.query(tableName, FROM, whereClause, null, null, null, columnName + " ASC");
		// The activity manages the cursor, deactivating it on stop and requerying it on restart.
		startManagingCursor(cursor);
		return cursor;
	}

	private void showEvents(Cursor cursor) {
		String[] FROM = { columnName };
		SimpleCursorAdapter adapter = new ListImageAdapter(this, R.layout.item, cursor, FROM, TO);
		listView.setAdapter(adapter);
	}

	/**
	 * Runs a fresh query on every click. Because the filter and sort order are the same, the
	 * clicked position maps to the same row that is shown.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Cursor c = getChapterData();
		c.moveToPosition(position);
		String idString = c.getString(0);

		// Column 0 holds _id as text and is parsed to the numeric id that goes into the intent or
		// the where clause.
		Long num = Long.parseLong(idString);
		if(idString != null) {
			// A book row goes straight to the info screen with its id as the bookId extra.
			if(this.tableName.equals("books")) {
				Intent  bookInfoViewIntent = new Intent(this, BookInfoView.class);      
				Bundle b = new Bundle();
				b.putLong("bookId", num);
				bookInfoViewIntent.putExtras(b);
				startActivity(bookInfoViewIntent);
			} else if(this.tableName.equals("authors")) {
				Bundle b = new Bundle();
				b.putString("columnName", "title");
				b.putString("tableName", "books");
				b.putString("whereClause", "author_id=" + num);
				Intent i = new Intent(this, NameListView.class);
				i.putExtras(b);
				startActivity(i);
			} else if(this.tableName.equals("narrators")) {
				// Narrators filter the same way through narrator_id.
				Bundle b = new Bundle();
				b.putString("columnName", "title");
				b.putString("tableName", "books");
				b.putString("whereClause", "narrator_id=" + num);
				Intent i = new Intent(this, NameListView.class);
				i.putExtras(b);
				startActivity(i);
			} else if(this.tableName.equals("genres")) {
				// Genres need a subquery because books and genres are linked through books_genres.
				// Genre 5 gives "_id in ( select book_id from books_genres where genre_id = 5)".
				Bundle b = new Bundle();
				b.putString("columnName", "title");
				b.putString("tableName", "books");
				b.putString("whereClause", "_id in ( select book_id from books_genres where genre_id = " + num + ")");
				Intent i = new Intent(this, NameListView.class);
				i.putExtras(b);
				startActivity(i);
			} else if(this.tableName.equals("languages")) {
				// Languages filter directly on the book's language_id column.
				Bundle b = new Bundle();
				b.putString("columnName", "title");
				b.putString("tableName", "books");
				b.putString("whereClause", "language_id=" + num);
				Intent i = new Intent(this, NameListView.class);
				i.putExtras(b);
				startActivity(i);
			}
		}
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

		// Item ids 0, 1 and 3 match the switch cases below.
		menu.add(0,0,Menu.NONE, "Settings");
		menu.add(0,1,Menu.NONE, "Email Us");
		menu.add(0,3,Menu.NONE, "Other Books/Apps");
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {			
			
			case 0:  
				Intent launchPreferencesIntent = new Intent().setClass(this, SettingsView.class);
				startActivity(launchPreferencesIntent);
				break;
			case 1:  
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
	 * A static class, so it cannot reach the activity's inflater and keeps its own. It recycles
	 * rows through a ViewHolder stored in each view's tag.
	 */
	private static class ListImageAdapter extends SimpleCursorAdapter{

		private LayoutInflater mInflater;


		/**
		 * The same cursor passed to the superclass, so moving it here also moves the superclass's
		 * cursor.
		 */
		private Cursor cursor = null;

		ListImageAdapter(Context context, int layout, Cursor cursor,String[] from, int[] to){
			super(context, layout, cursor, from, to);  
			mInflater = LayoutInflater.from(context);
			this.cursor = cursor;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Positions the shared cursor before column 1 is read for this row.
			cursor.moveToPosition(position);
			// A ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is no need
			// to reinflate it. We only inflate a new View when the convertView supplied
			// by ListView is null.
			if (convertView == null) {
				// Inflated with the parent only for layout parameters; attachToRoot is false
				// because the ListView adds the row itself.
				convertView = mInflater.inflate(R.layout.item, parent, false);

				// Creates a ViewHolder and store references to the two children views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.title);
				holder.rl = (RelativeLayout) convertView.findViewById(R.id.item_layout);

				// The holder rides in the view's tag, so a recycled row skips both findViewById
				// lookups.
				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextView
				// and the RelativeLayout.
				holder = (ViewHolder) convertView.getTag();
			}

			// Bind the data efficiently with the holder.

			holder.text.setText(cursor.getString(1));
			// Set on every bind, because a recycled row still carries the colour of the position
			// it last showed.
			if(position % 2 == 0) {
				holder.rl.setBackgroundColor(BLUE);
			} else {
				holder.rl.setBackgroundColor(WHITE);
			}
			return convertView;  

		}  

		/**
		 * Holds the two child views each row binds to: the title text and the layout whose
		 * background is striped.
		 */
		static class ViewHolder {
			TextView text;
			RelativeLayout rl;
		}
	}

}
