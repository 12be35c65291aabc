/**
 * Holds a fixed table of six-byte block patterns, read as rows of nine per map, and lets callers
 * read one row or shuffle it in place. getPattern returns the stored array itself, so a shuffle
 * stays visible to every later read of that row.
 */
public class BlockPatternTable
{
    private byte[][] patterns={
    {1,4,3,1,2,3},
    {2,3,1,2,3,1},
    {3,1,1,4,2,3},
    {1,3,4,2,5,3},
    {1,4,2,3,2,2},
    {1,3,2,4,3,1},
    {3,1,3,4,3,2},
    {1,2,4,8,5,2},
    {2,2,5,1,3,1},
    {1,2,5,3,2,1},
    {2,3,4,3,2,4},
    {3,4,5,3,4,1},
    {4,1,2,4,2,2},
    {3,4,2,1,3,5},
    {3,5,2,5,1,2},
    {2,1,3,5,2,3},
    {3,2,1,5,3,1},
    {3,5,4,5,8,3},
    {4,5,1,2,1,3},
    {2,1,4,3,1,3},
    {5,1,4,1,3,2},
    {3,5,2,2,1,5},
    {3,2,1,4,5,1},
    {2,5,3,1,4,5},
    {2,1,5,1,4,2},
    {3,1,5,4,2,5},
    {5,8,5,2,1,3},
    {4,5,1,2,1,3},
    {5,1,3,4,1,2},
    {1,2,3,3,2,1},
    {1,2,3,2,1,2},
    {4,5,3,5,4,3},
    {5,5,2,1,2,1},
    {5,3,4,1,5,3},
    {5,2,1,4,2,1},
    {5,8,5,5,2,3},
    };
    
	public void shufflePattern(int mapIndex, int patternIndex)
	{
		// The row is mapIndex*9+patternIndex. For example, map 2 and pattern 4 give row 22, so the
		// sum must stay below the 36 rows.
		shuffle(patterns[(mapIndex*9)+patternIndex]);
	}
    public byte[] getPattern(int mapIndex, int patternIndex)
    {
        return patterns[(mapIndex*9)+patternIndex];
    }
	//从开始到结尾
    private void shuffle(byte[] pattern)
    {
		int end=pattern.length-1;
		int i=0;
		int randomResult=0;
		int index=0;
		
		for (i=0; i<=end; i++)
		{
			// Each 7 or 8 is first redrawn as 7 or 8. Then every slot is swapped with a random
			// slot, which keeps the row's length and its set of values.
			if ((pattern[i]==7)||(pattern[i]==8))
            {
				if (RandomUtil.randomInRange(0,9)<3) {
					pattern[i]=(byte)7;
				} else {
					pattern[i]=(byte)8;
				}
			}
		}
		for (i=0; i<=end; i++)
		{
			index=RandomUtil.randomInRange(0,end);
			byte tmp=pattern[i];
			pattern[i]=pattern[index];
			pattern[index]=tmp;
		}
    }
};
