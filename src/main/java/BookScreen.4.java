/**
 * Screen whose update methods each run a scripted sequence, one step per value of
 * actionCounters[subState], with the step advanced by advanceStep().
 */
public final class BookScreen implements Screen {
  
  private ScreenRouter host;
  
  // state constants and variables
  public static BitmapFont bigFont;
  private static final int BASE_LIMIT;
  private boolean dirty;
  private boolean alarmSet;
  private boolean fireHeld;
  private boolean finished;
  private int messageTimer;
  private int tickCount;
  private byte state;
  private int baseTick;
  private int cursorPos;
  private byte subState;
  private byte[] actionCounters;
  private int captionX;
  private static final int LIMIT;
  private int chapter;
  private int lineHeight;
  private int lineCount;
  private int checkpoint;
  private boolean clickable;
  private boolean endingShown;
  private boolean blocked;
  
  // game vars
  private static int frameCount;
  private static int lastLevel;
  private static int offsetX; 
  private static int offsetY; 
  private static boolean flipped;
  private static int MOVE_STEP = 5;
  private int targetX;
  private byte mapIndex;
  private byte phase2;
  private int cameraX;
  private static int bossX = -1;
  private static int bossY = -1;
  private byte[] slots;
  private int slotCount;
  private int matchIndex;
  private int currentIndex;
  private int curX;
  private int curY;
  private int eventTick;
  private boolean busy2;
  private int endTime;
  private boolean animating;
  
  

    /**
     * Trap tutorial: hints are shown in order, the trap in slot value 33 is preselected, then the
     * page pair is opened and control returns to state 1.
     */
    private void updateWaitingTrap()
    {
        // blocked is cleared both before and after the step, so every exit from the switch leaves
        // it false.
        resetFlags();
        blocked = false;
        switch(actionCounters[subState]) {
        case 0:
          // The first hint waits on baseTick; the later steps wait on cursorPos.
          if(tickCount - baseTick > 10) {
            messageTimer = 60;
            setState((byte) 12);
            showMessage("Перемещайтесь по списку предметов с помощью * или #.", -1, -1);
            advanceStep();
          }
          break;
        
        case 1:
          if(tickCount - cursorPos > 10) {
            messageTimer = 60;
            setState((byte) 12);
            showMessage("Нажмите 0, чтобы выбрать ловушку против зла.", -1, -1);
            advanceStep();
          }
          break;
        
        case 2:
          if(tickCount - cursorPos > 10) {
            messageTimer = 60;
            setState((byte) 12);
            showMessage("Ловушка, \"Сила Колебания\", сработает через определенное время после установки.", -1, -1);
            advanceStep();
          }
          break;
        
        case 3:
          clickable = false;
          // Only the first slot holding 33 is taken. If none does, matchIndex and currentIndex
          // keep their previous values, yet the step still completes.
          for(int v = 0; v < slotCount; v++) {
            if(slots[v] == 33) {
              matchIndex = v;
              // Each slot is 32 units wide, so slot 3 gives currentIndex 96.
              currentIndex = matchIndex << 5;
              break;
            }
          }
          finished = true;
          advanceStep();
          break;
        
        case 4:
          if(tickCount - cursorPos > 10) {
            messageTimer = 60;
            setState((byte) 12);
            showMessage("Вы можете использовать, только одну ловушку за раз.", -1, -1);
            advanceStep();
          }
          break;
          
        // No break here, so after the page text loads this step also runs the default and returns
        // to state 1.
        case 5:
            openPagePair(24);
            clickable = false;
            bossX = -1;
            loadPageText("Вы нашли ловушку, \"Сила Колебания\"!");
            // falls through to leave the sequence
        default:
            setState((byte) 1);
            break;
        }
        blocked = false;
    }
    
