// Stand-in for the host platform, not module code: a place in a configuration file.
package gw.xml;

/**
 * A place in a file: its name and a line number (0 if unknown).
 */
public class FileNameAndLineNumber {
  private final String _fileName;
  private final int _lineNumber;

  public FileNameAndLineNumber(String fileName, int lineNumber) {
    _fileName = fileName;
    _lineNumber = lineNumber;
  }

  public String getFileName() {
    return _fileName;
  }

  public int getLineNumber() {
    return _lineNumber;
  }

  @Override
  public String toString() {
    return _fileName + ":" + _lineNumber;
  }
}
