/*
 * Static file helpers for tasks. They normalise separators, compare paths, copy a list of files,
 * delete files and directory trees, and create directories. Each reports its outcome as a boolean
 * or a string, logs what went wrong, and lets no IOException escape. copyFiles builds on
 * fixFilePath, mkdirs and copyFile.
 */
package com.velvedex.smconfig.itm.task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TaskUtils {
  private static final Log logger = LogFactory.getLog(TaskUtils.class);

  /**
   * Copies each relative name from srcPath to the same relative place under trgtPath, creating
   * parent directories as needed. A null path or a null list returns false, while an empty list
   * returns true. For example, on Windows srcPath "C:/a/" and name "x/y.txt" give source
   * "C:\a\x\y.txt".
   */
  public static boolean copyFiles(String srcPath, String trgtPath,
      List<String> fileNames) {
    boolean status = false;
    
    try {
      if (srcPath == null || trgtPath == null) {
        return status; //have not started, which is same as have failed
      }
      srcPath = fixFilePath(srcPath);
      trgtPath = fixFilePath(trgtPath);

      if (fileNames != null) {
        status = true;
        Iterator<String> itFileNames = fileNames.iterator();
        // The loop stops at the first failure, so later names are never attempted and the method
        // returns false.
        while (status && itFileNames.hasNext()) {
          String srcFile = itFileNames.next();
          String srcFilePath = srcPath + File.separator + srcFile;
          srcFilePath = fixFilePath(srcFilePath);
          File fSrcFile = new File(srcFilePath);

          String trgtFile = trgtPath + File.separator + srcFile;
          trgtFile = fixFilePath(trgtFile);
          File fTrgtFile = new File(trgtFile);
          try {
            // The target's parent directory is created first so names that include subdirectories
            // can be copied; a missing or non-regular source file counts as a failure.
            status = mkdirs(fTrgtFile.getParent());
            if (fSrcFile.isFile() && status) {
              status = copyFile(srcFilePath, trgtFile);
            } else {
              status = false;
              logger.info("Failed to copy file from [" +
                  srcFilePath + "] to [" + trgtFile + "]");
            }
          } catch (Exception e) {
            status = false;
            logger.info("An error has occurred when copying file from [" +
                  srcFilePath + "] to [" + trgtFile + "]");
          }
        }
      }
    } catch (Exception e) {
      logger.debug("An error has occurred to prevent copying files from [" +
          srcPath+ "] to [" + trgtPath + "]");
      status = false;
    }
    return status;
  }
  
  /**
   * A path that does not exist counts as deleted and returns true, while a null name returns
   * false. File.delete removes a directory only when it is empty.
   */
  public static boolean deleteFile(String strFileName) {
    boolean bStatus = false; 
    File f = null;
    if (strFileName != null) {
      f = new File(strFileName);
      if (f.exists()) {
        bStatus = f.delete();
        if (!bStatus) {
          if (f.isDirectory()) {
            logger.info("Cannot delete directory file [" + strFileName + "]");
          } else {
            logger.info("Cannot delete file [" + strFileName + "]");
          }
        }
      } else {
        bStatus = true;
      }
    }
    return bStatus;
  }
  
  /**
   * Deletes the tree depth-first. The results for the children are ignored; the return value comes
   * from deleting the directory itself, which fails if anything inside remained. A non-directory
   * returns false and a missing path returns true.
   */
  public static boolean deleteDir(String strFileName) {
    boolean bStatus = false; 
    File f = null;
    if (strFileName != null) {
      f = new File(strFileName);
      if (f.exists()) {
        if (f.isDirectory()) {
          String[] files = f.list();
          for (int i = 0; i < files.length; i++) {
            String strDirFilePath = strFileName + File.separator + files[i];
            File fDirFile = new File(strDirFilePath);
            if (!fDirFile.isDirectory()) {
              deleteFile(strDirFilePath);
            } else {
              deleteDir(strDirFilePath);
            }
          }
          bStatus = deleteFile(strFileName);
        } else {
          logger.info("The input file [" + strFileName + "] is not a directory");
          bStatus = false;
        }
      } else {
        bStatus = true;
      }
    }
    return bStatus; 
  }
  
  /**
   * Both paths are normalised before comparing, so on Windows "C:/Dir/" equals "c:\dir"; elsewhere
   * the comparison is case-sensitive. A null on either side gives false.
   */
  public static boolean arePathsEqual(String p1, String p2) {
    boolean bStatus = false;
    logger.debug("first path [" + p1 + "] second path [" + p2 + "]");
    if (p1 != null) {
      p1 = fixFilePath(p1);
      if (p2 != null) {
        p2 = fixFilePath(p2);
        if (File.separator.equals("\\")) {
          bStatus = p1.equalsIgnoreCase(p2);
        } else {
          bStatus = p1.equals(p2);
        }
      }
    }
    return bStatus;
  }

  /**
   * The target is opened before the source, so it is created or truncated even when the source
   * cannot be opened. Any read, write or close failure returns false.
   */
  public static boolean copyFile(String src, String trgt) {

    FileOutputStream fos = null;
    FileInputStream fis = null;
    boolean status = true;
    
    try {
      fos = new FileOutputStream(trgt);
      fis = new FileInputStream(src);
      byte[] buffer = new byte[500];
      // Each pass writes exactly the rb bytes just read, so a partial final read is copied without
      // padding.
      for (int rb = fis.read(buffer); rb != -1; rb = fis.read(buffer)) {
        fos.write(buffer, 0, rb);
        buffer = new byte[500];
      }
    } catch (IOException e) {
      logger.info("Failed to copy file from [" +
          src + "] to [" + trgt + "]");
      status = false;
    } finally {
      try {
        if (fis != null) {
          fis.close();
        }
        if (fos != null) {
          fos.flush();
          fos.close();
        }
      } catch (IOException e) {
        status = false;
        logger.info("An error occurs when closing file descriptors after copying file from [" +
            src + "] to [" + trgt + "]");
      }
    }
    return status;
  }

  /**
   * Converts every slash to the platform separator, then drops one trailing separator. On Unix,
   * "a\b/" becomes "a/b", while "/opt/x//" becomes "/opt/x/".
   */
  public static String fixFilePath(String filePath) {
    if (filePath != null) {
      String newFormatPath = "";
      if (File.separator.equals("\\")) {
        newFormatPath = filePath.replace('/', '\\');
      } else {
        newFormatPath = filePath.replace('\\', '/');
      }
      filePath = removeEndSlash(newFormatPath);
    }
    return filePath; 
  }

  public static String removeEndSlash(String originalPath) {
    String path = originalPath;
    try {
      if (path != null && path.length() > 0
          && (path.endsWith("/") || path.endsWith("\\"))) {
        // Only a single trailing character is removed, and the root path "/" becomes an empty
        // string.
        path = path.substring(0, path.length()-1);
      }
    } catch (Exception e) {
      logger.info("Failed to remove end slash for Path [" + originalPath + "]");
    }
    return path;
  }
  
  public static boolean mkdirs(String sDirectory) {
    boolean bStatus = false;
    File fDirectory = new File(sDirectory);
    logger.debug("Input directory name [" + sDirectory + "]");
    // Any existing path, file or directory, counts as success; otherwise the result is what
    // File.mkdirs returns for creating the missing levels.
    if (!fDirectory.exists()) {
      bStatus = fDirectory.mkdirs(); 
    } else {
      bStatus = true;
    }
    if (!bStatus) {
      logger.info("Failed to create directory [" + sDirectory + "]");
    }
    return bStatus;
  }

}