    /**
     * Cutscene where the camera pans to the dolls, the boss drifts and an item is handed over.
     */
    private void updateTrapSetting()
    {
      resetFlags();
      switch(actionCounters[subState]) {
      case 0:
          showMessage("Анна, \"О боже! Здесь висит так много кукол!\"", 16, 0);
          messageTimer = 60;
          setState((byte) 12);
        advanceStep();
        return;
      case 1:
        clickable = false;
        // Camera target is 98 left of targetX, capped at the map's width minus 128. For example,
        // targetX 300 gives 202 unless the cap is lower.
        int target = min(targetX - 128 + 30, 
            MapData.shortTable[mapIndex] - 128);
        // bossX moves by a third of the remaining pan so that it shifts together with the camera.
        bossX -= (target - cameraX) / 3;
        smoothOffset(target);
        // The pan counts as finished once it is within 3 pixels, so exact convergence is not
        // needed.
        if(abs(target - cameraX) <= 3) {
          advanceStep();
          return;
        } 
        break;
      case 2: 
        cameraX -= MOVE_STEP;
        // Scrolling stops at the left map edge.
        cameraX = max(cameraX, 0);
        // The parallax offset stays in (-2w, -w]. With w = 64 and cameraX = 70 it is -6 - 64 =
        // -70.
        offsetX = -cameraX % SpriteAnimator.frameTable[88] - SpriteAnimator.frameTable[88];
        offsetY = -cameraX % SpriteAnimator.frameTable[14] - SpriteAnimator.frameTable[14];
        // The tile flips every frameTable[14] pixels of scroll.
        flipped = cameraX / SpriteAnimator.frameTable[14] % 2 == 0;
        
        SpriteAnimator.animate(38, false);
        // This cancels the camera step less one pixel, so the boss still drifts 1 pixel per tick.
        bossX = bossX - 1 + MOVE_STEP;
        alarmSet = true;
          
        if(tickCount - cursorPos > 10) {
          advanceStep();
          busy2 = true;
          return;
        }
        break;
      case 3: 
        if(tickCount - cursorPos > 2){
          advanceStep();
          eventTick = tickCount;
          return;}
        
        break;
      case 4:
        // The test is for equality, so this event fires on exactly one tick of the step.
        if (tickCount - cursorPos == 4)
        {
          eventTick = tickCount;
          busy2 = true;
        }
         if (tickCount - cursorPos > 10)
        {
          advanceStep();
          return;
        
        }
        break;
        
      case 5:
        alarmSet = true;
          
        if(tickCount - cursorPos > 5) {
          // Adding cameraX turns the boss's screen x into a world x before bossX goes back to -1,
          // its initial value.
          curX = bossX + cameraX;
          curY = bossY;
          bossX = -1;
          handleFoundItem((byte) 14);
          advanceStep();
          return;
        }
        break;
      case 6:
        if(tickCount - cursorPos > 5) {
          endingShown = true;
          // subState is left at -1, not at a valid index, when the sequence ends.
          subState = -1;
          setState((byte) 1);
          return;
        }
        break;
      default:
        setState((byte) 1);
        break;
      }
    }

