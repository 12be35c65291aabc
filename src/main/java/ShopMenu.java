/**
 * Item shop that keeps coins and per-item counts. Slots 0..2 count bought items, and slot 3 holds
 * the lives, which start at 3.
 */
public class ShopMenu
{
    public static final int ITEM_COUNT=4;
    /**
     * Width given to the text layout in begin and refreshSlots.
     */
    public static final int TEXT_WIDTH=108;
    public static final int MAX_SLOTS=4;
    private TextLayout layout=null;
    private String[] descriptions={"单价：500\n保护主角，可抵挡一次落下石块的攻击。",
        "单价：500\n捆住掉下的石块，使石块掉下速度变慢。",
        "单价：300\n轻松将硬石头击碎。",
        "单价：2000\n最大生命数增加1。"};
    /**
     * Parallel to descriptions and counts, and indexed by selected.
     */
    private int[] prices={500,500,300,2000};
	private int[] counts=new int[ITEM_COUNT];
    private int selected=0;
    private int coins=0;
    private int ticks=0;
    private boolean confirmed=false;
    public ShopMenu(TextLayout layout)
    {
        this.layout=layout;
        this.init();
    }
    /**
     * Starts a shop session with the given coins, zero bought items, 3 lives and the first item
     * selected.
     */
    public void begin(int coinCount)
    {
        this.coins=coinCount;
        this.selected=0;
		int i=0;
		for (i=0;i<ITEM_COUNT;i++) {
			this.counts[i]=0;
		}
		this.counts[3]=3;
        this.layout.setWidth(TEXT_WIDTH);
        this.layout.setStep(4);
        this.refreshDisplay();
    }
    /**
     * Adds coinCount to the current coins instead of replacing them. For example, 200 held plus
     * 300 gives 500. Lives are left as they are.
     */
    public void refreshSlots(int coinCount, int slot0, int slot1, int slot2)
    {
        this.coins=coinCount+coins;
        this.selected=0;
		this.counts[0]=slot0;
		this.counts[1]=slot1;
		this.counts[2]=slot2;
        this.layout.setWidth(TEXT_WIDTH);
        this.layout.setStep(4);
        this.refreshDisplay();
    }
    public void addCoins(int amount)
    {
        coins=coins+amount;
    }
	public void setLives(int lives)
	{
		this.counts[3]=lives;
	}
    public void setSlots(int lives, int slot0, int slot1, int slot2)
	{
		this.counts[0]=slot0;
		this.counts[1]=slot1;
		this.counts[2]=slot2;
		this.counts[3]=lives;
	}
    public int getLives()
	{
		return this.counts[3];
	}
    public int getFirstSlot()
	{
		return this.counts[0];
	}
    public int getSecondSlot()
	{
		return this.counts[1];
	}
    public int getThirdSlot()
	{
		return this.counts[2];
	}
    public void nextItem()
    {
        // Wraps from item 3 back to 0.
        selected=(selected+1)%ITEM_COUNT;
        this.refreshDisplay();
    }
    public void prevItem()
    {
        selected=selected-1;
        if (selected<0) {
            selected=ITEM_COUNT-1;
        }
        this.refreshDisplay();
    }
    public int getCoins()
    {
        return this.coins;
    }
	public void setCoins(int coinCount)
    {
        this.coins=coinCount;
    }
    public int getSelected()
    {
        return this.selected;
    }
    /**
     * Refuses at 99 items or when coins fall short. On success the price is taken at once (600
     * coins and item 0 leave 100), but the count rises only later, in tick.
     */
    public boolean tryBuy()
    {
        if (counts[selected] >= 99) {
            return false;
        }
		else if (coins>=prices[selected])
        {
			coins-= prices[selected];
			confirmed=true;
            ticks=0;
            return true;
		}
        return false;
    }
    public int getCount(int index)
	{
		return counts[index];
	}
	/**
	 * Clears coins, item slots 0 to 2 and canvas record values 3 to 6. The lives in slot 3 are
	 * kept.
	 */
	public void resetAll()
    {
        coins=0;
		
		DrillerCanvas.recordValues[3]=0;
		DrillerCanvas.recordValues[4]=0;
		DrillerCanvas.recordValues[5]=0;
		DrillerCanvas.recordValues[6]=0;
        for (int i=0; i<3; i++) {
            counts[i]=0;
        }
    }
    /**
     * Zeroes coins and all counts, then sets lives to 3, without touching the layout.
     */
    public void init()
    {
        this.coins=0;
        int i=0;
        for (i=0; i<counts.length; i++) {
			this.counts[i]=0;
		}
        this.counts[3]=3;
    }
    private void refreshDisplay()
    {
        this.layout.setText(null, this.descriptions[selected]);
    }
    /**
     * From the 13th call after tryBuy on, each call adds one to the count of the item selected at
     * that moment and clears confirmed. ticks is reset only by tryBuy.
     */
    public void tick()
    {
		this.ticks++;
		int tickGoal=13;
        if (this.ticks>=tickGoal) {
			this.counts[this.selected]++;
			this.confirmed=false;
		}
    }
    public boolean isConfirmed()
    {
        return this.confirmed;
    }
    public int getTicks()
    {
        return this.ticks;
    }
}
