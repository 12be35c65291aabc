/**
 * Plays a scripted dialogue through a TextLayout. Lines are held in a table indexed by scene, then
 * line, and each entry is a pair of speaker tag and text. jumpTo sets the layout's width and step
 * and shows one chosen line. nextLine and previousLine first try to move within the text the
 * layout already holds, and only switch to the neighbouring line when the layout cannot move
 * further. Moving never leaves the current scene: only jumpTo changes sceneIndex.
 */
public class DialoguePlayer
{
	
	
	
	//各种说话人名字标记
	public static final String speakerTagHero = "a@aa@";
	/**
	 * Like the tag above, this and the following tags are opaque strings that reach
	 * TextLayout.setText unchanged as its first argument, through the speaker slot of each table
	 * entry.
	 */
	public static final String speakerTagHeroSmitten = "a@ba@";
	public static final String speakerTagHeroPleased = "a@ca@";
	public static final String speakerTagStrategist = "b@ab@";
	public static final String speakerTagMaster = "c@ab@";
	public static final String speakerTagFather = "d@ab@";
	public static final String speakerTagDaughter = "e@ab@";
	public static final String speakerTagDaughterScared = "e@bb@";
	public static final String speakerTagDaughterFond = "e@cb@";
	public static final String speakerTagHerald = "f@ab@";
	
	//字符串①为说话人标记
	//字符串②为台词语句
	private String[][][] dialogueTable = null;
	
	//自定义文本布局管理控件
	private TextLayout scene = null;
	
	//当前场景序号
	private int sceneIndex = 0;
	
	//当前语句行索引
	private int lineIndex = 0;
	
	//文本布局宽度
	public static final short layoutWidth = 118;
	
	//分行推进步伐
	public static final byte layoutStep = 2;
	
	
	/**
	 * 对话播放器
	 */
	public DialoguePlayer(TextLayout scene) {
		this.scene = scene;
		// The table is built for each instance here, but nothing is shown on the layout until
		// jumpTo is called.
		initDialogue();
	}
	
