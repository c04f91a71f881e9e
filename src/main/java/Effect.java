import javax.microedition.lcdui.Graphics;

/**
 * An animated effect sprite loaded from a named sheet and driven by two calls each frame. step
 * advances the animation and tests its hit box against enemy actors, spawning sparks and applying
 * damage on contact. draw moves it according to moveType, which acts as a small motion state
 * machine (2 goes to 3, then 4 homes in on the player), and then renders it. At the end of a clip,
 * clampSequenceIndex decides whether to loop, hold or finish, and it can chain a follow-up effect
 * through skillType.
 */
public final class Effect extends Sprite
{

    public Effect(String s, int i)
    {
        sheetName = s;
        // Image and animation data share the sheet name, with ".png" and ".act" appended.
        load(sheetName + ".png", sheetName + ".act", 0);
    }

    /**
     * Resets playback and picks the sequence: -1 gives 0 for direction 3 and 1 otherwise, other
     * actions are used as the sequence index. moveType must be set before the call, as it decides
     * the starting motion.
     */
    public final void setAction(int i)
    {
        // A nonzero flags value makes the target scan in step skip this actor before the
        // BattleUnit cast.
        flags = 1;
        finished = false;
        ready = true;
        sequenceIndex = 0;
        int j = -1;
        action = i;
        switch(i)
        {
        default:
            j = i;
            break;

        case -1: 
            if(direction == 3)
            {
                j = 0;
                break;
            }
            j = 1;
            break;
        }
        setSequence(j);
        switch(moveType)
        {
        case 4:
        default:
            break;

        case 0:
        case 1:
            // Types 0 and 1 drift down with a random speed, to the right for 0 and to the left for
            // 1 (see draw).
            speedX = GameScreen2.randomRange(7, 14);
            speedY = GameScreen2.randomRange(9, 15);
            break;

        case 6:
        case 2:
            // Types 2 and 6 start diagonally at 5 pixels per frame, with each axis given a
            // coin-flip sign.
            speedX = 5;
            speedY = 5;
            if(GameScreen2.randomRange(0, 100) > 50)
                dirX = -1;
            else
                dirX = 1;
            if(GameScreen2.randomRange(0, 100) > 50)
                dirY = -1;
            else
                dirY = 1;
            break;

        case 5:
            // draw halves speedY only while it is positive, so type 5 keeps rising 5 pixels per
            // frame.
            speedY = -5;
            break;

        case 3:
            break;
        }
    }

    public final void release()
    {
        image = null;
    }

