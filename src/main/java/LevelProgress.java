/**
 * Tracks the current level index from 0 to MAX_LEVELS - 1 and checks the game's depth against that
 * level's threshold. nextLevel advances only while a following level exists, so the index stops at
 * 5.
 */
public class LevelProgress
{
  public static final byte MAX_LEVELS = 6;
  private GameLogic game = null;
  private int level = 0;
  private int[] thresholds = { 100, 200, 300, 400, 500, 600 };

  public LevelProgress(GameLogic gameLogic)
  {
    game = gameLogic;
    level = 0;
  }

  public void setLevel(int levelIndex)
  {
    level = levelIndex;
  }

  public void reset()
  {
    level = 0;
  }

  public int getLevel()
  {
    return level;
  }

  public boolean nextLevel()
  {
    if (hasNextLevel())
    {
      level += 1;
      return true;
    }
    return false;
  }

  public boolean hasNextLevel()
  {
    if (level + 1 < MAX_LEVELS)
      return true;
    return false;
  }

  public boolean reachedThreshold()
  {
    // Example: at level 2 the game's depth must be at least 300.
    return game.getDepth() >= thresholds[level];
  }
}
