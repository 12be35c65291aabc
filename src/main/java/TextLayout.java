/*
 * Wraps text into a fixed array of lines by measured font width and pages through them by a step
 * of lines. setText resets the position, decodes an optional five-letter format string into codes
 * and refills the lines. stepForward and stepBack move the position by step only while it stays
 * from 0 to below lineCount.
 */
import javax.microedition.lcdui.Font;

public class TextLayout
{
  public static final int DEFAULT_WIDTH = 128;
  public static final int WIDTH_MARGIN = 10;
  public static final int DEFAULT_STEP = 2;
  public static final int FORMAT_LENGTH = 5;
  public static final int ANCHOR_LEFT = 0;
  public static final int ANCHOR_CENTER = 1;
  public static final int ANCHOR_RIGHT = 2;
  public static final int ANCHOR_TOP = 3;
  public static final int ANCHOR_BOTTOM = 4;
  private Font font = null;
  private int width = 0;
  /**
   * Holds five codes, one per format letter, with 'a' stored as 0, so 'c' becomes 2.
   */
  private byte[] formatCodes = new byte[FORMAT_LENGTH];
  private String[] lines = null;
  private int lineCount = 0;
  private int position = 0;
  private int step = 0;

  public TextLayout(int maxLines, Font fontToUse)
  {
    lines = new String[maxLines];
    font = fontToUse;
    setStep(DEFAULT_STEP);
    setWidth(DEFAULT_WIDTH);
  }

  public void setText(String format, String content)
  {
    position = 0;
    layoutText(format, content);
  }

  private void layoutText(String format, String content) {
    // A null format keeps the previous codes, and any other length than five throws.
    if ((format != null) && (format.length() != FORMAT_LENGTH)) {
      throw new IllegalArgumentException("文体格式不正确");
    }
    if (content == null) {
      throw new IllegalArgumentException("文本内容不能为空");
    }
    if (format != null)
      parseFormat(format);
    wrapLines(content);
  }

  private void parseFormat(String format) {
    formatCodes = format.getBytes();
    for (int i = 0; i < formatCodes.length; i++)
      formatCodes[i] = (byte)(formatCodes[i] - 97);
  }

  private void wrapLines(String content)
  {
    clearLines();
    int lineIndex = 0;
    for (int i = 0; i < content.length(); ) {
      // A newline starts the next line and is not stored, so two newlines in a row leave an empty
      // line.
      if (content.charAt(i) == '\n') {
        lineIndex++;
        i++;
        continue;
      }

      // The width check runs before a character is appended, so a line can end one character past
      // width - 10 (118 by default). Text that needs more than maxLines lines throws
      // ArrayIndexOutOfBoundsException.
      if (font.stringWidth(lines[lineIndex]) > width - WIDTH_MARGIN)
      {
        lineIndex++;
      }
      lines[lineIndex] = (lines[lineIndex] + content.charAt(i));
      i++;
    }

    // The last line counts even when it is empty, so empty content gives lineCount 1.
    lineCount = (lineIndex + 1);
  }

  private void clearLines()
  {
    int totalLines = lines.length;
    String emptyLine = "";
    for (int i = 0; i < totalLines; i++)
    {
      lines[i] = emptyLine;
    }
  }

  public void rewindAll()
  {
    // When position is a multiple of step, this returns it to 0.
    while (canStepBack()) {
      stepBack();
    }
  }

  public void advanceAll()
  {
    while (canStepForward()) {
      stepForward();
    }
  }

  public boolean stepBack()
  {
    if (canStepBack()) {
      position -= step;
      return true;
    }
    return false;
  }

  public boolean stepForward()
  {
    if (canStepForward()) {
      position += step;
      return true;
    }
    return false;
  }

  public boolean canStepBack()
  {
    if (position - step >= 0) {
      return true;
    }
    return false;
  }

  public boolean canStepForward()
  {
    // Example: with step 2 and lineCount 5, position moves 0, 2, 4 and stops, because 6 is not
    // below 5.
    if (position + step < lineCount) {
      return true;
    }
    return false;
  }

  public byte getFormatCode(int index)
  {
    if ((index >= 0) && (index < formatCodes.length)) {
      return formatCodes[index];
    }
    throw new ArrayIndexOutOfBoundsException("格式索引越界");
  }

  public String getLine(int index)
  {
    // Checks against the array's capacity, not lineCount, so lines past lineCount read back as
    // empty strings after a layout.
    if ((index >= 0) && (index < lines.length)) {
      return lines[index];
    }
    throw new ArrayIndexOutOfBoundsException("文本内容索引越界");
  }

  public void setWidth(int lineWidth)
  {
    width = lineWidth;
  }

  public void setStep(int stepSize)
  {
    step = stepSize;
  }

  public int getStep()
  {
    return step;
  }

  public int getPosition()
  {
    return position;
  }

  public int getLineCount()
  {
    return lineCount;
  }
}
