package com.lorvatec.audiobooks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Simple listener to remove the library view context
 * down to just the "delete" function.
 */
class PositionalClickListener implements View.OnClickListener {
	Context context;
	Long rowNumber;
	String title;
	LibraryView library;
	
	/**
	 * Constructor
	 * @param context Context to show modal dialog in
	 * @param library LibraryView we're listening from
	 * @param position Row number of this record, used to pass to delete function
	 * @param title Title of the loaded book
	 */
	public PositionalClickListener(Context context, LibraryView library, Long position, String title) {
		this.context = context;
		this.rowNumber = position;
		this.title = title;
		this.library = library;
	}

	@Override
	public void onClick(View v) {
		// Nothing is deleted on click; a new confirmation dialog is built each time, and "No" has
		// a null listener, so it only dismisses.
		new AlertDialog.Builder(context)
		.setTitle("Delete Book?")
		.setMessage("Are you sure you want to delete " + title + "?")
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
               // Only "Yes" reaches here, passing the stored row value unchanged as the book ID.
               library.deleteBookWithID(rowNumber);
            }
        })
        .setNegativeButton("No", null)
        .show();
	}

}
