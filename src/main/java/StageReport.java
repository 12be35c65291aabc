public class StageReport
{
    //used to hold stage data to display
        public static final int valueCount = 4;
        private String[] labels = {"过关时间：", "获得分数：", "阵亡数：", "您的水平："};
        private String[] rankTitles = {"小弟", "头目", "帮主", "太岁", "阎王"};
        private String values[] = new String[valueCount];
    
    public StageReport()
    {
        clearValues();
    }
    
    /**
     * Formats the stage results into the values array
     */
    public void formatStats(long time, int score, int deaths, int lives)
    {
        clearValues();
        
        // Integer division, so lives of zero throws ArithmeticException. Example: 3 deaths over
        // 5 lives gives 30 / 5 = 6.
        int rating = 10 * deaths / lives;
        
        //separate time into its components, and breaks into two's digits (two spaces)
        //craft Time String
        int units[] = new int[RandomUtil.TIME_FIELD_COUNT];
        // Half a second is added first, so a fourth unit of 500 or more rounds the seconds up and
        // carries into the minutes and hours.
        RandomUtil.splitUnits(units, time + 500);
        for(int l = 0; l < valueCount; l++)
        {
            if(l == 0)//time
            {
                // Pads to two digits. Values of 100 or more print in full.
                values[l] = (units[0]<10)?("0" + units[0]):(units[0] + "");
                values[l] += (" : ");
                values[l] += (units[1]<10)?("0" + units[1]):(units[1] + "");
                values[l] += (" : ");
                
                int updatedSeconds = units[2];
                values[l] += (updatedSeconds<10)?("0" + updatedSeconds):(updatedSeconds + "");
            }
            else if(l == 1)//score
            {
                values[l] = score + "";
            }
            else if(l == 2)//deaths
            {
                values[l] = deaths + "";
            }
            else if(l == 3)//rating
            {
                int rank = 0;
                // A lower death rating earns a higher title. Ratings 0 to 2 take the last title,
                // and anything above 8 takes the first.
                if(rating <= 2)
                    rank = 4;
                else if(rating <= 4)
                    rank = 3;
                else if(rating <= 6)
                    rank = 2;
                else if(rating <= 8)
                    rank = 1;
                else 
                    rank = 0;
                values[l] = rankTitles[rank];
            }
        }
    }
    
    private void clearValues()
    {
        for(int k = 0; k < valueCount; k++)
        {
            values[k] = "";
        }
    }
    
    /**
     * The index matches getValue and must be 0 to valueCount - 1.
     */
    public String getLabel(int index)
    {
        return labels[index];
    }
    
    public String getValue(int index)
    {
        return values[index];
    }
}
