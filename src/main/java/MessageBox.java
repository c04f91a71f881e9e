import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A dialog box held at the bottom of the screen. The text constructor wraps the text into lines,
 * wraps each line in a TypewriterText, and sizes the box for two lines plus padding along the
 * screen's lower edge. paint only draws a bobbing pointer image at the bottom-right corner. The
 * image is loaded on the first call, which draws nothing.
 */
public final class MessageBox
{

    String title;
    private String wrappedLines[];
    TypewriterText lines[];
    int duration;
    private int scrollOffset;
    int startY;
    int width;
    int height;
    int textColor;
    private int maxLines;
    int anchor;
    int padding;
    static Image arrowImage = null;
    static Image endArrowImage = null;
    int boxWidth;
    int cursor;
    private static Image pointerImage = null;

    public MessageBox()
    {
        maxLines = 2;
        padding = 8;
        boxWidth = GameScreen.screenWidth;
        cursor = -1;
        textColor = 6881452;
    }

    public MessageBox(String s, String text, int i, int j)
    {

        maxLines = 2;
        padding = 8;
        boxWidth = GameScreen.screenWidth;
        cursor = -1;
        textColor = 6881452;
        title = s;
        int wrapWidth = GameScreen.screenWidth - GameScreen.charWidth - (padding << 1);
        // Twice the number of characters that fit on a line; with wrapWidth 200 and charWidth 10
        // this gives 40, so lines wrap at 160.
        int indent = wrapWidth / GameScreen.charWidth << 1;
        wrappedLines = GameScreen2.splitLines(text, wrapWidth - indent);
        lines = new TypewriterText[wrappedLines.length];
        for(int idx = 0; idx < lines.length; idx++)
            lines[idx] = new TypewriterText(this, wrappedLines[idx]);

        duration = j;
        width = GameScreen.screenWidth;
        height = maxLines * GameScreen.lineHeight + (padding << 1);
        scrollOffset = 0;
        startY = GameScreen.screenHeight - height;
    }

    public final void paint(Graphics g)
    {
		if(pointerImage==null){
			pointerImage = GameScreen2.loadImageByName("/point.png");
		}else{
			// frameCounter % 3 lifts the pointer by 0 to 2 pixels, so it bobs in a three-frame
			// cycle.
			g.drawImage(pointerImage, GameScreen.screenWidth - pointerImage.getWidth()
                , GameScreen.screenHeight - pointerImage.getHeight() - GameScreen2.frameCounter % 3, 0);
		}
      
    }

}
