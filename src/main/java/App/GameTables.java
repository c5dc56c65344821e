/*
 * Constant lookup tables for the game, held as public static final arrays with no methods. Field
 * initializers run first, in the order they are written, then the static block assigns each blank
 * final exactly once. touchRects reads boardHeights inside its own initializer, so boardHeights
 * has to stay declared above it. Lengths such as stepCount, curveALength and patternLength are
 * taken from their arrays in the static block, so they follow any edit to the contents. Several
 * groups share lengths: the four touch-layout tables, the eleven-entry cost and reward rows, and
 * the four-entry pair and path rows.
 */
package App;

public final class GameTables {
   /**
    * The four layout tables are indexed in parallel: rows 0 and 1 hold 7 entries and rows 2 and 3
    * hold 10, so a row's length must match across touchIconIds, layoutFlags and touchKeyCodes.
    */
   public static final int[][] touchIconIds = new int[][]{{0, -1, 2, -1, -1, 1, 12}, {0, -1, 2, -1, -1, 1, 12}, {11, 8, 9, 10, 5, 6, 7, 4, 3, 12}, {11, 8, 9, 10, 5, 6, 7, 4, 3, 12}};
   /**
    * In rows 0 and 1 the flag is 0 exactly where touchIconIds holds -1 and 2 elsewhere; rows 2 and
    * 3 give 1 to the first six areas and 2 to the last four.
    */
   public static final byte[][] layoutFlags = new byte[][]{{2, 0, 2, 0, 0, 2, 2}, {2, 0, 2, 0, 0, 2, 2}, {1, 1, 1, 1, 1, 1, 2, 2, 2, 2}, {1, 1, 1, 1, 1, 1, 2, 2, 2, 2}};
   /**
    * Rows 0 and 1 are identical, as are rows 2 and 3, and both pairs end with the same six codes
    * from 57 through 16384, so changing a shared code means editing all four rows.
    */
   public static final int[][] touchKeyCodes = new int[][]{{-5, 57, 49, 51, 55, 256, 16384}, {-5, 57, 49, 51, 55, 256, 16384}, {2, 64, 4, 32, 57, 49, 51, 55, 256, 16384}, {2, 64, 4, 32, 57, 49, 51, 55, 256, 16384}};
   /**
    * One height per board variant; touchRects is built from these values, so changing one moves
    * every touch area that uses it.
    */
   public static final int[] boardHeights = new int[]{240, 240, 280, 280};
   /**
    * Each row is a flat run of four-int groups, one group per touch area. Rows 0 and 1 hold 7
    * groups and rows 2 and 3 hold 10. With height 240, a group such as 80, 280, 40, 40 sits 40
    * below the board height.
    */
   public static final int[][] touchRects = new int[][]{{0, boardHeights[0], 80, 80, 120, boardHeights[0], 40, 40, 80, boardHeights[0], 40, 40, 80, boardHeights[0] + 40, 40, 40, 120, boardHeights[0] + 40, 40, 40, 160, boardHeights[0], 80, 80, 200, boardHeights[0] - 40, 40, 40}, {160, boardHeights[1], 80, 80, 120, boardHeights[1], 40, 40, 80, boardHeights[1], 40, 40, 80, boardHeights[1] + 40, 40, 40, 120, boardHeights[1] + 40, 40, 40, 0, boardHeights[1], 80, 80, 200, boardHeights[1] - 40, 40, 40}, {40, boardHeights[2] - 80, 160, 40, 40, boardHeights[2] - 40, 160, 40, 0, 40, 40, boardHeights[2] - 80, 200, 40, 40, boardHeights[2] - 80, 200, 0, 40, 40, 0, boardHeights[2] - 40, 40, 40, 160, boardHeights[2], 80, 40, 80, boardHeights[2], 80, 40, 0, boardHeights[2], 80, 40, 200, boardHeights[2] - 40, 40, 40}, {40, 0, 160, 40, 40, boardHeights[3] - 40, 160, 40, 0, 40, 40, boardHeights[3] - 80, 200, 40, 40, boardHeights[3] - 80, 200, 0, 40, 40, 0, boardHeights[3] - 40, 40, 40, 0, boardHeights[3], 80, 40, 80, boardHeights[3], 80, 40, 160, boardHeights[3], 80, 40, 200, boardHeights[3] - 40, 40, 40}};
   // 8-byte key; set the real key bytes here.
   public static final byte[] tokenBytes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * Entries two positions apart are negatives of each other: index 1 holds 1 and index 3 holds
    * -1, while indices 0 and 2 both hold 0.
    */
   public static final int[] dirStep = new int[]{0, 1, 0, -1};
   /**
    * Maps each index i to (i + 2) mod 4, for example 0 to 2 and 3 to 1, which in dirStep pairs
    * each entry with its negative.
    */
   public static final byte[] dirIndex = new byte[]{2, 3, 0, 1};
   public static final int[] counts = new int[]{6, 6, 6};
   public static final int[] waypointDeltas = new int[]{92, 106, 107};
   /**
    * costA, costB and the six reward rows all have 11 entries and are zero except at indices 1, 2,
    * 3 and 5. At each of those indices costB is 30 above costA, e.g. 40 and 70 at index 1.
    */
   public static final int[] costA = new int[]{0, 40, 50, 60, 0, 80, 0, 0, 0, 0, 0};
   public static final int[] costB = new int[]{0, 70, 80, 90, 0, 110, 0, 0, 0, 0, 0};
   /**
    * rewardA rises 20, 25, 30 over indices 1 to 3 and drops to 2 at index 5; the other reward rows
    * stay between 1 and 6.
    */
   public static final int[] rewardA = new int[]{0, 20, 25, 30, 0, 2, 0, 0, 0, 0, 0};
   public static final int[] rewardB = new int[]{0, 1, 1, 2, 0, 1, 0, 0, 0, 0, 0};
   public static final int[] rewardC = new int[]{0, 3, 3, 4, 0, 2, 0, 0, 0, 0, 0};
   public static final int[] rewardD = new int[]{0, 2, 2, 3, 0, 1, 0, 0, 0, 0, 0};
   public static final int[] rewardE = new int[]{0, 4, 4, 6, 0, 2, 0, 0, 0, 0, 0};
   public static final int[] rewardF = new int[]{0, 1, 1, 1, 0, 1, 0, 0, 0, 0, 0};
   /**
    * Each blank final from here on gets its value once in the static block; Java rejects the class
    * if one is left unassigned or assigned twice.
    */
   public static final int[] stepCycle;
   public static final int stepCount;
   public static final byte[] levelDelays;
   public static final int[] bonusIds;
   public static final int[][] frames;
   public static final int[] sizeA;
   public static final int[] sizeB;
   public static final byte[] signA;
   public static final byte[] signB;
   public static final byte[] tileBits;
   public static final int[] pathSteps;
   public static final int[] rowCostA;
   public static final int[] rowCostB;
   public static final int[] rowCostC;
   public static final int[] rowCostD;
   public static final int[] rowCostE;
   public static final int[] rowCostF;
   public static final int[] offsetA;
   public static final int[] offsetB;
   public static final int[] offsetC;
   public static final int[] rangeA;
   public static final int[] rangeB;
   public static final int[] pairA;
   public static final int[] pairB;
   public static final int[] pairC;
   public static final int[] pairD;
   public static final int[] pairE;
   public static final int[] pairF;
   public static final int[] pairG;
   public static final int[] pairH;
   public static final int[] altRangeA;
   public static final int[] altRangeB;
   public static final int[] curveA;
   public static final int curveALength;
   public static final int[] curveB;
   public static final int curveBLength;
   public static final int[] dropTimes;
   public static final short[] thresholds;
   public static final short[] limits;
   public static final int[] pathX;
   public static final int[] pathY;
   public static final byte[] pattern;
   public static final int patternLength;
   public static final byte[] pattern2;
   public static final int pattern2Length;

