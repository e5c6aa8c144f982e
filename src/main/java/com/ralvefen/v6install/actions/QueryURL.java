/*
 * Records which documentation languages are reachable from a given root, for use as a command-line
 * step. main checks a bypass variable and the argument count, then wraps the destination key=value
 * file in UpdateIniFile before calling queryTheURL, so a bad destination stops the run before any
 * probing. queryTheURL strips the trailing placeholder, saves the trimmed root, probes English and
 * Japanese over HTTP or on disk, and writes DOC_LOCALE. Exit statuses tell outcomes apart: 0
 * bypass or default, 1 argument errors, 2 and 3 destination problems, 4 missing local path, 5 no
 * language found.
 */
package com.ralvefen.v6install.actions;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.AccessDeniedException;

public class QueryURL {

  public static void main(String[] args) {
    try {
      System.out.println("\n\n*****\nin custom code QueryURL\n*****\n\n");
      //check for BYPASS_URL_CHECK environment variable
      String bypassURLCheck = System.getenv().get("BYPASS_URL_CHECK");
      // Only the exact value "true" bypasses the check, exiting with status 0 before the arguments
      // are examined; an unset or different value lets the run continue.
      if (bypassURLCheck != null && bypassURLCheck.equals("true")) {
        System.err.println("Exiting because bypass variable is set.\n");
        System.exit(0);
      }

      // validate arguments
      if (args.length != 3) {
        // Exactly three arguments are needed: the reference path, the URL or path carrying its
        // placeholder suffix, and the key=value file to update.
        String errorMsg = "Unable to run QueryURL ... \n";
        errorMsg += "Number of args passed in was ";
        errorMsg += args.length;
        System.err.print(errorMsg);
        System.exit(1);
      }

      //Provide argument echoback
      System.out.println("Arguments passed in:");
      for (String output : args) {
        System.out.println(output);
      }
      System.out.println("");
    } catch (Exception e) {
      System.err.println(e.getMessage());
      System.exit(1);
    }

    try {
      //get file location
      String filePath = args[0];

      // set up inputted URL
      String inputURL  = args[1];

      // set up inputted dest file
      String destFile = args[2];
      //create an UpdateIniFile application
      File ifile = new File(destFile);
      // Throws if the destination is missing, is a directory, or is not both readable and
      // writable; the catches below turn these into statuses 2 and 3.
      UpdateIniFile ufile = new UpdateIniFile(ifile);

      QueryURL runQueryURL = new QueryURL();
      runQueryURL.queryTheURL(filePath, inputURL, ufile);
    } catch (NullPointerException e) {
      System.err.println(e.getMessage());
      System.exit(1);
    }catch (FileNotFoundException e) {
      System.err.println("FileNotFound: " + e.getMessage());
      System.exit(2);
    }catch (AccessDeniedException e) {
      System.err.println("AccessDenied: " + e.getMessage());
      System.exit(3);
    }
  }

