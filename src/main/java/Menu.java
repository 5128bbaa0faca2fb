import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Menu instance is one menu level with its items and selection. The static part runs the shared
 * background scene behind all menus: for each scene index it picks a background animType and
 * reveals it strip by strip while the previous one fades. It then either dwells and cycles or
 * shows idle sprites.
 */
public class Menu
{
    /** Parent menu, returned to when this menu closes. */
    public Menu parent;

    /**
     * If true, opening this menu does not change the background scene.
     */
    public boolean hidden;

    /** Index of this menu in the sceneData/labelIds tables. */
    public int index;

    /** Current selection for scrollable/option menus. */
    public int selected;

    /** Title text of this menu. */
    public char[] title;

    /** Raw menu data array. data[0] = style flags, data[1..] = item IDs */
    public int[] data;

    /** Item labels. */
    public char[][] items;

    /** Width of the widest item. */
    public int width;

    /** Total height of the items. */
    public int height;

    public static final char[] CURSOR_CHAR =
        { '>' };

    /** Number of items in the menu. */
    public int itemCount;

    /**
     * Text table the labels were loaded from; used to look up option values
     * while painting.
     */
    public TextTable source;

    /** True when the menu shows a single dynamic value from pageText. */
    public boolean dynamic;

    /** Current option value per scene index; -1 while a dynamic value is unset. */
    public static int[] pageCounters = new int[42];

    /** Per-scene flags, cleared by {@link #resetRange}. */
    public static boolean[] pageDone = new boolean[23];

    /** Text of dynamic option values per scene index. */
    public static char[][] pageText = new char[23][];

    /**
     * Offset of the value column from the screen centre, as a fraction of the
     * screen width.
     */
    public static final Fixed MARGIN_RATIO = Fixed.parse("0.040");

    /**
     * The value column's offset in pixels from the screen centre, set in startAnim from
     * MARGIN_RATIO.
     */
    public static int marginX;

    /** Background Y position per animType as a fraction of the screen height. */
    static final Fixed[] animYRatios = { Fixed.parse("0.050"), Fixed.ZERO,
            Fixed.parse("0.028"), Fixed.ZERO, Fixed.ZERO };

    /** Reveal direction per animType; 4 reveals the image from its right edge. */
    static final int[] animFrames = { 8, 8, 4, 8, 4 };

    /** RGB highlight color per animType. */
    static final int[] animColors = { 1787000, 13700703, 16405025, 3972320,
            12368951 };

    /** Pre-loaded background images indexed by animType. */
    public static Image[] images;

    /**
     * Sprites shown while the background is idle.
     */
    public static Sprites sprites;

    /**
     * Label text of the current scene.
     */
    public static char[] label;

    /**
     * Currently active menu index. -1 means none. Set via
     * {@link #startAnim} when a new menu gets focus.
     */
    public static int curIndex = -1;

    /** Index into {@link #images} for the current background; -1 for none. */
    public static byte curAnim = -1;

    /** Previous animType, used for visual transitions between animations. */
    public static byte prevAnim = -1;

    /**
     * Screen Y position of the current animation's background.
     */
    public static int curY;

    /**
     * Previous animation's Y position, used while the old background fades.
     */
    public static int prevY;

    /**
     * X position of the animated menu label, updated during the reveal.
     */
    public static int labelX;

    /** Y position of the animated menu label. */
    public static int labelY;

    /**
     * Anchor flags for the label.
     */
    public static int labelFlags;

    /** X position for the hint text. */
    public static int hintX;

    /** Y position for the hint text. */
    public static int hintY;

    /**
     * Anchor flags for the hint position.
     */
    public static int hintFlags;

    /**
     * Packed RGB for the current animation's highlight color.
     */
    public static int highlightColor;

    /** Fade step of the previous background (0..4). */
    public static int shineFrame;

    /**
     * Visible width of the incoming background; grows by
     * {@link #frameWidth} per tick until the whole image is shown.
     */
    public static int visibleWidth;

    /** Time of the last fade step. */
    public static long lastShine;

    /**
     * Dwell time after fully entering an animType (before advancing to
     * the next one); also the lifetime of a finished idle sprite.
     */
    public static int stateDuration = 1500;

