/*
 * Adds or replaces one key in a key=value file by reading every line into a map and writing the
 * whole map back. The constructor checks the file before any update is attempted.
 */
package com.ralvefen.v6install.actions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.util.HashMap;
import java.util.Map;

public class UpdateIniFile {

  private File m_file;


  public static void main(String[] args)
  {
  }

  UpdateIniFile(File file) throws FileNotFoundException,  AccessDeniedException
  {
    // validate file
    if (!file.exists() || file.isDirectory()) {
      throw new FileNotFoundException();
    }
    if (!file.canWrite() || !file.canRead()) {
      throw new AccessDeniedException(file.getAbsolutePath());
    }

    m_file = file;
  }
  
  // add key if key does not already exist in file, or update existing value
  // return 0 for success, nonzero for failure
  int updateKeyValuePair(String key, String value)
  {
    // Empty keys or values return 1 without touching the file.
    if (key.isEmpty()) {
      return 1;
    }
    if (value.isEmpty()) {
      return 1;
    }
    try {
      BufferedReader br =new BufferedReader(new FileReader(m_file));
      Map<String,String> keyValueMap = new HashMap<>();
      for(String line; (line = br.readLine()) != null; ) {
        // The limit of 2 keeps later '=' in the value, so "a=b=c" gives key "a", value "b=c";
        // lines without '=' are dropped on rewrite.
        String[] keyValue = line.split("=",2);
        if (keyValue.length == 2) {
          keyValueMap.put(keyValue[0], keyValue[1]);
        }
      }
      br.close();
      keyValueMap.put(key, value);
      System.out.println(keyValueMap.toString());

      // FileWriter truncates the file, and HashMap order means lines may come back reordered.
      BufferedWriter bw = new BufferedWriter(new FileWriter(m_file));
      for (Map.Entry<String, String> pair : keyValueMap.entrySet())
      {
        bw.write(pair.getKey() + "=" + pair.getValue() + "\n");
      }
      bw.close();
    } catch (IOException ex) {
      return 1;
    }

    return 0;
  }

}
