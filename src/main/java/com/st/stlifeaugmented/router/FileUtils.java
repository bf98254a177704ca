package com.st.stlifeaugmented.router;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtils {
  /**
   * Returns null when the file does not exist. A read error is only logged, and the buffer sized
   * to the file length is still returned.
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
    }finally {
        if(fis != null)
          fis.close();
    }

    return data;
  }
}