    /**
     * Menu definitions: [flags, item ids...]. See {@link #loadItem} for the
     * flag bits.
     */
    public static final int[][] sceneData = { { 152, 153, 156, 154, 155, 157 },
            { 124, 125, 126, 127, 128 }, { 8316, 125, 126, 127, 128 },
            { 8321, 130, 131 }, { 8324, 133, 134 }, { 8327, 136, 137, 138 },
            { 8331, 140, 141, 142 }, { 8335, 144, 145, 146, 147 },
            { 148, 149, 150 }, { 24754, 41, 1, 21 }, { 24756, 20, 0, 5 },
            { 8373, 182, 183, 184, 185, 186, 187, 188, 189, 190, 191 },
            { 8384, 193, 194 }, { 8387, 196, 197 }, { 24774, 10, 1, 10 },
            { 8391, 100, 101, 102, 103, 104, 105, 106, 107 },
            { 8393, 202, 203, 204 },
            { 8355, 100, 101, 102, 103, 104, 105, 106, 107 },
            { 24740, 41, 1, 21 }, { 8357, 166, 167 }, { 8360, 169, 170, 171 },
            { 24748, 99, 1, 10 }, { 8417, 226, 227 },
            { 90, 205, 4130, 158, 4136, 4125, 4132, 96, 97, 98 },
            { 90, 205, 4130, 158, 4136, 4125, 4132, 96, 98 },
            { 99, 100, 101, 102, 104, 105, 106 },
            { 108, 109, 4125, 4136, 4132, 113 },
            { 108, 109, 4125, 4136, 4132, 57 },
            { 152, 153, 154, 155, 157, 156 },
            { 114, 4098, 4099, 4100, 4101, 4102, 4103, 122, 4129 },
            { 158, 109, 110, 4129 }, { 160, 223, 4118, 224 },
            { 162, 4113, 4114, 4115, 4116, 4117, 224 },
            { 162, 4113, 4114, 4115, 4116, 4117 }, { 173, 175, 176 },
            { 177, 4105, 4106, 4107, 4108, 4109, 4110, 4111, 4112, 224 },
            { 207, 208, 4133, 4134, 4135, 222 }, { 209, 210, 211 },
            { 212, 213, 100, 101, 102, 103, 104, 105, 106 },
            { 214, 215, 216, 217, 218, 219, 220, 221 }, { 93, 438, 439 },
            { 205, 109, 110 } };

    /** Additional menu definitions in the same layout as sceneData. */
    public static final int[][] sceneEntries = { { 32768, 228, 229, 230 },
            { 32768, 231 }, { 32769, 233, 232 }, { 32769, 235, 234 } };

    /**
     * Current animation sub-state: 0 reveal then dwell, 1 idle with sprites,
     * 2 reveal then idle, 3 dwell.
     */
    public static byte animState;

    /**
     * Static initializers run in textual order, so this block must stay below sceneData,
     * pageCounters, pageDone and pageText. Moved above them, it would index arrays that are still
     * null.
     */
    static
    {
        // Marks every dynamic option (flag 0x4000) as unset, with a "---" placeholder, and puts
        // every other option on its first row. All dynamic rows in sceneData have indexes below
        // 23, the length of pageText.
        resetRange(0, pageCounters.length);
    }

    /**
     * Create an empty menu.
     *
     * @param parent
     *            the parent menu (may be {@code null}).
     */
    public Menu(Menu parent)
    {
        this.parent = parent;
        this.hidden = false;
        this.width = 0;
        this.height = 0;
        this.selected = 0;
        this.title = null;
        this.index = 0;
    }

    /**
     * Load a menu from a {@link TextTable} using an index into the data
     * table, and start its background scene.
     *
     * <pre>
     * data layout: data[0] = style flags, data[1..] = item IDs
     * flags &amp; 0x2000 = opening the menu does not change the scene
     * flags &amp; 0x4000 = dynamic content shown from pageText (data[3] = initial value)
     * flags &amp; 0x8000 = initial selected item = flags &amp; 0xFFF
     * id &amp; 0x1000 = item linked to an option entry; low 12 bits = its sceneData index
     * </pre>
     *
     * @param source
     *            the {@link TextTable} containing menu strings.
     * @param index
     *            the scene index of this menu.
     * @param data
     *            the data array for this menu [flags, id0, id1, ...].
     * @param parent
     *            the parent menu for the back-stack.
     */
    public static Menu loadItem(TextTable source, int index, int[] data,
            Menu parent)
    {
        if (source == null || data == null)
        {
            return null;
        }

        Menu item = new Menu(parent);
        item.index = index;
        int flags = data[0];
        // Flag 0x2000 marks an option menu: opening it keeps the current background, and latch
        // stores its selection.
        if ((flags & 8192) != 0)
        {
            item.hidden = true;
        }

        // The low 12 bits of the flags are the title text id. With 0x8000 the same bits also give
        // the initial selection, so {32769, ...} has title id 1 and selects row 1.
        item.title = source.get(flags & 4095);
        item.items = new char[data.length - 1][];

        // Dynamic menus carry no item labels. Items keeps data.length - 1 null slots, width and
        // height stay 0, and paint draws pageText[index] as their single row.
        if ((flags & 16384) != 0)
        {
            item.dynamic = true;
            // Only an unset counter (-1 from resetRange) takes the initial value data[3], so a
            // value chosen earlier survives reopening the menu.
            if (pageCounters[index] < 0)
            {
                pageCounters[index] = data[3];
            }
        }
        else
        {
            for (int i = 1; i < data.length; i++)
            {
                int id = data[i];
                char[] text;

                if ((id & 4096) != 0)
                {
                    // The low 12 bits name another sceneData row. That row's title becomes this
                    // item's label, and its value text is refreshed from its current counter; for
                    // example, 4130 links to row 34. A null page keeps the text already stored.
                    int scene = id & 4095;
                    text = source.get(sceneData[scene][0] & 4095);
                    char[] page = GameController.formatOption(scene,
                            pageCounters[scene], false, false);
                    if (page != null)
                    {
                        pageText[scene] = page;
                    }
                }
                else
                {
                    text = source.get(id);
                }

                item.items[i - 1] = text;
                int[] ex = GameController.textRenderer.getBounds(text,
                        0, text.length);
                if (ex[0] > item.width)
                {
                    item.width = ex[0];
                }
                // Width is the widest label; height is the sum of all label heights.
                item.height += ex[2];
            }
        }

        item.source = source;
        item.data = data;

        int selectedValue = 0;
        // For dynamic menus, selected holds the option value itself, not a row index.
        if (item.dynamic)
        {
            selectedValue = pageCounters[item.index];
        }
        else if ((flags & 32768) != 0)
        {
            selectedValue = flags & 4095;
        }

        item.selected = selectedValue;
        item.itemCount = item.items.length;

        startAnim(item);

        return item;
    }

