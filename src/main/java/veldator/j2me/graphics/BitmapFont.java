package veldator.j2me.graphics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import veldator.bubbles.BubbleCanvas;

/**
 * <p>Bitmapped font class.</p>
 * 
 * @see AnimatedSprite
 */
public final class BitmapFont { 

  /** Font line height in pixels. */
  public int lineHeight;

  /** Gap between lines in pixels. */
  public int lineSpacing;

  /** Width of the space character in pixels. */
  public int spaceWidth;

  /** Distance between characters in pixels. */
  public int charSpacing;

  /** The glyph sprites. */
  AnimatedSprite glyphs;

  /** Array of glyph character values. */
  private char[] glyphChars;

  /** Array of glyph indices. */
  private short[] glyphIndices;

  /** Text outline stroke width. */
  public static short outlineWidth = 2;

  /** Index of a wrapped line's width in the result of wrapLines. */
  public static final int widthIndex = 2;

  /** The period of the wave in ms. */
  int wavePeriod = 8000;

  /** The margin of the wave in pixels. */
  int waveAmplitude = 10;

  /**
   * Loads a BitmapFont from the specified data.
   * 
   * @param data the font data
   * 
   * @see AnimatedSprite
   */
  public static BitmapFont load(byte[] data) {
    return parse(data);
  }

  /**
   * Parses the font metrics and the glyph table, followed by the glyph
   * sprite data.
   * 
   * @param data the font data
   * 
   * @return the BitmapFont object that is described in the data param
   * 
   * @see AnimatedSprite
   */
  private static BitmapFont parse(byte[] data) {

    // create the font
    BitmapFont font = new BitmapFont();

    // i counts the bytes read so the glyph sprite data can be found after the table. The header is
    // 1+4+4 bytes and each glyph takes 4, so 10 glyphs put the sprite data at offset 49.
    int i = 0;

    try{
      // istantiate stream reader
      ByteArrayInputStream byi = new ByteArrayInputStream(data);
      DataInputStream dyi = new DataInputStream(byi);

      // skip the leading byte
      dyi.readByte(); i++;

      // read font metrics
      font.lineHeight = dyi.readByte(); i++;
      // readByte is signed, so each metric is read in the range -128..127.
      font.lineSpacing = dyi.readByte(); i++;
      font.charSpacing = dyi.readByte(); i++;
      font.spaceWidth = dyi.readByte(); i++;

      // read glyphs array
      int charCount = dyi.readInt(); i+=4;
      font.glyphChars = new char[charCount];
      font.glyphIndices = new short[charCount];
      for (int j=0; j<charCount;j++){
        font.glyphChars[j] = dyi.readChar(); i+=2;
        font.glyphIndices[j] = dyi.readShort(); i+=2;
      }

      // the glyph sprite data follows at the current offset
      font.glyphs = new AnimatedSprite(data,i);

      // sort the character information
      font.sortGlyphs();

    }catch(Exception ex){
      // On a read failure the font is still returned. Fields not yet reached keep their defaults.
      ex.printStackTrace();
    }
    
    return font;
  } 

  /**
   * Sorts the glyph indices for fast binary search.
   * 
   * The arrays glyphChars and glyphIndices are aligned at the end.
   */
  private void sortGlyphs() {
    // findGlyph relies on glyphChars being in ascending order after this call.
    sortRange(0, glyphChars.length-1);
  }

  /**
   * Recursively sorts fragments of the arrays of glyphs.
   * 
   * Sorts the glyphs by Chars and Indices using Quick Sort ALgorithm
   * 
   * @param left beginning of the range to sort
   * @param right end of the range to sort
   */
  private void sortRange(int left, int right){

    int l = left;
    int r = right;
    char p = glyphChars[(left + right) / 2];

    // do the partitioning
    for (;;) {
      // The bounds checks stop l and r at the ends of the range when every value is on one side of
      // the pivot.
      while (glyphChars[l] < p && l < right)
        l++;
      while (p < glyphChars[r] && r > left)
        r--;
      // Each swap moves the char and its index together, so glyphIndices[k] stays the glyph of
      // glyphChars[k].
      if (l <= r) {
        // swap the items
        char chars = glyphChars[l];
        short indices = glyphIndices[l];
        glyphChars[l] = glyphChars[r];
        glyphIndices[l] = glyphIndices[r];
        glyphChars[r] = chars;
        glyphIndices[r] = indices;
        l++;
        r--;
      }
      if (l > r) {
        break;
      }
    }

    // recursively sort the two halves
    if (left < r){
      sortRange(left, r);
    }
    if (l < right){
      sortRange(l, right);
    }
  }

