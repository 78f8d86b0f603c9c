/*
 * Handles part of the game screen: tile maps, camera scrolling, collision and the player's contact
 * with sprites and world-map entrances. loadMap fills the map size, tile layers and the collision
 * grid, and the other methods then read that state. isAreaFree and isWalkable test the player's
 * next step against the grid. checkSpriteBlock and checkSpriteInteraction test it against sprites.
 * followPlayer and scrollCamera move the player or the map. Camera offsets and tile sizes are
 * shared by all of these, so a map must be loaded before any movement or collision check runs.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
  extends Canvas
  implements Runnable
{
  public int screenWidth = 160;
  public static boolean soundOn = false;
  public String[] textLines = null;
  public int selectedIndex = 0;
  public int scrollY = 0;
  public int cellWidth = 0;
  public int[] counts = {12};
  public boolean soundOn2 = false;
  public int menuIndex = 0;
  public String[] choices = null;
  public int cursor = 0;
  public int cursor2 = 0;
  public boolean isBusy;
  public int actorId;
  public int scrollY2;
  public int frameCount;
  public static boolean actionPressed = false;
  private int spriteCount;
  public static int effectCount;
  /**
   * Shared across all instances; holds up to 150 images.
   */
  public static Image[] cachedImages = new Image[150];
  public Unit player;
  public Unit[] sprites;
  public Effect2[] effects;
  private boolean chained;
  private int scriptIndex;
  public boolean actionReady;
  public int itemsPerPage;
  public int aboutPage;
  public int pageIndex;
  public int introFrame;
  /**
   * Gates the warning step at world-map entrances: when true, pressing action shows a warning
   * scene instead of teleporting, and a refused entry sets it back to true.
   */
  public boolean isFirstRun;
  /**
   * Camera offsets are zero or negative. scrollCamera keeps cameraX between 240 -
   * mapCols*tileWidth and 0, and cameraY2 between 320 - mapRows*tileHeight and 0.
   */
  public int cameraX;
  public int cameraY2;
  public Image mapImage;
  public int layerCount;
  public Image backImage2;
  public Image qrImage;
  public Graphics screenGraphics;
  public Graphics bufferGraphics;
  public int mapCols;
  public int mapRows;
  public int tileWidth;
  public int tileHeight;
  public int loopCounter;
  /**
   * Indexed [layer][column][row]; filled by loadMap from every tile layer except the last.
   */
  public byte[][][] groundLayer;
  public byte[][][] collisionData;
  /**
   * Indexed [column][row]; isWalkable treats 0 as blocked and any other value as walkable.
   */
  public int[][] collision;
  public boolean isGridVisible;
  /**
   * Number of tile columns needed to cover the 240-pixel width, plus one; for example, 16-pixel
   * tiles give 16.
   */
  public int barWidth;
  public int barHeight;
  public Assets data;
  private boolean allowAttack;
  private boolean allowDefend;
  private int[][] npcStates;
  private int battleId;
  public boolean actionPending;
  /**
   * Story progress compared against entrance thresholds and sprite requirements; higher values
   * unlock more doors.
   */
  public int progress;
  public boolean exitFlag;
  /**
   * While this is 0, gate checks clear exitFlag, so touching a gate or script sprite acts at once.
   */
  public int transitionTimer;
  
  // On the world map (cursor 50): checks which entrance the player touches and enters it on action
  private void checkMonsterTriggers(){
    int ix = 0;
    int iy = 0;

		// Cursor 50 marks the world map; on any other map no entrance is checked.
		if (this.cursor == 50)
		{
			if (this.player != null)
			{
				ix = this.player.x;
				iy = this.player.y;
			}
			
			// Only the first effectCount entries of effects are scanned, and each must be
			// non-null.
			for (int i = 0; i < effectCount; i++)
			{
				if (this.effects[i].active)
				{
					// Boxes are tested in the order 0, 2, 3 … 8, and the first hit wins; box 1 is
					// never tested. The box index is also passed to setState, so the matching
					// entrance is highlighted.
					if ((this.effects[i]).collides(ix, iy, this.player, 0))
					{
						this.effects[i].setState(1);
						if (actionPressed)
						{
							clearKeys();

							// Each entrance has its own progress threshold. Box 0 needs progress
							// above 0, so with progress 1 the player goes to map 0 at tile (10,
							// 26).
							if (this.progress > 0)
							{
								teleportPlayer(0, 10, 26);
							}
							else
							{
								startScene("现在不是进去的时候!");
								this.isFirstRun = true;
							}
						}
					}
					else if ((this.effects[i]).collides(ix, iy, this.player, 2))
					{
						this.effects[i].setState(2);
						if (actionPressed)
						{
							clearKeys();

							if (this.progress > 2)
							{
								teleportPlayer(1, 4, 26);
							}
							else
							{
								startScene("现在不是进去的时候!");
								this.isFirstRun = true;
							}
						}
					}
					else if ((this.effects[i]).collides(ix, iy, this.player, 3))
					{
						this.effects[i].setState(3);
						if (actionPressed)
						{
							clearKeys();

							if (this.progress > 24)
							{
								// On the first press a warning scene shows and isFirstRun is
								// cleared; the second press teleports. The warning comes back only
								// after a refusal sets the flag again.
								if (this.isFirstRun)
								{
									startScene("敌物36级以上,注意保存战斗成果。");
									this.isFirstRun = false;
								}
								else
								{
									teleportPlayer(20, 5, 37);
								}
							}
							else
							{
								startScene("现在不是进去的时候!");
								this.isFirstRun = true;
							}
						}
					}
					else if ((this.effects[i]).collides(ix, iy, this.player, 4))
					{
						this.effects[i].setState(4);
						if (actionPressed)
						{
							clearKeys();

							if (this.progress > 10)
							{
								if (this.isFirstRun)
								{
									startScene("敌物10级以上,注意保存进度。");
									this.isFirstRun = false;
								}
								else
								{
									teleportPlayer(7, 5, 26);
								}
							}
							else
							{
								startScene("现在不是进去的时候!");
								this.isFirstRun = true;
							}
						}
					}
					else if ((this.effects[i]).collides(ix, iy, this.player, 5))
					{
						this.effects[i].setState(5);
						if (actionPressed)
						{
							clearKeys();

							if (this.progress > 15)
							{
								if (this.isFirstRun)
								{
									startScene("敌物26级以上,注意保存进度。");
									this.isFirstRun = false;
								}
								else
								{
									teleportPlayer(15, 2, 27);
								}
							}
							else
							{
								startScene("现在不是进去的时候!");
								this.isFirstRun = true;
							}
						}
					}
					else if ((this.effects[i]).collides(ix, iy, this.player, 6))
					{
						this.effects[i].setState(6);
						if (actionPressed)
						{
							clearKeys();

							if (this.progress > 34)
							{
								if (this.isFirstRun)
								{
									startScene("敌物61级以上,注意保存胜利果实。");
									this.isFirstRun = false;
								}
								else
								{
									teleportPlayer(28, 3, 24);
								}
							}
							else
							{
								startScene("现在不是进去的时候!");
								this.isFirstRun = true;
							}
						}
					}
					else if ((this.effects[i]).collides(ix, iy, this.player, 7))
					{
						this.effects[i].setState(7);
						if (actionPressed)
						{
							clearKeys();

							if (this.progress > 29)
							{
								if (this.isFirstRun)
								{
									startScene("敌物46级以上,不要冒然挑战。");
									this.isFirstRun = false;
								}
								else
								{
									teleportPlayer(24, 7, 3);
								}
							}
							else
							{
								startScene("现在不是进去的时候!");
								this.isFirstRun = true;
							}
						}
					}
					else if ((this.effects[i]).collides(ix, iy, this.player, 8))
					{
						this.effects[i].setState(8);
						if (actionPressed)
						{
							clearKeys();

							if (this.progress > 35)
							{
								if (this.isFirstRun)
								{
									startScene("敌物66级以上,注意保存进度。");
									this.isFirstRun = false;
								}
								else
								{
									teleportPlayer(31, 3, 17);
								}
							}
							else
							{
								startScene("现在不是进去的时候!");
								this.isFirstRun = true;
							}
						}
					}
					else
					{
						// No box touched, so the entrance highlight is reset.
						this.effects[i].setState(0);
					}
				}
			}
		}
  }
  // checks the player's next step against nearby sprites; doors and gates are triggered,
  // a plain sprite in the way returns false
  private boolean checkSpriteBlock(){
    int ix = 0;
    int iy = 0;
    
    // Top-left corner of the player's box, moved one step in the facing direction (0 up, 1 down, 2
    // left, 3 right), so the check is made where the player would be.
    ix = this.player.x - (this.player.width >> 1);
    iy = this.player.y - (this.player.height >> 1);
    switch (this.player.direction){
      case 0: 
        iy -= this.player.speedY; break;
      case 1: 
        iy += this.player.speedY; break;
      case 2: 
        ix -= this.player.speedX; break;
      case 3: 
        ix += this.player.speedX; break;
	  default:          
        break;
    }
   
    boolean flag = true;
    for (int i = 0; i < this.spriteCount; i++){
      if ((this.sprites[i].active) && (isOnScreen(this.sprites[i])))
      {
        int distanceX = Math.abs(this.sprites[i].x - this.player.x) / this.tileWidth;
        int distanceY = Math.abs(this.sprites[i].y - this.player.y) / this.tileHeight;
        // Only sprites other than the player, and fewer than 20 tiles away on each axis, are
        // tested.
        if ((this.sprites[i].id != this.player.id) && (distanceX < 20) && (distanceY < 20)){
          for (int j = 0; j < this.sprites[i].boxCount(); j++){
            // Box 1 is skipped. flag is never reset, but the method returns as soon as a hit is
            // found.
            if (j != 1 && this.sprites[i].collides(ix, iy, this.player, j))
            {
              flag = false;
              break;
            }          
          }                  
            
          // Returns true (movement allowed) for any sprite with kind above 0, after handling gates
          // (64) and script sprites (41). A touched kind 0 sprite returns false and blocks the
          // step.
          if (!flag){
            if (this.sprites[i].kind > 0)
            {
              if (this.sprites[i].kind == 64)
              {

                // The gate opens only when progress is strictly greater than requiredProgress; for
                // example, requirement 5 needs progress 6 or more.
                if (this.sprites[i].requiredProgress < this.progress)
                {

                  // A zero transitionTimer clears exitFlag, so the teleport runs. With a running
                  // timer it runs only if exitFlag is already false.
                  if (this.transitionTimer == 0) {
                    this.exitFlag = false;
                  }
                  if (!this.exitFlag)
                  {
                    teleportPlayer(this.sprites[i].targetMap, this.sprites[i].targetX, this.sprites[i].targetY);
                    this.transitionTimer = 0;

                    this.actionPending = false;
                  }
                  
                }
                else
                {
                  // Blocked gate: actionReady is set and, for target maps 10, 8, 50 and 17, a
                  // refusal scene is started.
                  this.actionReady = true;
                  if (this.sprites[i].targetMap == 10) {
                    startScene("前方禁地，暂时无法进入。");
                  }
                  else if (this.sprites[i].targetMap == 8) {
                    startScene("前方太危险!");
                  }
                  else if (this.sprites[i].targetMap == 50) {
                    startScene("现在不是出去的时候!");
                  }
                  else if (this.sprites[i].targetMap == 17) {
                    startScene("前方太危险!");
                  }

                }
			
                // Cleared on every touch of a gate, whether or not the player passes.
                this.npcStates = null;
              }

              else if (this.sprites[i].kind == 41)
              {

                // At progress 8 the script needs crystalCount above 0; at any other progress it is
                // enabled without that check.
                if (this.progress == 8)
                {
                  if (this.data.crystalCount > 0) {
                    if (this.transitionTimer == 0) {
                      this.exitFlag = false;
                    }
                    if (!this.exitFlag)
                    {
                      enableScript();
                      this.transitionTimer = 0;

                      this.actionPending = false;
                    }
                  }
                  else {
                    this.actionReady = true;
                    startScene("收集晶石任务未完成");
                  }

                }
                else
                {
                  if (this.transitionTimer == 0) {
                    this.exitFlag = false;
                  }
                  if (!this.exitFlag)
                  {
                    enableScript();
                    this.transitionTimer = 0;

                    this.actionPending = false;
                  }
                }
              }
              return true;
            }
            return false;
          }
        }
      }
    }
    
    return true;
  }
  // marks the sprite the player touches for interaction; returns false when one is found
  private boolean checkSpriteInteraction(){
    int ix = 0;
    int iy = 0;
    
    ix = this.player.x - (this.player.width >> 1);
    iy = this.player.y - (this.player.height >> 1);
    switch (this.player.direction){
    case 0: 
      iy -= this.player.speedY; break;
    case 1: 
      iy += this.player.speedY; break;
    case 2: 
      ix -= this.player.speedX; break;
    case 3: 
      ix += this.player.speedX; break; 
	default:
        break;
    }
    
    boolean flag = true;
    for (int i = 0; i < this.spriteCount; i++){
      if ((this.sprites[i].active) && (isOnScreen(this.sprites[i])))
      {
        int distanceX = Math.abs(this.sprites[i].x - this.player.x) / this.tileWidth;
        int distanceY = Math.abs(this.sprites[i].y - this.player.y) / this.tileHeight;
        // Only sprites of kind above 5 can be interacted with.
        if ((this.sprites[i].id != this.player.id) && (distanceX < 20) && (distanceY < 20) && (this.sprites[i].kind > 5)) {
          
          for (int j = 0; j < this.sprites[i].boxCount(); j++)
          {
            if (j != 1 && this.sprites[i].collides(ix, iy, this.player, j))
            {
              flag = false;
              break;
            }
          }
          
          if (!flag)
          {
            // Kind 65 stores the sprite's index and its battleId. Kind 28, 37, 39, 59 and tiles
            // matching isSpecialTile or isBlockingTile store the sprite's eventId. Kind 29 keeps
            // the previous targetId.
            if (this.sprites[i].kind == 65)
            {
              this.player.interacting = true;
              this.player.targetKind = this.sprites[i].kind;
              this.player.targetId = i;
              this.battleId = this.sprites[i].battleId;
              this.sprites[i].interacting = true;
              this.sprites[i].setState(3);
            } else if (this.sprites[i].kind == 28)
            {
              this.player.interacting = true;
              this.player.targetKind = this.sprites[i].kind;
              this.player.targetId = this.sprites[i].eventId;
              this.sprites[i].interacting = true;
              this.sprites[i].setState(3);
            } else if (this.sprites[i].kind == 29)
            {
              this.player.interacting = true;
              this.player.targetKind = this.sprites[i].kind;
              this.sprites[i].interacting = true;
              this.sprites[i].setState(3);
            }
            else if ((isSpecialTile(this.sprites[i].kind)) || (isBlockingTile(this.sprites[i].kind))) {
              this.player.interacting = true;
              this.player.targetKind = this.sprites[i].kind;
              this.player.targetId = this.sprites[i].eventId;
              this.sprites[i].interacting = true;
              this.sprites[i].setState(3);
            }
            else if ((this.sprites[i].kind == 39) || (this.sprites[i].kind == 37)) {
              this.player.interacting = true;
              this.player.targetKind = this.sprites[i].kind;
              this.player.targetId = this.sprites[i].eventId;
              this.sprites[i].interacting = true;
              this.sprites[i].setState(3);
            }
            else if (this.sprites[i].kind == 59) {
              this.player.interacting = true;
              this.player.targetKind = this.sprites[i].kind;
              this.player.targetId = this.sprites[i].eventId;
              this.sprites[i].interacting = true;
              this.sprites[i].setState(3);
            }
            
            // Returns false whenever a sprite is touched, even if its kind matched none of the
            // branches.
            return false;
          }
        
          // Reached for every nearby eligible sprite that is not touched, so the player's target
          // is cleared before a later sprite in the list may set it again.
          this.player.interacting = false;
          this.sprites[i].interacting = false;
          this.player.targetId = 0;
          this.player.targetKind = 0;
        }
      }
    }
    
    return true;
  }

  private void updateSpriteDistances(Unit unit){
    for (int i = 0; i < this.spriteCount; i++)
    {
      if ((this.sprites[i].active) && (isOnScreen(this.sprites[i])))
      {
        Math.abs(this.sprites[i].x - unit.x);
        Math.abs(this.sprites[i].y - unit.y);
      }
    }
  }

  private void updateActiveSpriteDistances(Unit unit){
    for (int i = 0; i < this.spriteCount; i++) {
      if ((this.sprites[i].active) && (isOnScreen(this.sprites[i]))){
        if (this.sprites[i].kind != 0) {
          Math.abs(this.sprites[i].x - unit.x);
          Math.abs(this.sprites[i].y - unit.y);
        }
      }
    }
  }
