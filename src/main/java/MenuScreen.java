/**
 * Drives the game's front-end screens from one object, picking the behaviour by the router's state
 * number: sound prompt, splash, title prompt, main menu, settings, pause, instructions, about,
 * new-game confirmation and loading bar. show builds menuItems and title for the state, update
 * advances per-frame counters and timers, paint draws the state, and keyPressed and keyReleased
 * move the cursor and switch states through the router. menuItems and cursor are shared by every
 * state, so a state that indexes them relies on show having built its list first. Settings are
 * edited as " Вкл"/" Выкл" label strings and only written to SoundManager when they are confirmed.
 */
public final class MenuScreen implements Screen {
	
	private ScreenRouter game;
	
	private BitmapFont font;

	/**
	 * Static, yet reassigned from BookScreen.bigFont by every constructor call.
	 */
	private static BitmapFont titleFont;

	/**
	 * In state 1 it counts splash frames, and in state 2 it cycles 0..9 to blink the prompt.
	 */
	private int tick = 0;

	private String menuItems[];

	private String title;

	/**
	 * Index of the highlighted item in list menus; on the text screens it is the first wrapped
	 * line shown.
	 */
	private int cursor;

	private int pendingKey;
	/**
	 * Reset to 5 by every keyPressed, including the replays that update issues, so a held key
	 * keeps repeating.
	 */
	private int holdTicks;

	/**
	 * Incremented once per update, and never reset by the code shown; it drives the backdrop swing
	 * and the sound deadline.
	 */
	private int frameCounter = 0;

	/**
	 * Pause-panel geometry, fixed in the constructor; with a font spacing of 10, the height is 128
	 * - 20 - 8 = 100 and panelY is 14, while panelX is 0 because the width fills the 128-pixel
	 * screen.
	 */
	private int panelWidth = 0;
	private int panelHeight = 0;
	private int panelX = 0;
	private int panelY = 0;

	private int loadIndex;
	/**
	 * Percentage for the loading bar; paint turns it into loadProgress / 2 pixels of a 50-pixel
	 * bar.
	 */
	private int loadProgress = 0;
	/**
	 * frameCounter value at which the delayed menu music starts; it is read only while
	 * soundTimerArmed is true.
	 */
	private int soundDeadline;
	private boolean soundTimerArmed;
	/**
	 * Set by choosing "Загрузить игру" and cleared by "Новая игра"; state 11 reads it to pick the
	 * switchMode.
	 */
	private boolean loadRequested;

	/**
	 * Reads font.spacing here, so BookScreen's static fonts must already be set or this throws a
	 * NullPointerException.
	 */
	public MenuScreen(ScreenRouter router) {
		game = router;
		this.font = BookScreen.smallFont;
		titleFont = BookScreen.bigFont;
		Sprites.resetAnimations();
		panelWidth = 128;
		panelHeight = 128 - (font.spacing << 1) - 4 * 2;
		panelX = (128 - panelWidth) / 2;
		panelY = (128 - panelHeight) / 2;
	}

