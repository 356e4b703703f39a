/*
 * Keeps, in its own SQLite file, each book's ordered chapter urls and the set of book ids in the
 * user's library. addChapters replaces a book's chapters in one transaction, and the list readers
 * go through firstColumn. deleteBook removes the chapters' local files before the rows, because it
 * needs the stored urls to find those files. Unlike the catalog helper, the instance methods leave
 * the connection open, so callers close the helper themselves.
 */
package com.lorvatec.audiobooks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The user's own data, apart from the catalog: each book's chapter urls as the service gave them,
 * and the books in the library.
 */
public class UserChapterDatabase extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "userchapters.db";
	private static final int DATABASE_VERSION = 1;

	public UserChapterDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The composite key allows one url per book and position; chapter_index is the 0-based
		// array position.
		db.execSQL("create table chapters (book_id integer not null, chapter_index integer not null, url text,"
				+ " primary key (book_id, chapter_index))");
		// The primary key on book_id lets each book appear at most once in the library.
		db.execSQL("create table library (book_id integer primary key)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Stores the "url" of each object in the array, in order, as the book's chapters. Returns false
	 * for a null or empty array.
	 */
	public boolean addChapters(JSONArray chapters, Long bookId) throws JSONException {
		if (chapters == null || chapters.length() == 0)
			return false;
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// Old chapters are deleted first, so a shorter new list leaves none of the old ones
			// behind: storing one chapter over three leaves a single row.
			db.delete("chapters", "book_id = ?", new String[] { String.valueOf(bookId) });
			for (int i = 0; i < chapters.length(); i++) {
				ContentValues values = new ContentValues();
				values.put("book_id", bookId);
				values.put("chapter_index", i);
				// A missing "url" key throws JSONException. The transaction then ends without
				// being marked successful, so the delete is rolled back as well.
				values.put("url", chapters.getJSONObject(i).getString("url"));
				db.insert("chapters", null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return true;
	}

	public boolean doChaptersExistForBookId(Long bookId) {
		// Reads all of the book's urls just to count them.
		return getChapterArrayList(bookId).size() > 0;
	}

	/**
	 * The book's chapter urls in chapter order; empty when none are stored.
	 */
	public ArrayList<String> getChapterArrayList(Long bookId) {
		return firstColumn("select url from chapters where book_id = ? order by chapter_index",
				new String[] { String.valueOf(bookId) });
	}

	public String getRandomChapterUrl(Long bookId) {
		Cursor c = getReadableDatabase().rawQuery("select url from chapters where book_id = ? order by random() limit 1",
				new String[] { String.valueOf(bookId) });
		// Null when the book has no stored chapters.
		String url = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return url;
	}

	public void addBookToLibrary(long bookId) {
		ContentValues values = new ContentValues();
		values.put("book_id", bookId);
		// CONFLICT_IGNORE makes adding a book that is already in the library do nothing instead of
		// failing on the primary key.
		getWritableDatabase().insertWithOnConflict("library", null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * The ids of the library's books, as text.
	 */
	public ArrayList<String> getLibraryBookList() {
		// book_id is an integer column, so the ids sort numerically even though getString returns
		// them as text.
		return firstColumn("select book_id from library order by book_id", null);
	}

	/**
	 * The query's first column, row by row, as text.
	 */
	private ArrayList<String> firstColumn(String sql, String[] args) {
		ArrayList<String> list = new ArrayList<String>();
		Cursor c = getReadableDatabase().rawQuery(sql, args);
		// The cursor starts before the first row, so moveToNext visits every row, and none when
		// the result is empty.
		while (c.moveToNext())
			list.add(c.getString(0));
		c.close();
		return list;
	}

	/**
	 * Takes the book out of the library, with its stored chapters and their downloaded files.
	 */
	public static void deleteBook(Long bookId, Context context) {
		UserChapterDatabase udb = new UserChapterDatabase(context);
		ArrayList<String> chapters = udb.getChapterArrayList(bookId);
		for (int i = 0; i < chapters.size(); i++) {
			// Each chapter's local path comes from its url, the book id and its list position i,
			// which equals chapter_index. The result of File.delete is ignored, so chapters that
			// were never downloaded are passed over silently.
			new File(AudiobookFileManager.convertToLocalFile(chapters.get(i), bookId, i)).delete();
		}
		String[] args = new String[] { String.valueOf(bookId) };
		SQLiteDatabase db = udb.getWritableDatabase();
		// The rows are deleted only after the files, because the file paths were derived from
		// these rows.
		db.delete("chapters", "book_id = ?", args);
		db.delete("library", "book_id = ?", args);
		udb.close();
	}
}
