// Stand-in for the system storage provider behind the folder picker (Storage Access Framework):
// a documents provider over one plain directory, answering the queries and calls that
// DocumentsContract sends. Document ids are paths relative to that root ("" is the root
// itself); the tree URI to hand back from ACTION_OPEN_DOCUMENT_TREE is treeUri(path).
package stubs.storage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DirectoryDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "stubs.storage.documents";
    /**
     * The directory shown as the device's storage.
     */
    public static File root;

    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

    public static Uri treeUri(String relativePath) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, relativePath);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static File file(String documentId) throws FileNotFoundException {
        File file = documentId.isEmpty() ? root : new File(root, documentId);
        if (!file.getAbsolutePath().startsWith(root.getAbsolutePath())) throw new FileNotFoundException(documentId);
        return file;
    }

    private static String id(File file) {
        String path = file.getAbsolutePath().substring(root.getAbsolutePath().length());
        return path.startsWith("/") ? path.substring(1) : path;
    }

    private static void addRow(MatrixCursor cursor, File file) {
        String mime = file.isDirectory() ? Document.MIME_TYPE_DIR : mimeType(file.getName());
        int flags = Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME
                | (file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id(file)).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, mime).add(Document.COLUMN_FLAGS, flags)
                .add(Document.COLUMN_SIZE, file.length()).add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    private static String mimeType(String name) {
        int dot = name.lastIndexOf('.');
        String mime = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        return mime != null ? mime : "application/octet-stream";
    }

    /**
     * A document, or with a trailing /children the documents in a folder.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Selection and sortOrder are ignored, so children come in listFiles order, which
        // java.io.File leaves unspecified; a DocumentsProvider hands sortOrder on to
        // queryChildDocuments.
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        try {
            File file = file(DocumentsContract.getDocumentId(uri));
            if (uri.getPath().endsWith("/children")) {
                File[] children = file.listFiles();
                if (children != null) for (File child : children) addRow(cursor, child);
            } else if (file.exists()) {
                addRow(cursor, file);
            }
        } catch (FileNotFoundException e) {
            // an id outside the root: no rows
        }
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        try {
            Uri uri = extras.getParcelable("uri");
            File file = file(DocumentsContract.getDocumentId(uri));
            Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, DocumentsContract.getTreeDocumentId(uri));
            Bundle result = new Bundle();
            switch (method) {
                case "android:createDocument": {
                    File created = new File(file, extras.getString(Document.COLUMN_DISPLAY_NAME));
                    boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? created.mkdir() : created.createNewFile();
                    if (!made) return null;
                    result.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(tree, id(created)));
                    return result;
                }
                case "android:renameDocument": {
                    File renamed = new File(file.getParentFile(), extras.getString(Document.COLUMN_DISPLAY_NAME));
                    if (!file.renameTo(renamed)) return null;
                    result.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(tree, id(renamed)));
                    return result;
                }
                case "android:deleteDocument":
                    delete(file);
                    return result;
                default:
                    return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static void delete(File file) throws FileNotFoundException {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        if (!file.delete()) throw new FileNotFoundException(file.getPath());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        try {
            File file = file(DocumentsContract.getDocumentId(uri));
            return file.isDirectory() ? Document.MIME_TYPE_DIR : mimeType(file.getName());
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Returns null, where a DocumentsProvider, whose insert is final, throws
        // UnsupportedOperationException; delete and update below likewise give 0 instead of
        // throwing.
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
}
