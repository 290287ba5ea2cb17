public final class GameData {
   public static int[] intValues;
   public static boolean[] boolField = new boolean[16];
   public static byte[] byteField = new byte[16];
   /**
    * Item tables are parallel: index i in itemTypes, itemValues, itemNames and itemDescriptions
    * describes the same item, so all four must keep the same length and order when an item is
    * added or removed.
    */
   public static byte[] itemTypes = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 13, 12, 10, 4, 8, 8, 14, 13, 5, 13, 17, 18, 19, 11, 9, 15, 6, 16, 13, 13, 20, 21, 13, 22, 23, 13, 24, 13, 7, 13, 3, 25, 1, 13, 13, 13, 13, 26, 3, 27, 27, 27, 27, 27};
   /**
    * A value of -1 appears only where itemTypes is not 1 or 2; for key items (types 1 and 2) the
    * value matches the number in the item's name minus 100, for example "Ключ 102" holds 2 and
    * "Ключ 203" holds 103.
    */
   public static final short[] itemValues = new short[]{10, 9, 6, 7, 3, 1, 12, 21, 16, 15, 28, 30, 34, 36, 38, 50, 52, 3, -1, -1, -1, -1, -1, -1, 3, 15000, 3, -1, -1, -1, -1, -1, -1, 20001, -1, 3, 3, -1, -1, 3, -1, -1, 3, -1, 3, 15000, 3, 62, -1, 20, 3, 3, 3, 3, -1, 64, -1, -1, -1, -1, -1};
   /**
    * Several names repeat, such as "Эликсир" and "ЗАГАДКА", so an item must be looked up by index,
    * never by name.
    */
   public static final String[] itemNames = new String[]{"Ключ 102", "Ключ 104", "Ключ 105", "Ключ 103", "Ключ 106", "Ключ 107", "Ключ 108", "Ключ 113", "Ключ 110", "Ключ 109", "Ключ 203", "Ключ 204", "Ключ 205", "Ключ 206", "Ключ 208", "Ключ 213", "Ключ 214", "Эликсир", "Сохраняющая книга", "Карта", "Регистр. Книга", "Золотой кубок", "Золотой кубок", "Падающие Кольца", "Эликсир", "Падающие Кольца", "Эликсир", "Жёлтая книга", "Чёрная книга", "Синяя книга", "Нож", "Заметка", "Часы", "Сила Колебания", "Кукла", "Эликсир", "Эликсир", "Проволока", "Газета", "Эликсир", "Щит", "Верёвка", "Эликсир", "Страница регистрационной книги", "Эликсир", "Смертельная ловушка", "Эликсир", "Ключ 304", "Страница регистрационной книги", "Ключ 111", "Эликсир", "Эликсир", "Эликсир", "Эликсир", "Письмо Даниелю", "Ключ 306", "ЗАГАДКА", "ЗАГАДКА", "ЗАГАДКА", "ЗАГАДКА", "ЗАГАДКА"};
   /**
    * The last five entries are empty strings and pair with the five "ЗАГАДКА" names.
    */
   public static final String[] itemDescriptions = new String[]{"Ключ от 102", "Ключ от 104", "Ключ от 105", "Ключ от 103", "Ключ от 106", "Ключ от 107", "Ключ от 108", "Ключ от 113", "Ключ от 110", "Ключ от 109", "Ключ от 203", "Ключ от 204", "Ключ от 205", "Ключ от 206", "Ключ от 208", "Ключ от 213", "Ключ от 214", "Восстанавливает ваши силы.", "Сохраняет ваш игровой прогресс.", "План помещения данного этажа.", "Порванный навигационный журнал. Новые страницы могут быть добавлены к нему.", "Золотой кубок со святыми рисунками.", "Золотой кубок со святыми рисунками.", "Падающие Кольца", "Восстанавливает ваши силы.", "Падающие Кольца", "Восстанавливает ваши силы.", "Книга в жёлтом переплёте. Роман о Кораблекрушении.", "Книга в чёрном переплёте. Роман о Черной смерти.", "Книга в синем переплёте. Роман о печали в Рождество.", "Нож", "\"408-562\"", "Часы сборки 17-го века. Все ещё тикают.", "Сила Колебания", "Кукла со злым лицом.", "Восстанавливает ваши силы.", "Восстанавливает ваши силы.", "Инструмент, чтобы вырывать и устанавливать.", "Вырезка о кораблекрушении в Рождество 1895 года.", "Восстанавливает ваши силы.", "Щит защищающий храбрых воинов от зла.", "Инструмент, чтобы сязывать и вешать.", "Восстанавливает ваши силы.", "Порванный навигационный журнал. Новые страницы могут быть добавлены к нему.", "Восстанавливает ваши силы.", "Смертельная ловушка", "Восстанавливает ваши силы.", "Ключ от 304", "Порванный навигационный журнал. Новые страницы могут быть добавлены к нему.", "Ключ от 111", "Восстанавливает ваши силы.", "Восстанавливает ваши силы.", "Восстанавливает ваши силы.", "Восстанавливает ваши силы.", "Письмо Дэниелю, запечатанное с поцелуем.", "Ключ от 306", "", "", "", "", ""};
   /**
    * Shown hint texts are separate from the item tables and are not indexed by item.
    */
   public static final String[] hintTexts = new String[]{"Поместите два святых предмета на печь.", "Анна, \" Здесь должна быть книга...\""};
   public static boolean[] stateFlags;
   public static short[] shortData;
   public static byte[] byteData;
   public static short[] shortParams;
   public static short[] shortExtras;
   public static byte[] byteParams;
   public static byte[] byteExtras;
   public static byte[] byteStates;
   public static int[] intData;
   public static int[] intParams;
   public static int[] intExtras;
   public static int[] intStates;
   public static final int[] quadValues = new int[4];
   public static boolean[] extraFlags;
   /**
    * slotKinds, slotMarks, slotCodes and slotShorts all have three entries, one per slot; reset
    * clears all of them except slotShorts.
    */
   public static byte[] slotKinds = new byte[3];
   public static byte[] slotMarks = new byte[3];
   /**
    * Number of slots in use; reset sets it back to zero.
    */
   public static int slotCount;
   public static byte[] slotCodes = new byte[3];
   public static short[] shortBuffer;
   public static short[] shortCache;
   public static byte[] byteBuffer;
   public static short[] slotShorts = new short[3];
   public static short[] auxShorts;
   public static short[] spareShorts;
   public static short primaryShort;
   public static short secondaryShort;
   public static short tertiaryShort;
   public static short quaternaryShort;
   public static byte primaryByte;
   public static byte secondaryByte;
   public static byte tertiaryByte;
   public static byte quaternaryByte;

   // Clears the slot counter and the three slot byte arrays.
   public static void reset() {
      // The counter and the three byte arrays are cleared together so that no stale slot data
      // outlives a zero count.
      slotCount = 0;

      for(int i = 0; i < slotKinds.length; ++i) {
         slotKinds[i] = 0;
      }

      for(int i = 0; i < slotMarks.length; ++i) {
         slotMarks[i] = 0;
      }

      for(int i = 0; i < slotCodes.length; ++i) {
         slotCodes[i] = 0;
      }
   }
}