//checks whether the unit's next position lies inside the map on walkable tiles
  private boolean isAreaFree(Unit unit){
    // Works on the unit's box as a top-left corner plus width and height, moved one step the same
    // way as the sprite checks.
    int ix = unit.x - (unit.width >> 1);
    int iy = unit.y - (unit.height >> 1);
    int mapWidth = unit.width;
    int mapHeight = unit.height;
    
   //get position
	//change position based on direction
    switch (unit.direction) {
    case 0:
      iy -= unit.speedY; break;
    case 1: 
      iy += unit.speedY; break;
    case 2: 
      ix -= unit.speedX; break;
    case 3: 
      ix += unit.speedX; break;
	default: 
        break;
    }
    
    // The moved box must lie fully inside the map's pixel area, with right and bottom edges
    // strictly below the map size; otherwise the step is refused.
    if ((ix >= 0) && (iy >= 0) && (ix + mapWidth < this.mapCols * this.tileWidth) && (iy + mapHeight < this.mapRows * this.tileHeight)){
      // Nine points are probed: the four corners, the four edge midpoints and the centre. For a
      // 16×16 unit at (40, 40) moving right by 4, ix = 36, so columns 2 (x 36, 44) and 3 (x 52)
      // are tested.
      if (!isWalkable((ix + (mapWidth >> 1)) / this.tileWidth, iy / this.tileHeight))
        return false;
      if (!isWalkable((ix + (mapWidth >> 1)) / this.tileWidth, (iy + mapHeight) / this.tileHeight))
        return false;
      if (!isWalkable(ix / this.tileWidth, (iy + (mapHeight >> 1)) / this.tileHeight))
        return false;
      if (!isWalkable((ix + mapWidth) / this.tileWidth, (iy + (mapHeight >> 1)) / this.tileHeight))
        return false;
      if (!isWalkable(ix / this.tileWidth, iy / this.tileHeight))
        return false;
      if (!isWalkable((ix + mapWidth) / this.tileWidth, iy / this.tileHeight))
        return false;
      if (!isWalkable((ix + mapWidth) / this.tileWidth, (iy + mapHeight) / this.tileHeight))
        return false;
      if (!isWalkable(ix / this.tileWidth, (iy + mapHeight) / this.tileHeight))
        return false;
      if (!isWalkable((ix + (mapWidth >> 1)) / this.tileWidth, (iy + (mapHeight >> 1)) / this.tileHeight))
        return false;
    }
    else {
      return false;
    }
    
    return true;
  }
  //check if the sprite is on the screen
  private boolean isOnScreen(Unit unit){
    // The screen is taken as 240×320 at offset (-cameraX, -cameraY2). bottomMargin widens only the
    // lower bound, so tall sprites just below the screen still count as visible.
    if ((unit.x + unit.halfWidth > -this.cameraX) && (unit.y + unit.height / 2 > -this.cameraY2) && (unit.x - unit.halfWidth < -this.cameraX + 240) && (unit.y - unit.height / 2 < -this.cameraY2 + 320 + unit.bottomMargin))
      return true;
    return false;
  }

  /**
   * Every effect counts as visible on the world map (cursor 50); elsewhere its square of side size
   * must overlap the 240×320 view.
   */
  private boolean isMonsterVisible(Effect2 effect2){
    if (((this.cursor == 50) || ((effect2.x + effect2.size / 2 > -this.cameraX) && (effect2.y + effect2.size / 2 > -this.cameraY2) && (effect2.x - effect2.size / 2 < -this.cameraX + 240) && (effect2.y - effect2.size / 2 < -this.cameraY2 + 320)) || (this.cursor == 50)))
    {
      return true;
    }
    return false;
  }
  
  private boolean isWalkable(int x, int y){
    if ((x >= 0) && (x < this.mapCols) && (y >= 0) && (y < this.mapRows))
    {
      // Coordinates are tile indices, not pixels; any cell outside the grid or holding 0 is not
      // walkable.
      if (this.collision[x][y] == 0) {
        return false;
      }
      
      if ((this.collision[x][y] != 0)) return true;
    }
    else {
      return false;
    }
    return true;
  } 
