// Stand-in for the host platform, not module code: file helpers.
package gw.pl.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * File and directory helpers.
 */
public final class FileUtil {
  private FileUtil() {
  }

  /**
   * Deletes the directory and everything below it; nothing happens if it does not exist.
   */
  public static void deleteDirectoryRecursively(Path directory) throws IOException {
    if (!Files.exists(directory)) {
      return;
    }
    Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
        Files.delete(file);
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult postVisitDirectory(Path dir, IOException failure) throws IOException {
        if (failure != null) {
          throw failure;
        }
        Files.delete(dir);
        return FileVisitResult.CONTINUE;
      }
    });
  }

  /**
   * The name with every character that is not a letter, digit, '.', '-' or '_' replaced by '_'.
   */
  public static String makeValidPortableFileName(String name) {
    StringBuilder result = new StringBuilder(name.length());
    for (char character : name.toCharArray()) {
      boolean portable = (character >= 'a' && character <= 'z') || (character >= 'A' && character <= 'Z')
          || (character >= '0' && character <= '9') || character == '.' || character == '-' || character == '_';
      result.append(portable ? character : '_');
    }
    return result.toString();
  }

  /**
   * Creates a new empty directory in the system temporary directory, its name starting with the prefix.
   */
  public static File createTempDir(String prefix) throws IOException {
    return Files.createTempDirectory(prefix).toFile();
  }
}