    /**
     * Build a menu from plain item texts. With flag bit 1 set, each item is
     * framed by "&lt; " and " &gt;" arrows towards its neighbours.
     */
    public static Menu fromItems(char[][] items, Menu parent, int flags)
    {
        Menu menu = new Menu(parent);
        int itemCount = 0;

        if (items == null)
        {
            // A null list still yields one blank item, so itemCount is never 0.
            menu.items = new char[1][];
            menu.items[0] = new char[] { ' ' };
            itemCount = 1;
        }
        else
        {
            for (int i = 0; i < items.length; ++i)
            {
                if (items[i] != null)
                {
                    itemCount++;
                }
            }

            menu.items = new char[itemCount][];

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < items.length; ++i)
            {
                if (items[i] == null)
                {
                    break;
                }

                // Arrows point to neighbours only: for three items A, B and C the rows read "A >",
                // "< B >" and "< C".
                if ((flags & 1) != 0)
                {
                    TextTable.appendChars(sb, items[i]);
                    if (i > 0)
                    {
                        TextTable.prepend("< ", sb);
                    }
                    if (i < itemCount - 1)
                    {
                        TextTable.append(sb, " >");
                    }
                    menu.items[i] = TextTable.bufferToChars(sb);
                }
                else
                {
                    menu.items[i] = items[i];
                }
            }
        }

