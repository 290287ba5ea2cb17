public final class BookScreen implements Screen {

    private ScreenRouter host;

    public static BitmapFont smallFont;

    private static int margin;

    private static int offsetY;
    private static int offsetX;
    private static boolean flipped;

    private boolean dirty;
    private boolean confirmed;
    private boolean alarmSet;
    private boolean fireHeld;
    private boolean confirmPressed;
    private boolean finished;
    private static boolean sharedFlag = false;

    private int messageTimer;
    private int cursorCol2;
    private int cursorRow2;
    private int targetY;
    private int autoAdvanceTime;
    private int targetRow;
    // Число строк, видимых на странице одновременно
    private static int LIMIT;

    private String[] choices;
    private String[] textLines;
    private int chapter;
    private String chapterText;
    private int lineCount2;
    private int firstLine;
    private int actionCounter;
    private static int cursorCol;
    private static int cursorRow;
    private static byte[] byteSlots = null;
    private static int[] intSlots = new int[3];
    private int targetX;
    private byte targetCol;
    private byte sceneTotalLines;
    private byte pageNum;
    private int textOffset;
    private byte[] slots;
    private int matchIndex;
    private static boolean hintAvailable = true;

    /**
     * Arrow input scrolls the text by one line per call. firstLine stays within 0..lineCount2 -
     * LIMIT, so a page with no more than LIMIT lines never scrolls down.
     */
    private void updateStage() {
        if (dirty) {
            if (firstLine > 0)
                firstLine--;
        } else if (confirmed) {
            if (firstLine < lineCount2 - LIMIT)
                firstLine++;
        }
        if (confirmPressed || finished) {
            // Closing waits until actionCounter passes 33, so a press carried over from opening
            // the screen does not close the book at once.
            if (actionCounter > 33) {
                autoAdvanceTime = -1;
                // hintAvailable is static, so this message appears at most once per run of the
                // program, not once per opening of the book.
                if (slots[matchIndex] == 20 && chapter == 4 && hintAvailable) {
                    messageTimer = 60;
                    setState((byte) 1);
                    setState((byte) 12);
                    showMessage("Соберите 5 частей загадки, чтобы решить Загадку о Судне. Посмотрите Регистрационную Книгу, там все найденные вами части загадки.", -1, -1);
                    hintAvailable = false;
                } else {
                    setState((byte) 1);
                }
            }
        }

        if (slots[matchIndex] == 20) {
                if (fireHeld && chapter < 4) {
                        // Следующая страница книги
                        chapter++;

                        switch (chapter) {
                            case 2:
                                // From here on, a page is shown only while its typeCodes slot is
                                // negative.
                                if (GameData.typeCodes[43] < 0) { // дата 23 декабря 1895г слот 43
                                    chapterText = "РЕГИСТР. КНИГА";
                                    autoAdvanceTime = -1;
                                    String s = "23 декабря 1895\n" +
                                            "Погода: Ветренная/ 29} \n" +
                                            "Ночью сильный юго-западный ветер. Необходимо взять это во внимание, выбирая место, чтобы бросить якорь.";
                                    textLines = smallFont.wrapText(s.toCharArray(), 98 - Dimensions.metrics[6]);
                                } else if (GameData.typeCodes[48] < 0) { // дата 24 декабря 1895г слот 48
                                    chapterText = "РЕГИСТР. КНИГА";
                                    autoAdvanceTime = -1;
                                    String s = "24 декабря 1895\n" +
                                            "Погода: Сильная облачность/ 14} \n" +
                                            "Канун рождества был серый и неясный. Скорость судна снизилась до 4 узлов или даже ниже. Море всё ещё бушует. Повар подготовил большой Рождественский обед мне и другим пассажирам. ";
                                    textLines = smallFont.wrapText(s.toCharArray(), 98 - Dimensions.metrics[6]);
                                    chapter++;
                                } else if (GameData.typeCodes[56] >= 0 && GameData.typeCodes[57] >= 0
                                        && GameData.typeCodes[58] >= 0 && GameData.typeCodes[59] >= 0
                                        && GameData.typeCodes[60] >= 0) {
                                    // No page ahead can be shown, so chapter returns to 1 and
                                    // textLines keeps the current page.
                                    chapter--;
                                } else {
                                    chapterText = "ЗАГАДКА СУДНА";
                                    chapter += 2;
                                }
                                break;
                            case 3:
                                if (GameData.typeCodes[48] < 0) { // дата 24 декабря 1895г слот 48
                                    chapterText = "РЕГИСТР. КНИГА";
                                    autoAdvanceTime = -1;
                                    String s = "24 декабря 1895\n" +
                                            "Погода: Сильная облачность/ 14} \n" +
                                            "Канун рождества был серый и неясный. Скорость судна снизилась до 4 узлов или даже ниже. Море всё ещё бушует. Повар подготовил большой Рождественский обед мне и другим пассажирам. ";
                                    textLines = smallFont.wrapText(s.toCharArray(), 98 - Dimensions.metrics[6]);
                                } else if (GameData.typeCodes[56] >= 0 && GameData.typeCodes[57] >= 0 && GameData.typeCodes[58] >= 0 && GameData.typeCodes[59] >= 0 && GameData.typeCodes[60] >= 0) {
                                    chapter--;
                                } else {
                                    chapterText = "ЗАГАДКА СУДНА";
                                    chapter++;
                                }
                                break;
                            case 4:
                                if (GameData.typeCodes[56] >= 0 && GameData.typeCodes[57] >= 0
                                        && GameData.typeCodes[58] >= 0 && GameData.typeCodes[59] >= 0
                                        && GameData.typeCodes[60] >= 0) {
                                    chapter--;
                                } else {
                                    chapterText = "ЗАГАДКА СУДНА";
                                }
                                break;
                            default:
                                break;
                        }
                        // This runs even when the page did not change, so a blocked flip still
                        // scrolls back to the top.
                        lineCount2 = textLines.length;
                        firstLine = 0;
                } else if (alarmSet && chapter > 1) {
                    // Предыдущая страница книги
                    chapter--;
                    switch (chapter) {
                        case 1:
                            if (GameData.typeCodes[20] < 0) {
                                chapterText = "ИСТОРИЯ";
                                autoAdvanceTime = -1;
                                String s = "Особняк принадлежит Браунам с 1850.\n" +
                                        " Брауны также владеют фабрикой. Женщины в семье Браунов также работают на фабрике.\n" +
                                        "Брауны любят путешествовать в Рождество.";
                                textLines = smallFont.wrapText(s.toCharArray(), 98 - Dimensions.metrics[6]);
                            } else {
                                // The history page is hidden, so chapter returns to 2.
                                chapter++;
                            }
                            break;
                        case 2:
                            if (GameData.typeCodes[43] < 0) { // дата 23 декабря 1895г слот 43
                                chapterText = "РЕГИСТР. КНИГА";
                                autoAdvanceTime = -1;
                                String s = "23 декабря 1895\n" +
                                        "Погода: Ветренная/ 29} \n" +
                                        "Ночью сильный юго-западный ветер. Необходимо взять это во внимание, выбирая место, чтобы бросить якорь.";
                                textLines = smallFont.wrapText(s.toCharArray(), 98 - Dimensions.metrics[6]);
                            } else {
                                // Falls back to the history page and chapter 1 without checking
                                // slot 20.
                                chapterText = "ИСТОРИЯ";
                                autoAdvanceTime = -1;
                                String s = "Особняк принадлежит Браунам с 1850.\n" +
                                        " Брауны также владеют фабрикой. Женщины в семье Браунов также работают на фабрике.\n" +
                                        "Брауны любят путешествовать в Рождество.";
                                textLines = smallFont.wrapText(s.toCharArray(), 98 - Dimensions.metrics[6]);
                                chapter--;
                            }
                            break;
                        case 3:
                            if (GameData.typeCodes[48] < 0) { // дата 24 декабря 1895г слот 48
                                chapterText = "РЕГИСТР. КНИГА";
                                autoAdvanceTime = -1;
                                String s = "24 декабря 1895\n" +
                                        "Погода: Сильная облачность/ 14} \n" +
                                        "Канун рождества был серый и неясный. Скорость судна снизилась до 4 узлов или даже ниже. Море всё ещё бушует. Повар подготовил большой Рождественский обед мне и другим пассажирам. ";
                                textLines = smallFont.wrapText(s.toCharArray(), 98 - Dimensions.metrics[6]);
                            } else if (GameData.typeCodes[43] < 0) { // дата 23 декабря 1895г слот 43
                                chapterText = "РЕГИСТР. КНИГА";
                                autoAdvanceTime = -1;
                                String s = "23 декабря 1895\n" +
                                        "Погода: Ветренная/ 29} \n" +
                                        "Ночью сильный юго-западный ветер. Необходимо взять это во внимание, выбирая место, чтобы бросить якорь.";
                                textLines = smallFont.wrapText(s.toCharArray(), 98 - Dimensions.metrics[6]);
                                chapter--;
                            } else if (GameData.typeCodes[20] < 0) {
                                chapterText = "ИСТОРИЯ";
                                autoAdvanceTime = -1;
                                String s = "Особняк принадлежит Браунам с 1850.\n" +
                                        " Брауны также владеют фабрикой. Женщины в семье Браунов также работают на фабрике.\n" +
                                        "Брауны любят путешествовать в Рождество.";
                                textLines = smallFont.wrapText(s.toCharArray(), 98 - Dimensions.metrics[6]);
                                chapter -= 2;
                            } else {
                                chapter++;
                            }
                            break;
                        default:
                            break;
                    }
                    lineCount2 = textLines.length;
                    firstLine = 0;
                }
        }
    }

    private void adjustCursor() {
        if (fireHeld) {
            // Each key moves the cursor by 3. The bound is checked before the move, so the cursor
            // can end up to 3 past it. For example, with the left sum at 4 it moves to 1.
            if (cursorCol + GameData.lookupShorts[GameData.shortBuffer[sceneTotalLines] + GameData.byteA] / 20 > 3) {
                cursorCol -= 3;
            }
        } else if (alarmSet && cursorCol + (GameData.lookupShorts[GameData.shortBuffer[sceneTotalLines] + GameData.byteB] + GameData.shortTable[GameData.byteB]) / 20 < 87) {
            cursorCol += 3;
        }
        if (confirmed) {
            if (cursorRow + GameData.altShorts[GameData.shortBuffer[sceneTotalLines] + GameData.byteC] > 3) {
                cursorRow -= 3;
            }
        } else if (dirty && cursorRow + GameData.altShorts[GameData.shortBuffer[sceneTotalLines] + GameData.byteD]
                + 5 < 34) {
            cursorRow += 3;
        }
        if (confirmPressed) {
            recalcCursor();
        }
        if (finished) {
            setState((byte) 1);
        }
    }

    private void recalcCursor() {
        // 45 and 18 sit midway between the cursor bounds: (3 + 87) / 2 = 45 and (3 + 34) / 2 = 18.
        // So the target at targetCol/targetX is placed near the centre.
        cursorCol = 45
                - (GameData.lookupShorts[GameData.shortBuffer[sceneTotalLines] + targetCol] + targetX) / 20;
        cursorRow = 18 - GameData.altShorts[GameData.shortBuffer[sceneTotalLines] + targetCol];
    }

    // Плавно подводит смещение к цели и пересчитывает смещения и чётность фона
    private void smoothOffset(int frameCounter) {
        // Each call closes a third of the gap, using integer division. From 0 towards 30 it goes
        // 10, 16, 20, 23, 25, 26, then stops once the gap is below 3.
        textOffset += (frameCounter - textOffset) / 3;
        // For a non-negative textOffset the result lies in (-2m, -m], with m = metrics[88]. The
        // tiles then start off-screen and wrap every m units.
        offsetY = -textOffset % Dimensions.metrics[88] - Dimensions.metrics[88];
        offsetX = -textOffset % Dimensions.metrics[14] - Dimensions.metrics[14];
        // The parity flips every metrics[14] units of textOffset. These fields are static, so
        // every BookScreen shares them.
        flipped = textOffset / Dimensions.metrics[14] % 2 == 0;
    }
}
