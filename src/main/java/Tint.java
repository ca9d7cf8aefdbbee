// A colour and its level.
public final class Tint
{
  public int color;

  public int level;

  /**
   * Keeps both values as given; nothing here checks their range.
   */
  public Tint(int color, int level)
  {
    this.color = color;
    this.level = level;
  }
}