  /**
   * Sets the palette of the glyph sprite.
   * 
   * @param palette the palette index
   */
  public final void setPalette(int palette) {
    this.glyphs.setPalette(palette);
  }

  /**
   * Draws the wrapped text to the canvas.
   * 
   * @param graphics the graphics canvas 
   * @param text the text to draw
   * @param x the horizontal position 
   * @param y the vertical position
   * @param containerWidth the width of the containing area
   * @param containerHeight the height of the containing area
   * @param alignment the align parameters to use when drawing
   * 
   * @return the calculated word wrapping lines
   */
  public final short[][] drawWrappedText(Graphics graphics, String text, 
      int x, int y, int containerWidth, int containerHeight, int alignment) {
    
    return drawWrappedChars(graphics, text.toCharArray(), x, y, containerWidth, 
        containerHeight, alignment);
  }

  /**
   * Draws the wrapped text to the canvas.
   * 
   * Used for drawing text that contains multibyte unicode characters.
   * 
   * @param graphics the graphics canvas 
   * @param text the text to draw
   * @param x the horizontal position 
   * @param y the vertical position
   * @param containerWidth the width of the containing area
   * @param containerHeight the height of the containing area
   * @param alignment the align parameters to use when drawing
   * 
   * @return the calculated word wrapping lines
   */
  public final short[][] drawWrappedChars(Graphics graphics, char[] text, 
      int x, int y, int containerWidth, int containerHeight, int alignment){

    // wrap lines before rendering
    short[][] lines = wrapLines(text, containerWidth);
    return drawWrappedLines(graphics, text, x, y, containerWidth, 
        containerHeight, alignment, lines);
  }

  /**
   * Draws the string to the canvas.
   * 
   * @param graphics the graphics canvas 
   * @param text the text to draw
   * @param x the horizontal position 
   * @param y the vertical position
   * 
   * @return the width of the drawn line in pixels
   */
  public final int drawText(Graphics graphics, String text, int x, int y,
      int alignment){
    
    return drawCharsLine(graphics,text.toCharArray(), x, y, alignment);
  }

  /**
   * Draws the string to the canvas.
   * 
   * Used for drawing text that contains multibyte unicode characters.
   * 
   * @param graphics the graphics canvas 
   * @param text the text to draw
   * @param x the horizontal position 
   * @param y the vertical position
   * 
   * @return the width of the drawn line in pixels, 0 if it was not measured
   * before drawing
   */
  private int drawCharsLine(Graphics graphics, char[] text, int x, int y,
      int alignment) {

    // adjust drawing alignment
    if ((alignment & Graphics.TOP) != 0){
      // Glyphs are drawn with y as their bottom, so TOP moves y down by a full lineHeight.
      y += lineHeight;
    }else if ((alignment & Graphics.BOTTOM) != 0){
      y -= lineSpacing;
    }else if ((alignment & Graphics.VCENTER) != 0){
      y += lineHeight / 2;
    }

    int textWidth = 0;

    // determine the horizontal draw position
    if((alignment & Graphics.RIGHT) != 0){
      textWidth = measureText(text);
      x -= textWidth;
    }
    else if((alignment & Graphics.HCENTER) != 0){
      textWidth = measureText(text);
      x -= (textWidth / 2);
    }

    // draw the text
    if(textWidth == 0){ 
      for(int i = 0; i < text.length; i++){
        textWidth += drawChar(graphics,text[i], x + textWidth, y) + charSpacing;
      }
    }else{
      for(int i = 0; i < text.length; i++){
        x += drawChar(graphics,text[i], x, y) + charSpacing;
      }
    }

    return textWidth;
  }

