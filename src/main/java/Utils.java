import java.io.File;

/**
 * File name helpers for Save.
 */
public class Utils {

  /**
   * The extension of the file's name, the text after its last dot, or null when the name has none.
   */
  public static String getExtension(File f) {
    String name = f.getName();
    int dot = name.lastIndexOf('.');
    // For a.tar.gz this gives gz; a name like .png gives png.
    if (dot < 0) {
      return null;
    }
    return name.substring(dot + 1);
  }
}