        menu.data = null;
        menu.itemCount = menu.items.length;
        return menu;

    }

    /**
     * Unlink this menu from the display, resetting animation state if
     * no parent remains.
     *
     * @return the parent menu.
     */
    public Menu close()
    {
        // Cleared so that setItem, setSelected, paint, paintItem and getValue on a closed menu
        // return early.
        this.items = null;
        this.data = null;
        if (this.parent != null)
        {
            // Returning restores the parent's background scene, unless the parent is hidden or its
            // scene is already current.
            startAnim(this.parent);
        }
        else
        {
            // Clearing curIndex lets the next startAnim run even for the same scene index.
            Menu.curIndex = -1;
        }
        return this.parent;
    }

    public void setItem(int index, char[] text)
    {
        if (this.items == null || text == null)
        {
            return;
        }
        if (index >= 0 && index < this.items.length)
        {
            this.items[index] = text;
        }
    }

    public int getSelected()
    {
        return this.selected;
    }

    public void setSelected(int index)
    {
        if (this.items == null)
        {
            return;
        }
        if (index >= 0 && index < this.items.length)
        {
            this.selected = index;
        }
    }

    /**
     * Store the selection as the option value if this menu edits an option.
     *
     * @return {@code true} if this menu is an option menu.
     */
    public boolean latch()
    {
        // Whether a menu edits an option is read from the sceneData row at this.index, not from
        // this.data. Dynamic options keep their value in pageCounters, so only row-based options
        // store the selection here.
        if ((Menu.sceneData[this.index][0] & 8192) != 0)
        {
            if (!this.dynamic)
            {
                Menu.pageCounters[this.index] = this.selected;
            }
            return true;
        }
        return false;
    }

    public int getValue()
    {
        // Menus built by fromItems and closed menus have no data.
        if (this.data == null)
        {
            return -1;
        }
        // Dynamic menus return the option value. Others return the selected row's item id, which
        // may still carry the 0x1000 link bit.
        if (this.dynamic)
        {
            return Menu.pageCounters[this.index];
        }
        return this.data[this.selected + 1];
    }

    /**
     * Advance the selected row up or down in a scrollable/option menu.
     *
     * @param upKey
     *            key to move selection up.
     * @param downKey
     *            key to move selection down.
     * @param activeKeys
     *            current key mask.
     * @return {@code true} if the key was consumed.
     */
    public boolean handleKey(int upKey, int downKey, int activeKeys)
    {
        // Dynamic menus leave the keys to the caller.
        if (this.data != null && (this.data[0] & 16384) != 0)
        {
            return false;
        }
        if ((activeKeys & upKey) != 0)
        {
            // The selection clamps at both ends; there is no wraparound.
            this.selected = this.selected > 0 ? this.selected - 1 : 0;
            Device.clearKey(upKey);
            return true;
        }
        if ((activeKeys & downKey) != 0)
        {
            this.selected = this.selected < this.itemCount - 1 ? this.selected + 1
                    : this.selected;
            Device.clearKey(downKey);
            return true;
        }
        return false;
    }

    public void measure(BitmapFont fontRef, char[] title)
    {
        int[] bounds = fontRef.getBounds(title, 0, title.length);
        if (bounds[0] > this.width)
        {
            this.width = bounds[0];
        }
        // Width only grows, but height is replaced by the title height rather than added to.
        this.height = bounds[2];
    }

    /**
     * Paint the items with the selection highlight. Items linked to an
     * option also show the option's current value in a second column.
     *
     * @param g
     *            the graphics context.
     * @param fontRef
     *            the font to use.
     * @param x
     *            anchor X position.
     * @param y
     *            anchor Y position.
     * @param flags
     *            text anchor flags.
     * @param bForceExact
     *            {@code true} to draw a frame and use a smaller highlight padding.
     * @return the Y position of the selected row.
     */
    public int paint(Graphics g, BitmapFont fontRef, int x, int y, int flags,
            boolean bForceExact)
    {
        if (g == null)
        {
            return -1;
        }
        if (fontRef == null)
        {
            return -1;
        }
        if (this.items == null)
        {
            return -1;
        }

        /*
         * Draw the frame around the items.
         */
        if (bForceExact)
        {
            g.setColor(0);
            // The frame spans 4 px on either side of the widest item and starts 2 px below y.
            g.fillRect(x - 4, y + 2, this.width + 8, this.height);
            g.setColor(16777215);
            g.drawRect(x - 4, y + 2, this.width + 8, this.height);
        }

        // The highlight is 2 px shorter than a row and starts 4 px below the row's y.
        int yMark = fontRef.getLineSpacing() - 2;
        int offsetY = -1;

        // Dynamic menus draw one row, the value from pageText.
        int sz = dynamic ? 1 : items.length;
        for (int i = 0; i < sz; ++i)
        {
            if (i == selected)
            {
                /*
                 * Draw the selection box.
                 */
                g.setColor(highlightColor);

                int pad = bForceExact ? 3 : 4;
                // Box width is the item width plus padding on both sides plus 1; width 60 and pad
                // 4 give 69. The branches below place the box so the padding surrounds the text: x
                // - 69 + 4 for RIGHT, x - 34 for HCENTER, x - 4 otherwise.
                int w = this.width + (pad << 1) + 1;
                offsetY = y + 4;

                int boxX;
                if ((flags & Graphics.RIGHT) == Graphics.RIGHT)
                {
                    boxX = x - w + pad;
                }
                else if ((flags & Graphics.HCENTER) == Graphics.HCENTER)
                {
                    boxX = x - (w >> 1);
                }
                else
                {
                    boxX = x - pad;
                }

                g.fillRect(boxX, offsetY, w, yMark);
            }

            int id = data == null ? 0 : data[i + 1];

            /*
             * Items linked to an option show its current value.
             */
            if ((id & 4096) != 0)
            {
                int param = id & 4095;
                int f = Menu.sceneData[param][0];
                // Only option scenes (0x2000) show a value column.
                if ((f & 8192) != 0)
                {
                    char[] txt;

                    /*
                     * Dynamic values come from pageText.
                     */
                    if ((f & 16384) != 0)
                    {
                        txt = Menu.pageText[param];
                    }
                    else
                    {
                        // A row-based value is the text id at the counter's row of the linked
                        // scene, so that counter must stay below the scene's item count.
                        id = Menu.sceneData[param][pageCounters[param] + 1];
                        txt = source.get(id);
                    }
                    // The value column is placed from the screen centre, independent of x.
                    int sx = (Device.width >> 1) + Menu.marginX;

                    if (i == selected)
                    {
                        // Behind the value, the selected row's highlight extends from the item
                        // column to the right screen edge.
                        g.fillRect(x + this.width, offsetY,
                                Device.width - (x + this.width), yMark);
                    }
                    fontRef.drawText(g, txt, sx, y, flags);
                }
            }

            /*
             * Write the text block.
             */
            char[] txt;

            if (dynamic)
            {
                txt = Menu.pageText[index];
            }
            else
            {
                txt = items[i];
            }

            fontRef.drawText(g, txt, x, y, flags);

            y += fontRef.getLineSpacing();
        }

        // This is the y of the selected row. If no row matches selected, offsetY stays -1 and this
        // returns -5.
        return offsetY - 4;
    }

    /**
     * Paint only the text of the currently selected item, without the frame
     * or highlight.
     *
     * @param g
     *            the graphics context.
     * @param fontRef
     *            the font to use.
     * @param x
     *            anchor X position.
     * @param y
     *            anchor Y position.
     * @param flags
     *            text anchor flags.
     */
    public void paintItem(Graphics g, BitmapFont fontRef, int x, int y, int flags)
    {
        if (g == null)
        {
            return;
        }
        if (fontRef == null)
        {
            return;
        }
        if (this.items == null)
        {
            return;
        }
        // An out-of-range selection is reset to 0, and nothing is drawn this call.
        if (this.selected >= this.items.length)
        {
            this.selected = 0;
            return;
        }
        fontRef.drawText(g, this.items[this.selected], x, y, flags);
    }

    /**
     * Start a new menu scene: pick the animType for the menu index, compute
     * the background, label and hint positions, and load the label text.
     * <p>
     * Called when the user navigates to a different menu index.
     * </p>
     *
     * @param menu
     *            the menu triggering the animation.
     */
    public static void startAnim(Menu menu)
    {
        if (menu.hidden)
        {
            return;
        }

        // Recomputed before the same-scene check, so the value column follows the current screen
        // width even when the scene does not change. For example, 0.040 of a 240 px screen is
        // about 9.6 px.
        marginX = Fixed.mul(MARGIN_RATIO, Fixed.fromInt(Device.width)).toInt();

        // Opening the scene that is already shown keeps its animation running instead of
        // restarting it.
        if (menu.index == curIndex)
        {
            return;
        }

        // Every per-scene table (animTypes, labelIds, labelFlagsTable, labelYRatios,
        // hintFlagsTable, hintYRatios) has 42 entries, one per sceneData row. Only animTypes is
        // checked here, so all of them must stay the same length.
        if (images == null || menu.index < 0
                || menu.index >= animTypes.length)
        {
            return;
        }

        // The outgoing background and its position are kept so drawBackground can fade it out
        // under the incoming one.
        prevAnim = curAnim;
        prevY = curY;

        curIndex = menu.index;
        curAnim = animTypes[curIndex];

        highlightColor = animColors[curAnim];
        curY = Fixed.mul(Fixed.fromInt(Device.height),
                animYRatios[curAnim])
                .toInt();
        // Bottom-anchored backgrounds (BOTTOM, 32) measure their ratio up from the bottom edge.
        // With ratio 0 the image sits on the screen's bottom edge.
        if ((animFlags[curAnim] & Graphics.BOTTOM) == Graphics.BOTTOM)
        {
            curY = Device.height - curY;
        }

        if (labelIds[curIndex] < 0)
        {
            label = null;
        }
        else
        {
            label = GameController.textBundle.get(labelIds[curIndex]);
        }

        labelFlags = labelFlagsTable[curIndex];

        labelY = Fixed.mul(
                Fixed.fromInt(Device.height),
                labelYRatios[curIndex])
                .toInt();
        // HCENTER (1) labels get X at the right screen edge. Otherwise X is 0.113 of the width,
        // about 27 px on a 240 px screen, or 240 - 27 measured from the right with RIGHT (8).
        if ((labelFlagsTable[curIndex] & Graphics.HCENTER) == Graphics.HCENTER)
        {
            labelX = Device.width;
        }
        else
        {
            labelX = Fixed.mul(
                    Fixed.fromInt(Device.width), labelXRatio)
                    .toInt();
            if ((labelFlagsTable[curIndex] & Graphics.RIGHT) == Graphics.RIGHT)
            {
                labelX = Device.width - labelX;
            }
        }

        hintFlags = hintFlagsTable[curIndex];
        hintY = Fixed.mul(
                Fixed.fromInt(Device.height),
                hintYRatios[curIndex])
                .toInt();
        if ((hintFlagsTable[curIndex] & Graphics.HCENTER) == Graphics.HCENTER)
        {
            hintX = Device.width;
        }
        else
        {
            hintX = Fixed.mul(
                    Fixed.fromInt(Device.width), hintXRatio)
                    .toInt();
            if ((hintFlagsTable[curIndex] & Graphics.RIGHT) == Graphics.RIGHT)
            {
                hintX = Device.width - hintX;
            }
        }

        // Reaching a scene that shares the current background skips the reveal and goes straight
        // to idle sprites. The scroll and fade state below are then left as they were.
        if (curAnim == prevAnim)
        {
            animState = 1;
        }
        else
        {
            animState = 2;
        }

        if (animState == 1)
        {
            return;
        }

        // Reveal direction 4 starts with the rightmost frameWidth strip and widens leftwards.
        // Other values start at the left edge.
        if (animFrames[curAnim] == 4)
        {
            scrollX = images[curAnim].getWidth() - frameWidth;
        }
        else
        {
            scrollX = 0;
        }

        visibleWidth = frameWidth;
        shineFrame = 0;

        // This is the fraction of the remaining reveal covered per tick. The reveal takes
        // (imageWidth - frameWidth) / frameWidth ticks: a 240 px image with 16 px steps gives 14
        // ticks and bgDist 16/224, so the label step below is its travel distance divided by 14.
        // The image must be wider than frameWidth, or the divisor is zero.
        Fixed bgDist = Fixed.div(Fixed.fromInt(frameWidth),
                Fixed.fromInt(images[curAnim].getWidth()
                        - frameWidth));

        // A left-anchored label starts off the left edge at minus its width and travels its width
        // plus the target X. A target of 27 and a width of 60 move it about 6 px per tick, ending
        // near 27 when the image is fully shown.
        if ((labelFlags & Graphics.LEFT) == Graphics.LEFT)
        {
            int xStart = labelX;
            labelX = -GameController.textRenderer.charsWidth(label, 0,
                    label.length);
            scrollStep = Fixed.mul(bgDist,
                    Fixed.fromInt(xStart
                            + GameController.textRenderer.charsWidth(label,
                                    0, label.length)))
                    .toInt();
        }
        else
        {
            // Otherwise the label starts one width beyond the right edge and moves left by the
            // mirrored distance, so scrollStep is negative.
            int xStart = Device.width - labelX;
            labelX = Device.width
                    + GameController.textRenderer.charsWidth(label, 0,
                            label.length);
            scrollStep = -Fixed.mul(bgDist,
                    Fixed.fromInt(xStart
                            + GameController.textRenderer.charsWidth(label,
                                    0, label.length)))
                    .toInt();
        }
    }

    /**
     * Explicitly set the current animType by value (0–4), skipping the
     * menu-index lookup of {@link #startAnim}. {@code -1} switches to the
     * idle sprite state.
     *
     * @param animType
     *            the animType index (0–4) or {@code -1} for no background.
     */
    public static void setAnim(byte animType)
    {
        // Explicit switches reveal and then dwell (state 0), which drives the background cycle in
        // update.
        animState = 0;
        prevAnim = curAnim;
        prevY = curY;
        curAnim = animType;
        // -1 shows no background and starts the idle sprites at once.
        if (curAnim == -1)
        {
            animState = 1;
            randomize();
            return;
        }

        curY = Fixed.mul(Fixed.fromInt(Device.height),
                animYRatios[curAnim])
                .toInt();
        if ((animFlags[curAnim] & Graphics.BOTTOM) == Graphics.BOTTOM)
        {
            curY = Device.height - curY;
        }

        if (animFrames[curAnim] == 4)
        {
            scrollX = images[curAnim].getWidth() - frameWidth;
        }
        else
        {
            scrollX = 0;
        }

        visibleWidth = frameWidth;
        shineFrame = 0;
    }

    /**
     * Advance the background reveal, fade, dwell or idle sprites by one tick.
     */
    public static void update()
    {
        switch (animState)
        {
        case 0:
        case 2:
            if (curAnim < 0)
            {
                // With no background there is nothing to reveal or fade.
                break;
            }

            /*
             * Reveal the background image.
             */
            if (visibleWidth < images[curAnim].getWidth())
            {
                // Right-edge reveals move the strip's left edge back by the same step the width
                // grows.
                if (animFrames[curAnim] == 4)
                {
                    scrollX -= frameWidth;
                }

                visibleWidth += frameWidth;
                Menu.labelX += Menu.scrollStep;

                // A scene change (state 2) settles into idle sprites. State 0 starts the dwell
                // timer instead.
                if (visibleWidth >= images[curAnim].getWidth())
                {
                    if (animState == 2)
                    {
                        animState = 1;
                        randomize();
                    }
                    else
                    {
                        stateSince = System.currentTimeMillis();
                        animState = 3;
                    }
                }
            }

            /*
             * Step the fade of the previous background.
             */
            if (shineFrame < 4
                    && System.currentTimeMillis()
                            - lastShine > shineInterval)
            {
                // The fade is timed rather than tick-based: one step per shineInterval ms. It runs
                // alongside the reveal, and after four steps (at least 320 ms) the old image is no
                // longer drawn.
                shineFrame++;
                lastShine = System.currentTimeMillis();
            }
            break;

        case 1:
            Menu.advance();
            break;

        case 3:
            // After the dwell, the next animType is revealed, wrapping from 4 back to 0, so state
            // 0 cycles through all five backgrounds.
            if (System.currentTimeMillis() - stateSince > stateDuration)
            {
                byte t = (byte) (curAnim + 1);

                if (t >= 5)
                {
                    t = 0;
                }

                setAnim(t);
                animState = 0;
            }
            break;
        }
    }

    /**
     * Draw the background and the scene label.
     *
     * @param g
     *            the graphics context.
     * @return {@code true} if the animation is in the idle sprite state.
     */
    public static boolean renderFrame(Graphics g)
    {
        // The background is drawn first so the label appears over it.
        drawBackground(g);
        drawLabel(g, label, labelX, labelY, labelFlags);
        return animState == 1;
    }

    /**
     * Draw the label text with a horizontal underline in white.
     *
     * @param g
     *            the graphics context.
     * @param text
     *            the label text.
     * @param bx
     *            X anchor for the text.
     * @param to
     *            Y anchor for the text.
     * @param td
     *            text flags.
     */
    public static void drawLabel(Graphics g, char[] text, int bx, int to,
            int td)
    {
        if (text == null)
        {
            return;
        }

        GameController.textRenderer.drawText(g, text, bx, to, td);

        int yStart = to + GameController.textRenderer.getBaseline();
        int xStart;
        int xEnd;
        // The underline joins the text to the nearest screen edge. For LEFT it runs from 0 to the
        // text's end; otherwise it runs from the text's start to the right edge.
        if ((td & Graphics.LEFT) == Graphics.LEFT)
        {
            xStart = 0;
            xEnd = bx
                    + GameController.textRenderer.charsWidth(text, 0,
                            text.length);
        }
        else
        {
            xStart = bx
                    - GameController.textRenderer.charsWidth(text, 0,
                            text.length);
            xEnd = Device.width;
        }
        g.setColor(16777215);
        g.drawLine(xStart, yStart, xEnd, yStart);
    }

    /**
     * Clear the screen and draw the background for the current state:
     * <ul>
     * <li>{@code animState 0/2}: the fading previous image and the visible
     * part of the incoming image.</li>
     * <li>{@code animState 1/3}: the full image; in state 1 also the idle
     * sprites.</li>
     * </ul>
     *
     * @param g
     *            the graphics context.
     */
    public static void drawBackground(Graphics g)
    {
        if (images == null)
        {
            return;
        }

        // The whole screen is cleared each frame, since backgrounds cover only part of it.
        g.setColor(0);
        g.fillRect(0, 0, Device.width, Device.height);

        switch (animState)
        {
        case 0:
        case 2:
            /*
             * The retreating image.
             */
            if (prevAnim >= 0 && shineFrame < 4)
            {
                g.drawImage(images[prevAnim], 0, prevY, Graphics.LEFT
                        | animFlags[prevAnim]);

                // For bottom-anchored images prevY is the bottom edge, so the shadow tiles start
                // one image height above it to cover the same area.
                int l = 0;

                if (animFlags[prevAnim] == Graphics.BOTTOM)
                {
                    l = images[prevAnim].getHeight();
                }

                GameController.drawShadowTiles(g, 0, prevY - l,
                        images[prevAnim].getWidth(),
                        images[prevAnim].getHeight(),
                        shineFrame);
            }

            /*
             * The approaching image.
             */
            if (curAnim < 0)
            {
                break;
            }

            // Source and destination X are both scrollX, so the image is wiped in place rather
            // than slid: revealed pixels already sit where they end up.
            Sprites.drawRegion(g, images[curAnim], scrollX, curY,
                    scrollX, 0, visibleWidth,
                    images[curAnim].getHeight(),
                    Graphics.LEFT | animFlags[curAnim], 0);
            break;

        case 1:
        case 3:

            /*
             * The current image.
             */
            if (curAnim >= 0)
            {
                Sprites.drawRegion(g, images[curAnim], 0, curY, 0, 0,
                        images[curAnim].getWidth(),
                        images[curAnim].getHeight(),
                        Graphics.LEFT | animFlags[curAnim], 0);
            }

            /*
             * Idle sprites.
             */
            if (animState == 1)
            {
                Menu.drawSprites(g);
            }
            break;
        }
    }

    public static void randomize()
    {
        int typeBase;

        if (curAnim < 0)
        {
            // With no background, the sprite block is picked at random among the five animTypes.
            typeBase = Math.abs(Device.random.nextInt()) % 5
                    * spriteTypeCount;
        }
        else
        {
            typeBase = curAnim * spriteTypeCount;
        }

        // Each animType owns spriteTypeCount consecutive sprite types; curAnim 2 with 4 per type
        // picks from 8 to 11.
        spriteType = typeBase + Math.abs(Device.random.nextInt())
                % spriteTypeCount;
        // -1 means no frame is drawn until advance steps to frame 0.
        spriteFrame = -1;

        if (curAnim < 0)
        {
            spriteY = Math.abs(Device.random.nextInt())
                    % (Device.height - sprites
                            .getFrameHeight(spriteType))
                    + (sprites.getFrameHeight(spriteType) >> 1);
        }
        else
        {
            // Sprites go in the band the background leaves free, so h must exceed the frame
            // height. Y falls between half a frame height and h minus half a frame height.
            int h = Device.height - images[curAnim].getHeight();
            spriteY = Math.abs(Device.random.nextInt())
                    % (h - sprites.getFrameHeight(spriteType))
                    + (sprites.getFrameHeight(spriteType) >> 1);

            // A top-anchored (16) background covers the top of the screen, so the band starts
            // below it.
            if (animFlags[curAnim] == Graphics.TOP)
            {
                spriteY += images[curAnim].getHeight();
            }
        }

        spriteX = Math.abs(Device.random.nextInt())
                % (Device.width - sprites.getFrameWidth(spriteType))
                + (sprites.getFrameWidth(spriteType) >> 1);

        spriteSince = System.currentTimeMillis();
    }

    public static void advance()
    {
        // Past the last frame, the finished sprite stays for stateDuration before a new one is
        // picked.
        if (spriteFrame >= sprites.getFrameCount(spriteType))
        {
            if (System.currentTimeMillis()
                    - spriteSince > stateDuration)
            {
                Menu.randomize();
            }
        }
        else if (System.currentTimeMillis() - spriteSince > 600L)
        {
            // Frames step every 600 ms.
            spriteFrame++;
            spriteSince = System.currentTimeMillis();
        }
    }

    public static void drawSprites(Graphics g)
    {
        if (spriteType >= 0)
        {
            int xFrames;
            if (spriteFrame >= sprites.getFrameCount(spriteType))
            {
                xFrames = sprites.getFrameCount(spriteType) - 1;
            }
            else
            {
                xFrames = spriteFrame;
            }
            // Frames are drawn cumulatively at the same spot, from 0 up to the current one, so a
            // finished sprite shows all of them.
            for (int i = 0; i <= xFrames; ++i)
            {
                sprites.paint(g, spriteType, i, spriteX,
                        spriteY, Graphics.HCENTER | Graphics.VCENTER,
                        sprites.getMode(spriteType));
            }
        }
    }

    public static void resetRange(int start, int count)
    {
        // start + count must not exceed the 42 sceneData rows.
        for (int i = start; i < start + count; ++i)
        {
            if (i < 22)
            {
                pageDone[i] = false;
            }
            if ((sceneData[i][0] & 16384) != 0)
            {
                // -1 marks a dynamic value as unset so loadItem seeds it from data[3]. The "---"
                // placeholder is shown until a page text is stored.
                pageCounters[i] = -1;
                pageText[i] = "---".toCharArray();
            }
            else
            {
                // Row-based options restart on their first row.
                pageCounters[i] = 0;
            }
        }
    }

    /** Label movement per reveal tick. */
    public static int scrollStep;

    /** Number of sprite variants available per animType (one random pick per idle). */
    public static int spriteTypeCount = 4;

    /** Active sprite type (animType * spriteTypeCount + random offset). */
    public static int spriteType;

    /** Current sprite frame number (-1 = not yet started). */
    public static int spriteFrame;

    /** Sprite X position on screen (random). */
    public static int spriteX;

    /** Sprite Y position on screen (random). */
    public static int spriteY;

    /** Time of the last sprite step (for timed expiry). */
    public static long spriteSince;

    /**
     * Label Y position per scene index as a fraction of the screen height.
     */
    public static final Fixed[] labelYRatios = { Fixed.parse("0.420"),
            Fixed.parse("0.040"), Fixed.parse("0.644"), Fixed.parse("0.644"),
            Fixed.parse("0.644"), Fixed.parse("0.644"), Fixed.parse("0.644"),
            Fixed.parse("0.644"), Fixed.parse("0.040"), Fixed.parse("0.420"),
            Fixed.parse("0.420"), Fixed.parse("0.420"), Fixed.parse("0.420"),
            Fixed.parse("0.420"), Fixed.parse("0.420"), Fixed.parse("0.420"),
            Fixed.parse("0.420"), Fixed.parse("0.644"), Fixed.parse("0.644"),
            Fixed.parse("0.644"), Fixed.parse("0.644"), Fixed.parse("0.644"),
            Fixed.parse("0.320"), Fixed.parse("0.644"), Fixed.parse("0.644"),
            Fixed.parse("0.644"), Fixed.parse("0.040"), Fixed.parse("0.040"),
            Fixed.parse("0.644"), Fixed.parse("0.420"), Fixed.parse("0.040"),
            Fixed.parse("0.320"), Fixed.parse("0.040"), Fixed.parse("0.040"),
            Fixed.parse("0.680"), Fixed.parse("0.420"), Fixed.parse("0.040"),
            Fixed.parse("0.040"), Fixed.parse("0.040"), Fixed.parse("0.040"),
            Fixed.parse("0.040"), Fixed.parse("0.320") };

    /**
     * Hint Y position per scene index as a fraction of the screen height.
     */
    public static final Fixed[] hintYRatios = { Fixed.parse("0.500"),
            Fixed.parse("0.120"), Fixed.parse("0.580"), Fixed.parse("0.580"),
            Fixed.parse("0.580"), Fixed.parse("0.580"), Fixed.parse("0.580"),
            Fixed.parse("0.580"), Fixed.parse("0.120"), Fixed.parse("0.500"),
            Fixed.parse("0.500"), Fixed.parse("0.500"), Fixed.parse("0.500"),
            Fixed.parse("0.500"), Fixed.parse("0.500"), Fixed.parse("0.500"),
            Fixed.parse("0.500"), Fixed.parse("0.580"), Fixed.parse("0.580"),
            Fixed.parse("0.580"), Fixed.parse("0.580"), Fixed.parse("0.580"),
            Fixed.parse("0.400"), Fixed.parse("0.515"), Fixed.parse("0.515"),
            Fixed.parse("0.580"), Fixed.parse("0.120"), Fixed.parse("0.120"),
            Fixed.parse("0.580"), Fixed.parse("0.500"), Fixed.parse("0.120"),
            Fixed.parse("0.400"), Fixed.parse("0.120"), Fixed.parse("0.120"),
            Fixed.parse("0.750"), Fixed.parse("0.500"), Fixed.parse("0.120"),
            Fixed.parse("0.120"), Fixed.parse("0.120"), Fixed.parse("0.120"),
            Fixed.parse("0.120"), Fixed.parse("0.500") };

    /**
     * Label anchor flags per scene index. Bit 1 puts the label at the right
     * screen edge, bit 8 measures its X offset from the right, and bit 4
     * slides it in from the left instead of the right.
     */
    public static final byte[] labelFlagsTable = { 4, 4, 1, 1, 1, 1, 1, 1, 4, 4,
            4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
            4, 8, 4, 8, 8, 8, 8, 4, 4 };

    /** Background animType per scene index. */
    public static final byte[] animTypes = { 4, 3, 4, 4, 4, 4, 4, 4, 3, 2, 2, 2,
            2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 0, 0, 4, 3, 3, 1, 4, 1, 3, 3, 3, 2,
            4, 1, 1, 1, 1, 3, 3 };

    /** Hint X offset as a fraction of the screen width. */
    public static Fixed hintXRatio = Fixed.parse("0.067");

    /**
     * Hint anchor flags per scene index, in the same layout as
     * {@link #labelFlagsTable}.
     */
    public static final byte[] hintFlagsTable = { 4, 4, 1, 1, 1, 1, 1, 1, 4, 4,
            4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 8, 8, 4, 8, 8, 4, 4, 8, 4, 4,
            4, 4, 4, 4, 4, 4, 4, 4, 4 };

    /**
     * Anchor flags per animType for the background blit; 32 anchors the
     * image at its bottom edge.
     */
    static final int[] animFlags = { 16, 32, 16, 32, 16 };

    /**
     * Milliseconds between fade steps of the previous background.
     */
    public static int shineInterval = 80;

    /** Left edge of the visible part of the incoming background. */
    public static int scrollX;

    /** Reveal step in pixels per tick. */
    public static int frameWidth = 16;

    /**
     * Time the dwell state started.
     */
    public static long stateSince;

    /** Label X offset as a fraction of the screen width. */
    public static Fixed labelXRatio = Fixed.parse("0.113");

    /**
     * Text id of the label per scene index.
     */
    public static final int[] labelIds = { 152, 124, 90, 90, 90, 90, 90, 90,
            148, 177, 177, 177, 177, 177, 177, 177, 177, 90, 90, 90, 90, 90, 225,
            90, 90, 90, 108, 108, 90, 114, 158, 160, 162, 162, 173, 177, 207,
            209, 212, 214, 93, 205 };
}
