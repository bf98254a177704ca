package com.st.stlifeaugmented.router;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtils {
  /**
   * Returns null when the file does not exist. A read error is logged and thrown.
   */
  public static byte[] readBytes(File file) throws IOException {
    if(!file.exists())
      return null;

    byte[] data = new byte[(int)file.length()];
    FileInputStream fis = null;
    try{
        fis = new FileInputStream(file);
        fis.read(data);
    }catch(IOException e){
        Logger.error("utilities.I/O", e.getMessage());
        throw e;
    }finally {
        if(fis != null)
          fis.close();
    }

    return data;
  }
}
