/*
 * Declares the file operations the app relies on: extracting zip or single-stream content, reading
 * text, checking, resolving and deleting paths, and opening a File by MIME type.
 */
package app.files;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface FileStore {

    boolean extractZip(InputStream zipInput, String subPath);

    boolean extractFile(InputStream bodyStream, String outputPath, String fileName);

    String getAbsolutePath(String path);

    String readText(String filePath) throws IOException;

    boolean delete(String path);

    boolean exists(String path);

    boolean openFile(File fileToOpen, String mimeType);

}
