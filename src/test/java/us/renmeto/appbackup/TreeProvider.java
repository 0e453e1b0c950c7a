package us.renmeto.appbackup;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * A storage app's document tree, as the system picker grants one: its documents are files of one
 * folder, and it keeps the MIME type that each was created with.
 */
public class TreeProvider extends DocumentsProvider {

	static final String AUTHORITY = "us.renmeto.appbackup.test.documents";
	static final Map<String, String> types = new HashMap<String, String>();
	static File folder;

	/** Registers the provider over the folder, and returns the URI of its tree. */
	static Uri install(File dir) {
		folder = dir;
		dir.mkdirs();
		types.clear();
		ProviderInfo info = new ProviderInfo();
		info.authority = AUTHORITY;
		info.exported = true;
		info.grantUriPermissions = true;
		info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
		info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
		Robolectric.buildContentProvider(TreeProvider.class).create(info);
		return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String createDocument(String parentDocumentId, String mimeType, String displayName) {
		types.put(displayName, mimeType);
		return displayName;
	}

	@Override
	public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
			throws FileNotFoundException {
		return ParcelFileDescriptor.open(new File(folder, documentId), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public boolean isChildDocument(String parentDocumentId, String documentId) {
		return "root".equals(parentDocumentId);
	}

	@Override
	public Cursor queryRoots(String[] projection) {
		return new MatrixCursor(projection);
	}

	@Override
	public Cursor queryDocument(String documentId, String[] projection) {
		return new MatrixCursor(projection);
	}

	@Override
	public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
		return new MatrixCursor(projection);
	}
}