	/**
	 * 准备对话数据
	 * 
	 */
	private void initDialogue() {
		// The table holds six scenes (valid indexes 0 to 5) with 11, 11, 4, 12, 6 and 9 lines.
		// Each entry has two strings: index 0 is a speaker tag and index 1 is the line of text.
		// Scene lengths differ, so bounds must always be checked against the current scene, as
		// hasNextLine does.
		dialogueTable = new String[][][]
			{
					//scene 0
										{
											//line 0
											{DialoguePlayer.speakerTagFather, "可恶的西周，每天都来叫阵！发春也不是这样啊，扰人清梦！"
												+ "可惜我手臂被打断了，否则要你们好看！哎哟，女儿，快给我吃块糖！"},
											
											//line 1
											{DialoguePlayer.speakerTagDaughter, "父亲，乖！啊！张大嘴巴！"},
											
											//line 2
											{DialoguePlayer.speakerTagHerald, "报！有一矮子求见，据说是申公豹申道长推荐的！"},
											
											//line 3
											{DialoguePlayer.speakerTagHeroSmitten, "哇！美女啊！美女！美女！美女！"},
											
											//line 4
											{DialoguePlayer.speakerTagDaughterScared, "救命啊！救命啊！好丑的矮子！"},
											
											//line 5
											{DialoguePlayer.speakerTagHeroSmitten, "我很丑，可是我很温柔！"},
											
											//line 6
											{DialoguePlayer.speakerTagFather, "堂下何人！胆敢如此放肆！"},
											
											//line 7
											{DialoguePlayer.speakerTagHero, "哼哼！我乃玉树临风、风流倜傥、美貌与智慧并重、英雄与侠义的化身，"
												+ "夹龙山飞云洞惧留孙门下高弟土行孙是也！特来助你们破西周！"},
											
											//line 8
											{DialoguePlayer.speakerTagFather, "哼！就你，不信！"},
											
											//line 9
											{DialoguePlayer.speakerTagDaughter, "不信！"},
											
											//line 10
											{DialoguePlayer.speakerTagHero, "那你们等着瞧，我立功与你们看！"}
										},
										
										
										{
											//line 0
											{DialoguePlayer.speakerTagHero, "如何？抓了个哪吒回来了！"},
											
											//line 1
											{DialoguePlayer.speakerTagDaughter, "哇！哪吒好帅啊！"},
											
											//line 2
											{DialoguePlayer.speakerTagHero, "寒！居然无视我这个大英雄的存在！下次绝不抓个小白脸回来了！"},
											
											//line 3
											{DialoguePlayer.speakerTagFather, "好！土行孙你立了大功！我升你为正印先锋！只要你帮我破了西周，你要什么我都给你！"},
											
											//line 4
											{DialoguePlayer.speakerTagHeroSmitten, "我只要美女！美女！美女！美女！"},
											
											//line 5
											{DialoguePlayer.speakerTagDaughterScared, "哇！好恐怖啊！救命啊！爹爹你可千万不能把我许配给他啊！"},
											
											//line 6
											{DialoguePlayer.speakerTagFather, "女儿，放心！我也不愿意这个矮子做我女婿！我们只要利用他帮我们办好事就行了！"
												+ "等他破了西周，我们再将功劳抢过来，把他一脚踹开就行了！"},
											
											//line 7
											{DialoguePlayer.speakerTagHerald, "报！姜子牙那老匹夫来叫阵了！"},
											
											//line 8
											{DialoguePlayer.speakerTagFather, "土行孙听令！快去把姜子牙给我抓过来！待你破了西周，我就把女儿许配给你！"},
											
											//line 9
											{DialoguePlayer.speakerTagDaughterFond, "土哥哥，我等你哦！"},
											
											//line 10
											{DialoguePlayer.speakerTagHeroSmitten, "哇！好有动力啊！冲啊！"}
										},
										
										
										{
											//line 0
											{DialoguePlayer.speakerTagFather, "土将军！姜子牙呢？"},
											
											//line 1
											{DialoguePlayer.speakerTagHero, "本来抓到了，可是又被他部将给救走了！"},
											
											//line 2
											{DialoguePlayer.speakerTagDaughter, "哼！吹牛！抓不到就直说了嘛！"},
											
											//line 3
											{DialoguePlayer.speakerTagHero, "可恶！岳父大人，老婆大人，你们等着，待我晚上潜入西周营寨，将武王和姜尚的人头提来!"}
										},
										
										
										{
											//line 0
											{DialoguePlayer.speakerTagHero, "这个应该就是周武王了！嘿嘿，你自己睡得跟死猪一样，可别怪我哦！"},
											
											//line 1
											{DialoguePlayer.speakerTagMaster, "捆仙绳！小样的，看我还抓不到你！"},
											
											//line 2
											{DialoguePlayer.speakerTagHero, "糟了？老头子下山了！"},
											
											//line 3
											{DialoguePlayer.speakerTagHero, "师傅，饶命啊！"},
											
											//line 4
											{DialoguePlayer.speakerTagMaster, "劣徒！我叫你下山是来帮助西周的！你反过来助纣为虐，你可知罪？"},
											
											//line 5
											{DialoguePlayer.speakerTagHero, "可是西周这里没有美女啊！"},
											
											//line 6
											{DialoguePlayer.speakerTagMaster, "你说什么？"},
											
											//line 7
											{DialoguePlayer.speakerTagStrategist, "俱道兄莫生气！土将军，这个没事，只要你肯来投靠我们西周，"
												+ "我保证你可以娶得邓禅玉！待我修书一封，帮你提亲！"},
											
											//line 8
											{DialoguePlayer.speakerTagHeroSmitten, "你说的是真的？好耶，丞相，有什么事情请尽管吩咐！"},
											
											//line 9
											{DialoguePlayer.speakerTagStrategist, "不过我们的送信童子哪吒被你们抓去了，要想将功补过，你就把这封信送到商营去吧！"},
											
											//line 10
											{DialoguePlayer.speakerTagHeroSmitten, "yes，sir！"},
											
											//line 11
											{DialoguePlayer.speakerTagStrategist, "※％※◎＃￥￥？"}
										},
										
										
										{
											//line 0
											{DialoguePlayer.speakerTagFather, "女儿啊，我们好惨啊！那矮子投靠西周去了，居然还叫西周还派人来向你提亲！"},
											
											//line 1
											{DialoguePlayer.speakerTagDaughter, "那只癞蛤蟆，我看到他就恶心！父亲你可千万不能答应啊！"},
											
											//line 2
											{DialoguePlayer.speakerTagFather, "女儿，可是现在我们无人可破西周啊！要不这样，我们假装答应，然后西周那边必须让姜子牙亲自把矮子送过来，这样我们就可以在筵席上杀了姜子牙了！"},
											
											//line 3
											{DialoguePlayer.speakerTagDaughter, "好，那就如爹爹所说，不过说好了，这只是演戏！"},
											
											//line 4
											{DialoguePlayer.speakerTagStrategist, "土将军，邓九公答应了你和邓禅玉的婚事！不过前提是要我送你过门（过门？入赘！）！我怀疑其中有诈！他是想等我们过去时ko了我们！不过我已经部署了！我叫他丢了女儿又折兵！你的任务就是把邓禅玉抢到手！能不能抱得美人归，就看你自己的了！"},
											
											//line 5
											{DialoguePlayer.speakerTagHero, "好啊，冲啊！"}
										},
										
										
										{
											//line 0
											{DialoguePlayer.speakerTagHeroSmitten, "耶！终于抓到了！美女！我们来洞房吧！"},
											
											//line 1
											{DialoguePlayer.speakerTagDaughterScared, "讨厌！救命啊！走开！走开！"},
											
											//line 2
											{DialoguePlayer.speakerTagHero, "美女！你说，为什么你这么讨厌我！"},
											
											//line 3
											{DialoguePlayer.speakerTagDaughter, "因为你不够高！"},
											
											//line 4
											{DialoguePlayer.speakerTagHero, "现在怎么样？很高了吧！"},
											
											//line 5
											{DialoguePlayer.speakerTagDaughter, "你长得太丑！"},
											
											//line 6
											{DialoguePlayer.speakerTagHeroPleased, "怎么样，现在很帅了吧！"},
											
											//line 7
											{DialoguePlayer.speakerTagDaughter, "嗯，这样是可以了！但是，你也知道，洞房花烛是可以，做那种事情体力是要非常好的，所以你要证明给我看，你的体力非常好！所以…..你给我挖掘600米！！！"},
											
											//line 8
											{DialoguePlayer.speakerTagHero, "哇！娘子你要我的命啊！好吧，为了娘子，我去了！娘子你等着！"}
										}
				
			};
	}
	