    public final void step()
    {
        // While delay is positive the effect counts down hidden instead of animating.
        if(delay <= 0)
        {
            sequenceLength = sequences[sequence].ids.length;
            // Once the index has reached the clip length, frame keeps its last value.
            if(sequenceIndex < sequenceLength)
                frame = sequences[sequence].ids[sequenceIndex];
            // While flagAL is set the clip does not advance, though the hit test below still runs.
            if(!GameScreen2.flagAL)
            {
                tick++;
                // With frameDelay 3, the index moves on every third tick.
                if(tick % frameDelay == 0)
                {
                    sequenceIndex++;
                    tick = 0;
                }
            }
            clampSequenceIndex();
            // With hits left and transform not 1, the screen shakes when index 2 is reached while
            // the screen's counterZ is 3.
            if(remainingHits > 0 && transform != 1)
                if(GameMidlet.instance.screen.counterZ == 3 && sequenceIndex == 2)
                    GameScreen2.startShake(2, 3);
			// Counted down on every animating step; clampSequenceIndex reads it to decide when a
			// looping type 0 or 1 effect may count a hit.
			cooldown--;
            try{
				Rect hitBox;
            if((hitBox = getHitBox()) != null)
            {   
                // The scan starts at index 1, so the first actor in the list is never a target.
                for(int i = 1; i < GameScreen2.actors.size(); i++)
                {
             
                    Sprite actor = (Sprite)GameScreen2.actors.elementAt(i);
                     if(actor.flags == 0 && ((BattleUnit) actor).type == 1){
						 Rect targetBox; 
						// Both boxes are moved into screen space: the hit box by this effect's
						// x/y, the target box by the unit's boundX/boundY, and both by the scroll.
						if((targetBox = ((BattleUnit)actor).getBodyBox()) != null && GameScreen2.rectsIntersect(hitBox.x + x + GameScreen2.scrollX, hitBox.y + y + GameScreen2.scrollY,hitBox.w, hitBox.h, targetBox.x + ((BattleUnit)actor).boundX + GameScreen2.scrollX, targetBox.y + ((BattleUnit)actor).boundY + GameScreen2.scrollY, targetBox.w,targetBox.h))
						{
						   // Zeroing the cooldown lets the next clip wrap of a type 0 or 1 effect
						   // count toward finishing.
						   cooldown = 0;
						   // Stays -1 for other sparkSet values, which setAction maps to sequence
						   // 0 or 1 by direction.
						   int hitNum = -1;
						   if(GameScreen2.sparkSet == 1){
								hitNum = GameScreen2.randomRange(10, 12);
						   }else if(GameScreen2.sparkSet == 2){
								hitNum = GameScreen2.randomRange(13, 15);
						   }else if(GameScreen2.sparkSet == 3){
								hitNum = GameScreen2.randomRange(7, 9);
						   }else if(GameScreen2.sparkSet == 4){
								hitNum = GameScreen2.randomRange(3, 6);
						   }
						   Effect hitEffect = new Effect("/sji", 0);//攻击效果
						   hitEffect.x = ((BattleUnit)actor).boundX;
						   // The spark sits at the target's bound point, raised by half its hit
						   // height and shifted by heightOffset.
						   hitEffect.y = (((BattleUnit)actor).boundY - ((BattleUnit)actor).hitH / 2) + ((BattleUnit)actor).heightOffset;
						   hitEffect.direction = direction;
						   hitEffect.setAction(hitNum);
						   hitEffect.transform = 1;
						   GameScreen2.actors.addElement(hitEffect);
						   if(!((BattleUnit)actor).defeated)
						   {  
								// Damage is capped at the current hp and is at least 0, so a defense
								// above the attack leaves hp as it is; a hit number is queued only
								// for positive damage.
								int attack =  GameScreen2.players[0].attackPower - ((BattleUnit)actor).defense;    
								// Example: attack 30 against defense 12 gives 18; with hp 10 this
								// is capped to 10 and hp becomes 0.
								if(attack < 0)
									attack = 0;
								if(((BattleUnit)actor).hp - attack <= 0){   
									attack = ((BattleUnit)actor).hp; 
								}    
								((BattleUnit)actor).hp -= attack;
								if(attack > 0)
								{
									((BattleUnit)actor).hurt = true;
									((BattleUnit)actor).needsRedraw = false;  
						   			// Holds hp as remainder and quotient by 150 (hp 320 gives 20
						   			// and 2), then the damage, three 255 values and the max hp.
						   			int ai[] = { 
										((BattleUnit)actor).hp % 150,
										attack,  
										((BattleUnit)actor).hp / 150, 
										255, 
										255, 
										255, 
										((BattleUnit)actor).maxHp
									};
                                    ((BattleUnit)actor).hitNumbers.addElement(ai);
								}
                                ((BattleUnit)actor).setAction(((BattleUnit)actor).frameOffset, -1, ((BattleUnit)actor).sequenceIndex, -1);
                                // Reaching zero hp hands the unit to onUnitDefeated.
                                if(((BattleUnit)actor).hp <= 0){ 
                                    GameMidlet.instance.screen.onUnitDefeated(((BattleUnit)actor));
								}
                            }
						}
					}
                }
            }
		 }catch(Exception e){
			 // Any exception in the hit scan ends the scan early; the index is still clamped
			 // below.
			 System.out.println("7777777777777");  
		 }
            clampSequenceIndex();
        } 
        else
        {
            // Hidden while the delay lasts, and shown again on the step where it reaches 0.
            ready = false;
            delay--;
            if(delay <= 0){ 
                ready = true; 
			}
        }
     
    }

    /**
     * At the end of a clip: types 0 and 1 loop and count a hit only once the cooldown is gone,
     * types 2-4, 6 and 7 loop forever, and others hold the last frame and count a hit. When the
     * hits run out, skillType chains what follows: 1 shakes and spawns a "/skill" effect, 2 spawns
     * "/huo", and 3 sets the screen's actionState to 2.
     */
    public final void clampSequenceIndex()
    {
        if(sequenceIndex >= sequenceLength)
        {
			
			switch(moveType)
			{
					case 0: 
					case 1:
							sequenceIndex = 0;
							if(cooldown > 0)
							{
								return;
							}
							break;
					case 2:
					case 3:
					case 4:
					case 6:
					case 7:
							sequenceIndex = 0;
							return;
					default:
							// Index is held at the length, so step() stops updating frame and
							// the last frame stays shown.
							sequenceIndex = sequenceLength; 
							break;
			} 
            if(remainingHits > 0)
                remainingHits--;
            // A remainingHits that starts at 0 finishes the effect at its first clip end.
            if(remainingHits <= 0)
                finished = true;
            if(finished)
            {
                switch(skillType)
                {
                default:
                    break;

                case 1:
                    GameScreen2.startShake(2, 3);
                    Effect eff = new Effect("/skill", 0);
                    eff.x = x;
                    eff.y = y;
                    eff.setAction(0);
                    // The chained effect gets skillType 2, so when it finishes it spawns the
                    // "/huo" effect in turn.
                    eff.skillType = 2;
                    GameScreen2.actors.addElement(eff);
                    return;

                case 2:
                    Effect eff1 = new Effect("/huo", 0);
                    eff1.x = x;
                    eff1.y = y;
                    eff1.setAction(1);
                    GameScreen2.actors.addElement(eff1);
                    return;

                case 3:
                    GameMidlet.instance.screen.actionState = 2;
                    return;
                }
            }
        }
    }

