package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text from strip images: each glyph is a column of the .png, found by its x offset and
 * width in the .dat table. Text is upper-cased before lookup.
 */
public final class BitmapFont {
  private Image[] images;
  
  private int[][] charOffsets;
  
  private byte[][] charWidths;
  
  private String[] charSets;
  
  private int[] spacing;
  
  private int loadedCount = 0;
  
  public int lineHeight;
  
  /**
   * true: clipRect is used to clip each character
   * false: setClip is used to clip each character
   */
  private static boolean useClipRect = true;
  
  /**
   * Loads the font images and character tables from resources
   * @param name path prefix of the .png and .dat files
   */
  public final void load(String name) {
    loadedCount = 0;
    // All arrays have one slot, so only name0.png and name0.dat are read.
    charSets = new String[1];
    images = new Image[1]; // images for each charset 
    charOffsets = new int[1][]; // x offset of each char
    charWidths = new byte[1][]; // width of each char
    spacing = new int[1]; // spacing between chars in pixels
    for (int i = 0; i < images.length; i++) {
      try {
        images[i] = Image.createImage(name + i + ".png");
        StringBuffer set = new StringBuffer();
        DataInputStream in = new DataInputStream(
            new ResourceInputStream(name + i + ".dat"));
        {
          try {
            // Read as a signed byte, so the count must be 0 to 127.
            int count = in.readByte(); // number of characters in this file
            spacing[i] = in.readByte();
            charOffsets[i] = new int[count + 1];
            charWidths[i] = new byte[count + 1];
            for (int j = 0; j < count; j++) {
              // Each entry must be exactly one character, or indexOf positions stop matching the
              // width and offset indices.
              set.append(in.readUTF());						
              charWidths[i][j] = in.readByte();
              // Running sum of widths: widths 5, 3, 4 give offsets 0, 5, 8, 12; the extra slot
              // holds the total strip width.
              charOffsets[i][j + 1] = charOffsets[i][j] + charWidths[i][j];
            }
            in.close();
            loadedCount++;
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        charSets[i] = set.toString(); // save charset in array
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    lineHeight = getLineHeight();	
  }
  
  /**
   * Draws the text in a canvas using the font
   * @param g graphics to draw on
   * @param x centered x coordinate
   * @param y top y coordinate
   */
  public final void drawText(Graphics g, String text, int x, int y, int flags) {
    if (text == null || images == null) {
      return; 
    }
    int undoClipX = GameCanvas.graphics.getClipX();
    int undoClipY = GameCanvas.graphics.getClipY();
    int undoClipW = GameCanvas.graphics.getClipWidth();
    int undoClipH = GameCanvas.graphics.getClipHeight();
    int w = measureText(text);
    // Centre on x: a 40 px wide text at x = 100 starts at 60.
    x = x - (w >> 1);
    int buf = x;
    String txt = text.toUpperCase();
    for (int i = 0; i < txt.length(); i++) {
      if (txt.charAt(i) != ' ') {
        // A character found in no loaded set is skipped without advancing.
        for (int j = 0; j < loadedCount; j++) {
          int charIndex = charSets[j].indexOf(txt.charAt(i));
          if (charIndex != -1) {
            // clipRect intersects with the current clip, keeping any clip already set; setClip
            // replaces it.
            if (useClipRect) {
              g.clipRect(buf, y, charWidths[j][charIndex], images[j].getHeight());
            } else {
              g.setClip(buf, y, charWidths[j][charIndex], images[j].getHeight());
            }
            // Shift the strip left by the glyph's offset so only its column lands inside the clip
            // at buf.
            g.drawImage(images[j], buf - charOffsets[j][charIndex], y, Graphics.LEFT | Graphics.TOP);
            // Restore the saved clip, or the next clipRect would be narrowed to this glyph.
            g.setClip(undoClipX, undoClipY, undoClipW, undoClipH);            
            buf += charWidths[j][charIndex];	            
            buf += spacing[j];
            break;
          }
        }
      } else {
        // A space advances by the first glyph of set 0 plus spacing, the same rule measureText
        // uses, so centring matches.
        buf += charWidths[0][0];
        buf += spacing[0];
      }
    }
  }
  
  /**
   * 
   * @return line height
   */
  public final int getLineHeight() {
    return images[0].getHeight();
  }
  
  /**
   * 
   * @param text text to measure
   * @return length of a text string in pixels
   */
  public final int measureText(String text) {
    int len = 0;
    String txt = text.toUpperCase();
    for (int i = 0; i < txt.length(); i++) {
      if (txt.charAt(i) != ' ') {
        for (int j = 0; j < loadedCount; j++) {
          int charIndex = charSets[j].indexOf(txt.charAt(i));
          if (charIndex != -1) {
            len += charWidths[j][charIndex];
            len += spacing[j];
            break;
          }
        }
      } else {
        len += charWidths[0][0];
        len += spacing[0];
      }
    }
    return len;
  }
  
}
