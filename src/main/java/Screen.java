public interface Screen {

   void show();

   void hide();

   void update();

   void keyReleased(int keyCode);

   void keyPressed(int value);

   /**
    * Receives the graphics wrapper, not an event object, despite the name.
    */
   void paint(ImageGraphics graphics);
}