    public final void draw(Graphics g)
    {
        // Motion runs on every call, even while a delay keeps the effect hidden.
        switch(moveType)
        {
        default:
            break;

        case 0:
            x += speedX;
            y += speedY;
            break;

        case 1:
            x -= speedX;
            y += speedY;
            break;

        case 2:
            x += speedX * dirX;
            // phase adds up horizontal travel; at speed 5 it passes 20 on the fifth frame (25),
            // then the x direction flips and type 3 takes over.
            phase += speedX;
            y += speedY * dirY;
            if(phase > 20)
            {
                if(dirX == 1)
                    dirX = -1;
                else
                    dirX = 1;
                phase = 0;
                moveType = 3;
            }
            break;

        case 3:
            x += speedX * dirX;
            phase += speedX;
            y += speedY * dirY;
            // Type 3 goes on for about another 20 pixels without flipping and then hands over to
            // homing type 4.
            if(phase > 20)
            {
                phase = 0;
                moveType = 4;
            }
            break;

        case 4:
            // Both step sizes grow by one each frame, so the homing speeds up until it is within
            // 10 pixels on each axis.
            speedX++;
            speedY++;
            if(Math.abs(x - GameScreen2.players[0].boundX) > 10)
            {
                if(x > GameScreen2.players[0].boundX)
                    x -= speedX;
                else
                    x += speedY;
            }
            if(Math.abs(y - (GameScreen2.players[0].boundY + GameScreen2.players[0].heightOffset - GameScreen2.players[0].hitH / 2)) > 10)
            {
                if(y > GameScreen2.players[0].boundY + GameScreen2.players[0].heightOffset)
                    y -= speedX;
                else
                    y += speedY;
            }
            // Touching the player's box, enlarged by 10, moves the "gut" variable from 1 to 2,
            // raises baseSpeed, puts a "/lizi" sparkle on the player and finishes this effect.
            if(GameScreen2.rectsIntersect(x, y, 10, 10, GameScreen2.players[0].boundX, GameScreen2.players[0].boundY + GameScreen2.players[0].heightOffset - GameScreen2.players[0].hitH, GameScreen2.players[0].hitW + 10, GameScreen2.players[0].hitH + 10))
            {
                if(GameScreen2.getVariable("gut") == 1)
                {
                    GameScreen2.setVariable("gut", 2);
                    GameScreen2.actionDelay = 0;
                }
                GameScreen2.baseSpeed++;
                Effect effect = new Effect("/lizi", 0);
                effect.x = GameScreen2.players[0].boundX + 10;
                effect.y = (GameScreen2.players[0].boundY + GameScreen2.players[0].heightOffset - GameScreen2.players[0].hitH) + GameScreen2.randomRange(0, GameScreen2.players[0].hitH);
                effect.transform = 1;
                effect.setAction(1);
                GameScreen2.actors.addElement(effect);
                finished = true;
                return;
            }
            break;

        case 5:
            y += speedY;
            // A positive speed decays 8,4,2,1,0; a negative one stays as it is.
            if(speedY > 0)
                speedY >>= 1;
            break;

        case 6:
            x += speedX * dirX;
            phase += speedX;
            y += speedY * dirY;
            if(phase > 20)
            {
                if(dirX == 1)
                    dirX = -1;
                else
                    dirX = 1;
                phase = 0;
                // Type 6 moves like type 2 but then switches to 7, which waits to be picked up.
                moveType = 7;
            }
            break;

        case 7:
			Rect partRect;
            // Compares the first part's box with a 16x16 box starting 10 pixels above the player's
            // foot point.
            if(GameScreen2.rectsIntersect((partRect = getPartRect(0)).x + GameScreen2.scrollX + x, partRect.y + GameScreen2.scrollY + y, partRect.w,partRect.h, GameScreen2.players[0].boundX + GameScreen2.scrollX, (GameScreen2.players[0].boundY + GameScreen2.players[0].heightOffset + GameScreen2.scrollY )- 10, 16, 16))
            {
                GameScreen2.addItem(action);
                // Setting moveType to -1 stops both motion and further pickups, so the item is
                // added only once.
                moveType = -1;
                Effect effect1 = new Effect("/lizi", 0);
                effect1.x = x;
                effect1.y = y - 5;
                effect1.setAction(3);
                effect1.transform = 1;
                GameScreen2.actors.addElement(effect1);
            }
            break;
        }
        // Drawn only while ready; any drawing exception is ignored for that frame.
        if(ready)
            try
            {
                drawFrame(g, x + GameScreen2.scrollX, y + GameScreen2.scrollY);
            }
            catch(Exception ignored) { }
    }

    private String sheetName;
    int direction;
    int x;
    int y;
    /**
     * -1 means no motion in draw and the default hold-at-end case in clampSequenceIndex.
     */
    byte moveType = -1;
    byte skillType = -1;
    int cooldown;
    int delay;
    int remainingHits;
    boolean finished;
    private boolean ready;
    private int speedX;
    private int speedY;
    private int dirX;
    private int dirY;
    private int phase;
    private int action;
}
