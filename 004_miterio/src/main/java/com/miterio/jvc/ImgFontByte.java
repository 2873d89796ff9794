/*
 * Supplies a bold AWT font of the requested point size, using one of five family names picked at
 * random, and holds a helper that turns a hex string into bytes.
 */
package com.miterio.jvc;

import java.awt.Font;
import java.util.Random;

public class ImgFontByte
{

    static String[] font_family =
    { "Sans", "Monospace", "Arial", "Gungsuh", "Consolas" };

    public Font getFont(int pt)
    {
        Font ret = null;
        try
        {
            Random r_font = new Random();
            // nextInt(23) yields 0 to 22, and % 5 folds that to an index from 0 to 4. As a result,
            // each of the first three names comes up 5 times in 23 and each of the last two 4
            // times in 23.
            String font_name = font_family[(r_font.nextInt(23) % 5)];
            ret = new Font(font_name, Font.BOLD, pt);
        }
        catch (Exception ex)
        {
            // The fallback repeats the same random pick, so a second failure is not caught and
            // leaves the method.
            Random r_font = new Random();
            String font_name = font_family[(r_font.nextInt(23) % 5)];
            ret = new Font(font_name, Font.BOLD, pt);
        }
        return ret;
    }

    private byte[] hex2byte(String str)
    {
        if (str == null)
        {
            return null;
        }

        str = str.trim();
        int len = str.length();
        // The length is checked after trimming, so surrounding spaces do not count. Null, empty
        // and odd-length input all give null.
        if (len == 0 || len % 2 == 1)
        {
            return null;
        }

        byte[] byteArr = new byte[len / 2];
        try
        {
            for (int i = 0; i < str.length(); i += 2)
            {
                // Each pair is parsed as a hex number: "ff" decodes to 255 and casts to byte -1.
                // Any pair that is not valid hex makes the whole call return null.
                String strTmp = "0x" + str.substring(i, i + 2);
                byteArr[i / 2] = (byte) Integer.decode(strTmp).intValue();
            }
            return byteArr;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private String getFontByteStr()
    {
        return null;
    }

}
