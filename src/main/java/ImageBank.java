/*
 * Loads game images from per-set resource packages into a table of frame sets and composes
 * full-screen images from them. A frame id's hundreds digit picks the set and the remainder picks
 * the slot. Callers load in stages through loadStep with codes 3, 13, 23, 33, 43 and 50; step 43
 * draws four screen images from layout tables and creates the frame buffer that drawPlayBackground
 * paints into. openPackage and readEntry share the open stream, the package name, the entry table
 * and streamPosition, so reads of later entries in the same package continue forward without
 * reopening.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageBank
{
  private DataInputStream packageStream;
  private String currentPackage = "";
  private String[] entryNames;
  private int[] entryOffsets;
  private short[] entrySizes;
  private int streamPosition;
  public static final int SCREEN_WIDTH = 176;
  public static final int SCREEN_HEIGHT = 208;
/**
 * Five frame sets indexed by id / 100; set 3 has no slots, so any id from 300 to 399 throws
 * ArrayIndexOutOfBoundsException. No loader writes slot 0 of any set, so getFrame returns null for
 * it.
 */
private Image[][] frames = { new Image[37], new Image[46], new Image[99], new Image[0], new Image[26] };

  private Image tempImage = null;
  private Image panelImage = null;
  private Image stageImage = null;
  private Image backImage = null;
  private Image overlayImage = null;
  private Image frameBuffer = null;
  /**
   * Ids 104 and 120 to 124 all fall in set 1, so the backgrounds exist only after step 13.
   */
  private short[] backgroundIds = { 104, 120, 121, 122, 
    123, 124 };
  /**
   * Each row is {frame id, x, y}; only the first three columns are read, and row 0's id is
   * replaced by the chosen background.
   */
  private short[][] layerTable = { 
    { 104, 0, 0 }, 
    { 105, 0, 0 }, 
    { 106, 148, 0 } };
  /**
   * Drawn after every layerTable row, so frame 145 sits on top of the other layers.
   */
  private short[][] extraLayerTable = { 
    { 145, 0, 0 } };

  public ImageBank()
  {
    loadFrames();
  }

  /**
   * Loads set 4 slots 1 to 7 straight from files 401.png to 407.png rather than from a package. An
   * IOException ends the loop and leaves the remaining slots null.
   */
  public void loadFrames()
  {
    try
    {
      String prefix = "/";
      for (int j = 1; j <= 7; j++)
      {
        frames[4][j] = Image.createImage(prefix + (400 + j) + 
          ".png");
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Only the listed step codes load anything. Any other value is ignored.
   */
  public void loadStep(int step)
  {
    // Step 3 reads entries 1.png to 36.png from package /0.bin into set 0.
    if (step == 3)
    {
      for (int i = 1; i < frames[0].length; i++)
      {
        frames[0][i] = loadImage(i, 0);
      }
    }
    else if (step == 13)
    {
      for (int i = 1; i < frames[1].length; i++)
      {
        // Slots 16 and 17 of set 1 stay null, and no layout row here uses them.
        if ((i != 16) && (i != 17))
        {
          frames[1][i] = loadImage(100 + i, 1);
        }
      }
    }
    else if (step == 23)
    {
      for (int i = 1; i < frames[2].length; i++)
      {
        frames[2][i] = loadImage(200 + i, 2);
      }
    }
    else if (step == 33)
    {
      for (int i = 1; i < frames[4].length; i++)
      {
        // Slots 1 to 7 were already loaded by loadFrames; the other listed slots are left null.
        if ((i <= 7) || (i == 9) || (i == 10) || (i == 12) || (i == 17) || (i == 18) || (i == 19) || 
          (i == 20) || (i == 21) || (i == 22))
          continue;
        frames[4][i] = loadImage(400 + i, 4);
      }
    }
    else if (step == 43)
    {
      // Every layout id lies in row 1, so step 13 must be loaded before this.
      buildStageImages();
    }
    else if (step == 50)
    {
      // Step 50 releases set 4 slots 1 to 5, which loadFrames loaded at construction.
      clearFrameSet();
    }
  }

  private void buildStageImages()
  {
    // Each row is {frame id, clipX, clipY, srcX, srcY, width, height} for drawClipped. For
    // example, {107, 10, 184, 0, 91, 25, 13} copies the 25x13 region at (0, 91) of frame 107 to
    // screen position (10, 184).
    short[][] layoutA = { 
      { 108, 0, 0, 0, 0, 176, 
      208 }, 
      { 102, 52, 4, 0, 0, 73, 
      19 }, 
      { 109, 3, 179, 0, 0, 39, 
      23 }, 
      { 107, 10, 184, 0, 91, 25, 
      13 }, 
      { 109, 134, 179, 0, 0, 39, 
      23 }, 
      { 107, 142, 184, 25, 91, 
      24, 
      13 } };

    short[][] layoutB = { 
      { 108, 0, 0, 0, 0, 176, 208 }, 
      { 102, 52, 4, 0, 0, 73, 19 }, 
      { 109, 134, 179, 0, 0, 39, 23 }, 
      { 107, 142, 184, 25, 91, 24, 13 } };

    short[][] layoutC = { 
      { 108, 0, 0, 0, 0, 176, 
      208 }, 
      { 102, 52, 5, 0, 0, 73, 19 }, 
      { 107, 75, 8, 24, 130, 25, 
      13 }, 
      { 107, 31, 29, 0, 78, 49, 
      13 }, 
      { 114, 32, 47, 21, 0, 21, 
      21 }, 
      { 114, 63, 47, 21, 0, 21, 
      21 }, 
      { 114, 94, 47, 21, 0, 21, 
      21 }, 
      { 114, 125, 47, 21, 0, 21, 
      21 }, 
      { 112, 24, 72, 0, 0, 130, 
      91 }, 
      { 143, 40, 152, 0, 0, 21, 
      21 }, 
      { 143, 64, 152, 0, 0, 21, 
      21 }, 
      { 143, 88, 152, 0, 0, 21, 
      21 }, 
      { 143, 112, 152, 0, 0, 
      21, 
      21 }, 
      { 135, 44, 156, 0, 0, 13, 
      12 }, 
      { 137, 68, 156, 0, 0, 13, 
      12 }, 
      { 138, 92, 156, 0, 0, 13, 
      12 }, 
      { 139, 116, 156, 0, 0, 
      13, 
      12 }, 
      { 109, 3, 179, 0, 0, 39, 
      23 }, 
      { 107, 10, 184, 0, 104, 
      25, 
      13 }, 
      { 109, 131, 180, 0, 0, 
      39, 
      23 }, 
      { 107, 138, 185, 25, 104, 
      24, 
      13 } };

    short[][] layoutD = { 
      { 108, 0, 0, 0, 0, 176, 
      208 }, 
      { 102, 52, 4, 0, 0, 73, 
      19 }, 
      { 107, 64, 7, 0, 156, 49, 
      13 }, 
      { 115, 3, 179, 0, 0, 63, 
      23 }, 
      { 107, 10, 184, 0, 117, 
      49, 
      13 }, 
      { 115, 110, 179, 0, 0, 
      63, 
      23 }, 
      { 107, 117, 184, 0, 130, 
      49, 
      13 } };

    int i = 0; int len = 0;
    short[][] layout = (short[][])null;

    // Each composite is a mutable 176x208 image. Its first row draws frame 108 over the whole
    // screen before the smaller pieces go on top.
    panelImage = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
    Graphics g = panelImage.getGraphics();
    layout = layoutA; len = layout.length;
    for (i = 0; i < len; i++) {
      drawClipped(g, getFrame(layout[i][0]), layout[i][1], 
        layout[i][2], layout[i][3], layout[i][4], layout[i][5], 
        layout[i][6]);
    }
    layout = (short[][])null;

    stageImage = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
    g = stageImage.getGraphics();
    layout = layoutB; len = layout.length;
    for (i = 0; i < len; i++) {
      drawClipped(g, getFrame(layout[i][0]), layout[i][1], 
        layout[i][2], layout[i][3], layout[i][4], layout[i][5], 
        layout[i][6]);
    }
    layout = (short[][])null;

    overlayImage = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
    g = overlayImage.getGraphics();
    layout = layoutC; len = layout.length;
    for (i = 0; i < len; i++) {
      drawClipped(g, getFrame(layout[i][0]), layout[i][1], 
        layout[i][2], layout[i][3], layout[i][4], layout[i][5], 
        layout[i][6]);
    }
    layout = (short[][])null;

    backImage = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
    g = backImage.getGraphics();
    layout = layoutD; len = layout.length;
    for (i = 0; i < len; i++) {
      drawClipped(g, getFrame(layout[i][0]), layout[i][1], 
        layout[i][2], layout[i][3], layout[i][4], layout[i][5], 
        layout[i][6]);
    }
    layout = (short[][])null;

    // The frame buffer is created only here, so drawPlayBackground needs step 43 to have been built first.
    frameBuffer = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
  }

  /**
   * backgroundIndex picks from backgroundIds (0 to 5). It replaces the layer-0 frame, and a black 160x28
   * band then covers that frame's top before the other layers draw.
   */
  public void drawPlayBackground(int backgroundIndex) {
    // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y give each frame's top-left corner.
    Graphics g = frameBuffer.getGraphics();
    for (int i = 0; i < layerTable.length; i++) {
      tempImage = getFrame(layerTable[i][0]);
      if (i == 0) {
        tempImage = getFrame(backgroundIds[backgroundIndex]);
      }
      g.drawImage(tempImage, layerTable[i][1], layerTable[i][2], 
        20);
      if (i == 0) {
        g.setColor(0);
        g.fillRect(8, 0, 160, 28);
      }
    }

    for (int i = 0; i < extraLayerTable.length; i++) {
      tempImage = getFrame(extraLayerTable[i][0]);
      g.drawImage(tempImage, extraLayerTable[i][1], 
        extraLayerTable[i][2], 20);
    }
  }

  private void clearFrameSet()
  {
    for (int i = 1; i <= 5; i++)
    {
      frames[4][i] = null;
    }
  }

  /**
   * Sets the clip to the target rectangle and shifts the whole source so that source point (srcX,
   * srcY) lands on (clipX, clipY). The clip stays set on g afterwards, and the next call replaces
   * it.
   */
  public static void drawClipped(Graphics g, Image source, int clipX, int clipY, int srcX, int srcY, int width, int height) {
    g.setClip(clipX, clipY, width, height);
    g.drawImage(source, clipX - srcX, clipY - srcY, 20);
  }

  public Image getFrame(int frameId)
  {
    // Example: id 143 gives set 1, slot 43. There is no range check, and an unloaded slot returns
    // null.
    int frameSetIndex = frameId / 100;
    int imageIndex = frameId % 100;
    return frames[frameSetIndex][imageIndex];
  }

  public Image getPanelImage()
  {
    return panelImage;
  }

  public Image getStageImage()
  {
    return stageImage;
  }

  public Image getOverlayImage()
  {
    return overlayImage;
  }

  public Image getBackImage()
  {
    return backImage;
  }

  public Image getFrameBuffer()
  {
    return frameBuffer;
  }

  /**
   * Package names are "/" plus the set index plus ".bin". Entry names are the full id plus ".png",
   * so id 105 is read as 105.png from /1.bin.
   */
  private Image loadImage(int imageId, int packageIndex) {
    openPackage("/" + packageIndex + ".bin");
    byte[] imageData = readEntry(imageId + ".png");
    return Image.createImage(imageData, 0, imageData.length);
  }

  // Package header: data offset, entry count, then name/offset/size per entry.
  private void openPackage(String packageName) {
    // Returning early keeps the open stream and streamPosition, so successive entries of one
    // package are read by moving forward.
    if (currentPackage.equals(packageName))
      return;
    try {
      // Passing true also clears the name and entry table of the previous package before the new
      // header is read.
      closePackage(true);
      currentPackage = packageName;
      // The 1x1 image only supplies a Class object for getResourceAsStream; the leading "/"
      // resolves the path from the resource root.
      Image dummy = Image.createImage(1, 1);
      packageStream = new DataInputStream(dummy.getClass()
        .getResourceAsStream(currentPackage));
      short headerLength = packageStream.readShort();
      entryNames = new String[packageStream.readShort()];
      entryOffsets = new int[entryNames.length];
      entrySizes = new short[entryNames.length];
      for (int i = 0; i < entryNames.length; i++) {
        entryNames[i] = packageStream.readUTF();
        // Stored offsets are absolute in the stream: the relative offset plus headerLength.
        entryOffsets[i] = (packageStream.readInt() + headerLength);
        entrySizes[i] = packageStream.readShort();
      }
      // Treats the header as exactly headerLength bytes, so the stream is taken to stand at the
      // start of the data.
      streamPosition = headerLength;
    }
    catch (Exception e) {
      System.out.println("Load package Failed!");
    }
  }

  private byte[] readEntry(String entryName) {
    int targetIndex = -1;
    // Exact name match; an unknown name returns null before any stream work.
    for (int i = 0; i < entryNames.length; i++) {
      if (entryName.equals(entryNames[i])) {
        targetIndex = i;
        break;
      }
    }
    if (targetIndex < 0)
      return null;

    // Reopen the stream when the entry lies behind the current position.
    if ((packageStream == null) || (streamPosition > entryOffsets[targetIndex])) {
      // Passing false keeps the name and entry table, then the stream is reopened and skipped to
      // the absolute offset. Example: at position 500 with an entry at 300, it reopens and skips
      // 300 bytes.
      closePackage(false);
      Image dummy = Image.createImage(1, 1);
      try {
        packageStream = new DataInputStream(dummy.getClass()
          .getResourceAsStream(currentPackage));
        packageStream.skipBytes(entryOffsets[targetIndex]);
      } catch (Exception e) {
      }
    }
    else {
      // The skip is relative to the current position. readFully consumes the whole gap, where
      // skip may stop short.
      try {
        // Example: at position 300 with an entry at 420, this reads and discards 120 bytes.
        packageStream
          .readFully(new byte[entryOffsets[targetIndex] - streamPosition]);
      }
      catch (Exception e) {
      }
    }
    byte[] entryBytes = new byte[entrySizes[targetIndex]];
    try {
      packageStream.readFully(entryBytes);
    }
    catch (Exception e) {
    }
    // Records the end of this entry, so the next read in the same package measures its gap from
    // here.
    streamPosition = (entryOffsets[targetIndex] + entrySizes[targetIndex]);
    return entryBytes;
  }

  /**
   * true also forgets the package and its entry table, so openPackage rereads the header; false
   * keeps them for reopening the same package. Exceptions from closing, including a null stream,
   * are swallowed.
   */
  private void closePackage(boolean releaseMetadata)
  {
    if (currentPackage != null) {
      if (releaseMetadata) {
        currentPackage = "";
        entryNames = null;
        entryOffsets = null;
        entrySizes = null;
      }
      try {
        packageStream.close();
        packageStream = null;
      }
      catch (Exception e)
      {
      }
      System.gc();
    }
  }
}
