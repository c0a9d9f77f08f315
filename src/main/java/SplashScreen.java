/*
 * Draws the sound-choice, startup and exit screens one frame per call, moving the canvas on
 * through MainCanvas.instance.setState when a timer runs out or a soft key is pressed. paintLogo
 * leads into STATE_SPLASH, paintSplash runs a timed stage sequence ending in the cover state, and
 * paintExit and paintExitSelected form a two-step exit prompt. Timing uses one wall-clock slot,
 * armed by startTimer and tested by hasElapsed.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class SplashScreen {
   public static final byte STATE_SPLASH = 50;
   public static final byte STATE_LOGO = 51;
   public static final byte STATE_EXIT_CONFIRM = 52;
   public static final byte STATE_EXIT_PORTAL = 53;
   /**
    * Index 0 is a backdrop drawn at the top-left; indexes 1 to 4 are overlays drawn centred on the
    * point (119, 154).
    */
   Image[] splashImages = new Image[5];
   /**
    * Always 0 here, the only index in the one-element timestamps array; a stored 0 means that
    * slot's timer is not running.
    */
   byte timerSlot = 0;
   private Image exitImageNormal;
   private Image exitImageSelected;
   private Image logoImage;
   private int stage = 0;
   public static Player soundPlayer;
   private long[] timestamps = new long[1];
   static byte frameCounter = 0;
   public static boolean soundEnabled = true;
   private static SplashScreen instance = null;

   // 启动画面按阶段逐帧推进，每个阶段停留指定的毫秒数
   public void paintSplash(Graphics G) {
      for(int i = 0; i < 5; ++i) {
         if(this.splashImages[i] == null) {
            this.splashImages[i] = MainCanvas.loadImage("/splashImage" + i + ".png");
         }
      }

      // Clears to white (0xFFFFFF) every frame; stage 0 draws nothing more, so the tune plays over
      // a blank screen.
      G.setColor(16777215);
      G.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
      switch(this.stage) {
      case 0:
         if(soundEnabled) {
            if(soundPlayer == null) {
               soundPlayer = MainCanvas.loadMusicFile("/sound1.mid");
            }

            try {
               // 400 is Player.STARTED, so the tune is set to play once and started only while it
               // is not already playing.
               if(soundPlayer.getState() != '\u0190') {
                  soundPlayer.setLoopCount(1);
                  soundPlayer.start();
               }
            } catch (MediaException e) {
               e.printStackTrace();
            }
         }

         if(this.timestamps[this.timerSlot] == 0L) {
            this.startTimer(this.timerSlot);
         }

         if(this.hasElapsed(3000, this.timerSlot)) {
            this.startTimer(this.timerSlot);
            ++this.stage;
         }
         break;
      case 1:
         G.drawImage(this.splashImages[0], 0, 0, 0);
         if(this.hasElapsed(1000, this.timerSlot)) {
            this.startTimer(this.timerSlot);
            ++this.stage;
         }
         break;
      case 2:
         G.drawImage(this.splashImages[0], 0, 0, 0);
         // Anchor 3 is HCENTER|VCENTER. Stages 2 to 7 show overlays 1, 2, 3, 1, 2, 3 for 80 ms
         // each, roughly 480 ms of animation.
         G.drawImage(this.splashImages[1], 119, 154, 3);
         if(this.hasElapsed(80, this.timerSlot)) {
            this.startTimer(this.timerSlot);
            ++this.stage;
         }
         break;
      case 3:
         G.drawImage(this.splashImages[0], 0, 0, 0);
         G.drawImage(this.splashImages[2], 119, 154, 3);
         if(this.hasElapsed(80, this.timerSlot)) {
            this.startTimer(this.timerSlot);
            ++this.stage;
         }
         break;
      case 4:
         G.drawImage(this.splashImages[0], 0, 0, 0);
         G.drawImage(this.splashImages[3], 119, 154, 3);
         if(this.hasElapsed(80, this.timerSlot)) {
            this.startTimer(this.timerSlot);
            ++this.stage;
         }
         break;
      case 5:
         G.drawImage(this.splashImages[0], 0, 0, 0);
         G.drawImage(this.splashImages[1], 119, 154, 3);
         if(this.hasElapsed(80, this.timerSlot)) {
            this.startTimer(this.timerSlot);
            ++this.stage;
         }
         break;
      case 6:
         G.drawImage(this.splashImages[0], 0, 0, 0);
         G.drawImage(this.splashImages[2], 119, 154, 3);
         if(this.hasElapsed(80, this.timerSlot)) {
            this.startTimer(this.timerSlot);
            ++this.stage;
         }
         break;
      case 7:
         G.drawImage(this.splashImages[0], 0, 0, 0);
         G.drawImage(this.splashImages[3], 119, 154, 3);
         if(this.hasElapsed(80, this.timerSlot)) {
            this.startTimer(this.timerSlot);
            ++this.stage;
         }
         break;
      case 8:
         G.drawImage(this.splashImages[0], 0, 0, 0);
         // Stage 8 holds the last overlay for 2000 ms before the handoff.
         G.drawImage(this.splashImages[4], 119, 154, 3);
         G.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
         if(this.hasElapsed(2000, this.timerSlot)) {
            this.startTimer(this.timerSlot);
            ++this.stage;
         }
         break;
      case 9:
         G.drawImage(this.splashImages[0], 0, 0, 0);
         G.drawImage(this.splashImages[4], 119, 154, 3);
         G.setClip(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
         // Hands over to the cover screen and drops the image and player references; stage is not
         // reset, so it stays 9.
         MainCanvas.instance.setState(MainCanvas.STATE_COVER);
         this.splashImages = null;
         this.logoImage = null;
         soundPlayer = null;
      }

   }

   // 自计时开始起已过去ms毫秒则清零该计时并返回true
   public final boolean hasElapsed(int ms, byte slot) {
      // Worked case: started at 10000, ms 80. At 10050, 10080 > 10050 gives false; at 10080 the
      // test fails and true is returned, so the boundary counts as elapsed.
      if(this.timestamps[slot] + ms > System.currentTimeMillis()) {
         return false;
      } else {
         // Clearing the slot stops the timer, so each stage transition calls startTimer straight
         // after to time the next stage.
         this.timestamps[slot] = 0L;
         return true;
      }
   }

   private final void startTimer(byte slot) {
      this.timestamps[slot] = System.currentTimeMillis();
   }

   public void paintLogo(Graphics G) {
      if(this.logoImage == null) {
         this.logoImage = MainCanvas.loadImage("/mainlogo.png");
      }

      ++frameCounter;
      G.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
      G.drawImage(this.logoImage, 0, -2, 20);
      G.setColor(0);
      // For the first 19 frames a black bar covers the screen from y 240 down; from frame 20 it is
      // no longer drawn.
      if(frameCounter < 20) {
         G.fillRect(0, 240, 240, 320);
      } else {
         // Pinning the counter at 30 keeps it at or above 20 on every later frame, so input is
         // polled each frame from then on.
         frameCounter = 30;
         this.handleInput();
      }

      if(frameCounter > 100) {
         frameCounter = 0;
      }

   }

   private void handleInput() {
      // Both branches are tested; if both keys register in one frame the right-key branch runs
      // last, leaving sound off with musicVolumeStep 0.
      if(MainCanvas.isLeftSoftKey() || MainCanvas.hasFireInput()) {
         soundEnabled = true;
         MainCanvas.setSoundOn(true);
         MainCanvas.instance.setState(STATE_SPLASH);
      }

      if(MainCanvas.isRightSoftKey()) {
         soundEnabled = false;
         MainCanvas.musicVolumeStep = 0;
         MainCanvas.setSoundOn(false);
         MainCanvas.instance.setState(STATE_SPLASH);
      }

   }

   public static SplashScreen getInstance() {
      if(instance == null) {
         instance = new SplashScreen();
      }

      return instance;
   }

   public void paintExit(Graphics G) {
      if(this.exitImageNormal == null) {
         this.exitImageNormal = MainCanvas.loadImage("/exit1.png");
         this.exitImageSelected = MainCanvas.loadImage("/exit2.png");
      }

      G.drawImage(this.exitImageNormal, 0, 0, 20);
      // Right soft key frees both images and returns to the main menu; left soft key moves to
      // STATE_EXIT_PORTAL and keeps them.
      if(MainCanvas.isRightSoftKey()) {
         this.exitImageSelected = null;
         this.exitImageNormal = null;
         MainCanvas.instance.setState(MainCanvas.STATE_MAIN_MENU);
      } else if(MainCanvas.isLeftSoftKey()) {
         MainCanvas.instance.setState(STATE_EXIT_PORTAL);
      }

   }

   public void paintExitSelected(Graphics G) {
      // Relies on paintExit having loaded exitImageSelected and the right key not having cleared
      // it.
      G.drawImage(this.exitImageSelected, 0, 0, 20);
      if(MainCanvas.isRightSoftKey()) {
         this.openPortalUrl();
         MainCanvas.quitGame();
      } else if(MainCanvas.isLeftSoftKey()) {
         MainCanvas.quitGame();
      }

   }

   void openPortalUrl() {
      try {
         // A ConnectionNotFoundException is swallowed, so the caller still goes on to quit the
         // game.
         MainMidlet.instance.platformRequest("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
      } catch (ConnectionNotFoundException e) {
      }

   }
}