  /**
   * Extracts and draws the lines from the specified text.
   * 
   * @param graphics the graphics canvas 
   * @param text the text source
   * @param lines the array of line indices into the text
   * @param alignmen the alignment to use when drawing
   * @param start the index of the starting line to draw
   * @param count the number of lines to draw
   */
  public final void drawLines(Graphics graphics, char[] text, short[][] lines, 
      int x, int y, int containerWidth, int alignment, int start, int count) {

    // clamp to the end of the lines array if necessare
    int end = start + count;
    // Only the end is clamped; start must already be inside lines.
    if(end > lines.length){
      end = lines.length; 
    }

    // keep the unaligned position for the wave animation
    long xpos = x;
    y += lineHeight;

    // adjust draw position if necessary
    if((alignment & Graphics.RIGHT) != 0){
      x += containerWidth;
    }else if((alignment & Graphics.HCENTER) != 0){
      x += containerWidth / 2;
    }

    // draw the lines
    for(int i = start; i < end; i++){

      // draw all chars from index1 to index2 for each line by passing 
      // the start index of this text
      if(lines[i][2] != 0){

        // lines wider than the container are shifted from the beginning of
        // containerWidth up to the end and back.
        if(lines[i][2] > containerWidth){

          long phase = System.currentTimeMillis()%wavePeriod;
          // In the second half of each 2*wavePeriod cycle the phase runs backwards, giving a
          // triangle wave. With wavePeriod 8000, t=3000 gives phase 3000 and t=11000 gives
          // 8000-3000=5000.
          if(System.currentTimeMillis()%(2*wavePeriod) > wavePeriod)
            phase = wavePeriod - phase;

          // The factor in brackets is negative for an over-wide line, so the line slides left from
          // xpos+10 to its right edge at xpos+containerWidth-10. With containerWidth 200 and width
          // 260 the offset runs from +10 to -70. Phase is a long, so the product does not overflow
          // int.
          int shiftedX = (int)(xpos + waveAmplitude + (containerWidth - lines[i][2] - 
              2*waveAmplitude) * phase / wavePeriod);
          
          // draw line
          drawLineSpan(graphics, text, shiftedX, y, 
              Graphics.LEFT, lines[i]);
        }else{

          // draw line chars 
          drawLineSpan(graphics, text,x, y,alignment, lines[i]);
        }
      }
      // y advances for zero-width lines too, so blank lines keep their height.
      y += lineSpacing + lineHeight;
    }
  }

  /**
   * Extracts and draws the lines from the specified text. A line that
   * contains '~' followed by a digit is drawn as the bubble icon of that
   * number instead of its text.
   * 
   * @param graphics the graphics canvas 
   * @param text the text source
   * @param lines the array of line indices into the text
   * @param alignmen the alignment to use when drawing
   * @param start the index of the starting line to draw
   * @param count the number of lines to draw
   */
  public final void drawLinesWithIcons(Graphics graphics, char[] text, short[][] lines, 
      int x, int y, int containerWidth, int alignment, int start, int count) {
    
    int end, j;
    // clamp to the end of the lines array if necessare
    if((end=start + count) > lines.length) end = lines.length;
    /** adjust initial draw position */
    y += lineHeight;
    boolean pos = false;
    // adjust draw position if necessary
    if((alignment & Graphics.RIGHT) != 0){
      x += containerWidth;
    }else if((alignment & Graphics.HCENTER) != 0){
      x += containerWidth / 2;
    }
    // for integer conversion
    int n = 0;
    String intParse = "";
    String iconFlag = "";
    /** draw the lines */
    for(int i = start; i < end; i++){
      // draw all chars from index1 to index2 for each line by passing 
      // the start index of this text
      if(lines[i][2] != 0){
        j = lines[i][0];
        while(j < lines[i][1]+1){
          // Only the one character after '~' is parsed, so icon numbers run 0 to 9. If a line
          // holds several markers, the last one wins, and the rest of that line's text is not
          // drawn.
          if(text[j] == '~'){
            intParse = iconFlag.valueOf(text[j+1]);
            n = Integer.valueOf(intParse);
            pos = true;
          }
          j++;
        }
        // draw line chars 
        if(pos){
          pos = false;
          // The icon is centered at x 120 whatever x, containerWidth or alignment were passed in.
          graphics.drawImage(BubbleCanvas.blueBubbleImage, 120,y + (BubbleCanvas.blueBubbleImage.getHeight()>>1),Graphics.HCENTER|Graphics.VCENTER);
          BubbleCanvas.sprites.drawAtTimeSimple(graphics, n, BubbleCanvas.now, 120, y + (BubbleCanvas.blueBubbleImage.getHeight()>>1), true);
        }else     
          drawLineSpan(graphics, text,x, y,alignment, lines[i]);
      }
      y += lineSpacing + lineHeight; 
    }
  }

