/*
 * Base row for cached thumbnail images. Subclasses supply a storage area, directory levels and a
 * base name, and getThumbPath turns these into a file location that is computed once and then kept
 * in path. insert and update stamp lastAccessed with the current time, and delete removes the
 * image file before the row. Equality and hashing extend DBRow's with width and height.
 */
package com.elrador.file.cache;

import android.net.Uri;

import com.elrador.db.DBRow;
import com.elrador.droid.utils.Storage;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * Database row describing a cached thumbnail file; deleting the row also
 * removes the local file.
 */
public abstract class ArbitraryThumbnail extends DBRow {

  private int width;
  private int height;
  private long lastAccessed;
  private long size;
  private String path;

  /**
   * Builds the path only when none is set. Starting from the storage directory, it appends
   * getSubtree(0), getSubtree(1) and so on until one returns null, then adds
   * basename.WIDTHxHEIGHT.thumb. Example: subtrees "x", "y" and base name "cover" at 200x200 give
   * .../x/y/cover.200x200.thumb. setPath keeps the result so later calls reuse it. Synchronized so
   * concurrent callers do not build the path twice.
   */
  public final synchronized File getThumbPath() {
    String path = getPath();
    File result = null;
    if (StringUtils.isEmpty(path)) {
      File directory = Storage.getStorageDirectory(getStorageType());

      int level = 0;
      String subtree = null;
      do {
        subtree = getSubtree(level);
        if (subtree == null) {
          break;
        } else {
          // A ".." level, or a single character that is not an ASCII letter or digit, becomes "_".
          // Longer subtrees other than ".." are used unchanged.
          if (subtree.equals("..") || (subtree.length() == 1 && !subtree.matches("[a-zA-Z0-9]*"))) {
            directory = new File(directory, "_");
          } else {
            directory = new File(directory, subtree);
          }
        }
        level++;
      } while (true);

      String basename = getBaseName();
      basename += "." + getWidth() + "x" + getHeight() + ".thumb";

      result = new File(directory, basename);
      setPath(result.getAbsolutePath());
    } else {
      result = new File(path);
    }

    return result;
  }

  public final Uri getThumbUri() {
    return Uri.fromFile(getThumbPath());
  }

  /**
   * Calling this also computes and stores the path if none was set yet.
   */
  public final boolean isCached() {
    File file = getThumbPath();
    return file.exists();
  }
  

  /**
   * @return the width
   */
  public int getWidth() {
    return width;
  }

  /**
   * @param width
   *          the width to set
   */
  public void setWidth(int width) {
    this.width = width;
  }

  /**
   * @return the height
   */
  public int getHeight() {
    return height;
  }

  /**
   * @param height
   *          the height to set
   */
  public void setHeight(int height) {
    this.height = height;
  }

  /**
   * @return the lastAccessed
   */
  public long getLastAccessed() {
    return lastAccessed;
  }

  /**
   * @param lastAccessed
   *          the lastAccessed to set
   */
  protected void setLastAccessed(long lastAccessed) {
    this.lastAccessed = lastAccessed;
  }

  /**
   * @return the size
   */
  public long getSize() {
    return size;
  }

  /**
   * @param size
   *          the size to set
   */
  public void setSize(long size) {
    this.size = size;
  }

  /**
   * @return the path
   */
  protected String getPath() {
    return path;
  }

  /**
   * @param path
   *          the path to set
   */
  protected void setPath(String path) {
    this.path = path;
  }
  
  protected abstract Storage.StorageType getStorageType();
  
  protected abstract String getSubtree(int level);
  
  protected abstract String getBaseName();

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append(super.toString());
    builder.append(" Path="); builder.append(getPath()); builder.append(", ");
    builder.append("Dim=(");
    builder.append(getWidth());
    builder.append(",");
    builder.append(getHeight());
    builder.append(")");
    return builder.toString();
  }

  @Override
  protected void insert() {
    // Stamps lastAccessed before writing, so the stored time reflects creation or the latest
    // update.
    setLastAccessed(System.currentTimeMillis());
    super.insert();
  }

  @Override
  protected void update() {
    setLastAccessed(System.currentTimeMillis());
    super.update();
  }

  @Override
  public void delete() {
    // Removes the cached image file first, then the database row.
    if (isCached()) {
      getThumbPath().delete();
    }
    super.delete();
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    // Extends DBRow's hash with height and width, matching the fields compared in equals.
    result = prime * result + height;
    result = prime * result + width;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!super.equals(obj)) {
      return false;
    }
    if (!(obj instanceof ArbitraryThumbnail)) {
      return false;
    }
    ArbitraryThumbnail other = (ArbitraryThumbnail) obj;
    if (height != other.height) {
      return false;
    }
    if (width != other.width) {
      return false;
    }
    return true;
  }

}