    /**
     * Dialogue with the girl. Even steps show a line and enter state 12 with a 60 tick timer. Odd
     * steps wait until more than 5 ticks have passed since cursorPos.
     */
    private void updateGirlDialogue()  
    {
      int target;
      resetFlags();
      switch(actionCounters[subState]) {
      case 0:
        // fireHeld is forced on for the first 5 ticks after baseTick.
        if(tickCount - baseTick < 5) {
          fireHeld = true;
          return;
        }
        
        advanceStep();
        break;
      case 1: 
        target = max(0, targetX - 30);
        // Here the step advances without returning, so the camera still smooths once more on the
        // same tick.
        if(abs(target - cameraX) < 3)
          advanceStep();
        bossX -= (target - cameraX) / 3;
        smoothOffset(target);       
        break;
      
      case 2: 
        messageTimer = 60;
        setState((byte) 12);
        // Each speaker always uses the same argument pair: 27,1 for the girl, 16,0 for Anna and
        // -1,-1 for hints.
        showMessage("Девочка, \"Почему ты всё ещё жива?\"", 27, 1);
        advanceStep();
        return;
      case 3:
        clickable = false;
        if(tickCount - cursorPos > 5) {
          advanceStep();
          return;}
        
        break;
        
      case 4:   
        messageTimer = 60;
          setState((byte) 12);
        showMessage("Анна, \"Кто ты?\"", 16, 0);
        advanceStep();
        return;
      case 5:
        clickable = false;
        if(tickCount - cursorPos > 5) {
          advanceStep();
          return;}
        break;
      case 6:
        messageTimer = 60;
          setState((byte) 12);
        showMessage("Девочка, \"Все они ужасно утонули.\"", 27, 1);
        advanceStep();
        return;
      case 7:
        clickable = false;
        if(tickCount - cursorPos > 5) {
          advanceStep();
          return;}
        break;
      case 8:
        messageTimer = 60;
          setState((byte) 12);
        showMessage("Девочка, \"Почему ты всё ещё жива?\"", 27, 1);
        advanceStep();
        return;
      case 9:
        clickable = false;
        if(tickCount - cursorPos > 5) {
          advanceStep();
          return;}
        break;
      case 10:
        messageTimer = 60;
          setState((byte) 12);
        showMessage("Девочка, \"Это несправедливо!\"", 27, 1);
        advanceStep();
        return;
      case 11:
        clickable = false;
        if(tickCount - cursorPos > 5) {
          advanceStep();
          return;}
        break;
      case 12:
        clickable = false;
        // The boss walks 4 pixels per tick, about 84 pixels over the 20 tick wait. It animates
        // only while no message (state 12) is up.
        bossX += 4;
        if(state != 12) {
          SpriteAnimator.animate(38, false);
        }
        if(tickCount - cursorPos > 20) {
          bossX = -1;
          advanceStep();
          queueAction(0xffffff);
          return;
        }
        break;
      case 13:
        if(tickCount - cursorPos > 1) {
          bossX = -1;
          // The wait restarts here, just before leaving the sequence.
          cursorPos = tickCount;
          endingShown = true;
          setState((byte) 1);
          return;
        }
        break;
      default: 
        setState((byte) 1);
        break;
      }
    }
    
    
    /**
     * Second trap tutorial, which preselects the slot holding 45.
     */
    private void updateDeadlyTrap() {
      resetFlags();
      blocked = false;
        switch(actionCounters[subState])
        {
        case 0:
          if(tickCount - baseTick > 10)
          {
            messageTimer = 60;
            setState((byte) 12);
            showMessage("Среди списка предметов, выберите ловушку против зла и нажмите 0, для использования.", -1, -1);
            advanceStep();
            return;
          }
          break;
        case 1:
          messageTimer = 60;
          setState((byte) 12);
          showMessage("Смертельная Ловушка: ловушка будет инициирована, как только враг вступит в круг.", -1, -1);
          advanceStep();
          return;
        case 2:
          clickable = false;
          for(int v = 0; v < slotCount; v++) {
            if(slots[v] == 45) {
              matchIndex = v;
              currentIndex = matchIndex << 5;
              break;
            }
          }
          // Restarting the wait makes steps 3 and 4 count from this selection.
          cursorPos = tickCount;
          finished = true;
          advanceStep();
          return;
        case 3: 
          if(tickCount - cursorPos > 20){
            advanceStep();
            return;}
          break;
        case 4:
          if(tickCount - cursorPos > 20) {
            advanceStep();
            endTime = tickCount;
            animating = true;
            return;
          }
          break;
        case 5:
          // updateTrap runs each tick until 20 ticks have passed since cursorPos. Only then is the
          // closing hint shown.
          if(tickCount - cursorPos < 20)
          {
            updateTrap();
            return;
          }
          messageTimer = 60;
            setState((byte) 12);
          showMessage("По отдельности, вы можете использовать ловушки в любое время.", -1, -1);
          
          openPagePair(56);
          advanceStep();
          return;
        case 6:
          advanceStep();
          return;
        case 7:
          clickable = false;
          loadPageText("Вы нашли ловушку, \"Смертельная ловушка\"!");
          setState((byte) 1);
          return;
        default: 
          setState((byte) 1);
          break;
        }
      }
    
