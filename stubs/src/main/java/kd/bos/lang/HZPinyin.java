/* Stand-in for the host platform: pinyin of Chinese text, handed on to pinyin4j. */
package kd.bos.lang;

import java.io.UnsupportedEncodingException;

import net.sourceforge.pinyin4j.PinyinHelper;

public class HZPinyin {
    /** The first letter of each character's pinyin, upper-case; other characters as they are. */
    public static String getFirstSpell(String text) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            String[] spells = PinyinHelper.toHanyuPinyinStringArray(c);
            sb.append(spells != null && spells.length > 0 ? spells[0].charAt(0) : c);
        }
        return sb.toString().toUpperCase();
    }
}
