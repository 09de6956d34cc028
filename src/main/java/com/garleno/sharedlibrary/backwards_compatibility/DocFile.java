/*
 * Wraps an androidx DocumentFile so callers work with DocFile instead. Each instance method
 * delegates to the wrapped object. Methods that yield another document wrap it in a new DocFile
 * and return null wherever the library call returned null, for example when findFile has no match
 * or createFile fails. The static factories build an instance from a java.io.File, a
 * single-document Uri or a tree Uri.
 */
package com.garleno.sharedlibrary.backwards_compatibility;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

public class DocFile
{
    /**
     * Set only by the constructor. A null passed in makes every instance method throw
     * NullPointerException on first use.
     */
    private DocumentFile internalFile;

    public DocFile(DocumentFile internalFile)
    {
        this.internalFile = internalFile;
    }

    /**
     * Returns a wrapper around the new child directory, or null when the library could not create
     * it.
     */
    public DocFile createDirectory(String displayName)
    {
        DocumentFile dirFile = internalFile.createDirectory(displayName);
        if(dirFile != null)
            return new DocFile(dirFile);
        else
            return null;
    }
    public DocFile createFile(String mimeType, String displayName)
    {
        DocumentFile dirFile = internalFile.createFile(mimeType, displayName);
        if(dirFile != null)
            return new DocFile(dirFile);
        else
            return null;
    }
    public boolean delete()
    {
        return internalFile.delete();
    }
    public boolean exists()
    {
        return internalFile.exists();
    }
    /**
     * Looks up a direct child by display name; null means no match was found.
     */
    public DocFile findFile(String displayName)
    {
        DocumentFile docFile = internalFile.findFile(displayName);
        if(docFile != null)
            return new DocFile(docFile);
        else
            return null;
    }
    public static DocFile fromFile(File file)
    {
        DocumentFile internalFile = DocumentFile.fromFile(file);
        if(internalFile != null)
            return new DocFile(internalFile);
        else
            return null;
    }
    public static DocFile fromSingleUri(Context context, Uri singleUri)
    {
        DocumentFile internalFile = DocumentFile.fromSingleUri(context, singleUri);
        if(internalFile != null)
            return new DocFile(internalFile);
        else
            return null;
    }
    public static DocFile fromTreeUri(Context context, Uri treeUri)
    {
        DocumentFile internalFile = DocumentFile.fromTreeUri(context, treeUri);
        if(internalFile != null)
            return new DocFile(internalFile);
        else
            return null;
    }
    public String getName()
    {
        return internalFile.getName();
    }
    public Uri getUri()
    {
        return internalFile.getUri();
    }
    public boolean isDirectory()
    {
        return internalFile.isDirectory();
    }
    public boolean isFile()
    {
        return internalFile.isFile();
    }
    public long lastModified()
    {
        return internalFile.lastModified();
    }
    public long length()
    {
        return internalFile.length();
    }

    /**
     * Wraps each child in the order the library returned them; a zero-length result gives a
     * zero-length array.
     */
    public DocFile[] listFiles()
    {
        DocumentFile[] internalFiles = internalFile.listFiles();
        DocFile[] docFiles = new DocFile[internalFiles.length];
        for(int i=0; i < internalFiles.length; i++) docFiles[i] = new DocFile(internalFiles[i]);
        return docFiles;
    }
    public boolean renameTo(String newName)
    {
        return internalFile.renameTo(newName);
    }
}
