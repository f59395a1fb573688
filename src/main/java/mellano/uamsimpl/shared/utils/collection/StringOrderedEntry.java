package mellano.uamsimpl.shared.utils.collection;

/**
 * Key of an OrderedMap: a name at a depth. Keys sort by depth, then by name, so the deepest
 * entries come last.
 */
public class StringOrderedEntry implements Comparable
{
  protected String name;
  protected int depth;

  public StringOrderedEntry(String name, int depth)
  {
    this.name = name;
    this.depth = depth;
  }

  public String getName()
  {
    return name;
  }

  public int compareTo(Object o)
  {
    StringOrderedEntry other = (StringOrderedEntry) o;
    if (depth != other.depth)
      return (depth < other.depth) ? -1 : 1;
    return name.compareTo(other.name);
  }

  public boolean equals(Object o)
  {
    return (o instanceof StringOrderedEntry) && compareTo(o) == 0;
  }

  public int hashCode()
  {
    return name.hashCode() + depth;
  }
}
