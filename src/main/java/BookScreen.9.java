public final class BookScreen implements Screen
{
	private ScreenRouter host;

	private static final byte TITLE = 0;
	private static final byte INTRO = 1;
	private static final byte INTRO_FIRST_AID = 3;
	private static final byte INTRO_PERSON = 4;
	private static final byte INTRO_ANIM = 5;
	private static final byte INTRO_TEXTS = 6;
	private static final byte OPTION = 7;
	private static final byte GUIDE = 8;
	private static final byte SETTINGS = 9;
	private static final byte ENDING = 10;
	private static final byte CREDITS = 11;
	private static final byte CONFIRM = 12;

	public static BitmapFont smallFont;
	private static int lineHeight;
	private static boolean enabled;
	private byte state, nextState;
	private boolean finished;

	private boolean actionPressed;
	private boolean fireHeld;
	private byte subState;

	private int cursorPos;

	private int firstLine;
	private String caption;
	private int captionX;
	private int captionColor;

	private int animFrame;
	private int actionCounter;

	private boolean confirmed;
	private boolean menuPressed;
	private boolean confirmPressed;
	private boolean buttonDown;
	
	private boolean dirty;
	private boolean actionPending;
	private boolean endingShown;
	private boolean alarmSet;
	private boolean blocked;
	
	private String[] textLines;
	private int lineCount;
	private int lineCount2;
	private int offsetX2;
	private int menuIndex;

	private int blinkTime;
	private int autoAdvanceTime;
	private int idleTicks;
	private int tickCount;
	private int lastLevel;

	private String[] choices;

	private boolean facingRight;
	private int phase;
	
	private int digitBase;
	private int letterBase;

	private byte floor;
	private byte phase2;

	private static int cooldownUntil;
	private static int frameCount;
	private static int lastTick;
	private static int MOVE_STEP = 5;
	private static int[] buttonRect = new int[4];

	private int posY;

	private int itemX, itemY, itemWidth, itemHeight;
	private int hitLeft, hitRight;
	private int activateTick, durationTicks;
	private int endTime, actionType;
	private boolean animating;
	private int currentIndex, currentOffset;
	private int baseX;
	private boolean busy2;
	private int deadlineTick;

	private boolean busy;

	private void prepareTrap(int index) 
	{
		clearTrap();
		actionType = -GameData.typeCodes[index];
		// low three digits: set-up delay, thousands: active duration
		int mode = GameData.paramValues[index];
		// For example, a value of 5020 gives a set-up delay of 20 ticks (durationTicks = 20),
		// activates 20 ticks from now and ends 5 ticks after that.
		durationTicks = mode % 1000;
		activateTick = tickCount + durationTicks;
		endTime = activateTick + mode / 1000;
		animating = true;
		switch (actionType) {
			case 5:
				itemWidth = Sprites.widths[0];
				itemHeight = 10;
				break;
			case 6:
				itemWidth = Sprites.widths[1];
				itemHeight = 14;
				break;
			case 7:
				itemWidth = Sprites.widths[2];
				itemHeight = 10;
				// With animating false, updateTrap skips the end animation for this type, so the
				// item stays until clearTrap is called elsewhere.
				animating = false;
				break;
			default:
				break;
		}
		// Facing right puts the item half a width left of buttonRect[0]; otherwise it goes half a
		// width past the right edge, buttonRect[0] + buttonRect[2].
		itemX = buttonRect[0] + (facingRight ? -itemWidth / 2 : buttonRect[2] + itemWidth / 2);
		itemY = posY;
		// Option 2 only records phase = 2.
		selectOption(2);
	}

	private void loadText(String text) {
		textLines = smallFont.wrapText(text.toCharArray(), 98 - Sprites.sizes[6]);
		lineCount2 = textLines.length;
		firstLine = 0;
		setState(INTRO_PERSON);
	}

	private void loadPageText(String text) {
		choices = smallFont.wrapText(text.toCharArray(), 128);
		lineCount = choices.length;
		offsetX2 = 0;
		// -1 marks a timer as inactive; the page auto-advances 40 ticks from now.
		autoAdvanceTime = tickCount + 40;
		blinkTime = -1;
		idleTicks = -1;
	}

	private void setCaption(int x, String caption, int color) {
		this.captionX = x;
		this.caption = caption;
		this.captionColor = color;
	}

	private void resetFlags() {
		busy = false;
		actionPressed = false;
		confirmed = false;
		dirty = false;
		confirmPressed = false;
		fireHeld = false;
		alarmSet = false;
		finished = false;
		menuPressed = false;
		buttonDown = false;
	}

	private void queueAction(int action) {
		actionCounter = action;
		actionPending = true;
	}

	public final void setState(byte newState) {
		String introPage;
		// leave the current state
		nextState = this.state;
		switch (nextState) {
			case TITLE:
				GameData.indexTable[GameData.shortBuffer[floor]] = 1;
				SoundManager.stopAll();
				break;
			case INTRO_PERSON:
				if (newState != OPTION) {
					textLines = null;
				}
				break;
			case CONFIRM:
				if (blocked) {
					// This pairs with entering CONFIRM: a pending auto-advance cancelled there
					// restarts with a fresh 40 ticks here.
					autoAdvanceTime = tickCount + 40;
					blocked = false;
				}
				break;
			default:
				break;
		}
		// enter the new state
		switch (newState) {
			case INTRO:
				if (endingShown) {
					blinkTime = tickCount + 25;
					endingShown = false;
				}
				resetFlags();
				break;
			case INTRO_FIRST_AID:
				if (nextState == OPTION) {
					// Returning from OPTION backdates the start by 10 ticks instead of restarting
					// the timing.
					cursorPos = tickCount - 10;
				} else {
					cursorPos = tickCount;
				}
				digitBase = phase2 >= floor ? 128 : 0;
				letterBase = phase2 >= floor ? 48 : 87;	
				busy2 = false;
				break;
			case INTRO_PERSON:
				if (nextState == OPTION) {
					cursorPos = 20;
				} else {
					animFrame = 0;
					cursorPos = 0;
				}
				busy2 = false;
				actionPending = false;
				break;
			case INTRO_ANIM:
				busy2 = false;
				actionPending = false;
				recalcCursor();
				break;
			case INTRO_TEXTS:
				// The offset is kept for sub-states 0, 3, 6 and 7 only.
				if (subState != 0 && subState != 3 && subState != 6 && subState != 7) {
					currentOffset = currentIndex;
				}
				// MOVE_STEP is static, so this step size applies to every instance from now on.
				MOVE_STEP = 6;
				idleTicks = -1;
				autoAdvanceTime = -1;
				break;
			case OPTION:
				menuIndex = 0;
				break;
			case GUIDE:
				introPage = "Выбирайтесь из особняка и боритесь со злом. Найдите все ключи и предметы, чтобы "
					+ " разобраться в чем дело, и вернуть Анне потерянную память.\n"
					+ "\n" + "2/Вверх: Двигаться вверх," + "\n" + "8/ Вниз: Двигаться вниз" + "\n"
					+ "4/Влево: Двигаться влево" + "\n" + "6/ Вправо: Двигаться вправо" + "\n"
					+ "5/Огонь: Освободиться от нападения / Поиск" + "\n" + "\n"
					+ "*: Предыдущий предмет" + "\n" + "#: Следующий предмет" + "\n"
					+ "0: Использовать предмет / Использовать ловушку" + "\n" + "\n"
					+ "Левая софт клавиша: Назад в главную меню" + "\n" + "Правая софт клавиша: Пауза";
				textLines = smallFont.wrapText(introPage.toCharArray(), 98);
				lineCount2 = textLines.length;
				firstLine = 0;
				break;
			case SETTINGS:
				menuIndex = 0;
				break;
			case ENDING:
				String endingPage;
				if (nextState == OPTION) {
					// Returning from OPTION backdates the start by 30 ticks and keeps firstLine,
					// so the scroll position survives the menu.
					cursorPos = tickCount - 30;
				} else {
					cursorPos = tickCount;
					firstLine = 0;
				}
				endingPage = null;
				// good ending only when all five marked entries are negative
				if (GameData.typeCodes[56] < 0 && GameData.typeCodes[57] < 0
					&& GameData.typeCodes[58] < 0 && GameData.typeCodes[59] < 0
					&& GameData.typeCodes[60] < 0) 
				{
					endingPage = "\nАнна благополучно выбралась из особняка.\nЕё память освободилась от её трагического прошлого в кораблекрушении.\nОна не могла поверить, что она осталась в живых. Анна стала более общительной и старается " +
								 " не подвергать свою жизнь опасности.\nОна всё ещё не могла верить её нереальному приключению в особняке..., а особняк больше никто не видел!\n\n   Спасибо за Игру!";
				} else {
					endingPage = "\nАнна запуталась в своих мыслях о её прошлом, настоящем и будущем.\nОна теряет память утром и восстанавливает ночью.\nЕё страдание продолжается каждый день.\nАнна была заперта в особняке и не могла уйти....навсегда.\n\n   Спасибо за Игру!";
				}
				lastLevel = lineHeight;
				textLines = smallFont.wrapText(endingPage.toCharArray(), 118);
				lineCount2 = textLines.length;
				break;
			case CREDITS:
				confirmPressed = false;
				lastLevel = lineHeight;
				String creditPage = "Авторы\n"
						+ "\n"
						+ "Перевод: Oleg Sidorov.\n"
						+ "Редактирование перевода, графика, шрифт: Pavel Orlov\n"
						+ "Отдельное спасибо за помощь Greyfox{у.\n"
						+ "Sample Loc Group\n"
						+ "\n"
						+ "Publisher & Developer:\n"
						+ "Acme Games\n"
						+ "\n"
						+ "Game Design:\n"
						+ "Alex Carter\n"
						+ "\n"
						+ "Game Development:\n"
						+ "Ben Harris\n"
						+ "Clara Miles\n"
						+ "Dan Reed\n"
						+ "\n"
						+ "Graphic Design:\n"
						+ "Alex Carter\n"
						+ "Eva Stone\n"
						+ "\n"
						+ "Music:\n"
						+ "Frank Hale\n"
						+ "\n"
						+ "Script:\n"
						+ "Grace Lowe\n"
						+ "\n"
						+ "\n"
						+ "Thank you for playing.\n"
						+ "Acme Games ( c ) 2007.";
				textLines = smallFont.wrapText(creditPage.toCharArray(), 98);
				lineCount2 = textLines.length;
				if (nextState == INTRO || nextState == INTRO_TEXTS
						|| nextState == ENDING) 
				{
					// The scroll resets only when coming from these states; from any other state
					// firstLine is kept.
					firstLine = 0;
				}
				break;
			case CONFIRM:
				busy2 = false;
				idleTicks = -1;
				// The auto-advance is cancelled only if still in the future; blocked makes leaving
				// CONFIRM restart it, except when it came from INTRO_TEXTS.
				if (autoAdvanceTime - tickCount > 0) {
					autoAdvanceTime = -1;
					if (nextState != INTRO_TEXTS) {
						blocked = true;
					}
				}
				break;
			default:
				break;
		}
		this.state = newState;
	}

	private void selectOption(int option) {
		switch (option) {
			case 0:
				// phase is updated after the switch, so this tests the previous option.
				if (phase == 3) {
					captionX = 0;
					deadlineTick = tickCount + 30;
				}
				Sprites.frames[31] = 3;
				computeDrawPosition();
				break;
			case 1:
				Sprites.frames[31] = 3;
				update2();
				break;
			case 3:
				baseX = 50;
				// The trap is removed only while it is still being set up.
				if (tickCount < activateTick) {
					clearTrap();
				}
				break;
			case 5:
				clearTrap();
				break;
			case 6:
				Sprites.frames[33] = 0;
				setState(SETTINGS);
				break;
			default:
				break;
		}
		// Assigned last, so the cases above can read the previous phase.
		phase = option;
	}

	private void updateTrap() {
		int progress;
		// endTime is -1 after clearTrap, which means there is no active trap.
		if (endTime == -1) {
			return;
		}
		// still setting up: show remaining set-up time as a percentage
		if (tickCount <= activateTick) {
			// Counts down from 100 to 0. For example, 15 ticks left of a 20-tick delay gives 75.
			progress = (activateTick - tickCount) * 100 / durationTicks;
			setCaption(progress, "Установка ловушки", 0x00ffff00);
			return;
		}
		if (tickCount >= endTime && animating) {
			int sprite = -1;
			switch (actionType) {
				case 5:
					sprite = 0;
					break;
				case 6:
					sprite = 1;
					break;
				case 7:
					sprite = 2;
					break;
				default:
					break;
			}
			// The finishing animation starts on the exact end tick and is stepped each later tick
			// until Sprites reports it finished.
			if (tickCount == endTime) {
				Sprites.finishAnim(sprite);
			} else if (Sprites.finished[sprite]) {
				clearTrap();
				Sprites.frames[sprite] = 0;
				animating = false;
			} else {
				Sprites.stepAnim(sprite, false);
			}
			short shortIndex;
			// A frame has a hit box only when its frameData range is non-empty, that is, when the
			// next entry is larger; the first entry of the range is used.
			if ((shortIndex = Sprites.frameData[Sprites.tableStart[sprite]
					+ Sprites.frames[sprite]]) < Sprites.frameData[Sprites.tableStart[sprite]
					+ Sprites.frames[sprite] + 1]) {
				hitLeft = itemX - Sprites.offsetX[sprite] + Sprites.hitXs[shortIndex];
				hitRight = hitLeft + Sprites.hitWidths[shortIndex];
			}
			// Frame 8 of sprite 0 has no hit area, so -1 disables the hit box.
			if (sprite == 0 && Sprites.frames[sprite] == 8) {
				hitRight = -1;
				hitLeft = -1;
			}
		}
	}

	private void clearTrap() {
		// -1 is the "no trap" value that every field here shares, and updateTrap tests for it in
		// endTime.
		itemY = -1;
		itemX = itemY;
		endTime = itemY;
		hitRight = itemY;
		hitLeft = itemY;
	}

}