	/**
	 * States without a case body (0, 1, 2, 7, 10) keep whatever menuItems, title and cursor they
	 * already had.
	 */
	public final void show() {
		switch (game.getState()) {
		case 0:
			break;
		case 1:
			break;
		case 2:
			break;
		case 3:
			// switchMode == 1 offers "Продолжить игру". The DT2_ preference adds "Загрузить игру".
			// Both the draw and key code index whatever list is built here.
			if (game.switchMode == 1) {
				// Only a count of exactly 1 adds the load entry.
				if (Prefs.savedGameCount("DT2_") == 1) {
					menuItems = new String[] { "Продолжить игру",
							"Новая игра", "Загрузить игру", "Настройки",
							"Инструкции", "Об игре" };
				} else {
					menuItems = new String[] { "Продолжить игру",
							"Новая игра", "Настройки", "Инструкции", "Об игре" };
				}
			} else {
				if (Prefs.savedGameCount("DT2_") == 1) {
					menuItems = new String[] { "Новая игра", "Загрузить игру",
							"Настройки", "Инструкции", "Об игре" };
				} else {
					menuItems = new String[] { "Новая игра", "Настройки",
							"Инструкции", "Об игре" };
				}
			}
			break;
		case 4:
		case 5:
			// States 4 and 5 share one settings page; keyPressed returns 4 to the main menu and 5
			// to the pause menu.
			cursor = 0;
			menuItems = new String[2];

			// Labels start empty and gain " Вкл" or " Выкл", because keyPressed later tests them
			// with endsWith; paint draws the row names separately.
			menuItems[0] = "";
			if (SoundManager.isSoundEnabled())
				menuItems[0] += " Вкл";
			else
				menuItems[0] += " Выкл";

			menuItems[1] = "";
			if (SoundManager.isVibrationEnabled())
				menuItems[1] += " Вкл";
			else
				menuItems[1] += " Выкл";

			title = "Настройки";

			break;
		case 6:
			menuItems = new String[] { "Продолжить игру", "Настройки",
					"В главное меню" };
			title = "Пауза";
			break;
		case 7:
			break;
		case 8:
			// Wraps to 100 minus sprite 6's width minus 2 pixels, leaving room for the scroll
			// indicators that paint draws at the right.
			menuItems = font
					.wrapText(
							("Выбирайтесь из особняка и боритесь со злом."
									+ " Найдите все ключи и предметы, чтобы  разобраться в чем дело,"
									+ " и вернуть Анне потерянную память.\n\n"

									+ "2/Вверх: Двигаться вверх,\n"
									+ "8/ Вниз: Двигаться вниз\n"
									+ "4/Влево: Двигаться влево\n"
									+ "6/ Вправо: Двигаться вправо\n"
									+ "5/Огонь: Освободиться от нападения / Поиск\n"

									+ "\n*: Предыдущий предмет\n"
									+ "#: Следующий предмет\n"
									+ "0: Использовать предмет / Использовать ловушку\n"

									+ "\nЛевая софт клавиша: Назад в главное меню\n"
									+ "Правая софт клавиша: Пауза").toCharArray(),
							100 - Sprites.imageWidths[6] - 2);
			title = "Инструкции";
			cursor = 0;
			break;
		case 9:
			cursor = 0;

			StringBuffer sb = new StringBuffer();
			sb.append("Brightplay\n");
			sb.append("Death Trap 2:\n");
			sb.append("The Unlocked Code\n");

			// The version line is shown only when isValidVersion accepts the property; otherwise
			// an empty line is kept.
			String version = game.getAppProperty("MIDlet-Version");
			sb.append("\n" + (isValidVersion(version) ? "Версия: "
					+ version
					: "")
					+ "\n");

			sb.append("Перевод: Kestrel.\n"
					+ "Редактирование перевода, графика, шрифт: Lumen\n"
					+ "Отдельное спасибо за помощь Greyowl{у.\n"
					+ "Riverstone Crew\n");
			sb.append("\n");
			sb.append("Program by Brightplay.");
			sb.append("\n");
			sb.append("(c) Brightplay 2007.");
			sb.append("\n");
			sb.append("All Rights Reserved.");
			sb.append("\n");
			sb.append("http://www.brightplay.example");
			menuItems = font.wrapText(sb.toString().toCharArray(),
					100 - Sprites.imageWidths[6] - 2);
			title = "Об игре";
			break;
		case 10:
			break;
		case 11:
			// Width 96 fits the 100-pixel box that paint draws for state 11.
			menuItems = font.wrapText(
					("Текущие данные игры будут потеряны!\n" + "Вы уверены?")
							.toCharArray(), 96);
			break;
		case 12:
			// A zero loadIndex sends update down the counter-driven progress branch.
			loadIndex = 0;
			break;
		default:
			break;
		}
	}

	public final void hide() {
		SoundManager.stopAll();
	}

