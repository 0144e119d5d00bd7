/*
 * Returns each text unchanged; screens pass every label through localize.
 */
package app.core;

/**
 * Texts of the screens. The program's texts are English and no other language ships, so each
 * text is given as it is.
 */
public class Strings
{
    public String localize(String text)
    {
        return text;
    }
}
