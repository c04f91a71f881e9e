import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Wraps a looping MIDI Player read from "/music" plus the file name. The constructor realizes and
 * prefetches it so that play starts without that work. If createPlayer fails the error is printed
 * and player stays null, and play and stop then do nothing. play respects soundOn, and stop
 * rewinds to the start before stopping.
 */
public final class MidiPlayer
{

	public Player player; 
	 
    public MidiPlayer(String filename)
    {
        try {
            player = Manager.createPlayer("".getClass().getResourceAsStream("/music"+filename), "audio/midi");
			// 循环播放
			 
			player.setLoopCount(-1);
             
			player.realize(); 
			player.prefetch();
			
			 
        }catch(Exception e) {
            e.printStackTrace();
        } 
    }
    public final void play()
    {
        if(!GameScreen2.soundOn)
            return;
       
        if(player==null) return;
        try {
            player.start();
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    public final void stop()
    {
       if(player==null) return;
        try {
            player.setMediaTime(0);
            player.stop();
        }catch(Exception e) {
            e.printStackTrace();
        }
    }
}
