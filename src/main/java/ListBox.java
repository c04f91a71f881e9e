import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bordered, scrollable text panel. The constructor wraps text at '|' and by width into lines.
 * Each paint recomputes the layout, clamps the scroll index, and draws the border, the title, a
 * scroll bar when the lines outnumber the visible rows, the visible lines, and the optional footer
 * and extra text. onKey only moves the index by one; the next paint clamps it.
 */
public final class  ListBox
{
    private boolean visible;
    boolean hasBorder;
    private boolean scrollable;
    static Image barImage = null; //滚动条图片
    private int scrollIndex;
    private int left;
    private int top;
    private int width;
    private int height;
    private int textX;
    private int textY;
    private int barX;
    private int barHeight;
    byte kind; 
    String lines[];
    String title;
    String footer;
    String extra;

    public ListBox(String s, String text, int i, int j, int k, int l, int mode)
    {
        visible = true;
        hasBorder = true;
        scrollable = true;
        scrollIndex = 0; 
        title = s;
        // The wrap width leaves three character widths for the scroll bar.
        lines = GameScreen2.splitText(text, k - GameScreen.charWidth * 3, '|');
  
		left = i;
        top = j;
        width = k;
        height = l;
		// barImage is static, so the first box loads it and later boxes reuse it.
		if(barImage==null){
			barImage = GameScreen2.loadImageByName("/barS1.png");
		} 
    }

    public final void paint(Graphics g)
    {
       // With a title, text starts 20 pixels lower; without one, two font heights are taken off
       // the bar height instead.
       if(title!=null){
		   textX =  left + 3;
		   textY = top + 20;
		   barX = width - 6;
		   barHeight = height - 36;
		}else{
		   textX =  left + 3;
		   textY = top ;
		   barX = width - 6;
		   barHeight = height - (GameScreen.fontHeight << 1);   
		}
            if(hasBorder){
            	GameScreen2.drawBorderPanel(g, left, top, width, height);
			}
        if(title!=null){
			GameScreen2.drawOutlinedText(g,title,left+2,top+2,0xFFFF00,0);
		} 
         int visibleLines = 0;
            // Finds the smallest n with n*lineHeight at least barHeight minus two lines. For
            // barHeight 100 and lineHeight 16 the limit is 68: 4 gives 64, which is below it, so 5
            // visible lines.
            for(; visibleLines * GameScreen.lineHeight < barHeight - (GameScreen.lineHeight << 1); visibleLines++);

            // When there are fewer lines than rows, the first clamp goes negative and the second
            // sets it back to 0.
            if(scrollIndex >= lines.length - visibleLines)
                scrollIndex = lines.length - visibleLines;
            if(scrollIndex <= 0)
                scrollIndex = 0;
            int count = lines.length;
            int trackHeight = 0;
            int trackX = left + width - 20;
            int trackTop = 0;
            if(barImage != null)
            {
                trackHeight = barHeight - (barImage.getHeight() << 1) - 35;
                trackTop = textY + barImage.getHeight() + 5;
            }
            // The thumb moves in proportion to the index. With trackHeight 60, 10 lines and 5
            // visible, index 2 puts it 24 pixels below trackTop. A divisor of 0 is replaced by 1.
            int thumbY = trackTop + scrollIndex * trackHeight / (count - visibleLines != 0 ? count - visibleLines : 1);
            //Scroll bar needs to be drawn
            if(count > visibleLines)
            {
                int thumbHeight = 25;
				
                if(barImage != null)
                {
					// Track is trackHeight plus the 25-pixel thumb long so the thumb at its last
					// position still ends inside it; arrow images go above and below.
					GameScreen2.drawPanel(g, trackX, trackTop, trackHeight + thumbHeight, 3);    
					GameScreen2.drawPanel(g, trackX + 1, thumbY, thumbHeight, 2);    
					GameScreen2.drawImage( g, barImage, trackX - 2, trackTop - barImage.getHeight() - 1, 0 );    
					GameScreen2.drawImage( g, barImage, trackX - 2, trackTop + trackHeight + thumbHeight + 1, 1 );    
                    
                }
            }
            for(int j = scrollIndex; j < scrollIndex + visibleLines; j++)
                if(j < lines.length)
                {
                    g.setColor(0);
                    if(j < lines.length)
                        g.drawString(lines[j], textX, textY + j * GameScreen.lineHeight - scrollIndex * GameScreen.lineHeight, 0);
                }

            if(footer != null && !footer.equals(""))
                g.drawString(footer, 0, height - GameScreen.fontHeight, 0);
            if(extra != null && !extra.equals(""))
                g.drawString(extra, width - (GameScreen.charWidth << 1), height - GameScreen.fontHeight, 0);
    }

    public final boolean onKey(int keyCode)
    {
            // Keys 1 and NUM2 scroll up and keys 2 and NUM8 scroll down. Only key code 7 returns
            // false.
            switch(keyCode)
            { 
            case 1:
            case Canvas.KEY_NUM2:
                scrollIndex--;
                   break;
            
            case 2:
            case Canvas.KEY_NUM8:
                scrollIndex++;
                    break;
              
            case 7:
            	return false;
               
            default:
                    break;
            
            }
            return true;
    }

}