// resets camera and player position and sets up the tiles of a new level
  private void resetLevel(int x, int y){
    this.cameraY2 = 0;
    this.cameraX = 0;
    
    this.player.x = 0;
    this.player.y = 0;
    this.player.screenX = 0;
    this.player.screenY = 0;
    
    this.isGridVisible = true;
    // Zeroing the camera and the player before spawnTilesBounds means the new level starts from
    // the map's top-left corner, with the player facing down.
    spawnTilesBounds(x, y);
    this.soundOn = false;
    
    this.player.direction = 1;
    // When chained is set, each reset moves to the next scriptIndex.
    if (this.chained) {
      this.scriptIndex += 1;
    }
  }
  /**
   * Once the player has passed the screen centre in the moving direction, the map scrolls and the
   * player only animates in place. If the camera is at the map edge or the player has not reached
   * the centre, the player sprite moves within the 240×320 area instead.
   */
  private void followPlayer(int direction){
    if (isPlayerEdgeBlocked(direction)) {
      if (scrollCamera(direction, this.player.speedX, this.player.speedY)){
        this.player.animateStep(direction);
      }
      else {
        this.player.move(direction, 0, 0, 240, 320);
      }
      
    }
    else {
      this.player.move(direction, 0, 0, 240, 320);
    }
  }

  /**
   * Same centre test as isPlayerEdgeBlocked, but for any unit. screenY is shifted up by 30, so the
   * vertical centre line lies at screen y 190. Moving right from screenX 130 returns true, and the
   * camera should scroll.
   */
  private static boolean isClearOfEdge(Unit unit, int dir){
    int x = unit.screenX;
    int y = unit.screenY - 30 ;
    //for each compared direction
    if (dir == 3) {
      if (x < 120) {
        return false;
      }
      return true;
    }
    
    if (dir == 2) {
      if (x > 120) {
        return false;
      }
      return true;
    }
    
    if (dir == 1) {
      if (y < 160) {
        return false;
      }
      return true;
    }
    
    if (dir == 0) {
      if (y > 160) {
        return false;
      }
      return true;
    }
    
    return true;
  }

  /**
   * Forces the unit's speed to 4 on both axes before deciding between scrolling and moving, so any
   * earlier speed is overwritten.
   */
  private void moveSpriteCamera(Unit unit, int dir){
    unit.speedX = 4;
    unit.speedY = 4;
    
    if (isClearOfEdge(unit, dir)) {
      if (scrollCamera(dir, unit.speedX, unit.speedY)){
	    unit.animateStep(dir);
      }
      else {
        unit.move(dir, 0, 0, 240, 320);
      }
    } else {
      unit.move(dir, 0, 0, 240, 320);
    }
  }
  /**
   * Returns true when the player is on or past the centre line (x 120, shifted y 160) in the
   * moving direction; moving left at x 100, for example, returns true.
   */
  private boolean isPlayerEdgeBlocked(int dir)
  {
    int x = this.player.screenX;
    int y = this.player.screenY - 30;
    
    //dir  0 up, 1 down, 2 left, 3 right
    
    //右
	if (dir == 3)
    {
      if (x < 120) return false;
      return true;
    }
    // left
    if (dir == 2)
    {
      if (x > 120) return false;
      return true;
    }
    // down
    if (dir == 1)
    {
      if (y < 160) return false;
      return true;
    }
    // up
    if (dir == 0)
    {
      if (y > 160) return false;
      return true;
    }
   
    return true; 
  }
  

 // scrolls the camera in the given direction; false when it is already at the map edge
  private boolean scrollCamera(int dir, int as, int ad){
    switch (dir)
    {
    case 0: 
      if (this.cameraY2 < 0) {
        this.cameraY2 += ad;
        if (this.cameraY2 > 0) this.cameraY2 = 0;
        return true;
      }
      break;
    case 1: 
      // Same as cameraY2 > 320 - map height. With 30 rows of 16 pixels the limit is -160, so the
      // camera scrolls down until it reaches -160 and is clamped there.
      if (this.cameraY2 - ad > 320 - this.mapRows * this.tileHeight - ad) {
        this.cameraY2 -= ad;
        if (this.cameraY2 < 320 - this.mapRows * this.tileHeight) {
          this.cameraY2 = (320 - this.mapRows * this.tileHeight);
        }
        return true;
      }
      break;
    case 2: 
      if (this.cameraX < 0) {
        this.cameraX += as;
        if (this.cameraX > 0) this.cameraX = 0;
        return true;
      }
      break;
    case 3: 
      // Horizontal equivalent: with 40 columns of 16 pixels, cameraX stops at 240 - 640 = -400.
      if (this.cameraX - as > 240 - this.mapCols * this.tileWidth - as) {
        this.cameraX -= as;
        if (this.cameraX < 240 - this.mapCols * this.tileWidth) {
          this.cameraX = (240 - this.mapCols * this.tileWidth);
        }
        return true;
      }
      break;
    // An unknown direction reports a scroll without moving the camera, so callers animate the unit
    // in place.
    default:
      return true;
    }
    return false;
  }
  
