package veldator.bubbles;

import javax.microedition.lcdui.Graphics;

import veldator.j2me.graphics.BitmapFont;

/**
 * A scrollable full-screen text box, also used for news and for text and
 * password input.
 */
public final class MessageScreen {

  /** The result returned by show(): 1 for confirm, 2 for cancel, 0 if none. */
  public int state;

  /** The owner canvas */
  public BubbleCanvas canvas;

  /** Previous screen that will be displayed after this dialog box has been closed */
  public MessageScreen previousScreen;

  /** The text of this screen */
  public char[] text = new char[0];

  /** The wrapped line spans of the text. */
  public short[][] lines;

  /** The title of this screen. */
  public char[] title = new char[0];
 
  /** The font to use. */
  public BitmapFont font;

  /** Display mode: full screen on a black background. */
  public static final int MODE_PLAIN = 0;

  /** Display mode: skinned background below the title bar. */
  public static final int MODE_SKINNED = 1;

  /** Message box display type: Message screen. */
  public static final int KIND_TEXT = 0;

  /** Message box display type: text input. */
  public static final int KIND_TEXT_INPUT = 3;

  /** Message box display type: password input. */
  public static final int KIND_PASSWORD = 8;

  /** Message box display type: News. */
  public static final int KIND_NEWS = 9;

  /** Currently selected text box display type. */
  public int kind;

  /** Currently selected display mode. */
  public int mode;

  /** The left and right horizontal inset. */
  public int inset;

  /** The top vertical offset. */
  public int topOffset;

  /** The width of the message screen. */
  public int width;

  /** The height of the message screen.*/
  public int height;

  /** The top position of the message screen. */
  public int top;

  /** The bottom position of the message screen. */
  public int bottom;

  /** The width of the scroll indicators at the top and bottom of the screen.*/
  public int clipWidth;

  /** Height of the scroll indicators, also used as text padding above and below. */
  public int padding;

  /** X position of the text area. */
  public int textX;

  /** Y position of the text area. */
  public int textY;

  /** Width of the text area. */
  public int textWidth;

  /** Height of the text area. */
  public int textHeight;

  /** The footer soft key mask of the message box. */
  public int keyMask;

  /** Y position of the input widget. */
  public int inputY;

  /** Scroll direction held by the keys: 1 up, 2 down, -1 none. */
  public int pendingScroll = -1;

  /** Whether the text is taller than the text area. */
  public boolean scrollable;

  /** Current scrolling offset. */
  public int scrollOffset = 0;

  /** The number of fully visible lines that fit in the text box. */
  public int visibleLines;

  /** The password as displayed, with all but the latest character masked. */
  public StringBuffer input;

  /** Countdown before the latest password character gets masked. */
  public long masktimer;

  /** Maximum length of the text input. */
  public static int maxInputLength;

  /** Whether the loop of this screen is running. */
  private boolean running;

  private MessageScreen(int kind, int mode, char[] text, char[] title,
      BitmapFont font, BubbleCanvas canvas, int keyMask){
    this.kind = kind;
    this.mode = mode;
    this.text = text;
    this.title = title;
    this.font = font;
    this.keyMask = (byte)keyMask;
    this.canvas = canvas;
    this.previousScreen = BubbleCanvas.currentDialog;
    scrollable = false;
    
    // screen setup depending on screen mode
    switch (mode) {
      case MODE_PLAIN: 
        inset = 0;
        topOffset = 0;
        break;
      case MODE_SKINNED:
      case 2:
      case 6:
        inset = 2;
        topOffset = 18; // align under the title bar
        break;
    }

    width = 240 - (inset << 1);
    height = 297 - topOffset - 20;

    top = topOffset + 2;
    
    bottom = topOffset + height - 2;

    // derived values
    padding = 5;
    clipWidth = padding << 1;
    textX = inset + 2;
    textY = top + padding + 2;
    textWidth = width - 4;
    textHeight = height - 4 - (padding << 1) - 4;
    
    // build the text lines
    lines = font.wrapLines(text, textWidth - (textWidth >> 4));

    // check whether we need to implement scrolling 
    int textSize = (lines.length * (font.lineHeight + font.lineSpacing)) - font.lineSpacing;
    pendingScroll = -1;
    if (textSize > textHeight) {
      scrollable = true;
    }

    // calculate how many lines fit in the visible area
    visibleLines = textHeight / (font.lineHeight + font.lineSpacing);

    switch (mode) {
      
      // center vertically for input mode
      case 2:
        textY += (textHeight-textSize-16-8) >> 1;
        
        // set the vertical position of the input box
        inputY = textY+textSize+8;
          
        // input strings 
        if(kind==KIND_PASSWORD) {
          input = new StringBuffer();
          masktimer = 50000L;
        }
        break;
    }
  }

