/*
 * Holds integer and boolean fields that subclasses share and declares reset, update and draw,
 * which every concrete subclass must implement; draw paints onto the given Graphics.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Entity {
   int typeIndex;
   int bodyWidth;
   int bodyX;
   int energy;
   int footBoxHeight;
   int bodyHeight;
   int maxY;
   int maxX;
   int level;
   int maxEnergy;
   int deathTimer;
   int bodyY;
   int minY;
   int cardTimer;
   int groundWidth;
   int gotoCount;
   int groundY;
   int minX;
   int groundX;
   boolean fromSpecial;
   int zoneIndex;
   boolean elite;
   boolean dead;

   public abstract void reset();

   public abstract void update();

   public abstract void draw(Graphics g);
}
