/*
 * One row of a KeyboardModel: its buttons, plus row-level spacing, direction, background color and
 * a scrolling flag.
 */
package ir.lantara.app.keyboard;

import java.util.List;

public class KeyboardRowModel {
    public int order;
    public List<KeyboardButtonModel> buttons;
    public int horizontalMargin;
    public int verticalMargin;
    public int horizontalPadding;
    public int verticalPadding;
    /** 1 means left-to-right, anything else right-to-left. */
    public int direction;
    public String backgroundColor;
    public boolean isScrollbarEnabled;
}
