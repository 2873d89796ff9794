package com.miterio.jvc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Random;

/**
 * A captcha picture: codeCount random letters and digits on a white ground, crossed by lineCount
 * random noise lines lineWidth pixels wide.
 */
public class ValidateCode
{

    private static final char[] CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray();

    private String code = null;

    private BufferedImage buffImg = null;

    public ValidateCode(int width, int height, int codeCount, int lineCount, int lineWidth)
    {
        Random random = new Random();
        buffImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = buffImg.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);

        g.setStroke(new BasicStroke(lineWidth));
        for (int i = 0; i < lineCount; i++)
        {
            g.setColor(new Color(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
            g.drawLine(random.nextInt(width), random.nextInt(height), random.nextInt(width),
                    random.nextInt(height));
        }

        // Each character gets an equal slot across the width, in a font as tall as most of the
        // picture.
        int slot = width / (codeCount + 1);
        ImgFontByte fonts = new ImgFontByte();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < codeCount; i++)
        {
            String ch = String.valueOf(CODE_CHARS[random.nextInt(CODE_CHARS.length)]);
            g.setFont(fonts.getFont(height * 3 / 4));
            g.setColor(new Color(random.nextInt(160), random.nextInt(160), random.nextInt(160)));
            g.drawString(ch, (i + 1) * slot - slot / 3, height * 3 / 4);
            sb.append(ch);
        }
        g.dispose();
        code = sb.toString();
    }

    public BufferedImage getBuffImg()
    {
        return buffImg;
    }

    public String getCode()
    {
        return code;
    }
}
