/**
 * Holds one title per level and returns the title for the stored index or for a given one; indexes
 * outside 0 to 5 throw.
 */
public class LevelTitles
{
  private int index = 0;
  private String[] titles = { "1\u3001\u521d\u663e\u8eab\u624b", "2\u3001\u518d\u64d2\u5b50\u7259", 
      "3\u3001\u884c\u523a\u6b66\u738b", "4\u3001\u5f52\u964d\u897f\u5468", 
      "5\u3001\u5c06\u8ba1\u5c31\u8ba1", "6\u3001\u6d1e\u623f\u82b1\u70db\u591c" };

  public void setIndex(int levelIndex)
  {
    index = levelIndex;
  }

  public String getCurrentTitle()
  {
    return titles[index];
  }

  public String getTitle(int levelIndex)
  {
    return titles[levelIndex];
  }
}
