/**
 * Empty class whose update method does nothing.
 */
public class Placeholder
{
  public void update()
  {
  }
}
