/*
 * Imitates the external storage documents provider and the media store for Robolectric tests, both
 * backed by plain files in one folder. install registers the two providers under their real
 * authorities, sets the shared static folder and hands back the tree URI. That URI then reaches
 * call, query and openFile through DocumentsContract. call keeps each new document's MIME type in
 * types, and query reads it back, since a file on disk keeps no type. install must run first,
 * because folder starts null.
 */
package us.renmeto.appbackup;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * The external storage's document tree, as the system picker grants one: its documents are the
 * files of one folder, and it keeps the MIME type that each was created with. Robolectric's
 * resolver can't query a DocumentsProvider, so this answers DocumentsContract's calls itself.
 */
public class TreeProvider extends ContentProvider {

	/**
	 * Static because Robolectric builds each provider instance itself; install sets these and
	 * every instance reads them.
	 */
	static final String AUTHORITY = "com.android.externalstorage.documents";
	static final Map<String, String> types = new HashMap<String, String>();
	static File folder;

	/** Offers the folder, on the primary storage, as a tree, and returns that tree's URI. */
	static Uri install(File dir) {
		folder = dir;
		dir.mkdirs();
		// Drops types left by an earlier test, so a stale type can't answer for a new file of the
		// same name.
		types.clear();
		ProviderInfo info = new ProviderInfo();
		info.authority = AUTHORITY;
		Robolectric.buildContentProvider(TreeProvider.class).create(info);
		info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		Robolectric.buildContentProvider(Media.class).create(info);
		// For a folder named backup, the tree document id is "primary:backup".
		return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:" + dir.getName());
	}

	private static File file(Uri uri) {
		String id = DocumentsContract.getDocumentId(uri);
		// The tree's own id maps to the folder, and any other id is taken as a file name directly
		// inside it, so documents are one level deep; id "a.zip" gives folder/a.zip.
		return id.equals(DocumentsContract.getTreeDocumentId(uri)) ? folder : new File(folder, id);
	}

	/** DocumentsContract.createDocument's call: the new document's id is its name. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
		types.put(name, extras.getString(Document.COLUMN_MIME_TYPE));
		Bundle out = new Bundle();
		// The extras hold the parent's URI under "uri", and createDocument reads the new URI back
		// under the same key; no file exists yet, as openFile creates it on the first write.
		out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree((Uri) extras.getParcelable("uri"), name));
		return out;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file = file(uri);
		MatrixCursor cursor = new MatrixCursor(projection);
		// A missing file gives an empty cursor, which callers read as a document that doesn't
		// exist.
		if (file.exists()) {
			// Values are added by column name, so any not in the projection are dropped; a file
			// made without call has a null type.
			cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, DocumentsContract.getDocumentId(uri))
					.add(Document.COLUMN_DISPLAY_NAME, file.getName())
					.add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : types.get(file.getName()))
					.add(Document.COLUMN_FLAGS, file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
		}
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// parseMode turns "w" into write, create and truncate, so opening for writing is what
		// makes the file.
		return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	/** The media store: the path of each file on the external storage, folder by folder. */
	public static class Media extends TreeProvider {

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Files.FileColumns.DATA });
			// Projection, selection and sort order are ignored: every file under external storage
			// is listed, depth first, including those in the tree folder.
			add(cursor, Environment.getExternalStorageDirectory());
			return cursor;
		}

		private static void add(MatrixCursor cursor, File dir) {
			File[] files = dir.listFiles();
			// listFiles gives null for a missing or unreadable directory, which is then skipped.
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i].isDirectory()) {
					add(cursor, files[i]);
				} else {
					cursor.addRow(new Object[] { files[i].getPath() });
				}
			}
		}
	}
}