	/**
	 * Called once per frame; most timing in this class is counted in these calls.
	 */
	public final void update() {
		frameCounter++;
		switch (game.getState()) {
		case 0:
			break;
		case 1:
			tick++;
			// The splash stays for 21 updates, then the loading screen (state 12) takes over.
			if (tick > 20)
				game.setScreen((byte) 12);
			break;
		case 2:
			// 100 / 10 is 10, so tick runs 0..9; paint shows the prompt while tick <= 6, which is
			// 7 of every 10 frames.
			tick = (tick + 1) % (100 / 10);
			break;
		case 12:
			if (loadIndex == 0) {
				loadProgress++;
				// 11 * 100 / 10 is 110, so the switch to state 2 happens on the 111th update;
				// paint shows the completed bar from 100 onward, so "Завершена" stays visible for
				// 11 updates.
				if (loadProgress > 11 * 100 / 10) {
					game.setScreen((byte) 2);
					SoundManager.play(0, false);
				}

			} else {
				long time = System.currentTimeMillis();
				ImageGraphics g = game.getRenderer();
				while (System.currentTimeMillis() - time < 100
						&& loadIndex < 0) {
					int n = loadIndex;
					while (n < loadIndex + 5 && n < 0) {
						g.loadImage(n);
						n++;
					}
					loadIndex = n;
				}
				loadProgress = loadIndex * 100 / 0;
			}
			break;
		case 3:
			// The deadline is armed 15 frames ahead when settings are left with sound on, which
			// delays the restart of the menu music.
			if (soundTimerArmed && frameCounter >= soundDeadline) {
				soundTimerArmed = false;
				SoundManager.play(0, false);
			}
			break;
		case 4:
			break;
		case 5:
			break;
		case 8:
		case 9:
			// -9999 means no key is held. keyReleased stores it on release, and keyPressed stores
			// the pressed code. While a key is held on the text screens, update replays it every 5
			// frames, so holding a direction keeps scrolling.
			if (pendingKey != -9999) {
				if (holdTicks > 0) {
					holdTicks--;
					if (holdTicks == 0)
						keyPressed(pendingKey);
				}
			}

			break;
		}
	}