  /**
   * Draws the text inside the specified container. If the text is too large
   * to fit in, it is clipped to the bottom.
   * 
   * @param graphics the graphics canvas 
   * @param text the text source
   * @param x the left position
   * @param y the top position
   * @param containerWidth the width
   * @param containerHeight the height
   * @param alignment the vertical alignment
   * @param lines the pre-calculated text wrapping lines
   * 
   * @return the calculated lines
   */
  private short[][] drawWrappedLines(Graphics graphics, char[] text, int x, int y,
      int containerWidth, int containerHeight, int alignment, 
      short[][] lines){
    
    // handle special case where there's only one line because of sizing
    // constraints
    int numLines = containerHeight / lineHeight,xpos = x;
    // Lines are counted by lineHeight alone, and one is dropped when the height is not an exact
    // multiple. A height of 100 with lineHeight 12 gives 8, less 1, so 7 lines.
    if((numLines > 1) && ((containerHeight % lineHeight)!=0)){
      numLines--;
    }

    if(lines.length < numLines){
      numLines = lines.length;
    }

    // determine the number of pixels to increment downwards for each line
    int increment = numLines==1? lineHeight: lineSpacing+lineHeight;

    // determine the draw position based on the alignment
    int textHeight = numLines * increment;
    if((alignment & Graphics.BOTTOM) != 0){
      y += lineHeight+containerHeight-textHeight;
    }else if((alignment & Graphics.VCENTER) != 0){
      // The y position passed to drawLineSpan is the bottom of a line, so lineHeight is added to
      // reach the first line's bottom. With height 100, 3 lines and an increment of 14, y goes
      // down by 12+(100-42)/2 = 41.
      y += lineHeight+((containerHeight-textHeight) >> 1);
    }else{
      y += lineHeight;
    }

    // adjust draw position if necessary
    if((alignment & Graphics.RIGHT) != 0){
      x += containerWidth;
    }else if((alignment & Graphics.HCENTER) != 0){
      x += containerWidth / 2;
    }

    // extract lines
    for(int i = 0; i < numLines; i++){

      // draw all chars from index1 to index2 for each line by passing 
      // the start index of this text
      if(lines[i][2] != 0){

        // lines wider than the container are shifted from the beginning of
        // containerWidth up to the end and back.
        if(lines[i][2] > containerWidth){

          long phase = System.currentTimeMillis()%wavePeriod;
          if(System.currentTimeMillis()%(2*wavePeriod) > wavePeriod)
            phase = wavePeriod - phase;

          // This uses the same triangle wave as drawLines. xpos is the left edge taken before the
          // alignment shift.
          int shiftedX = (int)(xpos + waveAmplitude + (containerWidth - lines[i][2] - 
              2*waveAmplitude) * phase / wavePeriod);          
         // draw text
          drawLineSpan(graphics, text, shiftedX, 
              y, Graphics.LEFT, lines[i]);
        }else{
          // draw text
          drawLineSpan(graphics, text, x, y, alignment, lines[i]);
        }
      }
      y += increment;
    }

    return lines;
  }

  /**
   * Draws a line span.
   * 
   * @param graphics the grahics canvas
   * @param text the text to draw 
   * @param x the left position
   * @param y the bottom position
   * @param alignment the horizontal alignment 
   * @param span the start and end indices and total width of the line
   */
  private void drawLineSpan(Graphics graphics, char[] text, int x, int y,
      int alignment, short[] span){

    // adjust the horizontal position based on the alignment
    if((alignment & Graphics.RIGHT) != 0){
      x -= span[2];
    }else if((alignment & Graphics.HCENTER) != 0){
      // span[2] holds the line width with the trailing charSpacing already removed.
      x -= span[2] / 2;
    }
    // iterate through the line characters and draw then
    for(int i = span[0]; i < (span[1] + 1); i++){
      // span[1] is inclusive, so the loop runs to span[1]+1.
      x += drawChar(graphics,text[i], x, y) + charSpacing;
    }
  }

  /**
   * Draws a single character at the specified position.
   * 
   * @param graphics the grahics canvas
   * @param chars the character to draw
   * @param x the left position 
   * @param y the bottom position
   * 
   * @return the width of the drawn character in pixels
   */
  private int drawChar(Graphics graphics,char chars, int x, int y){

    // handle space character
    if(chars == 0x20){
      // The space is handled before the lookup, so the font needs no glyph for it.
      return spaceWidth;
    }
    // handle a normal character
    int index = findGlyph(chars, 0, glyphChars.length-1);
    // A char with no glyph draws nothing and has width 0, but callers still add charSpacing after
    // it.
    if(index == -1){ 
      return 0;
    }
    glyphs.drawSequence(graphics, glyphIndices[index], x, y,(byte)0);
    return glyphs.getSequenceWidth(glyphIndices[index]);
  }