 /**
  * Paints the background, title bar, text, input box, scroll indicators and
  * footer buttons.
  * 
  * @param graphics the graphics context used for rendering
  */
  public final void paint(Graphics graphics) {

    // set clip to the entire screen
    graphics .setClip(0,0, 240, 297);
    
    // draw the background
    if(mode==MODE_PLAIN) {
      // draw a solid black background
      graphics.setColor(0x000000);
      if(kind == KIND_NEWS){
        graphics.setClip(0,0,canvas.getWidth(), canvas.getHeight());
        graphics.fillRect(0,0,canvas.getWidth(), canvas.getHeight());
      } else graphics.fillRect(0,0,240, 297);
    }

    // draw general background image
    else {
      BubbleCanvas.drawBackground(graphics);  
    }

    // compose the title bar
    if((title!=null) && (title.length > 0) && (kind != KIND_NEWS)) {

      // title bar
      graphics.setClip(0,0,240, 297);
      graphics.setColor(0x432C07);
      graphics.fillRect(0,0,240, 18);
      
      // title bar separator line under it
      graphics.setColor(0xE8C90F);
      graphics.drawLine(0,18,240, 18);

      font.drawWrappedChars(graphics,title,0, 0, 240, 18,
          Graphics.HCENTER|Graphics.VCENTER);
      
    }

    // set the clipping area where the text and borders will be drawn
    graphics.setClip(textX,textY,textWidth,textHeight);

    // draw the text
    switch (kind) {

      case KIND_TEXT:
      case 1:
      case 2:
        if (scrollable) {
          font.drawLines(graphics, text, lines, textX, textY+2-scrollOffset
              %(font.lineHeight+font.lineSpacing), textWidth, Graphics.HCENTER, scrollOffset
              /(font.lineHeight+font.lineSpacing), visibleLines+2); 
        }
        else {

          // not scrolling, draw all text
          font.drawWrappedChars(graphics, text, textX, textY,
              textWidth, textHeight, Graphics.HCENTER|Graphics.VCENTER);
        }
        break;

    case KIND_NEWS:
        
      graphics.setClip(0,0,canvas.getWidth(), canvas.getHeight());
      font.drawLines(graphics, text, lines, textX, textY+2-scrollOffset
          %(font.lineHeight+font.lineSpacing), canvas.getWidth(), 
          Graphics.HCENTER, scrollOffset/(font.lineHeight+font.lineSpacing), visibleLines+2); 
      break;
        
      case KIND_PASSWORD:
      case KIND_TEXT_INPUT:
        font.drawWrappedChars(graphics,text,textX, textY+(font.lineSpacing>>1),
            textWidth, textHeight, Graphics.HCENTER|Graphics.TOP);
        break;

      case 6:
        // comic bubble text with icons
        font.drawLinesWithIcons(graphics, this.text, lines, textX, textY-scrollOffset
            %(font.lineHeight+font.lineSpacing), textWidth, Graphics.HCENTER, scrollOffset
            /(font.lineHeight+font.lineSpacing), visibleLines+2); 
        break;
    }

    // reset clip to main
    graphics.setClip(0,0,240, 297);

    // draw the input
    switch(kind) {
      case KIND_PASSWORD:
        graphics.drawRect(4,inputY,231,15);
        drawMasked(graphics,BubbleCanvas.keypad.inputText.toString());
        break;
          
      case KIND_TEXT_INPUT:
        graphics.drawRect(4,inputY,231,15);
        if(BubbleCanvas.keypad.inputText.toString().length()>0)
          font.drawWrappedText(graphics,BubbleCanvas.keypad.inputText.toString(),
            4, inputY, textWidth, textHeight,
            Graphics.HCENTER|Graphics.TOP);
        break;
    }

    // draw top and bottom scrolling indicators
    if(scrollable) {
      graphics.setColor(0x000000);
      for(int i=0; i<padding; i++) { // draw the indicator rows, narrowing outwards
        // top indicator
        int w = clipWidth-(i<<1),x = (240-w)>>1;
        graphics.drawLine(x,top+padding-i-1,x+w-1,top+padding-i-1);
        
        // bottom indicator
        graphics.drawLine(x,bottom-padding+i,x+w-1,bottom-padding+i); 
      }
    }

    // draw footer labels
    if(!(kind == 2 || kind == KIND_NEWS)) {
    graphics.setClip(0,0,240, 297);
    BubbleCanvas.drawFooter(graphics,keyMask);
    }
  }

