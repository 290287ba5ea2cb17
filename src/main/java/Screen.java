/**
 * Lifecycle, key input and drawing callbacks that each routed screen implements.
 */
public interface Screen {

   void show();

   void hide();

   void update();

   void keyReleased(int keyCode);

   void keyPressed(int keyCode);

   void paint(ImageGraphics graphics);
}