   static {
      (new int[1])[0] = 122;
      (new int[1])[0] = 131;
      // Rises from 0 to 4 and falls back to 1, so stepCount is 8 and wrapping from the last entry
      // to the first continues the descent to 0.
      stepCycle = new int[]{0, 1, 2, 3, 4, 3, 2, 1};
      stepCount = stepCycle.length;
      // levelDelays rises by 10 per entry from 20 to 50, while dropTimes falls by 2 from 14 to 8;
      // both have four entries, as boardHeights does.
      levelDelays = new byte[]{20, 30, 40, 50};
      bonusIds = new int[]{88, 89};
      // Row 0 has 9 entries and row 1 has 25, the squares of the sizeA values 3 and 5, and each
      // row reads the same forwards and backwards.
      frames = new int[][]{{1, 1, 1, 1, 2, 1, 1, 1, 1}, {0, 1, 1, 1, 0, 1, 2, 2, 2, 1, 1, 2, 3, 2, 1, 1, 2, 2, 2, 1, 0, 1, 1, 1, 0}};
      // sizeA equals sizeB and signA equals signB; each sign value is -(size - 1) / 2, e.g. size 5
      // gives -2.
      sizeA = new int[]{3, 5};
      sizeB = new int[]{3, 5};
      signA = new byte[]{-1, -2};
      signB = new byte[]{-1, -2};
      // 25 entries, symmetric end to end, with 64 at the four corners and -1 at the centre, index
      // 12.
      tileBits = new byte[]{64, -7, -7, -7, 64, -7, -5, -3, -5, -7, -7, -3, -1, -3, -7, -7, -5, -3, -5, -7, 64, -7, -7, -7, 64};
      // Climbs from 1 to 5 in runs of four equal values, alternates 5 with 4 and 3 through the
      // middle, then counts down 4, 3, 2, 1.
      pathSteps = new int[]{1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 5, 4, 5, 3, 5, 4, 5, 3, 5, 4, 5, 3, 5, 4, 5, 3, 5, 4, 5, 3, 5, 4, 5, 3, 5, 4, 3, 2, 1};
      rowCostA = new int[]{33, 90, 90, 67};
      rowCostB = new int[]{38, 7, 84, 47};
      rowCostC = new int[]{-7, 110};
      rowCostD = new int[]{18, 206};
      rowCostE = new int[]{159, 158, 154};
      rowCostF = new int[]{47, 39, 34};
      // Both curves are symmetric, begin and end at 0 and peak in the middle: curveA reaches 4
      // over 13 entries and curveB reaches 36 over 26.
      curveA = new int[]{0, 1, 2, 3, 3, 4, 4, 4, 3, 3, 2, 1, 0};
      curveALength = curveA.length;
      curveB = new int[]{0, 14, 18, 24, 28, 30, 31, 33, 34, 34, 35, 36, 36, 36, 36, 35, 34, 34, 33, 31, 30, 28, 24, 18, 14, 0};
      curveBLength = curveB.length;
      dropTimes = new int[]{14, 12, 10, 8};
      // At each of the eight positions offsetB is 1 or 2 below offsetA and offsetC is exactly 1
      // below offsetB, e.g. 23, 22, 21 at position 1.
      offsetA = new int[]{3, 23, -2, 2, 3, -3, 24, 2};
      offsetB = new int[]{1, 22, -4, 1, 1, -4, 22, 1};
      offsetC = new int[]{0, 21, -5, 0, 0, -5, 21, 0};
      // Four points; the first and third share x 15, and the second and fourth share y 11.
      pathX = new int[]{15, 3, 15, 27};
      pathY = new int[]{23, 11, 3, 11};
      // Parallel three-entry rows in ascending order; as shorts their values stay within -32768 to
      // 32767.
      thresholds = new short[]{100, 200, 500};
      limits = new short[]{10, 20, 30};
      rangeA = new int[]{1, 5};
      rangeB = new int[]{13, 7};
      // altRangeA is rangeA with its first entry lowered by 2, and altRangeB adds 8 and 10 to the
      // rangeB entries.
      altRangeA = new int[]{-1, 5};
      altRangeB = new int[]{21, 17};
      pairA = new int[]{15, 5, 15, 27};
      pairB = new int[]{22, 12, 2, 11};
      pairC = new int[]{13, 4, 13, 23};
      pairD = new int[]{19, 10, 3, 10};
      pairE = new int[]{11, 2, 11, 21};
      pairF = new int[]{18, 9, 2, 9};
      byte[] fallbackSteps = new byte[]{2, 2, 1, 1, 0, 0};
      // Every value in pattern and pattern2 appears in runs of even length, e.g. 0, 0, 1, 1,
      // giving patternLength 8 and pattern2Length 14.
      pattern = new byte[]{0, 0, 1, 1, 2, 2, 1, 1};
      patternLength = pattern.length;
      pattern2 = new byte[]{0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 3, 3, 4, 4};
      pattern2Length = pattern2.length;
      // pairG and pairH hold the same values as pairE and pairF but are separate arrays, so
      // writing an element of one leaves the other unchanged.
      pairG = new int[]{11, 2, 11, 21};
      pairH = new int[]{18, 9, 2, 9};
   }
}
