/*
 * Saves one ArrayList to a per-class file through Java serialization and reads it back. The
 * constructor fixes the file from the class name, and save and load share only that file. Save
 * overwrites the whole file. Load returns the stored list, or null when there is nothing to read.
 */
package ru.landaria.player.Helpers;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import ru.landaria.player.App;

/**
 * Универсальное хранилище ArrayList<Serializable>
 */
public class ObjectFileStore {
    private final File file;

    /**
     * Creates the parent folders at construction, so save can open the file without checking for
     * them.
     */
    public ObjectFileStore(Class clazz) {
        file = getStorageFile(clazz, true);
    }

    public static File getStorageFile(Class clazz, boolean folderMode) {
        // The result is "<external storage>/Android/data/<package>/files/<fully qualified class
        // name>", so each class gets its own file.
        final String path = String.format("%s/Android/data/%s/files/", Environment.getExternalStorageDirectory().getPath(),
                App.getInstance().getPackageName());
        File file = new File(path, clazz.getName());
        // Only folderMode creates missing parent folders, and the result of mkdirs is not checked.
        if (folderMode)
            file.getParentFile().mkdirs();
        return file;
    }

    /**
     * Метод для сериализации объекта
     * @param listAudio - объект Serializable
     */
    public synchronized void save(ArrayList listAudio) {
        ObjectOutputStream oos = null;
        OutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(listAudio);
        } catch (IOException ignored) {
        } finally {
            // Each stream is closed in its own try, so a failure closing one still lets the other
            // be attempted.
            if (fos != null)
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException ignored) {
                }
            if (oos != null)
                try {
                    oos.flush();
                    oos.close();
                } catch (IOException ignored) {
                }
        }
    }

    public ArrayList load() {
        ArrayList listAudio;
        // A missing file gives null, the same result as a failed read.
        if (!file.exists())
            listAudio = null;
        else {
            InputStream is = null;
            ObjectInputStream ois = null;
            try {
                is = new FileInputStream(file);
                ois = new ObjectInputStream(is);
                listAudio = ((ArrayList) ois.readObject());
            } catch (IOException | ClassNotFoundException e) {
                // Returning here still runs the finally block, so streams opened before the
                // failure are closed.
                return null;
            } finally {
                if (is != null)
                    try {
                        is.close();
                    } catch (IOException ignored) {
                    }
                if (ois != null)
                    try {
                        ois.close();
                    } catch (IOException ignored) {
                    }
            }
        }
        return listAudio;
    }
}