	public final void paint(ImageGraphics g) {

		// Each frame starts by clearing the whole 128x128 screen to the background colour.
		g.setColorValue(0x071511);
		g.fillRect(0, 0, 128, 128);

		switch (game.getState()) {
		case 0:
			g.setColorValue(0x071511);
			g.fillRect(0, 0, 128, 128);

			font.drawAligned(g, 64,
					(128 - font.spacing) >> 1, "Включить звук?",
					(byte) 1);

			drawSoftKeys(g, "Да", "Нет");
			break;
		case 1:

			g.setColorRgb(0xFF, 0xFF, 0xFF);
			g.fillRect(0, 0, 128, 128);
			g.drawImage(1,
					(128 - g.getImageWidth(1)) >> 1,
					(128 - g.getImageHeight(1)) >> 1);

			break;
		case 2:
			g.drawImage(0, 0, 0);
			if (tick <= 6)
				font.drawAligned(g, 64, 96,
						"Нажмите любую клавишу", (byte) 1);
			break;
		case 3:
			g.drawImage(0, 0, 0);

			// Only the selected item is drawn; sprite 6 appears above it when earlier items exist
			// and, clipped in mode 2, below it when later items exist.
			font.drawAligned(g, 64, 96, menuItems[cursor],
					(byte) 1);
			if (cursor != 0)
				g.drawImage(6, 64 - Sprites.imageWidths[6] / 2,
						96 - Sprites.imageHeights[6] + 2);
			if (cursor != menuItems.length - 1)
				g.drawImageClipped(6, 64 - Sprites.imageWidths[6] / 2,
						96 + Sprites.imageHeights[6] + 2, 2);

			drawSoftKeys(g, "Выбрать", "Выход");

			break;
		case 4:
		case 5:
			drawBackdrop(g, true);

			titleFont.drawAligned(g, 64, 14, "S", (byte) 1);

			font.drawString(g, 33, 40, "Звук");
			font.drawString(g, 33, 55, "Вибрация");
			for (int i = 0; i < menuItems.length; i++)
				font.drawString(g, 82, 40 + (i * 15), menuItems[i]);

			// Sprite 19 brackets the selected row on both sides; rows sit 15 pixels apart from y
			// 40, matching the label rows.
			g.drawImageClipped(19, 30 - Sprites.imageWidths[19], 43 + (cursor * 15),
					1);
			g.drawImage(19, 100, 43 + (cursor * 15));

			drawSoftKeys(g, "Выбрать", "Подтвердить");

			break;
		case 6:
			g.setColorValue(0x071511);
			g.fillRect(0, 0, 128, 128);

			g.setColorValue(0x6A5A39);
			g.drawRect(panelX, panelY, panelWidth - 1, panelHeight - 1);

			// Draws exactly three rows, matching the three-item list that show builds for state 6;
			// the "*" marks the cursor row.
			for (int i = 0; i < 3; i++)
				font.drawString(g, panelX + 16, panelY + 8 + i
						* (font.spacing + 2), menuItems[i]);

			font.drawString(g, panelX + 4, panelY + 8 + (cursor)
					* (font.spacing + 2), "*");

			drawSoftKeys(g, "Выбрать", null);

			font.drawString(g, 2, 2, title);

			break;
		case 7:
			break;
		case 8:
			drawBackdrop(g, true);

			titleFont.drawAligned(g, 64, 14, "I", (byte) 1);

			g.setColorValue(0x071511);

			// Draws from the cursor line for at most (60 / spacing) - 1 rows starting at y 40; a
			// spacing of 10 gives 5 rows.
			for (int i = cursor, row = 0; i < menuItems.length
					&& row < (60 / font.spacing) - 1; i++, row++)
				font.drawString(g, 16, 40 + (row * font.spacing), menuItems[i]);
			if (cursor != 0)
				g.drawImage(6, 114, 40);
			// The lower indicator disappears at menuItems.length - 3, the same scroll limit that
			// handleSubmenuKey enforces.
			if (cursor != menuItems.length - 3)
				g.drawImageClipped(6, 114, 100 - font.spacing - Sprites.imageHeights[6] - 5, 2);

			drawSoftKeys(g, null, "Назад");

			break;
		case 9:
			drawBackdrop(g, true);

			g.drawImage(23,
					(128 - Sprites.imageWidths[23]) / 2, 15);

			g.setColorValue(0x071511);

			for (int i = cursor, row = 0; i < menuItems.length
					&& row < (60 / font.spacing) - 1; i++, row++)
				font.drawString(g, 16, 40 + (row * font.spacing), menuItems[i]);
			if (cursor != 0)
				g.drawImage(6, 114 - Sprites.imageWidths[6], 40);
			if (cursor != menuItems.length - 3)
				g.drawImageClipped(6, 114 - Sprites.imageWidths[6], 100 - font.spacing - Sprites.imageHeights[6] - 5, 2);

			drawSoftKeys(g, null, "Назад");

			break;
		case 10:
			break;
		case 11:
			g.drawImage(0, 0, 0);

			g.setColorValue(0x071511);
			// Confirmation box drawn over the title image; "Да" and "Нет" sit left- and
			// right-aligned along its bottom edge.
			g.fillRect(14, 30, 100, 60);
			g.setColorValue(0x6A5A39);
			g.drawRect(14, 30, 100, 60);

			int menuYOffset = 32;
			for (int i = 0; i < menuItems.length; i++)
				font.drawAligned(g, 64,
						menuYOffset + i * (font.spacing - 1), menuItems[i],
						(byte) 1);

			font.drawAligned(g, 16, 90 - font.spacing, "Да", (byte) 0);
			font.drawAligned(g, 112, 90 - font.spacing, "Нет", (byte) 2);

			break;
		case 12:
			drawBackdrop(g, false);

			g.setColorValue(0x6A5A39);
			g.drawRect(39, 54, 50, 5);

			if (loadProgress < 100) {
				// Each of the five bar rows is brightened by 0x060606 over the one above it,
				// giving a vertical gradient; a progress of 40 fills 20 pixels.
				int color = 0x6A5A39;
				for (int i = 54; i < 54 + 5; i++) {
					g.setColorValue(color);
					g.fillRect(39, i, loadProgress / 2, 1);
					color += 0x060606;
				}

				font
						.drawAligned(g, 64,
								54 - font.spacing, "Загрузка...",
								(byte) 1);
			} else {
				int color = 0x6A5A39;
				for (int i = 54; i < 54 + 5; i++) {
					g.setColorValue(color);
					g.fillRect(39, i, 50, 1);
					color += 0x060606;
				}

				font.drawAligned(g, 64, 54
						- font.spacing, "Загрузка... Завершена",
						(byte) 1);
			}
			break;
		}
	}

