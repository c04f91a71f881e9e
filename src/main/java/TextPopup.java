import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Animates a popup for the head of the shared static queue. Each paint opens the panel's visible
 * height (scroll) toward full, holds it until timer reaches the threshold, then closes it and
 * calls dismiss once closed. speed doubles each frame up to 32, so each opening step is a smaller
 * share of the height. dismiss clears the content, drops the queue head, and resets actionDelay
 * and menuDelay once the queue is empty. lines must be set before painting.
 */
public final class TextPopup
{

	public final void paint(Graphics g) {
       
        if (queue.size() > 0) {
			// A limit of -1 uses 40 as the threshold but never closes, so such a popup stays open.
			int threshold = this.limit;
            int rawLimit = this.limit;
			if(threshold==-1){
				threshold=40;
			}

            // Always starts wider than the screen, so the clamp below makes it exactly the screen
            // width.
            this.popupWidth = GameScreen.screenWidth + (GameScreen.charWidth * 3);

            this.popupHeight = this.lines.length * GameScreen.lineHeight + GameScreen.lineHeight;
             
            if(this.popupWidth > GameScreen.screenWidth){
				this.popupWidth =GameScreen.screenWidth;
			} 
            if(this.popupHeight > GameScreen.screenHeight){
				this.popupHeight =GameScreen.screenHeight;
			} 

            this.popupX = (GameScreen.screenWidth - this.popupWidth) / 2;

            this.popupY = GameScreen.screenHeight / 2;

            if (this.timer < threshold) {
                // With popupHeight 64 and speed 2, scroll grows 32, 48, 56, 60, 62, then by 2 each
                // frame once speed reaches 32, until the clamp at 64.
                this.scroll += this.popupHeight / this.speed;
            } else {
                if (rawLimit != -1) {
                    if (this.timer == threshold) {
                        // Reset to 2 at the threshold so the first closing step removes half the
                        // height.
                        this.speed = 2;
                    }
                    this.scroll -= this.popupHeight / this.speed;
                    // The check runs before the clamp to 1 below, so a step that ends at 0 or
                    // below dismisses.
                    if (this.timer > threshold) {
                        if(this.scroll <= 0){
                            dismiss();
                            return;
                        }
                    }
                }
            }
			
            this.speed <<= 1;
			
            if (this.speed >= 32) {
                this.speed = 32;
            }
            if (this.scroll >= this.popupHeight) {
                this.scroll = this.popupHeight;
            }
            if (this.scroll <= 1) {
                this.scroll = 1;
            }
            int panelX = this.popupX;
            int panelY = this.popupY - this.scroll / 2;
			
			
            int panelW = this.popupWidth;
            // Height rounded down to even and centred on popupY, so the panel opens outward from
            // the middle of the screen.
            int panelH = (this.scroll / 2) << 1; 
             
            g.setClip(panelX, panelY, panelW, panelH);
       
            GameScreen2.drawBorderPanel(g, panelX, panelY, panelW, panelH);
            // The width of the first line serves as the text width for centring.
            int textWidth = GameScreen2.stringWidth(this.lines[0]);
            int textHeight = this.lines.length * GameScreen.lineHeight;
            int textX = panelX + (panelW - textWidth) / 2;
            int textY = panelY + ((panelH - textHeight) / 2) - GameScreen.fontHeight / 4;   
            g.setColor(6881452);
            
            // A clip inset 7 pixels at top and bottom keeps the text inside the border's edges.
            g.setClip(panelX, panelY + 7, panelW, panelH - 14);
           
            for (int line = 0; line < this.lines.length; line++) { 
                g.drawString(this.lines[line],  textX,  textY + 5 + line * GameScreen.lineHeight,0);
            }

            this.timer++;
				
            // The full-screen clip is restored for whatever is drawn next.
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight); 
       
               
		 
        }
    }

    static Vector queue = new Vector();
    private int popupX;
    private int popupY;
    private int popupWidth;
    private int popupHeight;
    int scroll;
    int offset;
    int timer;
    int speed;
    int limit;
    String lines[];
    String title;

    public TextPopup(){
       
    }

    public final void dismiss()
    {  
        // Speed back to 2 so the next popup opens with the same steps.
        timer = 0;
        speed = 2;
        scroll = 0;
        lines = null;
        title = null;
        queue.removeElementAt(0);
        if(queue.size() == 0)
        {
            GameScreen2.actionDelay = 0;
            GameScreen2.menuDelay = 3;
        }
    }

}
