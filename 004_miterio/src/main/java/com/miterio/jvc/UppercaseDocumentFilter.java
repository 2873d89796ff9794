/*
 * Upper-cases every string that passes through a document's insert or replace path before handing
 * it to the bypass, so typed and pasted text is stored in capitals.
 */
package com.miterio.jvc;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

class UppercaseDocumentFilter extends DocumentFilter
{

    @Override
    public void insertString(DocumentFilter.FilterBypass fb, int offset, String string,
            AttributeSet attr) throws BadLocationException
    {
        // toUpperCase without an argument follows the default locale's case rules.
        fb.insertString(offset, string.toUpperCase(), attr);
    }

    @Override
    public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text,
            AttributeSet attrs) throws BadLocationException
    {
        fb.replace(offset, length, text.toUpperCase(), attrs);
    }
}
