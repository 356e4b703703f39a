/*
 * Lists the books whose title or description contains the search text, with alternating row
 * colours, and opens BookInfoView for a tapped book. A search intent arrives either at creation or
 * when one is delivered again, and both paths go through doSearchWithIntent to getBooksForQuery,
 * which also records currentQuery. A tap runs the same query again and reads the _id at the tapped
 * position, so the list and that cursor share the title order. The options menu opens settings, an
 * email chooser or the other books screen.
 */
package com.lorvatec.audiobooks;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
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

public class AudiobookSearchActivity extends Activity
{
  /**
   * Opened in onCreate and closed in onDestroy.
   */
  private DatabaseManager dataMan;
  private ListView listView = null;
  private String currentQuery = null;
  /**
   * Maps the title column onto the row's title view.
   */
  private static int[] TO = new int[] { R.id.title };
  private static final int BLUE = Color.rgb(217, 235, 255);
  private static final int WHITE = Color.rgb(255, 255, 255);

  @Override
  protected void onStart()
  {
    super.onStart();

    // The analytics session begun here is ended in onStop.
    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    FlurryAgent.onEndSession(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.booklist);
    dataMan = new DatabaseManager(this);
    listView = (ListView) findViewById(R.id.custom_list);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {

      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // Passes the click on to onListItemClick, which turns the position into a book id.
        onListItemClick((ListView) parent, view, position, id);
      }
    });

    GoogleAdView adView = (GoogleAdView) findViewById(R.id.adview);
    adView.showAds(CFC.google.adSenseSpec);
    // Get the search query
    Intent queryIntent = getIntent();
    String queryAction = queryIntent.getAction();
    Log.v("audiobooksSearch", "oldIntent");
    // Only a search action fills the list; any other launch leaves it empty.
    if (Intent.ACTION_SEARCH.equals(queryAction))
    {
      doSearchWithIntent(queryIntent);
    }
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    dataMan.close();
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    String queryAction = intent.getAction();
    Log.v("audiobooksSearch", "newIntent");
    if (Intent.ACTION_SEARCH.equals(queryAction))
    {
      doSearchWithIntent(intent);
    }
  }

  private void doSearchWithIntent(Intent queryIntent)
  {
    String queryString = queryIntent.getStringExtra(SearchManager.QUERY);
    doSearchWithQuery(queryString);
  }

  private void doSearchWithQuery(String queryString)
  {
    Cursor c = this.getBooksForQuery(queryString);
    showEvents(c);
    Log.v("audiobooksSearch", queryString);
  }

  private void showEvents(Cursor cursor)
  {

    String[] FROM = { "title" };
    // FROM and TO go to the superclass, but getView sets the title text itself.
    SimpleCursorAdapter adapter = new ListImageAdapter(this, R.layout.item, cursor, FROM, TO);
    listView.setAdapter(adapter);
  }

  class ListImageAdapter extends SimpleCursorAdapter
  {
    private Cursor cursor = null;

    ListImageAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to)
    {
      super(context, layout, cursor, from, to);
      this.cursor = cursor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      // The shared cursor is moved to the row's position before the title is read.
      cursor.moveToPosition(position);
      View row = getLayoutInflater().inflate(R.layout.item, parent, false);
      // alternate the row background colours
      RelativeLayout layout = (RelativeLayout) row.findViewById(R.id.item_layout);
      // Even rows are light blue and odd rows white, e.g. position 0 blue, 1 white, 2 blue.
      if (position % 2 == 0)
      {
        layout.setBackgroundColor(BLUE);
      }
      else
      {
        layout.setBackgroundColor(WHITE);
      }
      TextView text = (TextView) row.findViewById(R.id.title);
      text.setText(cursor.getString(1)); // column 0 is the key, column 1 the title
      Log.v("listimageadapter", "getViewCalled");
      return row;
    }
  }

  protected void onListItemClick(ListView l, View v, int position, long id)
  {
    // The same SQL and order are run again, so the position picks the same book that was shown.
    Cursor c = getBooksForQuery(currentQuery);
    c.moveToPosition(position);
    String idString = c.getString(0);
    // The _id column comes back as a string and is parsed to a long for the extras.
    Long num = Long.parseLong(idString);
    if (idString != null)
    {
      Intent bookInfoViewIntent = new Intent(this, BookInfoView.class);
      Bundle bundle = new Bundle();
      bundle.putLong("bookId", num);
      bookInfoViewIntent.putExtras(bundle);
      this.startActivity(bookInfoViewIntent);

    }
  }

  private Cursor getBooksForQuery(String queryString)
  {
    SQLiteDatabase db = dataMan.getReadableDatabase();
    this.currentQuery = queryString;
    // the search text is bound as a parameter, not concatenated into the SQL
    String pattern = "%" + queryString + "%";
    Cursor c = db.rawQuery("select _id,title from books where books.title like ? OR books.description like ?"
        + " order by books.title ASC", new String[] { pattern, pattern });

    // The activity takes over the cursor, deactivating it on stop and requerying on restart.
    startManagingCursor(c);
    return c;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Item ids 0, 2 and 3 are the cases handled in onOptionsItemSelected.
    menu.add(0, 0, 0, "Settings");
    menu.add(0, 2, 0, "Email Us");
    menu.add(0, 3, 0, "Other Books/Apps");

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean didSomethingHappen = false;

    Intent launchPreferencesIntent = null;

    switch (item.getItemId())
    {
    case 0:
      // Launch settings activity
      launchPreferencesIntent = new Intent().setClass(this, SettingsView.class);
      startActivity(launchPreferencesIntent);
      didSomethingHappen = true;
      break;
    case 2:
      // Started from the application context, so the new-task flag is needed to launch the
      // chooser.
      this.getApplicationContext().startActivity(Intent.createChooser(CFC.contants.EMAIL_INTENT, "Send mail...").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      didSomethingHappen = true;
      break;
    case 3:
      // Launch other books activity
      launchPreferencesIntent = new Intent().setClass(this, CFCOtherBooksView.class);
      startActivity(launchPreferencesIntent);
      didSomethingHappen = true;
      break;
    }
    // Unknown ids return false, leaving them to default handling.
    return didSomethingHappen;
  }

}