  /**
   * Wraps the specified string into the array of lines.
   * 
   * @param text the text to wrap
   * @param containerWidth the width of the containing area
   * 
   * @return the array of start index, end index and width of each wrapped
   * line of text
   */
  public final short[][] wrapLines(char[] text, int containerWidth) {

    Vector v = new Vector();
    short[] line = new short[3];
    line[0] = 0;
    line[1] = 0;
    line[2] = 0;

    // start scanning
    for(int i = 0; i < text.length; i++){
      // scan to the next word break
      int wordWidth = 0;

      for(; i < text.length; i++){
        if(text[i] == 0x0A || text[i] == 0x20){
          break;
        }
        wordWidth += charWidth(text[i]) + charSpacing;
      }

      // check if the current line can accept this word
      if(line[2] == 0){
        // The first word on a line is always accepted, even if it is wider than containerWidth, so
        // a line's width can exceed the container. The drawing code then scrolls such a line with
        // the wave animation instead of clipping it.
        line[1] = (short)(i - 1);
        line[2] = (short)(line[2] + wordWidth);
      }else if((line[2] + spaceWidth + charSpacing + wordWidth) < containerWidth){
        line[1] = (short)(i - 1);
        line[2] = (short)(line[2] + spaceWidth + charSpacing + wordWidth);
      }else{
        // can't accept, store this line. Start a new line
        v.addElement(line);
        line = new short[3];
        // The new line starts two past the stored line's last character, stepping over the single
        // space that ended that line's last word.
        line[0] = (short)(((short[])v.elementAt(v.size() - 1))[1] + 2);
        line[1] = (short)(i - 1);
        line[2] = (short)wordWidth;
      }

      // check if a line break occurred
      if(i < text.length){
        if(text[i] == 0x0A){
          v.addElement(line);
          line = new short[3];
          // A newline ends the line in progress and opens an empty one of width 0 after it.
          // Drawing skips zero-width lines but still advances y, so "a\n\nb" leaves one blank row.
          line[0] = (short)(i + 1);
          line[1] = (short)(i + 1);
          line[2] = 0;
        }
      }
    }

    // ensure that the indices are within range
    if(line[0] > (text.length - 1)){
      // Empty text, or text that ends in a newline, leaves indices past the end. Clamping to
      // length-1 and then to 0 gives the span {0, 0, 0} for empty text; drawing skips it because
      // its width is 0, so text[0] is never read.
      line[0] = (short)(text.length - 1);
    }

    if(line[1] > (text.length - 1))
      line[1] = (short)(text.length - 1);

    if(line[0] < 0)
      line[0] = 0;

    if(line[1] < 0)
      line[1] = 0;

    // add the last line
    v.addElement(line);

    // convert to short array and return
    short[][] s = new short[v.size()][];

    // Each span is copied into a new array, and the trailing charSpacing is taken off the width.
    for(int i = 0; i < v.size(); i++){
      short[] sh = (short[])v.elementAt(i);
      s[i] = new short[3];
      s[i][0] = sh[0];
      s[i][1] = sh[1];
      // subtract the trailing char spacing
      s[i][2] = sh[2] >= charSpacing ? (short)(sh[2] - charSpacing) : 0;
    }

    return s;
  }

  /**
   * Calculates the pixel width of the specified text.
   * 
   * @param text text to measure
   * 
   * @return the width of the text in pixels
   */
  private int measureText(char[] text){
    if(text.length < 1){
      return 0;
    }

    // add the beginning character
    int width = charWidth(text[0]) + 0;

    // concatenate all remaining characters
    for(int i = 1; i < text.length; i++){
      // charSpacing is counted between characters only, never after the last one.
      width += charWidth(text[i]) + charSpacing;
    }
    return width;
  }

  /**
   * Returns the width of the specified character.
   * 
   * @param chars the character to retrieve the width
   * 
   * @return the width of the specified character in pixels
   */
  private int charWidth(char chars){
    // handle space character
    if(chars== ' '){
      return spaceWidth;
    }

    // handle a normal character
    int index = findGlyph(chars, 0, glyphChars.length-1);
    if(index < 0){
      return 0;
    }
    return glyphs.getSequenceWidth(glyphIndices[index]);
  }

  /**
   * Finds glyph with specified char in the charglyphs sorted assecnding list.
   * 
   * @param ch the character to search for in the glyph table
   * @param left the left bound of the search
   * @param right the right bound of the search
   * 
   * @return the index of the found glyph in the charglyph table or -1 if not found
   */
  private int findGlyph(char ch, int left, int right){

    // check if the sequence is empty
    if(right < left){
      return -1;
    }

    // check if this is the index we're looking for
    int m = (left + right) / 2;

    // This binary search needs the sorted table. If a char appears twice, either entry may be
    // returned.
    if(glyphChars[m] == ch){
      return m;
    } 
    // continue searching
    if(ch < glyphChars[m]){
      return findGlyph(ch, left, m - 1);
    }else{
      return findGlyph(ch, m + 1, right);
    }
  }
}
