/*
 * Contract for annotations with an editable comment: sets and reads its text, colours and font
 * size, plus sizing options.
 */
package net.bririvex.nomad.data.annotation;

public interface AnnotationWithText
{
    void applyComment(String value);
    void setMaxWidth(float maxWidth);

    String getComment();
    
    void setAutoResizable(boolean value);

    void setTextBgColor(int value);
    int  getTextBgColor();

    void setTextFontColor(int value);
    int  getTextFontColor();

    void setTextFontSize(int value);
    int  getTextFontSize();
}
