package privabex.engine.client.player;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain2.Territory;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.util.BinaryFunction;
import privabex.engine.client.util.Throttle;
import privabex.engine.client.util.v.ChecksumRegistry;

public class HumanPlayer extends AbstractPlayer implements AbstractPlayer.PlayerHandle, AbstractPlayer.AttackRecordHolder {
   public static class AngleRange {
      private int depth;
      private int second;
      private int end;

      /**
       * Returns the fifth argument of set, which is held in end; callers must follow this mapping
       * rather than the getter names.
       */
      public int getDepth() {
         return this.end;
      }

      /**
       * Returns the third argument of set, which is held in depth.
       */
      public int getFirst() {
         return this.depth;
      }

      /**
       * Returns the fourth argument of set, which is held in second.
       */
      public int getEnd() {
         return this.second;
      }

      // The first two arguments are accepted but not stored.
      public void set(int firstArg, int secondArg, int depth, int second, int end) {
         this.depth = depth;
         this.second = second;
         this.end = end;
      }
   }

   public static final String PLAYER_ID_PREFIX = new String(new char[]{'p', (char) Math.abs(108), (char) Math.abs(97), 'y',
           (char) (int) Math.abs(101L), (char) (int) Math.abs(114L), (char) (int) Math.abs(48.0F),
           (char) (int) Math.abs(49L)});

   /**
    * Holds a reference to the same Rectangle object as GameConstants.DEFAULT_BOUNDS, not a copy.
    */
   public static final Rectangle bounds6 = GameConstants.DEFAULT_BOUNDS;

   // Selectors picking one shape or position component depending on the flag.
   private static BinaryFunction<Shape, Boolean, Integer> shapeDimension = new BinaryFunction<Shape, Boolean, Integer>() {
      @Override
      public Integer apply(Shape shape, Boolean flag) {
         return flag.booleanValue() ? shape.getWidth() : shape.getHeight();
      }
   };

   /**
    * Mirror of shapeDimension. For the same flag it returns the other side, so one flag value
    * picks both the main and the cross dimension.
    */
   private static BinaryFunction<Shape, Boolean, Integer> heightOrWidth = new BinaryFunction<Shape, Boolean, Integer>() {
      @Override
      public Integer apply(Shape shape, Boolean flag) {
         return flag.booleanValue() ? shape.getHeight() : shape.getWidth();
      }
   };

   private static BinaryFunction<Shape, Boolean, Integer> originXOrY = new BinaryFunction<Shape, Boolean, Integer>() {
      @Override
      public Integer apply(Shape shape, Boolean flag) {
         return flag.booleanValue() ? shape.getX() : shape.getY();
      }
   };

   /**
    * Mirror of originXOrY, so true gives y here. Pairing the two with one flag yields both origin
    * coordinates.
    */
   private static BinaryFunction<Shape, Boolean, Integer> originYOrX = new BinaryFunction<Shape, Boolean, Integer>() {
      @Override
      public Integer apply(Shape shape, Boolean flag) {
         return flag.booleanValue() ? shape.getY() : shape.getX();
      }
   };

   private static BinaryFunction<Position, Boolean, Integer> coordinateSelector = new BinaryFunction<Position, Boolean, Integer>() {
      @Override
      public Integer apply(Position position, Boolean flag) {
         return flag.booleanValue() ? position.getRoundedX() : position.getRoundedY();
      }
   };

   /**
    * Mirror of coordinateSelector, so true gives the rounded y. The two used together with one
    * flag split a position into its main and cross axis.
    */
   private static BinaryFunction<Position, Boolean, Integer> positionAxisB = new BinaryFunction<Position, Boolean, Integer>() {
      @Override
      public Integer apply(Position position, Boolean flag) {
         return flag.booleanValue() ? position.getRoundedY() : position.getRoundedX();
      }
   };

   private volatile int blinkCount;
   private Map<Long, Integer> costCache = new HashMap<>();
   private boolean awaitingAction;
   private volatile AbstractPlayer.AttackRecord activeTracker;
   private int bonusCount;
   private MapInstanceAbstract.MapQueryAbstract mapQuery22;
   private String label;
   private AbstractPlayer activePlayer;
   private AbstractPlayer targetPlayer;
   private Set<Territory> visitedTerritories = new HashSet<>();
   private int armour;
   private int health;
   private int cash;
   private boolean attacking;
   private long lastUpdateTime4;
   private HumanPlayer.CountdownDialog executor;
   private boolean actionsDisabled;
   private int pendingStateIndex;
   private long lastSyncTime;
   private Throttle moveThrottle = new Throttle(500);
   private HumanPlayer.AngleRange aimBounds = new HumanPlayer.AngleRange();
   private int armyCount;
   private float offsetX;
   private float offsetY;
   private ChecksumRegistry propertyStore = new ChecksumRegistry();
   private volatile PlayerAssigner<AbstractPlayer> callbackTarget;
   private volatile Orientation driveOrientation;
}