    /**
     * Anna's memory dialogue. It follows the same show/wait pattern as updateGirlDialogue.
     */
    private void updateMemoryDialogue() {
      resetFlags();
      switch(actionCounters[subState]) {
      case 0: 
        if(tickCount - baseTick < 10) {
          fireHeld = true;
          return;
        }
        advanceStep();
        break;
      case 1: 
        int target;
        if(abs((target = max(0, targetX - 30)) - cameraX) < 3) {
          // Only a 10 tick timer is set here, and no text, so there is a short pause once the
          // camera arrives.
          messageTimer = 10;
            setState((byte) 12);
          advanceStep();
        }
        
        bossX -= (target - cameraX) / 3;
        smoothOffset(target);         
        break;
      case 2: 
        messageTimer = 60;
          setState((byte) 12);
         showMessage("Анна, \"15 лет тому назад, Я была одной из пассажиров на судне Надежда.\"", 16, 0);
        advanceStep();
        return;
      case 3:
        clickable = false;
        if(tickCount - cursorPos > 5) {
          advanceStep();
          return;}
        break;
        
      case 4:
        messageTimer = 60;
          setState((byte) 12);
          showMessage("Кораблекрушение убило всех... кроме меня. Я была единственной уцелевшей.", 16, 0);
        advanceStep();
        return;
      case 5:
        clickable = false;
        if(tickCount - cursorPos > 5) {
          advanceStep();
          return;}
        break;
        
      case 6:
        messageTimer = 60;
          setState((byte) 12);
        showMessage("Я была виновата в этом.", 16, 0);
        advanceStep();
        return;
      case 7:
        clickable = false;
        if(tickCount - cursorPos > 5) {
          advanceStep();
          return;}
        break;
        
      case 8:
        messageTimer = 60;
          setState((byte) 12);
        showMessage("Это ввело меня в сильную депрессию и иногда я не могу поверить, что я всё ещё жива.", 16, 0);
        advanceStep();
        return;
      case 9:
        clickable = false;
        if(tickCount - cursorPos > 5) {
          advanceStep();
          return;}
        break;
        
      case 10:
        messageTimer = 60;
          setState((byte) 12);
        showMessage("Девочка, \"Я чувствовала себя испуганной и одинокой.\"", 27, 1);
        advanceStep();
        return;
      case 11:
        clickable = false;
        if(tickCount - cursorPos > 5) {
          advanceStep();
          return;}
        break;

      case 12:
        messageTimer = 60;
          setState((byte) 12);
        showMessage("Я замерзала в холодной морской воде, ища надежду.", 27, 1);
        advanceStep();
        return;
      case 13:
        clickable = false;
        if(tickCount - cursorPos > 5) {
          advanceStep();
          return;}
        break;
        
      case 14:
        messageTimer = 60;
          setState((byte) 12);
         showMessage("Анна, \"Да..., я припоминаю, что находилась в холодной воде.... и чей-то слабый голос, поблизости, шептал...\"", 16, 0);
        advanceStep();
        return;
      case 15:
        clickable = false;
        if(tickCount - cursorPos > 5) {
          advanceStep();
          return;}
        break;
        
      case 16:
        messageTimer = 60;
          setState((byte) 12);
        showMessage("Анна, \"Выживи! Моя девочка! Не теряй надежду, ты всё ещё жива!\"", 16, 0);
        advanceStep();
        return;
      case 17:
        clickable = false;
        if(tickCount - cursorPos > 5) {
          advanceStep();
          return;}
        break;
        
      case 18:
        messageTimer = 60;
          setState((byte) 12);
          showMessage("Девочка, \"Ты наконец вспомнила слова моей мамы?\"", 27, 1);
        advanceStep();
        return;
      case 19:
        clickable = false;
        if(tickCount - cursorPos > 5) {
          advanceStep();
          return;}
        break;
        
      case 20:
        messageTimer = 60;
          setState((byte) 12);
          showMessage("Будь оптимистична и дорожи своей бесценной жизнью. ", 27, 1);
        advanceStep();
        return;
      case 21:
        clickable = false;
        if(tickCount - cursorPos > 5) {
          advanceStep();
          return;}
        break;
      case 22:
        advanceStep();
        break;
      case 23:
        SpriteAnimator.animate(38, false);
        // The boss alternates between 4 and 2 pixels per frame, about 3 per tick, or roughly 78
        // pixels over the 25 tick wait.
        if((SpriteAnimator.frameCounts[38] % 2) == 0)
          bossX += 4;
        else
          bossX += 2;
        if(tickCount - cursorPos > 25) {
          clickable = false;
          advanceStep();
          return;
        }
        break;
        
      case 24:
        if(tickCount - cursorPos > 10) { 
          // Both items are added before the single message reports them together.
          handleFoundItem((byte) 46);
          handleFoundItem((byte) 51);
          loadPageText("Вы нашли 2 эликсира.");
          advanceStep();
          return; 
        }
        break;
      case 25:
        if(tickCount - cursorPos > 10) {
          openPagePair(60);
          loadPageText("Комната 303 открыта!");
          bossX = -1;
          endingShown = true;
          setState((byte) 1);
          return;
        }
        break;
      default: 
        setState((byte) 1);
        break;
      }
    }
}