  /**
   * Shows a new screen-sized dialog box.
   * 
   * @param kind the text box display type
   * @param mode the display mode
   * @param text the text message
   * @param title the title of the text box
   * @param font the font to use for text drawing
   * @param canvas the MIDP canvas used for drawing
   * @param keyMask the key mask to use for the footer buttons
   * 
   * @return the state set by the user's choice, 0 if none
   */
  public static int show(int kind, int mode, char[] text, char[] title, 
      BitmapFont font, BubbleCanvas canvas, int keyMask){
    MessageScreen screen = new MessageScreen(kind, mode, text, title, font, 
        canvas, keyMask);
    BubbleCanvas.currentDialog = screen;
    screen.runLoop();
    int userChoice = screen.state;
    BubbleCanvas.currentDialog = screen.previousScreen;
    System.gc();
    return userChoice;
  }

  /**
   * Rendering frame logic.
   * 
   * Applies the held scrolling and updates the soft key mask of the input
   * modes.
   */
  private void updateState() {

    // process scrolling
    if (scrollable) {
      if (pendingScroll == 1) {
        scrollUp(2);
      }
      else if (pendingScroll == 2) {
        scrollDown(2);
      }
    }

    // update the soft key mask for input
    switch(kind){ 
    case KIND_PASSWORD:
    case KIND_TEXT_INPUT:

      // set the softkey mask
      if(BubbleCanvas.keypad.inputText.length()==0) 
        keyMask = 4;
      else
        if(BubbleCanvas.keypad.inputText.length()<maxInputLength) 
          keyMask = 8;
        else
          if(BubbleCanvas.keypad.inputText.length()>=maxInputLength) 
            keyMask = 9;
      break;
    }

  
  }

  /**
   * Performs the input processing: action keys, soft keys and others.
   */
  private void processKeys() {
    
    if (BubbleCanvas.keypad==null) return;
    while(BubbleCanvas.keypad.hasEvents){
      pendingScroll = -1;
      char key=BubbleCanvas.keypad.nextKey();
      switch(BubbleCanvas.keypad.eventType) {

        // key released
        case 1:
          pendingScroll = -1;
        break;
        
        // key pressed
        case 0:
          switch(key){

          // scroll up
          case '\u0005':
          case '2':
            if(scrollable) {
              pendingScroll = 1;
              scrollUp(2);
            }
          break;

          // scroll down
          case '\u0006':
          case '8':
            if(scrollable) {
              pendingScroll = 2;
              scrollDown(2);
            }
          break;

          // input
          case '\t':
             switch(kind){
               case KIND_PASSWORD:
               case KIND_TEXT_INPUT:
                  deleteChar();
               break;
             }
          break;

          // input ok
          case '\0':
          case '\u0002':
          case '5':
            switch(kind){
              case KIND_TEXT:
                if((keyMask & 1) == 1) {
                  running = false;
                }
              break;
              case 1:
              case KIND_TEXT_INPUT:
              case KIND_PASSWORD:
                this.state = 1;
                running = false;
              break;
              default: break;
            }
          break;

          // input cancel
          case '\u0001':
            switch(kind){
              case KIND_TEXT:
              case 4:
              case 5:
              case 6:
                if ((keyMask & 4) == 4) {
                  running = false;
                  BubbleCanvas.currentDialog = previousScreen;
                }
                break;
              case 1:
                this.state = 2;
                running = false;
                break;
              case KIND_TEXT_INPUT:
              case KIND_PASSWORD:
                deleteChar();
                break;
              case 7:
                if ((keyMask & 4) == 4) {
                  running = false;
                  BubbleCanvas.currentDialog = previousScreen;
                  show(5, MODE_SKINNED, " ".toCharArray(), BubbleCanvas.strings[66].toCharArray(),
                  BubbleCanvas.font, canvas, 4);
                }
                break;
              default: break;
            }
          break;
        }
      }
    }
    BubbleCanvas.keypad.eventType=-100;
  }
  
