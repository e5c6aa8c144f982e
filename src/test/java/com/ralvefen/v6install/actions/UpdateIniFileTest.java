/*
 * Tests UpdateIniFile directly on files in a temporary folder. An empty key or value must return 1
 * and leave the file byte for byte as it was. A successful rewrite returns 0, splits each line at
 * its first equals sign, keeps the other keys and drops any line without an equals sign.
 */
package com.ralvefen.v6install.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateIniFileTest {

  @TempDir
  Path dir;

  @Test
  void emptyKeyOrValueLeavesTheFileAsItWas() throws Exception {
    Path ini = Files.writeString(dir.resolve("a.ini"), "no equals sign\n");
    UpdateIniFile file = new UpdateIniFile(ini.toFile());

    assertEquals(1, file.updateKeyValuePair("", "v"));
    assertEquals(1, file.updateKeyValuePair("k", ""));

    assertEquals("no equals sign\n", Files.readString(ini));
  }

  @Test
  void valueKeepsLaterEqualsSignsAndLinesWithoutOneAreDropped() throws Exception {
    Path ini = Files.writeString(dir.resolve("a.ini"), "a=b=c\nno equals sign\nk=old\n");

    assertEquals(0, new UpdateIniFile(ini.toFile()).updateKeyValuePair("k", "new"));

    List<String> lines = Files.readAllLines(ini);
    // Two lines remain: a=b=c survives whole and k is replaced, while the line without an equals
    // sign is gone.
    assertEquals(2, lines.size(), lines::toString);
    assertTrue(lines.containsAll(List.of("a=b=c", "k=new")), lines::toString);
  }
}