	/**
	 * 从指定行跳转
	 */
	public void jumpTo(int sceneIndex, int lineIndex) {
		this.sceneIndex = sceneIndex;
		this.lineIndex = lineIndex;
		// Width 118 and step 2 are reapplied on every jump, before the text is set on the layout.
		scene.setWidth(DialoguePlayer.layoutWidth);
		scene.setStep(DialoguePlayer.layoutStep);
		showLine(this.sceneIndex, this.lineIndex);
	}
	
	/**
	 * 显示指定行内容
	 * 
	 */
	private void showLine(int sceneIndex, int lineIndex)
	{
		//说话人标记和台词
		scene.setText(
				dialogueTable[sceneIndex][lineIndex][0],
				dialogueTable[sceneIndex][lineIndex][1]);
	}
	
	/**
	 * 下一行，已到最后一行时返回false
	 * 
	 */
	public boolean nextLine() {
		// A true result from stepForward means the layout advanced within the current text, so
		// lineIndex stays the same and true is returned at the end.
		if(!scene.stepForward())
		{//已经无法进一步步进，试图下一段
			if(hasNextLine())
			{//有下一段，切换之，否则返回失败
				// The index is incremented before showLine, because showLine reads the entry at
				// the stored position.
				lineIndex++;
				showLine(sceneIndex, lineIndex);
				// This is called after setText, so the newly shown line starts from its beginning
				// rather than from wherever the previous text stopped.
				scene.rewindAll();
				return true;
			}
			// At the scene's last line nothing changes and false is returned. The caller must use
			// jumpTo to reach another scene.
			return false;
		}
		
		return true;
	}
	
	/**
	 * 上一行，已到第一行时返回false
	 * 
	 */
	public boolean previousLine() {
		// This mirrors nextLine: stepping back within the current text takes priority over moving
		// to the previous entry.
		if(!scene.stepBack())
		{//已经无法进一步步退，试图上一段
			if(hasPreviousLine())
			{//有上一段，切换之，否则返回失败
				// The index is decremented before showLine so that the earlier entry is the one
				// loaded.
				lineIndex--;
				showLine(sceneIndex, lineIndex);
				// The layout is advanced to the end of the earlier line, so further previousLine
				// calls keep stepping backwards through that line from its last part.
				scene.advanceAll();
				return true;
			}
			return false;
		}
		
		return true;
	}
	
	/**
	 * 是否有下一行
	 * 
	 */
	public boolean hasNextLine() {
		// The check compares against the current scene's length. For example, in scene 2 (4 lines)
		// with lineIndex 3, 3 + 1 < 4 is false, so there is no next line.
		if(lineIndex + 1 < dialogueTable[sceneIndex].length)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * 是否有前一行
	 * 
	 */
	public boolean hasPreviousLine() {
		if(lineIndex > 0)
		{
			return true;
		}
		return false;
	}
}
