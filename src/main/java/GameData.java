public final class GameData {
   public static int[] intValues;
   public static boolean[] puzzleSolved = new boolean[16];
   public static byte[] puzzleCounters = new byte[16];
   /**
    * Item tables are parallel: index i in itemTypes, itemValues, itemNames and itemDescriptions
    * describes the same item, so all four must keep the same length and order when an item is
    * added or removed.
    */
   public static byte[] itemTypes = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 13, 12, 10, 4, 8, 8, 14, 13, 5, 13, 17, 18, 19, 11, 9, 15, 6, 16, 13, 13, 20, 21, 13, 22, 23, 13, 24, 13, 7, 13, 3, 25, 1, 13, 13, 13, 13, 26, 3, 27, 27, 27, 27, 27};
   /**
    * For key items (types 1 to 3) the value is the id of the door the key opens, the door leading
    * to the room in the key's name: "Ключ 102" holds door 10. Traps hold active ticks * 1000 +
    * set-up ticks, elixirs hold 3, and -1 marks an item with no value.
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
   /**
    * Doors have ids 0..67 and are drawn as objects 85 + id. pairedIndex gives the other side of
    * the same door, doorRooms the floor-local room the door stands in, doorEntryX and doorEntryY the
    * spot where the player appears on arriving through it.
    */
   public static boolean[] doorOpen = new boolean[68];
   public static final byte[] pairedIndex = new byte[]{1, 0, 3, 2, 6, 7, 4, 5, 9, 8, 11, 10, 13, 12, 15, 14, 17, 16, 19, 18, 22, 23, 20, 21, 25, 24, 27, 26, 29, 28, 32, 33, 30, 31, 35, 34, 37, 36, 41, 40, 39, 38, 43, 42, 45, 44, 47, 46, 49, 48, 51, 50, 53, 52, 55, 54, 57, 56, 59, 58, 61, 60, 65, 66, 67, 62, 63, 64};
   public static final byte[] doorRooms = new byte[]{6, 5, 5, 2, 4, 2, 3, 1, 3, 1, 0, 1, 6, 7, 8, 7, 8, 9, 10, 11, 9, 11, 10, 12, 12, 1, 0, 1, 1, 2, 2, 2, 3, 4, 5, 4, 3, 5, 6, 1, 6, 7, 11, 8, 8, 9, 6, 10, 10, 11, 9, 12, 12, 13, 13, 14, 14, 0, 0, 1, 1, 2, 2, 3, 4, 3, 4, 5};
   public static final short[] doorEntryX = new short[]{40, 88, 40, 88, 88, 64, 40, 64, 88, 40, 40, 88, 88, 40, 40, 88, 88, 40, 88, 40, 88, 88, 40, 40, 64, 80, 88, 40, 88, 40, 88, 64, 40, 64, 40, 88, 64, 64, 40, 64, 64, 88, 88, 40, 88, 40, 80, 64, 88, 40, 88, 40, 88, 40, 88, 40, 64, 64, 88, 40, 64, 64, 88, 88, 88, 40, 40, 40};
   public static final byte[] doorEntryY = new byte[]{87, 87, 87, 87, 87, 92, 87, 82, 87, 87, 87, 87, 87, 87, 87, 87, 87, 87, 87, 87, 87, 87, 87, 87, 92, 92, 87, 87, 87, 87, 87, 82, 87, 92, 87, 87, 82, 92, 87, 82, 92, 87, 87, 87, 87, 87, 82, 92, 87, 87, 87, 87, 87, 87, 87, 87, 92, 92, 87, 87, 92, 82, 87, 87, 87, 87, 87, 87};
   /**
    * Rooms are numbered globally from floorRoomStarts[floor]: last visit tick (0 = never) and the
    * room's place on the floor plan.
    */
   public static int[] roomVisitTicks = new int[34];
   public static final short[] roomPlanX = new short[]{480, 320, 320, 160, 0, 480, 640, 800, 960, 1120, 1280, 1440, 1600, 0, 160, 320, 480, 320, 480, 160, 0, 480, 640, 160, 320, 800, 960, 1120, 0, 160, 160, 320, 480, 640};
   public static final short[] roomPlanY = new short[]{4, 4, 12, 4, 4, 12, 12, 12, 12, 12, 12, 12, 12, 4, 4, 4, 4, 12, 12, 12, 12, 20, 20, 20, 20, 20, 20, 20, 12, 12, 4, 4, 4, 4};
   /**
    * Rooms and units per floor; units are numbered globally from floorUnitStarts[floor] in unitEnabled.
    */
   public static final byte[] floorRoomCounts = new byte[]{13, 15, 6};
   public static final byte[] floorUnitCounts = new byte[]{3, 4, 4};
   public static final byte[] floorUnitStarts = new byte[]{0, 3, 7, 11};
   public static boolean[] unitEnabled = new boolean[11];
   /**
    * Floor-local tables, made current by Sprites.loadFloor; unitStates, unitX and unitY hold
    * the units of the largest floor. Every room on every floor is one 128 px screen of 8 map
    * columns, so roomWidths and levelColumnOffsets are the same on all floors.
    */
   public static final short[] roomWidths = new short[]{128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128, 128};
   public static final short[] levelColumnOffsets = new short[]{0, 8, 16, 24, 32, 40, 48, 56, 64, 72, 80, 88, 96, 104, 112};
   public static byte[] roomUnitStarts;
   public static byte[] roomDoorStarts;
   public static short[] doorTiles;
   public static short[] unitStartX;
   public static short[] unitStartY;
   public static byte[] unitStates = new byte[4];
   public static short[] unitX = new short[4];
   public static int[] unitY = new int[4];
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
   public static short[] floorRoomStarts = new short[]{0, 13, 28};
   public static short[] shortCache;
   public static byte[] byteBuffer;
   public static short[] slotShorts = new short[3];
   public static short[] auxShorts;
   public static short[] spareShorts;
   public static short primaryShort;
   public static short secondaryShort;
   public static short tertiaryShort;
   public static short quaternaryShort;
   public static byte leftmostRoom;
   public static byte rightmostRoom;
   public static byte topmostRoom;
   public static byte bottommostRoom;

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
