/*
 * Maps screen ids to screen objects in the screens array and shows the chosen one. One shared
 * MenuScreen serves every menu id, and one BookScreen serves ids 6 and 10; both are created on
 * first use. switchMode decides whether the old slot is emptied and how the book screen is
 * prepared.
 */
import javax.microedition.midlet.MIDlet;

public final class ScreenRouter extends GameScreen {
   private MenuScreen menuScreen;
   private BookScreen bookScreen;
   // 1 keeps the previous screen, 2 only resets the book screen, 0 and 3 prepare or finish it.
   byte switchMode;

   public ScreenRouter(MIDlet midlet, byte mode, short imageCount, short soundCount) {
      super(midlet, imageCount, soundCount);
      this.switchMode = 0;
      this.screens = new Screen[13];
      this.setScreen((byte)0);
   }

   public final synchronized void setScreen(byte screenId) {
      // The previous slot is cleared unless switchMode is 1; the menu and book objects stay in
      // their fields either way.
      if (this.switchMode != 1) {
         this.screens[this.state] = null;
      }

      this.state = screenId;
      if (this.switchMode != 2) {
         switch(screenId) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 8:
         case 9:
         case 11:
         case 12:
            if (this.menuScreen == null) {
               this.menuScreen = new MenuScreen(this);
            }

            this.screens[screenId] = this.menuScreen;
            break;
         case 6:
            // Requires that id 10 has already created bookScreen.
            this.screens[screenId] = this.bookScreen;
            this.bookScreen.setState((byte)7);
            break;
         case 7:
         default:
            break;
         case 10:
            if (this.bookScreen == null) {
               this.bookScreen = new BookScreen(this);
            }

            this.screens[screenId] = this.bookScreen;
            // Mode 0 starts a new game, mode 3 loads and sets state 1, and modes 1 and 2 leave the
            // book as it is.
            switch(this.switchMode) {
            case 0:
               this.bookScreen.newGame();
               break;
            case 1:
            case 2:
            default:
               break;
            case 3:
               this.bookScreen.load();
               this.bookScreen.setState((byte)1);
            }
         }
      } else {
         // Nothing is installed into the slot here, so it must already hold a screen before show
         // runs.
         this.bookScreen.setState((byte)1);
      }

      this.screens[screenId].show();
   }
}