	/**
	 * Accepts a non-blank string whose second character is '.', so "1.0" passes while "10" or null
	 * fail.
	 */
	private static boolean isValidVersion(String version) {
		return !(version == null || version.trim().equals("")) && version.length() >= 2
				&& version.charAt(1) == '.';
	}

	/**
	 * Clears the screen, lays the floor from sprites 12 and 13 with sprite 14 tiled between x 30
	 * and 98, then draws animation 3 and optionally animation 7, resetting the clip after each.
	 */
	private void drawBackdrop(ImageGraphics g, boolean withTitleFrame) {
		// Анимация
		g.setColorValue(0x071511);
		g.fillRect(0, 0, 128, 128);

		g.drawImage(12, -Sprites.imageWidths[12] + 30,
				128 - Sprites.imageHeights[12] - 4);
		g.drawImage(13, 98, 128 - Sprites.imageHeights[12] - 4);
		{
			boolean shiftDown = true;
			for (int i = 30; i < 98; i += Sprites.imageWidths[14]) {
				g.drawImage(14, i, 128
						- Sprites.imageHeights[12] + (shiftDown ? 1 : -1));
				// Alternating the tile offset between +1 and -1 gives the tiled strip an uneven
				// edge.
				shiftDown = shiftDown ? false : true;
			}
		}

		Sprites.drawAnimation(g, 3, 64, 120, 0, false);
		g.resetClip();

		if (withTitleFrame) {
			Sprites.drawAnimation(g, 7, 64, 30, 0, false);
			g.resetClip();
		}

		g.setColorValue(0x6A5A39);

		// swinging lines with sprite 79 attached, driven by the frame counter
		{
			int swing;
			// Triangle wave: with m = frameCounter % 30, values 0..14 rise and 15..29 become 30 -
			// m, so m = 20 gives 10.
			if ((frameCounter % 30) >= 15)
				swing = 30 - (frameCounter % 30);
			else
				swing = frameCounter % 30;

			g.drawLine(10, 0, 12 + swing, 75);
			g.drawImageClipped(79, 5 + swing, 65, 1);
		}
		{
			int swing;
			// For non-negative frameCounter, -frameCounter % 50 equals -(frameCounter % 50) in
			// Java, so the swing runs from 0 out to -25 and back to -1.
			if ((frameCounter % 50) >= 25)
				swing = -(50 - (frameCounter % 50));
			else
				swing = -frameCounter % 50;

			g.drawLine(103, 0, 110 + swing, 88);
			g.drawImageClipped(79, 103 + swing, 78, 1);
		}
		{
			int swing;
			if ((frameCounter % 20) >= 10)
				swing = 20 - (frameCounter % 20);
			else
				swing = frameCounter % 20;

			g.drawLine(20, 0, 15 + swing, 20);
			g.drawImage(79, 10 + swing, 10);
		}
		{
			int swing;
			if ((frameCounter % 10) >= 5)
				swing = -(10 - (frameCounter % 10));
			else
				swing = -frameCounter % 10;

			g.drawLine(113, 0, 113 + swing, 40);
			g.drawImage(79, 108 + swing, 30);
		}

	}

