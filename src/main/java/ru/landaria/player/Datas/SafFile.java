/*
 * Pairs a storage access framework DocumentFile with a java.io.File path that mirrors it, so
 * NeoFile callers can keep path-based code while the document provider performs the actual
 * operations. Child lookups find an existing document by name or create one, then pair it with the
 * matching path under the inherited file field. Streams are opened through the app's
 * ContentResolver on the document URI, and append mode is refused. A rename updates the mirrored
 * path only when the provider reports success.
 */
package ru.landaria.player.Datas;

import android.support.v4.provider.DocumentFile;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.landaria.player.App;
import ru.landaria.player.utils.TrackFiles;

public class SafFile extends NeoFile {

    private final DocumentFile documentFile;

    public SafFile(File rawFile, DocumentFile documentFile) {
        super(rawFile);
        this.documentFile = documentFile;
    }

    @Override
    public boolean delete() {
        return documentFile.delete();
    }

    @Override
    public boolean canWrite2() {
        return documentFile.canWrite();
    }

    @Override
    public boolean isDirectory() {
        return documentFile.isDirectory();
    }

    @Override
    public boolean exists() {
        return documentFile.exists();
    }

    @Override
    public NeoFile child(String name) {
        // findFile returns null when no child of that name exists; a new document is then created.
        DocumentFile df = documentFile.findFile(name);
        if (df == null) {
            // Splits "song.mp3" into base "song" and a MIME type looked up from "mp3"; when no
            // extension comes back, the full name is used with a null type.
            String ext = TrackFiles.getFileExtension(name);
            String baseName = name;
            String type = null;
            if (ext != null) {
                baseName = TrackFiles.stripExtension(name);
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            }
            df = documentFile.createFile(type, baseName);
        }
        // The path is built from the requested name, not from the created document's name.
        return new SafFile(new File(file, name), df);
    }

    @Override
    public InputStream openInput() throws IOException {
        InputStream inputStream = App.getInstance().getContentResolver().openInputStream(documentFile.getUri());
        if (inputStream == null) {
            throw new IOException("OutputStream is NULL. path = " + file.getPath());
        }
        return inputStream;
    }

    @Override
    public OutputStream openOutput(boolean append) throws IOException {
        // Append mode is rejected with an unchecked exception rather than IOException.
        if (append) {
            throw new UnsupportedOperationException("Cant append here!");
        } else {
            OutputStream outputStream = App.getInstance().getContentResolver().openOutputStream(documentFile.getUri());
            if (outputStream == null) {
                throw new IOException("OutputStream is NULL. path = " + file.getPath());
            }
            return outputStream;
        }
    }

    @Override
    public NeoFile createDirectory(String name) {
        // Finds or creates the directory through findChild.
        return findChild(name);
    }

    @Override
    public NeoFile getNoMediaFile() {
        return createNoMediaFile();
    }

    public SafFile createNoMediaFile() {
        // Unlike child, this does not look for an existing document first; it always asks the
        // provider to create one.
        return new SafFile(new File(file, ".nomedia"), documentFile.createFile("file/nomedia", ".nomedia"));
    }

    @Override
    public boolean rename(String newName) {
        boolean result = documentFile.renameTo(newName);
        if (result)
            file = new File(TrackFiles.parentPath(getPath()), newName);
        return result;
    }

    /**
     * Returns the existing subdirectory if found; otherwise creates it through the provider.
     */
    public SafFile findChild(String name) {
        DocumentFile df = documentFile.findFile(name);
        if (df == null)
            df = documentFile.createDirectory(name);
        return new SafFile(new File(file, name), df);
    }

    /** Walks from the root document down the path segments below absRoot; null if a segment is missing. */
    public static DocumentFile resolveRelativePath(DocumentFile root, String path, String absRoot) {
        // When path equals absRoot, the root itself is returned. Otherwise path must start with
        // absRoot plus a separator: for root "/sd" and path "/sd/Music/a", the remainder "Music/a"
        // is walked as Music, then a.
        if(!absRoot.equals(path)) {
            String[] relativeParts = path.substring(absRoot.length() + 1).split("/");
            for (String part : relativeParts) {
                root = root.findFile(part);
                if (root == null) {
                    return null;
                }
            }
        }
        return root;
    }

    @Override
    public NeoFile[] listFiles() {
        return listChildren();
    }

    public SafFile[] listChildren() {
        DocumentFile[] children = documentFile.listFiles();
        // A null result from listFiles is passed through as null rather than as an empty array.
        if (children == null)
            return null;
        int childLen = children.length;
        SafFile[] res = new SafFile[childLen];
        for (int i = 0; i < childLen; i++) {
            DocumentFile documentFile = children[i];
            // The local variable shadows the field; each path is built from the child's own
            // display name.
            File rawFile = new File(file, documentFile.getName());
            res[i] = new SafFile(rawFile, documentFile);
        }
        return res;
    }
}
