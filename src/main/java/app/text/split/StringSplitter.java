package app.text.split;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a string on a single delimiter character without regular expressions; trailing empty entries are dropped.
 */
public final class StringSplitter {

  /**
   * For example, "a,,b,," gives ["a", "", "b"], "abc" gives ["abc"] and "," gives an empty array.
   */
  public static String[] split(String value, char delimiter) {
    final int valueLength = value.length();
    List<String> splitList = new ArrayList<String>();
    int currentStartIndex = 0;
    for (int i = 0; i < valueLength; i++) {
      if (value.charAt(i) == delimiter) {
        // Consecutive delimiters keep empty entries in the middle.
        if (currentStartIndex == i) {
          splitList.add("");
        } else {
          splitList.add(value.substring(currentStartIndex, i));
        }
        currentStartIndex = i + 1;
      }
    }

    // trailing characters handling...
    if (currentStartIndex == 0) {
      // no splits occurred
      splitList.add(value);
    } else if (currentStartIndex == valueLength) {
      // if the value ended with the delimiter, remove empty trailing entries...
      for (int j = splitList.size() - 1; j >= 0; j--) {
        // Removal walks back from the end and stops at the first non-empty entry.
        if (splitList.get(j).length() != 0) {
          break;
        }
        splitList.remove(j);
      }
    } else {
      // add last entry
      splitList.add(value.substring(currentStartIndex, valueLength));
    }

    // return array
    String[] splitArray = new String[splitList.size()];
    splitArray = splitList.toArray(splitArray);
    return splitArray;
  }

}
