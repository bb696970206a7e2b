/*
 * One button within a KeyboardRowModel: its id, order and label text, plus its sizes, spacing and
 * colors.
 */
package ir.lantara.app.keyboard;

public class KeyboardButtonModel {
    public String id;
    public int order;
    public String text;
    public int width;
    public int height;
    public float textSize;
    /** 1 means left-to-right, anything else right-to-left. */
    public int textDirection;
    public String textColor;
    public int horizontalMargin;
    public int verticalMargin;
    public int horizontalPadding;
    public int verticalPadding;
    public String backgroundColor;
}
