// Stand-in for the host platform, not module code: zip archive helpers.
package com.elnovio.commons.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Writes a directory to a zip archive and extracts an archive into a directory.
 */
public final class ZipUtil {
  private ZipUtil() {
  }

  /**
   * Extracts every entry of the archive read from the stream into the target directory.
   */
  public static void unzip(InputStream in, File targetDirectory) throws IOException {
    Path target = targetDirectory.toPath().toAbsolutePath().normalize();
    Files.createDirectories(target);
    ZipInputStream zip = new ZipInputStream(in);
    for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
      Path destination = target.resolve(entry.getName()).normalize();
      if (!destination.startsWith(target)) {
        throw new IOException("Zip entry " + entry.getName() + " lies outside the target directory");
      }
      if (entry.isDirectory()) {
        Files.createDirectories(destination);
      } else {
        Files.createDirectories(destination.getParent());
        try (OutputStream out = Files.newOutputStream(destination)) {
          zip.transferTo(out);
        }
      }
      zip.closeEntry();
    }
  }

  /**
   * Writes the files below the directory to a zip archive. With includeDirectoryName the entries are
   * named "directoryName/relative/path", else "relative/path".
   */
  public static void zipDirectory(String directory, String zipFile, boolean includeDirectoryName) throws IOException {
    Path root = Paths.get(directory).toAbsolutePath().normalize();
    String prefix = includeDirectoryName ? root.getFileName().toString() + "/" : "";
    List<Path> paths;
    try (Stream<Path> walk = Files.walk(root)) {
      paths = walk.sorted().collect(Collectors.toList());
    }
    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(Paths.get(zipFile)))) {
      for (Path path : paths) {
        String relative = root.relativize(path).toString().replace(File.separatorChar, '/');
        if (Files.isDirectory(path)) {
          if (!relative.isEmpty() || includeDirectoryName) {
            zip.putNextEntry(new ZipEntry(prefix + (relative.isEmpty() ? "" : relative + "/")));
            zip.closeEntry();
          }
        } else {
          zip.putNextEntry(new ZipEntry(prefix + relative));
          Files.copy(path, zip);
          zip.closeEntry();
        }
      }
    }
  }
}
