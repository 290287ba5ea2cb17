public interface Screen {

   void show();

   void hide();

   void update();

   void handleKey(int keyCode);

   void handlePointer(int value);

   /**
    * Receives the graphics wrapper, not an event object, despite the name.
    */
   void handleEvent(ImageGraphics graphics);
}
