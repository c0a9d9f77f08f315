import javax.microedition.lcdui.Graphics;

public abstract class Entity {
   int centerX;
   int baseX;
   int forCount;
   int edgeY2;
   int deltaX;
   int caseIndex;
   int doCount;
   int intCount;
   int ifCount;
   int frameY2;
   int voidCount;
   int gridY2;
   int height;
   int speed;
   int byteCount;
   int gotoCount;
   int newCount;
   int jumpY2;
   int tryCount;
   boolean charFlag;
   int indexValue;
   boolean longFlag;
   boolean elseFlag;

   public abstract void reset();

   public abstract void update();

   public abstract void draw(Graphics g);
}