	/**
	 * A null label skips its side; the left label sits at x 2 with sprite 19 just past its
	 * measured width, and the right label ends at x 126 with a clipped sprite 19 before it.
	 */
	private void drawSoftKeys(ImageGraphics g, String leftLabel, String rightLabel) {
		if (leftLabel != null) {
			font.drawString(g, 2, 128 - font.spacing - 1,
					leftLabel);
			g.drawImage(19, 2 + font.measureString(leftLabel) + 2,
					128 - font.spacing + 2);
		}
		if (rightLabel != null) {
			font.drawAligned(g, 126,
					128 - font.spacing - 1, rightLabel,
					(byte) 2);
			g.drawImageClipped(19, 126
					- font.measureString(rightLabel) - Sprites.imageWidths[19] - 2,
					128 - font.spacing + 2,
					1);
		}
	}

	/**
	 * Any release clears the repeat, whichever key was pressed.
	 */
	public final void keyReleased(int keyCode) {
		pendingKey = -9999;
	}

	/**
	 * Every press, including the replays from update, records the key for repeat and then acts
	 * according to the current state.
	 */
	public final void keyPressed(int keyCode) {
		pendingKey = keyCode;
		holdTicks = 5;
		switch (game.getState()) {
		case 0:
			switch (keyCode) {
			// -6 takes the "Да" action drawn at the left and -7 takes the "Нет" action at the
			// right; both then move on to the splash.
			case -6:
				SoundManager.stopAll();
				SoundManager.setSoundEnabled(true);
				game.setScreen((byte) 1);
				return;
			case -7:
				SoundManager.stopAll();
				SoundManager.setSoundEnabled(false);
				game.setScreen((byte) 1);
				return;
			}
			break;
		case 1:
			break;
		case 2:
			// Any key leaves the title prompt for the main menu.
			game.setScreen((byte) 3);
			break;
		case 3:
			switch (keyCode) {
			// Down and up moves are clamped to the ends of the list, so the cursor never leaves
			// menuItems.
			case -2:
			case '8':
				if (cursor < menuItems.length - 1)
					cursor++;
				break;
			case -1:
			case '2':
				if (cursor > 0)
					cursor--;
				break;
			case -6:
			case -5:
			case '5':
				// Items are matched by their text, so these strings must equal the ones show puts
				// in the list.
				String selected = menuItems[cursor];
				if (selected.equals("Продолжить игру")) {
					game.switchMode = 2;
					SoundManager.stopAll();
					game.setScreen((byte) 10);
				} else if (selected.equals("Новая игра")) {
					cursor = 0;
					loadRequested = false;
					// When a game is in progress the list starts with "Продолжить игру", and the
					// confirmation screen 11 is shown before that game is discarded.
					if (menuItems[0].equals("Продолжить игру")) {
						game.setScreen((byte) 11);
					} else {
						SoundManager.stopAll();
						game.switchMode = 0;
						game.setScreen((byte) 10);
					}
				} else if (selected.equals("Загрузить игру")) {
					// Remembered so that confirming on screen 11 starts a load (switchMode 3) rather
					// than a new game (switchMode 0).
					loadRequested = true;
					if (menuItems[0].equals("Продолжить игру")) {
						game.setScreen((byte) 11);
					} else {
						SoundManager.stopAll();
						game.switchMode = 3;
						game.setScreen((byte) 10);
						cursor = 0;
					}
				} else if (selected.equals("Настройки")) {
					game.setScreen((byte) 4);
				} else if (selected.equals("Инструкции")) {
					game.setScreen((byte) 8);
				} else if (selected.equals("Об игре")) {
					game.setScreen((byte) 9);
				}
				break;
			case -7:
				SoundManager.stopAll();
				game.stop();
				break;
			}
			break;
		case 4:
		case 5:
			switch (keyCode) {
			case -2:
			case '8':
				if (cursor < menuItems.length - 1)
					cursor++;
				break;
			case -1:
			case '2':
				if (cursor > 0)
					cursor--;

				break;
			// Confirming compares each label with the current setting and writes only the settings
			// that differ.
			case -7: {
				boolean enabled = SoundManager.isSoundEnabled();
				if (!enabled && menuItems[0].endsWith(" Вкл"))
					SoundManager.setSoundEnabled(true);
				else if (enabled && menuItems[0].endsWith(" Выкл"))
					SoundManager.setSoundEnabled(false);
				enabled = SoundManager.isVibrationEnabled();
				if (!enabled && menuItems[1].endsWith(" Вкл"))
					SoundManager.setVibrationEnabled(true);
				else if (enabled && menuItems[1].endsWith(" Выкл"))
					SoundManager.setVibrationEnabled(false);
				switch (game.getState()) {
				case 4:
					// Returning to the main menu with sound on stops all sound now and arms the
					// 15-frame music deadline.
					if (menuItems[0].endsWith(" Вкл")) {
						soundTimerArmed = true;
						soundDeadline = frameCounter + 15;
						SoundManager.stopAll();
					}
					game.setScreen((byte) 3);
					break;
				case 5:
					game.setScreen((byte) 6);
					break;
				}
				break;
			}
			case -6:
			case -5:
			case '5':
				// Selecting only flips the label; nothing is written until the confirming key.
				if (cursor == 0) {
					if (menuItems[0].endsWith(" Выкл"))
						menuItems[0] = " Вкл";
					else
						menuItems[0] = " Выкл";
				} else if (cursor == 1) {
					if (menuItems[1].endsWith(" Выкл")) {
						menuItems[1] = " Вкл";
						// Switching vibration on triggers a vibration straight away.
						SoundManager.vibrate();
					} else
						menuItems[1] = " Выкл";
				}
				break;
			}
			break;
		case 6:
			switch (keyCode) {
			case -2:
			case '8':
				if (cursor < menuItems.length - 1)
					cursor++;
				break;
			case -1:
			case '2':
				if (cursor > 0)
					cursor--;

				break;
			case -6:
			case -5:
			case '5':
				String selected = menuItems[cursor];
				if (selected.equals("Продолжить игру")) {
					game.switchMode = 2;
					SoundManager.stopAll();
					game.setScreen((byte) 10);
				} else if (selected.equals("Настройки")) {
					game.setScreen((byte) 5);
				} else if (selected.equals("В главное меню")) {
					// switchMode 1 marks a game in progress, so the main menu offers "Продолжить игру"
					// again.
					game.switchMode = 1;
					if (SoundManager.isSoundEnabled())
						SoundManager.play(0, false);
					game.setScreen((byte) 3);
				}
				break;
			}
			break;
		case 7:
			break;
		case 8:
			handleSubmenuKey(keyCode);
			break;
		case 9:
			handleSubmenuKey(keyCode);
			break;
		case 10:
			break;
		case 11:
			switch (keyCode) {
			case -7:
				game.setScreen((byte) 3);
				break;
			// Confirmation starts a load (switchMode 3) or a new game (switchMode 0), depending on
			// loadRequested.
			case -6:
				SoundManager.stopAll();
				if (loadRequested)
					game.switchMode = 3;
				else
					game.switchMode = 0;
				game.setScreen((byte) 10);
				break;
			}

			break;
		case 12:
			break;
		}
	}

	/**
	 * Shared scrolling for the instructions and about pages; the cursor stops at menuItems.length
	 * - 3, and -7 resets it before returning to the main menu.
	 */
	private void handleSubmenuKey(int keyCode) {
		switch (keyCode) {
		case -2:
		case '8':
			if (cursor < menuItems.length - 3)
				cursor++;
			break;
		case -1:
		case '2':
			if (cursor > 0)
				cursor--;
			break;
		case -7:
			cursor = 0;
			game.setScreen((byte) 3);
			break;
		}
	}

}
