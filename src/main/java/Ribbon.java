/*
 * Shows wrapped text in a slanted band that can slide open and shut, and times such bands out. The
 * constructor wraps and measures the text, fixes the full height and, when given a delay, puts the
 * band into a shared pool of 25 slots. updateTimers, called repeatedly, counts each pooled band
 * down by the real time since its previous call, then dismisses and frees it at zero. paint draws
 * the band, advances any slide by one step per call, and draws the text only once the band has
 * stopped moving.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Ribbon
{
  private static final int POOL_SIZE = 25;
  private static Ribbon[] pool = new Ribbon[POOL_SIZE];
  private static long lastUpdate = 0L;
  public static int lastCount = -1;
  public int timeLeft;
  public char[][] rows;
  public short[] rowHeights;
  public int maxRowWidth;
  public int totalHeight;
  public int width;
  public int drawHeight;
  public int fullHeight;
  public int slideStep;
  public BitmapFont font;
  public short flags;
  public int fillColor;
  public int outlineColor;
  public Image[] images;
  
  public Ribbon(String text, Image[] images, int width, int height, BitmapFont font, int delay, int fillColor, int outlineColor, int flags) {
	this.images = images;
    this.font = font;
    this.fillColor = fillColor;
    this.outlineColor = outlineColor;
    this.flags = (short)flags;
    this.rows = this.font.wrapText(text, width - 2);
    measureRows();
    this.width = width;
    // Four pixels of padding go on top of the summed row heights, and a requested height smaller
    // than that is raised to it.
    this.totalHeight += 4;
    if (height < this.totalHeight) {
      height = this.totalHeight;
    }
    this.fullHeight = height;
    // Sliding ribbons start collapsed and grow by a quarter of their height per frame
    if ((flags & 0x100) != 0) {
      this.drawHeight = 2;
      this.slideStep = (this.fullHeight >> 2);
    } else {
      this.drawHeight = this.fullHeight;
    }
    if (delay > 0) {
      this.timeLeft = delay;
      addToPool(this);
      lastUpdate = System.currentTimeMillis();
    }
  }
  
  public void dismiss()
  {
    this.timeLeft = 0;
    // With flag 0x200 the band slides shut by a quarter of its full height per paint; without it
    // the band vanishes at once.
    if ((this.flags & 0x200) != 0) {
      this.slideStep = (-(this.fullHeight >> 2));
    } else {
      this.drawHeight = 0;
      this.slideStep = 0;
    }
  }

  public static void addToPool(Ribbon ribbon) {
    // The ribbon takes the first free slot; when all 25 slots are taken it is not pooled and so
    // never counts down.
    for (int i = 0; i < POOL_SIZE; i++) {
      if (pool[i] == null) {
        pool[i] = ribbon;
        break;
      }
    }
  }
  
  public static void updateTimers() {
    long l = lastUpdate;
    lastUpdate = System.currentTimeMillis();
    long l2 = lastUpdate - l;
    for (int i = 0; i < POOL_SIZE; i++) {
      if (pool[i] != null) {
        // A ribbon dismissed by hand has timeLeft 0 and is freed here too.
        pool[i].timeLeft -= l2;
        if (pool[i].timeLeft <= 0) {
          pool[i].dismiss();
          pool[i] = null;
        }
      }
    }
  }
  
  private void measureRows() {
    int maxWidth = 0;
    int total = 0;
    int maxHeight = 0;
    this.rowHeights = new short[this.rows.length];
    for (int row = 0; row < this.rows.length; row++) {
      // Each row's height is taken from metrics[3] of the font bounds and its width from
      // metrics[0]; heights are summed and the widest row is kept.
      int[] metrics = this.font.getBounds(this.rows[row], 0, this.rows[row].length);
      int rowHeight = metrics[3];
      this.rowHeights[row] = (short)rowHeight;
      if (rowHeight > maxHeight) {
        maxHeight = rowHeight;
      }
      total += rowHeight;
      int rowWidth = metrics[0];
      if (rowWidth > maxWidth) {
        maxWidth = rowWidth;
      }
    }
    this.maxRowWidth = maxWidth;
    this.totalHeight = total;
  }

  public void paint(Graphics g, int x, int y) {
    int width = this.width;
    int height = this.drawHeight;
    if ((this.flags & 0x400) == 0) {
      // Unless flag 0x400 is set, the band is centred half a full height above y at any draw
      // height: with fullHeight 40 and drawHeight 20, y moves up 20 + 10 = 30, so the band's
      // middle sits at y - 20.
      y = y - height - (this.fullHeight - this.drawHeight >> 1);
    }
    int leftSlant = (this.flags & 1) != 0 ? this.fullHeight / 6 : 0;
    // Either of the two low flag bits sets the right slant, but only the lowest bit sets the left;
    // each slant is a sixth of the full height, for example 7 for a height of 42.
    int rightSlant = (this.flags & 3) != 0 ? this.fullHeight / 6 : 0;
    int totalWidth = width + leftSlant + rightSlant;
    if ((this.flags & 0x400) == 0) {
      // This centres the whole slanted width on x, then clamps it so that neither slant leaves the
      // screen.
      x -= (totalWidth >> 1) - leftSlant;
      if (x - leftSlant < 0) {
        x = leftSlant;
      }
      if (x + width + rightSlant > Device.width) {
        x = Device.width - width - rightSlant;
      }
    }
    if (this.fillColor >= 0) {
      g.setColor(this.fillColor);
      g.fillRect(x, y, width, height);
      // The two triangles make the rectangle a parallelogram: the left one reaches out along the
      // bottom edge and the right one along the top.
      g.fillTriangle(x, y, x, y + height, x - leftSlant, y + height);
      g.fillTriangle(x + width, y, x + width, y + height, x + width + rightSlant, y);
    }
    if (this.outlineColor >= 0) {
      g.setColor(this.outlineColor);
      g.drawLine(x, y, x + width + rightSlant, y);
      g.drawLine(x + width + rightSlant, y, x + width, y + height);
      g.drawLine(x + width, y + height, x - leftSlant, y + height);
      g.drawLine(x - leftSlant, y + height, x, y);
    }
    // While sliding, paint only resizes the band and draws no text; after sliding shut, drawHeight
    // stays at 0 with the step still negative, so the text stays hidden.
    if (this.slideStep != 0) {
      this.drawHeight += this.slideStep;
      if (this.drawHeight > this.fullHeight) {
        this.drawHeight = this.fullHeight;
        this.slideStep = 0;
      } else if (this.drawHeight <= 0) {
        this.drawHeight = 0;
      }
    } else {
      for (int row = 0; row < this.rows.length; row++) {
        this.font.drawText(g, this.rows[row], x + 2, y);
        y += this.rowHeights[row];
      }
    }
  }
  
}
