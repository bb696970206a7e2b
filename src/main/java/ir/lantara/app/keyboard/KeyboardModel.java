/*
 * Top of the keyboard tree: a background color and the rows of buttons.
 */
package ir.lantara.app.keyboard;

import java.util.List;

public class KeyboardModel {
    public String backgroundColor;
    public List<KeyboardRowModel> rows;
}
