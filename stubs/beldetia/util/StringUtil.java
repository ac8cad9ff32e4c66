/*
 * Replacement for a utility library of the maker (not the original): string helpers.
 */
package beldetia.util;

public class StringUtil {

    /**
     * Breaks a text into lines of at most <code>maxLen</code> characters at any of the
     * separator characters. A space at a break is dropped, another separator stays at
     * the end of its line; a longer word stays whole.
     */
    public static String convertToMultiLine(String text, String separators, int maxLen) {
        StringBuffer result = new StringBuffer();
        String line = "";
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (separators.indexOf(text.charAt(i)) >= 0 || i == text.length() - 1) {
                String piece = text.substring(start, i + 1);
                start = i + 1;
                if (line.length() > 0 && stripSpaces(line + piece).length() > maxLen) {
                    result.append(stripSpaces(line)).append('\n');
                    line = "";
                }
                line += piece;
            }
        }
        return result.append(line).toString();
    }

    private static String stripSpaces(String s) {
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == ' ') {
            end--;
        }
        return s.substring(0, end);
    }
}
