import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * The Save dialog's filter: shows folders and the image files that Save writes.
 */
public class ImageFilter extends FileFilter {

  public boolean accept(File f) {
    if (f.isDirectory()) {
      return true;
    }
    String ext = Utils.getExtension(f);
    // Matching is case-sensitive, so a.PNG is hidden; a name without a dot gives null.
    return ext != null && (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png"));
  }

  public String getDescription() {
    return "Images (*.jpg, *.jpeg, *.png)";
  }
}