  private void deleteChar(){
    if(BubbleCanvas.keypad.inputText.length()>0)
      BubbleCanvas.keypad.inputText.deleteCharAt(BubbleCanvas.keypad.inputText.length()-1);
    else{
     running = false;
    }
  }

  /**
   * Scrolls the text area down by the specified number of pixels.
   * 
   * @param scroll the number of pixels to scroll
   */
  private void scrollDown(int scroll) {

    // change the scroll offset
    scrollOffset += scroll;

    // clamp scroll offset to the maximum value
    if(scrollOffset>=(lines.length-(visibleLines))*(font.lineHeight+font.lineSpacing)) {
      scrollOffset = (lines.length-visibleLines)*(font.lineHeight+font.lineSpacing);
    }
  }

  /**
   * Scrolls the text area up by the specified number of pixels.
   * 
   * @param scroll the number of pixels to scroll
   */
  private void scrollUp(int scroll) {

    // change the scroll offset
    scrollOffset -= scroll;

    // clamp scroll offset to the minimum value
    if(scrollOffset<0) {
      scrollOffset = 0;
    }
  }

  /**
   * Draw password as characters arrive and dissapear.
   * 
   * @param graphics
   * @param password
   */
  private void drawMasked(Graphics graphics, String password){
    int k1 = input.length(), k2 = password.length();
    if(k2 < k1){
      if(input.length()>0)
      input.deleteCharAt(k1-1);
    }
    else {
      /** typing */
      if(k1+1 == k2){
        if(input.length()>0){
          input.deleteCharAt(k1-1);
          input.insert(k1-1, '*');
        }
        input.append(password.charAt(k2-1));
        masktimer = 50*1000;
      }else{
        /** once the mask timer has run out */
        if(masktimer < 0){
          if(input.length()>0){
            input.deleteCharAt(k1-1);
            input.insert(k1-1, '*');
          }
          masktimer = 50*1000;
        }else{
          /** check for change of password character */
          if(input.length()>0 && input.charAt(k1-1) != '*'){
            if(input.charAt(k1-1) != password.charAt(k2-1)){
              input.deleteCharAt(k1-1);
              input.insert(k1-1, password.charAt(k2-1));
              masktimer = 50*1000;
            }else{
              masktimer -= 1000;
            } 
          }
        }
      }
    }
    if(input.length()>0)
      font.drawWrappedText(graphics,input.toString(),4,inputY,textWidth, textHeight,Graphics.HCENTER|Graphics.TOP);
  }

  /**
   * The main loop for controlling this dialog box.
   */
  private void runLoop() {

    BubbleCanvas.keypad.clear();

    // init frame timing for this dialog box 
    BubbleCanvas.lastFrameTime = System.currentTimeMillis();
    BubbleCanvas.frameAccumulator = 0;
    running = true;
   
    // main animation loop
    while(running && BubbleCanvas.running){

      // repainting and rendering flag
      BubbleCanvas.rendered = false;

      // update the accumulator
      BubbleCanvas.frameAccumulator += BubbleCanvas.tickElapsed();

      // fixed framerate logic
      while(BubbleCanvas.frameAccumulator > 30 && running){

        BubbleCanvas.rendered = true;

        // do background frame update
        updateState();
        BubbleCanvas.frameAccumulator -= 30;
      }

      if(BubbleCanvas.rendered){
        canvas.repaint();
        canvas.serviceRepaints();
      }

      try{
        Thread.sleep(5L);
      }
      catch (InterruptedException interruptedexception){
        interruptedexception.printStackTrace();
      }

      processKeys();
    }

    BubbleCanvas.keypad.clear();
  }
}
