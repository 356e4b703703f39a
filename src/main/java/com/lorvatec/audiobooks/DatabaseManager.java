/*
 * Builds the book catalog database once, from a SQL asset of one statement per line, and answers
 * two lookups: a book's title, description and author name, and a random book id. Each lookup
 * opens the database, reads through a cursor, then closes both the cursor and the helper. Callers
 * therefore need no cleanup, but every call reopens the database file.
 */
package com.lorvatec.audiobooks;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Scanner;

/**
 * The book catalog. Its tables and rows ship in assets/catalog.sql and are loaded when the
 * database is first created.
 */
public class DatabaseManager extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "audiobooks.db";
	/**
	 * The version stays at 1 while onUpgrade is empty: raising it would run onUpgrade, which
	 * changes nothing and does not reload the asset.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String CATALOG_FILE = "catalog.sql";
	private Context context;

	public DatabaseManager(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * Creates the catalog on first start; later calls only open and close it.
	 */
	public static void initDatabase(Context context) {
		DatabaseManager dbm = new DatabaseManager(context);
		// Opening the database is what makes SQLiteOpenHelper call onCreate when the file doesn't
		// exist yet; the close right after only releases the connection.
		dbm.getReadableDatabase();
		dbm.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			InputStream in = context.getAssets().open(CATALOG_FILE);
			// One statement a line, each ending with ';'.
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter(";\\s*\n");
			while (scanner.hasNext()) {
				String statement = scanner.next().trim();
				// Blank pieces, such as whitespace after the last delimiter, are skipped rather
				// than run.
				if (statement.length() > 0)
					db.execSQL(statement);
			}
			scanner.close();
		} catch (IOException e) {
			// A missing or unreadable asset makes database creation fail with an unchecked
			// exception that wraps the IOException.
			throw new RuntimeException("Could not read " + CATALOG_FILE, e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Title, description and author name of one book; empty when the id is unknown.
	 */
	public HashMap<String, String> getBookInfo(long bookId) {
		HashMap<String, String> info = new HashMap<String, String>();
		Cursor c = getReadableDatabase().rawQuery("select books.title, books.description, authors.name from books"
				+ " left join authors on authors._id = books.author_id where books._id = ?",
				new String[] { String.valueOf(bookId) });
		// With no matching row the map stays empty. Because of the left join, a book whose author
		// row is missing still yields its title, with authorName null.
		if (c.moveToFirst()) {
			info.put("bookTitle", c.getString(0));
			info.put("bookDescription", c.getString(1));
			info.put("authorName", c.getString(2));
		}
		c.close();
		// Closing the helper after each query means the next lookup reopens the database.
		close();
		return info;
	}

	public Long getRandomBookIdLong() {
		Cursor c = getReadableDatabase().rawQuery("select _id from books order by random() limit 1", null);
		// Null when the books table is empty.
		Long id = c.moveToFirst() ? c.getLong(0) : null;
		c.close();
		close();
		return id;
	}
}