//loads a map file: tile set names, map size, tile layers and the walkable grid
  private void loadMap(String path){
    try{
      this.isGridVisible = true;
      this.loopCounter = 0;
      
      StringBuffer stringBuffer = new StringBuffer();
      byte[] arrayOfByte = new byte[1];
      String[] arrayOfString = new String[6];
      int i = 0;
      InputStream inputStream = getClass().getResourceAsStream(path);
      // Header bytes are read one at a time, up to half of available(). The header ends at '^'. A
      // '$' starts a name and '#' ends it, so only text between '$' and '#' is kept.
      int j = inputStream.available() / 2;
      int k = 0;
      for (int m = 0; m < j; m++){
        inputStream.read(arrayOfByte);
        if (new String(arrayOfByte).equals("^")){
          break;
        }
        if (new String(arrayOfByte).equals("#")){
          k = 0;
          // At most six names fit in arrayOfString. loopCounter counts the stored names and,
          // later, the number of tile layers.
          arrayOfString[(this.loopCounter++)] = stringBuffer.toString();
          stringBuffer = new StringBuffer();
        }
        if (k == 1) stringBuffer.append(new String(arrayOfByte));
        if (!new String(arrayOfByte).equals("$")) continue; k = 1;
        stringBuffer = new StringBuffer();
      }
      
      // The last name is dropped; only the first loopCounter - 1 names go to loadMapImage.
      String[] arrayOfString1 = new String[this.loopCounter - 1];
      for (int n = 0; n < arrayOfString1.length; n++) {
        arrayOfString1[n] = arrayOfString[n];
      }
      // Each size is one unsigned byte, so columns, rows and tile sizes range from 0 to 255.
      this.mapCols = inputStream.read();
      this.mapRows = inputStream.read();
      this.tileWidth = inputStream.read();
      this.tileHeight = inputStream.read();
      
      // The first block holds loopCounter layers of mapCols*mapRows bytes in row-major order. Its
      // last layer becomes the collision grid.
      byte[][] arrayOfByte1 = new byte[this.loopCounter][this.mapCols * this.mapRows];
      for (int i1 = 0; i1 < arrayOfByte1.length; i1++) {
        inputStream.read(arrayOfByte1[i1]);
      }
      
      // A second block of loopCounter - 1 layers follows and fills collisionData.
      byte[][] arrayOfByte2 = new byte[this.loopCounter - 1][this.mapCols * this.mapRows];
      for (int i2 = 0; i2 < arrayOfByte2.length; i2++) {
        inputStream.read(arrayOfByte2[i2]);
      }
      
      inputStream.close();
      
      this.groundLayer = new byte[this.loopCounter - 1][this.mapCols][this.mapRows];
      this.collisionData = new byte[this.loopCounter - 1][this.mapCols][this.mapRows];
      this.collision = new int[this.mapCols][this.mapRows];
      
      for (int i3 = 0; i3 < this.groundLayer.length; i3++) {
        for (int i4 = 0; i4 < this.mapRows; i4++) {
          for (int i5 = 0; i5 < this.mapCols; i5++) {
            // Row-major file order is turned into [column][row]: the byte at row r, column c comes
            // from index r*mapCols + c.
            this.groundLayer[i3][i5][i4] = arrayOfByte1[i3][(i4 * this.mapCols + i5)];
          }
        }
      }
      for (int i6 = 0; i6 < this.collisionData.length; i6++) {
        for (int i7 = 0; i7 < this.mapRows; i7++) {
          for (int i8 = 0; i8 < this.mapCols; i8++) {
            this.collisionData[i6][i8][i7] = arrayOfByte2[i6][(i7 * this.mapCols + i8)];
          }
        }
      }
      for (int i9 = 0; i9 < this.mapRows; i9++) {
        for (int i10 = 0; i10 < this.mapCols; i10++) {
          this.collision[i10][i9] = arrayOfByte1[(this.loopCounter - 1)][(i9 * this.mapCols + i10)];
        }
      }
      
      this.cameraX = 0;
      this.cameraY2 = 0;
      
      // 240 / tileWidth is zero only for tiles wider than 240 pixels. Otherwise one extra column
      // is added to cover a partly visible tile, so 16-pixel tiles give 15 + 1 = 16.
      if (240 / this.tileWidth == 0) {
        this.barWidth = (240 / this.tileWidth); } else {
        this.barWidth = (240 / this.tileWidth + 1);
      }
      if (320 / this.tileHeight == 0) {
        this.barHeight = (320 / this.tileHeight); } else {
        this.barHeight = (320 / this.tileHeight + 1);
      }
      // The buffers are created only on the first load and sized with 16-pixel cells; later maps
      // reuse them unchanged.
      if (this.backImage2 == null) {
        this.backImage2 = Image.createImage((this.barWidth + 1) * 16, (this.barHeight + 1) * 16);
      }
      if (this.qrImage == null) {
        this.qrImage = Image.createImage((this.barWidth + 1) * 16, this.tileHeight);
      }
      this.screenGraphics = this.backImage2.getGraphics();
      this.bufferGraphics = this.qrImage.getGraphics();
      
      // The tile-set images load only after the grid and buffers are ready.
      loadMapImage(arrayOfString1);
    }
    catch (Exception e) 
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Runs prepareMapLoad, records how many tile-set names were passed, and loads only the first one
   * as /map/<name>.png. A load failure is reported through DrawUtil.showError rather than thrown,
   * and the garbage collector is requested afterwards.
   */
  private void loadMapImage(String[] mapNames){
    String str = "";
    prepareMapLoad();
    this.layerCount = mapNames.length;
    try
    {
      str = "/map/" + mapNames[0] + ".png";
      this.mapImage = DrawUtil.loadImage(str);
    }
    catch (Exception ex)
    {
      DrawUtil.showError("地图碎片加载错误" + ex);
    }
    System.gc();
  }
  
}