  public void queryTheURL(String filePath, String inputURL, UpdateIniFile ufile) {
    String replaceSyntax = "CONSTANT_TEXT";
    String separator = "/";

    if (replaceSyntax.length() == inputURL.length()) {
      ufile.updateKeyValuePair("DOC_LOCALE", "English");
      System.out.println("docRoot is empty.  Exiting QueryURL now.\n");
      System.exit(0);
    } else {
      // strip the trailing placeholder from the input
      inputURL = inputURL.substring(0, inputURL.length() - replaceSyntax.length());
    }

    //check for and trim spaces
    String docRoot = inputURL.trim();

    // Written before probing, so the trimmed root is kept even if the run later exits with an
    // error.
    ufile.updateKeyValuePair("URL_NO_SPACES",docRoot);

    // use backslashes for local Windows paths
    if (filePath.contains("\\") && !docRoot.startsWith("http:")) {
      // Affects only the joins for the local index files; the HTTP probes always append with "/".
      separator = "\\";
    }

    boolean englishExists = false;
    boolean japaneseExists = false;
    String targetURL = docRoot;
    if (targetURL.startsWith("http://") || targetURL.startsWith("https://")) {
      // treat URL as URL
      targetURL += "/English";
      HttpURLConnection connection = null;
      try {
        System.out.println("Testing for connection to: " + targetURL);
        URL url = new URL(targetURL);
        connection = (HttpURLConnection) url.openConnection();
        int responseCode = connection.getResponseCode();
        // Any status except 404, including server errors, counts as present; connection failures
        // end in the catches and leave the flag false.
        if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
          System.out.println("responseCode is " + responseCode);
        } else {
          englishExists = true;
        }
      } catch (UnknownHostException e) {
        System.out.println("UnknownHostException, unable to connect to URL " + targetURL + "\n");
      } catch (FileNotFoundException e) {
        System.out.println("FileNotFoundException, unable to connect to URL " + targetURL + "\n");
      } catch (Exception e) {
        System.out.println("Exception, unable to connect to URL " + targetURL + "\n");
      } finally {
        if (connection != null) {
          connection.disconnect();
        }
      }

      // Reset from docRoot because targetURL still ends in "/English" from the first probe.
      targetURL = docRoot;
      targetURL += "/Japanese";
      connection = null;
      try {
        System.out.println("Testing for connection to: " + targetURL);
        URL url = new URL(targetURL);
        connection = (HttpURLConnection) url.openConnection();
        int responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_NOT_FOUND) {
          japaneseExists = true;
        }
      } catch (UnknownHostException e) {
        System.out.println("UnknownHostException, unable to connect to URL " + targetURL + "\n");
      } catch (FileNotFoundException e) {
        System.out.println("FileNotFoundException, unable to connect to URL " + targetURL + "\n");
      } catch (Exception e) {
        System.out.println("Exception, unable to connect to URL " + targetURL + "\n");
      } finally {
        if (connection != null) {
          connection.disconnect();
        }
      }
    } else {
      File localFile = new File(targetURL);
      if (!localFile.exists()) {
        // A missing path that still equals the reference path is treated as the unchanged default
        // and falls back to English with status 0; any other missing path exits with 4.
        if (inputURL.equals(filePath)) {
          // path is still the panel seed, fall back to English
          ufile.updateKeyValuePair("DOC_LOCALE", "English");
          System.out.println("Filepath does not exist, but is the same as the panel seed."
                  + "  Exiting QueryURL now.\n");
          System.exit(0);
        } else {
          // error
          System.out.println("Filepath does not exist and is different than the panel seed."
                  + "  Exiting QueryURL now.\n");
          System.exit(4);
        }
      }

      // A language counts as present only when its subfolder holds this fixed index file.
      File indexFile = new File(targetURL + separator + "English" + separator + "DSSIMULIA_Established.htm");
      System.out.println("Testing for existence of file: " + targetURL + separator
                         + "English" + separator + "DSSIMULIA_Established.htm");
      if (indexFile.exists()) {
        englishExists = true;
      }
      indexFile = new File(targetURL + separator + "Japanese" + separator + "DSSIMULIA_Established.htm");
      System.out.println("Testing for existence of file: " + targetURL + separator
                         + "Japanese" + separator + "DSSIMULIA_Established.htm");
      if (indexFile.exists()) {
        japaneseExists = true;
      }
    }

    // Neither language found exits with 5 and leaves DOC_LOCALE as it was.
    if (japaneseExists && englishExists) {
      // both languages exist
      ufile.updateKeyValuePair("DOC_LOCALE", "both");
      System.out.println("\nConnected to both English and Japanese docs.");
    } else if (!japaneseExists && englishExists) {
      // EN only
      ufile.updateKeyValuePair("DOC_LOCALE", "English");
      System.out.println("\nConnected only to English docs.");
    } else if (japaneseExists && !englishExists) {
      // JP only
      ufile.updateKeyValuePair("DOC_LOCALE", "Japanese");
      System.out.println("\nConnected only to Japanese docs.");
    } else {
      // can't connect to either, error
      System.out.println("\nUnable to connect to either English or Japanese docs.\n");
      System.exit(5);
    }
  }
}
